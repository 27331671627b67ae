/*
 * Shows the to-do menu as a full-width popup sliding in at the bottom of the activity, with the
 * rest of the screen dimmed. Each of six entries posts its own id to the caller's callback and
 * closes the popup. The dimming can only be applied after showAtLocation, because the popup's
 * window container exists only then.
 */
package app.tasks.adapter;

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

import gmin.app.reservations.pht.free.R;

/**
 * The to-do list's menu: a bottom popup whose result's arg1 is the id of the tapped entry.
 */
public class OptionsMenuBuilder {

    private void sendResultAndDismiss(int buttonId, PopupWindow popupWindow, Handler.Callback delegate) {
        // The Handler binds to the calling thread's looper (here the UI thread, as this runs from
        // onClick), so the message is queued and delegate runs only after dismiss below has
        // returned.
        Handler popupHandler = new Handler(delegate);
        Message m = new Message();
        m.arg1 = buttonId;
        popupHandler.sendMessage(m);
        popupWindow.dismiss();
    }

    public void build(final Activity activity, final Handler.Callback delegate) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.ui_todo_menu, null, false);
        // The final true makes the popup focusable; it spans the width and is as tall as its
        // content.
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        // timeline, status filter, export, date range, help, refresh
        final int[] buttons = {R.id.id_7f090036, R.id.id_7f090037, R.id.id_7f090038, R.id.id_7f090039, R.id.id_7f09003a, R.id.id_7f09017d};
        for (final int buttonId : buttons) {
            // findViewById returns null if the layout lacks one of these ids, and the call below
            // would then throw.
            popupView.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // buttonId is captured per iteration, so each listener reports its own entry's
                    // id.
                    sendResultAndDismiss(buttonId, popupWindow, delegate);
                }
            });
        }
        popupWindow.setAnimationStyle(R.style.BottomPopUpAnimation);
        // Anchored to the decor view with zero offsets, so it sits at the very bottom of the
        // window.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        // darken non-popup area; the content view has a parent only once the popup is shown
        View container = (View) popupWindow.getContentView().getParent();
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            // FLAG_DIM_BEHIND plus dimAmount 0.4 darkens everything behind the popup to 40%.
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            // Changed layout params take effect only once they are handed back to the
            // WindowManager.
            wm.updateViewLayout(container, p);
        }
    }
}
