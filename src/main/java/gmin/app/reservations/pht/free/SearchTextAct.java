/*
 * Copies the "tx" extra into text (empty when absent) and re-marks it after every edit of the
 * query field, starting with no marks. showMatches builds a fresh SpannableString each time, so
 * marks from an older query never remain.
 */
package gmin.app.reservations.pht.free;

import app.ui.ThemeUtils;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * Shows a notes text ("tx") and marks every case-insensitive match of the typed search text.
 */
public class SearchTextAct extends ComponentActivity {

    private String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_search_text);

        if (getIntent().getStringExtra("tx") != null) text = getIntent().getStringExtra("tx");
        ((EditText) findViewById(R.id.scr_query)).addTextChangedListener(new TextWatcher() {
            // TextWatcher requires all three methods; only afterTextChanged acts.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                showMatches(s.toString());
            }
        });
        showMatches("");
    }

    private void showMatches(String query) {
        SpannableString marked = new SpannableString(text);
        // An empty query shows the plain text. Without this check, indexOf of "" would keep
        // finding a match and the loop would not end.
        if (!query.isEmpty()) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorAppCodePyreTextHighlite);
            String lower = text.toLowerCase();
            // Searching again from found + 1 also marks overlapping matches: in "aaaa", the query
            // "aa" is marked at 0, 1 and 2.
            for (int found = lower.indexOf(query.toLowerCase()); found >= 0; found = lower.indexOf(query.toLowerCase(), found + 1)) {
                // Each match gets a translucent grey background and the theme's highlight text
                // colour.
                marked.setSpan(new BackgroundColorSpan(0x33BBBBBB), found, found + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                marked.setSpan(new ForegroundColorSpan(color), found, found + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        ((TextView) findViewById(R.id.scr_text)).setText(marked);
    }
}
