/*
 * Static helpers over one SQLite table of reservations, each call opening the writable database of
 * the DatabaseHelper it receives, with the table and column names read from string resources. A
 * row keeps its check-in as separate year, zero-based month and day columns plus a length in days;
 * most date queries rebuild a 'YYYY-MM-DD' text in SQL with strftime to compare against bounds,
 * while the Java loops rebuild the same dates with Calendar. Query methods turn rows into EntryRow
 * lists, reminder entries, export strings or HTML summaries, and the export and import methods
 * share one numbered field format. Only deleteWithNotify and deleteReservation also call
 * AppointmentItemDb and ReminderScheduler; the other deletes touch this table alone.
 */
package gmin.app.reservations.pht.free;

import app.ui.AppointmentItemDb;
import app.ui.CategoryStore;
import app.ui.ReminderScheduler;
import app.ui.ContactRepository;
import app.ui.ReminderOptions;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.FileTransferConstants;
import app.ui.ItemPricer;
import app.ui.ItemLinkDb;
import app.ui.SettingsDatabase;

import app.ui.ItemTable;
import model.PricedItem;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Declared abstract and made only of static methods, so it cannot be instantiated directly and is
 * used through the class name. Every method resolves the table and column names from resources on
 * each call, so those resource strings must match the schema that DatabaseHelper creates.
 */
public abstract class ReservationDb {


    /**
     * Removes every row whose resource-named column equals -1, bound as the text "-1". This is the
     * column clearAssignments sets to -1 on all rows, so calling clearAssignments first and this
     * method afterwards empties the table. The number of deleted rows is dropped and nothing is
     * rescheduled.
     */
    public static void deleteUnassigned(Activity p_activity, DatabaseHelper p_databaseHelper) {
        final String l_tableName =  p_activity.getResources().getString(2131886319);
        String        l_selection = p_activity.getResources().getString(2131886650) +" = ?";
        String[]      l_selectionArgs = {"-1"} ;

        // Delete the rows

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        l_db.delete(l_tableName, l_selection, l_selectionArgs);

    }



    /**
     * @param  p_values_string  comma separated entries, each in the format '[long]:[int]:[double]'
     * @return list of parsed entries whose first value is positive
     */
    public static ArrayList parseEntries(String p_values_string) {
        // The list is raw and holds PricedItem objects; buildNotes casts each element back.
        // Entries whose first field is unparsable or not above zero are dropped, while a bad
        // second or third field keeps the entry with -1 or -1.0 in that place.
        ArrayList   l_results = new ArrayList<>();
        int         l_wri_idx = 0;

        // The values are separated with commas.

        String[] l_values_string = p_values_string.split(",");
        for (String l_val_str : l_values_string) {

            // Each entry has its fields separated with colons

            String[] l_res_prop_people =  l_val_str.split(":");
            // Worked example: "12:3:4.5,0:1:2,7:x" gives PricedItem(12, 3, 4.5), drops "0:1:2"
            // because 0 is not above zero, and keeps "7:x" as PricedItem(7, -1, -1.0).
            if (l_res_prop_people.length >= 2) {

                // Initialize values in case parse fails

                long l_resId        = -1L;
                int  l_propId       = -1;
                double l_pricePerUnit = -1.0d;

                try { l_resId = Long.parseLong(l_res_prop_people[0]); }
                catch (Exception e) { }

                try { l_propId = Integer.parseInt(l_res_prop_people[1]); }
                catch (Exception e) { }

                // With only two fields, reading index 2 throws ArrayIndexOutOfBoundsException,
                // which the catch absorbs, so the price stays -1.0 and the entry is still kept.
                try { l_pricePerUnit = Double.parseDouble(l_res_prop_people[2]); }
                catch (Exception e) { }

                // Keep only entries with a valid first value

                if (l_resId > 0L) {
                    // Adding at the running write index is the same as appending, since l_wri_idx
                    // always equals the list size at this point.
                    l_results.add(l_wri_idx, new PricedItem(l_resId, l_propId, l_pricePerUnit));
                    l_wri_idx++;
                }
            }
        }

        return l_results;
    }



    /**
     * Updates the row whose literal _id column equals p_resKey, as deleteReservation does, whereas
     * getRecordValues and the other lookups key on the resource-named id column. The update count
     * is not checked, so true comes back even when no row matched; an empty p_resVals makes
     * SQLiteDatabase.update throw IllegalArgumentException.
     */
    public static boolean updateById(long p_resKey, ContentValues p_resVals, Context p_context, DatabaseHelper p_databaseHelper) {

        final String              l_tableName  = p_context.getResources().getString(2131886319);
        SQLiteDatabase l_databaseHandle = p_databaseHelper.getWritableDatabase();

        final String l_whereClause        = "_id = ?";
        final String[]   l_whereArgs      =  {""+p_resKey};
        l_databaseHandle.update(l_tableName, p_resVals, l_whereClause, l_whereArgs);

        return true;

    }


    /**
     * Answers whether any qualifying reservation still has a reminder more than 15 seconds ahead.
     * SQL narrows the rows and sorts them by check-in; the loop then returns true at the first row
     * for which ReminderOptions.computeAlarmTime, applied to either reminder column, gives a time
     * past the limit. The cursor is closed on every return path.
     */
    public static boolean hasImminentBooking(Context p_context, DatabaseHelper p_databaseHelper) {
        // Captured once before the query, so every row is compared with the same limit computed
        // further down.
        long                  l_nowMs         = System.currentTimeMillis();
        Calendar l_checkInCal   = Calendar.getInstance();
        l_checkInCal.set(Calendar.SECOND, 0);

        final String                   l_tableName     = p_context.getResources().getString(2131886319);
        String[] l_projection = {
                p_context.getResources().getString(2131886613),
                p_context.getResources().getString(2131886672),
                p_context.getResources().getString(2131886665),
                p_context.getResources().getString(2131886663),
                p_context.getResources().getString(2131886664),
                p_context.getResources().getString(2131886669),
                p_context.getResources().getString(2131886652),
                p_context.getResources().getString(2131886651),
                p_context.getResources().getString(2131886706)
        };

        // Build the terms to use in where statement

        String   l_terms = p_context.getResources().getString(2131886669) +" <> ?  AND ( "+
                p_context.getResources().getString(2131886651)+" <> ? OR "+
                p_context.getResources().getString(2131886706)+" <> ?  ) AND ( strftime('%Y-%m-%d %H:%M:%S', "+
                p_context.getResources().getString(2131886672)+"||'-'||substr('0' || ("+
                p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||substr('0' || ("+
                p_context.getResources().getString(2131886663)+
                "), -2) ||' 10:05:00',  '-0 day' ) >= DATETIME('now', 'start of day') )";


        // Bound in order to the three placeholders: the status value rows must differ from, then
        // "-1" twice, so a row passes when at least one reminder column is set. The date test
        // builds text such as 'Y-03-07 10:05:00' from month column 2 and day 7, padding with
        // substr('0'||x,-2), and SQLite evaluates DATETIME('now', 'start of day') in UTC.
        String l_args[] = {"" + p_context.getResources().getInteger(2131361794), "-1", "-1"};

        // Build order by clause

        String l_orderby = p_context.getResources().getString(2131886672) +","+
                           p_context.getResources().getString(2131886665) +","+
                           p_context.getResources().getString(2131886663);

        // Get all rows matching state

        SQLiteDatabase l_dataBaseHandle = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,
                l_terms,
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_orderby,  // The sort order
                null);


        // No row found ?

        if (l_cursor == null || !l_cursor.moveToFirst())  {
            if (l_cursor != null) { l_cursor.close(); }
            return false;
        }

        // Loop through the rows, and check if an alarm is set more than 15 seconds from now
        do {
            // Both slot values are passed to ReminderOptions.computeAlarmTime, even when one of them is -1.
            if ((l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))) != -1L) ||
                    (l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))) != -1L)) {

                // Calculate millisecond representation

                l_checkInCal.set(l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))),
                        12, 0);
                // The five-argument set leaves seconds untouched, so they are zeroed here, while
                // milliseconds keep the Calendar's creation value; the booking start shared by
                // both reminder columns is the check-in day at 12:00 local time.
                l_checkInCal.set(Calendar.SECOND, 0);
                long l_bookStartMs = l_checkInCal.getTimeInMillis();

                long l_newAlarmTimeMs = ReminderOptions.computeAlarmTime(l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))), l_bookStartMs);
                // 15000 ms is 15 seconds; an alarm exactly at the limit does not count because
                // both tests use a strict greater-than.
                long l_limitMs = 15000L + l_nowMs;
                // Returns at the first qualifying row, so later rows are never read; the cursor is
                // owned by this method and has to be closed before each early return.
                if (l_newAlarmTimeMs > l_limitMs) {
                    l_cursor.close();
                    return true;
                }

                if (ReminderOptions.computeAlarmTime(l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))), l_bookStartMs) > l_limitMs) {
                    l_cursor.close();
                    return true;
                }

            }

        } while (l_cursor.moveToNext());

        // Reached only after every row was checked without finding a future alarm; the null case
        // already returned earlier, so this guard does not change the outcome.
        if (l_cursor != null) { l_cursor.close(); }

        return false;
    }


    /**
     * Turns a reminder setting code into an absolute time by moving the given Calendar, which must
     * already hold the booking day and time; it mutates that Calendar, so callers reset it before
     * reusing it. Codes 1, 2 and 3 pick 07:00, 08:00 and 11:00 on the booking day; codes 4 to 7
     * step back one day and pick 08:00, 11:00, 16:00 and 19:00. Example: a booking on day D at
     * 12:00 with code 6 gives D-1 at 16:00.
     */
    private static long slotStartMillis(Calendar p_bookStartCal, int p_slot) {

        // Returning 0 for -1 puts the time at the epoch, so buildReminders' future test rejects it
        // without a special case, and the Calendar is left untouched.
        if (p_slot == -1) { return 0L; }

        p_bookStartCal.set(Calendar.SECOND, 0);
        p_bookStartCal.set(Calendar.MILLISECOND, 0);


        switch (p_slot) {
            case 1: {
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 7);
                break;
            }
            case 2: {
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 8);
                break;
            }
            case 3: {
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 11);
                break;
            }
            case 4: { // day before
                // add on DAY_OF_YEAR rolls into the previous month or year as needed, so a booking
                // on the first day of a month gets a reminder on the last day of the month before.
                p_bookStartCal.add(Calendar.DAY_OF_YEAR, -1);
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 8);
                break;
            }
            case 5: { // day before
                p_bookStartCal.add(Calendar.DAY_OF_YEAR, -1);
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 11);
                break;
            }
            case 6: { // day before
                p_bookStartCal.add(Calendar.DAY_OF_YEAR, -1);
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 16);
                break;
            }
            case 7: { // day before
                p_bookStartCal.add(Calendar.DAY_OF_YEAR, -1);
                p_bookStartCal.set(Calendar.MINUTE, 0);
                p_bookStartCal.set(Calendar.HOUR_OF_DAY, 19);
                break;
            }
            // Codes outside 1 to 7, including 0, fall through unchanged, so the result is the
            // caller's booking time with seconds and milliseconds zeroed.
            default:
                break;
        }

        p_bookStartCal.set(Calendar.SECOND, 0);
        p_bookStartCal.set(Calendar.MILLISECOND, 0);

        return p_bookStartCal.getTimeInMillis();
    }


    /**
     * Writes -1 into the resource-named column on every row, since update runs with a null where
     * clause; afterwards deleteUnassigned matches all rows. No reminders are rescheduled here.
     */
    public static void clearAssignments(Activity p_activity, DatabaseHelper p_databaseHelper) {
        final String l_tableName =  p_activity.getResources().getString(2131886319);

        // Create a new map of values, where column names are the keys

        ContentValues l_values = new ContentValues();
        l_values.put(p_activity.getResources().getString(2131886650), Integer.valueOf(-1));

        // Make the update

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        l_db.update(l_tableName, l_values, null, null);

    }


    /**
     * delete all rows of the table
     * @return true if exactly one row was deleted
     */
    public static boolean deleteAll(Activity p_activity, DatabaseHelper p_databaseHelper) {
        final String l_tableName =  p_activity.getResources().getString(2131886319);

        // Delete rows

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        // A null where clause removes every row and delete returns how many there were; that count
        // is compared with 1 to form the result.
        int result = l_db.delete(l_tableName, null, null);

        return (result == 1);
    }

    /**
     * delete reservations with the given key, clean up dependent items and notify the change
     *
     * @param p_refKey  key to delete
     * @param p_activity
     * @param p_databaseHelper
     */
    public static void deleteWithNotify(long p_refKey, Activity p_activity, DatabaseHelper p_databaseHelper) {

        // Delete parent record

        final String l_tableName =  p_activity.getResources().getString(2131886319);
        // Matches on the column that loadGroupedEntries reads as the guest key, not on the row id,
        // so every reservation carrying p_refKey in that column is removed by one statement.
        final String   l_selection = p_activity.getResources().getString(2131886671) +" = ?";
        String[] l_selectionArgs = {""+p_refKey}  ;
        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        // The parent delete comes first so that AppointmentItemDb.deleteOrphans, called next, runs
        // after these reservations are gone. ReminderScheduler.schedule is then called with the
        // current time and 2, the same call deleteReservation makes.
        l_db.delete(l_tableName, l_selection, l_selectionArgs);

        // Delete records in child items table

        AppointmentItemDb.deleteOrphans(p_activity,  p_databaseHelper);

        // Notify the change

        new ReminderScheduler().schedule(p_activity, System.currentTimeMillis(), 2) ;

    }

    /**
     * Deletes every row whose value in the column that queryRange compares with
     * p_parent_property_fk equals p_refKey. Unlike deleteWithNotify and deleteReservation it does
     * not touch item rows or call the reminder scheduler.
     */
    public static void deleteByKey(long p_refKey, Context p_context, DatabaseHelper p_databaseHelper) {

        final String l_tableName =  p_context.getString(2131886319);
        final String   l_selection = p_context.getString(2131886668) +" = ?";
        String[] l_selectionArgs = {""+p_refKey}  ;
        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        l_db.delete(l_tableName, l_selection, l_selectionArgs);

    }



    /**
     * Deletes one reservation by its literal _id. AppointmentItemDb.reassignReservation is called
     * with this id and -1 before the delete, so item rows are handled while the reservation still
     * exists; ReminderScheduler.schedule then runs with the current time and 2. The delete count
     * is not checked, so the result is always true. deleteOldRecords calls this once per expired
     * row, so each removal triggers its own schedule call.
     */
    public static boolean deleteReservation(long p_resId, Context p_context, DatabaseHelper p_databaseHelper) {

        final String l_tableName =  p_context.getResources().getString(2131886319);
        String[] l_selArgs = {""+p_resId};

        // Release the references to the reservation held by its items

        AppointmentItemDb.reassignReservation(p_resId, -1L,   p_context,   p_databaseHelper);

        // delete the reservation

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        l_db.delete(l_tableName, "_id = ?", l_selArgs);

        // Notify the change

        new ReminderScheduler().schedule(p_context, System.currentTimeMillis(), 2) ;
        return true;
    }



    /**
     * Produces one string per table row, in whatever order SQLite returns them since no sort is
     * given. Only the id column is queried here; getRecordValues then re-reads each full row, so
     * an export costs one extra query per reservation. Each string holds the id field, then fields
     * 0 to 22 each written as prefix, index, separator, escaped value, postfix, index, separator,
     * and ends with the post-line text; the header precedes only the first string.
     */
    public static ArrayList exportToStrings(Context p_context, DatabaseHelper p_databaseHelper) {
        ArrayList l_resultVect = new ArrayList<>();
        int l_curResId_idx = 0;

        // get cursor on all rows of the database

        final String l_tableName = p_context.getResources().getString(2131886319);
        String l_headerMiddle = p_context.getResources().getString(2131886118);
        String[] l_projection = {
                p_context.getResources().getString(2131886613)
        };

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_db.query(l_tableName,
                l_projection,   // The array of columns to return (pass null to get all)
                null,     // all rows
                null,
                null,  // don't group the rows
                null, // don't filter by row groups
                null,
                null);


        // Initialize field names and export templates
        String l_fieldValuePrefix = p_context.getResources().getString(2131886361);
        String l_fieldValuePostfix = p_context.getResources().getString(2131886473);
        String l_fieldValueSeperator =  p_context.getResources().getString(2131886351);
        String l_resIdFieldName = p_context.getResources().getString(2131886333);

        String l_postLineInsert = p_context.getResources().getString(2131886472);
        String l_header =   p_context.getResources().getString(2131886362) + l_headerMiddle + p_context.getResources().getString(2131886474);

        // Loop over select data

        if (l_cursor != null && l_cursor.moveToFirst()) {
             do {

                 // Get res id

                 Long l_resid_long = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613))));
                 String l_id_str = l_header+l_resIdFieldName+l_resid_long+l_fieldValueSeperator;

                 // Get values from data base table

                 ContentValues l_cv = getRecordValues (l_resid_long, p_context, p_databaseHelper);

                 // Add table columns of reservation

                 EntryRow l_er = new EntryRow(l_resid_long,l_cv);

                 // The field indexes are the keys importFromStrings matches on, so each index must
                 // stay paired with the same column and Java type in both methods; renumbering
                 // breaks the import of files already written. A null value is concatenated as the
                 // text "null" before escaping.
                 l_id_str = l_id_str + l_fieldValuePrefix + "0" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886672)))+l_fieldValuePostfix+"0"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "1" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886665)))+l_fieldValuePostfix+"1"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "2" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886663)))+l_fieldValuePostfix+"2"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "3" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886664)))+l_fieldValuePostfix+"3"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "4" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsLong(p_context.getResources().getString(2131886671)))+l_fieldValuePostfix+"4"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "5" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsLong(p_context.getResources().getString(2131886667)))+l_fieldValuePostfix+"5"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "6" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsLong(p_context.getResources().getString(2131886668)))+l_fieldValuePostfix+"6"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "7" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886669)))+l_fieldValuePostfix+"7"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "8" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsString(p_context.getResources().getString(2131886666)))+l_fieldValuePostfix+"8"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "9" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886652)))+l_fieldValuePostfix+"9"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "10" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886651)))+l_fieldValuePostfix+"10"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "11" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsString(p_context.getResources().getString(2131886694)))+l_fieldValuePostfix+"11"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "12" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886706)))+l_fieldValuePostfix+"12"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "13" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsString(p_context.getResources().getString(2131886670)))+l_fieldValuePostfix+"13"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "14" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsLong(p_context.getResources().getString(2131886686)))+l_fieldValuePostfix+"14"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "15" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsString(p_context.getResources().getString(2131886691)))+l_fieldValuePostfix+"15"+l_fieldValueSeperator;
                 // Doubles are written through Double.toString, for example 12.5 or 1.0E7, forms
                 // that new Double in importFromStrings parses back.
                 l_id_str = l_id_str + l_fieldValuePrefix + "16" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsDouble(p_context.getResources().getString(2131886690)))+l_fieldValuePostfix+"16"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "17" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsDouble(p_context.getResources().getString(2131886687)))+l_fieldValuePostfix+"17"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "18" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsDouble(p_context.getResources().getString(2131886688)))+l_fieldValuePostfix+"18"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "19" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsString(p_context.getResources().getString(2131886696)))+l_fieldValuePostfix+"19"+l_fieldValueSeperator;
                 // Field 20 is taken with getAsString although getRecordValues stores it as a
                 // long; the digits come out unchanged and the import reads them back with new
                 // Long.
                 l_id_str = l_id_str + l_fieldValuePrefix + "20" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsString(p_context.getResources().getString(2131886695)))+l_fieldValuePostfix+"20"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "21" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsInteger(p_context.getResources().getString(2131886693)))+l_fieldValuePostfix+"21"+l_fieldValueSeperator;
                 l_id_str = l_id_str + l_fieldValuePrefix + "22" + l_fieldValueSeperator + FileTransferConstants.escape("" + l_er.getValues().getAsDouble(p_context.getResources().getString(2131886689)))+l_fieldValuePostfix+"22"+l_fieldValueSeperator;

                 l_id_str = l_id_str+l_postLineInsert;
                 // Adding at the running counter is an append, so the output order follows cursor
                 // order.
                 l_resultVect.add(l_curResId_idx, l_id_str);
                 l_curResId_idx++;

                 // The header is written only before the first record
                 l_header = "";
             }

            while (l_cursor.moveToNext());
        }

        // Release cursor and return list of records as strings

        if (l_cursor != null) { l_cursor.close();}
        // An empty table, or a null cursor, gives an empty list.
        return l_resultVect;
    }



    /**
     * Copies all 23 stored columns of the row whose resource-named id column equals p_refKey into
     * a fresh ContentValues under the same column names, using the Java type each column is read
     * with. When no row matches the result is empty, never null, and buildNotes and
     * buildPriceSummary rely on size() == 0 to detect a missing reservation. exportToStrings reads
     * exactly these 23 values by name.
     */
    public static ContentValues getRecordValues(long p_refKey, Context p_context, DatabaseHelper p_databaseHelper) {

        ContentValues l_values = new ContentValues();

        final String l_tableName =  p_context.getResources().getString(2131886319);
        // Selecting * lets the table carry more columns than are copied; only the names listed
        // below end up in the result.
        final String[]   l_projection   = {"*"};
        final String   l_selection =
                p_context.getResources().getString(2131886613) +" = ?";
        String[] l_selectionArgs = {""+p_refKey}  ;
        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_db.query(l_tableName,
                l_projection,   // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_selectionArgs,
                null,  // don't group the rows
                null, // don't filter by row groups
                null,
                null);



        // Only the first matching row is read; any further rows with the same key are ignored.
        if (l_cursor != null && l_cursor.moveToFirst()) {

            l_values.put(p_context.getResources().getString(2131886672),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))));
            l_values.put(p_context.getResources().getString(2131886665),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))));
            l_values.put(p_context.getResources().getString(2131886663),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))));
            l_values.put(p_context.getResources().getString(2131886664),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
            l_values.put(p_context.getResources().getString(2131886671),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886671))));
            l_values.put(p_context.getResources().getString(2131886667),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886667))));
            l_values.put(p_context.getResources().getString(2131886668),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886668))));
            l_values.put(p_context.getResources().getString(2131886669),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886669))));
            l_values.put(p_context.getResources().getString(2131886666),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886666))));
            l_values.put(p_context.getResources().getString(2131886652),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886652))));
            l_values.put(p_context.getResources().getString(2131886651),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))));
            l_values.put(p_context.getResources().getString(2131886706),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))));
            l_values.put(p_context.getResources().getString(2131886694),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886694))));
            l_values.put(p_context.getResources().getString(2131886670),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886670))));
            l_values.put(p_context.getResources().getString(2131886686),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886686))));
            l_values.put(p_context.getResources().getString(2131886691),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886691))));
            l_values.put(p_context.getResources().getString(2131886693),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886693))));
            l_values.put(p_context.getResources().getString(2131886690),    l_cursor.getDouble (l_cursor.getColumnIndex(p_context.getResources().getString(2131886690))));
            l_values.put(p_context.getResources().getString(2131886689),    l_cursor.getDouble (l_cursor.getColumnIndex(p_context.getResources().getString(2131886689))));
            l_values.put(p_context.getResources().getString(2131886687),    l_cursor.getDouble (l_cursor.getColumnIndex(p_context.getResources().getString(2131886687))));
            l_values.put(p_context.getResources().getString(2131886688),    l_cursor.getDouble (l_cursor.getColumnIndex(p_context.getResources().getString(2131886688))));
            l_values.put(p_context.getResources().getString(2131886696),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886696))));
            l_values.put(p_context.getResources().getString(2131886695),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886695))));

        }

        // Release cursor and return the Content values of the record

        if (l_cursor != null) { l_cursor.close();}

        return l_values;
    }



    /**
     * build list with up to two reminders for each upcoming reservation
     * @param p_context
     * @param p_databaseHelper
     * @return
     */
    public static ArrayList buildReminders(Context p_context, DatabaseHelper p_databaseHelper) {

        ArrayList       l_remindersVector = new ArrayList<>();

        final String                   l_tableName     = p_context.getResources().getString(2131886319);
        final String[]   l_projection   = {
                p_context.getResources().getString(2131886613),
                p_context.getResources().getString(2131886672),
                p_context.getResources().getString(2131886665),
                p_context.getResources().getString(2131886663),
                p_context.getResources().getString(2131886669),
                p_context.getResources().getString(2131886651),
                p_context.getResources().getString(2131886706)};

        // Build selection terms

        String   l_terms = p_context.getResources().getString(2131886669) +" <> ?  AND ( "+
                p_context.getResources().getString(2131886651)+" <> ? OR "+
                p_context.getResources().getString(2131886706)+" <> ?  ) AND ( strftime('%Y-%m-%d %H:%M:%S', "+
                p_context.getResources().getString(2131886672)+"||'-'||substr('0' || ("+
                p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||substr('0' || ("+
                p_context.getResources().getString(2131886663)+
                "), -2)  ||' '||'12:00:00', '-0 day' ) > DATETIME('now', 'start of day') )";

        // Same binding order as in hasImminentBooking: the excluded status, then -1 for each
        // reminder column.
        String   l_args[] = {""+p_context.getResources().getInteger(2131361794), "-1", "-1"} ;

        // Build order by clause

        String l_orderby = p_context.getResources().getString(2131886672) +","+
                p_context.getResources().getString(2131886665) +","+
                p_context.getResources().getString(2131886663);
        // Get all rows matching state

        SQLiteDatabase l_dataBaseHandle = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,
                l_terms,
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_orderby,  // The sort order
                null);


        if (l_cursor != null && l_cursor.moveToFirst()) {

            // Loop through the rows, and add one entry per future reminder

            Calendar    l_bookStartCal   = Calendar.getInstance();
            // One Calendar serves all rows; seconds and milliseconds are zeroed here and again
            // after each set, so booking starts fall exactly on 12:00:00.000 local time.
            l_bookStartCal.set(Calendar.SECOND, 0);
            l_bookStartCal.set(Calendar.MILLISECOND, 0);
            // Taken once, so all rows share the same one-second threshold computed below.
            long l_nowMs = System.currentTimeMillis();
            int         l_remIdx = 0;

            do {

                Long l_bookKey = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613))));

                // Calculate millisecond representation

                l_bookStartCal.set(l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))),
                        12, 0,0);
                l_bookStartCal.set(Calendar.SECOND, 0);
                l_bookStartCal.set(Calendar.MILLISECOND, 0);
                // Kept so the Calendar can be put back to the booking start after slotStartMillis
                // moves it for the first reminder column.
                long l_bookStartMs = l_bookStartCal.getTimeInMillis();

                // Get reminders for the selected setting

                long l_alarmTime_1 = slotStartMillis(l_bookStartCal, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))));
                long l_limitMs = l_nowMs + 1000L;
                // Example: with code 5 and a check-in tomorrow, the reminder is today at 11:00,
                // added only if that is still more than a second away.
                if (l_alarmTime_1  > l_limitMs) {  // future reminder

                    ContentValues l_remInfoValues = new ContentValues();
                    l_remInfoValues.put  (p_context.getString(2131886674),      l_bookKey);
                    l_remInfoValues.put  (p_context.getString(2131886676),      Integer.valueOf(0));
                    l_remInfoValues.put  (p_context.getString(2131886675),      Long.valueOf(l_alarmTime_1)) ;
                    l_remInfoValues.put  (p_context.getString(2131886673),      Long.valueOf(0L));
                    l_remindersVector.add(l_remIdx, l_remInfoValues);
                    l_remIdx ++;
                }

                // slotStartMillis changed the Calendar's day and hour for the first column, so it
                // is reset here; without this the second reminder would be computed from the first
                // reminder's time instead of the booking start.
                l_bookStartCal.setTimeInMillis(l_bookStartMs);
                long l_alarmTime_2 = slotStartMillis(l_bookStartCal, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))));
                if (l_alarmTime_2  > l_limitMs) {  // future reminder

                    ContentValues l_remInfoValues = new ContentValues();
                    l_remInfoValues.put  (p_context.getString(2131886674),        l_bookKey);
                    l_remInfoValues.put  (p_context.getString(2131886676),        Integer.valueOf(1));
                    l_remInfoValues.put  (p_context.getString(2131886675),        Long.valueOf(l_alarmTime_2)) ;
                    l_remInfoValues.put  (p_context.getString(2131886673),        Long.valueOf(0L));
                    l_remindersVector.add(l_remIdx, l_remInfoValues);
                    l_remIdx ++;
                }

            } while (l_cursor.moveToNext());
        }

        // Release cursor

        if (l_cursor != null) {l_cursor.close();}
        // The list is empty when no row qualifies or every reminder is past; entries follow
        // check-in order, with the first column's reminder before the second within one booking.
        return l_remindersVector;
    }



    /*
    Return list of EntryRow for reservations with the given status overlapping the period.
    */

    public static ArrayList findInRange(long p_property_fk, long p_parent_property_fk, Context p_context, DatabaseHelper p_databaseHelper, long p_fromDate, long p_toDate, int p_status) {
        // Plain form of queryRange with the preference filters off, so every row that passes the
        // SQL status, window and key tests is returned.
        return queryRange(false, p_property_fk, p_parent_property_fk, p_context, p_databaseHelper, p_fromDate, p_toDate, p_status);
    }

    /**
     * Returns reservations with exactly status p_status whose day span overlaps the window from
     * p_fromDate to p_toDate, ordered by check-in. SQL keeps rows whose check-out day, the
     * check-in day plus the length in days, is on or after the window's first day and whose
     * check-in day is on or before its last day, both bounds turned into local dates. With
     * p_applySearchFilters, three preference flags then drop rows in Java; each kept row becomes
     * an EntryRow of 17 copied columns.
     */
    public static ArrayList queryRange(boolean p_applySearchFilters, long p_property_fk, long p_parent_property_fk, Context p_context, DatabaseHelper p_databaseHelper, long p_fromDate, long p_toDate, int p_status) {
        ArrayList l_resultVect = new ArrayList<>();

        final String l_tableName =   p_context.getResources().getString(2131886319);
        final String[]   l_projection   =  {"*"};

        // -1 for either bound is replaced, with 0 for the start and a fixed large millisecond
        // value for the end, so -1 is accepted on either side without being read as a negative
        // timestamp.
        if (p_fromDate == -1L) {  p_fromDate = 0L;                  }
        if (p_toDate   == -1L) {  p_toDate   = 67092816972922L;  }

        // Worked example: month column 2, day 7 and length 3 give check-in 'Y-03-07' and, through
        // the '+3 day' modifier, check-out 'Y-03-10'; a window from Y-03-09 to Y-03-20 keeps the
        // row since 03-10 >= 03-09 and 03-07 <= 03-20. The bounds are spliced into the SQL as
        // integers, and integer division by 1000 turns them into seconds for 'unixepoch'.
        String l_selection =
                p_context.getResources().getString(2131886669)+" = ?  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+' || "+
                        p_context.getResources().getString(2131886664)+ " || ' day' )  >= DATE( "+p_fromDate+
                        "/1000,'unixepoch','localtime')  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+0 day' )  <= DATE( " + p_toDate +
                        "/1000,'unixepoch','localtime') ";

        String[]      l_selectionArgs;
        // -9999 marks a key as not given and -1 also disables it in most branches. Two real keys
        // filter both columns; a real p_property_fk with p_parent_property_fk of -9999 filters
        // only the first; p_property_fk of -9999 with a real parent key filters only the second;
        // any other mix, such as a real key beside -1 or both -9999, adds no key filter.
        if (p_property_fk != -9999L && p_property_fk != -1L && p_parent_property_fk != -9999L && p_parent_property_fk != -1L) {
            l_selection +=  " AND "+p_context.getResources().getString(2131886671)+" = ? ";
            l_selection +=  " AND "+p_context.getResources().getString(2131886668)+" = ? ";
            // Argument order follows the placeholders: status first, then the keys in the order
            // their conditions were appended.
            l_selectionArgs = new String[]{""+p_status, "" + p_property_fk, "" + p_parent_property_fk};
        } else if (p_property_fk != -9999L && p_property_fk != -1L && p_parent_property_fk == -9999L) {
            l_selection +=  " AND "+p_context.getResources().getString(2131886671)+" = ? ";
            l_selectionArgs = new String[]{""+p_status, "" + p_property_fk};
        } else if (p_property_fk == -9999L && p_parent_property_fk != -9999L && p_parent_property_fk != -1L) {
            l_selection +=  " AND "+p_context.getResources().getString(2131886668)+" = ? ";
            l_selectionArgs = new String[]{""+p_status, "" + p_parent_property_fk};
        } else {
            l_selectionArgs = new String[]{""+p_status};
        }

        // order by date

        String   l_order_by = p_context.getResources().getString(2131886672)+","+p_context.getResources().getString(2131886665)+","+p_context.getResources().getString(2131886663);

        // Get reservations

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_db.query(l_tableName,
                l_projection,   // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_selectionArgs,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_order_by,  // The sort order
                null);

        // Read the user search filters
        SharedPreferences l_sp = p_context.getSharedPreferences(p_context.getString(2131886528), Context.MODE_PRIVATE);
        boolean  l_filter_heide_last    =  l_sp.getBoolean(p_context.getString(2131886531),      true);
        boolean  l_filter_in_progress   =  l_sp.getBoolean(p_context.getString(2131886530),     true);
        boolean  l_filter_dep_in_future =  l_sp.getBoolean(p_context.getString(2131886529),           true);

        Calendar l_calendar = Calendar.getInstance();

        if (l_cursor != null && l_cursor.moveToFirst()) {

            int l_featured_idx = 0;

            do {
                // Milliseconds are cleared and the six-argument set zeroes seconds, so check-in
                // and the derived check-out both sit at exactly 12:00 local time.
                l_calendar.set(Calendar.MILLISECOND, 0);
                l_calendar.set(
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))),
                        12, 0,0);
                long l_long_inprogress_calCheckIn = l_calendar.getTimeInMillis();

                // Adding the length in days to the check-in Calendar gives the check-out;
                // DAY_OF_YEAR crosses month and year ends.
                l_calendar.add(Calendar.DAY_OF_YEAR,  l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                long l_long_inprogress_calCheckOut = l_calendar.getTimeInMillis();

                if (p_applySearchFilters) {

                    // l_m tells whether the check-in instant lies inside the window and l_n
                    // whether the check-out does, both inclusive and using the bounds after any -1
                    // replacement.
                    boolean l_m = (l_long_inprogress_calCheckIn >= p_fromDate) && (l_long_inprogress_calCheckIn <= p_toDate);
                    boolean l_n = (l_long_inprogress_calCheckOut >= p_fromDate) && (l_long_inprogress_calCheckOut <= p_toDate);

                    // Keep only rows matching at least one of the enabled filters
                    boolean l_noFilterMatched;
                    // A row is kept when any enabled flag matches: the first flag with check-in
                    // inside, the third with check-out inside, or the second with neither inside,
                    // which covers a stay spanning the whole window. With all three at their
                    // default true every row is kept; with only the first on, a stay that began
                    // before the window is dropped.
                    if (l_filter_heide_last && l_m) {
                        Log.d("XXX_Srch","START skip");
                        l_noFilterMatched = false;
                    } else {
                        l_noFilterMatched = true;
                    }
                    if (l_filter_dep_in_future && l_n) {
                        Log.d("XXX_Srch","END skip");
                        l_noFilterMatched = false;
                    }
                    if (l_filter_in_progress && !l_m && !l_n) {
                        Log.d("XXX_Srch","IN-PROG skip");
                        l_noFilterMatched = false;
                    }
                    // continue inside a do-while jumps to the while condition, so moveToNext still
                    // runs and a skipped row does not stall the loop.
                    if (l_noFilterMatched) { continue; }
                }

                long                        l_id_long = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613)))) ;
                ContentValues l_values  = new ContentValues();

                // Only 17 of the columns getRecordValues reads are copied; the four double columns
                // and two others are left out, so callers needing amounts or currency go through
                // getRecordValues.
                l_values.put(p_context.getResources().getString(2131886672),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))));
                l_values.put(p_context.getResources().getString(2131886665),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))));
                l_values.put(p_context.getResources().getString(2131886663),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))));
                l_values.put(p_context.getResources().getString(2131886664),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                l_values.put(p_context.getResources().getString(2131886671),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886671))));
                l_values.put(p_context.getResources().getString(2131886667),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886667))));
                l_values.put(p_context.getResources().getString(2131886668),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886668))));
                l_values.put(p_context.getResources().getString(2131886669),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886669))));
                l_values.put(p_context.getResources().getString(2131886666),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886666))));
                l_values.put(p_context.getResources().getString(2131886652),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886652))));
                l_values.put(p_context.getResources().getString(2131886651),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))));
                l_values.put(p_context.getResources().getString(2131886706),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))));
                l_values.put(p_context.getResources().getString(2131886694),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886694))));
                l_values.put(p_context.getResources().getString(2131886670),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886670))));
                l_values.put(p_context.getResources().getString(2131886686),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886686))));
                l_values.put(p_context.getResources().getString(2131886696),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886696))));
                l_values.put(p_context.getResources().getString(2131886695),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886695))));
                // Adding at l_featured_idx appends, since the index counts only kept rows.
                l_resultVect.add(l_featured_idx, new EntryRow(l_id_long, l_values));
                l_featured_idx++;

            } while (l_cursor.moveToNext());
        }

        // Release cursor and return result

        if (l_cursor != null) { l_cursor.close();}

        return l_resultVect;
    }



    /*
    Return list of EntryRow for reservations overlapping the period
    whose text columns contain the search string.
    */

    public static ArrayList searchByText(Context p_context, DatabaseHelper p_databaseHelper, long p_fromDate, long p_toDate,   final String p_text_srch_str) {
        // Search without the preference-based row filters; the SQL window, status and text tests
        // of searchByTextFiltered still apply.
        return searchByTextFiltered(false, p_context,  p_databaseHelper, p_fromDate, p_toDate,   p_text_srch_str);
    }


    /**
     * Unlike queryRange, rows must differ from the status in the integer resource rather than
     * equal a given one, and there is no key filter. The same day-span overlap test applies, then
     * a LIKE test on one or two text columns chosen by two global preferences; matching rows go
     * through the same optional Java filters and become EntryRows of the same 17 columns.
     */
    public static ArrayList searchByTextFiltered(boolean p_applyUserfilters, Context p_context, DatabaseHelper p_databaseHelper, long p_fromDate, long p_toDate,   final String p_text_srch_str) {
        ArrayList l_resultVect = new ArrayList<>();

        final String l_tableName =   p_context.getResources().getString(2131886319);
        final String[]   l_projection   =  {"*"};

        if (p_fromDate == -1L) {  p_fromDate = 0L;                  }
        if (p_toDate   == -1L) {  p_toDate   = 67092816972922L;  }

        String l_selection =
                p_context.getResources().getString(2131886669)+" <> ?  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+' || "+
                        p_context.getResources().getString(2131886664)+ " || ' day' )  >= DATE( "+p_fromDate+
                        "/1000,'unixepoch','localtime')  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+0 day' )  <= DATE( " + p_toDate +
                        "/1000,'unixepoch','localtime') ";

        l_selection += " AND ";

        // These two switches are read from the SharedPreferences file named after the package,
        // while the three row filters come later from a resource-named file; both switches default
        // to true.
        SharedPreferences l_globalSettings = p_context.getSharedPreferences(p_context.getPackageName(), Context.MODE_PRIVATE);
        boolean l_srch_in_notes  = l_globalSettings.getBoolean(p_context.getString(2131886233),     true);
        boolean l_srch_in_tags  = l_globalSettings.getBoolean(p_context.getString(2131886231),     true);

        // Nothing to search in
        if (!l_srch_in_notes && !l_srch_in_tags) { return l_resultVect;}

        // Both switches off already returned an empty list, so at least one column name follows
        // the AND. With both on, the columns are joined with || and LIKE tests their
        // concatenation, so a match may span the end of one and the start of the other; in SQLite
        // a NULL in either column makes the concatenation NULL, and that row cannot match.
        int l_count_non_empty_terms = 0;
        if (l_srch_in_notes) { l_selection += p_context.getResources().getString(2131886670); l_count_non_empty_terms = 1;}
        if (l_srch_in_tags) { if (l_count_non_empty_terms != 0) { l_selection += "||"; } l_selection += p_context.getResources().getString(2131886666); }

        // ESCAPE '\\' in Java source is a single backslash in SQL, so a backslash in the search
        // text escapes % or _; this method adds no escaping, so wildcard characters the caller
        // passes unescaped act as wildcards.
        l_selection +=  " LIKE ? ESCAPE '\\'";


        // The text is wrapped in % on both sides for a substring match; SQLite's LIKE ignores case
        // only for ASCII letters. The two arguments bind to the status placeholder and the LIKE
        // placeholder in that order.
        String l_args[] = {""+p_context.getResources().getInteger(2131361794), "%" + p_text_srch_str + "%"} ;

        // Order by check-in date

        String l_orderby = p_context.getResources().getString(2131886672) +","+
                p_context.getResources().getString(2131886665) +","+
                p_context.getResources().getString(2131886663);


        // Get reservations
        SQLiteDatabase l_dataBaseHandle = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,   // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_orderby,  // The sort order
                null);

        // Read the user search filters
        SharedPreferences l_sp = p_context.getSharedPreferences(p_context.getString(2131886528), Context.MODE_PRIVATE);
        boolean  l_filter_heide_last    =  l_sp.getBoolean(p_context.getString(2131886531),      true);
        boolean  l_filter_in_progress   =  l_sp.getBoolean(p_context.getString(2131886530),     true);
        boolean  l_filter_dep_in_future =  l_sp.getBoolean(p_context.getString(2131886529),           true);

        Calendar l_calendar = Calendar.getInstance();

        if (l_cursor != null && l_cursor.moveToFirst()) {

            int l_featured_idx = 0;
            do {

                l_calendar.set(Calendar.MILLISECOND, 0);
                l_calendar.set(
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))),
                        12, 0,0);
                long l_long_inprogress_calCheckIn = l_calendar.getTimeInMillis();

                l_calendar.add(Calendar.DAY_OF_YEAR,  l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                long l_long_inprogress_calCheckOut = l_calendar.getTimeInMillis();

                // Same keep rule as in queryRange: a row survives if any enabled flag matches its
                // check-in-inside, check-out-inside or neither-inside case.
                if (p_applyUserfilters) {
                    boolean l_m = (l_long_inprogress_calCheckIn >= p_fromDate) && (l_long_inprogress_calCheckIn <= p_toDate);
                    boolean l_n = (l_long_inprogress_calCheckOut >= p_fromDate) && (l_long_inprogress_calCheckOut <= p_toDate);

                    // Keep only rows matching at least one of the enabled filters
                    boolean l_noFilterMatched;
                    if (l_filter_heide_last && l_m) {
                        Log.d("XXX_Srch","START skip");
                        l_noFilterMatched = false;
                    } else {
                        l_noFilterMatched = true;
                    }
                    if (l_filter_dep_in_future && l_n) {
                        Log.d("XXX_Srch","END skip");
                        l_noFilterMatched = false;
                    }
                    if (l_filter_in_progress && !l_m && !l_n) {
                        Log.d("XXX_Srch","IN-PROG skip");
                        l_noFilterMatched = false;
                    }
                    // As in queryRange, continue goes to the while test, so the cursor still
                    // advances past a dropped row.
                    if (l_noFilterMatched) { continue; }
                }

                long                        l_id_long = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613)))) ;
                ContentValues l_values  = new ContentValues();

                l_values.put(p_context.getResources().getString(2131886672),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))));
                l_values.put(p_context.getResources().getString(2131886665),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))));
                l_values.put(p_context.getResources().getString(2131886663),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))));
                l_values.put(p_context.getResources().getString(2131886664),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                l_values.put(p_context.getResources().getString(2131886671),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886671))));
                l_values.put(p_context.getResources().getString(2131886667),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886667))));
                l_values.put(p_context.getResources().getString(2131886668),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886668))));
                l_values.put(p_context.getResources().getString(2131886669),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886669))));
                l_values.put(p_context.getResources().getString(2131886666),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886666))));
                l_values.put(p_context.getResources().getString(2131886652),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886652))));
                l_values.put(p_context.getResources().getString(2131886651),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))));
                l_values.put(p_context.getResources().getString(2131886706),    l_cursor.getInt    (l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))));
                l_values.put(p_context.getResources().getString(2131886694),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886694))));
                l_values.put(p_context.getResources().getString(2131886670),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886670))));
                l_values.put(p_context.getResources().getString(2131886686),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886686))));
                l_values.put(p_context.getResources().getString(2131886696),    l_cursor.getString (l_cursor.getColumnIndex(p_context.getResources().getString(2131886696))));
                l_values.put(p_context.getResources().getString(2131886695),    l_cursor.getLong   (l_cursor.getColumnIndex(p_context.getResources().getString(2131886695))));
                l_resultVect.add(l_featured_idx, new EntryRow(l_id_long, l_values));
                l_featured_idx++;

            } while (l_cursor.moveToNext());
        }

        // Release cursor and return results

        if (l_cursor != null) { l_cursor.close();}
        return l_resultVect;
    }



    /**
     * query dates during date window for reservations with the given status
     *
     * list has two entries per reservation: check-in day, and check-in day to check-out day
     *@param p_context
     * @param p_databaseHelper
     * @param p_fromDate
     * @param p_toDate
     * @return
     */
    public static ArrayList buildDateEntries(Context p_context, DatabaseHelper p_databaseHelper, long p_fromDate, long p_toDate) {

        ArrayList l_resultVect = new ArrayList<>();
        final String l_tableName =   p_context.getResources().getString(2131886319);

        final String[] l_projection = {
                p_context.getString(2131886613),
                p_context.getString(2131886669),
                p_context.getString(2131886672),
                p_context.getString(2131886665),
                p_context.getString(2131886663),
                p_context.getString(2131886664)};

        // Locals keep the parameters unchanged, where queryRange overwrites its own parameters
        // instead.
        long l_fromDate = p_fromDate == -1L ? 0L : p_fromDate;
        long l_toDate   = p_toDate   == -1L ? 67092816972922L : p_toDate;

        String l_selection =
                p_context.getResources().getString(2131886669)+" = ?  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+' || "+
                        p_context.getResources().getString(2131886664)+ " || ' day' )  >= DATE( "+l_fromDate+
                        "/1000,'unixepoch','localtime')  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+0 day' )  <= DATE( " + l_toDate +
                        "/1000,'unixepoch','localtime') ";

        String l_args[] = {""+p_context.getResources().getInteger(2131361796)} ;
        String l_orderby = p_context.getResources().getString(2131886672) +","+
                p_context.getResources().getString(2131886665) +","+
                p_context.getResources().getString(2131886663);

        SQLiteDatabase l_dataBaseHandle = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,   // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_orderby,  // The sort order
                null);


        int         l_appt_index    = 0;
        // Reused for every row; each iteration resets year, month, day and time from the cursor,
        // so the length added for one row does not carry into the next.
        Calendar                    l_beginApptCalendar         = Calendar.getInstance();

        if (l_cursor != null && l_cursor.moveToFirst()) {
            do {
                Long l_id_long = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613)))) ;

                // Check-in date at midnight

                ContentValues l_values  = new ContentValues();

                // Milliseconds are cleared and the six-argument set zeroes hour, minute and
                // second, so both entries start exactly at local midnight.
                l_beginApptCalendar.set(Calendar.MILLISECOND, 0);

                l_beginApptCalendar.set(l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))),
                        0,0,0);

                l_values.put(p_context.getResources().getString(2131886496), Long.valueOf(l_beginApptCalendar.getTimeInMillis()));
                l_values.put(p_context.getResources().getString(2131886724), Long.valueOf(l_beginApptCalendar.getTimeInMillis()));

                l_resultVect.add(l_appt_index, new EntryRow(l_id_long.longValue(), l_values));

                // check out date = check in date + length

                ContentValues l_values2  = new ContentValues();

                // Read before the add below, so this key holds check-in midnight while the other
                // key receives the check-out.
                l_values2.put(p_context.getResources().getString(2131886496),  Long.valueOf(l_beginApptCalendar.getTimeInMillis()));

                l_beginApptCalendar.add(Calendar.DAY_OF_YEAR,     l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                l_values2.put(p_context.getResources().getString(2131886724),   Long.valueOf(l_beginApptCalendar.getTimeInMillis()));

                // The pair goes to l_appt_index and l_appt_index + 1, both at the list end, so the
                // two entries of one reservation always sit next to each other.
                l_resultVect.add(l_appt_index + 1, new EntryRow(l_id_long, l_values2));
                l_appt_index += 2;

            } while (l_cursor.moveToNext());

        }

        if (l_cursor != null) { l_cursor.close(); }
        return l_resultVect;
    }



    /**
     * query reservations whose check-out is not before yesterday
     *
     * @param p_context
     * @param p_databaseHelper
     * @return list of EntryRow
     */
    public static ArrayList loadUpcoming(Context p_context, DatabaseHelper p_databaseHelper) {
        ArrayList l_resultVect = new ArrayList<>();
        final String l_tableName = p_context.getResources().getString(2131886319);

        // Ten columns are fetched; the status column is used only by the SQL filter and is not
        // copied, while the id is copied under its own column name as well as becoming the
        // EntryRow id.
        final String[] l_projection = new String[10];

        l_projection[0] = p_context.getResources().getString(2131886613);
        l_projection[1] = p_context.getResources().getString(2131886672);
        l_projection[2] = p_context.getResources().getString(2131886665);
        l_projection[3] = p_context.getResources().getString(2131886663);
        l_projection[4] = p_context.getResources().getString(2131886664);
        l_projection[5] = p_context.getResources().getString(2131886686);
        l_projection[6] = p_context.getResources().getString(2131886668);
        l_projection[7] = p_context.getResources().getString(2131886669);
        l_projection[8] = p_context.getResources().getString(2131886670);
        l_projection[9] = p_context.getResources().getString(2131886671);


        final String l_selection =
                p_context.getResources().getString(2131886669)+" <> ?  AND ( strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),  '+' || "+
                        p_context.getResources().getString(2131886664)+ " || ' day' ) >=  DATE('now', '-1 day') )";

        // Single placeholder for the excluded status; the date bound uses 'now', which SQLite
        // evaluates in UTC.
        String  l_args[] = {""+p_context.getResources().getInteger(2131361794)} ;
        String  l_orderby =  p_context.getResources().getString(2131886672) +","+
                p_context.getResources().getString(2131886665) +","+
                p_context.getResources().getString(2131886663);


        SQLiteDatabase l_dataBaseHandle = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,  // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_orderby,   // The sort order
                null);              // No limit on the result count


        if (l_cursor != null && l_cursor.moveToFirst()) {
            Calendar l_cal = Calendar.getInstance();
            int l_row_idx = 0;
            l_cal.set(Calendar.SECOND, 0);
            l_cal.set(Calendar.MINUTE, 1);
            l_cal.set(Calendar.HOUR_OF_DAY, 0);
            // The offset is today at 00:01 with seconds zeroed and milliseconds from creation; the
            // same Calendar is then reused per row, keeping hour 0, minute 1 and those
            // milliseconds, so a check-out on today compares exactly equal to the offset.
            long    l_upcoming_offset_date_ms = l_cal.getTimeInMillis();

            do {
                // Skip rows whose check-out is before the offset date

                l_cal.set(Calendar.YEAR, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))));
                l_cal.set(Calendar.MONTH, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))));
                l_cal.set(Calendar.DAY_OF_MONTH, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))));
                l_cal.add(Calendar.DAY_OF_MONTH, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                // Example: a stay whose check-in plus length lands on today gives exactly the
                // offset and is kept; one that checked out yesterday is a day below and skipped.
                // continue moves to the while test, so the cursor still advances.
                if (l_cal.getTimeInMillis() < l_upcoming_offset_date_ms) { continue; }

                Long l_id_long = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613)))) ;

                ContentValues l_values  = new ContentValues();

                l_values.put(p_context.getResources().getString(2131886672),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))));
                l_values.put(p_context.getResources().getString(2131886665),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))));
                l_values.put(p_context.getResources().getString(2131886663),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))));
                l_values.put(p_context.getResources().getString(2131886664),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                l_values.put(p_context.getResources().getString(2131886686),    l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886686))));
                l_values.put(p_context.getResources().getString(2131886668),    l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886668))));
                l_values.put(p_context.getResources().getString(2131886613),    l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613))));
                l_values.put(p_context.getResources().getString(2131886670),    l_cursor.getString(l_cursor.getColumnIndex(p_context.getResources().getString(2131886670))));
                // This column is read with getString here, so the ContentValues holds a String
                // value, while loadInRange and getRecordValues store the same column as a long.
                l_values.put(p_context.getResources().getString(2131886671),    l_cursor.getString(l_cursor.getColumnIndex(p_context.getResources().getString(2131886671))));


                l_resultVect.add(l_row_idx,new EntryRow(l_id_long.longValue(), l_values));
                l_row_idx++;

            } while (l_cursor.moveToNext());

        }

        if (l_cursor != null) {l_cursor.close();}
        return l_resultVect;
    }


    /**
     * query reservations overlapping the period, excluding the given status
     */
    public static ArrayList loadInRange(Context p_context, DatabaseHelper  p_datahelper,  long p_fromDate , long p_toDate)
    {

        ArrayList l_resultVect = new ArrayList<>();
        final String l_tableName =  p_context.getResources().getString(2131886319);
        // Thirteen columns are fetched; all but the id are copied into the values, and the id
        // becomes the EntryRow id.
        final String[]       l_projection    = { p_context.getResources().getString(2131886613),
                p_context.getResources().getString(2131886672),
                p_context.getResources().getString(2131886665),
                p_context.getResources().getString(2131886663),
                p_context.getResources().getString(2131886664),
                p_context.getResources().getString(2131886671),
                p_context.getResources().getString(2131886668),
                p_context.getResources().getString(2131886669),
                p_context.getResources().getString(2131886652),
                p_context.getResources().getString(2131886651),
                p_context.getResources().getString(2131886706),
                p_context.getResources().getString(2131886670),
                p_context.getResources().getString(2131886686)
        };
        final String l_selection =
                p_context.getResources().getString(2131886669)+" <> ?  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+' || "+
                        p_context.getResources().getString(2131886664)+ " || ' day' )  >= DATE( "+p_fromDate+
                        "/1000,'unixepoch','localtime')  AND    strftime('%Y-%m-%d', "+
                        p_context.getResources().getString(2131886672)+"||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886665)+"+1), -2) ||'-'||   substr('0' || ("+
                        p_context.getResources().getString(2131886663)+"), -2),    '+0 day' )  <= DATE( " + p_toDate +
                        "/1000,'unixepoch','localtime') ";


        // The selection has one placeholder, the excluded status; the window bounds are spliced
        // into the SQL as numbers.
        String  l_args[] = {""+p_context.getResources().getInteger(2131361794)} ;
        String  l_orderby =  p_context.getResources().getString(2131886672)
                +","+p_context.getResources().getString(2131886665)
                +","+p_context.getResources().getString(2131886663);


        SQLiteDatabase l_dataBaseHandle = p_datahelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,  // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                l_orderby,   // The sort order
                null);              // No limit on the result count



        if (l_cursor != null && l_cursor.moveToFirst()) {

            int l_row_idx = 0;

            do {
                Long l_id_long = new Long(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886613)))) ;

                ContentValues l_values  = new ContentValues();

                l_values.put(p_context.getResources().getString(2131886672),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886672))));
                l_values.put(p_context.getResources().getString(2131886665),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886665))));
                l_values.put(p_context.getResources().getString(2131886663),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886663))));
                l_values.put(p_context.getResources().getString(2131886664),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886664))));
                l_values.put(p_context.getResources().getString(2131886671),    l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886671))));
                l_values.put(p_context.getResources().getString(2131886668),    l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886668))));
                l_values.put(p_context.getResources().getString(2131886669),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886669))));
                l_values.put(p_context.getResources().getString(2131886652),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886652))));
                l_values.put(p_context.getResources().getString(2131886651),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886651))));
                l_values.put(p_context.getResources().getString(2131886706),    l_cursor.getInt(l_cursor.getColumnIndex(p_context.getResources().getString(2131886706))));
                l_values.put(p_context.getResources().getString(2131886670),    l_cursor.getString(l_cursor.getColumnIndex(p_context.getResources().getString(2131886670))));
                l_values.put(p_context.getResources().getString(2131886686),    l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886686))));


                l_resultVect.add(l_row_idx, new EntryRow(l_id_long, l_values));
                l_row_idx ++;

            } while (l_cursor.moveToNext());
        }

        // Release cursor and return result

        if (l_cursor != null) { l_cursor.close();}
        return l_resultVect;
    }



    /**
     * Given the reservation primary key, build detail lines for the guest, the guest's contacts
     * and the party linked through the reservation's record.
     * @param p_record_id - reservation primary key
     * @return list of detail lines
     */
    public static ArrayList loadGroupedEntries(long p_record_id, Context p_context, DatabaseHelper p_databaseHelper) {
        // The result holds the guest at index 0, then one line per contact in the order
        // ItemTable.loadRows returns them, then the guest linked through the property row.
        // The list is empty when the key has no row or the guest row is missing, even if a linked
        // guest exists.
        ArrayList   l_resultList      = new ArrayList<>();

        // The full row is selected by the resource-named id column, but only two of its columns
        // are used: the guest key and the key of the linked record.
        final String                   l_tableName = p_context.getResources().getString(2131886319);
        final String[]                 l_projection = {"*"};
        final String                   l_selection = p_context.getResources().getString(2131886613) +" = ?";
        String[]             l_args = {""+p_record_id};

        SQLiteDatabase l_dataBaseHandle = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor = l_dataBaseHandle.query(l_tableName,
                l_projection,  // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_args,
                null,  // don't group the rows
                null, // don't filter by row groups
                null,   // The sort order
                null);              // No limit on the result count


        if (l_cursor != null && l_cursor.moveToFirst()) {

            // Get guest of the reservation

            long l_ref_key = l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources().getString(2131886671)));
            // The guest key comes from the same column deleteWithNotify matches on;
            // ContactRepository supplies the contact values and, through formatLabel with 2, the
            // display label.
            ContentValues l_guest = ContactRepository.getContact(l_ref_key, p_context,  p_databaseHelper);
            // The cursor is closed here because this early return skips the close at the end of
            // the method.
            if  (l_guest == null ) {
                l_cursor.close();
                return l_resultList;
            }

            // Add guest to result list

            l_resultList.add(0, new ApptDetailLine (l_ref_key, -1,
                    ContactRepository.formatLabel(p_context, p_databaseHelper, l_ref_key, 2),
                    l_guest.getAsString(p_context.getResources().getString(2131886742)),
                    l_guest.getAsString(p_context.getResources().getString(2131886735))));
            // Next free position; ApptDetailLine gets -1 as its second argument for the guest, 2
            // for each contact line and 1 for the linked guest.
            int l_entryCounter = 1;

            // Add contacts of the guest

            for (EntryRow l_er : (ArrayList<EntryRow>) ItemTable.loadRows(l_ref_key, p_context, p_databaseHelper)) {
                // The line is label, a space, then the value; an empty label drops the space, so
                // label "A" with value "B" gives "A B" and an empty label gives just "B". A null
                // label throws NullPointerException at isEmpty.
                String l_label = l_er.getValues().getAsString(p_context.getResources().getString(2131886565));
                if (!l_label.isEmpty()) {
                    l_label = l_label + " ";
                }
                String l_line = l_label + l_er.getValues().getAsString(p_context.getResources().getString(2131886561));
                // Contact lines carry the guest key, the value of a third column as the fourth
                // argument and an empty string as the last one.
                l_resultList.add(l_entryCounter, new ApptDetailLine(l_ref_key, 2, l_line, l_er.getValues().getAsString(p_context.getResources().getString(2131886566)), ""));
                l_entryCounter++;
            }

            // Add the guest linked through the reservation's property record

            ContentValues l_property = ItemLinkDb.get(l_cursor.getLong(l_cursor.getColumnIndex(p_context.getResources()
                    .getString(2131886667))), p_context, p_databaseHelper);
            // The linked record is found through the column exportToStrings writes as field 5; its
            // own key column then leads to a second contact, added only when both lookups return
            // values.
            if (l_property != null) {
                long l_linked_key = l_property.getAsLong(p_context.getResources().getString(2131886628));
                ContentValues l_linked_guest = ContactRepository.getContact(l_linked_key, p_context, p_databaseHelper);
                if (l_linked_guest != null) {
                    l_resultList.add(l_entryCounter, new ApptDetailLine(l_linked_key, 1,
                            ContactRepository.formatLabel(p_context, p_databaseHelper, l_linked_key, 2),
                            l_linked_guest.getAsString(p_context.getResources().getString(2131886742)),
                            l_linked_guest.getAsString(p_context.getResources().getString(2131886735))));
                }
            }
        }

        // Release cursor and return result

        if (l_cursor != null) { l_cursor.close(); }

        return l_resultList;
    }




    /**
     * Joins one label per item of the reservation, in the order
     * AppointmentItemDb.findByReservation returns them. Each item leads to a linked record through
     * ItemLinkDb.get and then to a category through CategoryStore.getCategory; an item missing
     * either is skipped without adding a separator. Parts are joined with " , " and a category
     * text follows " - " only when non-empty, so items P1 with category text C and P2 with empty
     * text give "P1 - C , P2".
     */
    public static String buildSummary(long p_resiId, Context p_context, DatabaseHelper p_datahelper) {
        String l_summary = "";

        // get all items for reservation and build summary

        for (EntryRow l_er : (ArrayList<EntryRow>) AppointmentItemDb.findByReservation(p_resiId, p_context, p_datahelper)) {

            ContentValues l_properties = ItemLinkDb.get(l_er.getValues().getAsLong(p_context.getString(2131886682)), p_context, p_datahelper);
            if (l_properties == null) { continue; }

            ContentValues l_category = CategoryStore.getCategory(l_properties.getAsLong(p_context.getString(2131886627)), p_context, p_datahelper);
            if (l_category == null) { continue; }

            if (l_summary.length() > 0) {    l_summary+= " , ";     }

            l_summary += l_properties.getAsString(p_context.getString(2131886622));
            if (!l_category.getAsString(p_context.getString(2131886708)).isEmpty())  {
                l_summary += " - "+l_category.getAsString(p_context.getString(2131886708));
            }

        }
        return l_summary;
    }




    /**
     * Parse exported field lines and insert the resulting reservation record
     *
     * @param p_activity
     * @param p_databaseHelper
     * @param p_refKey
     * @param p_data_to_store
     * @param p_do_update
     */
    public static void importFromStrings(Activity p_activity, DatabaseHelper p_databaseHelper, long p_refKey, String[] p_data_to_store, boolean p_do_update) {
        // The record starts with p_refKey in the resource-named id column, so the imported row
        // takes the id chosen by the caller rather than one from the data.
        ContentValues l_cv               = new ContentValues();

        // Only the prefix and separator are needed to recognise a field; its value is everything
        // after the first '>' in the text, or the whole text if it has none, and is unescaped
        // before conversion.
        final String l_fieldValuePrefix     =  p_activity.getResources().getString(2131886361);
        final String l_fieldValueSeperator  =  p_activity.getResources().getString(2131886351);

        // Any conversion failure, for example the text "null" that the export writes for a missing
        // value reaching new Integer, throws NumberFormatException and discards the whole record,
        // so no row is inserted and nothing is reported.
        try {
            l_cv.put(p_activity.getResources().getString(2131886613), Long.valueOf(p_refKey))    ;

            // Each string is tested against indexes 0 to 22 in order; index 1 is told apart from
            // 10 to 19 only by the separator that must follow the digits. A later string with the
            // same index overwrites the earlier value, and strings matching no index are ignored.
            for (String l_line : p_data_to_store) {
                // Indexes map to the same columns and types exportToStrings writes: Integer for 0
                // to 3, 7, 9, 10, 12 and 21, Long for 4 to 6, 14 and 20, Double for 16 to 18 and
                // 22, and text for 8, 11, 13, 15 and 19.
                if      (l_line.startsWith(l_fieldValuePrefix+"0"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886672), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"1"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886665), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"2"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886663), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"3"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886664), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"4"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886671), new Long(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length()))));    }
                else if (l_line.startsWith(l_fieldValuePrefix+"5"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886667), new Long(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length()))));    }
                else if (l_line.startsWith(l_fieldValuePrefix+"6"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886668), new Long(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length()))));    }
                else if (l_line.startsWith(l_fieldValuePrefix+"7"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886669), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"8"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886666), FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())));             }
                else if (l_line.startsWith(l_fieldValuePrefix+"9"+l_fieldValueSeperator)) { l_cv.put(p_activity.getResources().getString(2131886652), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"10"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886651), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"11"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886694), FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())));           }
                else if (l_line.startsWith(l_fieldValuePrefix+"12"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886706), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"13"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886670), FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())));           }
                else if (l_line.startsWith(l_fieldValuePrefix+"14"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886686), new Long(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length()))));    }
                else if (l_line.startsWith(l_fieldValuePrefix+"15"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886691), FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())));           }
                else if (l_line.startsWith(l_fieldValuePrefix+"16"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886690), new Double(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"17"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886687), new Double(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"18"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886688), new Double(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"19"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886696), FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())));           }
                else if (l_line.startsWith(l_fieldValuePrefix+"20"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886695), new Long(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length()))));    }
                else if (l_line.startsWith(l_fieldValuePrefix+"21"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886693), new Integer(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
                else if (l_line.startsWith(l_fieldValuePrefix+"22"+l_fieldValueSeperator)){ l_cv.put(p_activity.getResources().getString(2131886689), new Double(FileTransferConstants.unescape(l_line.substring(l_line.indexOf(">")+1,l_line.length())))); }
            }
        }
        catch (Exception e) {  l_cv = null; }

        // Import into database

        if (l_cv != null) { insertRecord(l_cv, p_activity, p_databaseHelper)    ;}
    }

    /**
     * Returns the new row id from insertOrThrow, or -1 when any exception occurs, such as an
     * SQLException from a constraint; importFromStrings does not look at this result.
     */
    public static long insertRecord(ContentValues p_cv, Activity p_activity, DatabaseHelper p_databaseHelper) {

        final String l_tableName = p_activity.getResources().getString(2131886319)               ;

        try {
            return p_databaseHelper.getWritableDatabase().insertOrThrow(l_tableName, null,   p_cv);
        }
        catch (Exception e) {
            return -1L;
        }

    }




        /**
         * Checks a requested stay, given as start and departure instants, against stored stays in
         * the status of the integer resource also used by buildDateEntries. findInRange prefilters
         * by day-span overlap in SQL and compares p_property_refkey with the column deleteByKey
         * uses; a key of -1 or -9999 falls into its no-key branch, so stays of every property
         * count. The loop then compares exact times with a 180000 ms, three-minute, margin,
         * skipping the reservation with id p_reservation_refkey_toexclude.
         */
        public static boolean hasOverlap(Activity p_activity, DatabaseHelper p_databaseHelper, long p_reservation_refkey_toexclude, long p_booking_anchordate, long p_booking_departure, long p_property_refkey) {

            // Get the bookings with the given status in the requested window

            ArrayList l_existing_bookings = ReservationDb.findInRange(-9999L,  p_property_refkey, p_activity,  p_databaseHelper, p_booking_anchordate, p_booking_departure, p_activity.getResources().getInteger(2131361796));
            if (l_existing_bookings == null) { return false; }

            Calendar l_cal = Calendar.getInstance();
            for (EntryRow l_er : (ArrayList<EntryRow>) l_existing_bookings) {

                // exclude the booking that is being updated, if applicable

                if (l_er.getId() == p_reservation_refkey_toexclude) { continue; }

                // foreach booking compare date window

                l_cal.set(Calendar.YEAR, l_er.getValues().getAsInteger(p_activity.getResources().getString(2131886672)).intValue());
                // Existing stays are measured from 00:00:01 local on their check-in day, with
                // milliseconds from the Calendar's creation, and the length in days is added for
                // the departure.
                l_cal.set(Calendar.MONTH, l_er.getValues().getAsInteger(p_activity.getResources().getString(2131886665)).intValue());
                l_cal.set(Calendar.DAY_OF_MONTH, l_er.getValues().getAsInteger(p_activity.getResources().getString(2131886663)).intValue());
                l_cal.set(Calendar.HOUR_OF_DAY, 0);
                l_cal.set(Calendar.MINUTE, 0);
                l_cal.set(Calendar.SECOND, 1);
                long l_reservation_booking_start = l_cal.getTimeInMillis();
                l_cal.add(Calendar.DAY_OF_MONTH, l_er.getValues().getAsInteger(p_activity.getResources().getString(2131886664)));
                // Worked example: a stay from day D 00:00:01 with length 2 departs D+2 00:00:01. A
                // request starting D+2 00:00:00 shifts to 00:03:00, not before that departure, and
                // one ending D 00:00 shifts to D-1 23:57, not after the start, so back-to-back
                // stays on the changeover day pass; a request starting on D+1 trips the first
                // test.
                long l_reservation_booking_departure = l_cal.getTimeInMillis();

                // if ranges start and end have overlaps

                if ((p_booking_anchordate + 180000L) > l_reservation_booking_start && (p_booking_anchordate + 180000L) < l_reservation_booking_departure) {
                    return true;  // checkin date overlaps
                } else if ((p_booking_departure - 180000L) > l_reservation_booking_start && (p_booking_departure - 180000L) < l_reservation_booking_departure) {
                    return true;  // checkout date overlaps
                } else if (p_booking_anchordate <= l_reservation_booking_start && p_booking_departure >= l_reservation_booking_departure) {
                    // The third test catches a request that fully contains an existing stay, where
                    // neither shifted end lies inside it.
                    return true; // existing booking starts and completes within requested booking window
                }

            }
            // Reached when no stay other than the excluded one overlaps, including when
            // findInRange found no rows.
            return false;
        }

        /**
         * Tells whether p_in_ms falls in the same whole minute as the stored check-out of
         * reservation p_resId, taken as check-in midnight local plus the length in days. Example:
         * with the check-out at midnight, 00:00:45 that day matches and 00:01:00 does not; a
         * missing row gives false.
         */
        public static boolean matchesDate(long p_resId, long p_in_ms, Context p_context, DatabaseHelper p_databaseHelper) {
            boolean l_match = false;

            final String l_tableName =  p_context.getResources().getString(2131886319);
            final String[] l_projection =   {p_context.getString(2131886672), p_context.getString(2131886665), p_context.getString(2131886663), p_context.getString(2131886664)};
            final String    l_selection =
                    p_context.getResources().getString(2131886613) +" = ?";
            String[] l_selectionArgs = {""+p_resId}  ;
            SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
            Cursor l_cursor = l_db.query(l_tableName,
                    l_projection,   // The array of columns to return (pass null to get all)
                    l_selection,     // The terms to use to filter by row
                    l_selectionArgs,
                    null,  // don't group the rows
                    null, // don't filter by row groups
                    null,
                    null);

            Calendar l_cal_res = Calendar.getInstance();

            // Compare the stored check-out date with the requested time, to the minute

            if (l_cursor != null && l_cursor.moveToFirst()) {
                l_cal_res.set(l_cursor.getInt(l_cursor.getColumnIndex(p_context.getString(2131886672))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getString(2131886665))),
                        l_cursor.getInt(l_cursor.getColumnIndex(p_context.getString(2131886663))),
                        0, 0, 0);
                l_cal_res.add(Calendar.DAY_OF_MONTH, l_cursor.getInt(l_cursor.getColumnIndex(p_context.getString(2131886664))));
                if ((p_in_ms / 60000L) == (l_cal_res.getTimeInMillis() / 60000L)) {
                    l_match = true;
                }

            }


            if (l_cursor != null) {
                l_cursor.close();
            }

            return l_match;

        }

        /**
         * Joins with newlines the text column of each item listed in p_note_keys_selected, parsed
         * by parseEntries and loaded one by one through ItemPricer.loadItem with each PricedItem's
         * getNoteId. The reservation record serves only as an existence check, so an unknown
         * p_ref_key returns an empty string before any parsing. Items that load as null or empty
         * are skipped without a newline, and the order follows the selection string.
         */
        public static String buildNotes(long p_ref_key, String p_note_keys_selected, Context p_context, DatabaseHelper p_databaseHelper) {
            String l_notes = "";

            ContentValues l_booking_table_cv = getRecordValues(p_ref_key, p_context, p_databaseHelper) ;
            if (l_booking_table_cv == null || l_booking_table_cv.size() == 0) {
                return l_notes;
            }

            ArrayList l_notes_list = parseEntries(p_note_keys_selected);

            ContentValues                 l_note_cv;

            for (int l_note_idx = 0; l_note_idx < l_notes_list.size(); l_note_idx++) {
                l_note_cv = ItemPricer.loadItem(((PricedItem) l_notes_list.get(l_note_idx)).getNoteId(), p_context, p_databaseHelper);
                if (l_note_cv == null || l_note_cv.size() == 0) { continue;  }

                if (!l_notes.isEmpty()) { l_notes+= "\n";}
                l_notes += l_note_cv.getAsString(p_context.getResources().getString(2131886714));

            }

            return l_notes;

        }

    // Build html price summary of the reservation

    public static ContentValues buildPriceSummary(long p_ref_pk, Context p_context, DatabaseHelper p_databaseHelper) {

        // The result always holds three keys: "txt" with the HTML, and "tot" and "dsc" as Doubles;
        // the defaults of an empty text and 0.0 come back unchanged when the reservation is
        // missing or its three checked amounts are all zero.
        ContentValues l_x = new ContentValues();
        l_x.put("txt", "");
        Double l_zero = 0.0;
        l_x.put("tot", l_zero);
        l_x.put("dsc", l_zero);


        ContentValues l_booking_table_cv = getRecordValues(p_ref_pk, p_context, p_databaseHelper) ;
        if (l_booking_table_cv == null || l_booking_table_cv.size() == 0) {
            return l_x;
        }

        // Only three amounts are tested here and the discount column is not, so a record whose
        // only non-zero amount is the discount still returns the defaults.
        if (l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886690)).doubleValue() == 0.0 &&
                l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886687)).doubleValue() == 0.0 &&
                l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886688)).doubleValue() == 0.0) {return l_x;  }

        // The tag starts with a space and each format adds another, so an amount of 12 with
        // currency text X renders as "12  X" with two spaces.
        String l_currencyTag = " " + l_booking_table_cv.getAsString(p_context.getResources().getString(2131886691));

        // Each amount picks "%.2f" when it has a fractional part and "%.0f" otherwise, so 12.5
        // prints as 12.50 and 12.0 as 12; Locale.getDefault decides the decimal separator. Labels
        // come from resources and the grey italic styling is inline HTML.
        String l_priceDetailsHtml_str =
                "<i style=\"color: #9c9c9c;\">"+p_context.getResources().getString(2131887152)+"</i>&nbsp;&nbsp;"+
                        String.format(
                                Locale.getDefault(),
                                (l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886690)).doubleValue() % 1.0 != 0.0) ?  "%.2f %s" : "%.0f %s" ,
                                l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886690)),  l_currencyTag)+
                "<br><i style=\"color: #9c9c9c;\">"+p_context.getResources().getString(2131886996)+"</i>&nbsp;&nbsp;";

        // Discount is shown only when set

        if (l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886689)).doubleValue() != 0.0)
        {
            // The discount label was written unconditionally above, so a zero discount leaves that
            // label with no amount before the next break.
            l_priceDetailsHtml_str += String.format(
                    Locale.getDefault(),
                    (l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886689)).doubleValue() % 1.0 != 0.0) ?  "%.2f %s" : "%.0f %s" ,
                    l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886689)) ,  l_currencyTag);
        }

        String l_thirdFormat = (l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886687)).doubleValue() % 1.0 != 0.0) ?  "%.2f %s" : "%.0f %s";
        l_priceDetailsHtml_str +=
                "<br><i style=\"color: #9c9c9c;\">"+p_context.getResources().getString(2131887504)+"</i>&nbsp;&nbsp;" +
                        String.format(
                                Locale.getDefault(),
                                l_thirdFormat,
                                l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886687)) ,
                                l_currencyTag);

        // Remaining amount: total minus discount minus the third price

        double l_remaining = l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886690))
                - l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886689))
                - l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886687));
        // Worked example: a first amount of 100, a discount of 10 and a third amount of 30 leave
        // 60, printed as 60; a negative remainder such as -0.5 has a non-zero % 1.0 and prints
        // with two decimals.
        String l_remainingFormat = (l_remaining % 1.0 != 0.0) ?  "%.2f %s" : "%.0f %s";
        l_priceDetailsHtml_str +=
                "<br><i style=\"color: #9c9c9c;\">"+p_context.getResources().getString(2131887506)+"</i>&nbsp;&nbsp;" +
                        String.format(
                                Locale.getDefault(),
                                l_remainingFormat,
                                Double.valueOf(l_remaining),
                                l_currencyTag);

        String l_marginFormat = (l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886688)).doubleValue() % 1.0 != 0.0) ?  "%.2f %s" : "%.0f %s";
        l_priceDetailsHtml_str +=
                "<br><i style=\"color: #9c9c9c;\">"+p_context.getResources().getString(2131887505)+"</i>&nbsp;&nbsp;";

        // The fifth amount is appended last and the whole text is stored under "txt" only here, so
        // "txt" stays empty on both early returns.
        l_x.put("txt", l_priceDetailsHtml_str + String.format(
                Locale.getDefault(),
                l_marginFormat,
                l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886688)) ,
                l_currencyTag));

        // Report totals only when the record uses the default currency

        if (l_booking_table_cv.getAsString(p_context.getResources().getString(2131886691)).trim()
                .equals(SettingsDatabase.findSetting(p_context, p_context.getString(2131886186)).split("[\\ ,]")[0].trim())){

            // Reached only when the record's currency, trimmed, equals the first token of the
            // stored setting split on spaces or commas: a setting "X, Y" yields "X", and a setting
            // starting with a space yields an empty token. Otherwise "tot" and "dsc" stay 0.0
            // although the text shows the amounts.
            l_x.put("tot", l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886690)));
            l_x.put("dsc", l_booking_table_cv.getAsDouble(p_context.getResources().getString(2131886689)));
        }

        return l_x;
    }




    /**
     * Delete reservations whose check-out date is older than the given number of days.
     *
     * @param p_context
     * @param p_databaseHelper
     * @param p_daysToHideFromList  age threshold in days; nothing is deleted when not positive
     */
    public static void deleteOldRecords(Context p_context, DatabaseHelper p_databaseHelper, int p_daysToHideFromList  ) {

        // No deletion if configuration does not call for it
        if (p_daysToHideFromList <= 0) { return;}

        // Initialize threshold

        Calendar l_aCalendar   = Calendar.getInstance();
        // The threshold is today at 00:00:01 local moved back p_daysToHideFromList days;
        // milliseconds keep their value from creation.
        l_aCalendar.set(Calendar.SECOND, 1);
        l_aCalendar.set(Calendar.MINUTE, 0);
        l_aCalendar.set(Calendar.HOUR_OF_DAY, 0);
        // Example: with 3 days, a stay whose check-out was four days ago is measured at 23:50:01
        // of that day, before the threshold, and is deleted; one that checked out three days ago
        // ends at 23:50:01, after that day's 00:00:01, and stays.
        l_aCalendar.add(Calendar.DAY_OF_MONTH, p_daysToHideFromList * -1);
        long l_thresholdMs = l_aCalendar.getTimeInMillis();

        final String l_tableName = p_context.getResources().getString(2131886319);
        // Rows in the status of the integer resource are never deleted here; the age test happens
        // in Java, so every other row is read.
        final String l_selection = p_context.getResources().getString(2131886669) +" <> ? ";

        String[] l_selectionArgs = {""+ p_context.getResources().getInteger(2131361794) };
        String[] l_projection = {
                p_context.getResources().getString(2131886613),
                p_context.getResources().getString(2131886672),
                p_context.getResources().getString(2131886665),
                p_context.getResources().getString(2131886663),
                p_context.getResources().getString(2131886664)
        };

        SQLiteDatabase l_db = p_databaseHelper.getWritableDatabase();
        Cursor l_cursor_guest = l_db.query(l_tableName,
                l_projection,   // The array of columns to return (pass null to get all)
                l_selection,     // The terms to use to filter by row
                l_selectionArgs,
                null,  // don't group the rows
                null, // don't filter by row groups
                null,
                null);


        // loop through all records, and delete if older than threshold

        if (l_cursor_guest != null && l_cursor_guest.moveToFirst()) {

            do {

                // The threshold Calendar is reused: each pass sets 23:50:01 first, then writes the
                // row's date and adds its length in days, so the check-out is judged late on its
                // own day.
                l_aCalendar.set(Calendar.SECOND, 1);
                l_aCalendar.set(Calendar.MINUTE, 50);
                l_aCalendar.set(Calendar.HOUR_OF_DAY, 23);

                l_aCalendar.set(Calendar.YEAR,         l_cursor_guest.getInt(l_cursor_guest.getColumnIndex(p_context.getResources().getString(2131886672))));
                l_aCalendar.set(Calendar.MONTH,        l_cursor_guest.getInt(l_cursor_guest.getColumnIndex(p_context.getResources().getString(2131886665))));
                l_aCalendar.set(Calendar.DAY_OF_MONTH, l_cursor_guest.getInt(l_cursor_guest.getColumnIndex(p_context.getResources().getString(2131886663))));
                l_aCalendar.add(Calendar.DAY_OF_MONTH,  l_cursor_guest.getInt(l_cursor_guest.getColumnIndex(p_context.getResources().getString(2131886664))));

                // Check if check-out date is before threshold

                if (l_aCalendar.getTimeInMillis() < l_thresholdMs) {
                    // deleteReservation reassigns the row's items, deletes it by _id and calls
                    // ReminderScheduler, so a run that removes n rows calls the scheduler n times.
                    deleteReservation(l_cursor_guest.getLong(l_cursor_guest.getColumnIndex(p_context.getResources().getString(2131886613))), p_context, p_databaseHelper);
                }

            }
            // Continue loop until end of rows

            while (l_cursor_guest.moveToNext());
        }


        // Release cursor

        if (l_cursor_guest != null) { l_cursor_guest.close();}

    }


}
