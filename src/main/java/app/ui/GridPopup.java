/*
 * Shows a full-width bottom sheet of grid-type buttons over a dimmed screen and reports which
 * button was tapped. Opening it first slides away the animated panel managed by SlideAnimator.
 * Each button's listener then sends that button's resource id to the delegate and closes the
 * sheet.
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

public class GridPopup {

    /**
     * The message is queued before dismiss but handled later on the looper, so the delegate sees
     * the popup already closed. arg1 holds the tapped button's resource id.
     */
    private void sendResultAndDismiss(int buttonId, PopupWindow popupWindow, Handler.Callback delegate) {
        Handler popupHandler = new Handler(delegate);
        Message m = new Message();
        m.arg1 = buttonId;
        popupHandler.sendMessage(m);
        popupWindow.dismiss();
    }

    public void showGridPopup(final Activity activity, final Handler.Callback delegate) {
        // hide the animated panel if it is visible
        new SlideAnimator().hideIfVisible(activity);

        View popupView = LayoutInflater.from(activity).inflate(R.layout.gridpopup, null, false);
        // Width matches the parent and height wraps the content. The last argument makes the
        // window focusable, so it takes input while open.
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        final int buttons[] = {
                R.id.gridalphafull, R.id.gridalpabasic, R.id.gridnumberfull,
                R.id.gridalpabasicnum, R.id.gridnumberbasic, R.id.gridalpahex,
                R.id.gridnumberhybrid, R.id.gridalphanumbasic
        };
        for (final int buttonId: buttons) {
            View button = popupView.findViewById(buttonId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendResultAndDismiss(buttonId,popupWindow, delegate);
                }
            });
        }
        popupWindow.setAnimationStyle(R.style.BottomPopUpAnimation);
        // The progDescription view supplies the window token. Gravity.BOTTOM with zero offsets
        // pins the sheet to the bottom of the screen.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.progDescription), Gravity.BOTTOM, 0,0);

        // darken non-popup area
        View container = (View) popupWindow.getContentView().getParent();
        // The content view has a parent only after showAtLocation has attached the window, so
        // dimming must come after the show call. The flag is OR-ed in so the window's existing
        // flags are kept.
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }

}
