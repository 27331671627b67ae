/*
 * Shows a full-width popup with OK and Cancel buttons at the bottom of the activity's schedule
 * layout, then dims the screen behind it. A click on either button posts a message to the caller's
 * Handler.Callback with the clicked button's view id in arg1, then closes the popup.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class ActionPopup {

	/**
	 * The Handler uses the looper of the calling thread, which is the UI thread when called from a
	 * click. The message is therefore handled after dismiss() has run, not during this call.
	 */
	private void notifyAndDismiss(int id, PopupWindow popup, Handler.Callback callback) {
		Handler h = new Handler(callback);
		Message msg = new Message();
		msg.arg1 = id;
		h.sendMessage(msg);
		popup.dismiss();
	}

	public void showActionPopup(final Activity activity, final Handler.Callback callback) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View shareView = inflater.inflate(R.layout.popup_action, null, false);
		// The final true makes the popup focusable, so it takes input focus while shown.
		final PopupWindow popup = new PopupWindow(shareView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// The callback tells OK from Cancel by comparing msg.arg1 with these two ids.
		final int[] buttonList = {R.id.ok_dialog, R.id.cancel_dialog};
		for (int id : buttonList) {
			View item = shareView.findViewById(id);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyAndDismiss(id, popup, callback);
				}
			});
		}
		popup.setAnimationStyle(R.style.AnimationActionPopup);
		// The schedule_layout view is needed only to reach its window, and the popup is anchored
		// to the bottom edge with no offset.
		popup.showAtLocation((View) activity.findViewById(R.id.schedule_layout), Gravity.BOTTOM, 0, 0);

		// The content view gets its window parent only once the popup is shown, so the dimming
		// must come after showAtLocation. With no parent, the popup simply appears undimmed.
		View container = (View) popup.getContentView().getParent();
		if (container != null) {
			WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// The dim runs from 0 (none) to 1 (black), so 0.4 darkens the window behind to 40
			// percent.
			p.dimAmount = 0.4f;
			wm.updateViewLayout(container, p);
		}
	}

}
