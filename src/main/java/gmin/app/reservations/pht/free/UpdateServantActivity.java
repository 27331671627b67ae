/*
 * On create it reads the servant by id through ApptLookup. When a row comes back, it fills the
 * label, name and shown fields and finds which colour resource holds the stored colour. The colour
 * button steps colorRes through the resource range and repaints itself through showColor. save
 * writes all four columns to the table named by string resource 2131886323, inserting for -1 and
 * updating by _id otherwise, then finishes with RESULT_OK.
 */
package gmin.app.reservations.pht.free;

import app.ui.ApptLookup;
import app.ui.DatabaseHelper;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.ComponentActivity;

/**
 * Edits the servant given by "servant_id", or adds one when it is -1: label, name, colour and
 * whether it is offered. The callers re-read the servant by id afterwards.
 */
public class UpdateServantActivity extends ComponentActivity {

    private final ComponentActivity activity = this;
    private DatabaseHelper database;
    private long servantId;
    /** The colour index values are the integer resources 2131361823 to 2131361837. */
    private int colorRes = 2131361823;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_update_servant);

        database = new DatabaseHelper(getApplicationContext());
        servantId = getIntent().getLongExtra("servant_id", -1);

        // This lookup also runs for -1; when it returns null, the fields stay empty and the first
        // colour is kept.
        ContentValues servant = ApptLookup.getServant(servantId, activity, database);
        if (servant != null) {
            ((EditText) findViewById(R.id.scr_prefix)).setText(servant.getAsString(getString(2131886704)));
            ((EditText) findViewById(R.id.scr_name)).setText(servant.getAsString(getString(2131886701)));
            ((CheckBox) findViewById(R.id.scr_shown)).setChecked(servant.getAsInteger(getString(2131886697)) != 0);
            // The last resource in the range with a matching value wins; with no match, colorRes
            // keeps its starting value.
            for (int res = 2131361823; res <= 2131361837; res++) {
                if (getResources().getInteger(res) == servant.getAsInteger(getString(2131886698))) colorRes = res;
            }
        }
        showColor();

        findViewById(R.id.scr_color).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each press moves to the next resource and wraps from 2131361837 back to
                // 2131361823.
                colorRes = colorRes == 2131361837 ? 2131361823 : colorRes + 1;
                showColor();
            }
        });
        findViewById(R.id.scr_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The button shows the drawable that ApptLookup picks for the current resource's integer
     * value.
     */
    private void showColor() {
        ((Button) findViewById(R.id.scr_color)).setBackgroundResource(
                ApptLookup.colorDrawable(activity, getResources().getInteger(colorRes)));
    }

    private void save() {
        // No field is checked here: an empty label or name is saved as an empty string.
        ContentValues values = new ContentValues();
        values.put(getString(2131886704), ((EditText) findViewById(R.id.scr_prefix)).getText().toString().trim());
        values.put(getString(2131886701), ((EditText) findViewById(R.id.scr_name)).getText().toString().trim());
        values.put(getString(2131886697), ((CheckBox) findViewById(R.id.scr_shown)).isChecked() ? 1 : 0);
        values.put(getString(2131886698), getResources().getInteger(colorRes));
        if (servantId == -1) {
            database.getWritableDatabase().insert(getString(2131886323), null, values);
        } else {
            database.getWritableDatabase().update(getString(2131886323), values, "_id = ?", new String[] {"" + servantId});
        }
        // RESULT_OK follows the write, so leaving without saving gives callers no OK result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (database != null) database.close();
        super.onDestroy();
    }
}
