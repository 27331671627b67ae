/*
 * Runs the customer list end to end. It covers opening the list from the main grid, filtering rows
 * by name or phone, and switching to a person mode to add, edit and delete a contact person. It
 * also covers the call, SMS, mail and copy actions in a customer's popup, and a customer's
 * reservation list with opening a day and deleting ticked bookings. The helpers popup, rows,
 * tapRow and openCustomers are shared with the other customer tests: openCustomers opens the list
 * from the main grid's menu, rows reads each row's text, and tapRow clicks the first row
 * containing a text and returns the popup it opened. Tests rely on the app's seeded customers Anna
 * Miller, Peter Novak and Lucia Garcia.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.SettingsDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The customer list: browse and filter, person mode, a customer's actions and reservations. */
@RunWith(RobolectricTestRunner.class)
public class CustomersJobsTest {

    /**
     * Takes the latest popup window Robolectric saw in the app; asserting that it is showing makes
     * a dismissed popup fail the test instead of being clicked.
     */
    static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** The text of each row of the customer list. */
    static ArrayList<String> rows(Activity customers) {
        ArrayList<String> texts = new ArrayList<>();
        LinearLayout list = customers.findViewById(R.id.main_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            // The row's display text is its last child, whatever views come before it.
            texts.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        }
        return texts;
    }

    /** Taps the row that shows the text and returns the action popup it opens. */
    static View tapRow(Activity customers, String text) {
        // The first row whose text contains the given text is used; if none matches, get runs past
        // the list and throws IndexOutOfBoundsException.
        int index = 0;
        while (!rows(customers).get(index).contains(text)) index++;
        ((LinearLayout) customers.findViewById(R.id.main_list)).getChildAt(index).performClick();
        return popup();
    }

    /** The customer list, opened from the main grid's menu. */
    static CustomersActivity openCustomers() {
        // Starts the app and opens the customer list through the gridalphafull menu entry.
        return (CustomersActivity) AppLauncher.openFromMenu(AppLauncher.startApp(), R.id.gridalphafull);
    }

    @Test
    public void mainMenuOpensCustomersWhichFilterByNameOrPhone() {
        CustomersActivity customers = openCustomers();

        // Three seeded customers are shown, with Anna second.
        assertEquals(3, rows(customers).size());
        assertTrue(rows(customers).get(1).startsWith("Anna Miller  /  +41"));
        ((EditText) customers.findViewById(R.id.search_field)).setText("NOV");
        // NOV matches Novak, so matching ignores case.
        assertEquals(1, rows(customers).size());
        assertTrue(rows(customers).get(0).startsWith("Peter Novak"));
        ((EditText) customers.findViewById(R.id.search_field)).setText("+43");
        // +43 matches Lucia's phone, so the filter also searches phone numbers.
        assertTrue(rows(customers).get(0).startsWith("Lucia Garcia"));
        ((EditText) customers.findViewById(R.id.search_field)).setText("a.n");
        // a.n matches nothing, so the dot is taken literally: read as a pattern it would match Ann
        // in Anna.
        assertEquals(0, rows(customers).size());
    }

    @Test
    public void personModeAddsEditsAndDeletesContactPersons() {
        CustomersActivity customers = openCustomers();
        ((EditText) customers.findViewById(R.id.search_field)).setText("Doe");
        // The search button opens a popup; confirming it switches the list to persons, which the
        // new title shows.
        customers.findViewById(R.id.menu_search).performClick();
        AppLauncher.idle();
        popup().findViewById(R.id.ok_dialog).performClick();
        AppLauncher.idle();
        assertEquals(customers.getString(R.string.n3PickCustomerManagerTitleText),
                ((TextView) customers.findViewById(R.id.customers_main_title)).getText().toString());

        // A new person starts with the search text as its name.
        customers.findViewById(R.id.menu_new).performClick();
        AddEditVEpersonActivity person = (AddEditVEpersonActivity) AppLauncher.follow(customers);
        assertEquals("Doe", ((EditText) person.findViewById(R.id.pe_edit_lname)).getText().toString());
        ((EditText) person.findViewById(R.id.pe_edit_fname)).setText("Jane");
        ((EditText) person.findViewById(R.id.pe_edit_contact)).setText("+44 20 555");
        ((EditText) person.findViewById(R.id.pe_edit_phone)).setText("vet@clinic.example");
        person.findViewById(R.id.pe_save).performClick();
        AppLauncher.returnResult(person, customers);
        // The value under pi in the result is the stored person's id.
        long id = shadowOf(person).getResultIntent().getLongExtra("pi", -1);
        assertTrue(rows(customers).contains("Jane Doe  /  +44 20 555"));
        DatabaseHelper db = new DatabaseHelper(customers);
        // The person is stored with item type 1 and action flags of 3, which is 2 | 1.
        assertEquals(1, (int) ContactRepository.getContact(id, customers, db).getAsInteger(customers.getString(R.string.pe_item_type)));
        assertEquals(2 | 1, ContactRepository.getActionFlags(id, customers, db));

        tapRow(customers, "Jane Doe").findViewById(R.id.menu_edit).performClick();
        person = (AddEditVEpersonActivity) AppLauncher.follow(customers);
        assertEquals("vet@clinic.example", ((EditText) person.findViewById(R.id.pe_edit_phone)).getText().toString());
        ((EditText) person.findViewById(R.id.pe_edit_notes)).setText("Night service");
        person.findViewById(R.id.pe_save).performClick();
        // The edited note is stored as soon as pe_save is pressed.
        assertEquals("Night service", ContactRepository.getContact(id, customers, db).getAsString(customers.getString(R.string.pe_notes_str)));

        tapRow(customers, "Jane Doe").findViewById(R.id.menu_edit).performClick();
        person = (AddEditVEpersonActivity) AppLauncher.follow(customers);
        // Delete asks for confirmation; OK removes the row and closes the person screen.
        person.findViewById(R.id.pe_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertTrue(person.isFinishing());
        assertNull(ContactRepository.getContact(id, customers, db));
    }

    @Test
    public void customerPopupCallsTextsMailsAndCopiesTheNumber() {
        Context context = AppLauncher.context();
        // Registers an activity that answers ACTION_DIAL for tel: data, so a dial intent resolves
        // in the shadow package manager.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        CustomersActivity customers = openCustomers();

        tapRow(customers, "Anna Miller").findViewById(R.id.img_phone).performClick();
        // The phone button dials the stored number with the tel: scheme.
        assertEquals("tel:+41601601601", shadowOf(customers).getNextStartedActivity().getDataString());
        tapRow(customers, "Anna Miller").findViewById(R.id.img_sms).performClick();
        Intent sms = shadowOf(customers).getNextStartedActivity();
        // The SMS goes to the same number under smsto:, and its body includes the customer's
        // address, Main Street_1.
        assertEquals("smsto:+41601601601", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Main Street_1"));
        tapRow(customers, "Anna Miller").findViewById(R.id.img_email).performClick();
        Intent mail = shadowOf(customers).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ema@ema1.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // menu_phone_call copies the number to the clipboard; the assert reads it back.
        tapRow(customers, "Anna Miller").findViewById(R.id.menu_phone_call).performClick();
        assertEquals("+41601601601", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // Without the phone features setting the popup offers no call or SMS.
        new SettingsDatabase(context).setSetting(context.getString(R.string.n3PhoneServicePReferenceText), "N");
        View actions = tapRow(customers, "Anna Miller");
        // The changed setting applies to the next popup opened, which already shows both areas
        // hidden.
        assertEquals(View.GONE, actions.findViewById(R.id.img_phone_layout).getVisibility());
        assertEquals(View.GONE, actions.findViewById(R.id.relativeLayout2).getVisibility());
    }

    @Test
    public void customersReservationsOpenTheirDayAndCheckedOnesAreDeleted() {
        CustomersActivity customers = openCustomers();
        // check_ava opens the customer's reservation list, with the customer's id in cid.
        tapRow(customers, "Anna Miller").findViewById(R.id.check_ava).performClick();
        SearchReservationActivity list = (SearchReservationActivity) AppLauncher.follow(customers);
        long annaId = list.getIntent().getLongExtra("cid", -1);
        DatabaseHelper db = new DatabaseHelper(list);
        int status = list.getResources().getInteger(R.integer.reservation_default_span);
        // The stored bookings, fetched with the same arguments used after the delete; the list
        // must show one row per booking.
        ArrayList<EntryRow> booked = ReservationDb.findInRange(annaId, -9999L, list, db, -1L, -1L, status);
        LinearLayout shown = list.findViewById(R.id.shl);
        assertEquals(booked.size(), shown.getChildCount());
        assertTrue(booked.size() > 0);

        // Tapping the first row opens the day screen with d set to that booking's begin day, so
        // the list follows the order findInRange returns.
        shown.getChildAt(0).performClick();
        Intent day = shadowOf(list).getNextStartedActivity();
        assertEquals(CsAppMl24Activity.class.getName(), day.getComponent().getClassName());
        assertEquals((int) booked.get(0).getValues().getAsInteger(list.getString(R.string.pole_reservation_begin_datetime_day)), day.getIntExtra("d", -1));

        // clr is pressed, item_all ticks every row, and forma asks to delete the ticked bookings;
        // OK confirms.
        list.findViewById(R.id.clr).performClick();
        ((CheckBox) list.findViewById(R.id.item_all)).setChecked(true);
        list.findViewById(R.id.forma).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        // No bookings remain for Anna, and the list shows no rows.
        assertEquals(0, ReservationDb.findInRange(annaId, -9999L, list, db, -1L, -1L, status).size());
        assertEquals(0, shown.getChildCount());
    }
}
