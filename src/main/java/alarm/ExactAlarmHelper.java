/*
 * Checks whether the app may schedule exact alarms and opens the system screen that grants it;
 * below Android 12 no grant exists, so canSchedule returns true there.
 */
package alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Exact alarms need a separate grant from Android 12 (S) on.
 */
public class ExactAlarmHelper {

    public static boolean canSchedule(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    public static void requestExactAlarm(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package: URI opens that screen for this app only.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
