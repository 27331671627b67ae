/*
 * Lists the items from ItemQuery.queryItems as buttons in a popup and reports the one the user
 * picks. Nothing is shown unless the predefined-item-lists setting is non-empty. Each click
 * dismisses the popup and passes the item id to sendSelection, which posts it to the caller's
 * callback.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import java.util.ArrayList;


public abstract class ItemPickerPopup {
    /**
     * Keeps the id of the item it represents next to its label.
     */
    static class ItemButton extends Button {
    	long itemId;
    	public ItemButton(Context context, long itemId) {
    		super(context);
    		this.itemId = itemId;
    	}
    }

	/**
	 * The Handler binds to the calling thread's Looper, so the callback receives the Long id on a
	 * later pass of the message loop, not inside this call. Always returns true.
	 */
	public static boolean sendSelection(
			long itemId,
			Handler.Callback eventHandler) {
		Handler eventHandler2 = new Handler(eventHandler);
		Message m = new Message();
		m.obj = new Long(itemId);
		eventHandler2.sendMessage(m);
		return true;
	}

	public static void showItemPopup(
			long contextItemId,
			final Activity act,
			View anchorView, 
			SettingsDatabase settingsDatabase,
			DatabaseHelper dbHandler,
			final Handler.Callback callback) {

		String test = settingsDatabase.getSetting(act.getString(R.string.setting_predefinedItemLists));
		if (test == null || test.isEmpty()) {
			return;
		}

		PopupBuilder builder = new PopupBuilder();
		builder.inflate(act, R.layout.item_choice_popup_multi);
		View popupView = builder.getContentView();
		final PopupWindow popup2 = builder.getPopupWindow();

		ContentValues v = EntryQuery.loadValues(contextItemId, act, dbHandler);
		// The item's name is added to the title only when loadValues found a row containing the
		// name column.
		if (v != null && v.containsKey(act.getString(R.string.ITEM_TABLE_COLUMN__NAME))) {
			builder.setTitle(
					v.getAsString(act.getString(R.string.ITEM_TABLE_COLUMN__NAME)) 
					+ " / " + act.getString(R.string.choose_item));
		} else {
			builder.setTitle(act.getString(R.string.choose_item));
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int m = act.getResources().getDimensionPixelSize(R.dimen.outer_margin);
		params.setMargins(m, m, m, m);
		LinearLayout.LayoutParams horizontalLineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, act.getResources().getDimensionPixelSize(R.dimen.line_weight));
		// m is reused, so params must receive outer_margin before it is overwritten with
		// inner_margin.
		m = act.getResources().getDimensionPixelSize(R.dimen.inner_margin);
		horizontalLineParams.setMargins(m, 0, m, 0);
		int colorBasis = 
				act.getColor(R.color.item_picker_list_separator);
		Button horizontalLineButton = new Button(act);
		horizontalLineButton.setBackgroundColor(colorBasis);

		ViewGroup secondTableView = ((LinearLayout) popupView.findViewById(R.id.item_list_multi));
		secondTableView.removeAllViews();
		ArrayList<EntryRow> items = ItemQuery.queryItems(contextItemId, act, dbHandler);
		for (int counter=0; counter<items.size(); counter++) {
			// A final copy per iteration lets each listener capture its own item's id.
			final long itemId = items.get(counter).getId();
			ItemButton b = new ItemButton(act, itemId);
			UiUtils.applyTextStyle(act, b, R.style.quick_actions_paragraph);
			b.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.min_button_width));
			b.setSingleLine();
			b.setTextColor(UiUtils.resolveColor(act, R.attr.ON_SURFACE));
			b.setPadding(
					act.getResources().getDimensionPixelSize(R.dimen.inner_margin)
					, act.getResources().getDimensionPixelSize(R.dimen.medium_vertical_margin)
					, act.getResources().getDimensionPixelSize(R.dimen.inner_margin)
					, act.getResources().getDimensionPixelSize(R.dimen.medium_vertical_margin)
					);
			b.setBackgroundResource(R.drawable.quick_action_button_selector);

			b.setText(items.get(counter).getValues()
					.getAsString(act.getString(2131886678)));
			b.setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							popup2.dismiss();
							sendSelection(itemId, callback);
						}
					});
			((LinearLayout) popupView.findViewById(R.id.item_list_multi)).addView(b, params);
			Button line = new Button(act);
			line.setBackgroundColor(colorBasis);
			((LinearLayout) popupView.findViewById(R.id.item_list_multi)).addView(line, horizontalLineParams);
		}
		// With no items, a single separator-coloured bar of minimum button width keeps the list
		// from being blank.
		if (items.size() == 0) {
			Button b = new Button(act);
			b.setBackgroundColor(colorBasis);
			b.setMinimumWidth(act.getResources().getDimensionPixelSize(R.dimen.min_button_width));
			((LinearLayout) popupView.findViewById(R.id.item_list_multi)).addView(b, horizontalLineParams);
		}
		builder.show(act, anchorView, UiUtils.getThemeIndex(act));
	}
}
