/*
 * Reads and updates the servant table and turns each servant's colour index into a background
 * drawable. getCurrentAppt and setSelectedId share the default column. The setter clears that
 * column on all rows and then sets it on one row; the getter sorts by it descending, so the
 * flagged row comes first. buildBackgroundMap starts from buildColorMap and passes each index
 * through colorDrawable. Many of the remaining methods are aliases that forward unchanged to one
 * of these.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The servants (staff) of table 2131886323, each with a colour index (2131886698) that is one of
 * the integer resources 2131361823 to 2131361837. The default servant has 2131886700 = 1.
 */
public abstract class ApptLookup {
    /**
     * These are string resource ids; the column names used in ContentValues keys and ORDER BY come
     * from context.getString.
     */
    static final int TABLE = 2131886323, NAME = 2131886701, COLOUR = 2131886698, DEFAULT = 2131886700;

    /** Seed values of column 2131886578, read at indices 1 to 15. */
    public static int[] FixApptAttacks = new int[16];

    static {
        // Every slot reads -1 until a value is stored in it.
        Arrays.fill(FixApptAttacks, -1);
    }

    public static ContentValues getServant(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues getAppt(long id, Context context, DatabaseHelper db) { return getServant(id, context, db); }

    public static ContentValues loadById(long id, Context context, DatabaseHelper db) { return getServant(id, context, db); }

    public static ContentValues findApptInfo(long id, Context context, DatabaseHelper db) { return getServant(id, context, db); }

    /** The default servant's row, else the first one, with its "_id"; null when there is none. */
    public static ContentValues getCurrentAppt(Context context, DatabaseHelper db) {
        // Sorting the default column descending puts a row holding 1 first, and _id breaks ties.
        // With ids 3 (default 0) and 7 (default 1), row 7 comes back; with no default set, the
        // lowest id wins.
        ArrayList<EntryRow> rows = Tables.rows(context, db, TABLE, null, null, context.getString(DEFAULT) + " DESC, _id");
        if (rows.isEmpty()) return null;
        ContentValues values = rows.get(0).getValues();
        // The row's id is put under "_id" so that callers get it together with the values.
        values.put("_id", rows.get(0).getId());
        return values;
    }

    public static ContentValues getFirstServant(Context context, DatabaseHelper db) { return getCurrentAppt(context, db); }

    public static ContentValues findFirstAppt(Context context, DatabaseHelper db) { return getCurrentAppt(context, db); }

    public static ContentValues firstRecord(Context context, DatabaseHelper db) { return getCurrentAppt(context, db); }

    /** Makes the servant the only default one. */
    public static void setSelectedId(Context context, DatabaseHelper db, long id) {
        ContentValues values = new ContentValues();
        // Clearing the flag on every row first (null where clause) means only the given id can end
        // up as 1; if it matches no row, no servant is default.
        values.put(context.getString(DEFAULT), 0);
        db.getWritableDatabase().update(context.getString(TABLE), values, null, null);
        // The same ContentValues is reused, and putting the key again overwrites 0 with 1.
        values.put(context.getString(DEFAULT), 1);
        Tables.update(context, db, TABLE, id, values);
    }

    public static ArrayList<EntryRow> getAll(Context context, DatabaseHelper db) {
        return Tables.rows(context, db, TABLE, 0, 0, 0);
    }

    public static ArrayList<EntryRow> getAppointments(Context context, DatabaseHelper db) { return getAll(context, db); }

    public static ArrayList<EntryRow> listAppointments(Context context, DatabaseHelper db) { return getAll(context, db); }

    /** Servant id to colour index. */
    public static HashMap<Long, Integer> buildColorMap(Context context, DatabaseHelper db) {
        HashMap<Long, Integer> map = new HashMap<Long, Integer>();
        for (EntryRow row : getAll(context, db)) {
            // getAsInteger gives null when the column is missing or null; buildBackgroundMap turns
            // that into -1.
            map.put(row.getId(), row.getValues().getAsInteger(context.getString(COLOUR)));
        }
        return map;
    }

    /** Servant id to the drawable of its colour. */
    public static HashMap<Long, Integer> buildBackgroundMap(Context context, DatabaseHelper db) {
        HashMap<Long, Integer> map = buildColorMap(context, db);
        // Putting to keys that already exist is not a structural change, so replacing values while
        // iterating keySet does not break the iteration.
        for (Long id : map.keySet()) {
            // A null index becomes -1, which falls through colorDrawable to its default drawable
            // unless one of the colour resources equals -1.
            map.put(id, colorDrawable(context, map.get(id) == null ? -1 : map.get(id)));
        }
        return map;
    }

    public static HashMap<Long, Integer> loadBackgroundMap(Context context, DatabaseHelper db) { return buildBackgroundMap(context, db); }

    public static HashMap<Long, Integer> getGroupBackgrounds(Context context, DatabaseHelper db) { return buildBackgroundMap(context, db); }

    public static HashMap<Long, Integer> getColorMap(Context context, DatabaseHelper db) { return buildBackgroundMap(context, db); }

    /** Servant id to name. */
    public static HashMap<Long, String> buildTitleMap(Context context, DatabaseHelper db) {
        return Tables.names(context, db, TABLE, NAME);
    }

    public static HashMap<Long, String> buildLabelMap(Context context, DatabaseHelper db) { return buildTitleMap(context, db); }

    /** The drawable of colour index resource 2131361823 + i is 2131231666 + i; others get the default cell. */
    public static int colorDrawable(Context context, int colourIndex) {
        for (int i = 0; i < 15; i++) {
            // The first of the 15 consecutive integer resources whose value equals colourIndex
            // picks the drawable at the same offset. If resource 2131361823 + 4 holds the index,
            // the result is 2131231666 + 4.
            if (context.getResources().getInteger(2131361823 + i) == colourIndex) return 2131231666 + i;
        }
        // When no resource matches, for example for -1 from a missing colour, the result is
        // drawable 2131231662.
        return 2131231662;
    }

    public static int getBackgroundForType(Context context, int colourIndex) { return colorDrawable(context, colourIndex); }

    public static int getStatusDrawable(Context context, int colourIndex) { return colorDrawable(context, colourIndex); }

    public static int getBackgroundRes(Context context, int colourIndex) { return colorDrawable(context, colourIndex); }

    public static int backgroundForMode(Context context, int colourIndex) { return colorDrawable(context, colourIndex); }
}
