/*
 * Loads the reservations that fall in a date range, builds one pair of rows of views for each, and
 * attaches them to the activity through a Handler. It also stores the two range bounds in
 * SharedPreferences and runs the checkbox column used for select-all, counting and deleting.
 * showReservations first posts a clear of the list_opts and shl containers. For each reservation
 * it keeps, it then posts a checkbox row into list_opts and a detail row into shl, so rows at the
 * same position in the two containers belong to the same reservation. The static lastItemWidth is
 * reset on each call and stays -1 when no row was built, which hides the header.
 */
package gmin.app.reservations.pht.free;

import display.DisplayUtils;

import app.ui.ApptLookup;
import app.ui.ThemeUtils;
import app.ui.ContactRepository;
import app.ui.EntryQuery;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.SettingsDatabase;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public abstract class ReservationListHelper {
    /**
     * Measured width of the most recent item checkbox, in pixels, used to size detail rows; -1
     * means the current showReservations call has built no row yet.
     */
    private static int lastItemWidth = -1;

    /**
     * Renders day of month, abbreviated month name and full year in the default locale;
     * showReservations uses the same pattern for its date header.
     */
    public static String formatDate(Context context, Calendar calendar) {
        return String.format(Locale.getDefault(), "%te %tb %tY", calendar,
                calendar, calendar);

    }

    /**
     * Returns a single-line excerpt of string of at most length characters (plus ellipses) around
     * the first case-insensitive match of queryString, and when doIt is set, colours every match
     * in the excerpt.
     */
    private static SpannableString highlightMatches(Context c, String string, String queryString, int length, boolean doIt) {

        string = string.replace("\n", " ");

        // If the first match starts beyond half the allowed length, the excerpt starts half a
        // length before it. Example: length 35, match at index 40: 40 > 17, so the text becomes
        // "..." + substring(23) and the match now sits at index 20. No match gives -1, so no cut
        // is made.
        if (string.toLowerCase().indexOf(queryString.toLowerCase()) > length / 2) {
            string = "..." + string.substring(string.toLowerCase().indexOf(queryString.toLowerCase()) - length / 2);
        }
        // Caps the excerpt at length characters, so a long text always ends in "..." even after
        // the leading cut.
        if (string.length() > length) {
            string = string.substring(0, length) + "...";
        }

        SpannableString spanStringString = new SpannableString(string);
        if (!doIt) return spanStringString;

        // Queries shorter than two non-blank characters are shown without highlighting, which
        // avoids colouring every single letter.
        if (queryString.trim().length() < 2) {
            return spanStringString;
        }

        int highlightColor = ThemeUtils.resolveColor(c, R.attr.gpuz_active);
        // Theme indices of 4 and above take the highlight colour from a different attribute.
        if (ThemeUtils.getThemeIndex(c) >= 4)
            highlightColor = ThemeUtils.resolveColor(c, R.attr.gpuz_lyt_bgrA);

        // Scans for every case-insensitive occurrence; each match gets a translucent background
        // span plus a foreground colour span of the query's length.
        for (int i = 0; i < string.length(); ) {
            int found = string.toLowerCase().indexOf(queryString.toLowerCase(), i);
            if (found >= 0) {
                // Restarting at found + 1 rather than past the whole match also marks overlapping
                // occurrences, such as both hits of "aa" in "aaa".
                i = found + 1;
                BackgroundColorSpan backSpan = new BackgroundColorSpan(0x33BBBBBB);
                spanStringString.setSpan(backSpan, found, found + queryString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan foreSpan = new ForegroundColorSpan(highlightColor);
                spanStringString.setSpan(foreSpan, found, found + queryString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Moving i to the end stops the loop once no further match exists.
                i = spanStringString.length();
            }
        }

        return spanStringString;
    }

    /**
     * Returns a stored range bound, or a default when none is stored. first_one selects the start
     * bound; its preferences file and key share one name, and saveMillis writes the same pair. The
     * default start is today at 00:00:00; the default end is one month from now at 23:58:00.
     * Milliseconds keep the current value in both cases. Any exception is swallowed and the
     * calendar's value at that point is returned.
     */
    public static long getSavedMillis(Context context, boolean first_one) {
        Calendar ret = Calendar.getInstance();
        try {
            String kye = "spsft";
            if (!first_one) kye = "spstt";// second
            SharedPreferences settings = context.getSharedPreferences(kye, 0);
            if ((settings.contains(kye))) {
                ret.setTimeInMillis(settings.getLong(kye, 0));
            } else if (!first_one) {
                ret.set(Calendar.SECOND, 0);
                ret.set(Calendar.HOUR_OF_DAY, 23);
                ret.set(Calendar.MINUTE, 58);
                ret.add(Calendar.MONTH, 1);//+month
            } else {
                ret.set(Calendar.SECOND, 0);
                ret.set(Calendar.HOUR_OF_DAY, 00);
                ret.set(Calendar.MINUTE, 00);
            }
        } catch (Exception e) {
        }
        return ret.getTimeInMillis();
    }

    /**
     * Wires the select-all checkbox so that toggling it sets every ItemCheckBox found inside the
     * LinearLayout rows of list_opts to the same state. showReservations unchecks it when it
     * clears the list, which therefore also reaches the row checkboxes while they still exist.
     */
    static void bindSelectAll(final Activity activity) {
        CheckBox checkBox = activity.findViewById(R.id.item_all);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (activity == null) return;
                ItemCheckBox itemCheckBox;
                LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.list_opts);
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    if (linearLayout.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout r = (LinearLayout) linearLayout.getChildAt(i);
                        for (int j = 0; j < linearLayout.getChildCount(); j++) {
                            if (r.getChildAt(j) instanceof ItemCheckBox) {
                                itemCheckBox = (ItemCheckBox) r.getChildAt(j);
                                itemCheckBox.setChecked(isChecked);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Rebuilds the reservation list for the range from first_calendar to second_calendar. The
     * meaning of user_id depends on list_mode: BY_SERVICE passes it as the second id to
     * findInRange, BY_USER as the first id, and BY_GROUP uses it only to filter rows by group id.
     * BY_TEXT searches with srch_qry_txt instead. Views are created on the calling thread, and
     * every change to the activity's containers is posted to mHandler.
     */
    public static void showReservations(final long user_id, final app.list.ListMode list_mode,
                                        final Handler mHandler, final Activity activity, final DatabaseHelper db, final ContentValues act_opts, final Calendar first_calendar, final Calendar second_calendar, final String srch_qry_txt) {

        // Three search-highlight switches, each defaulting to true. Name highlighting needs both
        // the body switch and the repeats switch; notes highlighting needs both the body switch
        // and the notes switch.
        SharedPreferences sharePref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        final boolean srch_hi_body = sharePref.getBoolean(activity.getString(R.string.settings_search_highlight), true);
        final boolean srch_hi_repets = sharePref.getBoolean(activity.getString(R.string.settings_search_highlight_repits), true);
        final boolean srch_hi_notes = sharePref.getBoolean(activity.getString(R.string.settings_search_highlight_notes), true);

        final int mTextColor;
        final int mWeekDayTextColor;
        final int mUserTextColor;
        final int mDateTextColor;
        final int mColorNotes;

        ArrayList<EntryRow> reservations;
        int rowPad2;
        int rowPad30;
        int rowHei42;

        ThemeUtils.resolveColor(activity, 2130969870);
        mTextColor = ThemeUtils.resolveColor(activity, 2130969871);
        mWeekDayTextColor = ThemeUtils.resolveColor(activity, 2130969872);
        ThemeUtils.resolveColor(activity, 2130969873);
        mUserTextColor = ThemeUtils.resolveColor(activity, 2130969874);
        mDateTextColor = ThemeUtils.resolveColor(activity, 2130969875);
        mColorNotes = ThemeUtils.resolveColor(activity, 2130969880);

        // Pixel sizes for spacing and row height; rowPad30 is 73% of the button height.
        rowPad2 = activity.getResources().getDimensionPixelSize(R.dimen.smlrgt_margin);
        rowPad30 = (int) (activity.getResources().getDimensionPixelSize(R.dimen.bthght) * 0.73f);
        rowHei42 = (int) (activity.getResources().getDimensionPixelSize(R.dimen.segment_heigh) * 1.0f);

        // These LayoutParams objects are shared by the matching views of every row built in this
        // call.
        LinearLayout.LayoutParams mParamsDoubleMargLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mParamsDoubleMargLeft.setMargins(rowPad2 * 2, 0, 0, 0);

        LinearLayout.LayoutParams mParamsBigMargLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParamsBigMargLeft.gravity = Gravity.CENTER_VERTICAL;
        mParamsBigMargLeft.setMargins(rowPad30, 0, 0, 0);
        LinearLayout.LayoutParams mParamsRConainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHei42);
        mParamsRConainer.setMargins(0, 0, 0, 0);
        mParamsRConainer.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams mParamsRConainerM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHei42);
        mParamsRConainerM.setMargins(0, 0, 0, 0);
        mParamsRConainerM.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams mParamsSmLnt = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParamsSmLnt.setMargins(0, 0, 0, 0);
        mParamsSmLnt.gravity = Gravity.CENTER_VERTICAL;


        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.notification_segment_width),
                activity.getResources().getDimensionPixelSize(R.dimen.notification_big_icon_heigh));
        mParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.bthght), 0, 0, 0);
        mParams.gravity = Gravity.CENTER_VERTICAL;

        // Posted before any row is added. Posts to one Handler run in order, so the clear always
        // runs ahead of this call's row additions.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) activity.findViewById(R.id.list_opts)).removeAllViews();
                ((LinearLayout) activity.findViewById(R.id.shl)).removeAllViews();
                ((CheckBox) activity.findViewById(R.id.item_all)).setChecked(false);
            }
        });

        SettingsDatabase settings = new SettingsDatabase(
                activity);
        model.ReservationMode re_mode = model.ReservationMode.RESERV_MODE_FROM_HALF_DAY;
        // Entire-day mode is chosen only when the stored setting equals the integer resource; any
        // other number keeps half-day mode. A non-numeric setting makes parseInt throw.
        if (Integer.parseInt(settings.getSetting(
                activity.getString(R.string.settings_mode))) == activity.getResources().getInteger(2131361818))
            re_mode = model.ReservationMode.RESERV_MODE_ENTIRE_DAY;

        // The query window runs from the first date at 00:00:01 to the second date at 23:58:01.
        Calendar current_item = Calendar.getInstance();

        current_item.setTimeInMillis(first_calendar.getTimeInMillis());
        current_item.set(Calendar.HOUR_OF_DAY, 0);
        current_item.set(Calendar.MINUTE, 0);
        current_item.set(Calendar.SECOND, 1);
        long start_min = current_item.getTimeInMillis();
        current_item.setTimeInMillis(second_calendar.getTimeInMillis());
        current_item.set(Calendar.HOUR_OF_DAY, 23);
        current_item.set(Calendar.MINUTE, 58);
        current_item.set(Calendar.SECOND, 1);
        long end_min = current_item.getTimeInMillis();

        final Resources res = activity.getResources();
        // In the findInRange calls, -9999L fills each id slot that user_id does not take.
        if (list_mode == app.list.ListMode.BY_SERVICE) {

            reservations = ReservationDb.findInRange(-9999L, user_id, activity, db,
                    start_min, end_min, activity.getResources().getInteger(R.integer.reservation_default_span));
        } else if (list_mode == app.list.ListMode.BY_USER) {

            reservations = ReservationDb.findInRange(user_id, -9999L, activity, db,
                    start_min, end_min, activity.getResources().getInteger(R.integer.reservation_default_span));
        } else if (list_mode == app.list.ListMode.BY_GROUP) {

            reservations = ReservationDb.findInRange(-9999L, -9999L, activity, db,
                    start_min, end_min, activity.getResources().getInteger(R.integer.reservation_default_span));
        } else if (list_mode == app.list.ListMode.BY_TEXT) {

            String qry = srch_qry_txt;
            // A null or empty query returns after the clear has already been posted, so the list
            // is left empty and the header-hiding step at the end is not reached.
            if (srch_qry_txt == null || qry.isEmpty()) return;
            // escape LIKE wildcards typed by the user
            qry = qry.replace("%", "\\%");
            qry = qry.replace("_", "\\_");
            reservations = ReservationDb.searchByText(activity, db, start_min, end_min, qry);
        } else {
            reservations = null;
        }

        // A mode outside the four handled ones leaves the list cleared and returns here as well.
        if (reservations == null) return;

        current_item.set(Calendar.HOUR_OF_DAY, 1);

        final int ch_bkg = ThemeUtils.resolveDrawable(activity, R.attr.gpuz_spicon2);
        // userNames maps a user id to a display name, and groupBackgrounds maps a group id to a
        // drawable resource; both are looked up per row below.
        HashMap userNames = EntryQuery.getUserNames(activity, db);
        HashMap groupBackgrounds = ApptLookup.getGroupBackgrounds(activity, db);
        // Reset on every call, so a width left over from an earlier call cannot suppress the
        // empty-list handling.
        lastItemWidth = -1;
        for (final EntryRow i : reservations) {

            // in group mode only the reservations of the selected group are shown
            if (list_mode == app.list.ListMode.BY_GROUP &&
                    user_id != i.getValues().getAsLong(activity.getString(R.string.pole_reservation_uslugi_grupa_id)))
                continue;

            final long rsrvId = i.getId();

            // The stored year, month and day are put straight into the Calendar fields, so the
            // stored month is treated as Calendar's zero-based month.
            int current_rep_year = i.getValues().getAsInteger(res.getString(R.string.pole_reservation_begin_datetime_year));
            int current_rep_month = i.getValues().getAsInteger(res.getString(R.string.pole_reservation_begin_datetime_month));
            int current_rep_day = i.getValues().getAsInteger(res.getString(R.string.pole_reservation_begin_datetime_day));

            current_item.set(Calendar.YEAR, current_rep_year);
            current_item.set(Calendar.MONTH, current_rep_month);
            current_item.set(Calendar.DAY_OF_MONTH, current_rep_day);
            current_item.set(Calendar.HOUR_OF_DAY, 0);
            current_item.set(Calendar.MINUTE, 0);
            current_item.set(Calendar.SECOND, 1);
            // In half-day mode a reservation starts at noon (12:00:01) on its first day rather
            // than at 00:00:01.
            if (re_mode == model.ReservationMode.RESERV_MODE_FROM_HALF_DAY)
                current_item.add(Calendar.HOUR_OF_DAY, 12);
            long start = current_item.getTimeInMillis();

            int current_rep_span = i.getValues().getAsInteger(activity.getString(R.string.pole_reservation_span));

            // Computes the end. Example with a span of 3 from day D: entire-day mode ends on D+2
            // at 23:55:01, while half-day mode ends on D+3 at 12:00:01.
            if (re_mode == model.ReservationMode.RESERV_MODE_ENTIRE_DAY) {
                current_item.add(Calendar.DAY_OF_MONTH, current_rep_span - 1);
                current_item.set(Calendar.HOUR_OF_DAY, 23);
                current_item.set(Calendar.MINUTE, 55);
            } else {
                current_item.add(Calendar.DAY_OF_MONTH, current_rep_span);
            }

            long end = current_item.getTimeInMillis();

            // Builds the length label, for example "1 " plus the srv_day string, or "3 " plus the
            // srv_days string for any span other than 1.
            String ok_string = i.getValues().getAsString(res.getString(R.string.pole_reservation_span));
            ok_string += " ";

            int span_len = i.getValues().getAsInteger(res.getString(R.string.pole_reservation_span));
            if (span_len == 1) {
                ok_string += res.getString(R.string.srv_day);
            } else {
                ok_string += res.getString(R.string.srv_days);
            }
            String okstring = ok_string;

            // Keeps any reservation that overlaps the window, even partly. Only those ending
            // before the window starts or beginning after it ends are skipped.
            if (end < start_min || start > end_min) continue;

            final ContentValues usl_val = ContactRepository.getContact(
                    i.getValues().getAsLong(res.getString(R.string.pole_reservation_kontakt_id)),
                    activity, db);

            // A reservation whose contact cannot be loaded gets no row at all.
            if (usl_val == null) continue;

            View borderline = new View(activity);
            borderline.setClickable(false);
            // The coloured strip at the row's left takes its background from the reservation's
            // group.
            borderline.setBackgroundResource((Integer) groupBackgrounds.get(
                    i.getValues().getAsLong(activity.getString(R.string.pole_reservation_uslugi_grupa_id))));

            // current_item was moved to the end date above. Resetting year, month and day makes
            // the header show the start date; the hour is left as it is, since the header prints
            // only the date.
            current_item.set(Calendar.YEAR, current_rep_year);
            current_item.set(Calendar.MONTH, current_rep_month);
            current_item.set(Calendar.DAY_OF_MONTH, current_rep_day);

            TextView date_heder = new TextView(activity.getApplicationContext());
            date_heder.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space), 0, 0, 0);
            ThemeUtils.applyTextStyle(activity, date_heder, 2131952863);
            date_heder.setText(String.format(Locale.getDefault(), "%te %tb %tY", current_item, current_item, current_item));
            date_heder.setTextColor(mTextColor);
            date_heder.setSingleLine(true);
            date_heder.setEllipsize(TextUtils.TruncateAt.END);
            date_heder.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            TextView date_item = new TextView(activity.getApplicationContext());
            date_item.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space), 0, 0, 0);
            ThemeUtils.applyTextStyle(activity, date_item, 2131952863);
            date_item.setText(okstring);
            date_item.setTextColor(mWeekDayTextColor);
            date_item.setSingleLine(true);
            date_item.setEllipsize(TextUtils.TruncateAt.END);
            date_item.setGravity(Gravity.CENTER_VERTICAL);

            TextView user_item = null;
            // The user column appears in BY_USER and BY_GROUP, or whenever user_id is -1. The same
            // condition is checked again when views are added, so user_item is never null when it
            // is added.
            if (list_mode == app.list.ListMode.BY_USER || list_mode == app.list.ListMode.BY_GROUP || user_id == -1) {
                String user_string = (String) userNames.get(
                        i.getValues().getAsLong(activity.getString(R.string.pole_reservation_uzytkownik_id)));

                // This skip happens before either row is built, so the checkbox and detail
                // containers stay paired.
                if (user_string == null) continue;

                user_item = new TextView(activity.getApplicationContext());
                user_item.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space), 0, 0, 0);
                ThemeUtils.applyTextStyle(activity, user_item, 2131952863);
                user_item.setText(user_string);
                user_item.setTextColor(mUserTextColor);
                user_item.setSingleLine(true);
                user_item.setEllipsize(TextUtils.TruncateAt.END);
                user_item.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView view_item;
            view_item = new TextView(activity);
            view_item.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space),
                    0, activity.getResources().getDimensionPixelSize(R.dimen.icon_space), 0);
            view_item.setGravity(Gravity.CENTER_VERTICAL);
            ThemeUtils.applyTextStyle(activity, view_item, 2131952863);
            view_item.setTextColor(mDateTextColor);
            String name_string = i.getValues().getAsString(activity.getString(R.string.pole_reservation_name));
            // The reservation name is cut to 35 characters; matches are highlighted only in text
            // search with both related switches on.
            SpannableString html_string = ReservationListHelper.highlightMatches(activity, name_string == null ? "" : name_string,
                    srch_qry_txt, 35, (list_mode == app.list.ListMode.BY_TEXT) && srch_hi_repets && srch_hi_body);
            view_item.setText(html_string);
            view_item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            view_item.setSingleLine(true);
            view_item.setEllipsize(TextUtils.TruncateAt.END);

            // The contact label is the prefix, a space and the name; an empty prefix drops the
            // space too.
            String nm = usl_val.getAsString(activity.getString(R.string.pole_contacts_prefiks));
            if (!nm.isEmpty())
                nm += " ";
            nm += usl_val.getAsString(activity.getString(R.string.pole_contacts_nazwa));

            TextView int_item;
            int_item = new TextView(activity.getApplicationContext());
            int_item.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space),
                    0, 0, 0);
            ThemeUtils.applyTextStyle(activity, int_item, 2131952863);
            int_item.setText(nm);
            int_item.setTextColor(mDateTextColor);
            int_item.setSingleLine(true);
            int_item.setEllipsize(TextUtils.TruncateAt.END);
            int_item.setGravity(Gravity.CENTER_VERTICAL);

            String just_repets = ReservationDb.buildSummary(rsrvId, activity, db);
            // The summary is wrapped in parentheses only when it has content, so rows without one
            // show an empty field.
            if (!just_repets.isEmpty()) just_repets = "( " + just_repets + " )";

            TextView comment_item;
            comment_item = new TextView(activity.getApplicationContext());
            comment_item.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space),
                    0, 0, 0);
            ThemeUtils.applyTextStyle(activity, comment_item, 2131952863);
            comment_item.setText(just_repets);
            comment_item.setTextColor(mDateTextColor);
            comment_item.setSingleLine(true);
            comment_item.setEllipsize(TextUtils.TruncateAt.END);
            comment_item.setGravity(Gravity.CENTER_VERTICAL);

            String notes = i.getValues().getAsString(res.getString(R.string.pole_reservation_just_notes)).toString().replace("\n", " ");

            TextView notes_view;
            notes_view = new TextView(activity.getApplicationContext());
            notes_view.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.icon_space), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.icon_space), 0);
            notes_view.setGravity(Gravity.CENTER_VERTICAL);
            ThemeUtils.applyTextStyle(activity, notes_view, 2131952863);
            notes_view.setTextColor(mColorNotes);
            // Notes get a 50-character excerpt and their own highlight switch.
            notes_view.setText(ReservationListHelper.highlightMatches(activity, notes,
                    srch_qry_txt, 50, (list_mode == app.list.ListMode.BY_TEXT) && srch_hi_notes && srch_hi_body));

            notes_view.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            notes_view.setSingleLine(true);
            notes_view.setEllipsize(TextUtils.TruncateAt.END);

            // ITEM CHECKBOX
            ItemCheckBox checkBox = new ItemCheckBox(activity, rsrvId);
            checkBox.setButtonDrawable(ch_bkg);
            checkBox.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lastItemWidth = checkBox.getMeasuredWidth();

            TextView checkBox_char = new TextView(activity.getApplicationContext());
            checkBox_char.setPadding(0, 0, 0, 0);
            ThemeUtils.applyTextStyle(activity, checkBox_char, 2131952863);
            checkBox_char.setText("");

            // A second checkbox one pixel wide opens the detail row.
            CheckBox cb = new CheckBox(activity);
            cb.setButtonDrawable(ch_bkg);
            cb.setWidth(1);
            cb.setBackgroundColor(0x112233);

            // LAYOUTES ->
            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.smlmenu_margin), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.smlmenu_margin), 0);
            layout.addView(checkBox, mParamsBigMargLeft);
            layout.addView(checkBox_char, mParamsDoubleMargLeft);
            final LinearLayout.LayoutParams mP = mParamsRConainer;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.list_opts)).addView(layout, mP);
                }
            });

            LinearLayout clayout = new LinearLayout(activity);
            clayout.setOrientation(LinearLayout.HORIZONTAL);

            // Sets the detail row's minimum width. While list_opts is visible it is the screen
            // width minus 1.5 checkbox widths, for example 1080 - 1.5 * 60 = 990. Otherwise it is
            // the screen width minus two menu margins. It is applied only when the result exceeds
            // 10 pixels.
            if (lastItemWidth > 10) {
                int x = 0;
                int w = DisplayUtils.getScreenWidth(activity);
                if (activity.findViewById(R.id.list_opts).getVisibility() == View.VISIBLE) {
                    x = w - (int) (1.5f * lastItemWidth);

                } else {
                    x = w -
                            activity.getResources().getDimensionPixelSize(R.dimen.smlmenu_margin) * 2;
                }
                if (x > 10) {
                    clayout.setMinimumWidth(x);
                }
            }
            clayout.addView(cb, mParamsSmLnt);

            clayout.addView(borderline, mParams);

            if (list_mode == app.list.ListMode.BY_USER || (list_mode == app.list.ListMode.BY_GROUP ||
                    user_id == -1)) {
                clayout.addView(user_item, mParamsDoubleMargLeft);
            }
            clayout.addView(date_heder, mParamsDoubleMargLeft);
            clayout.addView(date_item, mParamsDoubleMargLeft);

            // The name view is added only when the reservation has a non-empty name.
            if (!(i.getValues().getAsString(activity.getString(R.string.pole_reservation_name)) == null
                    || i.getValues().getAsString(activity.getString(R.string.pole_reservation_name)).isEmpty())) {
                clayout.addView(view_item, mParamsDoubleMargLeft);
            }

            // The contact name is shown only in service and group modes.
            if (list_mode == app.list.ListMode.BY_SERVICE || list_mode == app.list.ListMode.BY_GROUP) {
                clayout.addView(int_item, mParamsDoubleMargLeft);
            }

            clayout.addView(comment_item, mParamsDoubleMargLeft);
            clayout.addView(notes_view, mParamsDoubleMargLeft);

            clayout.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.gpuz_shedule_item_bkg));

            clayout.setPadding(0, 0, 0, 0);

            // Captured so the click handler can report the reservation's start date.
            final int cel_li = current_rep_day;
            final int cel_mie = current_rep_month;
            final int cel_ro = current_rep_year;

            clayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In user mode, when the activity was started with a "cid" extra, a tap opens
                    // the day view for the start date. Otherwise the date goes back to the caller
                    // as the result and this activity finishes.
                    if (list_mode == app.list.ListMode.BY_USER
                            && activity.getIntent() != null && activity.getIntent().hasExtra("cid")) {
                        Intent i = new Intent(activity, CsAppMl24Activity.class);
                        i.putExtra("y", cel_ro);
                        i.putExtra("m", cel_mie);
                        i.putExtra("d", cel_li);
                        activity.startActivity(i);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("y", cel_ro);
                        intent.putExtra("m", cel_mie);
                        intent.putExtra("d", cel_li);

                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }

                }
            });

            final LinearLayout cclayout = clayout;
            final LinearLayout.LayoutParams rLP = mParamsRConainerM;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.shl)).addView(cclayout, rLP);
                }
            });
        }

        // nothing was listed: hide the list header and the selection controls
        if (lastItemWidth == -1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.vhdr).setVisibility(View.GONE);
                    activity.findViewById(R.id.list_opts).setVisibility(View.GONE);
                    activity.findViewById(R.id.forma).setVisibility(View.GONE);
                    activity.findViewById(R.id.clr).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Counts the ItemCheckBoxes that are checked in list_opts rows. When check is false and db is
     * non-null, it also deletes each checked reservation by the id its checkbox carries. It
     * returns the count in both cases and leaves the views in place.
     */
    static int countCheckedItems(final Activity activity, final DatabaseHelper db, boolean check) {

        int count = 0;
        final LinearLayout linearLayout = (LinearLayout) activity
                .findViewById(R.id.list_opts);
        ItemCheckBox itemCheckBox;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (linearLayout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout r = (LinearLayout) linearLayout.getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    if (!(r.getChildAt(j) instanceof ItemCheckBox)) continue;

                    itemCheckBox = (ItemCheckBox) r.getChildAt(j);
                    if (itemCheckBox.isChecked()) {
                        count++;
                        if (!check && db != null) {
                            ReservationDb.deleteReservation(itemCheckBox.getItemId(), activity, db);
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Stores a range bound under the same file and key pair that getSavedMillis reads. commit
     * writes synchronously; its result and any exception are ignored.
     */
    public static void saveMillis(Context context, boolean first_one, long millis) {
        try {
            String kye = "spsft";
            if (!first_one) kye = "spstt";// second
            SharedPreferences.Editor editor = context.getSharedPreferences(kye, 0).edit();
            editor.putLong(kye, millis);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Toggles between the list state (header, checkbox column and forma button shown) and the
     * empty state (only clr shown). The empty state is the same one showReservations posts when
     * nothing was listed.
     */
    static void resetList(Activity activity) {
        if (((RelativeLayout) activity.findViewById(R.id.vhdr)).getVisibility() == View.VISIBLE) {
            ((RelativeLayout) activity.findViewById(R.id.vhdr)).setVisibility(View.GONE);
            ((LinearLayout) activity.findViewById(R.id.list_opts))
                    .setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(R.id.forma)).setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(R.id.clr)).setVisibility(View.VISIBLE);
        } else {
            ((RelativeLayout) activity.findViewById(R.id.vhdr)).setVisibility(View.VISIBLE);
            ((LinearLayout) activity.findViewById(R.id.list_opts))
                    .setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.forma)).setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.clr)).setVisibility(View.GONE);
        }

    }

}
