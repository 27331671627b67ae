/*
 * Lists the reservations that AppointmentRowBinder builds from the current mode, the picked id,
 * the search text and a date range saved through ReservationListHelper. onCreate reads the mode
 * once and shows either the text field or the pick button. Every change to the text, the pick or
 * the dates ends in reload, which rebuilds the rows and sets a new adapter. Subclasses override
 * readMode and pick and report their choice through picked. Results from the date picker, the
 * customer list and other started screens all return through onActivityResult.
 */
package gmin.app.reservations.pht.free.srch2;

import app.appointments.ui.AppointmentAdapter;
import app.appointments.ui.AppointmentRowBinder;
import app.list.ListMode;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.CsAppMl24Activity;
import gmin.app.reservations.pht.free.CustomersActivity;
import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationListHelper;
import gmin.app.reservations.pht.free.SearchReservationActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Finds reservations in the saved date range, by customer or, when the main screen passes
 * SearchReservationActivity.searchType under its blank key, by text. A row's date chip returns
 * that date with RESULT_OK.
 */
public class SearchRsv_v2 extends ComponentActivity {

    /**
     * onActivityResult tells these two apart; any other request code that returns RESULT_OK just
     * reloads.
     */
    private static final int dateRequestCode = 9300;
    private static final int customerRequestCode = 9302;

    protected final ComponentActivity activity = this;
    protected DatabaseHelper database;
    protected ListMode mode;
    /** The picked customer, resource or group; -1 until one is picked. */
    protected long groupId = -1;

    /**
     * Cleared and refilled in place by each reload, then handed to a new adapter.
     */
    private final ArrayList items = new ArrayList();
    private RecyclerView recyclerView;

    protected ListMode readMode() {
        // Any other value, or a missing extra, lists by customer.
        if (getIntent().getIntExtra("", -1) == SearchReservationActivity.searchType) {
            return ListMode.BY_TEXT;
        }
        return ListMode.BY_USER;
    }

    /** Lets the user pick the customer whose reservations are listed. */
    protected void pick(View anchor) {
        Intent intent = new Intent(activity, CustomersActivity.class);
        // The chosen customer comes back under "pid" and is handled in onActivityResult.
        intent.putExtra("m", -1);
        intent.putExtra("ppm", true);
        startActivityForResult(intent, customerRequestCode);
    }

    protected void picked(long id, String label) {
        // Set before reload, because reload reads groupId.
        groupId = id;
        ((Button) findViewById(R.id.scr_pick)).setText(label);
        reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_search_rsv);

        database = new DatabaseHelper(getApplicationContext());
        // Read once, before any view is set up, so a subclass override decides the whole layout.
        mode = readMode();

        recyclerView = findViewById(R.id.scr_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        if (mode == ListMode.BY_TEXT) {
            findViewById(R.id.scr_pick).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.scr_query)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Every keystroke reruns the whole search.
                    reload();
                }
            });
        } else {
            findViewById(R.id.scr_query).setVisibility(View.GONE);
            findViewById(R.id.scr_pick).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pick(v);
                }
            });
        }

        View.OnClickListener dateListener = new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // The tapped button's id picks the start or the end of the saved range as the
                // picker's initial date.
                c.setTimeInMillis(ReservationListHelper.getSavedMillis(activity, v.getId() == R.id.scr_from));
                // onActivityResult tells start from end by comparing the "svi" extra with
                // scr_from.
                DatePickerAct.start(activity, v, c, dateRequestCode);
            }
        };
        findViewById(R.id.scr_from).setOnClickListener(dateListener);
        findViewById(R.id.scr_to).setOnClickListener(dateListener);
        // Shows the range and a first list before anything is picked, while groupId is still -1.
        reload();
    }

    /** Rebuilds the list for the current mode, pick, text and range. */
    protected void reload() {
        Calendar c = Calendar.getInstance();
        // The range is read again on each reload, so a newly saved date takes effect at once.
        c.setTimeInMillis(ReservationListHelper.getSavedMillis(activity, true));
        ((Button) findViewById(R.id.scr_from)).setText(ReservationListHelper.formatDate(activity, c));
        c.setTimeInMillis(ReservationListHelper.getSavedMillis(activity, false));
        ((Button) findViewById(R.id.scr_to)).setText(ReservationListHelper.formatDate(activity, c));

        String text = ((EditText) findViewById(R.id.scr_query)).getText().toString();
        items.clear();
        // The text is passed in every mode, but only the text mode shows the field that fills it.
        items.addAll(new AppointmentRowBinder().buildAppointments(groupId, mode, new Handler(), activity, database,
                SettingsDatabase.loadAllSettings(activity), ReservationListHelper.getSavedMillis(activity, true),
                ReservationListHelper.getSavedMillis(activity, false), text));
        // A new adapter replaces the old one on each reload instead of notifying it of changes.
        recyclerView.setAdapter(new AppointmentAdapter(activity, database, items, text));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing and skips the reload.
        if (resultCode != RESULT_OK) return;
        if (requestCode == dateRequestCode && data != null) {
            boolean first = data.getIntExtra("svi", -1) == R.id.scr_from;
            Calendar c = Calendar.getInstance();
            // The start is set to 00:00:00 and the end to 23:59:59, so a range from the 3rd to the
            // 5th includes all of the 5th.
            c.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1),
                    first ? 0 : 23, first ? 0 : 59, first ? 0 : 59);
            ReservationListHelper.saveMillis(activity, first, c.getTimeInMillis());
        } else if (requestCode == customerRequestCode && data != null) {
            long id = data.getLongExtra("pid", -1);
            picked(id, ContactRepository.formatLabel(activity, database, id, 2));
            // picked already reloads, so returning here avoids a second reload.
            return;
        }
        // Also after an edit of a listed reservation (8940).
        reload();
    }

    /**
     * A row's date chip starts the main screen on that date; as this screen was started by the
     * main screen, the date goes back to it instead.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getComponent() != null
                && CsAppMl24Activity.class.getName().equals(intent.getComponent().getClassName())) {
            // The intent itself becomes the result, so its extras reach the caller's
            // onActivityResult.
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // Every other intent starts normally.
        super.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (database != null) database.close();
        super.onDestroy();
    }
}
