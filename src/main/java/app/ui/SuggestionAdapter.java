package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The suggestions of an AutoCompleteTextView: labels[i] stands for rows.get(i).
 */
class SuggestionAdapter extends ArrayAdapter<String> {

    SuggestionAdapter(Context context, int resource, String[] labels, ArrayList<?> rows) {
        super(context, resource, labels);
    }
}
