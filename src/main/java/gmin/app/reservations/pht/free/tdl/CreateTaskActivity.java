/*
 * Lets the user enter or change a task's title, description, assignee and due date, and writes the
 * result through TaskDao. onCreate reads the extras. For an existing task it fills the fields and
 * the date from the stored row, and then an "sd" extra overrides that date. The date button hands
 * dueDate to DatePickerAct, and onActivityResult writes the picked day back into it, so dueDate is
 * the state shared by the picker round-trip, the button label and save. save checks the title,
 * updates or inserts the row, and closes the screen.
 */
package gmin.app.reservations.pht.free.tdl;

import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.TaskDao;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

/**
 * Adds a to-do task, or edits the one given by "td" ("rd" its reservation, -1 for none; "sd" its
 * date). Saving returns RESULT_OK so the to-do list reloads.
 */
public class CreateTaskActivity extends ComponentActivity {

    /**
     * Passed to DatePickerAct; onActivityResult ignores any result that comes back with a
     * different code.
     */
    private static final int dateRequestCode = 9300;

    private final ComponentActivity activity = this;
    private DatabaseHelper database;
    private long taskId;
    private long reservationId;
    /**
     * Starts at the current time. onCreate clears its seconds and milliseconds, and a picked date
     * replaces only year, month and day, so the hour and minute it started with are kept.
     */
    private final Calendar dueDate = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_create_task);

        database = new DatabaseHelper(getApplicationContext());
        // -1 marks a new task; save uses it to choose between update and insert.
        taskId = getIntent().getLongExtra("td", -1);
        reservationId = getIntent().getLongExtra("rd", -1);
        dueDate.set(Calendar.SECOND, 0);
        dueDate.set(Calendar.MILLISECOND, 0);

        if (taskId != -1) {
            ContentValues task = TaskDao.getById(taskId, activity, database);
            // If the row is not found (null or empty), the fields stay blank and dueDate keeps the
            // current time.
            if (task != null && task.size() > 0) {
                ((EditText) findViewById(R.id.scr_title)).setText(task.getAsString(getString(R.string.column_name_tasks_title)));
                ((EditText) findViewById(R.id.scr_description)).setText(task.getAsString(getString(R.string.column_name_tasks_description)));
                ((EditText) findViewById(R.id.scr_assigned)).setText(task.getAsString(getString(R.string.column_name_tasks_assignedto)));
                dueDate.setTimeInMillis(task.getAsLong(getString(R.string.column_name_tasks_completiondate)));
            }
        }
        // Applied after the stored date, so a given "sd" wins over the task's own date.
        if (getIntent().getLongExtra("sd", -1) != -1) dueDate.setTimeInMillis(getIntent().getLongExtra("sd", -1));
        // The button shows the starting date before any pick.
        showDate();

        findViewById(R.id.scr_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerAct.start(activity, v, dueDate, dateRequestCode);
            }
        });
        findViewById(R.id.scr_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showDate() {
        ((Button) findViewById(R.id.scr_date)).setText(DateFormatUtil.formatDate(activity, dueDate));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a missing intent leaves dueDate as it was.
        if (resultCode != RESULT_OK || requestCode != dateRequestCode || data == null) return;
        // The extras go straight into Calendar.set(year, month, day), whose month is zero-based;
        // the defaults 0, 0 and 1 apply only to missing extras.
        dueDate.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1));
        showDate();
    }

    private void save() {
        String title = ((EditText) findViewById(R.id.scr_title)).getText().toString().trim();
        // A blank or whitespace-only title shows a toast and keeps the screen open, and nothing is
        // written.
        if (title.isEmpty()) {
            Toast.makeText(activity, "?", Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.column_name_tasks_title), title);
        values.put(getString(R.string.column_name_tasks_description), ((EditText) findViewById(R.id.scr_description)).getText().toString().trim());
        values.put(getString(R.string.column_name_tasks_assignedto), ((EditText) findViewById(R.id.scr_assigned)).getText().toString().trim());
        // The same milliseconds go into both the completion-date and the task-date columns.
        values.put(getString(R.string.column_name_tasks_completiondate), dueDate.getTimeInMillis());
        values.put(getString(R.string.column_name_taskdate), dueDate.getTimeInMillis());
        if (taskId != -1) {
            TaskDao.update(taskId, values, activity, database);
        } else {
            // A new task is open and has no icon; its reservation is "rd" (-1, none, from the add button).
            values.put(getString(R.string.column_name_tasks_appointment_id), reservationId);
            // Status columns for a new row: not done, and -1 in place of a done date.
            values.put(getString(R.string.column_name_tasks_done), 0);
            values.put(getString(R.string.column_name_tasks_donedate), -1L);
            values.put(getString(R.string.column_name_tasks_icon), -1);
            TaskDao.insertSlot(values, activity, database);
        }
        // Reached only after the update or insert, so the caller sees RESULT_OK only for a saved
        // task.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // database is null if onCreate never reached its assignment.
        if (database != null) database.close();
        super.onDestroy();
    }
}
