/*
 * Handles three cases by intent action, and only the reminder case opens the database. That case
 * queries one table for rows whose time column is at or before now and builds each row's text from
 * the linked reservation. It posts one notification per row, then deletes the same rows. If
 * anything was posted it starts AlarmAudioService, and in every case it has ReminderScheduler arm
 * the next alarm.
 */
package gmin.app.reservations.pht.free.rmd;

import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryQuery;
import app.ui.NotificationHelper;
import app.ui.ReminderScheduler;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;
import gmin.app.reservations.pht.free.webcal.SrvcWebCal;

import sync.CompanionApp;

import java.util.Calendar;

/**
 * "BE" (a reminder notification was swiped away) silences the tone, "GDA" retries the web
 * calendar upload. Anything else (the reminder alarm, a restart) posts and removes every reminder
 * of the reminders table that is due, rings the tone and arms the next alarm.
 */
public class ReminderReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("BE".equals(intent.getAction())) {
            context.stopService(new Intent(context, AlarmAudioService.class));
            return;
        }
        if ("GDA".equals(intent.getAction())) {
            SrvcWebCal.startSync(context, "GDA");
            return;
        }
        DatabaseHelper db = new DatabaseHelper(context);
        // One timestamp serves both the query and the delete, so a row that falls due between them
        // is left for the next run.
        String[] now = {"" + System.currentTimeMillis()};
        Cursor cursor = db.getWritableDatabase().query(context.getString(2131886557), null,
                context.getString(2131886675) + " <= ?", now, null, null, null);
        boolean posted = false;
        while (cursor.moveToNext()) {
            long reservationId = cursor.getLong(cursor.getColumnIndex(context.getString(2131886674)));
            int slot = cursor.getInt(cursor.getColumnIndex(context.getString(2131886676)));
            ContentValues reservation = ReservationDb.getRecordValues(reservationId, context, db);
            // A reminder whose reservation no longer exists gives empty values. It posts nothing
            // but is still deleted below.
            if (reservation.size() == 0) continue;
            Calendar checkIn = Calendar.getInstance();
            // Calendar.set(year, month, day) keeps the current time of day; only the date is
            // shown.
            checkIn.set(reservation.getAsInteger(context.getString(2131886672)), reservation.getAsInteger(context.getString(2131886665)),
                    reservation.getAsInteger(context.getString(2131886663)));
            // The text is a contact label and a summary over the date and a name looked up through
            // another reservation column. The notification gets id 3000 + 2 × reservation id +
            // slot, so for reservation 7 slot 0 gives 3014 and slot 1 gives 3015.
            String text = ContactRepository.formatLabel(context, db, reservation.getAsLong(context.getString(2131886671)), 2)
                    + " " + ReservationDb.buildSummary(reservationId, context, db) + "\n" + DateFormatUtil.formatDate(context, checkIn)
                    + " " + EntryQuery.getNameMap(context, db).get(reservation.getAsLong(context.getString(2131886668)));
            // The second reminder is the one the companion app sends; its list opens on tap.
            NotificationHelper.showReminderNotificationWithTarget(context, context.getString(R.string.IDS_TOOLS_CHANNEL),
                    context.getString(R.string.IDS_TOOLS_CHANNEL_DESCRIPTION), 3000 + (int) reservationId * 2 + slot, text,
                    R.drawable.ic_note_notes, slot == 1 && CompanionApp.isInstalled(context));
            posted = true;
        }
        cursor.close();
        // Rows are removed whether or not a notification was posted for them, so each reminder
        // fires only once.
        db.getWritableDatabase().delete(context.getString(2131886557), context.getString(2131886675) + " <= ?", now);
        db.close();
        // Started as a foreground service because AlarmAudioService calls startForeground from API
        // 26 on.
        if (posted) ContextCompat.startForegroundService(context, new Intent(context, AlarmAudioService.class));
        // Runs on every reminder pass, including when nothing was due.
        new ReminderScheduler().scheduleAll(context);
    }
}
