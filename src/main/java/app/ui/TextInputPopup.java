/*
 * Shows a popup with one text field prefilled from the trimmed oldString, and on OK sends the
 * trimmed text to a Handler.Callback. Closing the popup any other way sends nothing.
 */
package app.ui;

import popup.PopupBuilder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;

abstract public class TextInputPopup {

	public static void showTextInputDialog(final Activity activity, final View parentView, String title, String oldString, final Handler.Callback callback) {
		final PopupWindow popup;
		final View view;
		PopupBuilder popupBuilder = new PopupBuilder();
		popupBuilder.inflate(activity, R.layout.layout_popup_edittext);
		view = popupBuilder.getContentView();
		popup = popupBuilder.getPopupWindow();
		popupBuilder.setTitle(title);
	
		((TextView)view.findViewById(R.id.extra)).setVisibility(View.GONE);
		// Titles that start with either short-text prompt switch the field to the visible-password
		// text variation, show a hint and cap input at 32 characters.
		if (title.startsWith(activity.getString(R.string.IDS_ENTER_SHORT_TXT_MSG)) || title.startsWith(activity.getString(R.string.IDS_ENTER_SHORT_TXT_MSG3))) {
			((EditText)view.findViewById(R.id.editText)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			((EditText)view.findViewById(R.id.editText)).setHint(R.string.IDS_NO_SPEC);
			((EditText)view.findViewById(R.id.editText)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		}
		((EditText)view.findViewById(R.id.editText)).setText(oldString.trim());
	
		view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) {
				popup.dismiss();	
				// The popup is dismissed first; the text is then read from the still-held view and
				// trimmed again.
				sendResult(((EditText)view.findViewById(R.id.editText)).getText().toString().trim(), v, callback);
			}
		});
		
		popupBuilder.show(activity, parentView, ThemeUtils.getThemeIndex(activity));
	}

	/**
	 * arg1 carries the OK button's id and obj the text, and delivery is queued on the calling
	 * thread's looper.
	 */
	public static boolean sendResult(String text, View view, Handler.Callback callback) {
		Handler handler = new Handler(callback);
		Message msg = new Message();  
	    msg.arg1 = view.getId();
	    msg.obj = text;  
	    handler.sendMessage(msg);
	    return true;
	}

}
