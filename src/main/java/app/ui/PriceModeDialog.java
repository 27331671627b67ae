package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import java.util.ArrayList;

/**
 * Chooses the price label. The labels are those of the srvc_last_used setting, split on commas and
 * spaces (the default label when it has none); the first one is automatic pricing, the others are
 * custom. The result's obj is the label and arg1 its mode.
 */
public class PriceModeDialog {

    public static final int MODE_AUTO = 0;
    public static final int MODE_CUSTOM = 1;

    public static void show(Activity activity, View anchor, SettingsDatabase settings, final Handler.Callback callback) {
        ArrayList<String> labels = new ArrayList<>();
        String setting = settings.getSetting(activity.getString(R.string.srvc_last_used));
        for (String label : setting == null ? new String[0] : setting.split("[,\\ ]")) {
            if (!label.isEmpty()) labels.add(label);
        }
        if (labels.isEmpty()) labels.add(activity.getString(R.string.default_price_mode_label));

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, 2131492930);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.ui_price_label));
        LinearLayout list = builder.getContentView().findViewById(R.id.choice_list);
        list.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            final int mode = i == 0 ? MODE_AUTO : MODE_CUSTOM;
            Button button = new Button(activity);
            button.setText(labels.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    Message m = new Message();
                    m.arg1 = mode;
                    m.obj = ((Button) v).getText().toString();
                    new Handler(callback).sendMessage(m);
                }
            });
            list.addView(button);
        }
        builder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
