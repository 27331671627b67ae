/*
 * Accessors over Tables for one table, each a single call keyed by _id. get and getAll only
 * forward to getRecord and getAllRecords, so either pair gives the same result.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The vaccination catalogue (table 2131886328), ordered by name (2131886744).
 */
public abstract class VaccinationDetailStore {
    static final int TABLE = 2131886328, NAME = 2131886744;

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues get(long id, Context context, DatabaseHelper db) { return getRecord(id, context, db); }

    public static ArrayList<EntryRow> getAllRecords(Context context, DatabaseHelper db) {
        // Sorted by the name column ignoring case, then by _id; an empty table gives an empty
        // list.
        return Tables.rows(context, db, TABLE, 0, 0, NAME);
    }

    public static ArrayList<EntryRow> getAll(Context context, DatabaseHelper db) { return getAllRecords(context, db); }

    public static long insertRecord(ContentValues values, Context context, DatabaseHelper db) {
        // Returns the new row id, or -1 when the insert fails; updateRecord and deleteRecord drop
        // their row counts.
        return Tables.insert(context, db, TABLE, values);
    }

    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void deleteRecord(long id, Context context, DatabaseHelper db) {
        Tables.delete(context, db, TABLE, id);
    }
}
