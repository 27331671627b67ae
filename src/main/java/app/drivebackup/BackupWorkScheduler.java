package app.drivebackup;

import android.content.Context;

import gmin.app.reservations.pht.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

import v0.L_2;
import v0.M_2;
import v0.u_2;
import v0.w_2;

public class BackupWorkScheduler {
    /**
     * Schedules a Worker, request using this class to do its work.
     */

    public void schedule(Context context) {
        v0.d_2 constraints = new v0.d_2.a_2()
                .b(u_2.UNMETERED)
                .d(false)
                .c(true)
                .a();
        androidx.work.b_2 data = new androidx.work.b_2.a_2()
                .a();
        // One request for BgWorkerDrive, built from the empty data bundle, the value 9 in seconds
        // and the constraints above, is handed to L_2 for this context.
        M_2 moveFileRequest = new w_2.a_2(BgWorkerDrive.class)
                .l(data)
                .k(9, TimeUnit.SECONDS)
                .i(constraints)
                .b();
        L_2.d(context).c(moveFileRequest);
        return;
    }
}
