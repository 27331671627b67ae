/*
 * Drives the settings screen as a user would to test file backups: choosing a folder, writing and
 * sharing a backup, the scheduled daily backup, restoring by path or by picked document, and
 * rejecting a file that is no backup. Every test starts from a fresh WorkManager and a registered
 * picked folder. Tests compare database snapshots, taken through rows, before and after each step.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.ui.ContactStore;
import app.ui.DatabaseHelper;
import app.ui.EntryTable;
import app.ui.FileTransferConstants;
import app.ui.ItemTable;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /** The settings screen, opened from the main grid's menu. */
    static AppConfigActivity openSettings() {
        // openFromMenu taps the grid's menu button, clicks this entry in the popup and returns the
        // activity it started; the cast fails if that is not the settings screen.
        return (AppConfigActivity) AppLauncher.openFromMenu(AppLauncher.startApp(), 2131296388);
    }

    /** The written backup file, as the result popup names it. */
    private static String backupShown() {
        // Reads the latest popup, so it must run while the backup result popup is still the last
        // one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) popup.getContentView().findViewById(R.id.popup_picture_text)).getText().toString();
    }

    /** Every row the backup holds, in the tables' own export format. */
    static List<Object> rows(Activity activity) {
        DatabaseHelper db = new DatabaseHelper(activity);
        // The four exports sit in a fixed order, so two snapshots compare table by table.
        List<Object> rows = Arrays.asList(ReservationDb.exportToStrings(activity, db), EntryTable.exportAll(activity, db),
                ItemTable.listAsText(activity, db), ContactStore.getAll(activity, db));
        db.close();
        return rows;
    }

    /** Robolectric keeps statics from test to test: WorkManager starts afresh on this test's application. */
    static void freshWorkManager() {
        freshWorkManager(((App) RuntimeEnvironment.getApplication()).getWorkManagerConfiguration());
    }

    static void freshWorkManager(Configuration configuration) {
        // Replaces the instance that WorkManager.getInstance returns, so both the test and the app
        // get this new one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @Before
    public void pickableFolder() {
        freshWorkManager();
        PickedFolder.register();
    }

    @Test
    public void chosenFolderReceivesTheBackupWhichIsSharedAndTheDailyBackupRuns() throws Exception {
        List<Runnable> dailyRuns = new CopyOnWriteArrayList<Runnable>();
        // The executor only collects each runnable, so the daily backup stays queued until the
        // test runs it.
        freshWorkManager(new Configuration.Builder().setExecutor(dailyRuns::add).build());
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.selectFolderBtn).performClick();
        PickedFolder.pick(settings);

        settings.findViewById(R.id.synchBtn).performClick();
        AppLauncher.idle();
        // The folder holds exactly one file, the one the popup names.
        assertEquals(Arrays.asList(backupShown()), Arrays.asList(PickedFolder.dir.list()));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_picture_send_btn).performClick();
        // The started activity is a chooser whose EXTRA_INTENT is the actual send intent.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        InputStream sent = settings.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new String(sent.readAllBytes()).startsWith(FileTransferConstants.FILE_TYPE + "\n"));

        // The daily backup is armed and runs at once (held here until the manual backup is gone), into the picked folder.
        assertEquals(1, WorkManager.getInstance(settings).getWorkInfosForUniqueWork("auto_backup").get().size());
        // Deleting the manual backup leaves the daily run's file as the only entry checked below.
        new File(PickedFolder.dir, backupShown()).delete();
        // Polls up to 100 times at 50 ms, 5 s in all, for WorkManager to hand the work to the
        // executor; dailyRuns.get(0) throws if it never did.
        for (int i = 0; i < 100 && dailyRuns.isEmpty(); i++) {
            Thread.sleep(50);
            AppLauncher.idle();
        }
        dailyRuns.get(0).run();
        // The name must be "bcp-" plus eight digits, a dash, four digits and ".bcp".
        assertTrue(PickedFolder.dir.list()[0].matches("bcp-\\d{8}-\\d{4}\\.bcp"));
    }

    @Test
    public void restoredBackupGivesBackTheRowsOfAnEmptiedDatabase() {
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.selectFolderBtn).performClick();
        PickedFolder.pick(settings);
        settings.findViewById(R.id.synchBtn).performClick();
        AppLauncher.idle();
        List<Object> before = rows(settings);
        DatabaseHelper db = new DatabaseHelper(settings);
        // Empties all four tables, so the snapshot differs and the restore has something to bring
        // back.
        ReservationDb.deleteAll(settings, db);
        EntryTable.deleteAll(settings, db);
        ItemTable.deleteAll(settings, db);
        ContactStore.deleteAll(settings, db);
        assertNotEquals(before, rows(settings));

        // A backup named by its path, as the folder-pick screen returns it, is restored.
        settings.onActivityResult(83928, Activity.RESULT_OK, new Intent().putExtra(settings.getString(R.string.selectedFolder), PickedFolder.dir.listFiles()[0].getPath()));
        assertEquals(before, rows(settings));
        // Reservations are removed again, so the second restore path also has to fill them.
        ReservationDb.deleteAll(settings, db);

        settings.findViewById(R.id.restoreBtn).performClick();
        // The restore asks for its permissions first and goes on once they are granted.
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // new int[asked.length] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
        // every permission reads as granted.
        settings.onRequestPermissionsResult(1, asked, new int[asked.length]);
        PickedFolder.answer(settings, Intent.ACTION_OPEN_DOCUMENT, 17034, DocumentsContract.buildDocumentUriUsingTree(PickedFolder.TREE, backupShown()));
        assertEquals(before, rows(settings));
        // Advances the main looper clock by 400 ms so that delayed posts run; after that the
        // screen finishes and starts another screen with "rst" set to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(settings.isFinishing());
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("rst", 0));
    }

    @Test
    public void backupWithoutAFolderAsksForOneAndArmsNoDailyBackupWhileDriveBackupIsOn() throws Exception {
        AppConfigActivity settings = openSettings();
        settings.getSharedPreferences(settings.getPackageName(), 0).edit().putBoolean("ntbcp", true).commit();
        settings.findViewById(R.id.synchBtn).performClick();
        // With no folder stored, the backup button opens a tree picker; the answer supplies the
        // picked tree under request code 17033.
        PickedFolder.answer(settings, Intent.ACTION_OPEN_DOCUMENT_TREE, 17033, PickedFolder.TREE);
        assertEquals(Arrays.asList(backupShown()), Arrays.asList(PickedFolder.dir.list()));
        // With "ntbcp" set, no auto_backup work is scheduled.
        assertEquals(0, WorkManager.getInstance(settings).getWorkInfosForUniqueWork("auto_backup").get().size());
    }

    @Test
    public void fileThatIsNoBackupRestoresNothing() throws Exception {
        AppConfigActivity settings = openSettings();
        List<Object> before = rows(settings);
        Files.write(new File(PickedFolder.dir, "notes.txt").toPath(), "not a backup".getBytes());
        // Contact permissions are granted up front, so the restore needs no permission answer
        // before the document picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        settings.findViewById(R.id.restoreBtn).performClick();
        PickedFolder.answer(settings, Intent.ACTION_OPEN_DOCUMENT, 17034, DocumentsContract.buildDocumentUriUsingTree(PickedFolder.TREE, "notes.txt"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The rejected file shows the selectedFolderEmpty toast, leaves every table as it was and
        // keeps the screen open.
        assertEquals(settings.getString(R.string.selectedFolderEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows(settings));
        assertFalse(settings.isFinishing());
    }
}
