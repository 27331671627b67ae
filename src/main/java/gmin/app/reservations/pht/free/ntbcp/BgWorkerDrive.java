package gmin.app.reservations.pht.free.ntbcp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.drivebackup.BackupController;

/**
 * The Drive backup BackupWorkScheduler enqueues. BackupController runs the chain on its own
 * thread and posts the outcome as notification 1002.
 */
public class BgWorkerDrive extends Worker {

    public BgWorkerDrive(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new BackupController(getApplicationContext()).startBackup();
        return Result.success();
    }
}
