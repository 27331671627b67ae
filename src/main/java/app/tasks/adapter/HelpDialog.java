package app.tasks.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

import app.ui.ButtonListPopup;
import app.ui.ThemeUtils;
import gmin.app.reservations.pht.free.R;
import popup.PopupBuilder;

/**
 * The to-do list's help text. Its close button dismisses and reports its id to callback.
 */
public class HelpDialog {

    public static void show(Activity activity, final Handler.Callback callback, String title, View anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.ui_help_popup);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        builder.getContentView().findViewById(R.id.ui_help_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                ButtonListPopup.sendButtonResult(v, callback);
            }
        });
        builder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
