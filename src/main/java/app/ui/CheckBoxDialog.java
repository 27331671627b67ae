/*
 * Shows a centered, cancelable themed dialog with a message, OK and Cancel buttons and an optional
 * checkbox. It reports which button was pressed and the checkbox state through a Handler.Callback,
 * then dismisses the dialog.
 */
package app.ui;

import app.common.ThemedDialog;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

abstract public class CheckBoxDialog {

	static public void showCheckBoxDialog(View parentView, String title, String description, final Handler.Callback callback, boolean hasCB) {
		Dialog dialog = new ThemedDialog(parentView.getContext(), R.style.CustomAlertDialogStyle);
		dialog.setContentView(R.layout.layout_checkbox_dialog);
		dialog.setTitle(title);
		ThemeUtils.applyTheme(dialog);
		dialog.setCancelable(true);
		final Dialog finalDialog = dialog;

		Window window = finalDialog.getWindow();
	    WindowManager.LayoutParams wlp = window.getAttributes();
	    wlp.gravity = Gravity.CENTER; 
	    // Clearing the blur flag keeps the screen behind the dialog unblurred.
	    wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND; 
	    window.setAttributes(wlp);

	    // A null or empty description leaves the layout's own text in place.
	    if ((description != null) && (!description.isEmpty())) {
	    	((TextView)finalDialog.findViewById(R.id.tv)).setText(description);
	    }
		finalDialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				sendCheckBoxResult(v, finalDialog, callback);
			}
		});				 		 		
		finalDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				sendCheckBoxResult(v, finalDialog, callback);
			}
		});				 		 		

		// With hasCB false the checkbox row is hidden, but its state is still read and sent in
		// arg2.
		if (hasCB)
			finalDialog.findViewById(R.id.cbLayout).setVisibility(View.VISIBLE);
		else
			finalDialog.findViewById(R.id.cbLayout).setVisibility(View.GONE);
		finalDialog.show();	
	}

	/**
	 * arg1 carries the pressed button's id so the receiver can tell OK from Cancel, and arg2 is 1
	 * when the box is ticked, else 0. The message is queued, so the dialog is dismissed before the
	 * callback runs.
	 */
	public static boolean sendCheckBoxResult(View view, Dialog caller,  Handler.Callback callback) {
		Handler handler = new Handler(callback);
		Message msg = new Message(); 
		int check = 0;
		if (((CheckBox)caller.findViewById(R.id.cb)).isChecked())
			check = 1;
		msg.arg1 = view.getId();  
		msg.arg2 = check;
	    handler.sendMessage(msg);
	    caller.dismiss();
		return true;
	}

}
