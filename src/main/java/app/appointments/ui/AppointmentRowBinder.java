/*
 * Turns reservation rows from the database into list items and fills the expanded details panel
 * for one appointment. buildAppointments queries a date range in one of four list modes and
 * filters the rows. It converts each stored year, month and day to noon of that day and pairs it
 * with a status background and a service name. bindAppointment reloads one appointment by id and
 * writes its notes, duration, start and end dates, contact, linked items, reminders, payment
 * totals, extra services and location into the panel, hiding each view whose value is empty.
 * highlightMatches marks search hits in notes and extra services when the stored preferences allow
 * it.
 */
package app.appointments.ui;

import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.OwnerRepository;
import app.ui.AppointmentItemDb;
import app.ui.BreedStore;
import app.ui.ThemeUtils;
import app.ui.TotalsTableFiller;

import app.list.ListMode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds no state, so a fresh instance per call works, as the adapter does.
 */
public class AppointmentRowBinder {
    /**
     * Builds a one-line snippet of source around the first case-insensitive match of query, then
     * optionally colors every match. Newlines become spaces. The text is cut to begin maxLength/2
     * characters before the first match, with a leading ellipsis, when that match starts later
     * than that. Anything past maxLength characters is then cut with a trailing ellipsis. Example:
     * with maxLength 10000 and a first match at 6000, the text is kept from index 1000 onward.
     */
    private static SpannableString highlightMatches(Context context, String source, String query, int maxLength, boolean applyHighlight) {
        String matched = source.replace("\n", " ");
        int index = matched.toLowerCase().indexOf(query.toLowerCase());
        int offset = maxLength / 2;
        // A query that is not found gives -1, which never exceeds offset, so the text is kept from
        // its start.
        if (index > offset) {
            matched = "..." + matched.substring(matched.toLowerCase().indexOf(query.toLowerCase()) - offset);
        }
        if (matched.length() > maxLength) {
            matched = matched.substring(0, maxLength) + "...";
        }

        SpannableString spannableString = new SpannableString(matched);

        // With highlighting off, the trimmed snippet is returned without spans.
        if (!applyHighlight) {
            return spannableString;
        }

        // Queries shorter than two characters after trimming are not highlighted, though they
        // still shape the snippet.
        if (query.trim().length() >= 2) {
            int color = ThemeUtils.resolveColor(context, R.attr.colorAppCodePyreTextHighlite);
            // Theme indexes of 4 and above switch to a different highlight color attribute.
            int colorTheme = ThemeUtils.getThemeIndex(context);
            if(colorTheme >= 4){
                color = ThemeUtils.resolveColor(context, R.attr.colorAppTxtHighlite);
            }

            // Scans for each match from start, and a miss sets start to the length to end the
            // loop. Each hit moves start one past the match start before the spans are set, so the
            // spans cover start-1 to start-1 plus the query length, and overlapping matches are
            // all found. Example: query "aa" in "aaa" marks 0 to 2 and 1 to 3.
            int start = 0;
            while (start < matched.length()) {
                start = matched.toLowerCase().indexOf(query.toLowerCase(), start);
                if (start < 0) {
                    start = spannableString.length();
                } else {
                    start++;
                    BackgroundColorSpan bcs = new BackgroundColorSpan(0x33BBBBBB);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                    spannableString.setSpan(bcs, start - 1, start - 1 + query.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(fcs, start - 1, start - 1 + query.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableString;
    }
    /**
     * Returns AppointmentItem objects for reservations in the millisecond range, with the query
     * limited by the booked status resource value. groupId goes into the query in BY_SERVICE mode,
     * is compared with the status in BY_GROUP and with the user id in BY_USER, and is ignored in
     * BY_TEXT.
     */
    public ArrayList buildAppointments(long groupId, ListMode mode, Handler handler, Activity activity, DatabaseHelper repository, android.content.ContentValues userSettings, long rangeStartMillis, long rangeEndMillis, String searchText) {
        ArrayList items = new ArrayList();
        ArrayList rows = null;
        // BY_SERVICE narrows the query with groupId, while BY_USER and BY_GROUP run the same broad
        // query and filter in the loop below. A mode matching none of these leaves rows null,
        // which gives an empty list.
        if (mode == ListMode.BY_SERVICE) {
            rows = ReservationDb.queryRange(true, -9999L, groupId, activity, repository, rangeStartMillis, rangeEndMillis, activity.getResources().getInteger(R.integer.reservation_status_booked));
        } else if (mode == ListMode.BY_USER) {
            rows = ReservationDb.queryRange(true, -9999L, -9999L, activity, repository, rangeStartMillis, rangeEndMillis, activity.getResources().getInteger(R.integer.reservation_status_booked));
        } else if (mode == ListMode.BY_GROUP) {
            rows = ReservationDb.queryRange(true, -9999L, -9999L, activity, repository, rangeStartMillis, rangeEndMillis, activity.getResources().getInteger(R.integer.reservation_status_booked));
        } else if (mode == ListMode.BY_TEXT) {
            // In BY_TEXT, a null or empty search returns the empty list without querying.
            if(searchText == null || searchText.isEmpty()){
                return items;
            }
            // Escape the SQL LIKE wildcards
            searchText = searchText.replace("%", "\\%").replace("_", "\\_");
            rows = ReservationDb.searchByTextFiltered(true, activity, repository, rangeStartMillis, rangeEndMillis, searchText);
        }

        // The service name map is read once per call and reused for every row.
        if (rows != null && rows.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            HashMap serviceNames = EntryQuery.getNameMap(activity, repository);

            for (EntryRow row : (ArrayList<EntryRow>) rows) {
                // Status is read for every row because it also selects the background below.
                long status = row.getValues().getAsInteger(activity.getString(R.string.appointments_col_status)).intValue();
                // In BY_GROUP, only rows whose status equals groupId are kept.
                if (mode == ListMode.BY_GROUP && groupId != status) {
                    continue;
                }

                // In BY_USER, a row is dropped when its contact record is missing or empty, when
                // the contact's deleted column is 1, or when its user id differs from groupId.
                if (mode == ListMode.BY_USER) {
                    android.content.ContentValues contactRow = ContactRepository.getRecord(row.getValues().getAsLong(activity.getString(R.string.appointments_col_user_id)), activity, repository);
                    if (contactRow == null || contactRow.size() == 0) {
                        continue;
                    }

                    int blocked = contactRow.getAsInteger(activity.getString(R.string.clients_col_deleted)).intValue();
                    if (1 == blocked) {
                        continue;
                    }

                    long userId = row.getValues().getAsLong(activity.getString(R.string.appointments_col_user_id));
                    if (groupId != userId) {
                        continue;
                    }
                }

                // Calendar fields 13, 1, 2, 5, 11 and 12 are SECOND, YEAR, MONTH, DAY_OF_MONTH,
                // HOUR_OF_DAY and MINUTE. The item time is therefore noon of the stored day with
                // seconds zeroed, and the month column is taken as Calendar's zero-based month.
                // Milliseconds keep the value from when the calendar was created, since the same
                // calendar is reused for every row.
                calendar.set(13, 0);
                calendar.set(1, row.getValues().getAsInteger(activity.getString(R.string.appointments_col_year)).intValue());
                calendar.set(2, row.getValues().getAsInteger(activity.getString(R.string.appointments_col_month)).intValue());
                calendar.set(5, row.getValues().getAsInteger(activity.getString(R.string.appointments_col_day)).intValue());
                calendar.set(11, 12);
                calendar.set(12, 0);
                long timeMillis = calendar.getTimeInMillis();

                // Each status value, read from an integer resource, selects one background
                // resource. A status that matches none of them leaves -1, which is stored in the
                // item as it is.
                int background = -1;
                if (status == activity.getResources().getInteger(2131361829)) {
                    background = 2131231672;
                } else if (status == activity.getResources().getInteger(2131361830)) {
                    background = 2131231673;
                } else if (status == activity.getResources().getInteger(2131361831)) {
                    background = 2131231674;
                } else if (status == activity.getResources().getInteger(2131361832)) {
                    background = 2131231675;
                } else if (status == activity.getResources().getInteger(2131361833)) {
                    background = 2131231676;
                } else if (status == activity.getResources().getInteger(2131361834)) {
                    background = 2131231677;
                } else if (status == activity.getResources().getInteger(2131361835)) {
                    background = 2131231678;
                } else if (status == activity.getResources().getInteger(2131361836)) {
                    background = 2131231679;
                } else if (status == activity.getResources().getInteger(2131361837)) {
                    background = 2131231680;
                } else if (status == activity.getResources().getInteger(2131361823)) {
                    background = 2131231666;
                } else if (status == activity.getResources().getInteger(2131361824)) {
                    background = 2131231667;
                } else if (status == activity.getResources().getInteger(2131361825)) {
                    background = 2131231668;
                } else if (status == activity.getResources().getInteger(2131361826)) {
                    background = 2131231669;
                } else if (status == activity.getResources().getInteger(2131361827)) {
                    background = 2131231670;
                } else if (status == activity.getResources().getInteger(2131361828)) {
                    background = 2131231671;
                }

                // Rows whose service id has no entry in the name map are skipped, so they never
                // reach the list.
                String serviceName = (String)serviceNames.get(row.getValues().getAsLong(activity.getString(R.string.appointments_col_service_id)));
                if(serviceName == null){
                    continue;
                }
                // Items keep the order in which the query returned the rows.
                items.add(new AppointmentItem(row.getId(), timeMillis, background, serviceName, ""));
            }
        }

        return items;
    }

    /**
     * Fills itemView, the details panel, for one appointment id, reloading the appointment from
     * the database. A non-empty searchText drives highlighting of the notes and extra services.
     * mode picks the date styling: 1 shows the start date bold, 2 shows the end date bold, and any
     * other value shows both in italic.
     */
    public void bindAppointment(Activity activity, DatabaseHelper repository, LinearLayout itemView, long appointmentId, String searchText, int mode) {

        // Highlighting a field needs both the global flag and that field's flag, and each flag
        // defaults to true when unset.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        boolean doHighliteGlobal = prefs.getBoolean(activity.getString(R.string.pref_enable_searchitem_highlite), true);
        boolean doHighlite1 = prefs.getBoolean(activity.getString(R.string.pref_enable_searchitem_highlite_notes), true);
        boolean doHighlite2 = prefs.getBoolean(activity.getString(R.string.pref_enable_searchitem_highlite_notes_mini), true);

        android.content.ContentValues appointment = ReservationDb.getRecordValues(appointmentId, activity, repository);
        // Nothing is written when the appointment or its service record is missing, so the panel
        // keeps whatever it showed before.
        if (appointment == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // The start date is noon of the stored day, with the month column taken as zero-based.
        calendar.set(
            appointment.getAsInteger(activity.getString(R.string.appointments_col_year)),
            appointment.getAsInteger(activity.getString(R.string.appointments_col_month)),
            appointment.getAsInteger(activity.getString(R.string.appointments_col_day)),
            12, 0, 0
        );

        android.content.ContentValues serviceRow = EntryQuery.getRecord(appointment.getAsLong(activity.getString(R.string.appointments_col_service_id)), activity, repository);
        if (serviceRow == null) {
            return;
        }

        ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_title_tv)).setText(serviceRow.getAsString(activity.getString(R.string.services_col_name)));

        // Notes are shown only when non-empty. With a search text they pass through
        // highlightMatches with a length cap of 10000, so long notes are shortened around the
        // first match.
        String notes = appointment.getAsString(activity.getString(R.string.appointments_col_notes_2));
        if (notes != null && !notes.isEmpty()) {
            if (searchText != null && !searchText.isEmpty()) {
                SpannableString highlighted = highlightMatches(activity, notes, searchText, 10000, doHighlite1 && doHighliteGlobal);
                ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_notes_tv)).setText(highlighted);
            } else {
                ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_notes_tv)).setText(notes);
            }
            itemView.findViewById(R.id.apps_itemappsblock_main_notes_tv).setVisibility(0);
        } else {
            itemView.findViewById(R.id.apps_itemappsblock_main_notes_tv).setVisibility(8);
        }

        // Duration is a day count. Exactly 1 uses the singular wording string, and every other
        // value, zero included, uses the second one. Example: 3 gives "3 " followed by the second
        // string.
        String durationText = appointment.getAsInteger(activity.getString(R.string.appointments_col_duration)) + " ";
        if (appointment.getAsLong(activity.getString(R.string.appointments_col_duration)).longValue() == 1L) {
            durationText += activity.getString(R.string.appointment_nom_days);
        } else {
            durationText += activity.getString(R.string.appointment_nom_days_2);
        }
        ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_durationreversev_tv)).setText(durationText);

        ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setText(DateFormatUtil.formatDate(activity, calendar));
        // Field 6 is DAY_OF_YEAR, and add carries over into later months and years, so the end
        // date is the start plus the duration in days. Example: a 3-day stay starting on the 30th
        // of a 31-day month ends on the 2nd of the next month.
        calendar.add(6, appointment.getAsInteger(activity.getString(R.string.appointments_col_duration)));
        ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setText(DateFormatUtil.formatDate(activity, calendar));
        itemView.findViewById(R.id.apps_itemappsblock_main_durationreversev_tv).setVisibility(0);

        // Modes 1 and 2 also clear the compound drawables of the non-bold date, while the default
        // branch leaves drawables as they were.
        if (mode == 1) {
            ((ImageView)itemView.findViewById(R.id.main_appsitem_line2_iii_background_left)).setVisibility(0);
            ((ImageView)itemView.findViewById(R.id.main_appsitem_line2_iii_background_right)).setVisibility(8);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxt2));
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setTypeface(null, 1);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtMn));
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setTypeface(null, 2);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setCompoundDrawables(null, null, null, null);
        } else if (mode == 2) {
            ((ImageView)itemView.findViewById(R.id.main_appsitem_line2_iii_background_left)).setVisibility(8);
            ((ImageView)itemView.findViewById(R.id.main_appsitem_line2_iii_background_right)).setVisibility(0);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtMn));
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setTypeface(null, 2);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setCompoundDrawables(null, null, null, null);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxt2));
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setTypeface(null, 1);
        } else {
            ((ImageView)itemView.findViewById(R.id.main_appsitem_line2_iii_background_left)).setVisibility(0);
            ((ImageView)itemView.findViewById(R.id.main_appsitem_line2_iii_background_right)).setVisibility(0);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtMn));
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_left)).setTypeface(null, 2);
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtMn));
            ((TextView)itemView.findViewById(R.id.main_appsitem_line2_date_tv_right)).setTypeface(null, 2);
        }

        // The company line is hidden in every details panel.
        itemView.findViewById(R.id.apps_itemappsblock_main_companyvv_tv).setVisibility(8);

        String contactInfo = appointment.getAsString(activity.getString(R.string.appointments_col_contact_info));
        // The name line shows the display text that ContactRepository returns for the
        // appointment's user id, and a null or empty result hides it.
        contactInfo = ContactRepository.getDisplayText(activity, repository, appointment.getAsLong(activity.getString(R.string.appointments_col_user_id)), 2);

        if (contactInfo != null && !contactInfo.isEmpty()) {
            ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_personname)).setText(contactInfo);
            itemView.findViewById(R.id.apps_itemappsblock_main_personname).setVisibility(0);
        } else {
            itemView.findViewById(R.id.apps_itemappsblock_main_personname).setVisibility(8);
        }

        String itemLinkInfo = "";
        ArrayList items = AppointmentItemDb.getByAppointment(appointmentId, activity, repository);
        ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_companyvv_items_tv)).setText(itemLinkInfo);
        // The items view is written on every pass, so it ends with the full text. With no linked
        // items it stays empty.
        for (EntryRow itemRow : (ArrayList<EntryRow>) items) {
            // Each linked item adds its client name, then " / " with the owner and " / " with the
            // breed when those records have a non-empty name, then the contact text on its own
            // indented line. Items after the first start on a new line, giving, for example, "Name
            // / Owner / Breed\n    Contact". A link whose record is missing adds nothing.
            android.content.ContentValues itemLinkRow = ItemLinkDb.getRecord(itemRow.getValues().getAsLong(activity.getString(R.string.appointmentitems_col_linkid)), activity, repository);
            if (itemLinkRow != null) {
                if (!itemLinkInfo.isEmpty()) {
                    itemLinkInfo += "\n";
                }
                itemLinkInfo += itemLinkRow.getAsString(activity.getString(R.string.itemlinks_nom_clientName));

                android.content.ContentValues ownerRow = OwnerRepository.getRecord(itemLinkRow.getAsLong(activity.getString(R.string.itemlinks_col_ownerid)), activity, repository);
                if (ownerRow != null && ownerRow.getAsString(activity.getString(R.string.owners_col_name)) != null) {
                    String ownerName = ownerRow.getAsString(activity.getString(R.string.owners_col_name));
                    if (ownerName != null && !ownerName.isEmpty()) {
                        itemLinkInfo += " / " + ownerRow.getAsString(activity.getString(R.string.owners_col_name));
                    }
                }

                android.content.ContentValues breedRow = BreedStore.getRecord(itemLinkRow.getAsLong(activity.getString(R.string.itemlinks_col_breed)), activity, repository);
                if (breedRow != null && breedRow.getAsString(activity.getString(R.string.breeds_col_name)) != null) {
                    String breedName = breedRow.getAsString(activity.getString(R.string.breeds_col_name));
                    if (breedName != null && !breedName.isEmpty()) {
                        itemLinkInfo += " / " + breedRow.getAsString(activity.getString(R.string.breeds_col_name));
                    }
                }

                String valueWithLabel = ContactRepository.getDisplayText(activity, repository, itemLinkRow.getAsLong(activity.getString(R.string.itemlinks_col_contactid)), 2);
                if (valueWithLabel != null && !valueWithLabel.isEmpty()) {
                    itemLinkInfo += "\n    " + valueWithLabel;
                }
            }
            ((TextView)itemView.findViewById(R.id.apps_itemappsblock_main_companyvv_items_tv)).setText(itemLinkInfo);
        }

        // Reminder text is built from the appointment id and its stored reminders column, and a
        // null or empty result hides the view.
        String reminders = ReservationDb.buildNotes(appointmentId, appointment.getAsString(activity.getString(R.string.appointments_col_reminders)), activity, repository);
        if (reminders != null && !reminders.isEmpty()) {
            ((TextView)itemView.findViewById(R.id.main_appsitem_reminders_tv)).setText(reminders);
            itemView.findViewById(R.id.main_appsitem_reminders_tv).setVisibility(0);
        } else {
            itemView.findViewById(R.id.main_appsitem_reminders_tv).setVisibility(8);
        }

        // The table's first-row cells are cleared and the table is hidden only when total payment,
        // deposit and deduction are all exactly 0.0. Any nonzero value shows the table filled by
        // TotalsTableFiller, which also receives the currency and the PDF deposit value.
        if (appointment.getAsDouble(activity.getString(R.string.appointments_col_totalpayment)).doubleValue() == 0.0 && appointment.getAsDouble(activity.getString(R.string.appointments_col_deposit)).doubleValue() == 0.0 && appointment.getAsDouble(activity.getString(R.string.appointments_col_deduction)).doubleValue() == 0.0) {
            int[] ids = new int[]{
                R.id.main_appsitem_table_col00_row0_text,
                R.id.main_appsitem_table_col01_row0_text,
                R.id.main_appsitem_table_col02_row0_text,
                R.id.main_appsitem_table_col03_row0_text,
            };
            for (int i = 0; i < ids.length; i++) {
                ((TextView)itemView.findViewById(ids[i])).setText("");
            }
            itemView.findViewById(R.id.main_appsitem_totaltable).setVisibility(8);
        } else {
            android.widget.TableLayout table = (android.widget.TableLayout)itemView.findViewById(R.id.main_appsitem_totaltable);
            TotalsTableFiller filler = new TotalsTableFiller();
            filler.fillTotals(table,
                    appointment.getAsString(activity.getString(R.string.appointments_col_currency)),
                    appointment.getAsDouble(activity.getString(R.string.appointments_col_totalpayment)),
                    appointment.getAsDouble(activity.getString(R.string.appointments_col_deposit_pdf)),
                    appointment.getAsDouble(activity.getString(R.string.appointments_col_deposit)),
                    appointment.getAsDouble(activity.getString(R.string.appointments_col_deduction)));
            itemView.findViewById(R.id.main_appsitem_totaltable).setVisibility(0);
        }

        // Extra services follow the same rule as the notes, but use the mini-notes highlight flag.
        String otherServices = appointment.getAsString(activity.getString(R.string.appointments_col_otherservices));
        if (otherServices != null && !otherServices.isEmpty()) {
            if (searchText != null && !searchText.isEmpty()) {
                SpannableString highlighted = highlightMatches(activity, otherServices, searchText, 10000, doHighlite2 && doHighliteGlobal);
                ((TextView)itemView.findViewById(R.id.main_appsitem_otherservices_tv)).setText(highlighted);
            } else {
                ((TextView)itemView.findViewById(R.id.main_appsitem_otherservices_tv)).setText(otherServices);
            }
            itemView.findViewById(R.id.main_appsitem_otherservices_tv).setVisibility(0);
        } else {
            itemView.findViewById(R.id.main_appsitem_otherservices_tv).setVisibility(8);
        }

        // The location text is shown as stored when non-empty and is never highlighted.
        String geoInfo = appointment.getAsString(activity.getString(R.string.appointments_col_otherservices_geoinfo));
        if (geoInfo != null && !geoInfo.isEmpty()) {
            ((TextView)itemView.findViewById(R.id.appsitem_right_parkingPlace_tv)).setText(geoInfo);
            itemView.findViewById(R.id.appsitem_right_parkingPlace_tv).setVisibility(0);
        } else {
            itemView.findViewById(R.id.appsitem_right_parkingPlace_tv).setVisibility(8);
        }

    }

}
