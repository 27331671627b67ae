/*
 * Builds the main reservation timeline: a header of date buttons, a column of service rows, grid
 * lines, a button per reservation spanning the days it covers, a strip of cached reservations and
 * a detail panel. buildServiceList returns a map from service entry id to row top offset and sets
 * the shared rowHeight; drawReservations, the line helper and the label helper read both. Most
 * view changes are queued on the supplied Handler, so they run on its thread in posting order.
 * Touch-down stores the touch point and row id in static fields, which the grid long-click then
 * reads.
 */
package gmin.app.reservations.pht.free;

import app.ui.ApptLoader;
import app.ui.ApptLookup;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.ItemQuery;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;
import app.ui.TotalsTableFiller;

import views.AppointmentButton;
import widgets.ButtonShape;
import widgets.CachedApptButton;
import widgets.DateButton;
import widgets.EmptyPlaceholder;
import model.ReservationMode;
import widgets.ResourceCellView;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/** Reservation grid / timeline widget for the main screen. */
public abstract class ReservationGrid {
    /**
     * Touch-down position inside the grid, saved on ACTION_DOWN; the grid's long-click handler
     * divides touchDownX by the column pitch to find the pressed day.
     */
    static int touchDownX;
    static int touchDownY;
    /**
     * Entry id of the service row that highlightAt last found under a touch-down; the grid
     * long-click looks this entry up and passes it to the day menu. A touch outside every row
     * leaves the old value in place.
     */
    static long selectedApptId;
    /**
     * Vertical step in pixels from one service row to the next. buildServiceList sets it and the
     * grid lines use it; with fewer than two visible rows it is the button height plus half the
     * padding dimension.
     */
    static int rowHeight;
    /**
     * Most recent date-load task. startDateLoad cancels it only while it is RUNNING; a task that
     * is still pending or already finished is just replaced in this field.
     */
    private static BackgroundTask loadTask;

    /**
     * Clears the grid layout and sizes it to columns × column pitch wide and totalRows × rowHeight
     * tall, then adds the lines as thin Buttons with a solid colour. Example: 7 columns with 100
     * px buttons and 10 px spacing give 770 px. The views are built here but added through the
     * handler, so one redraw stays ordered: clear, lines, final invalidate. scale divides the
     * width dimensions; rowHeight must already have been set by buildServiceList.
     */
    private static void drawGridLines(final Activity activity, final DatabaseHelper db, Handler handler, final int totalRows, float scale) {
        // The column count is stored as a string setting and parsed here; a non-numeric value
        // throws NumberFormatException.
        final int columns = Integer.parseInt(SettingsDatabase.findSetting(activity, activity.getString(2131886243)));
        final int dateBtnWidth = (int) (activity.getResources().getDimensionPixelSize(2131165833) / scale);
        final int dateBtnSpace = (int) (activity.getResources().getDimensionPixelSize(2131165830) / scale);
        int topParam = (int) (activity.getResources().getDimensionPixelSize(2131165834) / scale);

        final RelativeLayout grid = (RelativeLayout) activity.findViewById(2131297185);

        // clear and resize the grid
        handler.post(new Runnable() {
            @Override
            public void run() {
                grid.removeAllViews();
                grid.getLayoutParams().width = columns * (dateBtnWidth + dateBtnSpace);
                grid.getLayoutParams().height = totalRows * ReservationGrid.rowHeight;
                grid.invalidate();
            }
        });

        // check if user wants lines
        if (activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(2131886532), true)) {
            // horizontal lines
            for (int j = 0; j <= totalRows; j++) {
                // There are totalRows + 1 horizontal lines, one above each row and one below the
                // last, offset by half the top mask. Example: topParam 40 and rowHeight 64 put
                // line j at 20 + 64·j px. They are drawn only when the preference is true, and it
                // defaults to true.
                int topMargin = topParam / 2 + ReservationGrid.rowHeight * j;
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(2131166131));
                lp.topMargin = topMargin;
                lp.leftMargin = 0;
                final Button b = new Button(activity);
                b.setBackgroundColor(ThemeUtils.resolveColor(activity, 2130969184));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        grid.addView(b, lp);
                    }
                });
            }

            // vertical lines
            for (int j = 0; j <= columns; j++) {
                // Vertical lines are as tall as all rows together and start at the full top mask,
                // while the horizontal ones start at half of it.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        activity.getResources().getDimensionPixelSize(2131166131), ReservationGrid.rowHeight * totalRows);
                lp.topMargin = topParam;
                // Vertical line j sits j column pitches from the left; every line after the first
                // moves left by half the spacing so it falls in the middle of the gap. Example:
                // width 100 and spacing 10 give 0 for j = 0 and 110 − 5 = 105 for j = 1. The first
                // line keeps margin 0 because 0 is not greater than the spacing.
                int leftMargin = (dateBtnWidth + dateBtnSpace) * j;
                lp.leftMargin = leftMargin;
                if (leftMargin > dateBtnSpace) {
                    lp.leftMargin = leftMargin - dateBtnSpace / 2;
                }
                final Button b = new Button(activity);
                b.setBackgroundColor(ThemeUtils.resolveColor(activity, 2130969184));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        grid.addView(b, lp);
                    }
                });
            }
        }
        // Posted after every line post, so the invalidate runs once the whole set has been added.
        // The row container's height is raised from its current value, so each call adds one more
        // line thickness.
        handler.post(new Runnable() {
            @Override
            public void run() {
                grid.invalidate();
                // make space for the bottom line
                activity.findViewById(2131297379).getLayoutParams().height += activity.getResources()
                        .getDimensionPixelSize(2131166131);
                activity.findViewById(2131297379).invalidate();
            }
        });
    }

    /**
     * Adds a text label in the grid for each label from EntryQuery.loadServiceLabels whose id is a
     * key in the row map, placed at that row's top offset. Ids missing from the map get no label.
     * rowHeight here is the caller's button height, not the static field.
     */
    private static void addServiceLabels(final Activity activity, final DatabaseHelper db, Handler handler, HashMap map,
            final RelativeLayout rows, int rowHeight) {
        // Reused buffer, emptied at the start of each pass so text never carries over from the
        // previous label.
        StringBuilder userLabLab = new StringBuilder();
        ArrayList<Pair<Long, String>> userLabelList = EntryQuery.loadServiceLabels(activity, db);
        for (Pair<Long, String> userLabel : userLabelList) {
            if (userLabLab.length() > 0) {
                userLabLab.delete(0, userLabLab.length());
            }
            int topPos = -1;
            // Keys are matched with Long.equals, so only an id boxed as a Long matches; the first
            // match gives both the top offset and the label text.
            Iterator<Long> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                Long key = iter.next();
                if (key.equals(userLabel.first)) {
                    topPos = (Integer) map.get(key);
                    userLabLab.append(userLabel.second);
                    break;
                }
            }
            // only rows that are shown in the grid get a label
            if (topPos != -1) {
                final RelativeLayout.LayoutParams userLabRp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The label is pushed down by 1.8 padding units and made that much shorter than
                // the row, so it fills the lower part. Example: row height 60 and padding 10 give
                // a label 42 px tall, 18 px below the row top.
                userLabRp.height = rowHeight - (int) (activity.getResources().getDimensionPixelSize(2131166107) * 1.8);
                userLabRp.topMargin = topPos + (int) (activity.getResources().getDimensionPixelSize(2131166107) * 1.8);
                userLabRp.bottomMargin = 0;
                final TextView userLabTV = new TextView(activity);
                ThemeUtils.applyTextStyle(activity, userLabTV, 2131952863);
                userLabTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                userLabTV.setSingleLine();
                userLabTV.setMaxLines(1);
                userLabTV.setTextColor(ThemeUtils.resolveColor(activity, 2130969906));
                userLabTV.setBackgroundColor(ThemeUtils.resolveColor(activity, 2130968752));
                userLabTV.setText(userLabLab.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rows.addView(userLabTV, userLabRp);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the date header. The wide date button gets the first visible date, and one
     * DateButton is added per column for consecutive days from year/month/day. Each button gets a
     * DateClickListener holding its own date plus the shared handler, database, settings and row
     * map, so a click re-centres the view on that day. month is zero-based, as it goes straight
     * into Calendar.set. All view changes go through the handler, clearing first.
     */
    static void drawDateButtons(final Activity activity, final DatabaseHelper db, SettingsDatabase settings, Handler handler,
            HashMap map, int year, int month, int day) {
        // Display scale from shared preferences, default 1.0. Widths are divided by it, so a
        // larger scale packs narrower columns; example: 100 px at 1.25 becomes 80 px.
        float activityScale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(2131886527), 1.0F);

        final LinearLayout mLinearLayout = (LinearLayout) activity.findViewById(2131296593);

        int dateBtnWidth = (int) (activity.getResources().getDimensionPixelSize(2131165833) / activityScale);
        int dateBtnSpace = (int) (activity.getResources().getDimensionPixelSize(2131165830) / activityScale);

        int columns = Integer.parseInt(settings.getSetting(activity.getString(2131886243)));

        // delete all first
        handler.post(new Runnable() {
            @Override
            public void run() {
                mLinearLayout.removeAllViews();
            }
        });

        // Today's fields are read before cal moves to the requested date; each column's isToday
        // test compares against them.
        Calendar cal = Calendar.getInstance();
        int todayYear = cal.get(Calendar.YEAR);
        int todayMonth = cal.get(Calendar.MONTH);
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The time is fixed at 00:00:01 so that each later one-day add lands on the start of the
        // following day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);

        // The short weekday name is cut to two letters, first upper case and second lower case; a
        // one-letter name is used whole. Example: a short name of 'MON' becomes 'Mo'. It is then
        // joined with day, short month and year for the wide header button.
        String fulldate = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
            fulldate = fulldate + String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();
        }
        final String fullDate = fulldate + " - " + String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) activity.findViewById(2131296591)).setText(fullDate);
            }
        });

        // cal moves forward one day at the end of each pass, so button j shows the start date plus
        // j days; Calendar.add carries over month and year ends.
        for (int j = 0; j < columns; j++) {
            String dayName = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0, 1).toUpperCase();
            if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
                dayName = dayName + String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();
            }

            boolean isToday = cal.get(Calendar.YEAR) == todayYear && cal.get(Calendar.MONTH) == todayMonth
                    && cal.get(Calendar.DAY_OF_MONTH) == todayDay;

            // Button text is day and short month, then the two-letter weekday on a second line,
            // which fits the two-line limit set below.
            String buttText = String.format(Locale.getDefault(), "%te %tb", cal, cal) + "\n" + dayName;

            final DateButton butt = new DateButton(activity, isToday);
            butt.setContentDescription("dateBtn" + j);
            butt.setTextAppearance(activity, 2131952863);
            butt.setText(buttText);
            butt.setMaxLines(2);
            butt.setGravity(Gravity.CENTER);
            butt.setPadding(0, activity.getResources().getDimensionPixelSize(2131165391), 0,
                    activity.getResources().getDimensionPixelSize(2131165391));
            // At scale 1 the text size is only cut to whole pixels; at any other scale it is
            // divided by 0.75 × scale. Example: 30 px at scale 2 becomes 30 / 1.5 = 20 px.
            if (activityScale == 1.0F) {
                butt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (butt.getTextSize() / activityScale));
            } else {
                butt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (butt.getTextSize() / (activityScale * 0.75)));
            }

            butt.setTextColor(ThemeUtils.resolveColor(activity, 2130969485));

            // Sundays get their own background
            if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
                butt.setBackgroundResource(ThemeUtils.resolveDrawable(activity, 2130968754));
            } else {
                butt.setBackgroundResource(ThemeUtils.resolveDrawable(activity, 2130968755));
            }
            // Today's button takes the other theme colour. resetButtonColors and highlightAt later
            // pick between these same two colours by the button's selected flag, not by isToday.
            if (isToday) {
                butt.setTextColor(ThemeUtils.resolveColor(activity, 2130969486));
            }

            // The date is copied into plain ints now because cal keeps moving; each listener has
            // to hold its own day.
            int yr = cal.get(Calendar.YEAR);
            int mon = cal.get(Calendar.MONTH);
            int d = cal.get(Calendar.DAY_OF_MONTH);
            butt.setOnClickListener(new DateClickListener(activity, yr, mon, d, handler, db, settings, map));

            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The right margin equals the spacing, so every column takes width + spacing, the same
            // pitch the grid lines and reservation buttons use.
            lp.setMargins(0, 0, dateBtnSpace, 0);
            lp.width = dateBtnWidth;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mLinearLayout.addView(butt, lp);
                    mLinearLayout.invalidate();
                }
            });

            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Starts a new BackgroundTask for the given date, first cancelling the previous one with
     * interruption if it is running. AsyncTask requires execute to be called on the main thread.
     */
    static void startDateLoad(Activity activity, DatabaseHelper db, SettingsDatabase settings, Handler handler, HashMap map,
            int year, int month, int day) {
        if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
        }
        loadTask = new BackgroundTask(3, activity, db, settings, handler, map, year, month, day);
        loadTask.execute();
    }

    /**
     * Draws each reservation in the visible range as an AppointmentButton in its service row, with
     * optional lock and tag icons and a text label, and sets up the grid's touch, scroll and
     * long-click listeners. The range starts at the given date and spans 'columns' days.
     * Horizontal position comes from the day column plus the elapsed fraction of that day, and
     * vertical position from the map built by buildServiceList. It returns at once when activity,
     * db, settings or handler is null.
     */
    public static void drawReservations(final Activity activity, final DatabaseHelper db, SettingsDatabase settings,
            final Handler handler, HashMap map, final int year, final int month, final int day) {
        if (activity == null || db == null || settings == null || handler == null) {
            return;
        }

        float activityScale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(2131886527), 1.0F);

        // Entire-day layout is chosen only when the stored mode equals the configured integer; any
        // other value falls back to half-day mode.
        ReservationMode showMode = Integer.parseInt(settings.getSetting(activity.getString(2131886244)))
                == activity.getResources().getInteger(2131361818)
                ? ReservationMode.RESERV_MODE_ENTIRE_DAY : ReservationMode.RESERV_MODE_FROM_HALF_DAY;

        int columns = Integer.parseInt(settings.getSetting(activity.getResources().getString(2131886243)));
        long startTimeVar = System.currentTimeMillis();
        long endTimeVar = System.currentTimeMillis();

        Resources resources = activity.getResources();
        int dateButtonColumnWidth = (int) (resources.getDimensionPixelSize(2131165833) / activityScale);
        int dateButtonSpaceWidth = (int) (resources.getDimensionPixelSize(2131165830) / activityScale);
        int labelWidth = (int) (resources.getDimensionPixelSize(2131165835) / activityScale);
        int horizontalMask = (int) (resources.getDimensionPixelSize(2131165834) / activityScale);
        int gridButtonHeight = activity.getResources().getDimensionPixelSize(2131165288);
        // Above scale 1 the row button height is divided by 0.7 × scale; at 1 or below the raw
        // dimension is used. Example: 70 px at scale 2 becomes 70 / 1.4 = 50 px. buildServiceList
        // applies the same rule, so row cells and reservation buttons match.
        if (activityScale > 1.0F) {
            gridButtonHeight = (int) (activity.getResources().getDimensionPixelSize(2131165288) / (activityScale * 0.7));
        }

        final RelativeLayout rows = (RelativeLayout) activity.findViewById(2131297379);
        final RelativeLayout dayBtnRows = (RelativeLayout) activity.findViewById(2131297185);

        // The map holds one entry per shown service row, so its size is the number of row bands
        // for the lines.
        drawGridLines(activity, db, handler, map.size(), activityScale);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = horizontalMask;
        lp.height = gridButtonHeight;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Only the count is used. An empty result, with null treated as empty, adds a blank spacer
        // in the row column and, further down, an EmptyPlaceholder in the grid.
        ContentValues[] resultAppts = new ApptLoader(activity, db).load();
        if (resultAppts == null) {
            resultAppts = new ContentValues[0];
        }
        if (resultAppts.length == 0) {
            final LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyLp.topMargin = horizontalMask;
            emptyLp.height = gridButtonHeight;
            emptyLp.width = labelWidth;
            final View view = new View(activity);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rows.addView(view, emptyLp);
                }
            });
        }

        // On touch-down the point is saved and highlightAt picks the row and date column under it;
        // on touch-up the date colours are restored. Returning false passes the event on to the
        // layout's own handling, which is what lets the long-click listener below fire.
        dayBtnRows.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = (int) motionEvent.getX();
                    touchDownY = (int) motionEvent.getY();
                    ReservationGrid.highlightAt(activity, (int) motionEvent.getX(), (int) motionEvent.getY());
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    resetButtonColors(activity);
                }
                return false;
            }
        });
        // scrolling removes the highlight like a touch-up
        activity.findViewById(2131297184).setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                resetButtonColors(activity);
            }
        });

        // Final copies so the long-click listener can capture the column width and spacing.
        final int dateBtnWidth = dateButtonColumnWidth;
        final int dateBtnSpace = dateButtonSpaceWidth;
        dayBtnRows.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // The day column is the saved touch-down x divided by the column pitch, using
                // integer division. Example: x = 250 with a 110 px pitch gives column 2, so the
                // menu opens for the first visible date plus two days. This depends on the touch
                // listener having stored touchDownX and selectedApptId for the same gesture.
                int clickedDay = touchDownX / (dateBtnWidth + dateBtnSpace);

                final Calendar clickedCal = Calendar.getInstance();
                clickedCal.set(Calendar.YEAR, year);
                clickedCal.set(Calendar.MONTH, month);
                clickedCal.set(Calendar.DAY_OF_MONTH, day);
                clickedCal.add(Calendar.DAY_OF_MONTH, clickedDay);

                // The row entry is looked up by the id highlightAt stored. No entry, or its flag
                // field equal to 1, means no menu; the listener returns false in every branch, so
                // the long click is reported as not consumed.
                final ContentValues entry = EntryQuery.getEntryById(ReservationGrid.selectedApptId, activity, db);
                if (entry == null) {
                    return false;
                }
                if (1 == entry.getAsInteger(activity.getString(2131886657)).intValue()) {
                    return false;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CsAppMl24Activity) activity).showDayMenuPopup(v, clickedCal.get(Calendar.YEAR),
                                clickedCal.get(Calendar.MONTH), clickedCal.get(Calendar.DAY_OF_MONTH),
                                ReservationGrid.selectedApptId, entry.getAsString(activity.getString(2131886661)));
                    }
                });
                return false;
            }
        });

        // Labels go into the same layout as the reservation buttons and are sized from the row
        // button height.
        addServiceLabels(activity, db, handler, map, dayBtnRows, gridButtonHeight);

        if (resultAppts.length == 0) {
            final EmptyPlaceholder temp = new EmptyPlaceholder(activity, -1L);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dayBtnRows.addView(temp);
                }
            });
        }

        Calendar startingCal = Calendar.getInstance();
        startingCal.set(Calendar.YEAR, year);
        startingCal.set(Calendar.MONTH, month);
        startingCal.set(Calendar.DAY_OF_MONTH, day);
        startingCal.set(Calendar.HOUR_OF_DAY, 0);
        startingCal.set(Calendar.MINUTE, 0);
        startingCal.set(Calendar.SECOND, 1);
        Calendar endingCal = Calendar.getInstance();
        endingCal.set(Calendar.YEAR, year);
        endingCal.set(Calendar.MONTH, month);
        endingCal.set(Calendar.DAY_OF_MONTH, day);
        endingCal = Calendar.getInstance();
        endingCal.set(Calendar.YEAR, year);
        endingCal.set(Calendar.MONTH, month);
        endingCal.set(Calendar.DAY_OF_MONTH, day);
        endingCal.add(Calendar.DAY_OF_MONTH, columns);

        new ContentValues();

        // start of the visible range
        startingCal.set(Calendar.YEAR, year);
        startingCal.set(Calendar.MONTH, month);
        startingCal.set(Calendar.DAY_OF_MONTH, day);
        startingCal.set(Calendar.HOUR_OF_DAY, 0);
        startingCal.set(Calendar.MINUTE, 0);
        startingCal.set(Calendar.SECOND, 1);
        // dateRangeStart is 00:00:01 on the first visible day. Reservation starts and the column
        // boundaries below are built at the same one-second offset, so none of them ever equals a
        // boundary exactly.
        final long dateRangeStart = startingCal.getTimeInMillis();

        // end of the visible range
        Calendar endingRangeRealCal = Calendar.getInstance();
        endingRangeRealCal.set(Calendar.YEAR, year);
        endingRangeRealCal.set(Calendar.MONTH, month);
        endingRangeRealCal.set(Calendar.DAY_OF_MONTH, day);
        endingRangeRealCal.set(Calendar.HOUR_OF_DAY, 0);
        endingRangeRealCal.set(Calendar.MINUTE, 0);
        startingCal.set(Calendar.SECOND, 1);
        // dateRangeEnd lies 'columns' days after the first visible day; anything that starts on or
        // before it can still reach into the range.
        endingRangeRealCal.add(Calendar.DATE, columns);
        final long dateRangeEnd = endingRangeRealCal.getTimeInMillis();

        Calendar rStartRealCal = Calendar.getInstance();
        Calendar rEndRealCal = Calendar.getInstance();
        Calendar rangeTimeline = Calendar.getInstance();

        // Only reservations for this range are requested; null becomes an empty list, so the loop
        // does nothing.
        ArrayList<EntryRow> availReservList = ReservationDb.loadInRange(activity, db, dateRangeStart, dateRangeEnd);
        if (availReservList == null) {
            availReservList = new ArrayList<EntryRow>();
        }

        // Label mode decides which text the reservation buttons show; the choice is made at the
        // end of the loop.
        int labMode = Integer.parseInt(settings.getSetting(activity.getString(2131886247)));
        // iconSpace is 1.5 icon sides cut to whole pixels, and iconOffset divides it by the scale.
        // Example: a 20 px icon at scale 1 gives 30 px of room before the label.
        float iconSpace = (int) (resources.getDimensionPixelSize(2131166110) * 1.5F);
        float iconOffset = iconSpace / activityScale;

        // Both maps are keyed by the reservation's service id: one gives a colour index, the other
        // the service name.
        HashMap mColorMap = ApptLookup.buildColorMap(activity, db);
        HashMap mServMap = ApptLookup.buildLabelMap(activity, db);

        // These are declared outside the loop, so they keep their values from one reservation to
        // the next. They change only when a contact is found or a colour index matches.
        String serviceName = "";
        String clientName = "";
        int colorIndex = -1;
        int buttIndex = 0;
        int buttCol = -1;
        int butPressedCol = -1;
        int butSurcolCenter = -1;
        int butDrawable = -1;
        for (EntryRow entryResult : availReservList) {
            // The start is built from the stored year, month and day, then set to 07:00:01 in
            // half-day mode or 01:00:01 in entire-day mode.
            rStartRealCal.set(Calendar.YEAR, entryResult.getValues().getAsInteger(resources.getString(2131886672)).intValue());
            rStartRealCal.set(Calendar.MONTH, entryResult.getValues().getAsInteger(resources.getString(2131886665)).intValue());
            rStartRealCal.set(Calendar.DAY_OF_MONTH, entryResult.getValues().getAsInteger(resources.getString(2131886663)).intValue());
            rStartRealCal.set(Calendar.HOUR_OF_DAY, 0);
            rStartRealCal.set(Calendar.MINUTE, 0);
            rStartRealCal.set(Calendar.SECOND, 1);

            if (showMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                rStartRealCal.set(Calendar.HOUR_OF_DAY, 7);
            } else {
                rStartRealCal.set(Calendar.HOUR_OF_DAY, 1);
            }

            long rStart = rStartRealCal.getTimeInMillis();
            // Duration is stored in whole days and turned into milliseconds; half-day mode adds
            // seven hours (25,200,000 ms). Example: 2 days from 07:00:01 on day D end at 14:00:01
            // on D + 2; in entire-day mode, from 01:00:01, they end at 01:00:01 on D + 2.
            long duration = entryResult.getValues().getAsInteger(resources.getString(2131886664)).intValue() * 86400000L;
            if (showMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                duration += 25200000L;
            }
            long rEnd = duration + rStart;

            // In half-day mode every reservation passes this test. In entire-day mode one is kept
            // only if its end minus three hours is not before the range start; the range test
            // further down still drops anything wholly outside.
            if (showMode != ReservationMode.RESERV_MODE_ENTIRE_DAY || rEnd - 10800000L >= dateRangeStart) {
                Long resrvUserServId = entryResult.getValues().getAsLong(resources.getString(2131886668));
                // Reservations whose service has no row in the map are skipped, as are stored
                // offsets outside 0 to 999000.
                if (!map.containsKey(resrvUserServId)) {
                    continue;
                }
                int rowTop = (Integer) map.get(resrvUserServId);
                if (rowTop < 0 || rowTop > 999000) {
                    continue;
                }
                rStartRealCal.setTimeInMillis(rStart);
                rEndRealCal.setTimeInMillis(rEnd);
                int dayOffset = (int) ((rStart - dateRangeStart) / 85680000L);

                final RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lpButton.height = gridButtonHeight;
                lpButton.topMargin = 0;
                lpButton.bottomMargin = 0;

                rangeTimeline.setTimeInMillis(dateRangeStart);
                rangeTimeline.set(Calendar.HOUR_OF_DAY, 0);
                rangeTimeline.set(Calendar.MINUTE, 0);
                rangeTimeline.set(Calendar.SECOND, 1);
                rangeTimeline.add(Calendar.DAY_OF_MONTH, dayOffset);
                rangeTimeline.getTimeInMillis();

                // A reservation is kept only if it overlaps the range: it ends at or after the
                // range start and begins at or before the range end.
                if (rEnd < dateRangeStart || rStart > dateRangeEnd) {
                    continue;
                }

                // which sides of the reservation are cut off by the visible range
                ButtonShape shape;
                // Example: a reservation starting two days before the first visible day and ending
                // inside the range is SQUARE_LEFT_CUT; one running past both ends is BOOTH_LR_CUT.
                if (rStart < dateRangeStart && rEnd > dateRangeEnd) {
                    shape = ButtonShape.BOOTH_LR_CUT;
                } else if (rStart < dateRangeStart) {
                    shape = ButtonShape.SQUARE_LEFT_CUT;
                } else if (rEnd > dateRangeEnd) {
                    shape = ButtonShape.SQUARE_RIGHT_CUT;
                } else {
                    shape = ButtonShape.SQUARE;
                }

                int startCol;
                int startOffset;
                // When the start is inside the range, the loop walks day by day from
                // dateRangeStart and stops at the column whose day strictly contains rStart; if
                // none matches, column 0 with a zero day start is used. The offset is the elapsed
                // fraction of that day times the button width. Example: a half-day start at
                // 07:00:01 on the third day with 100 px buttons gives column 2 and an offset of
                // 7/24 × 100 ≈ 29 px.
                if (shape != ButtonShape.SQUARE_LEFT_CUT && shape != ButtonShape.BOOTH_LR_CUT) {
                    rangeTimeline.setTimeInMillis(dateRangeStart);
                    long dayStart = 0L;
                    startCol = 0;
                    while (startCol < columns) {
                        long currentDayStart = rangeTimeline.getTimeInMillis();
                        rangeTimeline.add(Calendar.DAY_OF_MONTH, 1);
                        rangeTimeline.set(Calendar.HOUR_OF_DAY, 0);
                        rangeTimeline.set(Calendar.MINUTE, 0);
                        rangeTimeline.set(Calendar.SECOND, 1);
                        long nextDayStart = rangeTimeline.getTimeInMillis();
                        if (rStart > currentDayStart && rStart < nextDayStart) {
                            dayStart = currentDayStart;
                            break;
                        }
                        startCol++;
                    }
                    if (startCol >= columns) {
                        startCol = 0;
                        dayStart = 0L;
                    }
                    if (shape == ButtonShape.SQUARE || shape == ButtonShape.SQUARE_RIGHT_CUT) {
                        startOffset = (int) ((rStart - dayStart) / 8.64E07F * dateBtnWidth);
                    } else {
                        startOffset = 0;
                    }
                } else {
                    // A reservation that began before the range starts at the left edge with no
                    // offset.
                    startCol = 0;
                    startOffset = 0;
                }

                int colWidth = dateBtnWidth + dateBtnSpace;
                // The left edge is column × pitch + offset; example: column 2, pitch 110 and
                // offset 29 give 249 px. buttonLeft keeps this value for the right-cut width
                // below.
                int buttonLeft = lpButton.leftMargin = startCol * colWidth + startOffset;
                // When the end is inside the range, its column is found the same way, with column
                // 0 if none matches. The width runs from the left edge to that column plus the
                // elapsed fraction of its day, with one minute added to rEnd. Example: rEnd at
                // 14:00:01 in column 4, pitch 110, width 100 gives 440 + (14 h + 1 min)/24 h × 100
                // ≈ 498; minus the 249 px left edge leaves 249 px.
                if (shape != ButtonShape.SQUARE_RIGHT_CUT && shape != ButtonShape.BOOTH_LR_CUT) {
                    rangeTimeline.setTimeInMillis(dateRangeStart);
                    long endDayStart = 0L;
                    int endCol = 0;
                    while (endCol < columns) {
                        long currentDayStart = rangeTimeline.getTimeInMillis();
                        rangeTimeline.add(Calendar.DAY_OF_MONTH, 1);
                        rangeTimeline.set(Calendar.HOUR_OF_DAY, 0);
                        rangeTimeline.set(Calendar.MINUTE, 0);
                        rangeTimeline.set(Calendar.SECOND, 1);
                        long nextDayStart = rangeTimeline.getTimeInMillis();
                        if (rEnd > currentDayStart && rEnd < nextDayStart) {
                            endDayStart = currentDayStart;
                            break;
                        }
                        endCol++;
                    }
                    if (endCol >= columns) {
                        endCol = 0;
                    }
                    lpButton.width = endCol * colWidth + (shape != ButtonShape.SQUARE
                            && shape != ButtonShape.SQUARE_LEFT_CUT ? 0
                            : (int) ((rEnd + 60000L - endDayStart) / 8.64E07F * dateBtnWidth)) - lpButton.leftMargin;
                } else {
                    // An end past the range stretches the button to the right edge of the last
                    // column.
                    lpButton.width = columns * colWidth - buttonLeft;
                }

                // A reservation past both ends is drawn across the full grid width from x = 0,
                // whatever was computed above.
                if (shape == ButtonShape.BOOTH_LR_CUT) {
                    lpButton.leftMargin = 0;
                    lpButton.width = columns * colWidth;
                }
                // Entire-day buttons move left by the padding dimension, never past 0, and are
                // narrowed by a second dimension.
                if (showMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
                    if ((lpButton.leftMargin -= activity.getResources().getDimensionPixelSize(2131165391)) < 0) {
                        lpButton.leftMargin = 0;
                    }
                    lpButton.width -= activity.getResources().getDimensionPixelSize(2131165389);
                }

                // The client name is the first name field, a space and the second name field.
                // Colour index and service name come from the two maps through the service id, and
                // only when the contact exists.
                ContentValues contact = ContactRepository.loadContact(
                        entryResult.getValues().getAsLong(resources.getString(2131886671)), activity, db);
                if (contact != null) {
                    clientName = contact.getAsString(resources.getString(2131886741)) + " "
                            + contact.getAsString(resources.getString(2131886738));
                    colorIndex = (Integer) mColorMap.get(entryResult.getValues().getAsLong(resources.getString(2131886686)));
                    serviceName = (String) mServMap.get(entryResult.getValues().getAsLong(resources.getString(2131886686)));
                }

                // colors of the button depend on the color index of the service
                if (colorIndex == resources.getInteger(2131361829)) {
                    buttCol = ContextCompat.getColor(activity, 2131099789);
                    butPressedCol = ContextCompat.getColor(activity, 2131099790);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099788);
                    butDrawable = 2131231672;
                } else if (colorIndex == resources.getInteger(2131361830)) {
                    buttCol = ContextCompat.getColor(activity, 2131099792);
                    butPressedCol = ContextCompat.getColor(activity, 2131099793);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099791);
                    butDrawable = 2131231673;
                } else if (colorIndex == resources.getInteger(2131361831)) {
                    buttCol = ContextCompat.getColor(activity, 2131099795);
                    butPressedCol = ContextCompat.getColor(activity, 2131099796);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099794);
                    butDrawable = 2131231674;
                } else if (colorIndex == resources.getInteger(2131361832)) {
                    buttCol = ContextCompat.getColor(activity, 2131099798);
                    butPressedCol = ContextCompat.getColor(activity, 2131099799);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099797);
                    butDrawable = 2131231675;
                } else if (colorIndex == resources.getInteger(2131361833)) {
                    buttCol = ContextCompat.getColor(activity, 2131099801);
                    butPressedCol = ContextCompat.getColor(activity, 2131099802);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099800);
                    butDrawable = 2131231676;
                } else if (colorIndex == resources.getInteger(2131361834)) {
                    buttCol = ContextCompat.getColor(activity, 2131099804);
                    butPressedCol = ContextCompat.getColor(activity, 2131099805);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099803);
                    butDrawable = 2131231677;
                } else if (colorIndex == resources.getInteger(2131361835)) {
                    buttCol = ContextCompat.getColor(activity, 2131099807);
                    butPressedCol = ContextCompat.getColor(activity, 2131099808);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099806);
                    butDrawable = 2131231678;
                } else if (colorIndex == resources.getInteger(2131361836)) {
                    buttCol = ContextCompat.getColor(activity, 2131099810);
                    butPressedCol = ContextCompat.getColor(activity, 2131099811);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099809);
                    butDrawable = 2131231679;
                } else if (colorIndex == resources.getInteger(2131361837)) {
                    buttCol = ContextCompat.getColor(activity, 2131099813);
                    butPressedCol = ContextCompat.getColor(activity, 2131099814);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099812);
                    butDrawable = 2131231680;
                } else if (colorIndex == resources.getInteger(2131361823)) {
                    buttCol = ContextCompat.getColor(activity, 2131099771);
                    butPressedCol = ContextCompat.getColor(activity, 2131099772);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099770);
                    butDrawable = 2131231666;
                } else if (colorIndex == resources.getInteger(2131361824)) {
                    buttCol = ContextCompat.getColor(activity, 2131099774);
                    butPressedCol = ContextCompat.getColor(activity, 2131099775);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099773);
                    butDrawable = 2131231667;
                } else if (colorIndex == resources.getInteger(2131361825)) {
                    buttCol = ContextCompat.getColor(activity, 2131099777);
                    butPressedCol = ContextCompat.getColor(activity, 2131099778);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099776);
                    butDrawable = 2131231668;
                } else if (colorIndex == resources.getInteger(2131361826)) {
                    buttCol = ContextCompat.getColor(activity, 2131099780);
                    butPressedCol = ContextCompat.getColor(activity, 2131099781);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099779);
                    butDrawable = 2131231669;
                } else if (colorIndex == resources.getInteger(2131361827)) {
                    buttCol = ContextCompat.getColor(activity, 2131099783);
                    butPressedCol = ContextCompat.getColor(activity, 2131099784);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099782);
                    butDrawable = 2131231670;
                } else if (colorIndex == resources.getInteger(2131361828)) {
                    buttCol = ContextCompat.getColor(activity, 2131099786);
                    butPressedCol = ContextCompat.getColor(activity, 2131099787);
                    butSurcolCenter = ContextCompat.getColor(activity, 2131099785);
                    butDrawable = 2131231671;
                }

                // The button takes the colours and drawable picked above; if no index matched,
                // they keep the previous reservation's values, or -1 before any match. The content
                // description counts only the buttons actually drawn.
                final AppointmentButton reservButton = new AppointmentButton(activity, entryResult.getId(), showMode, shape,
                        lpButton.width, lpButton.height, activityScale, buttCol, butPressedCol, butSurcolCenter, butDrawable);
                reservButton.setContentDescription("viewApptBtn" + buttIndex);
                buttIndex++;
                // The top comes from the row map. The icons and the label below are placed
                // relative to this same top and left edge, so they must be computed after it.
                lpButton.topMargin = rowTop;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dayBtnRows.addView(reservButton, lpButton);
                    }
                });
                // A tap opens the detail panel for this reservation in grid mode, with cached set
                // to false.
                reservButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetails(activity, db, v, false);
                    }
                });
                reservButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((CsAppMl24Activity) activity).showAppointmentSimpleMenuPopup(v);
                        return false;
                    }
                });

                // lock icon
                if (entryResult.getValues().getAsInteger(resources.getString(2131886651)).intValue() > -1) {
                    // The lock icon is drawn when its field is above -1. Its side is the icon
                    // dimension, divided by 0.7 × scale above scale 1, and it sits two padding
                    // units below the button top. In half-day mode, unless the start is cut, it
                    // moves right by the button height; otherwise it moves right by the padding
                    // dimension.
                    int sides = resources.getDimensionPixelSize(2131166110);
                    final RelativeLayout.LayoutParams lpIco = new RelativeLayout.LayoutParams(sides, sides);
                    if (activityScale > 1.0F) {
                        float sizeScale = activityScale * 0.7F;
                        lpIco.width = (int) (resources.getDimensionPixelSize(2131166110) / sizeScale);
                        lpIco.height = (int) (resources.getDimensionPixelSize(2131166110) / sizeScale);
                    }
                    lpIco.topMargin = lpButton.topMargin + (int) (resources.getDimensionPixelSize(2131166107) * 2.0);
                    int leftMargin = lpButton.leftMargin;
                    if (showMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                        if (shape != ButtonShape.BOOTH_LR_CUT && shape != ButtonShape.SQUARE_LEFT_CUT) {
                            lpIco.leftMargin = leftMargin + lpButton.height;
                        } else {
                            lpIco.leftMargin = leftMargin + resources.getDimensionPixelSize(2131165391);
                        }
                    } else {
                        lpIco.leftMargin = leftMargin + resources.getDimensionPixelSize(2131165391);
                    }
                    lpIco.alignWithParent = false;
                    final ImageView servicePicture = new ImageView(activity);
                    servicePicture.setImageResource(2131230873);
                    servicePicture.setBackgroundColor(369098752);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dayBtnRows.addView(servicePicture, lpIco);
                        }
                    });
                }

                // tag icon
                if (entryResult.getValues().getAsInteger(resources.getString(2131886706)).intValue() > -1) {
                    // The tag icon is 0.7 of the lock icon's side and follows the same horizontal
                    // rule, plus half a padding unit. Example: a 20 px icon gives a 14 px tag.
                    int tagSide = (int) (resources.getDimensionPixelSize(2131166110) * 0.7F);
                    final RelativeLayout.LayoutParams lpTag = new RelativeLayout.LayoutParams(tagSide, tagSide);
                    if (activityScale > 1.0F) {
                        float sizeScale = activityScale * 0.7F;
                        lpTag.width = (int) (resources.getDimensionPixelSize(2131166110) * 0.7F / sizeScale);
                        lpTag.height = (int) (resources.getDimensionPixelSize(2131166110) * 0.7F / sizeScale);
                    }
                    double tagTop = resources.getDimensionPixelSize(2131166121);
                    double tagPadding = resources.getDimensionPixelSize(2131166107) * 1.0;
                    // Its top is the button top plus the tag-top dimension plus one padding unit
                    // divided by the scale.
                    lpTag.topMargin = lpButton.topMargin + (int) (tagTop + tagPadding / activityScale);
                    int tagLeft = lpButton.leftMargin + (int) (resources.getDimensionPixelSize(2131165391) * 0.5);
                    if (showMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                        if (shape != ButtonShape.BOOTH_LR_CUT && shape != ButtonShape.SQUARE_LEFT_CUT) {
                            lpTag.leftMargin = tagLeft + lpButton.height;
                        } else {
                            lpTag.leftMargin = tagLeft + resources.getDimensionPixelSize(2131165391);
                        }
                    } else {
                        lpTag.leftMargin = tagLeft + resources.getDimensionPixelSize(2131165391);
                    }
                    lpTag.alignWithParent = false;
                    final ImageView tagPicture = new ImageView(activity);
                    tagPicture.setImageResource(2131230870);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dayBtnRows.addView(tagPicture, lpTag);
                        }
                    });
                }

                // label on the button
                final TextView buttSpecText = new TextView(activity);
                // The label text size follows the date-button rule: unchanged at scale 1, divided
                // by 0.75 × scale otherwise.
                buttSpecText.setTextAppearance(activity, 2131952816);
                buttSpecText.setTextColor(Color.WHITE);
                buttSpecText.setSingleLine();
                if (activityScale == 1.0F) {
                    buttSpecText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (buttSpecText.getTextSize() / activityScale));
                } else {
                    buttSpecText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (int) (buttSpecText.getTextSize() / (0.75F * activityScale)));
                }
                final RelativeLayout.LayoutParams specRp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The label sits one padding unit plus a text-offset dimension below the button
                // top. That sum is divided by the scale at 1 and by 0.7 × scale at any other
                // scale.
                if (activityScale == 1.0F) {
                    specRp.topMargin = lpButton.topMargin + (int) ((resources.getDimensionPixelSize(2131166107)
                            + resources.getDimensionPixelSize(2131166111)) / activityScale);
                } else {
                    specRp.topMargin = lpButton.topMargin + (int) ((resources.getDimensionPixelSize(2131166107)
                            + resources.getDimensionPixelSize(2131166111)) / (0.7F * activityScale));
                }
                // The label starts from the same left position as the icons and is then moved
                // further right.
                int leftMargin = lpButton.leftMargin;
                if (showMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                    if (shape != ButtonShape.BOOTH_LR_CUT && shape != ButtonShape.SQUARE_LEFT_CUT) {
                        specRp.leftMargin = leftMargin + lpButton.height;
                    } else {
                        specRp.leftMargin = leftMargin + resources.getDimensionPixelSize(2131165391);
                    }
                } else {
                    specRp.leftMargin = leftMargin + resources.getDimensionPixelSize(2131165391);
                }
                specRp.alignWithParent = false;

                // move the label behind the icons
                if (entryResult.getValues().getAsInteger(resources.getString(2131886651)).intValue() <= -1
                        && entryResult.getValues().getAsInteger(resources.getString(2131886706)).intValue() <= -1) {
                    // With no icon the label moves only one more padding unit; with either icon
                    // the branches below add iconOffset, times 0.8 × scale when the scale is not
                    // 1.
                    specRp.leftMargin += resources.getDimensionPixelSize(2131165391);
                } else if (activityScale == 1.0F) {
                    specRp.leftMargin = (int) (specRp.leftMargin + iconOffset);
                } else {
                    specRp.leftMargin = (int) (specRp.leftMargin + activityScale * 0.8F * iconOffset);
                }

                // The label width starts at the button width and loses the icon room when any icon
                // shows. It then loses part of the button height by mode and shape. Example with a
                // 50 px button in entire-day mode: 25 px for SQUARE or BOOTH_LR_CUT, and 20 px (50
                // × 10 / 25) for one cut end. Half-day mode takes 100 px or 50 px instead.
                specRp.width = lpButton.width;
                if (entryResult.getValues().getAsInteger(resources.getString(2131886651)).intValue() > -1
                        || entryResult.getValues().getAsInteger(resources.getString(2131886706)).intValue() > -1) {
                    if (activityScale == 1.0F) {
                        specRp.width = (int) (specRp.width - iconOffset);
                    } else {
                        specRp.width = (int) (specRp.width - activityScale * 0.8F * iconOffset);
                    }
                }
                if (showMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
                    if (shape != ButtonShape.SQUARE_LEFT_CUT && shape != ButtonShape.SQUARE_RIGHT_CUT) {
                        specRp.width -= lpButton.height * 2;
                    } else {
                        specRp.width -= lpButton.height;
                    }
                } else if (shape != ButtonShape.SQUARE_LEFT_CUT && shape != ButtonShape.SQUARE_RIGHT_CUT) {
                    specRp.width -= lpButton.height * 10 / 20;
                } else {
                    specRp.width -= lpButton.height * 10 / 25;
                }
                // Any width under 10 px, negative results included, becomes 0.
                if (specRp.width < 0) {
                    specRp.width = 0;
                }
                if (specRp.width < 10) {
                    specRp.width = 0;
                }

                // In the first label mode the reservation's own text is used; when it is empty,
                // the client name is used, or the service name if that is empty too. In the second
                // mode the client name is used unless empty. Any other mode uses the service name.
                // Names are those from the last contact found.
                String buttSpecString;
                if (labMode == activity.getResources().getInteger(2131361815)) {
                    buttSpecString = entryResult.getValues().getAsString(resources.getString(2131886670));
                    if (buttSpecString.length() == 0) {
                        if (clientName.length() == 0) {
                            buttSpecString = serviceName;
                        } else {
                            buttSpecString = clientName;
                        }
                    }
                } else if (labMode != activity.getResources().getInteger(2131361814) || clientName.length() == 0) {
                    buttSpecString = serviceName;
                } else {
                    buttSpecString = clientName;
                }
                final String buttSpecStringFinal = buttSpecString;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        buttSpecText.setText(buttSpecStringFinal);
                        dayBtnRows.addView(buttSpecText, specRp);
                    }
                });
            }
        }

        // After the loop the grid is set to columns × pitch wide, matching the header and the
        // lines; the params object changes here and is applied again on the handler.
        final ViewGroup.LayoutParams lpt2 = dayBtnRows.getLayoutParams();
        lpt2.width = (dateBtnWidth + dateBtnSpace) * columns;
        handler.post(new Runnable() {
            @Override
            public void run() {
                dayBtnRows.setLayoutParams(lpt2);
            }
        });
    }

    /**
     * Fills the service column with one ResourceCellView per entry whose flag field is not 0, and
     * returns a map from entry id to that row's top offset in pixels. Rows step by half a padding
     * unit plus the row button height. Unlike the other builders it adds views directly, so it has
     * to run on the thread that owns them; only the final card sizing is posted. A null entry list
     * returns an empty map and leaves rowHeight as it was.
     */
    public static HashMap buildServiceList(final Activity activity, final DatabaseHelper db, SettingsDatabase settings,
            Handler handler) {
        float activityScale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(2131886527), 1.0F);
        HashMap serviceRowIds = new HashMap();
        final RelativeLayout servRows = (RelativeLayout) activity.findViewById(2131297379);
        int gridButtonHeight = activity.getResources().getDimensionPixelSize(2131165288);
        if (activityScale > 1.0F) {
            gridButtonHeight = (int) (activity.getResources().getDimensionPixelSize(2131165288) / (activityScale * 0.7));
        }
        servRows.removeAllViews();
        ArrayList<EntryRow> entryList = EntryQuery.loadEntryRows(activity, db);
        if (entryList == null) {
            return serviceRowIds;
        }
        // Reset to -1 so the loop can record the step between the first two rows.
        rowHeight = -1;
        int top = 0;
        int rowNumber = 0;
        int maxButtonTextWidth = 0;
        int top2 = 0;
        for (final EntryRow entryResult : entryList) {
            if (entryResult.getValues().getAsInteger(activity.getString(2131886653)).intValue() == 0) {
                continue;
            }
            // Each kept entry maps to its current top. Example: button height 60 and padding 8
            // give tops 0, 64, 128, and rowHeight becomes 64 when the second row is added. Skipped
            // entries take no space, because the continue comes before top advances.
            serviceRowIds.put(entryResult.getId(), new Integer(top));
            if (rowNumber > 0 && ReservationGrid.rowHeight == -1) {
                ReservationGrid.rowHeight = top - top2;
            }

            // The cell is half a padding unit shorter than the button height, which leaves that
            // gap between rows.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    gridButtonHeight - (int) (activity.getResources().getDimensionPixelSize(2131166107) * 0.5F));
            lp.topMargin = top;
            int nextTop = activity.getResources().getDimensionPixelSize(2131166107) / 2 + gridButtonHeight + top;

            if (entryResult.getValues().getAsInteger(activity.getResources().getString(2131886653)).intValue() == 0) {
                top2 = top;
            } else {
                final ResourceCellView servNameBt = new ResourceCellView(activity, entryResult.getId());
                servNameBt.setTextAppearance(activity, 2131952816);
                servNameBt.setMinEms(3);
                // When the second flag field is 0, the cell shows the entry name in the entry's
                // colours. A stored background of -1 selects a drawable with white text; any other
                // value is used directly with the stored text colour. Otherwise the cell has no
                // text and a fixed background.
                if (entryResult.getValues().getAsInteger(activity.getString(2131886657)).intValue() == 0) {
                    if (-1 == entryResult.getValues().getAsInteger(activity.getString(2131886655)).intValue()) {
                        servNameBt.setBackgroundResource(2131231662);
                        servNameBt.setTextColor(Color.WHITE);
                    } else {
                        servNameBt.setBackgroundColor(entryResult.getValues().getAsInteger(activity.getString(2131886655)));
                        servNameBt.setTextColor(entryResult.getValues().getAsInteger(activity.getString(2131886662)).intValue());
                    }
                    servNameBt.setText("" + entryResult.getValues().getAsString(activity.getResources().getString(2131886661)));
                } else {
                    servNameBt.setBackgroundColor(1122867);
                }

                servNameBt.setContentDescription("srvcBtn" + rowNumber);
                servNameBt.setSingleLine();
                servNameBt.setGravity(Gravity.CENTER);
                servNameBt.setPadding(activity.getResources().getDimensionPixelSize(2131165422), 0,
                        activity.getResources().getDimensionPixelSize(2131165422), 0);
                // Same text-size rule as the date buttons: unchanged at scale 1, divided by 0.75 ×
                // scale otherwise.
                if (activityScale == 1.0F) {
                    servNameBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (servNameBt.getTextSize() / activityScale));
                } else {
                    servNameBt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            (int) (servNameBt.getTextSize() / (0.75F * activityScale)));
                }
                // A tap on a service cell fills the detail panel with that entry's name,
                // description and note, hides the reservation-only fields and the totals table,
                // and opens the panel. Nothing happens when the flag field is 1 in the row read
                // while building this column.
                servNameBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ResourceCellView b = (ResourceCellView) v;
                        ContentValues entry = EntryQuery.getEntryById(b.entryId, activity, db);
                        if (1 == entryResult.getValues().getAsInteger(activity.getString(2131886657)).intValue()) {
                            return;
                        }

                        String nameTempLang = entry.getAsString(activity.getResources().getString(2131886661));
                        String descriptTempLang = entry.getAsString(activity.getResources().getString(2131886660));
                        String entryNote = ItemQuery.getItemNote(b.entryId, activity, db);

                        ((TextView) activity.findViewById(2131296736)).setText(nameTempLang);
                        ((TextView) activity.findViewById(2131296730)).setText("");
                        ((TextView) activity.findViewById(2131296730)).setVisibility(View.GONE);

                        int bgColor = entry.getAsInteger(activity.getString(2131886655));
                        int apptTextColorFont = entry.getAsInteger(activity.getString(2131886662));
                        // A background of -1 uses the drawable and forces the text to white, as it
                        // does for the cell itself.
                        if (bgColor == -1) {
                            activity.findViewById(2131296727).setBackgroundResource(2131231662);
                            apptTextColorFont = Color.WHITE;
                        } else {
                            activity.findViewById(2131296727).setBackgroundColor(bgColor);
                        }
                        ((TextView) activity.findViewById(2131296736)).setTextColor(apptTextColorFont);
                        ((TextView) activity.findViewById(2131296742)).setText("");
                        ((TextView) activity.findViewById(2131296742)).setVisibility(View.GONE);

                        ((TextView) activity.findViewById(2131296729)).setText(descriptTempLang);
                        ((TextView) activity.findViewById(2131296755)).setText(entryNote);
                        ((TextView) activity.findViewById(2131296756)).setText("");

                        activity.findViewById(2131296932).setVisibility(View.VISIBLE);
                        activity.findViewById(2131297111).setVisibility(View.GONE);
                        ((TextView) activity.findViewById(2131296753)).setVisibility(View.GONE);
                        ((TextView) activity.findViewById(2131296743)).setText("");
                        ((TextView) activity.findViewById(2131296743)).setVisibility(View.GONE);

                        showDetailPanel(activity);
                    }
                });

                // Each cell is added and measured right away without limits, so the widest text is
                // known for the equal-width pass below.
                servRows.addView(servNameBt, lp);
                ViewGroup.LayoutParams servNameLp = servNameBt.getLayoutParams();
                servNameBt.measure(View.MeasureSpec.makeMeasureSpec(servNameLp.width, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(servNameLp.height, View.MeasureSpec.UNSPECIFIED));
                if (maxButtonTextWidth < servNameBt.getMeasuredWidth()) {
                    maxButtonTextWidth = servNameBt.getMeasuredWidth();
                }

                rowNumber++;
                top2 = top;
            }
            top = nextTop;
        }
        if (ReservationGrid.rowHeight == -1) {
            ReservationGrid.rowHeight = activity.getResources().getDimensionPixelSize(2131166107) / 2 + gridButtonHeight;
        }
        // Measuring the whole column gives its height, which becomes the grid's minimum height, so
        // the grid is never shorter than the service list.
        ViewGroup.LayoutParams servRowsLp = servRows.getLayoutParams();
        servRows.measure(View.MeasureSpec.makeMeasureSpec(servRowsLp.width, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(servRowsLp.height, View.MeasureSpec.UNSPECIFIED));
        ((RelativeLayout) activity.findViewById(2131297185)).setMinimumHeight(servRows.getMeasuredHeight());

        // give all service buttons the same width
        for (int i = 0; i < servRows.getChildCount(); i++) {
            if (servRows.getChildAt(i) instanceof Button) {
                ((Button) servRows.getChildAt(i)).setMinWidth(maxButtonTextWidth);
            }
        }
        // Card padding uses the row-height scale rule: divided by 0.7 × scale above 1, raw
        // otherwise.
        int listCardPad = activity.getResources().getDimensionPixelSize(2131165303);
        final int listCardPadFinal = activityScale > 1.0F
                ? (int) (activity.getResources().getDimensionPixelSize(2131165303) / (activityScale * 0.7F))
                : listCardPad;
        final int rowNumberFin = serviceRowIds.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                View cachedView = activity.findViewById(2131296772);
                cachedView.setPadding(listCardPadFinal, listCardPadFinal, listCardPadFinal, listCardPadFinal);
                // With no rows, the card is two width units minus the padding dimension wide;
                // otherwise it matches the measured service column minus the same padding.
                if (rowNumberFin == 0) {
                    activity.findViewById(2131296772).getLayoutParams().width = activity.getResources()
                            .getDimensionPixelSize(2131165412) * 2 - activity.getResources().getDimensionPixelSize(2131165391);
                    servRows.getLayoutParams().width = activity.getResources().getDimensionPixelSize(2131165412) * 2;
                } else {
                    activity.findViewById(2131296772).getLayoutParams().width = servRows.getMeasuredWidth()
                            - activity.getResources().getDimensionPixelSize(2131165391);
                }
                activity.findViewById(2131296772).invalidate();
            }
        });
        return serviceRowIds;
    }

    /**
     * Refills the cached-reservation strip with one CachedApptButton per record from
     * ReservationDb.findInRange for the configured query. Buttons are labelled by the label mode
     * and get a background drawable looked up by service id. A tap marks the button as the only
     * selected one and opens its details in cached mode; a long press opens the cached-reservation
     * menu. A null result leaves the strip as cleared by the first post.
     */
    public static void drawCachedAppointments(final Activity activity, final DatabaseHelper db, SettingsDatabase settings,
            Handler handler) {
        Resources devResur = activity.getResources();
        final LinearLayout scrollView = (LinearLayout) activity.findViewById(2131296504);
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.removeAllViews();
            }
        });

        ArrayList<EntryRow> resultList = ReservationDb.findInRange(-9999L, -9999L, activity, db, -1L, -1L,
                activity.getResources().getInteger(2131361794));
        if (resultList == null) {
            return;
        }

        // Each button is 0.6 of one width dimension wide and one row button height tall, with 5 px
        // side margins.
        final LinearLayout.LayoutParams layoutCont = new LinearLayout.LayoutParams(
                (int) (activity.getResources().getDimensionPixelSize(2131165289) * 0.6F),
                activity.getResources().getDimensionPixelSize(2131165288));
        layoutCont.leftMargin = 5;
        layoutCont.rightMargin = 5;

        int showMode = Integer.parseInt(settings.getSetting(activity.getString(2131886247)));
        HashMap mServMap = ApptLookup.buildBackgroundMap(activity, db);
        String serviceName = "";
        int iOrders = 0;
        String clientName = "";
        for (EntryRow resultApps : resultList) {
            final CachedApptButton reservButton = new CachedApptButton(activity, resultApps.getId());
            ContentValues resultClient = ContactRepository.findContact(
                    resultApps.getValues().getAsLong(devResur.getString(2131886671)), activity, db);
            if (resultClient != null) {
                clientName = resultClient.getAsString(devResur.getString(2131886741)) + " "
                        + resultClient.getAsString(devResur.getString(2131886738));
                ContentValues resultUser = ApptLookup.findApptInfo(
                        resultClient.getAsLong(devResur.getString(2131886736)), activity, db);
                if (resultUser != null) {
                    serviceName = resultUser.getAsString(devResur.getString(2131886701));
                }
            }
            // The first label mode shows the reservation's text, the second the client name, and
            // any other the service name. Client and service names carry over from earlier records
            // when no contact or service info is found.
            String labelText = showMode == activity.getResources().getInteger(2131361815)
                    ? resultApps.getValues().getAsString(devResur.getString(2131886670))
                    : showMode == activity.getResources().getInteger(2131361814) ? clientName : serviceName;

            reservButton.setTextAppearance(activity, 2131952822);
            reservButton.setBackgroundResource((Integer) mServMap.get(
                    resultApps.getValues().getAsLong(devResur.getString(2131886686))));
            reservButton.setContentDescription("cacheApptBtn" + iOrders);
            reservButton.setPadding(activity.getResources().getDimensionPixelSize(2131165299), 1,
                    activity.getResources().getDimensionPixelSize(2131165299), 1);
            reservButton.setMaxLines(1);
            reservButton.setSingleLine();
            reservButton.setEllipsize(TextUtils.TruncateAt.END);
            final String finalString = labelText;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reservButton.setText(finalString);
                    scrollView.addView(reservButton, layoutCont);
                }
            });

            // Every child is reset first; all are CachedApptButtons, because the strip is cleared
            // before this method adds its buttons. Then the tapped button turns yellow and is
            // marked selected.
            reservButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // deselect all cached buttons
                    for (int i = 0; i < scrollView.getChildCount(); i++) {
                        ((CachedApptButton) scrollView.getChildAt(i)).setTextColor(-1251846);
                        ((CachedApptButton) scrollView.getChildAt(i)).selected = false;
                    }
                    CachedApptButton apptButton = (CachedApptButton) v;
                    apptButton.setTextColor(Color.YELLOW);
                    apptButton.selected = true;
                    showDetails(activity, db, v, true);
                }
            });

            reservButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((CsAppMl24Activity) activity).showCachedReservationMenuPopup(v);
                    return false;
                }
            });

            iOrders++;
        }
    }

    /**
     * Restores each date button's text colour after a touch-up or a grid scroll: the selected
     * colour when its selected flag is set, the normal colour otherwise. Only DateButton children
     * of the header change.
     */
    static void resetButtonColors(Activity activity) {
        ViewGroup dayBtnRows = (RelativeLayout) activity.findViewById(2131297379);
        for (int i = 0; i < dayBtnRows.getChildCount(); i++) {
            if (dayBtnRows.getChildAt(i) != null) {
                boolean isServiceCell = dayBtnRows.getChildAt(i) instanceof ResourceCellView;
            }
        }
        ViewGroup dateButtons = (LinearLayout) activity.findViewById(2131296593);
        for (int i = 0; i < dateButtons.getChildCount(); i++) {
            if (dateButtons.getChildAt(i) instanceof DateButton) {
                if (((DateButton) dateButtons.getChildAt(i)).selected) {
                    ((DateButton) dateButtons.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, 2130969486));
                } else {
                    ((DateButton) dateButtons.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, 2130969485));
                }
            }
        }
    }

    /**
     * Hides the slide-in panel, records the service row under y in selectedApptId, and gives the
     * date button whose span contains x the highlight colour while restoring the others. Bounds
     * are strict, so a touch exactly on an edge, or in the gap between date buttons, matches
     * nothing. The grid touch point is compared with child positions in the header and the service
     * column, so this relies on all three using the same column pitch and row tops.
     */
    static void highlightAt(Activity activity, int x, int y) {
        new SlideAnimator().hideIfVisible(activity);
        // remember the service row under the touch point
        ViewGroup dayBtnRows = (RelativeLayout) activity.findViewById(2131297379);
        // If several rows match, the last in child order wins; if none does, selectedApptId keeps
        // its previous value.
        for (int i = 0; i < dayBtnRows.getChildCount(); i++) {
            if (dayBtnRows.getChildAt(i) != null && dayBtnRows.getChildAt(i) instanceof ResourceCellView
                    && y > ((ResourceCellView) dayBtnRows.getChildAt(i)).getTop()
                    && y < ((ResourceCellView) dayBtnRows.getChildAt(i)).getBottom()) {
                ReservationGrid.selectedApptId = ((ResourceCellView) dayBtnRows.getChildAt(i)).entryId;
            }
        }

        // highlight the date column under the touch point
        ViewGroup dateButtons = (LinearLayout) activity.findViewById(2131296593);
        for (int i = 0; i < dateButtons.getChildCount(); i++) {
            if (dateButtons.getChildAt(i) instanceof DateButton) {
                if (x > ((DateButton) dateButtons.getChildAt(i)).getLeft()
                        && x < ((DateButton) dateButtons.getChildAt(i)).getRight()) {
                    ((DateButton) dateButtons.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, 2130969484));
                } else if (((DateButton) dateButtons.getChildAt(i)).selected) {
                    ((DateButton) dateButtons.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, 2130969486));
                } else {
                    ((DateButton) dateButtons.getChildAt(i)).setTextColor(ThemeUtils.resolveColor(activity, 2130969485));
                }
            }
        }
    }

    /**
     * Redraws the header for the given date and starts a background load for it. It does nothing
     * when activity, db, settings or the row map is null. The header work is only queued on the
     * handler, while startDateLoad runs at once.
     */
    public static void refreshDateView(Activity activity, DatabaseHelper db, SettingsDatabase settings, Handler handler,
            int year, int month, int day, HashMap itemRows) {
        if (activity == null || db == null || settings == null || itemRows == null) {
            return;
        }

        new SlideAnimator().hideIfVisible(activity);
        activity.findViewById(2131296937).setVisibility(View.VISIBLE);

        drawDateButtons(activity, db, settings, handler, itemRows, year, month, day);
        startDateLoad(activity, db, settings, handler, itemRows, year, month, day);
    }

    /**
     * Fills the detail panel for a reservation button and slides it in. The id comes from an
     * AppointmentButton or a CachedApptButton; any other view gives -1. It stops early when no
     * record exists or its contact is not found. cached picks the text colours used for strip
     * buttons.
     */
    public static void showDetails(Activity activity, DatabaseHelper db, View v, boolean cached) {
        long resId;
        if (v instanceof AppointmentButton) {
            resId = ((AppointmentButton) v).appointmentId;
        } else if (v instanceof CachedApptButton) {
            resId = ((CachedApptButton) v).reservationId;
        } else {
            resId = -1L;
        }

        ContentValues resResults = ReservationDb.getRecordValues(resId, activity, db);
        if (resResults == null) {
            return;
        }

        if (ContactRepository.findContact(resResults.getAsLong(activity.getString(2131886671)), activity, db) == null) {
            return;
        }

        TextView fullDateDescription = (TextView) activity.findViewById(2131296742);
        fullDateDescription.setVisibility(View.VISIBLE);
        fullDateDescription.setText(ReservationDb.buildSummary(resId, activity, db));

        ArrayList<ApptDetailLine> detailsList = ReservationDb.loadGroupedEntries(resId, activity, db);
        String details = "";
        // Lines are joined with newlines. Kind -1 gets '*  ', kind 2 is indented and put in
        // parentheses, and any other kind gets '-  '; each line then ends with ' / ' and its
        // value. Example: kinds -1 and 2 with texts A and B and values 5 and 3 give '*  A / 5' and
        // '   ( B ) / 3'.
        for (int i = 0; i < detailsList.size(); i++) {
            if (!details.isEmpty()) {
                details = details + "\n";
            }
            if (detailsList.get(i).getKind() == -1) {
                details = details + "*  " + detailsList.get(i).getText();
            } else if (detailsList.get(i).getKind() != 2) {
                details = details + "-  " + detailsList.get(i).getText();
            } else {
                details = details + "   ( " + detailsList.get(i).getText() + " )";
            }
            details = details + " / " + detailsList.get(i).getValue();
        }
        ((TextView) activity.findViewById(2131296729)).setText(details);

        // The totals table is hidden and its four fields cleared only when all three amounts are
        // exactly 0.0; any non-zero amount fills the table and shows it.
        if (resResults.getAsDouble(activity.getString(2131886690)).doubleValue() == 0.0
                && resResults.getAsDouble(activity.getString(2131886687)).doubleValue() == 0.0
                && resResults.getAsDouble(activity.getString(2131886688)).doubleValue() == 0.0) {
            int[] invoiceFields = {2131297472, 2131297094, 2131297097, 2131297095};
            for (int i = 0; i < 4; i++) {
                ((TextView) activity.findViewById(invoiceFields[i])).setText("");
            }
            activity.findViewById(2131297111).setVisibility(View.GONE);
        } else {
            TableLayout table = (TableLayout) activity.findViewById(2131297111);
            new TotalsTableFiller().fillTotals(table,
                    resResults.getAsString(activity.getString(2131886691)),
                    resResults.getAsDouble(activity.getString(2131886690)),
                    resResults.getAsDouble(activity.getString(2131886689)),
                    resResults.getAsDouble(activity.getString(2131886687)),
                    resResults.getAsDouble(activity.getString(2131886688)));
            activity.findViewById(2131297111).setVisibility(View.VISIBLE);
        }

        String resNotes = ReservationDb.buildNotes(resId, resResults.getAsString(activity.getString(2131886696)), activity, db);
        // Notes are shown only when both the stored note field and the built text are non-empty;
        // otherwise the view is hidden.
        if (!resResults.getAsString(activity.getString(2131886696)).isEmpty() && !resNotes.isEmpty()) {
            ((TextView) activity.findViewById(2131296753)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(2131296753)).setText(resNotes);
        } else {
            ((TextView) activity.findViewById(2131296753)).setVisibility(View.GONE);
        }

        ((TextView) activity.findViewById(2131296755)).setText(resResults.getAsString(activity.getString(2131886666)));
        ((TextView) activity.findViewById(2131296756)).setText(resResults.getAsString(activity.getString(2131886694)));

        ContentValues servResults = ApptLookup.findApptInfo(resResults.getAsLong(activity.getString(2131886686)), activity, db);
        if (servResults != null) {
            int background = ApptLookup.getStatusDrawable(activity,
                    servResults.getAsInteger(activity.getResources().getString(2131886698)));
            ((LinearLayout) activity.findViewById(2131296727)).setBackgroundResource(background);
        }

        // The duration is read by casting the raw value to Integer. The header repeats the
        // two-letter weekday rule from drawDateButtons, then day and short month on a second line.
        int dayDuration = (Integer) resResults.get(activity.getString(2131886664));
        Calendar startedCal = Calendar.getInstance();
        startedCal.set(Calendar.HOUR_OF_DAY, 0);
        startedCal.set(Calendar.MINUTE, 0);
        startedCal.set(Calendar.YEAR, resResults.getAsInteger(activity.getString(2131886672)).intValue());
        startedCal.set(Calendar.MONTH, resResults.getAsInteger(activity.getString(2131886665)).intValue());
        startedCal.set(Calendar.DAY_OF_MONTH, resResults.getAsInteger(activity.getString(2131886663)).intValue());

        // short weekday name followed by the date
        String buttSpecStringFinal2 = String.format(Locale.getDefault(), "%ta", startedCal, startedCal)
                .substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", startedCal, startedCal).length() > 1) {
            buttSpecStringFinal2 = buttSpecStringFinal2
                    + String.format(Locale.getDefault(), "%ta", startedCal, startedCal).substring(1, 2).toLowerCase();
        }
        buttSpecStringFinal2 = buttSpecStringFinal2 + "\n"
                + String.format(Locale.getDefault(), "%te %tb", startedCal, startedCal);

        String durationString = DateFormatUtil.formatDuration(activity,
                resResults.getAsInteger(activity.getString(2131886664)));

        ContentValues entryResult = EntryQuery.getEntryById(resResults.getAsLong(activity.getString(2131886668)), activity, db);
        if (entryResult != null) {
            if (entryResult.size() > 0) {
                String entryDescription = entryResult.getAsString(activity.getString(2131886660));
                // Descriptions longer than 150 characters are cut to the first 150 and end with '
                // ...'; example: 200 characters become 150 plus that marker.
                if (!entryDescription.isEmpty() && entryDescription.length() > 150) {
                    entryDescription = entryDescription.substring(0, 150) + " ...";
                }
                ((TextView) activity.findViewById(2131296743)).setText(
                        entryResult.getAsString(activity.getString(2131886661)) + "  /  " + entryDescription);
                ((TextView) activity.findViewById(2131296743)).setVisibility(View.VISIBLE);
            }
        }

        // Strip buttons and grid buttons differ only in these text colours; the header text is the
        // same in both.
        if (cached) {
            ((TextView) activity.findViewById(2131296743)).setTextColor(ThemeUtils.resolveColor(activity, 2130969907));
            ((TextView) activity.findViewById(2131296736)).setText(buttSpecStringFinal2);
            ((TextView) activity.findViewById(2131296736)).setTextColor(-983296);
        } else {
            ((TextView) activity.findViewById(2131296743)).setTextColor(ThemeUtils.resolveColor(activity, 2130969906));
            ((TextView) activity.findViewById(2131296736)).setText(buttSpecStringFinal2);
            ((TextView) activity.findViewById(2131296736)).setTextColor(Color.WHITE);
        }
        ((TextView) activity.findViewById(2131296730)).setText(durationString);
        ((TextView) activity.findViewById(2131296730)).setTypeface(null, Typeface.BOLD);
        ((TextView) activity.findViewById(2131296730)).setVisibility(View.VISIBLE);
        showDetailPanel(activity);
    }

    /**
     * Gives the detail panel a fixed height from a dimension, makes it visible, and starts the
     * slide-in animation on its inner layout. Both the service-cell tap and showDetails end here
     * after filling the fields.
     */
    public static void showDetailPanel(Activity activity) {
        ViewGroup.LayoutParams linearParam = ((LinearLayout) activity.findViewById(2131296932)).getLayoutParams();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        linearParam.height = activity.getResources().getDimensionPixelSize(2131165297);
        ((LinearLayout) activity.findViewById(2131296932)).setLayoutParams(linearParam);
        ((LinearLayout) activity.findViewById(2131296932)).setLayoutParams(linearParam);
        ((LinearLayout) activity.findViewById(2131296932)).invalidate();

        activity.findViewById(2131296932).setVisibility(View.VISIBLE);

        // slide the panel in
        ((LinearLayout) activity.findViewById(2131296933))
                .startAnimation(AnimationUtils.loadAnimation(activity, 2130771982));
    }
}
