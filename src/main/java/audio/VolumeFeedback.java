package audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the reminder tone at the volume the slider shows, so the choice can be heard.
 */
public class VolumeFeedback {

    private final Activity activity;
    private MediaPlayer player;

    public VolumeFeedback(Activity activity) {
        this.activity = activity;
    }

    /**
     * volume is on the music stream's scale; an empty soundUri plays the default notification
     * tone. A tone still playing stops first.
     */
    public void play(int volume, String soundUri) {
        if (player != null) {
            player.release();
        }
        Uri uri = soundUri == null || soundUri.isEmpty()
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(soundUri);
        player = MediaPlayer.create(activity, uri);
        if (player == null) return;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        float level = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        player.setVolume(level, level);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                if (player == mp) {
                    player = null;
                }
            }
        });
        player.start();
    }
}
