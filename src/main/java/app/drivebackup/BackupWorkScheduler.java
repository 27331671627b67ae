package app.drivebackup;

import android.content.Context;

import gmin.app.reservations.pht.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

public class BackupWorkScheduler {
    /**
     * Schedules a Worker, request using this class to do its work.
     */

    public void schedule(Context context) {
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true)
                .build();
        androidx.work.Data data = new androidx.work.Data.Builder()
                .build();
        // One request for BgWorkerDrive, built from the empty data bundle, the value 9 in seconds
        // and the constraints above, is handed to WorkManager for this context.
        WorkRequest moveFileRequest = new OneTimeWorkRequest.Builder(BgWorkerDrive.class)
                .setInputData(data)
                .setInitialDelay(9, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueue(moveFileRequest);
        return;
    }
}
