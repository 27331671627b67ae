/*
 * Reads a history entry id from the "id" extra. On Save it writes the trimmed comment text into
 * one column of that entry and then closes. Cancel only closes. The database helper is opened just
 * for the update and closed straight after it.
 */
package gmin.app.reservations.pht.free.history;

import app.ui.DatabaseHelper;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.pht.free.R;

/**
 * Asks for a closing comment on a just written history entry ("id"; "md" 1 = add) and stores it
 * in that entry. Cancel leaves the entry as it is.
 */
public class DlgAddHistClosingComment extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_hist_comment);

        // -1 marks a missing extra; with it Save writes nothing but still closes the screen.
        final long entryId = getIntent().getLongExtra("id", -1);
        findViewById(R.id.scr_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String comment = ((EditText) findViewById(R.id.scr_comment)).getText().toString().trim();
                // A blank or whitespace-only comment is skipped, so an empty string never
                // overwrites a stored value.
                if (entryId != -1 && !comment.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put(getString(R.string.db_col_h_602), comment);
                    DatabaseHelper database = new DatabaseHelper(getApplicationContext());
                    database.getWritableDatabase().update(getString(R.string.db_tbl_history), values,
                            "_id = ?", new String[] {"" + entryId});
                    database.close();
                }
                finish();
            }
        });
        findViewById(R.id.scr_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
