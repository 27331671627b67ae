package app.tasks.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import gmin.app.reservations.pht.free.R;

/**
 * The to-do list's help text. Its close button dismisses and reports its id to callback.
 */
public class HelpDialog {

    public static void show(Activity activity, Handler.Callback callback, String title, View anchor) {
        ChoiceDialog.show(activity, callback, R.layout.ui_help_popup, new int[] {R.id.ui_help_close}, title, Gravity.CENTER, anchor);
    }
}
