/*
 * Robolectric tests for the to-do list: the tasks it derives from reservations, tasks added by
 * hand, completing tasks with their history entries, export, the reservations timeline, help and
 * the list filters. book stores a reservation directly through ReservationDb, so the list has
 * known tasks ten and twelve days ahead. rows lays the RecyclerView out at a fixed large size and
 * flattens each row to its visible texts, so that listed and row can match rows by substrings.
 * Screens started for a result run through answer, which follows the screen, lets the callback act
 * on it and hands the result back. Several menu entries and views are reached by numeric id.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.Consumer;

import app.ui.DatabaseHelper;
import gmin.app.reservations.pht.free.tdl.ToDoTasksActivity;

@RunWith(RobolectricTestRunner.class)
public class ToDoJobsTest {

    /** The to-do list, opened from the main grid's menu. */
    static ToDoTasksActivity openToDo(CsAppMl24Activity grid) {
        return (ToDoTasksActivity) AppLauncher.openFromMenu(grid, R.id.gridalphanumbasic);
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps an entry of the to-do list's menu. */
    static void menu(ToDoTasksActivity todo, int entry) {
        // The menu opens as a popup, so the entry can only be clicked after the opener.
        todo.findViewById(2131296970).performClick();
        AppLauncher.clickInPopup(entry);
    }

    /** A copy of the first seeded reservation, moved to today + days and noted "Late arrival", stored through ReservationDb. */
    static long book(Activity activity, int days, int length) {
        DatabaseHelper db = new DatabaseHelper(activity);
        // Starts from every field of the record with id 1, so the customer, room and the rest come
        // from that seeded booking and only the date, length and note are replaced.
        ContentValues values = ReservationDb.getRecordValues(1, activity, db);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        // The five keys are string resources given by number, and the month stored is Calendar's
        // zero-based month. book(grid, 10, 2) yields tasks shown as "+10|" and "+12|".
        values.put(activity.getString(2131886672), day.get(Calendar.YEAR));
        values.put(activity.getString(2131886665), day.get(Calendar.MONTH));
        values.put(activity.getString(2131886663), day.get(Calendar.DAY_OF_MONTH));
        values.put(activity.getString(2131886664), length);
        values.put(activity.getString(2131886670), "Late arrival");
        long id = ReservationDb.insertRecord(values, activity, db);
        // The helper is closed here; the value returned is the id that insertRecord gave the new
        // row.
        db.close();
        return id;
    }

    /** The list's rows, each as its visible texts joined by "|". */
    static ArrayList<String> rows(RecyclerView list) {
        // An exact size of 720 by 20000 pixels lets RecyclerView bind every row of lists as short
        // as these, so getChildCount counts rows rather than only those on a phone screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        ArrayList<String> rows = new ArrayList<String>();
        // Child order follows layout order, so an index from row can be passed straight to
        // getChildAt.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i), new StringBuilder()).toString());
        return rows;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out and each kept text is followed by '|', so matching "+10|"
        // cannot hit a row showing "+100".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * True only when a single row holds every part; parts spread over different rows do not count.
     * With no parts any row matches, and an empty list gives false.
     */
    static boolean listed(ArrayList<String> rows, String... parts) {
        for (String row : rows) {
            boolean all = true;
            for (String part : parts) all &= row.contains(part);
            if (all) return true;
        }
        return false;
    }

    static RecyclerView list(ToDoTasksActivity todo) {
        return todo.findViewById(2131297241);
    }

    /** Runs the screen the to-do list started for a result and hands its result back. */
    static Activity answer(ToDoTasksActivity todo, Consumer<Activity> user) {
        Activity screen = AppLauncher.follow(todo);
        user.accept(screen);
        AppLauncher.returnResult(screen, todo);
        return screen;
    }

    /** The history entries written for completed tasks: the fields of the last one. */
    static ContentValues lastHistoryEntry(Activity activity) {
        // Reads the newest history row by _id, limited to one; an empty table gives empty values
        // rather than an error.
        Cursor cursor = new DatabaseHelper(activity).getReadableDatabase()
                .query(activity.getString(R.string.db_tbl_history), null, null, null, null, null, "_id DESC", "1");
        ContentValues values = new ContentValues();
        if (cursor.moveToFirst()) DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }

    /** Taps an entry of a sub-menu of the to-do list's menu. */
    static void menu(ToDoTasksActivity todo, int subMenu, int entry) {
        // The first click opens the sub-menu as a second popup, and the entry is then clicked
        // inside it.
        menu(todo, subMenu);
        AppLauncher.clickInPopup(entry);
    }

    static int row(RecyclerView list, String text) {
        ArrayList<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        // The rows are put into the failure message, so a failed search shows what the list held.
        throw new AssertionError(text + " not in " + rows);
    }

    @Test
    public void toDoListHoldsATaskForEachCheckInAndCheckOut() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // A two-day stay starting in ten days gives a check-in task "+10|" and a check-out task
        // "+12|" for the same customer.
        long reservation = book(grid, 10, 2);
        ToDoTasksActivity todo = openToDo(grid);
        ArrayList<String> rows = rows(list(todo));
        assertTrue(listed(rows, "+10|", "Anna Miller"));
        assertTrue(listed(rows, "+12|", "Anna Miller"));

        // A reservation's task opens the reservation for editing.
        RecyclerView list = list(todo);
        // Tapping taskRowHigherLayer expands the row, as the second test shows by the description
        // appearing. The row is searched for again after idle before btnEditTaskCat is clicked.
        list.getChildAt(row(list, "+10|")).findViewById(R.id.taskRowHigherLayer).performClick();
        AppLauncher.idle();
        list.getChildAt(row(list(todo), "+10|")).findViewById(R.id.btnEditTaskCat).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(todo).getNextStartedActivityForResult();
        assertEquals(AddEditReservationActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(reservation, edit.intent.getLongExtra("appointment_db_id", -1));
        // The reservation editor is started for a result under request code 23047, with the booked
        // reservation's id as appointment_db_id.
        assertEquals(23047, edit.requestCode);
    }

    @Test
    public void newTaskIsListedAndEditedThroughItsRow() {
        ToDoTasksActivity todo = openToDo(AppLauncher.startApp());
        todo.findViewById(2131296568).performClick();
        answer(todo, create -> {
            ((EditText) create.findViewById(R.id.scr_title)).setText("Buy cat litter");
            ((EditText) create.findViewById(R.id.scr_description)).setText("two bags");
            create.findViewById(R.id.scr_save).performClick();
        });
        // A task added by hand has "0|" among its row's texts.
        assertTrue(listed(rows(list(todo)), "0|", "Buy cat litter"));

        RecyclerView list = list(todo);
        int row = row(list, "Buy cat litter");
        // The expanded row shows the description, and btnEditTaskCat then reopens the create
        // screen prefilled with the task's title.
        list.getChildAt(row).findViewById(R.id.taskRowHigherLayer).performClick();
        AppLauncher.idle();
        assertTrue(listed(rows(list), "Buy cat litter", "two bags"));
        list.getChildAt(row).findViewById(R.id.btnEditTaskCat).performClick();
        answer(todo, create -> {
            assertEquals("Buy cat litter", ((EditText) create.findViewById(R.id.scr_title)).getText().toString());
            ((EditText) create.findViewById(R.id.scr_title)).setText("Buy dog food");
            create.findViewById(R.id.scr_save).performClick();
        });
        assertTrue(listed(rows(list(todo)), "Buy dog food"));
        assertFalse(listed(rows(list(todo)), "Buy cat litter"));
    }

    @Test
    public void completingAReservationTaskWritesHistoryAndItsClosingCommentThenDeletesBoth() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        long reservation = book(grid, 10, 2);
        ToDoTasksActivity todo = openToDo(grid);
        RecyclerView list = list(todo);
        // Ticking the check-in task writes a history entry at once, holding the reservation id and
        // customer name, and then starts the comment screen with md 1.
        list.getChildAt(row(list, "+10|")).findViewById(R.id.taskRowCheckBoxStateListener).performClick();

        ContentValues history = lastHistoryEntry(todo);
        assertEquals(reservation, (long) history.getAsLong(todo.getString(R.string.history_column_appointment_db_id)));
        assertEquals("Anna Miller", history.getAsString(todo.getString(R.string.history_column_appt_contact_fullname)));
        Intent comment = shadowOf(todo).getNextStartedActivity();
        assertEquals(1, comment.getIntExtra("md", 0));
        // The comment screen is built by hand from the recorded intent, and its save stores the
        // comment in the same newest history entry under db_col_h_602.
        Activity dialog = AppLauncher.start(comment);
        ((EditText) dialog.findViewById(R.id.scr_comment)).setText("picked up early");
        dialog.findViewById(R.id.scr_save).performClick();
        assertEquals("picked up early", lastHistoryEntry(todo).getAsString(todo.getString(R.string.db_col_h_602)));

        // The confirmation dialog that follows deletes the reservation: the record lookup returns
        // no fields, and both its check-in and check-out tasks leave the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertEquals(0, ReservationDb.getRecordValues(reservation, todo, new DatabaseHelper(todo)).size());
        assertFalse(listed(rows(list(todo)), "+10|"));
        assertFalse(listed(rows(list(todo)), "+12|"));
    }

    @Test
    public void visibleListIsExportedUnderItsSubtitleToThePickedFolder() throws Exception {
        CsAppMl24Activity grid = AppLauncher.startApp();
        book(grid, 10, 2);
        ToDoTasksActivity todo = openToDo(grid);
        menu(todo, 2131296312);
        PickedFolder.pick(todo);

        String[] lines = PickedFolder.read("todo-").split("\n");
        assertEquals(ToDoTasksActivity.buildSubtitle(5, todo), lines[0]);
        assertEquals(rows(list(todo)).size() + 1, lines.length);
        assertTrue(lines[lines.length - 1].contains("Anna Miller"));

        // A list whose first load has not finished yet exports nothing.
        ShadowPausedAsyncTask.overrideExecutor(load -> { });
        // Since the executor override runs nothing, the first load of the list built here never
        // finishes.
        ToDoTasksActivity loading = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        // Intents started during setup are cleared, so any intent seen afterwards comes from the
        // export entry.
        shadowOf(loading).clearNextStartedActivities();
        menu(loading, 2131296312);
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void reservationsTimelineOpensFromTheMenuAndNarrowsBySearchText() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        book(grid, 10, 2);
        ToDoTasksActivity todo = openToDo(grid);
        menu(todo, 2131296310);
        Activity timeline = AppLauncher.follow(todo);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 10);
        // The timeline shows dates through DateFormatUtil, so the expected text is built the same
        // way for ten days ahead.
        String date = app.ui.DateFormatUtil.formatDate(timeline, day);
        assertTrue(listed(rows((RecyclerView) timeline.findViewById(R.id.scr_list)), date, "Room 2"));
        ((EditText) timeline.findViewById(R.id.scr_query)).setText("late arr");
        ArrayList<String> found = rows((RecyclerView) timeline.findViewById(R.id.scr_list));
        assertEquals(1, found.size());
        assertTrue(listed(found, date, "Room 2"));
    }

    @Test
    public void helpOpensFromTheMenuAndCloses() {
        ToDoTasksActivity todo = openToDo(AppLauncher.startApp());
        menu(todo, 2131296314);
        PopupWindow help = popup();
        assertTrue(help.isShowing());
        // The help popup's texts contain the ui_todo_help string, and its close button hides that
        // same popup window.
        assertTrue(texts(help.getContentView(), new StringBuilder()).toString().contains(todo.getString(R.string.ui_todo_help)));
        help.getContentView().findViewById(R.id.ui_help_close).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void rangeAndHiddenFiltersNarrowTheListAndOneBlankKeyKeepsThem() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        book(grid, 10, 2);
        ToDoTasksActivity todo = openToDo(grid);
        // The filter entry picked here removes the +10 check-in task while a task at +5 stays
        // listed.
        menu(todo, 2131296313, 2131296921);
        assertFalse(listed(rows(list(todo)), "+10|"));
        assertTrue(listed(rows(list(todo)), "+5|"));

        // A plain task ticked done writes its history entry; Cancel on the dialogs keeps the task.
        list(todo).getChildAt(row(list(todo), "Feeding round-1")).findViewById(R.id.taskRowCheckBoxStateListener).performClick();
        assertEquals("Feeding round-1", lastHistoryEntry(todo).getAsString(todo.getString(R.string.history_column_task_name)));
        // Cancel on the comment screen, then cancel on the confirmation dialog, leave the task
        // listed even though its history entry was already written.
        AppLauncher.start(shadowOf(todo).getNextStartedActivity()).findViewById(R.id.scr_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppLauncher.idle();
        assertTrue(listed(rows(list(todo)), "Feeding round-1"));
        // The entry picked here removes the ticked Feeding round-1 while Feeding round-2 stays
        // listed.
        menu(todo, 2131296311, 2131297530);
        assertFalse(listed(rows(list(todo)), "Feeding round-1"));
        assertTrue(listed(rows(list(todo)), "Feeding round-2"));

        // The three filters are kept under one blank key, so a reopened list reads the last one
        // written (hidden off = 0) for all three: range 0 filters no dates.
        todo.findViewById(2131296402).performClick();
        // The list opened again from the grid reads its stored filters anew.
        ArrayList<String> rows = rows(list(openToDo(grid)));
        assertFalse(listed(rows, "Feeding round-1"));
        assertTrue(listed(rows, "+10|"));
    }

    @Test
    public void taskWithoutTitleIsNotSaved() {
        ToDoTasksActivity todo = openToDo(AppLauncher.startApp());
        // The row count is taken first, so the test can show that no row was added. Without a
        // title, the create screen stays open even though save was clicked.
        int tasks = rows(list(todo)).size();
        todo.findViewById(2131296568).performClick();
        Activity create = answer(todo, screen -> {
            ((EditText) screen.findViewById(R.id.scr_description)).setText("no title");
            screen.findViewById(R.id.scr_save).performClick();
        });
        assertFalse(create.isFinishing());
        assertEquals(tasks, rows(list(todo)).size());
    }
}
