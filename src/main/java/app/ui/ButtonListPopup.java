/*
 * Shows a popup holding one group of buttons picked by a kind code and reports the pressed button
 * through a Handler.Callback. showButtonDialog inflates the shared button-list layout, collapses
 * the groups and makes the chosen one visible. It then wires the group's buttons so a tap
 * dismisses the popup and calls sendButtonResult, and shows the popup with the current theme
 * index. The receiver gets the button's view id in arg1 and its label in obj.
 */
package app.ui;

import popup.PopupBuilder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.pht.free.R;

abstract public class ButtonListPopup {

	/**
	 * Kind codes for showButtonDialog. KIND_TWO and KIND_THREE share one group, as do KIND_SEVEN
	 * and KIND_EIGHT; KIND_THREE and KIND_SEVEN also hide some of the shared buttons.
	 */
	public static int KIND_ONE = 1;
	public static int KIND_TWO = 2;
	public static int KIND_THREE = 3;
	public static int KIND_FOUR = 4;
	public static int KIND_FIVE = 5;
	public static int KIND_SIX = 6;
	public static int KIND_SEVEN = 7;
	public static int KIND_EIGHT = 8;
	public static int KIND_NINE = 9;
	public static int KIND_TEN = 10;
	public static int KIND_FOURTEEN = 14;
	public static int KIND_FIFTEEN = 15;

	static public void showButtonDialog(final Activity activity, final View parentView, String title, int kind, final Handler.Callback callback) {
		final PopupWindow popup;
		
		final View view;
		PopupBuilder popupBuilder = new PopupBuilder();
		popupBuilder.inflate(activity, R.layout.layout_popup_buttonslist);
		view = popupBuilder.getContentView();
		popup = popupBuilder.getPopupWindow();
		popupBuilder.setTitle(title);
		
		((LinearLayout)view.findViewById(R.id.iilist)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.twobuttons)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.thbuttons)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.fhbuttons)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.fvbuttons)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.svbuttons)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.contacts)).setVisibility(View.GONE);
		((LinearLayout)view.findViewById(R.id.fflist)).setVisibility(View.GONE);
	
		// The branch below maps the kind code to a group; e.g. KIND_THREE reuses twobuttons but
		// hides btnThird. An unknown code, or a group the layout lacks, returns before anything is
		// shown.
		LinearLayout buttonsLayout = null;
		if (kind == KIND_ONE) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.iilist); 
		}
		else if (kind == KIND_TWO) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.twobuttons); 
		}
		else if (kind == KIND_THREE) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.twobuttons); 
			view.findViewById(R.id.btnThird).setVisibility(View.GONE);
		}
		else if (kind == KIND_FOUR) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.thbuttons); 
		}
		else if (kind == KIND_FIVE) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.fhbuttons);
		}
		else if (kind == KIND_SIX) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.fvbuttons);
		}
		else if (kind == KIND_SEVEN) {
			buttonsLayout = (LinearLayout)view.findViewById(R.id.svbuttons);
			view.findViewById(R.id.btnSpec1).setVisibility(View.GONE);
			view.findViewById(R.id.btnSpec2).setVisibility(View.GONE);
		}
		else if (kind == KIND_EIGHT) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.svbuttons); 
		}
		else if (kind == KIND_NINE) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.ninebuttons); 
		}
		else if (kind == KIND_TEN) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.contacts);
		}
		else if (kind == KIND_FOURTEEN) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.valt); 
		}
		else if (kind == KIND_FIFTEEN) { 
			buttonsLayout = (LinearLayout)view.findViewById(R.id.fflist); 
		}
		else
			return;
		
		if (buttonsLayout == null)
			return;
		
		buttonsLayout.setVisibility(View.VISIBLE);
		// btnThird is wired separately because the loop below sets listeners only on direct
		// children of the group that are Buttons.
		if (kind == KIND_TWO) {
			view.findViewById(R.id.btnThird).setOnClickListener(new View.OnClickListener() { 
				@Override public void onClick(View v) {
					popup.dismiss();	
					sendButtonResult(v, callback);
				}
			});
		}
		// Every direct Button child gets the same listener, and the callback tells the buttons
		// apart by view id.
		for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
			if (!(buttonsLayout.getChildAt(i) instanceof Button))
				continue;
			
			final View buttonView = buttonsLayout.getChildAt(i);
		    buttonView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					popup.dismiss();	
					sendButtonResult(v, callback);
				}
			});
		}
		
		popupBuilder.show(activity, parentView, ThemeUtils.getThemeIndex(activity));
	}

	public static boolean sendButtonResult(View view, Handler.Callback callback) {
		// The Handler is bound to the calling thread's looper, so the callback runs on a later
		// pass of that looper rather than inside this call.
		Handler handler = new Handler(callback);
		Message msg = new Message();  
		msg.arg1 = view.getId();  
		// obj starts as an empty string so a view that is not a Button still sends a non-null obj.
		msg.obj = "";
		if ((view != null) && (view instanceof Button)) {
			msg.obj = ((Button)view).getText().toString();
		}
		handler.sendMessage(msg);
		return true;
	}

}
