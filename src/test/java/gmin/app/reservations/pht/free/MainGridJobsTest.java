package gmin.app.reservations.pht.free;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.ui.AppointmentItemDb;
import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import views.AppointmentButton;
import widgets.CachedApptButton;
import widgets.ResourceCellView;

/** The main grid's jobs: see, move, enlarge, details, the cached strip, clean-up, leave. */
@RunWith(RobolectricTestRunner.class)
public class MainGridJobsTest {

    /** A fresh install's first start creates the tables and shows the seeded rooms, today and reservations. */
    @Test
    public void freshStartShowsSeededRoomsTodayAndReservations() {
        CsAppMl24Activity grid = AppLauncher.startApp();

        assertTrue(texts(grid.findViewById(2131297379), ResourceCellView.class).contains("Room 1"));
        assertTrue(header(grid).endsWith(day(0)));
        assertEquals(3, bars(grid).size());
        assertTrue(texts(grid.findViewById(2131297185), TextView.class).contains("Peter Novak"));
    }

    /** Week buttons, a date header and the date picker (whose answer comes back under other keys). */
    @Test
    public void datesMoveByWeekButtonsAndDateHeaderButNotByThePickersAnswer() {
        CsAppMl24Activity grid = AppLauncher.startApp();

        grid.findViewById(R.id.dateIncBtn).performClick();
        AppLauncher.idle();
        assertTrue(header(grid).endsWith(day(7)));
        assertEquals(0, bars(grid).size());
        grid.findViewById(R.id.dateDecBtn).performClick();
        AppLauncher.idle();
        assertTrue(header(grid).endsWith(day(0)));
        assertEquals(3, bars(grid).size());

        ((ViewGroup) grid.findViewById(2131296593)).getChildAt(6).performClick();
        ShadowLooper.idleMainLooper(50, MILLISECONDS);
        assertTrue(header(grid).endsWith(day(6)));
        assertEquals(0, bars(grid).size());

        // The picker answers "y", "m", "d"; the grid reads its blank keys and stays.
        grid.findViewById(R.id.dateBtn).performClick();
        Activity picker = AppLauncher.follow(grid);
        assertTrue(picker instanceof DatePickerAct);
        picker.findViewById(R.id.ibGoToday).performClick();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), shadowOf(picker).getResultIntent().getIntExtra("d", -1));
        takeAnswer(grid, picker);
        assertTrue(header(grid).endsWith(day(6)));
    }

    /** The menu's size entry cycles the grid's scale 1 -> 1.5 -> 2 -> 1; rows shrink with it. */
    @Test
    public void sizeEntryCyclesTheGridScale() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        int rowHeight = cell(grid, "Room 1").getLayoutParams().height;

        menu(grid, 2131296385);
        assertEquals(1.5f, grid.getSharedPreferences(grid.getPackageName(), 0).getFloat(grid.getString(2131886527), 0), 0);
        assertTrue(cell(grid, "Room 1").getLayoutParams().height < rowHeight);
        assertEquals(3, bars(grid).size());
        menu(grid, 2131296385);
        menu(grid, 2131296385);
        assertEquals(rowHeight, cell(grid, "Room 1").getLayoutParams().height);
    }

    /** Tapping a reservation bar shows its room, duration, customer lines and totals in the panel. */
    @Test
    public void tappingAReservationShowsItsDetails() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        AppointmentButton bar = bar(grid, 1);

        bar.performClick();
        assertEquals(View.VISIBLE, grid.findViewById(2131296932).getVisibility());
        assertTrue(text(grid, 2131296743).startsWith("Room 2  /  "));
        assertEquals("3" + grid.getString(R.string.srv_days), text(grid, 2131296730));
        assertTrue(text(grid, 2131296729).contains("Anna"));
        assertEquals(View.VISIBLE, grid.findViewById(2131297111).getVisibility());
    }

    /** Tapping a room's label shows its name and description in the panel. */
    @Test
    public void tappingARoomShowsItsDescription() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        cell(grid, "").performClick(); // a separator row describes nothing
        assertEquals(View.GONE, grid.findViewById(2131296932).getVisibility());
        ResourceCellView room = cell(grid, "Room 1");

        room.performClick();
        assertEquals(View.VISIBLE, grid.findViewById(2131296932).getVisibility());
        assertEquals("Room 1", text(grid, 2131296736));
        assertEquals(app.ui.EntryQuery.getEntry(room.entryId, grid, grid.database).getAsString(grid.getString(2131886660)),
                text(grid, 2131296729));
        assertEquals(View.GONE, grid.findViewById(2131297111).getVisibility());
    }

    /** Park two stays in the strip, tap one (its details show), paste it onto another room and day. */
    @Test
    public void selectedParkedReservationMovesFromTheStripOntoAnotherRoomAndDay() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        dayMenu(grid, "Room 3", 3);
        assertEquals(View.GONE, popup().findViewById(2131296766).getVisibility()); // nothing parked to paste
        bar(grid, 1).performLongClick();
        AppLauncher.clickInPopup(2131296834);
        bar(grid, 3).performLongClick();
        AppLauncher.clickInPopup(2131296834);
        assertEquals(1, bars(grid).size());
        assertEquals(2, strip(grid).size());

        CachedApptButton parked = strip(grid).get(1);
        assertEquals(3, parked.reservationId);
        parked.performClick();
        assertTrue(parked.selected);
        assertTrue(text(grid, 2131296743).startsWith("C-3  /  "));

        dayMenu(grid, "Room 3", 3);
        AppLauncher.clickInPopup(2131296765);
        assertEquals(1, strip(grid).get(0).reservationId);
        ContentValues moved = ReservationDb.getRecordValues(3, grid, grid.database);
        assertEquals(cell(grid, "Room 3").entryId, (long) moved.getAsLong(grid.getString(R.string.tblc_object_id)));
        assertEquals(date(3), date(grid, moved));
        assertEquals(2, bars(grid).size());
    }

    /** Store a copy (with its pets) in the strip, paste it as a new stay; a paste on a taken cell is refused. */
    @Test
    public void storedCopyPastesAsANewStayWithItsPetsButNotOntoATakenCell() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        int pets = AppointmentItemDb.getItems(1, grid, grid.database).size();
        bar(grid, 1).performLongClick();
        AppLauncher.clickInPopup(2131296824);
        assertEquals(3, bars(grid).size());
        long copy = strip(grid).get(0).reservationId;
        assertEquals(pets, AppointmentItemDb.getItems(copy, grid, grid.database).size());

        dayMenu(grid, "K0", 0); // today for 3 days would end inside K0's stay from tomorrow
        AppLauncher.clickInPopup(2131296765);
        assertEquals(grid.getResources().getInteger(R.integer.reservation_status_expired),
                (int) ReservationDb.getRecordValues(copy, grid, grid.database).getAsInteger(grid.getString(R.string.tblc_status)));

        dayMenu(grid, "Room 3", 3);
        AppLauncher.clickInPopup(2131296763);
        assertEquals(1, strip(grid).size());
        assertEquals(4, bars(grid).size());
        long pasted = bars(grid).get(3).appointmentId;
        assertEquals(date(3), date(grid, ReservationDb.getRecordValues(pasted, grid, grid.database)));
        assertEquals(pets, AppointmentItemDb.getItems(pasted, grid, grid.database).size());
    }

    /** E-mail goes out with the filled template; a picked number reaches the callbacks under blank keys. */
    @Test
    public void mailCarriesTheTemplateWhileAPickedNumberIsReadUnderBlankKeys() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        bar(grid, 1).performLongClick();
        AppLauncher.clickInPopup(2131296836);
        Intent mail = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ema@ema1.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("for 3" + grid.getString(R.string.srv_days) + " in Room 2"));

        // SMS: the chooser lists the customer's numbers; PopupHelper sends "t", the grid reads "" (null).
        bar(grid, 1).performLongClick();
        AppLauncher.clickInPopup(2131296838);
        for (Button number : views(popup(), Button.class)) {
            if (number.getText().toString().contains("Anna Miller")) number.performClick();
        }
        assertThrows(NullPointerException.class, AppLauncher::idle);
        assertNull(shadowOf(grid).getNextStartedActivity());
    }

    /** On leaving, stays that ended before the period are deleted; parked ones stay; "WEEK" reads as never. */
    @Test
    public void leavingDeletesStaysOlderThanThePeriodButNotParkedOnes() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        long old = copyOf(grid, 1, -10, 1);
        long parked = copyOf(grid, 1, -10, grid.getResources().getInteger(R.integer.reservation_status_expired));

        SettingsDatabase.updateSetting(grid, grid.getString(2131886240), "WEEK");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(grid);
        DatabaseHelper db = new DatabaseHelper(grid);
        assertTrue(ReservationDb.getRecordValues(old, grid, db).size() > 0);

        SettingsDatabase.updateSetting(grid, grid.getString(2131886240), "DAY");
        grid = AppLauncher.startApp();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(grid);
        assertEquals(0, ReservationDb.getRecordValues(old, grid, db).size());
        assertTrue(ReservationDb.getRecordValues(parked, grid, db).size() > 0);
        assertTrue(ReservationDb.getRecordValues(1, grid, db).size() > 0);
    }

    /** The back key covers the grid and leaves. */
    @Test
    public void backKeyLeavesTheApp() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(grid.isFinishing());
        assertEquals(View.VISIBLE, grid.findViewById(2131297287).getVisibility());
    }

    /** A copy of a reservation through the app's data layer, days from today, with the given status. */
    static long copyOf(CsAppMl24Activity grid, long id, int days, int status) {
        ContentValues values = ReservationDb.getRecordValues(id, grid, grid.database);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        values.put(grid.getString(R.string.tblc_year), c.get(Calendar.YEAR));
        values.put(grid.getString(R.string.tblc_month), c.get(Calendar.MONTH));
        values.put(grid.getString(R.string.tblc_day), c.get(Calendar.DAY_OF_MONTH));
        values.put(grid.getString(R.string.tblc_status), status);
        return ReservationDb.insertRecord(values, grid, grid.database);
    }

    // ---- helpers ----

    static List<AppointmentButton> bars(CsAppMl24Activity grid) {
        return views(grid.findViewById(2131297185), AppointmentButton.class);
    }

    static AppointmentButton bar(CsAppMl24Activity grid, long id) {
        for (AppointmentButton bar : bars(grid)) if (bar.appointmentId == id) return bar;
        throw new AssertionError("no bar " + id);
    }

    static List<CachedApptButton> strip(CsAppMl24Activity grid) {
        return views(grid.findViewById(R.id.dateEventsLay), CachedApptButton.class);
    }

    static ResourceCellView cell(CsAppMl24Activity grid, String name) {
        for (ResourceCellView cell : views(grid.findViewById(2131297379), ResourceCellView.class)) {
            if (cell.getText().toString().equals(name)) return cell;
        }
        throw new AssertionError("no room " + name);
    }

    /** Long-presses the grid cell of a room and the column'th day: the day menu opens. */
    static void dayMenu(CsAppMl24Activity grid, String room, int column) {
        View cells = grid.findViewById(2131297185);
        View date = ((ViewGroup) grid.findViewById(2131296593)).getChildAt(column);
        View row = cell(grid, room);
        long now = SystemClock.uptimeMillis();
        cells.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                date.getLeft() + date.getWidth() / 2f, (row.getTop() + row.getBottom()) / 2f, 0));
        cells.performLongClick();
        AppLauncher.idle();
    }

    /** Today plus days as year-month-day, the way reservations store their first day. */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    static String date(Activity activity, ContentValues reservation) {
        return reservation.getAsInteger(activity.getString(R.string.tblc_year)) + "-"
                + reservation.getAsInteger(activity.getString(R.string.tblc_month)) + "-"
                + reservation.getAsInteger(activity.getString(R.string.tblc_day));
    }

    static void menu(CsAppMl24Activity grid, int entry) {
        grid.findViewById(R.id.gridPopupBtnl).performClick();
        AppLauncher.clickInPopup(entry);
    }

    /** The grid takes a callee's answer and resumes, as when the callee closes. */
    static void takeAnswer(CsAppMl24Activity grid, Activity callee) {
        AppLauncher.returnResult(callee, grid);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(grid);
        AppLauncher.idle();
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** "d Mmm yyyy" of today plus days, as the date header ends. */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return " - " + String.format("%te %tb %tY", c, c, c);
    }

    static String header(CsAppMl24Activity grid) {
        return text(grid, 2131296591);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static List<String> texts(View root, Class<? extends TextView> type) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, type)) texts.add(view.getText().toString());
        return texts;
    }
}
