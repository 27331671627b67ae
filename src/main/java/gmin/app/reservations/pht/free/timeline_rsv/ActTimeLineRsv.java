/*
 * Lists booked reservations between startDate and endDate and rebuilds the list from the database
 * whenever the range, the search text or a returned activity changes. reloadEntries asks
 * AppointmentRowBinder for the rows, by group when the query is empty and by text otherwise. It
 * then reverses them into the shared items list and sets a fresh AppointmentAdapter on the
 * RecyclerView. The From and To labels open DatePickerAct on their own Calendar, and
 * onActivityResult uses the "svi" extra to tell which one to change. onCreate assigns recyclerView
 * before its first reloadEntries call, which needs it.
 */
package gmin.app.reservations.pht.free.timeline_rsv;

import app.appointments.ui.AppointmentAdapter;
import app.appointments.ui.AppointmentRowBinder;
import app.list.ListMode;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The reservations between a start and an end date, newest first, narrowed by the search text.
 */
public class ActTimeLineRsv extends ComponentActivity {

    /** Both date pickers share this code; results are told apart by the "svi" extra. */
    private final int requestCode = 9300;

    private final ComponentActivity activity = this;
    private DatabaseHelper dbHelper;
    private Calendar startDate, endDate;
    /**
     * Reused for every reload and handed to each new adapter; it holds the rows in display order.
     */
    private final ArrayList items = new ArrayList();
    private RecyclerView recyclerView;

    private void reloadEntries() {
        String filter = ((EditText) findViewById(R.id.scr_query)).getText().toString();
        // Without a search text all booked reservations of the range are listed: in group mode
        // the booked status is the group every listed row has.
        ArrayList rows = new AppointmentRowBinder().buildAppointments(
                getResources().getInteger(R.integer.reservation_status_booked),
                filter.isEmpty() ? ListMode.BY_GROUP : ListMode.BY_TEXT, new Handler(), activity, dbHelper,
                SettingsDatabase.loadAllSettings(activity), startDate.getTimeInMillis(), endDate.getTimeInMillis(), filter);
        // Cleared first so a reload replaces the previous rows instead of adding to them.
        items.clear();
        // Inserting at index 0 puts the newest first.
        for (Object item : rows) {
            // Each row goes to the front, so rows A, B, C end up as C, B, A.
            items.add(0, item);
        }
        // A new adapter is created on each reload and is given the current filter along with the
        // rows.
        recyclerView.setAdapter(new AppointmentAdapter(activity, dbHelper, items, filter));
    }

    private void refreshDateLabels() {
        ((TextView) findViewById(R.id.scr_from)).setText(DateFormatUtil.formatDate(activity, startDate));
        ((TextView) findViewById(R.id.scr_to)).setText(DateFormatUtil.formatDate(activity, endDate));
    }

    @Override
    protected void onActivityResult(int rqCode, int resultCode, Intent data) {
        super.onActivityResult(rqCode, resultCode, data);
        // A cancelled result changes neither date and causes no reload.
        if (resultCode != Activity.RESULT_OK) return;
        if (rqCode == requestCode && data != null) {
            // Any "svi" value other than the From label's id, including a missing one (-1),
            // changes endDate.
            Calendar date = data.getIntExtra("svi", -1) == R.id.scr_from ? startDate : endDate;
            // Only year, month and day change, so startDate stays at midnight and endDate keeps
            // its late-evening time.
            date.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1));
            refreshDateLabels();
        }
        // Also after an edit of a listed reservation (8940).
        reloadEntries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The search screen's layout, without its pick button.
        setContentView(R.layout.scr_search_rsv);
        // The hidden button keeps its space free because it is GONE.
        findViewById(R.id.scr_pick).setVisibility(View.GONE);

        dbHelper = new DatabaseHelper(getApplicationContext());

        // The default range runs from midnight 20 days back to 20 days ahead.
        startDate = Calendar.getInstance();
        // Clears the time down to milliseconds before going back 20 days. For example, 15 March at
        // 14:30 in a non-leap year becomes 23 February at 00:00:00.000.
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.add(Calendar.DAY_OF_MONTH, -20);
        endDate = Calendar.getInstance();
        // The end is 23:59:50 of the day 20 days ahead, with the current milliseconds kept; for
        // example, 15 March becomes 4 April at 23:59:50.
        endDate.set(Calendar.SECOND, 50);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.add(Calendar.DAY_OF_MONTH, 20);
        refreshDateLabels();

        // One listener serves both labels. It chooses the Calendar by the clicked view's id and
        // passes the view along to DatePickerAct.
        View.OnClickListener dateListener = new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerAct.start(activity, v, v.getId() == R.id.scr_from ? startDate : endDate, requestCode);
            }
        };
        findViewById(R.id.scr_from).setOnClickListener(dateListener);
        findViewById(R.id.scr_to).setOnClickListener(dateListener);

        ((EditText) findViewById(R.id.scr_query)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit of the query rebuilds the list from the database.
            public void afterTextChanged(Editable editable) {
                reloadEntries();
            }
        });

        // Must be set before the reload below, which sets the adapter on it.
        recyclerView = findViewById(R.id.scr_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        reloadEntries();
    }

    @Override
    protected void onDestroy() {
        // dbHelper is null if onCreate stopped before creating it.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
