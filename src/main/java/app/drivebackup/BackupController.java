/*
 * Runs a Google Drive backup as a chain of asynchronous steps. startBackup checks
 * ProductExpiry.isNtbcpValid and connectivity, then asks DriveBackupTask to sign in. Each step's
 * outcome comes back through one shared callback into handleResult, which starts the next step or
 * shows an error notification. The order is sign-in, local backup file, remote folder lookup or
 * creation, remote file lookup or creation, then upload; a successful upload stamps the database
 * with the current time. The controller keeps no step state of its own, since folder and file ids
 * live inside the single DriveBackupTask it owns.
 */
package app.drivebackup;

import app.ui.DatabaseHelper;
import app.ui.NotificationHelper;
import app.ui.ProductExpiry;
import app.ui.TriggerSyncDb;

import android.content.Context;
import android.util.Pair;

import gmin.app.reservations.pht.free.R;

public class BackupController {
    Context context;
    NetworkChecker networkChecker;
    DriveBackupTask driveTask;
    /**
     * One callback instance is created in the constructor and passed to every step, so all
     * results, including those delivered on the task's worker thread, funnel into handleResult.
     */
    DriveBackupTask.ResultCallback resultCallback;
    private final String tag = "XXX_NtBcpCreator";

    public BackupController(Context context) {
        this.context = context;
        networkChecker = new NetworkChecker();
        driveTask = new DriveBackupTask(this.context);
        resultCallback = new DriveBackupTask.ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Every result DriveBackupTask sends is a Pair of a TaskCode and a String that is
                // a message, an id or null, so this unchecked cast holds for all of them.
                dispatch((Pair<DriveBackupTask.TaskCode, String>) result);
            }
            public void dispatch(Pair<DriveBackupTask.TaskCode, String> result) {
                handleResult(result);
            }
        };
    }

    /**
     * Maps one step outcome to the next action. Results arrive on DriveBackupTask's single worker
     * thread; createLocalBackupFile reports synchronously, but it is called from here and so also
     * runs on that thread. A step started here is therefore queued behind the task that just
     * reported, and it sees that task's writes to folderId and fileId.
     */
    private void handleResult(Pair<DriveBackupTask.TaskCode, String> result) {
        if (driveTask == null)
            return;
        if (resultCallback == null)
            return;
        // Connectivity is rechecked before every step, so if the network drops mid-chain the
        // backup stops silently, with no notification and no later step.
        if (!networkChecker.hasNetwork(context))
            return;
        // Happy path: SIGN_IN_OK, then CREATE_LOCAL_BCP_FILE_OK, then QUERY_REMOTE_FOLDER_OK, then
        // QUERY_REMOTE_FILE_OK, then UPLOAD_BCP_FILE_OK; the NOT_EXIST codes branch into the
        // create steps, which rejoin before the upload.
        switch (result.first) {
            case TASK_SIGN_IN_OK:
                driveTask.createLocalBackupFile(resultCallback); break;
            case TASK_SIGN_IN_ERROR:
                // Error codes show a notification whose text is result.second, the message
                // supplied by the failing step, with the same title, 1002 value and red icon as
                // the other errors.
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            case TASK_CREATE_LOCAL_BCP_FILE_OK:
                driveTask.queryRemoteFolder(resultCallback); break;
            case TASK_CREATE_LOCAL_BCP_FILE_ERR:
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            case TASK_QUERY_REMOTE_FOLDER_OK:
                driveTask.queryRemoteFile(resultCallback); break;
            case TASK_QUERY_REMOTE_FOLDER_NOT_EXIST:
                // A missing folder is created, and its OK code goes straight to creating the file,
                // because a brand-new folder cannot already hold today's backup.
                driveTask.createRemoteFolder(resultCallback); break;
            case TASK_QUERY_REMOTE_FOLDER_ERROR:
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            case TASK_CREATE_REMOTE_FOLDER_OK:
                driveTask.createRemoteFile(resultCallback); break;
            case TASK_CREATE_REMOTE_FOLDER_ERROR:
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            case TASK_QUERY_REMOTE_FILE_OK:
                driveTask.uploadBackupFile(resultCallback); break;
            case TASK_QUERY_REMOTE_FILE_NOT_EXIST:
                // No file matches today's pattern, so an empty placeholder is created in the
                // folder and then filled by the upload.
                driveTask.createRemoteFile(resultCallback); break;
            case TASK_QUERY_REMOTE_FILE_ERROR:
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            case TASK_CREATE_REMOTE_FILE_OK:
                driveTask.uploadBackupFile(resultCallback); break;
            case TASK_CREATE_REMOTE_FILE_ERROR:
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            case TASK_UPLOAD_BCP_FILE_OK:
                // The upload succeeded, so the sync stamp is set to the current epoch
                // milliseconds; the helper is opened just for this write and closed right after
                // it.
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                TriggerSyncDb.setStamp(context, databaseHelper, System.currentTimeMillis());
                databaseHelper.close();
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        context.getString(R.string.label_close_reminder),
                        R.drawable.ic_check_blue_24dp); break;
            case TASK_UPLOAD_BCP_FILE_ERROR:
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.google_drive_title),
                        context.getString(R.string.google_account_is_required),
                        1002,
                        result.second,
                        R.drawable.ic_triangle_red_24dp); break;
            // All sixteen TaskCode values have a case above, so this branch is reached only if a
            // code is added to the enum without a case here.
            default:
                break;
        }
    }

    /**
     * Entry point for one backup run. If the network check fails it returns without notifying;
     * only a failed ProductExpiry check shows a notification when the run stops.
     */
    public void startBackup() {
        if (!ProductExpiry.isNtbcpValid(context)) {
            NotificationHelper.showReminderNotification(context,
                    context.getString(R.string.google_drive_title),
                    context.getString(R.string.google_account_is_required),
                    1002,
                    context.getString(R.string.ellipsis),
                    R.drawable.ic_triangle_red_24dp);
            return;
        }
        if (driveTask == null)
            return;
        if (!networkChecker.hasNetwork(context))
            return;
        // Starts the chain; everything after this happens asynchronously through resultCallback.
        driveTask.signIn(resultCallback);
    }
}
