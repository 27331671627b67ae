/*
 * Edits one timeline entry under the parent id passed as "pi", and the "id" extra decides between
 * editing that entry and creating a new one. onCreate checks the extras, wires the delete and save
 * buttons and opens the database helper. onStart fills the fields once through populateFields.
 * saveEntry and deleteCallback write through EntryTable, set RESULT_OK and finish, which lets the
 * caller reload its list.
 */
package gmin.app.reservations.pht.free.timeline;

import app.ui.DateFormatUtil;
import app.ui.UiUtils;
import app.ui.DatabaseHelper;
import app.ui.CheckBoxDialog;
import app.ui.EntryTable;
import app.ui.SlideAnimator;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Creates a new timeline entry or edits and deletes an existing one.
 */
public class ActTimeLineEntryEdit extends Activity {

    private Activity activity = this;

    private DatabaseHelper dbHelper;

    private SlideAnimator adsHelper;

    /**
     * -1 marks an absent value: with no parentId the screen closes, and with no entryId the entry
     * is new.
     */
    private long parentId = -1, entryId = -1;

    /**
     * This flag is not saved in the instance state, so a recreated activity refills its fields
     * from the database.
     */
    private boolean fieldsFilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyTheme(this);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492901);

        if (getIntent() != null) {
            parentId = getIntent().getLongExtra("pi", -1);
        }
        if (parentId == -1) {
            finish(); // Missing parent id
            return;
        }

        // An existing entry keeps its delete button, which hands deleteCallback to CheckBoxDialog.
        // A new entry has nothing to delete, so the button is removed from its layout.
        if (getIntent() != null && getIntent().hasExtra("id")) {
            entryId = getIntent().getLongExtra("id", -1);
            ((ImageButton) findViewById(2131296609)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBoxDialog.showCheckBoxDialog(v, "?", "", deleteCallback, false);
                }
            });
        } else {
            ((LinearLayout) findViewById(2131296723)).removeView(findViewById(2131296609));
        }

        dbHelper = new DatabaseHelper(activity);

        ((ImageButton) findViewById(2131297044)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry(v);
            }
        });

        ((ImageButton) findViewById(2131296515)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveEntry switches on the view id and has no case for this button, so this click
                // returns true without saving or finishing.
                saveEntry(v);
            }
        });

        adsHelper = new SlideAnimator();
        adsHelper.setupToggle(this);
    }

    /**
     * Only an arg1 equal to R.id.ok_button deletes, and only for an existing entry. Returning
     * false reports the message as not consumed.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case gmin.app.reservations.pht.free.R.id.ok_button:
                    if (entryId != -1) {
                        EntryTable.deleteById(entryId, activity, dbHelper);
                        // RESULT_OK makes ActTimeLine reload, so the deleted row disappears from
                        // its list.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
            }
            return false;
        }
    };

    /**
     * A new entry shows the current time; an existing one shows its stored time. Called from
     * the first onStart only, so text typed before the screen is left and shown again is kept.
     */
    private void populateFields() {
        Calendar endDate = Calendar.getInstance();

        // When editing, the stored timestamp replaces the current-time default.
        if (entryId != -1) {
            ContentValues entryContent = EntryTable.loadValues(entryId, activity, dbHelper);
            endDate.setTimeInMillis(entryContent.getAsLong(getString(2131886720)));
            ((EditText) findViewById(2131297458)).setText(entryContent.getAsString(getString(2131886719)));
            ((EditText) findViewById(2131297035)).setText(entryContent.getAsString(getString(2131886717)));
        } else {
            ((EditText) findViewById(2131297458)).setText("");
            ((EditText) findViewById(2131297035)).setText("");
        }

        ((TextView) findViewById(2131296803)).setText(DateFormatUtil.formatDate(activity, endDate));
    }

    /**
     * Validates the form and writes it; returns false only when both text fields are empty.
     */
    public boolean saveEntry(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
            case 2131297044: {
                ContentValues values = new ContentValues();
                String tempStr = ((EditText) findViewById(2131297458)).getText()
                        .toString();
                if (tempStr == null) {
                    tempStr = "";
                }
                values.put(getString(2131886719), tempStr);

                int sumStrLength = tempStr.length();

                tempStr = ((EditText) findViewById(2131297035)).getText().toString();
                if (tempStr == null) {
                    tempStr = "";
                }
                sumStrLength += tempStr.length();

                // Only the combined length must be above zero, so an empty first field and a
                // one-character second field give 1 and the entry is saved.
                if (sumStrLength == 0) {
                    UiUtils.showMessage(activity, "?");
                    return false;
                }
                values.put(getString(2131886717), tempStr);
                values.put(getString(2131886718), parentId);

                // An update leaves the stored time untouched. Only a new entry is stamped, with
                // the current time cut to the minute, so 14:32:47.315 is stored as 14:32:00.000.
                if (entryId != -1) {
                    EntryTable.updateEntry(entryId, values, activity, dbHelper);
                } else {
                    Calendar event = Calendar.getInstance();
                    event.set(Calendar.MILLISECOND, 0);
                    event.set(Calendar.SECOND, 0);
                    values.put(getString(2131886720), event.getTimeInMillis());
                    EntryTable.insertEntry(values, activity, dbHelper);
                }

                // The empty intent carries no data; the result code alone tells the caller to
                // reload.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!fieldsFilled) {
            fieldsFilled = true;
            populateFields();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early because the parent id was missing.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

}
