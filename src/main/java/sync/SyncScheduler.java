package sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import app.ui.DatabaseHelper;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;

/**
 * Hands a reservation to the companion app, which keeps its own copy for the reminders it sends:
 * op 1 after the row was written (add or update the copy), op 2 before it is removed or changed
 * (drop the copy). Without the companion there is nobody to tell.
 */
public class SyncScheduler {

    public static void schedule(long reservationId, int op, Activity activity, DatabaseHelper db) {
        if (!CompanionApp.isInstalled(activity)) return;
        String companion = activity.getString(R.string.packagenamesettings);
        Intent intent = new Intent(companion + ".SYNC").setPackage(companion)
                .putExtra("id", reservationId).putExtra("op", op);
        ContentValues values = ReservationDb.getRecordValues(reservationId, activity, db);
        for (String key : values.keySet()) intent.putExtra(key, values.getAsString(key));
        activity.sendBroadcast(intent);
    }
}
