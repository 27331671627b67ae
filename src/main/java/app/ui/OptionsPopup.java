/*
 * Shows a full-width bottom sheet of three conversion buttons, anchored to the formula view, and
 * reports the one chosen. Each button's listener sends its resource id as arg1 through a Handler
 * built on the delegate, then dismisses. Once the window is shown, the screen behind it is dimmed
 * to 0.4.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.R;

public class OptionsPopup {

    /**
     * Because the message is posted, the delegate runs after dismiss has already closed the popup.
     */
    private void sendResultAndDismiss(int buttonId, PopupWindow popupWindow, Handler.Callback delegate) {
        Handler popupHandler = new Handler(delegate);
        Message m = new Message();
        m.arg1 = buttonId;
        popupHandler.sendMessage(m);
        popupWindow.dismiss();
    }

    public void showPopup(final Activity activity, final Handler.Callback delegate) {

        View popupView = LayoutInflater.from(activity).inflate(R.layout.convert, null, false);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        // The results sent are these same resource ids, so the delegate must compare against
        // R.id.toExp, R.id.toBin and R.id.toDec.
        int buttons[] = {R.id.toExp, R.id.toBin, R.id.toDec};
        for (final int buttonId: buttons) {
            View tex = popupView.findViewById(buttonId);
            tex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendResultAndDismiss(buttonId,popupWindow, delegate);
                }
            });
        }

        popupWindow.setAnimationStyle(R.style.BottomPopUpAnimation);
        popupWindow.showAtLocation((View) activity.findViewById(R.id.formula), Gravity.BOTTOM, 0, 0);

        // darken non-popup area
        View container = (View) popupWindow.getContentView().getParent();
        // The parent exists only after showAtLocation attaches the window, which is why dimming
        // comes after showing.
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }

}
