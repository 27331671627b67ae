/*
 * On create it reads "cid" (-1 when missing), wires the select-all, clear and delete controls and
 * the two date buttons, then loads the list. The from and to dates live in ReservationListHelper's
 * saved millis. A date button opens DatePickerAct with the saved value, and onActivityResult saves
 * the picked day. reload then relabels both buttons and asks the helper for the customer's
 * reservations in that range. The database helper is opened in onCreate and closed in onDestroy,
 * and every query and delete here goes through it.
 */
package gmin.app.reservations.pht.free;

import app.list.ListMode;
import app.ui.CheckBoxDialog;
import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.activity.ComponentActivity;

import java.util.Calendar;

/**
 * Lists the reservations of one customer ("cid") in the saved date range through
 * ReservationListHelper; a row opens the main screen on its date, checked rows can be deleted.
 */
public class SearchReservationActivity extends ComponentActivity {

    /** The search type the main screen passes to SearchRsv_v2 for a search by text. */
    public static final int searchType = 1;

    /**
     * Identifies the date picker's result in onActivityResult; results with any other request code
     * are ignored there.
     */
    private static final int dateRequestCode = 9300;

    private final ComponentActivity activity = this;
    private DatabaseHelper database;
    /**
     * Created while the activity is constructed on the main thread, so rows the helper posts to it
     * are handled on the UI thread.
     */
    private final Handler handler = new Handler();
    private long customerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_search_reservation);

        database = new DatabaseHelper(getApplicationContext());
        customerId = getIntent().getLongExtra("cid", -1);
        ReservationListHelper.bindSelectAll(activity);

        // clr shows the selection controls, forma deletes the checked reservations.
        findViewById(R.id.clr).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReservationListHelper.resetList(activity);
            }
        });
        findViewById(R.id.forma).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Here the helper is called with true and only its count is used; with nothing
                // checked (0), no dialog appears.
                if (ReservationListHelper.countCheckedItems(activity, database, true) == 0) return;
                CheckBoxDialog.showCheckBoxDialog(v, "?", getString(R.string.scr_delete_checked), new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        // Only the OK button goes on: the helper is called again with false and
                        // the list is reloaded. Any other button changes nothing here.
                        if (msg.arg1 == R.id.ok_button) {
                            ReservationListHelper.countCheckedItems(activity, database, false);
                            reload();
                        }
                        return true;
                    }
                }, false);
            }
        });

        View.OnClickListener dateListener = new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // Both buttons share this listener; the from button gets the saved from millis and
                // the other button gets the to millis.
                c.setTimeInMillis(ReservationListHelper.getSavedMillis(activity, v.getId() == R.id.scr_from));
                DatePickerAct.start(activity, v, c, dateRequestCode);
            }
        };
        findViewById(R.id.scr_from).setOnClickListener(dateListener);
        findViewById(R.id.scr_to).setOnClickListener(dateListener);
        reload();
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    private void reload() {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(ReservationListHelper.getSavedMillis(activity, true));
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(ReservationListHelper.getSavedMillis(activity, false));
        ((Button) findViewById(R.id.scr_from)).setText(ReservationListHelper.formatDate(activity, from));
        ((Button) findViewById(R.id.scr_to)).setText(ReservationListHelper.formatDate(activity, to));

        // The helper builds the rows and posts them to the handler.
        ReservationListHelper.showReservations(customerId, ListMode.BY_USER, handler, activity, database,
                SettingsDatabase.loadAllSettings(activity), from, to, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || requestCode != dateRequestCode || data == null) return;
        // The result's "svi" is compared with R.id.scr_from; any other value, including the -1
        // default, updates the to date.
        boolean first = data.getIntExtra("svi", -1) == R.id.scr_from;
        Calendar c = Calendar.getInstance();
        // The picked day is stored at 12:00:00. When extras are missing, y, m and d default to 0,
        // 0 and 1, and the milliseconds keep their current value.
        c.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1), 12, 0, 0);
        ReservationListHelper.saveMillis(activity, first, c.getTimeInMillis());
        reload();
    }
}
