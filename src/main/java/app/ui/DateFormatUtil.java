package app.ui;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time texts in the device's locale and 12/24-hour setting.
 */
public class DateFormatUtil {

    /**
     * Day, short month and year, as the lists show dates: "7 Mar 2025".
     */
    public static String formatDate(Context context, Calendar calendar) {
        return String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);
    }

    public static String formatTime(Context context, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(c.getTime());
    }

    public static String formatDateTime(Context context, Calendar calendar) {
        return formatDate(context, calendar) + " " + formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * The number followed by the singular day word for 1 and the plural word otherwise.
     */
    public static String formatDuration(Context context, int days) {
        return days + " " + context.getString(days == 1 ? R.string.srv_day : R.string.srv_days);
    }

    /**
     * "Today" for 0, otherwise the signed number of days from today.
     */
    public static String formatDayOffset(Context context, int days) {
        if (days == 0) return context.getString(R.string.ui_today);
        return (days > 0 ? "+" : "") + formatDuration(context, days);
    }

    /**
     * The full month name as it stands alone, as a header shows it.
     */
    public static String getMonthName(Calendar calendar) {
        return new SimpleDateFormat("LLLL", Locale.getDefault()).format(calendar.getTime());
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }
}
