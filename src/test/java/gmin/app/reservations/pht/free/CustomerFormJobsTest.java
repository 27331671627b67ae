/*
 * Exercises the customer form, opened from the customer list, in six flows. They cover saving a
 * new customer with a person added before the first save, changing the popup choice, and deleting
 * a customer with his linked data. They also cover adding, editing and deleting a linked person,
 * marking search hits in the notes, and the mail and copy-number actions. Small helpers type into
 * and read text fields, open a customer's form through the row popup from CustomersJobsTest, and
 * find a person's summary row by id. Each test starts from the app's seeded customers, such as
 * Anna Miller, and checks both the screens and the stored rows read back through
 * ContactRepository, ItemTable and ItemLinkDb.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.CustomersJobsTest.openCustomers;
import static gmin.app.reservations.pht.free.CustomersJobsTest.popup;
import static gmin.app.reservations.pht.free.CustomersJobsTest.rows;
import static gmin.app.reservations.pht.free.CustomersJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.ItemLinkDb;
import app.ui.ItemTable;

import views.ItemSummaryRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The customer form: add, edit, delete a customer, his linked persons, contact actions, notes search. */
@RunWith(RobolectricTestRunner.class)
public class CustomerFormJobsTest {

    /**
     * Sets the field's text directly, as if typed; Android runs any text watchers on the field,
     * which the notes search relies on.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the current text of a TextView or EditText.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the customer's form from his row in the customer list. */
    static CreateUserActivity editCustomer(CustomersActivity customers, String name) {
        // tapRow opens the row's action popup; its edit entry starts the form, which follow
        // returns.
        tapRow(customers, name).findViewById(R.id.menu_edit).performClick();
        return (CreateUserActivity) AppLauncher.follow(customers);
    }

    /**
     * Scans the summary rows for the one whose rowId equals id; every child must be an
     * ItemSummaryRow, and an absent id throws instead of returning null.
     */
    static ItemSummaryRow row(LinearLayout rows, long id) {
        int i = 0;
        while (((ItemSummaryRow) rows.getChildAt(i)).rowId != id) i++;
        return (ItemSummaryRow) rows.getChildAt(i);
    }

    @Test
    public void newCustomerIsSavedWithThePersonAddedBeforeAndListed() {
        CustomersActivity customers = openCustomers();
        customers.findViewById(R.id.menu_new).performClick();
        CreateUserActivity form = (CreateUserActivity) AppLauncher.follow(customers);

        // The person is added while the customer has no row yet; the final check of one linked row
        // shows the save still attaches him.
        form.findViewById(R.id.pht_create_user_add_veep).performClick();
        AddEditVEpersonActivity person = (AddEditVEpersonActivity) AppLauncher.follow(form);
        type(person, R.id.pe_edit_fname, "Ida");
        type(person, R.id.pe_edit_lname, "Keller");
        person.findViewById(R.id.pe_save).performClick();
        AppLauncher.returnResult(person, form);

        // A name needs two letters in the first name or the surname.
        type(form, R.id.pht_create_user_edittext_firstname, "B");
        form.findViewById(R.id.pht_toolbar_button_save).performClick();
        // The refused save leaves the form open, so the same form takes the corrected name next.
        assertFalse(form.isFinishing());

        type(form, R.id.pht_create_user_edittext_firstname, "Bruno");
        type(form, R.id.pht_create_user_edittext_surname, "Keller");
        type(form, R.id.pht_create_user_edittext_phone, "+4455501");
        form.findViewById(R.id.pht_toolbar_button_save).performClick();
        // The form reports RESULT_OK and the new row id in user_db_id; after returnResult the list
        // shows the new customer.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        AppLauncher.returnResult(form, customers);

        // A list row reads the name, two spaces, a slash, two spaces, then the phone.
        assertTrue(rows(customers).contains("Bruno Keller  /  +4455501"));
        DatabaseHelper db = new DatabaseHelper(form);
        ContentValues saved = ContactRepository.getContact(id, form, db);
        assertEquals("Keller", saved.getAsString(form.getString(R.string.pc_pht_user_bd_surname)));
        // A new customer is stored with the hidden column at -1.
        assertEquals(-1, (int) saved.getAsInteger(form.getString(R.string.db_col_c_hidden)));
        // One item row under the new id: the person added before the first save.
        assertEquals(1, ItemTable.loadRows(id, form, db).size());
    }

    @Test
    public void editedCustomerKeepsTheServantChosenInThePopup() {
        CustomersActivity customers = openCustomers();
        CreateUserActivity form = editCustomer(customers, "Anna Miller");
        assertEquals("Anna", text(form, R.id.pht_create_user_edittext_firstname));
        // The seeded Anna Miller starts with Day care; this field is a TextView that opens a popup
        // list when clicked.
        assertEquals("Day care", text(form, R.id.pht_create_user_req_type_spinner));

        form.findViewById(R.id.pht_create_user_req_type_spinner).performClick();
        LinearLayout choices = popup().findViewById(R.id.choice_list);
        // Picks the last entry of the popup list, which must read Holiday stay.
        int last = choices.getChildCount() - 1;
        assertEquals("Holiday stay", ((TextView) choices.getChildAt(last)).getText().toString());
        choices.getChildAt(last).performClick();
        // Idle lets the pick take effect before the phone is changed and the form saved.
        AppLauncher.idle();
        type(form, R.id.pht_create_user_edittext_phone, "+41 999");
        form.findViewById(R.id.pht_toolbar_button_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Reopening from the list reads the stored values back, showing that the pick and the new
        // phone were saved and not just displayed.
        form = editCustomer(customers, "Anna Miller");
        assertEquals("Holiday stay", text(form, R.id.pht_create_user_req_type_spinner));
        assertEquals("+41 999", text(form, R.id.pht_create_user_edittext_phone));
    }

    @Test
    public void deletedCustomerTakesHisReservationsPersonsAndPetsAlong() {
        CustomersActivity customers = openCustomers();
        CreateUserActivity form = editCustomer(customers, "Anna Miller");
        // The customer's id comes from the extra the form was opened with.
        long id = form.getIntent().getLongExtra("user_db_id", -1);
        DatabaseHelper db = new DatabaseHelper(form);
        // The same status and range arguments are used before and after the delete, so the counts
        // are comparable.
        int status = form.getResources().getInteger(R.integer.reservation_default_span);
        // Anna starts with reservations, item rows and link rows, so the zeros after the delete
        // show that each kind was removed.
        assertTrue(ReservationDb.findInRange(id, -9999L, form, db, -1L, -1L, status).size() > 0);
        assertTrue(ItemTable.loadRows(id, form, db).size() > 0);
        assertTrue(ItemLinkDb.loadRows(id, form, db).size() > 0);

        form.findViewById(R.id.pht_toolbar_button_delete).performClick();
        // Cancelling the confirm dialog deletes nothing and keeps the form open.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppLauncher.idle();
        assertFalse(form.isFinishing());

        form.findViewById(R.id.pht_toolbar_button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertTrue(form.isFinishing());
        // After a delete, the result carries -1 in user_db_id; the default of 0 would show that
        // the extra was not set.
        assertEquals(-1, shadowOf(form).getResultIntent().getLongExtra("user_db_id", 0));
        // A missing row reads back as null, the lists of an unknown customer are empty.
        assertNull(ContactRepository.getContact(id, form, db));
        assertEquals(0, ReservationDb.findInRange(id, -9999L, form, db, -1L, -1L, status).size());
        assertEquals(0, ItemTable.loadRows(id, form, db).size());
        assertEquals(0, ItemLinkDb.loadRows(id, form, db).size());
    }

    @Test
    public void linkedPersonIsAddedEditedAndDeletedFromTheForm() {
        CustomersActivity customers = openCustomers();
        CreateUserActivity form = editCustomer(customers, "Anna Miller");
        LinearLayout persons = form.findViewById(R.id.pht_create_user_veep_summary_rows);
        // Rows are counted before adding, so the checks hold whatever persons Anna already has.
        int before = persons.getChildCount();

        form.findViewById(R.id.pht_create_user_add_veep).performClick();
        AddEditVEpersonActivity person = (AddEditVEpersonActivity) AppLauncher.follow(form);
        type(person, R.id.pe_edit_fname, "Grandma");
        type(person, R.id.pe_edit_lname, "Miller");
        // The contact field is stored under the phone column, as the check below reads it.
        type(person, R.id.pe_edit_contact, "+41 777");
        person.findViewById(R.id.pe_save).performClick();
        AppLauncher.returnResult(person, form);
        // The value under pi in the person screen's result is used as the new person's row id.
        long personId = shadowOf(person).getResultIntent().getLongExtra("pi", -1);
        assertEquals(before + 1, persons.getChildCount());
        DatabaseHelper db = new DatabaseHelper(form);
        assertEquals("+41 777", ItemTable.loadRow(personId, form, db).getAsString(form.getString(R.string.veep_bd_phone)));

        // Tapping the person's summary row opens a popup whose edit entry starts the person screen
        // for that id.
        row(persons, personId).performClick();
        popup().findViewById(R.id.pht_menu_popup_edit).performClick();
        AppLauncher.idle();
        person = (AddEditVEpersonActivity) AppLauncher.follow(form);
        assertEquals(personId, person.getIntent().getLongExtra("pi", -1));
        assertEquals("Grandma", text(person, R.id.pe_edit_fname));
        type(person, R.id.pe_edit_notes, "Picks up on Fridays");
        person.findViewById(R.id.pe_save).performClick();
        // The edit is stored when pe_save is pressed, without returnResult; the note is read back
        // under the vehicle_notes column.
        assertEquals("Picks up on Fridays", ItemTable.loadRow(personId, form, db).getAsString(form.getString(R.string.vehicle_notes)));

        row(persons, personId).performClick();
        // Delete from the same popup, then confirm; afterwards the row count is back to before and
        // the row reads back as null.
        popup().findViewById(R.id.pht_toolbar_button_delete).performClick();
        AppLauncher.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertEquals(before, persons.getChildCount());
        assertNull(ItemTable.loadRow(personId, form, db));
    }

    @Test
    public void notesSearchMarksEveryMatch() {
        CreateUserActivity form = editCustomer(openCustomers(), "Anna Miller");
        // Opening the search screen copies the notes text into it, as the next check shows.
        type(form, R.id.pht_create_user_edittext_notes, "Dog food: dry. Dog walks twice");
        form.findViewById(R.id.pht_create_user_search_user).performClick();
        SearchTextAct search = (SearchTextAct) AppLauncher.follow(form);
        assertEquals("Dog food: dry. Dog walks twice", text(search, R.id.scr_text));
        // Typing the query alone updates the marks, with no button press, and matching ignores
        // case, so dog marks both Dog.
        type(search, R.id.scr_query, "dog");
        Spanned marked = (Spanned) ((TextView) search.findViewById(R.id.scr_text)).getText();
        BackgroundColorSpan[] spans = marked.getSpans(0, marked.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        // The first Dog starts at 0; the second follows "Dog food: dry. ", which is 15 characters
        // long, so it starts at 15.
        assertEquals(15, marked.getSpanStart(spans[1]));
    }

    @Test
    public void formsMailTheCustomerOrPersonAndCopyTheNumber() {
        CustomersActivity customers = openCustomers();
        CreateUserActivity form = editCustomer(customers, "Anna Miller");
        form.findViewById(R.id.pht_user_edittext_send_mail_btn).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; its first
        // recipient is the seeded customer's address.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ema@ema1.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A contact person's mail button, and copy number from the popup.
        AddEditVEpersonActivity person = (AddEditVEpersonActivity) AppLauncher.start(
                new Intent(form, AddEditVEpersonActivity.class).putExtra("pi", -1L).putExtra("pt", 1));
        // The person screen is started directly with pi -1 and pt 1, which opens it empty; saving
        // returns the new id under pi.
        type(person, R.id.pe_edit_fname, "Jane");
        type(person, R.id.pe_edit_lname, "Doe");
        type(person, R.id.pe_edit_contact, "+44 20 555");
        // The mail address is typed into pe_edit_phone, and the pe_sms button mails to that
        // address.
        type(person, R.id.pe_edit_phone, "vet@clinic.example");
        person.findViewById(R.id.pe_save).performClick();
        long id = shadowOf(person).getResultIntent().getLongExtra("pi", -1);
        // Reopened with the saved id, so the buttons act on the stored person.
        person = (AddEditVEpersonActivity) AppLauncher.start(
                new Intent(form, AddEditVEpersonActivity.class).putExtra("pi", id).putExtra("pt", 1));
        person.findViewById(R.id.pe_sms).performClick();
        mail = shadowOf(person).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vet@clinic.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        person.findViewById(R.id.pe_contacts_menu).performClick();
        // This popup entry copies the contact number to the clipboard.
        popup().findViewById(R.id.item_cmd25).performClick();
        // The clipboard is one service for the whole app, so reading it through the form sees what
        // the person screen copied.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) form.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("+44 20 555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
