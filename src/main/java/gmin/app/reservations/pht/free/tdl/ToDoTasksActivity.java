/*
 * Shows a filtered list of to-do tasks linked to dated records. Each refresh runs LoadTasksTask,
 * whose worker thread calls syncTasks and then loadTasks. syncTasks creates or updates slot rows
 * for records within 33 days of now. loadTasks then filters task rows by the kind preferences, the
 * record-date match, the hidden flag and the distance in days from today, and posts a new
 * TaskListAdapter to the RecyclerView. The three filter fields change through menuCallback
 * messages and are saved to SharedPreferences by updateViewControls. The static reloadPending flag
 * passes state from onActivityResult to onStart so that one automatic reload can be skipped.
 */
package gmin.app.reservations.pht.free.tdl;

import autobackup.AutoBackupService;
import backup.BackupHelper;
import app.tasks.adapter.ChoiceDialog;
import app.tasks.adapter.HelpDialog;
import app.tasks.adapter.OptionsMenuBuilder;
import app.tasks.adapter.SlotEntry;
import app.tasks.adapter.TaskEntry;
import app.tasks.adapter.TaskListAdapter;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryRow;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.TaskDao;
import app.ui.UiUtils;

import gmin.app.reservations.pht.free.ReservationDb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Displays the to-do task list. Tasks are loaded from the database on a
 * background thread, filtered by the current settings and bound to a
 * {@link androidx.recyclerview.widget.RecyclerView} through a
 * {@link TaskListAdapter}.
 */
public class ToDoTasksActivity extends ComponentActivity {

    /** When set, the next {@link #onStart()} skips reloading the list. */
    static boolean reloadPending = false;

    /**
     * Kept as a field so the anonymous listeners and runnables below can reach the activity, since
     * inside them 'this' means the listener.
     */
    private ComponentActivity hostActivity = this;
    /**
     * Created in onCreate; the database helper is closed in onDestroy, so neither may be used
     * after the activity is destroyed.
     */
    SettingsDatabase notifier = null;
    DatabaseHelper database = null;
    /**
     * Created with no looper on the main thread in onCreate, so runnables posted from the loader
     * thread run on the UI thread.
     */
    Handler uiHandler = null;

    private RecyclerView.LayoutManager layoutManager;
    private final boolean isLocked = false;

    /**
     * Stays null until the first load finishes, and each load replaces it from the worker thread;
     * menu and result code cast it to TaskListAdapter.
     */
    private RecyclerView.Adapter adapter;
    int selectedIndex = -1;
    private SlideAnimator swipeHelper;
    private RecyclerView recyclerView;

    /**
     * Which of the two status indicator views are shown: 1 shows the first, 2 the second, 3 both,
     * and any other value neither.
     */
    int statusFilter = 3;
    /**
     * Day window for the list: 1 is today only, 2 is within one day, 3 within seven, 4 within 31,
     * and 5 adds no check beyond the 5370-day cap in loadTasks.
     */
    int dateRange = 5;
    /**
     * When 0, rows whose hidden column is non-zero are left out of the list.
     */
    int showHidden = 1;

    /**
     * Set by computeRangeEnd and passed to AutoBackupService.schedule; keeps its previous value
     * when dateRange is outside 1..5.
     */
    long rangeEndMillis;

    /**
     * File and key names under which onCreate reads and updateViewControls writes the three filter
     * fields.
     */
    String prefsFileName = "";
    String filterKey = "";
    String rangeKey = "";
    String showHiddenKey = "";

    // Theme values resolved in onCreate.
    static int themeAttrColorA, themeAttrColorB, themeAttrColorC, themeAttrColorD,
            themeAttrColorE, themeAttrColorF, themeAttrColorG, themeAttrColorH,
            themeAttrColorI, themeAttrColorJ, themeAttrColorK, themeAttrColorL,
            themeAttrColorM, themeAttrColorN, themeAttrColorO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before the colour attributes below are resolved against this
        // activity.
        UiUtils.applyTheme(hostActivity);
        // These static colours are overwritten by every onCreate, so all instances share the
        // values from the latest one.
        themeAttrColorA = UiUtils.resolveColor(hostActivity, 2130969863);
        themeAttrColorB = UiUtils.resolveColor(hostActivity, 2130969864);
        themeAttrColorC = UiUtils.resolveColor(hostActivity, 2130969866);
        themeAttrColorD = UiUtils.resolveColor(hostActivity, 2130969876);

        themeAttrColorE = UiUtils.resolveColor(hostActivity, 2130969902);
        themeAttrColorF = UiUtils.resolveColor(hostActivity, 2130969900);
        themeAttrColorG = UiUtils.resolveColor(hostActivity, 2130969906);
        themeAttrColorH = UiUtils.resolveColor(hostActivity, 2130969902);

        themeAttrColorI = UiUtils.resolveColor(hostActivity, 2130969870);
        themeAttrColorJ = UiUtils.resolveColor(hostActivity, 2130969871);
        themeAttrColorK = UiUtils.resolveColor(hostActivity, 2130969872);
        themeAttrColorL = UiUtils.resolveColor(hostActivity, 2130969873);

        themeAttrColorM = UiUtils.resolveColor(hostActivity, 2130969874);
        themeAttrColorN = UiUtils.resolveColor(hostActivity, 2130969875);
        themeAttrColorO = UiUtils.resolveColor(hostActivity, 2130969880);

        // Android requires requestWindowFeature to be called before setContentView, so these two
        // lines must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131493120);
        UiUtils.applyTheme(hostActivity, 2131296308);

        notifier = new SettingsDatabase(this.getApplicationContext());
        database = new DatabaseHelper(this.getApplicationContext());
        uiHandler = new Handler();

        // Any failure here leaves the field defaults (3, 5, 1), which match the fallbacks passed
        // to getInt.
        try {
            SharedPreferences prefs = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            statusFilter = prefs.getInt(filterKey, 3);
            dateRange = prefs.getInt(rangeKey, 5);
            showHidden = prefs.getInt(showHiddenKey, 1);
        } catch (Exception ex) {
        }

        findViewById(2131297173).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });

        // Close button: finishes with RESULT_OK and an empty intent, the same result the back key
        // gives.
        findViewById(2131296402).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        // Opens task creation; a RESULT_OK return under request 23042 reloads the list in
        // onActivityResult.
        findViewById(2131296568).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, CreateTaskActivity.class);
                startActivityForResult(intent, 23042);
            }
        });

        findViewById(2131296970).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The built menu reports selections through menuCallback, which switches on
                // message.arg1.
                OptionsMenuBuilder menuBuilder = new OptionsMenuBuilder();
                menuBuilder.build(hostActivity, menuCallback);
            }
        });

        // The layout manager is set once here; only the adapter changes on later loads.
        layoutManager = new LinearLayoutManager(hostActivity);
        recyclerView = (RecyclerView) findViewById(2131297241);
        recyclerView.setLayoutManager(layoutManager);

        swipeHelper = new SlideAnimator();
        swipeHelper.setupToggle(hostActivity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A set flag skips exactly one reload, because it is cleared right after. Example: a
        // return from the timeline activity sets it, so the next onStart keeps the current list
        // and resets the flag to false.
        if (!reloadPending) {
            refreshList();
        }
        reloadPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed only if onCreate got far enough to create it.
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied because the activity handles this configuration change itself instead of being
        // recreated.
        UiUtils.applyTheme(hostActivity, 2131296308);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the system menu hidden; the custom menu from OptionsMenuBuilder is
        // used instead.
        OptionsMenuBuilder menuBuilder = new OptionsMenuBuilder();
        menuBuilder.build(hostActivity, menuCallback);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than OK marks the next onStart reload to be skipped and stops here,
        // except for request 23037, which is handled below whatever its result code. Example: a
        // cancelled 23042 sets reloadPending and returns.
        if (resultCode != Activity.RESULT_OK && requestCode != 23037) {
            reloadPending = true;
            return;
        }

        // Passes the returned data to BackupHelper. If permission is now granted, it migrates the
        // data directory and schedules a backup of the current adapter items with the current
        // filters.
        if (requestCode == 17032) {
            BackupHelper backupHelper = new BackupHelper();
            backupHelper.handleResult(hostActivity, data);
            if (backupHelper.hasPermission(this.getApplicationContext())) {
                SettingsDatabase.migrateDataDir(this.getApplicationContext());
                AutoBackupService.schedule(
                        ((TaskListAdapter) adapter).getItems(),
                        statusFilter, dateRange, showHidden, rangeEndMillis,
                        hostActivity, database);
            }
        }

        // A return from the timeline screen only sets the flag; it does not reload here.
        if (requestCode == 23037) {
            reloadPending = true;
        }

        // After task creation (23042) or request 23047 the flag is cleared and the list reloads
        // right away, so the new data shows even if onStart does not reload.
        if (requestCode == 23042 || requestCode == 23047) {
            reloadPending = false;
            refreshList();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and ends the activity with RESULT_OK, the same as the
        // close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives menu and dialog selections through message.arg1. Filter cases only change a field
     * and call refreshList, which saves the field and reloads; the method returns true for every
     * id, including unknown ones.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int id = message.arg1;
            switch (id) {
                case 2131296311:
                    // The dialog gets this same callback, so its choices come back through this
                    // switch; it is anchored to the menu button view.
                    ChoiceDialog.show(hostActivity, menuCallback,
                            2131493118, new int[] {},
                            hostActivity.getString(2131887053),
                            0x11, findViewById(2131296970));
                    break;
                case 2131296313:
                    ChoiceDialog.show(hostActivity, menuCallback,
                            2131493119, new int[] {},
                            hostActivity.getString(2131886977),
                            0x11, findViewById(2131296970));
                    break;
                case 2131296314:
                    HelpDialog.show(hostActivity, menuCallback, "?",
                            findViewById(2131296970));
                    break;
                case 2131296312:
                    // A backup needs at least one listed item; with no adapter or an empty list,
                    // nothing happens.
                    if (adapter == null || ((TaskListAdapter) adapter).getItems() == null
                            || ((TaskListAdapter) adapter).getItems().size() == 0) {
                        break;
                    }
                    BackupHelper backupHelper = new BackupHelper();
                    // Without permission it only asks for it and stops; no backup is scheduled in
                    // this pass.
                    if (!backupHelper.hasPermission(hostActivity)) {
                        backupHelper.requestPermission(hostActivity);
                        break;
                    }
                    ArrayList dataList = ((TaskListAdapter) adapter).getItems();
                    // Schedules the backup with the items as currently filtered, plus the filter
                    // fields and range end.
                    AutoBackupService.schedule(dataList, statusFilter, dateRange,
                            showHidden, rangeEndMillis, hostActivity, database);
                    break;
                case 2131296637:
                    refreshList();
                    break;
                case 2131296310:
                    // Opens the timeline with the current status filter; request 23037 marks the
                    // next onStart reload to be skipped.
                    Intent intent = new Intent(hostActivity, ActTimeLineRsv.class);
                    intent.putExtra("", statusFilter);
                    startActivityForResult(intent, 23037);
                    break;
                case 2131297528:
                    // Status cases: 3 shows both indicators, 1 the first and 2 the second (see
                    // updateViewControls).
                    statusFilter = 3;
                    refreshList();
                    break;
                case 2131297529:
                    statusFilter = 1;
                    refreshList();
                    break;
                case 2131297532:
                    statusFilter = 2;
                    refreshList();
                    break;
                case 2131297530:
                    // 0 hides rows whose hidden column is non-zero; 1 shows them.
                    showHidden = 0;
                    refreshList();
                    break;
                case 2131297531:
                    showHidden = 1;
                    refreshList();
                    break;
                case 2131296923:
                    // Date cases set a window of 1 (today), 2 (±1 day), 3 (±7), 4 (±31) or 5 (no
                    // window).
                    dateRange = 1;
                    refreshList();
                    break;
                case 2131296920:
                    dateRange = 2;
                    refreshList();
                    break;
                case 2131296921:
                    dateRange = 3;
                    refreshList();
                    break;
                case 2131296922:
                    dateRange = 4;
                    refreshList();
                    break;
                case 2131296919:
                    dateRange = 5;
                    refreshList();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private void refreshList() {
        // The range end is computed before anything else so a backup scheduled later sees the
        // current window. updateViewControls then saves the filters and updates the icons.
        computeRangeEnd();
        updateViewControls();
        // Shows the loading overlay; loadTasks hides it again once the new adapter has been
        // posted.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) hostActivity.findViewById(2131297287))
                        .setVisibility(RelativeLayout.VISIBLE);
            }
        });
        // An AsyncTask can run only once, so each refresh creates a new one. Overlapping refreshes
        // are serialised in loadTasks because it is synchronized.
        new LoadTasksTask().execute();
    }

    /**
     * Loads tasks from the database and populates the adapter.  Runs on a
     * background thread and applies filtering based on the current settings.
     */
    private synchronized void loadTasks() {
        long nowMillis = System.currentTimeMillis();
        ArrayList<TaskEntry> entries = new ArrayList<>();
        Calendar nowCal = Calendar.getInstance();
        Calendar compareCal = Calendar.getInstance();

        // End of yesterday.
        Calendar startCal = Calendar.getInstance();
        // startMillis is 23:59:59 yesterday and endMillis 23:59:59 today; a time between them
        // counts as today (diffDays 0).
        startCal.add(Calendar.DAY_OF_MONTH, -1);
        startCal.set(Calendar.HOUR_OF_DAY, 23);
        startCal.set(Calendar.MINUTE, 59);
        startCal.set(Calendar.SECOND, 59);
        long startMillis = startCal.getTimeInMillis();
        // End of today.
        startCal.add(Calendar.DAY_OF_MONTH, 1);
        long endMillis = startCal.getTimeInMillis();

        ContentValues values = new ContentValues();

        SharedPreferences prefs = getSharedPreferences(getString(2131886533),
                Context.MODE_PRIVATE);
        // All three kind switches default to true when unset.
        boolean filterPending = prefs.getBoolean(getString(2131886536), true);
        boolean filterToday = prefs.getBoolean(getString(2131886535), true);
        boolean filterUpcoming = prefs.getBoolean(getString(2131886534), true);

        ArrayList<EntryRow> tasks = TaskDao.getTasks(hostActivity, database);
        for (EntryRow row : tasks) {
            // Skip task kinds that are turned off in the preferences
            if (!filterPending
                    && row.getValues().getAsLong(hostActivity.getString(2131886727)) == -1
                    || row.getValues().getAsLong(hostActivity.getString(2131886727)) != -1
                            && !filterToday && !filterUpcoming) {
                continue;
            }

            boolean matchesDate = false;
            // Only linked rows are date-matched. Unmatched ones need the second kind on and
            // matched ones need the third; unlinked rows keep matchesDate false.
            if (filterToday || filterUpcoming) {
                // Only for tasks linked to a record
                if (row.getValues().getAsLong(hostActivity.getString(2131886727))
                        != -1) {
                    matchesDate = ReservationDb.matchesDate(
                            row.getValues().getAsLong(hostActivity.getString(2131886727)),
                            row.getValues().getAsLong(hostActivity.getString(2131886724)),
                            hostActivity, database);
                    if (!matchesDate && !filterToday) {
                        continue;
                    }
                    if (matchesDate && !filterUpcoming) {
                        continue;
                    }
                }
            }

            // Skip hidden tasks unless they are shown
            if (row.getValues().getAsInteger(hostActivity.getString(2131886722)) != 0
                    && showHidden == 0) {
                continue;
            }

            long computedTime;
            // A linked row whose column read here is -1 takes its time from the record via
            // computeReminderTime; all other rows use their stored time. A missing record gives
            // -1, the epoch, which is over 5370 days before today, so that row is dropped below.
            if ((filterToday || filterUpcoming)
                    && row.getValues().getAsLong(hostActivity.getString(2131886727))
                            != -1
                    && row.getValues().getAsLong(hostActivity.getString(2131886728))
                            == -1) {
                computedTime = computeReminderTime(matchesDate,
                        row.getValues().getAsLong(hostActivity.getString(2131886727)),
                        hostActivity, database);
            } else {
                computedTime = row.getValues().getAsLong(hostActivity.getString(2131886724));
            }
            compareCal.setTimeInMillis(computedTime);
            // diffDays counts whole-day steps to reach today's window: positive for later days,
            // negative for earlier ones, 0 inside it. Example: 10:00 two days ahead steps back to
            // tomorrow 10:00, then to today 10:00, giving 2.
            int diffDays = 0;
            if (compareCal.getTimeInMillis() > endMillis) {
                diffDays = 0;
                while (compareCal.getTimeInMillis() > endMillis) {
                    compareCal.add(Calendar.DATE, -1);
                    diffDays++;
                    // The loop is capped at 5370 steps each way, and rows beyond the cap are
                    // dropped; this cap is the only bound when dateRange is 5.
                    if (diffDays > 5370) {
                        break;
                    }
                }
                if (diffDays > 5370) {
                    continue;
                }
            } else if (compareCal.getTimeInMillis() < startMillis) {
                diffDays = 0;
                while (compareCal.getTimeInMillis() < startMillis) {
                    compareCal.add(Calendar.DATE, 1);
                    diffDays--;
                    if (diffDays < -5370) {
                        break;
                    }
                }
                if (diffDays < -5370) {
                    continue;
                }
            }

            // Apply the date range filter
            if (dateRange == 1) {
                if (diffDays != 0) {
                    continue;
                }
            } else if (dateRange == 2) {
                if (diffDays < -1 || diffDays > 1) {
                    continue;
                }
            } else if (dateRange == 3) {
                if (diffDays < -7 || diffDays > 7) {
                    continue;
                }
            } else if (dateRange == 4) {
                if (diffDays < -31 || diffDays > 31) {
                    continue;
                }
            }

            // Only the row id and the two link columns are kept; TaskListAdapter works from these.
            entries.add(new TaskEntry(row.getRowId(),
                    row.getValues().getAsLong(hostActivity.getString(2131886728)),
                    row.getValues().getAsLong(hostActivity.getString(2131886727))));
        }

        // Create the adapter and update the list
        adapter = new TaskListAdapter(this, database, entries, statusFilter, dateRange, showHidden);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });

        // Posted after the adapter post, so the handler runs it second and the overlay hides only
        // once the new list is attached.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) hostActivity.findViewById(2131297287))
                        .setVisibility(RelativeLayout.GONE);
            }
        });
    }

    /**
     * Synchronizes the task slots with the records within 33 days of now.
     */
    private void syncTasks() {
        long nowMillis = System.currentTimeMillis();
        ArrayList<SlotEntry> allTaskSlots;
        ArrayList<EntryRow> dateEntries;
        long slotTime, scheduleTime;
        Calendar taskCal = Calendar.getInstance();
        ContentValues values = new ContentValues();

        // 33 days in milliseconds (33 × 86,400,000); records between now minus and now plus this
        // span are synced.
        long periodMillis = 2851200000L;

        dateEntries = ReservationDb.buildDateEntries(hostActivity, database,
                (nowMillis - periodMillis), (nowMillis + periodMillis));
        // With no records returned, the method returns early and neither the table preparation nor
        // the cleanup runs.
        if (dateEntries == null) {
            return;
        }
        taskCal.set(Calendar.SECOND, 0);
        taskCal.set(Calendar.SECOND, 1);
        taskCal.set(Calendar.MINUTE, 0);
        taskCal.set(Calendar.HOUR_OF_DAY, 0);

        // The table is prepared before the slots are read, and all slots are read once for
        // matching in the loop.
        TaskDao.prepareTable(hostActivity, database);
        allTaskSlots = TaskDao.getSlots(hostActivity, database);

        for (EntryRow row : dateEntries) {
            values.clear();

            scheduleTime = row.getValues().getAsLong(hostActivity.getString(2131886496));
            slotTime = row.getValues().getAsLong(hostActivity.getString(2131886724));
            taskCal.setTimeInMillis(scheduleTime);

            SlotEntry taskSlot = null;
            // A slot matches when its row id equals the record's and its start falls in the same
            // minute as slotTime. Example: 10:00:30 and 10:00:59 match, but 10:01:00 does not; the
            // first match wins.
            for (SlotEntry t : allTaskSlots) {
                if ((t.rowId == row.getRowId())
                        && ((t.startMillis / 60000L) == (slotTime / 60000L))) {
                    taskSlot = t;
                    break;
                }
            }
            // A sentinel with slotId -1 stands for no existing slot, so the two branches below
            // pick update or insert.
            if (taskSlot == null) {
                taskSlot = new SlotEntry(-1, -1, -1);
            }

            // An existing slot gets the value 9 in that column and a refreshed time.
            if (taskSlot.slotId != -1) {
                values.put(hostActivity.getString(2131886650), 9);
                values.put(hostActivity.getString(2131886724), slotTime);
                TaskDao.updateSlot(taskSlot.slotId, values, hostActivity, database);
            }

            if (taskSlot.slotId == -1) {
                // The map is cleared again before the insert, so no key from an earlier record can
                // carry over.
                values.clear();
                values.put(hostActivity.getString(2131886724), slotTime);
                values.put(hostActivity.getString(2131886723), -1);
                values.put(hostActivity.getString(2131886727), row.getRowId());
                values.put(hostActivity.getString(2131886650), 9);
                TaskDao.insertSlot(values, hostActivity, database);
            }
        }
        nowMillis = System.currentTimeMillis();
        // Cleanup runs after every record has been updated or inserted.
        TaskDao.cleanupSlots(hostActivity, database);
    }

    /**
     * Updates UI controls based on the current filter settings.
     */
    private void updateViewControls() {
        try {
            // commit writes synchronously on the calling thread, which here is the UI thread
            // inside refreshList; a failure is ignored and the fields still apply.
            SharedPreferences.Editor prefsEditor = getSharedPreferences(prefsFileName,
                    Context.MODE_PRIVATE).edit();
            prefsEditor.putInt(filterKey, statusFilter);
            prefsEditor.putInt(rangeKey, dateRange);
            prefsEditor.putInt(showHiddenKey, showHidden);
            prefsEditor.commit();
        } catch (Exception e) {
        }
        // The hidden-rows icon has one image for 0 and another for any other value.
        if (showHidden == 0) {
            ((ImageView) findViewById(2131296802)).setImageResource(2131231518);
        } else {
            ((ImageView) findViewById(2131296802)).setImageResource(2131231523);
        }
        // Example: statusFilter 2 hides the first view and shows the second; a value outside 1..3
        // hides both.
        if (statusFilter == 2) {
            findViewById(2131296799).setVisibility(View.GONE);
            findViewById(2131296801).setVisibility(View.VISIBLE);
        } else if (statusFilter == 1) {
            findViewById(2131296799).setVisibility(View.VISIBLE);
            findViewById(2131296801).setVisibility(View.GONE);
        } else if (statusFilter == 3) {
            findViewById(2131296799).setVisibility(View.VISIBLE);
            findViewById(2131296801).setVisibility(View.VISIBLE);
        } else {
            findViewById(2131296799).setVisibility(View.GONE);
            findViewById(2131296801).setVisibility(View.GONE);
        }
        // Range 1 uses a fixed drawable and ranges 2–5 use drawables resolved from theme
        // attributes; any other value leaves the icon unchanged.
        if (dateRange == 1) {
            ((ImageView) findViewById(2131296800)).setImageResource(2131231371);
        } else if (dateRange == 2) {
            ((ImageView) findViewById(2131296800))
                    .setImageResource(UiUtils.resolveDrawable(hostActivity, 2130969279));
        } else if (dateRange == 3) {
            ((ImageView) findViewById(2131296800))
                    .setImageResource(UiUtils.resolveDrawable(hostActivity, 2130969281));
        } else if (dateRange == 4) {
            ((ImageView) findViewById(2131296800))
                    .setImageResource(UiUtils.resolveDrawable(hostActivity, 2130969280));
        } else if (dateRange == 5) {
            ((ImageView) findViewById(2131296800))
                    .setImageResource(UiUtils.resolveDrawable(hostActivity, 2130969282));
        }
    }

    private void computeRangeEnd() {
        // Starts at 23:58:00 today (milliseconds are not cleared). Example: dateRange 3 on day D
        // gives D+7 at 23:58; range 4 adds one calendar month and range 5 ten years.
        Calendar rangeCal = Calendar.getInstance();
        rangeCal.set(Calendar.SECOND, 0);
        rangeCal.set(Calendar.MINUTE, 58);
        rangeCal.set(Calendar.HOUR_OF_DAY, 23);
        if (dateRange == 1) {
            // Ends today
        } else if (dateRange == 2) {
            rangeCal.add(Calendar.DATE, 1);
        } else if (dateRange == 3) {
            rangeCal.add(Calendar.DATE, 7);
        } else if (dateRange == 4) {
            rangeCal.add(Calendar.MONTH, 1);
        } else if (dateRange == 5) {
            rangeCal.add(Calendar.YEAR, 10);
        } else {
            // An unknown range returns without touching rangeEndMillis.
            return;
        }
        rangeEndMillis = rangeCal.getTimeInMillis();
    }

    /**
     * Builds a subtitle from the same three kind preferences that loadTasks uses, plus a date part
     * for ranges 1–4.
     */
    public static String buildSubtitle(int dateRange, Activity activity) {
        String subtitle = "";
        SharedPreferences prefs = activity.getSharedPreferences(
                activity.getString(2131886533), Context.MODE_PRIVATE);

        boolean filterPending = prefs.getBoolean(
                activity.getString(2131886536), true);
        // The first kind's label comes first when that preference is on, which is also its
        // default.
        if (true == filterPending) {
            subtitle = subtitle + activity.getString(2131887234);
        }
        boolean filterDay = prefs.getBoolean(
                activity.getString(2131886535), true);
        boolean filterUpcoming = prefs.getBoolean(
                activity.getString(2131886534), true);
        // The dated-kind label is added if either the second or third kind is on, with " + " after
        // any earlier text.
        if (true == filterDay || true == filterUpcoming) {
            if (subtitle.isEmpty() == false) {
                subtitle = subtitle + " + ";
            }
            subtitle = subtitle + activity.getString(2131886934);
        }

        // Example: both labels present and dateRange 3 give "first + second | " followed by a
        // label, two spaces and the date seven days ahead; range 1 shows today's date, range 2 the
        // date two days ahead and range 4 the date 31 days ahead.
        if (dateRange != 5) {
            if (subtitle.isEmpty() == false) {
                subtitle = subtitle + " |";
            }
            subtitle = subtitle + " ";
            Calendar nowCal = Calendar.getInstance();
            if (dateRange == 1) {
                subtitle = subtitle + DateFormatUtil.formatDate(activity, nowCal);
            } else if (dateRange == 2) {
                nowCal.add(Calendar.DAY_OF_YEAR, 2);
                subtitle = subtitle + activity.getString(2131887241) + "  "
                        + DateFormatUtil.formatDate(activity, nowCal);
            } else if (dateRange == 3) {
                nowCal.add(Calendar.DAY_OF_YEAR, 7);
                subtitle = subtitle + activity.getString(2131887241) + "  "
                        + DateFormatUtil.formatDate(activity, nowCal);
            } else if (dateRange == 4) {
                nowCal.add(Calendar.DAY_OF_YEAR, 31);
                subtitle = subtitle + activity.getString(2131887241) + "  "
                        + DateFormatUtil.formatDate(activity, nowCal);
            }
        }
        return subtitle;
    }

    /**
     * Returns the start of the given record's day, shifted by its day offset
     * when requested, or -1 if the record is missing.
     */
    public static long computeReminderTime(boolean matchesDate, long rowId, Activity activity,
            DatabaseHelper database) {
        long scheduleTime;
        // The record lookup returns null when there is no record, and that becomes the -1 result.
        ContentValues values = ReservationDb.getRecordValues(rowId, activity, database);
        if (values == null) {
            return -1;
        }
        Calendar taskCal = Calendar.getInstance();
        // The year, month and day come from three record columns; the time is set to 00:00:01 and
        // handed to Calendar.set as stored.
        taskCal.set(values.getAsInteger(activity.getString(2131886672)),
                values.getAsInteger(activity.getString(2131886665)),
                values.getAsInteger(activity.getString(2131886663)),
                0, 0, 1);
        // Only date-matched rows are shifted by the record's day-offset column.
        if (matchesDate == true) {
            taskCal.add(Calendar.DAY_OF_YEAR,
                    values.getAsInteger(activity.getString(2131886664)));
        }
        scheduleTime = taskCal.getTimeInMillis();
        return scheduleTime;
    }

    /**
     * AsyncTask to load tasks from the database on a background thread.
     */
    class LoadTasksTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Runs on the AsyncTask worker thread; the visible updates are posted through uiHandler
         * inside loadTasks, not done in onPostExecute.
         */
        @Override
        protected Integer doInBackground(Void... args) {
            return loadInBackground(args);
        }

        @Override
        protected void onPostExecute(Integer data) {
            onResult(data);
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onResult(Integer data) {
        }

        protected Integer loadInBackground(Void... params) {
            // Sync runs to the end before the load starts, in the same worker call; the result is
            // always 1.
            syncTasks();
            loadTasks();
            return 1;
        }
    }
}
