/*
 * Data access for the grid's reservable resources, each method handing this table's id and the
 * Context to Tables for row reads, lists, inserts, updates and deletes. Most public methods are
 * plain aliases that forward to getEntry, getAll, getNameMap, insertEntry, updateEntry or
 * deleteEntry, so a change to one of those core methods reaches all of its aliases.
 * loadServiceLabels walks the ordered list to pick out separator rows, and deleteEntry clears a
 * resource's price lines and reservations before removing the resource row itself.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import gmin.app.reservations.pht.free.ReservationDb;

/**
 * The reservable resources shown as grid rows (table 2131886320). Rows with 2131886657 = 1 are
 * group separators; lists come in the grid's order (2131886659, then _id).
 */
public abstract class EntryQuery {
    /**
     * Each constant is resolved through context.getString, here or inside Tables, to a table or
     * column name, so each must stay a valid string resource id.
     */
    static final int TABLE = 2131886320, NAME = 2131886661, SEPARATOR = 2131886657, ORDER = 2131886659;

    public static ContentValues getEntry(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues getEntryById(long id, Context context, DatabaseHelper db) { return getEntry(id, context, db); }

    public static ContentValues getResource(long id, Context context, DatabaseHelper db) { return getEntry(id, context, db); }

    public static ContentValues getService(long id, Context context, DatabaseHelper db) { return getEntry(id, context, db); }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) { return getEntry(id, context, db); }

    public static ContentValues findById(long id, Context context, DatabaseHelper db) { return getEntry(id, context, db); }

    public static ContentValues loadValues(long id, Context context, DatabaseHelper db) { return getEntry(id, context, db); }

    public static ArrayList<EntryRow> getAll(Context context, DatabaseHelper db) {
        // The ORDER column's name plus ", _id" forms the sort clause; _id breaks ties between rows
        // that share an order value, so the grid order stays the same from one load to the next.
        return Tables.rows(context, db, TABLE, null, null, context.getString(ORDER) + ", _id");
    }

    public static ArrayList<EntryRow> getAllResources(Context context, DatabaseHelper db) { return getAll(context, db); }

    public static ArrayList<EntryRow> loadEntryRows(Context context, DatabaseHelper db) { return getAll(context, db); }

    public static ArrayList<EntryRow> listEntries(Context context, DatabaseHelper db) { return getAll(context, db); }

    /** The separators' names, drawn across the grid row of each separator. */
    public static ArrayList<Pair<Long, String>> loadServiceLabels(Context context, DatabaseHelper db) {
        ArrayList<Pair<Long, String>> labels = new ArrayList<Pair<Long, String>>();
        // Iterates in getAll's order, so the labels come out in the same top-to-bottom order as
        // the grid rows they are drawn across.
        for (EntryRow row : getAll(context, db)) {
            // Only rows whose separator column holds 1 become labels; each label pairs the row's
            // id with its name column.
            if (row.getValues().getAsInteger(context.getString(SEPARATOR)) == 1) {
                labels.add(new Pair<Long, String>(row.getId(), row.getValues().getAsString(context.getString(NAME))));
            }
        }
        return labels;
    }

    public static HashMap<Long, String> getNameMap(Context context, DatabaseHelper db) {
        return Tables.names(context, db, TABLE, NAME);
    }

    public static HashMap<Long, String> getUserNames(Context context, DatabaseHelper db) { return getNameMap(context, db); }

    public static long insertEntry(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static long insertResource(ContentValues values, Context context, DatabaseHelper db) { return insertEntry(values, context, db); }

    public static void updateEntry(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void updateResource(long id, ContentValues values, Context context, DatabaseHelper db) { updateEntry(id, values, context, db); }

    /** Also deletes the resource's price lines and its reservations (ReservationDb.deleteByKey). */
    public static void deleteEntry(long id, Context context, DatabaseHelper db) {
        // Dependent rows go first: price lines through ItemQuery.deleteItemsOf, then reservations
        // keyed to this id, and the resource row last.
        ItemQuery.deleteItemsOf(id, context, db);
        ReservationDb.deleteByKey(id, context, db);
        Tables.delete(context, db, TABLE, id);
    }

    public static void deleteResource(long id, Context context, DatabaseHelper db) { deleteEntry(id, context, db); }
}
