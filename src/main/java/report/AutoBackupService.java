/*
 * Builds a reservation report as a list of string rows and renders it either as an HTML table or
 * as tab-separated text. The date range and the ticked sections come from the app's
 * SharedPreferences. title reads the start and end milliseconds, and rows reads one boolean per
 * FLAGS entry, defaulting to true, and keeps the matching column indexes. FLAGS, LABELS and the
 * per-reservation cell array in rows are parallel: index i in each refers to the same section, so
 * all three must keep the same order and length. The invoice section, last in FLAGS, holds HTML
 * from the price summary and gets special handling, and choosing it adds a totals row.
 */
package report;

import app.ui.AppointmentItemDb;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryDao;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.SettingsDatabase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The reservations report of SelRsvItems4rptDlg: the reservations of the chosen range, one row
 * each, with the sections ticked there, as HTML (shown in ActHtmlViewerCL) or as text (saved in
 * the backup folder).
 */
public class AutoBackupService {
    /**
     * The last entry is the invoice, whose index FLAGS.length - 1 rows checks when encoding cells
     * and adding totals.
     */
    static final int[] FLAGS = {R.string.i_inv_rpt_flag_arrive, R.string.i_inv_rpt_flag_departure, R.string.i_inv_rpt_flag_persons,
            R.string.i_inv_rpt_flag_children, R.string.i_inv_rpt_flag_phones, R.string.i_inv_rpt_flag_emails, R.string.i_inv_rpt_flag_address,
            R.string.i_inv_rpt_flag_rooms, R.string.i_inv_rpt_flag_notes, R.string.i_inv_rpt_flag_descr, R.string.i_inv_rpt_flag_payments,
            R.string.i_inv_rpt_flag_deposit, R.string.i_inv_rpt_flag_expenses, R.string.i_inv_rpt_flag_photos, R.string.i_inv_rpt_flag_invoice};
    /**
     * LABELS[i] is the header text for the section ticked by FLAGS[i].
     */
    static final int[] LABELS = {R.string.lbl1_arrival, R.string.lbl1_departure, R.string.lbl1_adults, R.string.lbl1_children,
            R.string.lbl1_phones, R.string.lbl1_emails, R.string.lbl1_address, R.string.lbl1_rooms, R.string.lbl1_notes,
            R.string.lbl1_description, R.string.lbl1_payments, R.string.lbl1_deposit, R.string.lbl1_expenses, R.string.lbl1_photos,
            R.string.lbl1_invoice};

    /**
     * Wraps the rows in a bordered table under the title and baseDate's formatted date. It returns
     * the HTML whether or not show opens the viewer.
     */
    public static String buildHtmlReport(Activity activity, DatabaseHelper db, SettingsDatabase settings, Calendar baseDate, boolean show) {
        // The title is encoded here; rows encodes the cells already, except for the invoice.
        StringBuilder html = new StringBuilder("<html><body><h3>").append(TextUtils.htmlEncode(title(activity)))
                .append("</h3><p>").append(DateFormatUtil.formatDate(activity, baseDate)).append("</p><table border=\"1\">");
        for (String[] row : rows(activity, db, true)) {
            html.append("<tr>");
            for (String cell : row) html.append("<td>").append(cell).append("</td>");
            html.append("</tr>");
        }
        html.append("</table></body></html>");
        // The whole document travels as an intent extra to the viewer.
        if (show) activity.startActivity(new Intent(activity, ActHtmlViewerCL.class).putExtra(ActHtmlViewerCL.EXTRA_HTML, html.toString()));
        return html.toString();
    }

    /** Tab-separated, the range on the first line; save writes it to the backup folder. */
    public static String buildTextReport(Activity activity, DatabaseHelper db, boolean save) {
        // The title line comes first, then one line per row with its cells joined by tabs.
        StringBuilder text = new StringBuilder(title(activity)).append('\n');
        for (String[] row : rows(activity, db, false)) text.append(TextUtils.join("\t", row)).append('\n');
        // When saving is asked for and saveText returns null, the caller gets the failure message
        // instead of the report text.
        if (save && autobackup.AutoBackupService.saveText(activity, "report", text.toString()) == null) {
            return activity.getString(R.string.content_text_couldnot_completeop);
        }
        return text.toString();
    }

    /**
     * The OK button has no listener, so it only closes the dialog.
     */
    public static void showMessage(Activity activity, boolean cancelable, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private static String title(Activity activity) {
        // The same preferences file, named after the package, that rows reads the range and flags
        // from.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // A missing range preference defaults to 0, so the epoch date is shown.
        from.setTimeInMillis(prefs.getLong(activity.getString(R.string.i_pref_sel_rsvs_rpt_date_start), 0));
        to.setTimeInMillis(prefs.getLong(activity.getString(R.string.i_pref_sel_rsvs_rpt_date_end), 0));
        return activity.getString(R.string.lbl1_report) + " " + DateFormatUtil.formatDate(activity, from) + " - " + DateFormatUtil.formatDate(activity, to);
    }

    /** The header row, one row per reservation and, with the invoice, the totals in the default currency. */
    private static ArrayList<String[]> rows(Activity activity, DatabaseHelper db, boolean html) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        ArrayList<Integer> columns = new ArrayList<Integer>();
        // A flag that was never set counts as ticked. With only arrival and invoice ticked,
        // columns is [0, 14]; the indexes are always added in ascending order.
        for (int i = 0; i < FLAGS.length; i++) if (prefs.getBoolean(activity.getString(FLAGS[i]), true)) columns.add(i);
        ArrayList<String[]> rows = new ArrayList<String[]>();
        String[] header = new String[columns.size()];
        // Each header cell takes the LABELS entry at the same index as its column.
        for (int c = 0; c < header.length; c++) header[c] = activity.getString(LABELS[columns.get(c)]);
        rows.add(header);
        // Maps room ids to names; an id missing from the map gives null, which becomes an empty
        // cell further down.
        HashMap<Long, String> rooms = EntryQuery.getNameMap(activity, db);
        // Totals add up every listed reservation, whichever columns are shown.
        double total = 0, discount = 0;
        // Reservations come from the stored range, filtered by the non-deleted status.
        for (EntryRow entry : (ArrayList<EntryRow>) ReservationDb.findInRange(-9999L, -9999L, activity, db,
                prefs.getLong(activity.getString(R.string.i_pref_sel_rsvs_rpt_date_start), 0),
                prefs.getLong(activity.getString(R.string.i_pref_sel_rsvs_rpt_date_end), 0),
                activity.getResources().getInteger(R.integer.reservation_non_deleted_))) {
            ContentValues values = entry.getValues();
            // The customer id feeds the contact lookup, the name label and both address lines.
            long customer = values.getAsLong(activity.getString(2131886671));
            ContentValues contact = ContactRepository.getContact(customer, activity, db);
            ContentValues price = ReservationDb.buildPriceSummary(entry.getId(), activity, db);
            ContentValues record = ReservationDb.getRecordValues(entry.getId(), activity, db);
            // The "tot" and "dsc" values of each price summary are added to the running totals.
            total += price.getAsDouble("tot");
            discount += price.getAsDouble("dsc");
            int photos = 0;
            // The photo count sums the entries of every linked item; for example, two links with 3
            // and 1 entries give 4.
            for (EntryRow pet : AppointmentItemDb.listLinks(entry.getId(), activity, db)) {
                photos += EntryDao.listForPet(pet.getValues().getAsLong(activity.getString(R.string.fc_product_id)), activity, db).size();
            }
            // Built from the stored year, month and day; its time of day does not matter because
            // only the date is formatted.
            Calendar day = Calendar.getInstance();
            day.set(values.getAsInteger(activity.getString(2131886672)), values.getAsInteger(activity.getString(2131886665)),
                    values.getAsInteger(activity.getString(2131886663)));
            String arrival = DateFormatUtil.formatDate(activity, day);
            // The departure date is the arrival date plus the day count from that field, and add
            // rolls over months and years; for example, 30 December plus 3 gives 2 January.
            day.add(Calendar.DAY_OF_YEAR, values.getAsInteger(activity.getString(2131886664)));
            // The order here must match FLAGS, because cells are picked by the same indexes.
            String[] all = {arrival, DateFormatUtil.formatDate(activity, day),
                    ContactRepository.formatLabel(activity, db, customer, 2), ReservationDb.buildSummary(entry.getId(), activity, db),
                    contact == null ? "" : contact.getAsString(activity.getString(2131886742)),
                    contact == null ? "" : contact.getAsString(activity.getString(2131886735)),
                    (ContactRepository.getAddress(activity, db, customer, 0) + " " + ContactRepository.getAddress(activity, db, customer, 1)).trim(),
                    rooms.get(values.getAsLong(activity.getString(2131886668))), values.getAsString(activity.getString(2131886670)),
                    values.getAsString(activity.getString(2131886666)), money(record, activity.getString(R.string.column_name_prepayment)),
                    money(record, activity.getString(R.string.column_name_deposit)), money(record, activity.getString(R.string.column_name_lunch_total)),
                    "" + photos, price.getAsString("txt")};
            String[] row = new String[columns.size()];
            for (int c = 0; c < row.length; c++) {
                // A null cell becomes an empty string.
                String cell = all[columns.get(c)] == null ? "" : all[columns.get(c)];
                // The invoice cell stays as raw HTML for the table. For text, Html.fromHtml strips
                // the tags and newlines become spaces, so each reservation stays on one line.
                if (columns.get(c) == FLAGS.length - 1) row[c] = html ? cell : Html.fromHtml(cell).toString().replace('\n', ' ');
                else row[c] = html ? TextUtils.htmlEncode(cell) : cell;
            }
            rows.add(row);
        }
        // Because columns ascends and the invoice is the highest index, the last cell of the
        // totals row falls under the invoice column.
        if (columns.contains(FLAGS.length - 1)) {
            String[] totals = new String[columns.size()];
            for (int c = 0; c < totals.length; c++) totals[c] = "";
            // Two decimals in the default locale, so 1234.5 becomes "1234.50", or "1234,50" where
            // the comma is the decimal mark.
            totals[totals.length - 1] = activity.getString(R.string.lbl1_price) + " " + String.format(Locale.getDefault(), "%.2f", total)
                    + " " + activity.getString(R.string.lbl1_discount) + " " + String.format(Locale.getDefault(), "%.2f", discount);
            rows.add(totals);
        }
        return rows;
    }

    private static String money(ContentValues values, String column) {
        // Formats the column's value with two decimals in the default locale.
        return String.format(Locale.getDefault(), "%.2f", values.getAsDouble(column));
    }
}
