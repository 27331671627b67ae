/*
 * Builds and shows a popup with one selectable button for each grouped line that
 * ReservationDb.loadGroupedEntries returns for an entry id. Plain colored buttons act as
 * separators: one goes above the first line and one after each line. Clicking a line's button
 * packs its value, the caller's message body and its visible label into a Message for the caller's
 * Handler.Callback, then dismisses the popup.
 */
package gmin.app.reservations.pht.free;

import app.ui.DatabaseHelper;
import app.ui.UiUtils;
import popup.PopupBuilder;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

public abstract class PopupHelper {

	public static void showOptionsPopup(final int t, final long entryId, final Activity activity,
			final DatabaseHelper db, final String msgTag, final Handler.Callback clbk,
			final String msgBody, final View btnLongPress) {
		PopupBuilder b = new PopupBuilder();
		b.inflate(activity, 2131492981);
		final View popupView = b.getContentView();
		final PopupWindow pupWinditiv = b.getPopupWindow();
		b.setTitle(msgTag);

		final int defaultTextColor = activity.getColor(2131100516);

		// lp2 spaces each selectable button. lp3 and lp4 give the separators a fixed height, and
		// only lp3, used for the top separator, has a top margin.
		final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.topMargin = activity.getResources().getDimensionPixelSize(2131165391);
		lp2.bottomMargin = activity.getResources().getDimensionPixelSize(2131165391);
		lp2.leftMargin = activity.getResources().getDimensionPixelSize(2131165389);
		lp2.rightMargin = activity.getResources().getDimensionPixelSize(2131165389);

		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(2131166131));
		lp3.setMargins(activity.getResources().getDimensionPixelSize(2131165392),
				activity.getResources().getDimensionPixelSize(2131165391),
				activity.getResources().getDimensionPixelSize(2131165392),
				0);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(2131166131));
		lp4.setMargins(activity.getResources().getDimensionPixelSize(2131165392),
				0,
				activity.getResources().getDimensionPixelSize(2131165392),
				0);

		Drawable checkIcon;
		// The icon depends on t. btnLongPress is read only when t is 0, so for any other t it is
		// never touched.
		if (t == 0) {
			if (btnLongPress.getId() == 2131297534
					||
					btnLongPress.getId() == 2131297533) {
				checkIcon = activity.getResources().getDrawable(2131231540);
			} else {
				checkIcon = activity.getResources().getDrawable(2131231129);
			}
		} else {
			checkIcon = activity.getResources().getDrawable(2131231483);
		}

		((LinearLayout) popupView.findViewById(2131296638)).removeAllViews();

		final Button bb44 = new Button(activity);
		bb44.setBackgroundColor(defaultTextColor);
		((LinearLayout) popupView.findViewById(2131296638)).addView(bb44, lp3);

		// Each line supplies a kind, a label and a value. The kind picks the text color and how
		// the label is decorated.
		ArrayList<ApptDetailLine> lins =
				ReservationDb.loadGroupedEntries(entryId, activity, db);

		for (int i = 0; i < lins.size(); i++) {
			// Kinds -1, 2 and 1 map to theme colors. Any other kind gets -1, which as a color int
			// is opaque white.
			final int textColor = lins.get(i).getKind() ==
				-1 ? UiUtils.resolveColor(activity, 2130969906) : lins.get(i).getKind()
					== 2 ?
					UiUtils.resolveColor(activity, 2130969870) :
					lins.get(i).getKind() == 1 ?
							UiUtils.resolveColor(activity, 2130969871) : -1;
			final String valText =
					lins.get(i).getValue();
			// A value such as "abc" (length 3) is skipped, so neither its button nor the separator
			// that would follow it is added.
			if (valText.isEmpty() ||
					valText.length() < 4) continue;
			final Button bb1 = new Button(activity);
			bb1.setMinWidth(activity.getResources().getDimensionPixelSize(2131165396));
			bb1.setTextAppearance(activity, 2131952875);
			bb1.setBackgroundResource(2131231701);
			bb1.setCompoundDrawablesWithIntrinsicBounds(checkIcon, null, null, null);
			bb1.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(2131165392));
			bb1.setPadding(activity.getResources().getDimensionPixelSize(2131165392),
					activity.getResources().getDimensionPixelSize(2131165391),
					activity.getResources().getDimensionPixelSize(2131165392),
					activity.getResources().getDimensionPixelSize(2131165391));
			bb1.setTextColor(textColor);
			bb1.setSingleLine();
			// Kind -1 shows as "*  label  *", kind 2 as "( label )", and any other kind shows the
			// plain label. sendSelectionMessage only trims the outer spaces, so these marks stay
			// in the "n" field.
			if (lins.get(i).getKind() ==
				-1) bb1.setText("*  " + lins.get(i).getLabel() + "  *");
			else if (lins.get(i).getKind() == 2)
				bb1.setText("( " + lins.get(i).getLabel() + " )");
			else
				bb1.setText(lins.get(i).getLabel());
			// valText and msgBody are captured per line. The message is sent before the popup is
			// dismissed.
			bb1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendSelectionMessage(v, clbk, valText, msgBody);
					pupWinditiv.dismiss();
				}
			});
			((LinearLayout) popupView.findViewById(2131296638)).addView(bb1, lp2);

			final Button bb2 = new Button(activity);
			bb2.setBackgroundColor(defaultTextColor);
			((LinearLayout) popupView.findViewById(2131296638)).addView(bb2, lp4);
	}

		b.show(activity, activity.findViewById(
				2131296591), UiUtils.getThemeIndex(activity));
	}

	/**
	 * Puts the value under "t", the body under "b" and the trimmed button text under "n", then
	 * sends the result with arg1 set to the view's id. v must be a Button or the cast throws
	 * ClassCastException. Buttons made in showOptionsPopup get no id, so arg1 is View.NO_ID for
	 * them. The new Handler binds to the calling thread's Looper, so the callback runs later on
	 * that thread. The method always returns true.
	 */
	public static boolean sendSelectionMessage(View v, Handler.Callback clbk,
			String valText, String msgBody) {
		ContentValues cv = new ContentValues();
		cv.put("t", valText);
		cv.put("b", msgBody);
		cv.put("n", ((Button) v).getText().toString().trim());
		Handler h = new Handler(clbk);
		android.os.Message m = new android.os.Message();
		m.obj = cv;
		m.arg1 = v.getId();
		h.sendMessage(m);
		return true;
	}
}
