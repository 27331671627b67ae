/*
 * Lists the timeline entries of one parent record between a start and an end date, narrowed by a
 * search box. onCreate reads the parent id, sets the default range and wires the click and text
 * listeners, then onStart runs the first query. Every later change to the dates, the search text
 * or the entries goes through reloadEntries, which queries the table again and refreshes one
 * shared adapter. Date changes round-trip through DatePickerAct and come back in onActivityResult,
 * which also reloads after an entry is added. Ads load only when ProductExpiry.isAdb180Valid
 * returns false, and the ad view then follows the activity lifecycle.
 */
package gmin.app.reservations.pht.free.timeline;

import app.ui.ContactRepository;
import app.ui.DateFormatUtil;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.EntryTable;
import app.ui.ProductExpiry;
import app.ui.AdRequestBuilder;
import app.ui.UiUtils;

import timelinelist.TimelineAdapter;
import timelinelist.TimelineItem;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.pht.free.DatePickerAct;

import java.util.ArrayList;
import java.util.Calendar;

public class ActTimeLine extends ComponentActivity {

    /**
     * Both date pickers share this request code; onActivityResult tells start from end by the
     * "svi" extra, not by this code.
     */
    private final int requestCode = 9300;

    private ComponentActivity activity = this;
    private AdView adView;
    private Handler handler;
    private DatabaseHelper dbHelper;

    private Calendar startDate, endDate;
    private long parentId;

    /**
     * The same list instance is handed to TimelineAdapter once and is then cleared and refilled in
     * place, so it must not be replaced.
     */
    private ArrayList items = new ArrayList();
    /**
     * Created lazily on the first reloadEntries call, which needs recyclerView to have been set in
     * onCreate.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private String filter = null;

    private boolean busy = false;

    /**
     * Queries the database again with the current search text and date range, then tells the
     * adapter to redraw.
     */
    private void reloadEntries() {
        String filter = ((AutoCompleteTextView) findViewById(2131296707)).getText().toString();
        // LIKE wildcards are escaped for the query; the adapter gets the raw text
        String escapedFilter;
        // Example: the text 50%_a becomes 50\%\_a, and an empty box yields an empty string.
        if (filter != null && !filter.isEmpty()) {
            escapedFilter = filter.replace("%", "\\%").replace("_", "\\_");
        } else {
            escapedFilter = "";
        }
        items.clear();
        ArrayList<EntryRow> rows = (ArrayList<EntryRow>) EntryTable.queryEntries(activity, dbHelper, parentId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), escapedFilter);
        // Each row is inserted at index 0, which reverses the query order, so rows A, B, C become
        // C, B, A. The long value is the entry time that ActTimeLineEntryEdit stores under the
        // same key.
        for (EntryRow r : rows) {
            items.add(0, new TimelineItem(r.getId(), r.getValues().getAsLong(getString(2131886720)), r.getValues().getAsString(getString(2131886719)), r.getValues().getAsString(this.getString(2131886717))));
        }
        // The adapter is built once and later calls only update its filter. notifyDataSetChanged
        // covers both paths because the list is refilled in place.
        if(adapter == null) {
            adapter = new TimelineAdapter(this, dbHelper, items, parentId);
            ((TimelineAdapter)adapter).setFilter(filter);
            recyclerView.setAdapter(adapter);
        } else {
            ((TimelineAdapter)adapter).setFilter(filter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * These label view ids are also the "svi" values that the pickers send back.
     */
    private void refreshDateLabels() {
        ((TextView) findViewById(2131296796)).setText(DateFormatUtil.formatDate(activity, startDate));
        ((TextView) findViewById(2131296807)).setText(DateFormatUtil.formatDate(activity, endDate));
    }

    @Override
    protected void onActivityResult(int rqCode, int resultCode, Intent data) {
        super.onActivityResult(rqCode, resultCode, data);
        // A cancelled picker or edit changes nothing.
        if (resultCode != Activity.RESULT_OK) return;
        // A result that carries y, m and d is treated as a date pick whatever its request code,
        // and the 9301 branch applies only otherwise.
        if (data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            // Any svi other than the start label's id, including the -1 default, updates the end
            // date. The start snaps to midnight of the picked day and the end to 23:59:50, so the
            // range spans whole days. Months are Calendar's zero-based values, passed through
            // unchanged.
            if (data.getIntExtra("svi", -1) == 2131296796) {
                startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
            } else {
                endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 50);
            }
            refreshDateLabels();
            reloadEntries();
        } else if (rqCode == 9301) {
            // TimeLine Entry Edit
            reloadEntries();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the themed styling to the same view that onCreate styled.
        UiUtils.applyTheme(activity, 2131296308);
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyTheme(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131493113);

        UiUtils.applyTheme(this, 2131296308);

        // When ads are not loaded the view is hidden and adView stays null, which the lifecycle
        // methods check for.
        if(!ProductExpiry.isAdb180Valid(activity)) {
            AdRequestBuilder adRequestFactory = new AdRequestBuilder();
            ((AdView)(adView = findViewById(2131296336))).loadAd(adRequestFactory.buildAdRequest(activity));
            findViewById(2131296336).setVisibility(View.VISIBLE);
        } else {
            findViewById(2131296336).setVisibility(View.GONE);
        }

        // Nothing can be listed without a parent id. Calling finish inside onCreate makes Android
        // skip onStart, so reloadEntries never runs with the dates unset.
        if (!getIntent().hasExtra("pi")) {
            finish(); // Missing extra
            return;
        }

        parentId = getIntent().getLongExtra("pi", -1);

        dbHelper = new DatabaseHelper(getApplicationContext());

        handler = new Handler();

        busy = false;

        if (getIntent() != null && getIntent().hasExtra("md")) {
        }

        // Default range runs from midnight twenty days ago to today at 23:59:50. For example, if
        // today is the 25th, the start is the 5th at 00:00:00.000.
        startDate = Calendar.getInstance();
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        // add rolls across month boundaries, so on the 3rd the start lands 20 days back in the
        // previous month.
        startDate.add(Calendar.DAY_OF_MONTH, -20);
        endDate = Calendar.getInstance();
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.SECOND, 50);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.HOUR_OF_DAY, 23);

        String contactName = ContactRepository.loadParentLabel(activity, dbHelper, parentId, 2);
        ((TextView) findViewById(2131296806)).setText(contactName);

        refreshDateLabels();
        // Each label opens DatePickerAct seeded with its current date and tags the request with
        // its own view id in svi, so onActivityResult knows which field to update.
        findViewById(2131296796).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), gmin.app.reservations.pht.free.DatePickerAct.class);
                intent.putExtra("svi", 2131296796);
                intent.putExtra("y", startDate.get(Calendar.YEAR));
                intent.putExtra("m", startDate.get(Calendar.MONTH));
                intent.putExtra("d", startDate.get(Calendar.DATE));
                startActivityForResult(intent, requestCode);
            }
        });
        findViewById(2131296807).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), gmin.app.reservations.pht.free.DatePickerAct.class);
                intent.putExtra("svi", 2131296807);
                intent.putExtra("y", endDate.get(Calendar.YEAR));
                intent.putExtra("m", endDate.get(Calendar.MONTH));
                intent.putExtra("d", endDate.get(Calendar.DATE));
                startActivityForResult(intent, requestCode);
            }
        });

        final AutoCompleteTextView editSearchTextView = ((AutoCompleteTextView)findViewById(2131296707));
        // Every edit, including each typed character, runs a new query through reloadEntries.
        editSearchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // NO OP
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // NO OP
            }

            @Override
            public void afterTextChanged(Editable editable) {
                reloadEntries();
            }
        });

        // Opens the editor for a new entry under this parent. Its RESULT_OK comes back with
        // request code 9301 and triggers a reload.
        findViewById(2131296352).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActTimeLineEntryEdit.class);
                intent.putExtra("pi", parentId);
                startActivityForResult(intent, 9301);
            }
        });

        // Only the layout manager is set here; the adapter is attached on the first reloadEntries
        // call from onStart.
        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(2131297241);
        ((RecyclerView)recyclerView).setLayoutManager(layoutManager);

    }
    @Override
    protected void onDestroy() {
        // adView is non-null only when ads were loaded, and dbHelper is null when onCreate
        // finished early.
        if(adView != null) adView.destroy();
        if(dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // The ad is paused and resumed together with the activity.
        if(adView != null) adView.pause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        // Reloads each time the screen becomes visible, so entries changed in the editor appear on
        // return.
        super.onStart();
        items.clear();
        reloadEntries();
    }
}
