/*
 * Drives the reservation form through Robolectric the way a user would and then checks what was
 * stored. Each test starts the app with its seeded data through AppLauncher and opens the form in
 * one of three ways: from a grid cell, from a reservation bar, or through
 * ServicesJobsTest.newReservationForm. It then acts on the form's views and reads the results back
 * through ReservationDb, AppointmentItemDb and ItemLinkDb. The helpers follow one order: click a
 * view, let the main looper run, then take the newest popup or follow the newest started activity.
 * Screens opened for a result are closed with AppLauncher.returnResult so the form receives what
 * they hand back.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import app.ui.AppointmentItemDb;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.SettingsDatabase;
import app.ui.TaggedButton;
import views.AppointmentButton;
import widgets.ResourceCellView;

/** The reservation form (AddEditReservationActivity) as the main grid opens it: book, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class ReservationFormJobsTest {
    /**
     * Takes the popup most recently shown by the application, so a caller must use it right after
     * the click that opened the popup it wants.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The grid's label of the room, which carries the room's id. */
    static ResourceCellView label(Activity grid, String room) {
        // Each child of this container is one room label whose text is compared exactly, so the
        // room name must match character for character.
        ViewGroup labels = grid.findViewById(2131297379);
        for (int i = 0; i < labels.getChildCount(); i++)
            if (room.equals(((TextView) labels.getChildAt(i)).getText().toString())) return (ResourceCellView) labels.getChildAt(i);
        // A room that isn't listed fails the test here with its name, rather than giving the
        // caller a null view.
        throw new AssertionError(room);
    }

    /** Long-presses the grid's empty cell of the room on the day that many days after the first column, then "add". */
    static Activity addFromCell(CsAppMl24Activity grid, String room, int day) {
        View label = label(grid, room);
        View date = ((ViewGroup) grid.findViewById(2131296593)).getChildAt(day);
        View cells = grid.findViewById(2131297185);
        long now = SystemClock.uptimeMillis();
        // The touch point lies in the day's date column horizontally and on the room label's row
        // vertically, which puts it on that room's cell for that day; the grid must already be
        // laid out for these positions to be valid.
        float x = (date.getLeft() + date.getRight()) / 2f, y = (label.getTop() + label.getBottom()) / 2f;
        // The down event gives the cell view the touch position, and the cancel ends the gesture
        // without a tap, leaving the long press below to act at that point.
        cells.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cells.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
        cells.performLongClick();
        // Runs the posted work so the cell's popup is showing before its add button is looked up.
        AppLauncher.idle();
        popup().getContentView().findViewById(R.id.addReservationBtn4Cell).performClick();
        return AppLauncher.follow(grid);
    }

    /** Clicks the popup's button that shows the text and runs what it posts. */
    static void choose(String text) {
        // Searches the latest popup's whole view tree; if no view shows the text, find returns
        // null and the click below throws.
        View button = find(popup().getContentView(), text);
        button.performClick();
        AppLauncher.idle();
    }

    /**
     * Depth-first search that returns the first view in child order whose text equals the given
     * text exactly, or null when none does.
     */
    static View find(View view, String text) {
        // A container that matches is returned before its children are searched.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the date picker from the form's date view and taps the day (in the month shown or the next). */
    static void pickDate(Activity form, int dateViewParent, Calendar day) {
        // dateViewParent is the id of the view whose click starts the date picker activity.
        form.findViewById(dateViewParent).performClick();
        Activity picker = AppLauncher.follow(form);
        // The picker shows one month, and one tap on the next-month button moves it forward when
        // the day is not shown; the day must therefore lie in the shown month or the one after it.
        if (find(picker.getWindow().getDecorView(), day) == null) picker.findViewById(R.id.ibRtMnth).performClick();
        find(picker.getWindow().getDecorView(), day).performClick();
        // Hands the picker's result back so the form applies the picked day.
        AppLauncher.returnResult(picker, form);
    }

    static View find(View view, Calendar day) {
        // Only TaggedButtons with a click listener count, so cells that can't be tapped are passed
        // over.
        if (view instanceof TaggedButton && view.hasOnClickListeners()) {
            TaggedButton b = (TaggedButton) view;
            // The three tags are compared with Calendar's year, month and day of month, so tagRow
            // holds the month zero-based as Calendar gives it.
            if (b.tagGroup == day.get(Calendar.YEAR) && b.tagRow == day.get(Calendar.MONTH) && b.tagColumn == day.get(Calendar.DAY_OF_MONTH)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), day);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks the customer from the customer list the form opens in pick mode; returns the "pid" handed back. */
    static long pickCustomer(Activity form, String row) {
        // The form opens the customer list in pick mode from this view.
        form.findViewById(R.id.et_google_contacts_drv).performClick();
        Activity customers = AppLauncher.follow(form);
        ((View) find(customers.findViewById(R.id.main_list), row).getParent()).performClick();
        AppLauncher.returnResult(customers, form);
        // Reads the customer's id from the result intent; -1 comes back when no "pid" extra was
        // set.
        return shadowOf(customers).getResultIntent().getLongExtra("pid", -1);
    }

    static void save(Activity form) {
        form.findViewById(R.id.save_id).performClick();
        // Runs main-looper work due within 100 milliseconds of simulated time, so delayed steps
        // after the save click finish before the test asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The reservations of the grid row that shows the room's name, read back through ReservationDb. */
    static ArrayList<EntryRow> bookingsOf(Activity grid, String room) {
        // The room label's entryId selects the room's reservations; a new DatabaseHelper on each
        // call makes the list reflect what is stored at that moment.
        return ReservationDb.findInRange(-9999L, label(grid, room).entryId, grid, new DatabaseHelper(grid), -1L, -1L,
                grid.getResources().getInteger(2131361796));
    }

    /** Long-presses the reservation's bar on the grid and taps the entry of its menu. */
    static void barMenu(CsAppMl24Activity grid, long reservationId, int entry) {
        ViewGroup cells = grid.findViewById(2131297185);
        // Only direct children of the cell container are scanned, and each AppointmentButton whose
        // appointmentId matches gets the long press.
        for (int i = 0; i < cells.getChildCount(); i++)
            if (cells.getChildAt(i) instanceof AppointmentButton && ((AppointmentButton) cells.getChildAt(i)).appointmentId == reservationId)
                cells.getChildAt(i).performLongClick();
        // entry is the id of the menu item to tap in the popup that the long press opened.
        popup().getContentView().findViewById(entry).performClick();
    }

    @Test
    public void bookNewReservationFromAGridCell() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // The cell is taken from date column 5, the same day the assertions below expect as the
        // start, five days after today.
        Activity form = addFromCell(grid, "Room 2", 5);
        long customer = pickCustomer(form, "Anna Miller  /  +41601601601");
        form.findViewById(R.id.bt_svc_choice).performClick();
        choose("Bella");
        // The cell's room reaches the form under a blank key (it reads "srvc_id"), so it is chosen here.
        assertEquals("", ((TextView) form.findViewById(R.id.tv_selected_service)).getText().toString());
        form.findViewById(R.id.rl_service_selector).performClick();
        choose("Room 2");

        form.findViewById(R.id.bt_editservicedetails).performClick();
        Activity services = AppLauncher.follow(form);
        ((ViewGroup) find(services.findViewById(R.id.svs_list_table_2), "Extra walk  ").getParent().getParent()).getChildAt(0).performClick();
        services.findViewById(R.id.svs_do).performClick();
        AppLauncher.returnResult(services, form);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 5);
        Calendar end = (Calendar) start.clone();
        // With the end three days after the start, the stored total is 3 days and the per-night
        // extra counts three times.
        end.add(Calendar.DATE, 3);
        pickDate(form, 2131297285, end);
        form.findViewById(R.id.ll_reminder_selector).performClick();
        // Picks the 7:00 reminder by reading its button's text from the popup, so the test doesn't
        // depend on how that time is written.
        choose(((TextView) popup().getContentView().findViewById(R.id.button_day_07_00)).getText().toString());
        // Exact alarms and notification posting are allowed before the save so the reminder can be
        // scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        save(form);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Room 2 already holds one seeded booking at index 0, so the new booking is expected at
        // index 1.
        EntryRow booking = bookingsOf(grid, "Room 2").get(1);
        ContentValues values = ReservationDb.getRecordValues(booking.getId(), form, new DatabaseHelper(form));
        assertEquals(customer, (long) values.getAsLong(form.getString(R.string.at_owner_id)));
        assertEquals(start.get(Calendar.DAY_OF_MONTH), (int) values.getAsInteger(form.getString(R.string.at_start_day_of_month)));
        assertEquals(3, (int) values.getAsInteger(form.getString(R.string.at_total_days)));
        // Extra walk: 5 per night, 3 nights.
        assertEquals(15.0, values.getAsDouble(form.getString(R.string.subtotal_column)), 0.001);
        assertEquals(1, (int) values.getAsInteger(form.getString(R.string.cl_6_at_remind)));
        ArrayList<EntryRow> pets = AppointmentItemDb.listLinks(booking.getId(), form, new DatabaseHelper(form));
        assertEquals(1, pets.size());
        assertEquals("Bella", ItemLinkDb.getItem(pets.get(0).getValues().getAsLong(form.getString(R.string.fc_product_id)), form,
                new DatabaseHelper(form)).getAsString(form.getString(R.string.fi_0_ld_product_name)));
        // The start reminder, 7:00 on the first day, is the next alarm.
        start.set(Calendar.HOUR_OF_DAY, 7);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        AlarmManager alarms = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm gives the earliest pending alarm, so the start reminder must be
        // the first alarm due.
        assertEquals(start.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void editAReservationFromItsBar() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // The seeded Room 2 booking, held by Anna Miller with one linked pet, as the checks below
        // show.
        long id = bookingsOf(grid, "Room 2").get(0).getId();
        // The bar menu entry taken here opens the form for this reservation.
        barMenu(grid, id, 2131296830);
        Activity form = AppLauncher.follow(grid);
        assertEquals("Anna Miller", ((TextView) form.findViewById(R.id.et_servant_name)).getText().toString());
        assertEquals("Room 2", ((TextView) form.findViewById(R.id.tv_selected_service)).getText().toString());
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.linearLayout_linked_items)).getChildCount());

        form.findViewById(R.id.bt_svc_choice).performClick();
        choose("Max");
        // Bella leaves through her card's menu.
        ((ViewGroup) form.findViewById(R.id.linearLayout_linked_items)).getChildAt(0).performClick();
        popup().getContentView().findViewById(R.id.pht_toolbar_button_delete).performClick();
        AppLauncher.idle();
        // Confirms the removal; idling after each click lets the card leave the list before the
        // date is picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 4);
        // The seeded booking starts today, so an end four days from today makes its total 4 days.
        pickDate(form, 2131297285, end);
        ((EditText) form.findViewById(R.id.et_comments)).setText("Late check-out");
        save(form);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        DatabaseHelper db = new DatabaseHelper(form);
        // The same id is read back, showing that the edit updated the record and added no new one.
        ContentValues values = ReservationDb.getRecordValues(id, form, db);
        assertEquals(4, (int) values.getAsInteger(form.getString(R.string.at_total_days)));
        assertEquals("Late check-out", values.getAsString(form.getString(R.string.cl_1_at_details)));
        ArrayList<EntryRow> pets = AppointmentItemDb.listLinks(id, form, db);
        // Exactly one link remains: Max was added and Bella was removed.
        assertEquals(1, pets.size());
        assertEquals("Max", ItemLinkDb.getItem(pets.get(0).getValues().getAsLong(form.getString(R.string.fc_product_id)), form, db)
                .getAsString(form.getString(R.string.fi_0_ld_product_name)));
    }

    @Test
    public void aCustomerTypedOnTheFormIsCreatedThere() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity form = ServicesJobsTest.newReservationForm(grid);
        ((TextView) form.findViewById(R.id.et_servant_name)).setText("Brown");
        // The name typed matches no customer, so this click opens the customer creation screen
        // with the typed name as the surname.
        form.findViewById(R.id.et_google_contacts_drv).performClick();
        Activity customer = AppLauncher.follow(form);
        assertEquals("Brown", ((TextView) customer.findViewById(R.id.pht_create_user_edittext_surname)).getText().toString());
        assertEquals("", ((TextView) customer.findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString());
        ((TextView) customer.findViewById(R.id.pht_create_user_edittext_firstname)).setText("Zoe");
        customer.findViewById(R.id.pht_toolbar_button_save).performClick();
        AppLauncher.returnResult(customer, form);
        // The form then shows the created customer's first name followed by the surname.
        assertEquals("Zoe Brown", ((TextView) form.findViewById(R.id.et_servant_name)).getText().toString());
    }

    @Test
    public void deleteAReservationFromItsBarAndFromItsForm() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        long id = bookingsOf(grid, "Room 2").get(0).getId();
        // This bar menu entry asks for deletion; cancelling it first must leave the booking in
        // place.
        barMenu(grid, id, 2131296828);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppLauncher.idle();
        assertEquals(1, bookingsOf(grid, "Room 2").size());
        barMenu(grid, id, 2131296828);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertTrue(bookingsOf(grid, "Room 2").isEmpty());

        // Room K0 has its own seeded booking, which is deleted from inside the form this time.
        id = bookingsOf(grid, "K0").get(0).getId();
        barMenu(grid, id, 2131296830);
        Activity form = AppLauncher.follow(grid);
        form.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        assertTrue(bookingsOf(grid, "K0").isEmpty());
        // The reservation's pet links are removed together with the reservation.
        assertTrue(AppointmentItemDb.listLinks(id, form, new DatabaseHelper(form)).isEmpty());
    }

    @Test
    public void anOverlappingBookingIsRefused() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity form = ServicesJobsTest.newReservationForm(grid);
        // A typed name that matches a customer selects that customer.
        ((TextView) form.findViewById(R.id.et_servant_name)).setText("Anna Miller");
        form.findViewById(R.id.bt_svc_choice).performClick();
        choose("Bella");
        // Room 2 is booked from today for three days.
        form.findViewById(R.id.rl_service_selector).performClick();
        choose("Room 2");
        // With the dates clashing the save button is disabled; a save attempt must leave the form
        // open and Room 2 with only its seeded booking.
        assertFalse(form.findViewById(R.id.save_id).isEnabled());
        save(form);
        assertFalse(form.isFinishing());
        assertEquals(1, bookingsOf(grid, "Room 2").size());

        form.findViewById(R.id.rl_service_selector).performClick();
        // Room 3 is free on the same dates, so the same form now saves and closes.
        choose("Room 3");
        assertTrue(form.findViewById(R.id.save_id).isEnabled());
        save(form);
        assertTrue(form.isFinishing());
        assertEquals(1, bookingsOf(grid, "Room 3").size());
    }

    @Test
    public void saveRefusesAReservationWithoutCustomerPetOrRoom() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity form = ServicesJobsTest.newReservationForm(grid);
        // The checks run in order, customer, then pet, then room, and each failing check stops the
        // save with its own message.
        save(form);
        assertEquals("Choose a customer !", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.et_servant_name)).setText("Anna Miller");
        save(form);
        assertEquals("Pet !", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.bt_svc_choice).performClick();
        choose("Bella");
        // Without a room the room picker opens instead.
        save(form);
        assertTrue(popup().isShowing());
        // The popup that opens is the room picker, recognised by its title.
        assertEquals(form.getString(R.string.ui_pick_entry), ((TextView) popup().getContentView().findViewById(R.id.popup_menu_title)).getText().toString());
        assertFalse(form.isFinishing());
    }

    @Test
    public void theFormPricesExtrasRateAndDiscount() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        barMenu(grid, bookingsOf(grid, "K0").get(0).getId(), 2131296830);
        Activity form = AppLauncher.follow(grid);
        // Four nights: extra walk 5 a night and the pick-up 20 once; the "Night" rate 40 a night.
        assertEquals("40", ((TextView) form.findViewById(R.id.et_p_w)).getText().toString());
        // A rate of 40 a night over four nights gives the 160 shown.
        assertEquals("160", ((TextView) form.findViewById(R.id.et_p_dt)).getText().toString());
        // The stored custom subtotal 240 stays; a discount shows its share and leaves subtotal - discount - extra.
        ((EditText) form.findViewById(R.id.et_discount)).setText("10");
        // 10 out of the 240 subtotal is about 4.17 percent, shown rounded to one decimal as 4.2%.
        assertEquals("4.2%", ((TextView) form.findViewById(R.id.et_discount_p)).getText().toString());
        assertEquals("130", ((TextView) form.findViewById(2131297114)).getText().toString());
        // Coming back from another screen starts the form again; the typed discount stays.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(form);
        assertEquals("10", ((EditText) form.findViewById(R.id.et_discount)).getText().toString());

        // The rate picker opens only once the predefined item lists setting holds a value.
        form.findViewById(R.id.bt_add_item).performClick();
        assertFalse(popup().isShowing());
        SettingsDatabase.updateSetting(form, form.getString(R.string.setting_predefinedItemLists), "1");
        form.findViewById(R.id.bt_add_item).performClick();
        choose("Weekend night");
        // Choosing the "Weekend night" rate changes the rate total shown from 160 to 200.
        assertEquals("200", ((TextView) form.findViewById(R.id.et_p_dt)).getText().toString());
    }
}
