/*
 * Shows a titled popup with one text field, filled in from a given value, and returns the edited
 * text to a Handler.Callback when Done is pressed. PopupBuilder supplies the popup layout, size
 * and placement, themed by UiUtils.getThemeIndex.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import app.R;

public abstract class EditTextPopup {

    /**
     * Posts the result rather than calling the delegate directly: the message goes through a
     * Handler on the calling thread's looper, so the delegate runs after the current event
     * finishes. arg1 is the caller's code, arg2 is the view id and obj is the text. Always returns
     * true.
     */
    public static boolean sendEditResult(String text, int code, View view, Handler.Callback delegate) {
        Handler promptHandler = new Handler(delegate);
        Message m = new Message();
        m.arg1 = code;
        m.arg2 = view.getId();
        m.obj = text;
        promptHandler.sendMessage(m);
        return true;
    }

    public static void showEditPopup(final Activity activity, long date, final int code, final View view, String prompt, String value, final Handler.Callback delegate) {

        PopupBuilder popupHelper = new PopupBuilder();
        popupHelper.inflate(activity, R.layout.editpopup);
        final View popupView = popupHelper.getContentView();
        final PopupWindow popupWindow = popupHelper.getPopupWindow();

        popupHelper.setTitle(prompt);

        final EditText input = (EditText) popupView.findViewById(R.id.edit_text);
        // value must be non-null, and surrounding spaces are removed before it is shown.
        input.setText(value.trim());

        View done = popupView.findViewById(R.id.editPopUpDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The popup closes first. v is the Done view, so arg2 of the result carries its
                // id, not the id of the anchor view.
                sendEditResult(input.getText().toString().trim(), code, v, delegate);
            }
        });

        popupHelper.show(activity, view, UiUtils.getThemeIndex(activity));
    }
}
