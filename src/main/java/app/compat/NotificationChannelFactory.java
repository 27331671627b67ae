package app.compat;

import android.app.NotificationChannel;

/**
 * Android 8 (API 26) and later only; the caller sets the channel up and registers it.
 */
public class NotificationChannelFactory {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
