/*
 * Drives the app's start-up through AppLauncher.startApp and checks what it leaves in the database
 * and on storage. One test covers the first start: no settings before it, then seeded settings,
 * entries and agt triggers, with no pending change. It also checks that a second start keeps an
 * edit and seeds no duplicates. Other tests move a stored data folder into app storage once a
 * folder is picked, start under a language-only locale, and pull phone-book details into linked
 * customers at the next start.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.LinearLayout;

import app.ui.ContactHelper;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.EntryQuery;
import app.ui.SettingsDatabase;
import app.ui.TriggerSyncDb;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the app does at its start and with its data directory. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartJobsTest {

    @Test
    public void firstStartCreatesTablesDefaultSettingsSampleDataAndTriggers() {
        Context context = AppLauncher.context();
        DatabaseHelper db = new DatabaseHelper(context);
        // An empty settings table proves that nothing exists before the app's first start.
        assertEquals(0, SettingsDatabase.loadAllSettings(context).size());

        CsAppMl24Activity grid = AppLauncher.startApp();
        String days = SettingsDatabase.findSetting(context, context.getString(R.string.reminderDays));
        // The view under that id has one child for each day in the stored setting.
        assertEquals(Integer.parseInt(days), ((LinearLayout) grid.findViewById(2131296593)).getChildCount());
        int rooms = EntryQuery.getAll(context, db).size();
        assertTrue(rooms > 0);
        // sqlite_master lists schema objects, so this counts triggers whose names start with agt:
        // 3 × 22 = 66 must exist.
        assertEquals(3 * 22, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "sqlite_master",
                "type = ? AND name LIKE ?", new String[] {"trigger", "agt%"}));
        assertFalse(TriggerSyncDb.hasPendingChange(context, db));

        // A change through the app stamps the sync table; a second start seeds nothing again.
        ContentValues renamed = new ContentValues();
        renamed.put(context.getString(R.string.db_column_resource_name), "Room A");
        // The second entry (index 1) is renamed so the next start's seeding can be checked against
        // an edited row.
        EntryQuery.updateEntry(EntryQuery.getAll(context, db).get(1).getId(), renamed, context, db);
        assertTrue(TriggerSyncDb.hasPendingChange(context, db));
        // A second start must neither add entries nor overwrite the rename.
        AppLauncher.startApp();
        assertEquals(rooms, EntryQuery.getAll(context, db).size());
        assertEquals("Room A", EntryQuery.getAll(context, db).get(1).getValues().getAsString(
                context.getString(R.string.db_column_resource_name)));
    }

    @Test
    public void dataDirectoryMovesToAppStorageOnceABackupFolderIsPicked() throws Exception {
        CsAppMl24Activity grid = AppLauncher.startApp();
        String key = grid.getString(R.string.field_settings_add_storage_path);
        // The value the first start stored is the target that the move must restore.
        String appStorage = SettingsDatabase.findSetting(grid, key);
        File old = new File(Environment.getExternalStorageDirectory(), "PetHotel");
        old.mkdirs();
        new FileOutputStream(new File(old, "photo.jpg")).close();
        SettingsDatabase.updateSetting(grid, key, old.getPath());

        Activity settings = AppLauncher.openFromMenu(grid, 2131296388);
        settings.findViewById(R.id.selectFolderBtn).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A cancelled pick leaves the stored path untouched.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(old.getPath(), SettingsDatabase.findSetting(grid, key));

        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups");
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(folder));
        // After a confirmed pick the setting points back to app storage, the file has been moved
        // there and the old folder is gone.
        assertEquals(appStorage, SettingsDatabase.findSetting(grid, key));
        assertTrue(new File(appStorage, "photo.jpg").exists());
        assertFalse(old.exists());

        // Without a stored path nothing is moved, and picking a folder still goes through.
        new DatabaseHelper(grid).getWritableDatabase().delete(grid.getString(R.string.table_settings),
                grid.getString(R.string.field_settings_add_param) + " = ?", new String[] {key});
        // Once the setting row is deleted, the pick still completes but creates no row, so
        // findSetting returns null.
        settings.findViewById(R.id.selectFolderBtn).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(folder));
        assertNull(SettingsDatabase.findSetting(grid, key));
    }

    @Test
    @Config(qualifiers = "en")
    public void firstStartInALanguageWithoutACountryCompletesItsSettingsAndTables() {
        Context context = AppLauncher.context();
        AppLauncher.startApp();
        assertEquals(context.getString(2131887372), SettingsDatabase.findSetting(context, context.getString(2131886186)));
        assertTrue(EntryQuery.getAll(context, new DatabaseHelper(context)).size() > 0);
    }

    /**
     * Inserts a customer row through ContactRepository, linked to phone-book contact phoneContact,
     * and returns the id insertContact gives it.
     */
    private static long customer(Context context, DatabaseHelper db, int phoneContact, String last) {
        ContentValues values = new ContentValues();
        values.put(context.getString(2131886737), -1);
        values.put(context.getString(2131886740), phoneContact);
        values.put(context.getString(2131886741), "Ann");
        values.put(context.getString(2131886738), last);
        return ContactRepository.insertContact(values, context, db);
    }

    @Test
    public void linkedCustomersTakeTheirPhoneBookDetailsAtTheNextStart() {
        // Registers the test contacts provider under ContactsContract.AUTHORITY, so both
        // ContactHelper and the start-up sync read it.
        Robolectric.setupContentProvider(ContactsImportJobsTest.PhoneBook.class, ContactsContract.AUTHORITY);
        Context context = AppLauncher.context();
        int ann = ContactHelper.insertContact(AppLauncher.startApp(), "Ann", "Marie Lee", "+44 20 7946 0000", "", "");
        DatabaseHelper db = new DatabaseHelper(context);
        long linked = customer(context, db, ann, "Old");
        // Linked to ann + 1, an id the test never inserts, so this row must keep its own value.
        long gone = customer(context, db, ann + 1, "Kept");

        AppLauncher.startApp();
        ContentValues synced = ContactRepository.getContact(linked, context, db);
        assertEquals("Ann", synced.getAsString(context.getString(2131886741)));
        assertEquals("Marie Lee", synced.getAsString(context.getString(2131886738)));
        assertEquals("+44 20 7946 0000", synced.getAsString(context.getString(2131886742)));
        assertEquals("Kept", ContactRepository.getContact(gone, context, db).getAsString(context.getString(2131886738)));
    }
}
