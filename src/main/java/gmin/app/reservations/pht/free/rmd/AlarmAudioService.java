/*
 * Plays a looping reminder tone as a service, with at most one player at a time, and stops itself
 * after a delay posted to the main looper. onStartCommand creates the player, sets its volume,
 * starts it, sets "alen" and posts the stop. onDestroy cancels that stop, releases the player and
 * clears "alen". onAppStart lets other code end the tone early.
 */
package gmin.app.reservations.pht.free.rmd;

import app.ui.SettingsDatabase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import gmin.app.reservations.pht.free.R;

/**
 * Rings the reminder tone of the settings (reminderToneUri, else the default notification tone)
 * at reminderVolume on the music stream, until stopAlarmInterval ms (10 s when unset) have passed
 * or it is stopped. Prefs "alen" is true while it rings.
 */
public class AlarmAudioService extends Service {
    private MediaPlayer player;
    /**
     * Bound to the main looper, so the delayed stopSelf runs there and onDestroy can remove it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Opening the app silences a reminder still ringing. */
    public static void onAppStart(Context context) {
        context.stopService(new Intent(context, AlarmAudioService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a service started through startForegroundService has to call
            // startForeground promptly, so notification 1003 is shown before anything else.
            startForeground(1003, new NotificationCompat.Builder(this, getString(R.string.IDS_TOOLS_CHANNEL))
                    .setSmallIcon(R.drawable.ic_note_notes).setContentTitle(getString(R.string.IDS_Reminder)).build());
        }
        // A second start while the tone rings keeps the current tone and its original stop time.
        if (player != null) return START_NOT_STICKY;
        String tone = SettingsDatabase.findSetting(this, getString(R.string.reminderToneUri));
        player = MediaPlayer.create(this, tone == null || tone.isEmpty()
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(tone));
        // MediaPlayer.create returns null when the tone cannot be opened, and the service then
        // ends without ringing.
        if (player == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int stopAfter = 10 * 1000;
        try {
            // A missing or non-numeric setting throws here, which leaves the 10 000 ms default.
            stopAfter = Integer.parseInt(SettingsDatabase.findSetting(this, getString(R.string.stopAlarmInterval)));
        } catch (Exception e) {
        }
        try {
            // The stored value is treated as a step of the music stream. With a maximum of 15
            // steps, a stored 5 gives 5/15 ≈ 0.33 on both channels. A missing or non-numeric value
            // leaves the player's default volume.
            float level = (float) Integer.parseInt(SettingsDatabase.findSetting(this, getString(R.string.reminderVolume)))
                    / ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            player.setVolume(level, level);
        } catch (NumberFormatException e) {
        }
        player.setLooping(true);
        player.start();
        // commit writes synchronously, so the flag is stored before the stop delay begins.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("alen", true).commit();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, stopAfter);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending stop so it cannot fire after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("alen", false).commit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
