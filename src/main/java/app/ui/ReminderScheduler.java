package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import alarm.ExactAlarmHelper;

import gmin.app.reservations.pht.free.ReservationDb;
import gmin.app.reservations.pht.free.rmd.ReminderReceiver2;
import gmin.app.reservations.pht.free.webcal.SrvcWebCal;

import java.util.ArrayList;

/**
 * Keeps the reminders table (2131886557) filled from ReservationDb.buildReminders and one alarm
 * armed at the earliest of them; ReminderReceiver2 posts the reminders that are due, removes them
 * and arms the next. A change also goes to the web calendar: mode 1 (a setting) re-sends its
 * settings script, mode 2 (reservations, resources) its reservations script.
 */
public class ReminderScheduler {

    public void schedule(Context context, long fromMillis, int mode) {
        armReminders(context, fromMillis);
        SrvcWebCal.startSync(context, mode == 1 ? "GDC" : "GDG");
    }

    public void scheduleAll(Context context) {
        armReminders(context, System.currentTimeMillis());
    }

    /** The web calendar upload found no network: it is tried again in 15 minutes. */
    public static void reschedule(Context context) {
        arm(context, System.currentTimeMillis() + 15 * 60 * 1000L, "GDA");
    }

    public void setSettingsSyncTime(Context context, long millis) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong("settingsSyncTime", millis).commit();
    }

    public void setReservationsSyncTime(Context context, long millis) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putLong("reservationsSyncTime", millis).commit();
    }

    /** Reminders due but not posted yet stay; the later ones are computed afresh. */
    private static void armReminders(Context context, long fromMillis) {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        String table = context.getString(2131886557), time = context.getString(2131886675);
        sqlDb.delete(table, time + " > ?", new String[]{"" + fromMillis});
        for (ContentValues reminder : (ArrayList<ContentValues>) ReservationDb.buildReminders(context, db)) {
            if (reminder.getAsLong(time) > fromMillis) sqlDb.insert(table, null, reminder);
        }
        Cursor first = sqlDb.query(table, new String[]{"MIN(" + time + ")"}, null, null, null, null, null);
        long next = first.moveToFirst() && !first.isNull(0) ? first.getLong(0) : -1L;
        first.close();
        db.close();
        arm(context, next, null);
    }

    /** A time of -1 cancels the alarm of that action. */
    private static void arm(Context context, long time, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 1, new Intent(context, ReminderReceiver2.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (time == -1L) alarmManager.cancel(alarm);
        else if (ExactAlarmHelper.canSchedule(context)) alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarm);
        else alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarm);
    }
}
