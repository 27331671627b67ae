/*
 * Helpers for an AutoCompleteTextView. bindAdapter turns each EntryRow into one suggestion label
 * and attaches a SuggestionAdapter built from the labels and the rows. hideKeyboard closes the
 * soft keyboard and drops focus, and showDropDownOnFocus opens the list when an empty box gains
 * focus.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

public class AutoCompleteHelper {

	public AutoCompleteHelper() {
	}

	/**
	 * Returns false without touching the view when the list is null. The labels stay index-aligned
	 * with arrayList so the adapter can pair each label with its row.
	 */
	public boolean bindAdapter(Context context, AutoCompleteTextView autoCompleteTextView, String viewNames[], ArrayList<EntryRow> arrayList, long id) {
		if (arrayList == null)
			return false;
		
		String autoCompleteTextBox[] = new String[arrayList.size()];
		int x = 0;
		for (EntryRow ar : arrayList) { 
			autoCompleteTextBox[x] = "";
			for (int y = 0; y < viewNames.length; y++) {
				if (y > 0)
					autoCompleteTextBox[x] =  autoCompleteTextBox[x] + " "; 
				// Each column value is trimmed and joined with one space; e.g. names
				// {"first","last"} with values " Ann " and "Lee" give "Ann Lee".
				autoCompleteTextBox[x] = autoCompleteTextBox[x] +  ar.values().getAsString(viewNames[y]).trim();
			}
			x++;
		}
		SuggestionAdapter adapter = new SuggestionAdapter(context, android.R.layout.simple_dropdown_item_1line, autoCompleteTextBox, arrayList);
		autoCompleteTextView.setAdapter(adapter);
		return true;
	}

	public void hideKeyboard(Activity activity, AutoCompleteTextView target) {
		InputMethodManager imm = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		target.clearFocus();
	}

	public void showDropDownOnFocus(AutoCompleteTextView autoCompleteTextbox) {
			autoCompleteTextbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					AutoCompleteTextView autoCompleteTextbox = (AutoCompleteTextView) view;
					// Text made only of spaces counts as empty, so the full list drops down.
					if (autoCompleteTextbox.getText().toString().trim().length() == 0 ) {
						autoCompleteTextbox.showDropDown();
					}
				}
			}
		});
	}
}
