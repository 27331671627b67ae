/*
 * Shows a titled share popup with four action buttons and reports the tapped one to a
 * Handler.Callback. Each button's listener closes the popup first and then posts a message built
 * from that button.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import app.R;

public abstract class TextPopup {

    /**
     * arg1 gets the view's id and obj gets its label. The view must be a Button, or the cast
     * throws ClassCastException. Always returns true.
     */
    public static boolean sendButtonResult(View view, Handler.Callback delegate) {
        Handler promptHandler = new Handler(delegate);
        Message m = new Message();
        m.arg1 = view.getId();
        m.obj = ((Button) view).getText().toString();
        promptHandler.sendMessage(m);
        return true;
    }

    public static void showTextPopup(final Activity activity, final View view, String prompt, final Handler.Callback delegate) {

        // These ids are what the delegate receives in arg1.
        final int[] buttons = {
            R.id.withJava,
            R.id.saveAndOpen,
            R.id.withPHP,
            R.id.withEquation
        };

        PopupBuilder popupHelper = new PopupBuilder();
        popupHelper.inflate(activity, R.layout.share);
        final View popupView = popupHelper.getContentView();
        final PopupWindow popupWindow = popupHelper.getPopupWindow();
        popupHelper.setTitle(prompt);

        for (final int id: buttons) {
            View done = popupView.findViewById(id);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    sendButtonResult(v, delegate);
                }
            });
        }

        popupHelper.show(activity, view, UiUtils.getThemeIndex(activity));
    }

}
