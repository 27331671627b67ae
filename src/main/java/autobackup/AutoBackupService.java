/*
 * Exports the to-do list as text and schedules the daily database backup. schedule walks the given
 * TaskEntry items, looks each task up again by id, swaps the task's title for the customer label
 * and reservation summary when the entry is linked to a reservation, and hands the text to
 * saveText, which creates a timestamped file in the backup folder tree. scheduleBackup registers
 * one unique periodic WorkManager job, whose BackupWorker writes the backup with its own database
 * helper.
 */
package autobackup;

import app.tasks.adapter.TaskEntry;
import app.ui.BackupFileCreator;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.TaskDao;

import backup.BackupHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;
import gmin.app.reservations.pht.free.tdl.ToDoTasksActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Two jobs under one name: schedule writes the to-do list shown to a text file in the backup
 * folder, and scheduleBackup arms the daily local backup of the database.
 */
public class AutoBackupService {

    /** One line per task (time, task or customer and pets, description) under the list's subtitle. */
    public static void schedule(ArrayList items, int statusFilter, int dateRange, int showHidden, long rangeEndMillis, Activity activity, DatabaseHelper db) {
        // The text starts with the subtitle built for dateRange, followed by one tab-separated
        // line per task.
        StringBuilder text = new StringBuilder(ToDoTasksActivity.buildSubtitle(dateRange, activity)).append('\n');
        Calendar time = Calendar.getInstance();
        for (Object item : items) {
            ContentValues task = TaskDao.getById(((TaskEntry) item).taskId, activity, db);
            // A task deleted since the list was built has no row and is left out of the file.
            if (task == null) continue;
            String title = task.getAsString(activity.getString(R.string.column_name_tasks_title));
            ContentValues reservation = ReservationDb.getRecordValues(((TaskEntry) item).reservationId, activity, db);
            // Only a non-empty reservation result replaces the title; otherwise the task's own
            // title is written.
            if (reservation.size() > 0) {
                title = ContactRepository.formatLabel(activity, db, reservation.getAsLong(activity.getString(2131886671)), 2)
                        + " " + ReservationDb.buildSummary(((TaskEntry) item).reservationId, activity, db);
            }
            // One Calendar is reused for every line, reset each time to that task's stored time in
            // milliseconds.
            time.setTimeInMillis(task.getAsLong(activity.getString(R.string.column_name_tasks_completiondate)));
            text.append(DateFormatUtil.formatDateTime(activity, time)).append('\t').append(title).append('\t')
                    .append(task.getAsString(activity.getString(R.string.column_name_tasks_description))).append('\n');
        }
        // The file name is shown only when writing succeeded; a failure shows no message.
        String name = saveText(activity, "todo", text.toString());
        if (name != null) Toast.makeText(activity, name, Toast.LENGTH_LONG).show();
    }

    /** replace: a new daily schedule starting now instead of the one already armed. */
    public static void scheduleBackup(Activity activity, DatabaseHelper db, boolean replace) {
        // The fixed unique name keeps at most one daily job: KEEP leaves an armed schedule as it
        // is, while REPLACE cancels it and starts the period again from now.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork("auto_backup",
                replace ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(BackupWorker.class, 1, TimeUnit.DAYS).build());
    }

    /**
     * Public and static with this constructor so that WorkManager can create it from just the
     * context and parameters.
     */
    public static class BackupWorker extends Worker {
        public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            DatabaseHelper db = new DatabaseHelper(context);
            // The worker runs outside any activity, so it opens its own DatabaseHelper and closes
            // it once the backup is written.
            String path = BackupFileCreator.createBackupFile(null, context, db, true);
            db.close();
            // A null or empty path counts as a failed run and any other path as success; the
            // periodic job is still run again in later periods.
            return path == null || path.isEmpty() ? Result.failure() : Result.success();
        }
    }

    /** Writes text as "<prefix>-yyyyMMdd-HHmmss.txt" into the backup folder; the file's name, or null when it can't. */
    public static String saveText(Activity activity, String prefix, String text) {
        try {
            // Locale.US keeps the timestamp digits ASCII whatever the device language.
            String name = prefix + new SimpleDateFormat("-yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt";
            // A null from fromTreeUri, createFile or openOutputStream throws inside the try, like
            // any write error, and the catch turns it into a null return.
            DocumentFile file = DocumentFile.fromTreeUri(activity, new BackupHelper().getBackupUri(activity)).createFile("text/plain", name);
            try (OutputStream out = activity.getContentResolver().openOutputStream(file.getUri())) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return file.getName();
        } catch (Exception e) {
            return null;
        }
    }
}
