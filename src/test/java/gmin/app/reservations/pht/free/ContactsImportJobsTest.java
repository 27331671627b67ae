/*
 * Drives the customer screens against a fake address book to check three flows. The first imports
 * ticked contacts as customers. The second asks for contacts access before the import. The third
 * mirrors a new customer into the address book and removes that entry when the customer is deleted
 * with the box ticked. setUp registers PhoneBook under the contacts authority before each test, so
 * contacts calls the app makes through that authority reach PhoneBook's in-memory tables. Tests
 * open the customer list through CustomersJobsTest, step between screens with AppLauncher, and
 * read stored rows back through ContactRepository and ContactHelper.
 */
package gmin.app.reservations.pht.free;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ContactHelper;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Customers from the phone's address book: import, contacts access, a customer mirrored into it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsImportJobsTest {

    /** The phone's address book: raw contacts and their data rows (name, phone, e-mail, street). */
    public static class PhoneBook extends ContentProvider {
        /**
         * In-memory database built by onCreate; it holds the two tables and two views that query,
         * insert, update and delete work on.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, and setUp registers a fresh provider for
            // each test, so no test sees another test's contacts.
            db = SQLiteDatabase.create(null);
            // contact_id is left for insert to fill; the other columns are stored as the app
            // passes them.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
            // Data rows of every kind share this table: mimetype tells the kind, and for the
            // structured-name row data1 holds the display name the views read.
            db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data4 TEXT)");
            // Correlated subquery that picks data1 of the same raw contact's structured-name row;
            // it refers to the outer alias r, so it only works inside a query that aliases rows as
            // r.
            String name = "(SELECT n.data1 FROM rows n WHERE n.raw_contact_id = r.raw_contact_id AND n.mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
            db.execSQL("CREATE VIEW data AS SELECT r.*, " + name + " AS display_name FROM rows r");
            // Reuses the subquery with the outer key swapped to c._id. This is right because
            // insert makes each contact_id equal to its raw contact's _id, so contact ids and raw
            // contact ids coincide.
            db.execSQL("CREATE VIEW contacts AS SELECT c._id, " + name.replace("r.raw_contact_id", "c._id") + " AS display_name FROM raw_contacts c");
            return true;
        }

        /**
         * Routes a URI by path prefix: /raw_contacts and /contacts go to their own table or view,
         * and any other path, /data/phones included, goes to the data view; for example
         * .../raw_contacts/5 reads raw_contacts.
         */
        private static String table(Uri uri) {
            String path = uri.getPath();
            return path.startsWith("/raw_contacts") ? "raw_contacts" : path.startsWith("/contacts") ? "contacts" : "data";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The phones path means phone rows only, so the caller's selection is replaced by a
            // mimetype filter, while projection, args and sort order pass through unchanged.
            if (uri.getPath().equals("/data/phones")) {
                selection = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            }
            // No grouping or having clause; the table or view comes from the URI path.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // After a raw contact insert, contact_id is set to the new _id, so each raw contact is
            // its own contact; the first insert gets _id 1 and contact_id 1.
            if (table(uri).equals("raw_contacts")) {
                long id = db.insert("raw_contacts", null, values);
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
                return ContentUris.withAppendedId(uri, id);
            }
            // Data rows get contact_id copied from raw_contact_id, written into the caller's
            // ContentValues; if raw_contact_id is absent, contact_id is stored as null.
            values.put("contact_id", values.getAsLong("raw_contact_id"));
            return ContentUris.withAppendedId(uri, db.insert("rows", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Whatever the URI, only data rows are updated.
            return db.update("rows", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Matching data rows go first, then matching raw contacts with the same selection, so
            // the selection must name columns both tables have, such as _id; the count returned is
            // of raw contacts only.
            db.delete("rows", selection, args);
            return db.delete("raw_contacts", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Both contacts permissions, in the order the import screen is expected to request them and in
     * which the tests pass grant results.
     */
    static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    @Before
    public void setUp() {
        // Makes ContactsContract URIs resolve to PhoneBook for the app under test.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** The names the import screen lists below its "select all" row. */
    static ArrayList<String> listed(PhoneContactsListAct screen) {
        // Collects the names from the import list, skipping the header row.
        ArrayList<String> names = new ArrayList<>();
        LinearLayout rows = screen.findViewById(R.id.ll_contact);
        // Child 0 is the select-all header, so counting starts at 1; in each contact row the name
        // TextView is child 1.
        for (int i = 1; i < rows.getChildCount(); i++) {
            names.add(((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    static PhoneContactsListAct openImport(CustomersActivity customers) {
        // Taps the address-book button on the customer list; the activity that follow returns is
        // expected to be the import screen.
        customers.findViewById(R.id.phone_address_book).performClick();
        return (PhoneContactsListAct) AppLauncher.follow(customers);
    }

    @Test
    public void checkedAddressBookContactsBecomeCustomers() {
        CustomersActivity customers = CustomersJobsTest.openCustomers();
        // insertContact returns the new contact's id, kept to check the customer's link to it at
        // the end.
        int eva = ContactHelper.insertContact(customers, "Eva", "Brown", "+4477701", "eva@mail.example", "Oak Road 5");
        // Tom has an empty e-mail and street and must still be listed and imported.
        ContactHelper.insertContact(customers, "Tom", "Black", "+4477702", "", "");
        PhoneContactsListAct screen = openImport(customers);
        // The import screen is opened with pt set to -1; the default 0 would show that the extra
        // is missing.
        assertEquals(-1, screen.getIntent().getIntExtra("pt", 0));
        // Each name is first name and surname joined by a space, listed in insertion order.
        assertEquals(Arrays.asList("Eva Brown", "Tom Black"), listed(screen));

        DatabaseHelper db = new DatabaseHelper(screen);
        // Counted before the import, so the later check holds however many customers the app
        // starts with.
        int before = ContactRepository.listContacts(-1, screen, db).size();
        // "Select all": the header box ticks every contact and is none itself.
        ((CheckBox) ((LinearLayout) ((LinearLayout) screen.findViewById(R.id.ll_contact)).getChildAt(0)).getChildAt(0)).setChecked(true);
        // Save, then idle so pending work runs before the screen is checked for finishing.
        screen.findViewById(R.id.btn_save).performClick();
        AppLauncher.idle();
        assertTrue(screen.isFinishing());

        ArrayList<EntryRow> customersNow = ContactRepository.listContacts(-1, screen, db);
        // Exactly the two ticked contacts are added, for example 3 seeded customers become 5.
        assertEquals(before + 2, customersNow.size());
        ContentValues imported = null;
        for (EntryRow row : customersNow) {
            // Eva's values are found by first name; if nothing matched, imported stays null and
            // the next assert fails the test.
            if ("Eva".equals(row.getValues().getAsString(screen.getString(R.string.pc_pht_user_bd_firstname)))) imported = row.getValues();
        }
        assertEquals("Brown", imported.getAsString(screen.getString(R.string.pc_pht_user_bd_surname)));
        assertEquals("+4477701", imported.getAsString(screen.getString(R.string.pc_pht_user_bd_phone)));
        assertEquals("Oak Road 5", imported.getAsString(screen.getString(R.string.pc_pht_user_bd_address)));
        // The customer row keeps the id of the address-book contact it was made from.
        assertEquals(eva, (int) imported.getAsInteger(screen.getString(R.string.pc_pht_user_bd_contact)));
        // A contact that is a customer already is not offered again.
        assertEquals(Arrays.asList(), listed(openImport(customers)));
    }

    @Test
    public void importAsksForContactsAccessAndRestartsOnceGranted() {
        PhoneContactsListAct screen = openImport(CustomersJobsTest.openCustomers());
        // Opening the import without contacts access is expected to leave this recorded request,
        // with code 1 and both permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(CONTACTS), Arrays.asList(request.requestedPermissions));

        // With one of the two denied, the screen shows the denied toast and stays open;
        // idleMainLooper first runs main-looper work due within the next second.
        screen.onRequestPermissionsResult(1, CONTACTS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ui_permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // With both granted, the screen finishes and starts a fresh copy of itself, carrying the
        // same pt value of -1.
        screen.onRequestPermissionsResult(1, CONTACTS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhoneContactsListAct.class.getName(), restart.getComponent().getClassName());
        assertEquals(-1, restart.getIntExtra("pt", 0));
    }

    @Test
    public void customerWithAssociatedContactIsMirroredAndDeletedWithIt() {
        // Contacts access is granted up front, so the form can write to PhoneBook without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
        CustomersActivity customers = CustomersJobsTest.openCustomers();
        customers.findViewById(R.id.menu_new).performClick();
        CreateUserActivity form = (CreateUserActivity) AppLauncher.follow(customers);
        CustomerFormJobsTest.type(form, R.id.pht_create_user_edittext_firstname, "Ola");
        CustomerFormJobsTest.type(form, R.id.pht_create_user_edittext_surname, "Berg");
        CustomerFormJobsTest.type(form, R.id.pht_create_user_edittext_phone, "+4766601");
        ((CheckBox) form.findViewById(R.id.pht_create_user_cb_use_associated_contact)).setChecked(true);
        form.findViewById(R.id.pht_toolbar_button_save).performClick();
        // user_db_id in the form's result is the new customer's database row id.
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        AppLauncher.returnResult(form, customers);
        // findContactId looks the contact up by name and phone: a positive id means it exists, and
        // -1 later means it is gone.
        int contact = ContactHelper.findContactId("Ola", "Berg", "+4766601", form);
        assertTrue(contact > 0);
        // The customer's contact column holds that same id, which links the two.
        assertEquals(contact, (int) ContactRepository.getContact(id, form, new DatabaseHelper(form))
                .getAsInteger(form.getString(R.string.pc_pht_user_bd_contact)));

        form = CustomerFormJobsTest.editCustomer(customers, "Ola Berg");
        // Delete, tick the dialog's box so the linked contact goes too, then confirm.
        form.findViewById(R.id.pht_toolbar_button_delete).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        // The mirrored contact no longer exists in PhoneBook.
        assertEquals(-1, ContactHelper.findContactId("Ola", "Berg", "+4766601", form));
    }
}
