/*
 * Shows a popup with a seek bar for the music-stream volume, plays feedback on each change and
 * reports the final level when the popup closes. State lives in static fields shared by
 * showVolumePopup, the single static seek listener and sendVolumeResult. As a result only one
 * dialog works at a time, and a second call overwrites the first one's activity, label, feedback
 * and popup.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import popup.PopupBuilder;
import audio.VolumeFeedback;

import app.R;

public abstract class VolumeDialog {

    private static PopupBuilder popupHelper;
    private static View popupView;

    static DatabaseHelper target;
    static int volume;
    static Activity activity;
    static String label;
    static VolumeFeedback feedback;

    /**
     * Stores the new level, plays it through feedback with the stored label, and updates the popup
     * title with a percentage.
     */
    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int arg, boolean arg2) {
            VolumeDialog.volume = arg;
            feedback.play(VolumeDialog.volume, VolumeDialog.label);
            // Integer percentage: progress 7 with max 15 gives 700 / 15 = 46 %.
            popupHelper.setTitle(activity.getString(R.string.volumePromptShort) + "   " + arg * 100 / seekBar.getMax() + " %");
        }

        public void onStartTrackingTouch(SeekBar arg0) {}

        public void onStopTrackingTouch(SeekBar arg0) {}
    }

    static VolumeSeekListener seekListener = new VolumeSeekListener();

    /**
     * Sends the last stored level as arg1. The message is posted, so the delegate runs later on
     * the caller's looper.
     */
    public static boolean sendVolumeResult(Handler.Callback delegate) {
        Handler promptHandler = new Handler(delegate);
        Message m = new Message();
        m.arg1 = VolumeDialog.volume;
        promptHandler.sendMessage(m);
        return true;
    }

    public static void showVolumePopup(Activity activity, View view, DatabaseHelper target, int current, String label, final Handler.Callback delegate) {
        VolumeDialog.activity = activity;
        VolumeDialog.target = target;
        VolumeDialog.volume = current;
        VolumeDialog.label = label;
        feedback = new VolumeFeedback(activity);

        popupHelper = new PopupBuilder();
        popupHelper.inflate(activity, R.layout.volume);
        popupView = popupHelper.getContentView();
        final PopupWindow popupWindow = popupHelper.getPopupWindow();

        AudioManager audioManager = (AudioManager) VolumeDialog.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = (SeekBar) popupView.findViewById(R.id.seek);
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // setProgress runs before the listener is attached, so the starting level plays no
        // feedback. setProgress clamps to 0..max, so volume is read back from the bar.
        seekBar.setProgress(current);
        VolumeDialog.volume = seekBar.getProgress();
        seekBar.setOnSeekBarChangeListener(seekListener);
        popupHelper.setTitle(activity.getString(R.string.volumePromptShort) + "   " + seekBar.getProgress() * 100 / seekBar.getMax() + " %");

        // The result is sent on any dismissal, not only after a confirming button.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sendVolumeResult(delegate);
            }
        });

        popupHelper.show(activity, view, UiUtils.getThemeIndex(activity));
    }
}
