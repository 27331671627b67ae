/*
 * Reads and writes the task table through Tables and reconciles the rows linked to a reservation.
 * A slot survives cleanupSlots only if its mark holds 9, so the steps run in order: prepareTable
 * resets every linked mark to -1, getSlots lists the existing slots, and the values each kept slot
 * gets through updateSlot or insertSlot must set the mark to 9. Calling cleanupSlots without that
 * reset would keep slots still marked 9 from an earlier run.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import app.tasks.adapter.SlotEntry;

/**
 * The to-do tasks (table 2131886326), due at 2131886724. Rows linked to a reservation
 * (2131886727 other than -1) are the slots generated from check-ins and check-outs; a slot
 * refreshed by the current sync carries 9 in 2131886650.
 */
public abstract class TaskDao {
    static final int TABLE = 2131886326, TIME = 2131886724, RESERVATION = 2131886727, MARK = 2131886650;

    public static ArrayList<EntryRow> getTasks(Context context, DatabaseHelper db) {
        // The due-time column is sorted as stored, without the COLLATE NOCASE that Tables.rows
        // adds for a column resource, and _id orders tasks due at the same time.
        return Tables.rows(context, db, TABLE, null, null, context.getString(TIME) + ", _id");
    }

    public static ContentValues getById(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void deleteById(long id, Context context, DatabaseHelper db) {
        Tables.delete(context, db, TABLE, id);
    }

    /** Clears the mark of every slot before a sync. */
    public static void prepareTable(Context context, DatabaseHelper db) {
        ContentValues values = new ContentValues();
        values.put(context.getString(MARK), -1);
        // Only linked rows are touched; ordinary tasks at -1 keep their mark, and a row whose
        // reservation column is NULL also fails the SQL test and stays as it is.
        db.getWritableDatabase().update(context.getString(TABLE), values, context.getString(RESERVATION) + " <> -1", null);
    }

    public static ArrayList<SlotEntry> getSlots(Context context, DatabaseHelper db) {
        ArrayList<SlotEntry> slots = new ArrayList<SlotEntry>();
        for (EntryRow row : Tables.rows(context, db, TABLE, context.getString(RESERVATION) + " <> -1", null, "_id")) {
            slots.add(new SlotEntry(row.getId(), row.getValues().getAsLong(context.getString(RESERVATION)),
                    row.getValues().getAsLong(context.getString(TIME))));
        }
        return slots;
    }

    public static void updateSlot(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static long insertSlot(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    /** Deletes the slots the sync did not refresh. */
    public static void cleanupSlots(Context context, DatabaseHelper db) {
        // Ordinary tasks are never deleted here, whatever their mark, because the first test
        // already excludes rows whose reservation is -1.
        db.getWritableDatabase().delete(context.getString(TABLE), context.getString(RESERVATION) + " <> -1 AND "
                + context.getString(MARK) + " <> 9", null);
    }
}
