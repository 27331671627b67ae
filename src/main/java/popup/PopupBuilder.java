package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

/**
 * Builds a popup from a layout: inflate, then wire the content view's buttons (each dismisses the
 * popup window), then show. The title goes to R.id.popup_menu_title when the layout has one.
 */
public class PopupBuilder {

    private View contentView;
    private PopupWindow popupWindow;

    public void inflate(Activity activity, int layoutRes) {
        contentView = LayoutInflater.from(activity).inflate(layoutRes, null, false);
        // Focusable, so the popup takes input and back presses until dismissed.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Can be called while the popup shows.
     */
    public void setTitle(String title) {
        View titleView = contentView.findViewById(R.id.popup_menu_title);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(title);
        }
    }

    /**
     * Centres the popup in the anchor's window on a background that suits the theme (index above
     * 4 is dark) and dims the screen behind it. A dismiss listener set before stays.
     */
    public void show(Activity activity, View anchor, int themeIndex) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(themeIndex > 4 ? Color.DKGRAY : Color.WHITE));
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        // The window's root view takes the dim flag; it exists only once the popup is shown.
        View container = popupWindow.getContentView().getRootView();
        if (container.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }
}
