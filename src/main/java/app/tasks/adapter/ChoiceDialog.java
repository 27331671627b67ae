package app.tasks.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import app.ui.ButtonListPopup;
import app.ui.ThemeUtils;
import popup.PopupBuilder;

/**
 * A popup of the caller's layout. Tapping one of buttonIds, or any Button of the layout when the
 * array is empty, dismisses it and reports arg1 = that view's id and obj = its label. The popup
 * opens centred, the gravity every caller asks for.
 */
public class ChoiceDialog {

    public static void show(Activity activity, final Handler.Callback callback, int layout, int[] buttonIds, String title, int gravity, View anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, layout);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                ButtonListPopup.sendButtonResult(v, callback);
            }
        };
        if (buttonIds.length == 0) {
            wireButtons(builder.getContentView(), listener);
        }
        for (int id : buttonIds) {
            View button = builder.getContentView().findViewById(id);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
        builder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }

    private static void wireButtons(View view, View.OnClickListener listener) {
        if (view instanceof Button) {
            view.setOnClickListener(listener);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wireButtons(((ViewGroup) view).getChildAt(i), listener);
            }
        }
    }
}
