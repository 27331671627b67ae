/*
 * Tracks when the app's data last changed, using a bookkeeping table named by sql_table_zx whose
 * row _id 0 holds a status and several times. ensureTable creates the table and that row.
 * createTriggers adds insert, update and delete triggers on each listed table that stamp the row's
 * modified column while status is 1. setStatus switches that stamping on or off, setStamp records
 * a scan time, and hasPendingChange compares the modified time against it.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.pht.free.R;

public abstract class TriggerSyncDb {
    /**
     * Per-table trigger settings: the string resource holding the table name, the number used in
     * the trigger names, and whether the triggers also write the synced column.
     */
    static class TriggerSpec{
        int resourceId =-1;
        int triggerId = -1;
        boolean updatesTimestamp = false;

        public TriggerSpec(int resourceId, int triggerId, boolean updatesTimestamp) {
            this.resourceId = resourceId;
            this.triggerId = triggerId;
            this.updatesTimestamp = updatesTimestamp;
        }
    }
    /**
     * 22 tables each get three triggers, so createTriggers issues 66 CREATE TRIGGER statements.
     * Trigger ids must stay unique: a repeated id would build an existing name, and IF NOT EXISTS
     * would skip that table.
     */
    private static TriggerSpec triggerSpecs[] = new TriggerSpec[]{
            new TriggerSpec(R.string.sql_table_people, 301, true),
            new TriggerSpec(R.string.sql_table_type, 302, false),
            new TriggerSpec(R.string.sql_table_region, 303, false),
            new TriggerSpec(R.string.sql_table_phone, 304, false),
            new TriggerSpec(R.string.sql_table_email, 305, true),
            new TriggerSpec(R.string.sql_table_app_items, 307, false),
            new TriggerSpec(R.string.sql_table_z_reservations, 308, false),
            new TriggerSpec(R.string.sql_table_z_reservation_appitem, 309, false),
            new TriggerSpec(R.string.sql_table_color, 310, false),
            new TriggerSpec(R.string.sql_table_z_intentions, 313, false),
            new TriggerSpec(R.string.sql_table_reservations, 315, false),
            new TriggerSpec(R.string.sql_table_appitems, 316, false),
            new TriggerSpec(R.string.sql_table_dict, 317, false),
            new TriggerSpec(R.string.sql_table_chatter, 318, false),
            new TriggerSpec(R.string.sql_table_links, 319, false),
            new TriggerSpec(R.string.sql_table_bookmarks, 320, false),
            new TriggerSpec(R.string.sql_table_tags, 321, false),
            new TriggerSpec(R.string.sql_table_email_links, 322, false),
            new TriggerSpec(R.string.sql_table_attachments, 323, false),
            new TriggerSpec(R.string.sql_table_subscriptions, 324, false),
            new TriggerSpec(R.string.sql_table_geolocs, 325, false),
            new TriggerSpec(R.string.sql_table_people_zz, 326, false),
    };

    public TriggerSyncDb() {
    }


    /**
     * Uses IF NOT EXISTS, so rerunning it leaves existing triggers as they are, and SQL edits here
     * only reach databases lacking that trigger name. Each WHEN reads status through a subquery
     * with no WHERE, which takes the first row returned and so assumes the table holds only row 0.
     */
    public static void createTriggers (Context context)  {
        DatabaseHelper db = new DatabaseHelper(context);
        for(TriggerSpec spec : triggerSpecs) {
            //DELETE
            String name1 = "agt_"+spec.triggerId;
            String SQLString1 = "CREATE TRIGGER IF NOT EXISTS "+ name1
                    +" AFTER DELETE"
                    +" ON "+context.getString(spec.resourceId)
                    +" WHEN (SELECT "+context.getString(R.string.sql_sync_status)
                    +" FROM "+context.getString(R.string.sql_table_zx)+") = 1 "
                    +" BEGIN"
                    +"   UPDATE "+context.getString(R.string.sql_table_zx)
                    +"     SET "+context.getString(R.string.sql_sync_modified)+"=datetime('now')";
            // Flagged tables also set synced with fractional seconds ('%f'), finer than the
            // whole-second datetime('now') written to modified.
            if (spec.updatesTimestamp)
                SQLString1 += ","+context.getString(R.string.sql_sync_synced)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            SQLString1 += "     WHERE _id = 0;"
                    +"  END";
            // Each trigger body updates only _id 0, so without the row ensureTable inserts, the
            // triggers fire but change nothing.
            db.getWritableDatabase().execSQL(SQLString1);

            //UPDATE
            String name2 = "agt2_"+spec.triggerId;
            String SQLString2 = "CREATE TRIGGER IF NOT EXISTS "+ name2
                    +" AFTER UPDATE"
                    +" ON "+context.getString(spec.resourceId)
                    +" WHEN (SELECT "+context.getString(R.string.sql_sync_status)
                    +" FROM "+context.getString(R.string.sql_table_zx)+") = 1 "
                    +" BEGIN"
                    +"   UPDATE "+context.getString(R.string.sql_table_zx)
                    +"     SET "+context.getString(R.string.sql_sync_modified)+"=datetime('now')";
                    if (spec.updatesTimestamp)
            SQLString2 += ","+context.getString(R.string.sql_sync_synced)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            SQLString2 += "     WHERE _id = 0;"
                    +"  END";

            db.getWritableDatabase().execSQL(SQLString2);

            //INSERT
            String name3 = "agt3_"+spec.triggerId;
            String SQLString3 = "CREATE TRIGGER IF NOT EXISTS "+ name3
                    +" AFTER INSERT"
                    +" ON "+context.getString(spec.resourceId)
                    +" WHEN (SELECT "+context.getString(R.string.sql_sync_status)
                    +" FROM "+context.getString(R.string.sql_table_zx)+") = 1 "
                    +" BEGIN"
                    +"   UPDATE "+context.getString(R.string.sql_table_zx)
                    +"     SET "+context.getString(R.string.sql_sync_modified)+"=datetime('now')";
                    if (spec.updatesTimestamp)
            SQLString3 += ","+context.getString(R.string.sql_sync_synced)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            SQLString3 += "     WHERE _id = 0;"
                    +"  END";

            db.getWritableDatabase().execSQL(SQLString3);
        }
        db.close();
    }

    /**
     * Creates the bookkeeping table if absent, then seeds row 0 only when readModifiedTime returns
     * -1, meaning a missing row or a failed query. An existing row is left alone, so repeated
     * calls do not reset its times.
     */
    public static void ensureTable(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        String sql = "CREATE TABLE IF NOT EXISTS "+ context.getString(R.string.sql_table_zx)
                +" (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +"," + context.getString(R.string.sql_sync_status) + " INTEGER DEFAULT 1"
                +"," + context.getString(R.string.sql_sync_modified) + " DATETIME DEFAULT 0"
                +"," + context.getString(R.string.sql_sync_scanned) + " DATETIME DEFAULT 0"
                +"," + context.getString(R.string.sql_sync_synced) + " DATETIME DEFAULT 0"
                +"," + context.getString(R.string.sql_sync_written) + " DATETIME DEFAULT 0"
                +")";
        db.getWritableDatabase().execSQL(sql);

        long retval = readModifiedTime(context, db);
        if (-1L == retval) {
            // Values follow the column order above: _id 0, status 1 so the triggers stamp, then
            // modified, scanned, synced and written all 0.
            String SQLString = "INSERT INTO "+ context.getString(R.string.sql_table_zx)+" VALUES ( " + " 0, 1, 0, 0, 0, 0)";
            db.getWritableDatabase().execSQL(SQLString);
        }
        db.close();
    }
    /**
     * Writes the same whole-second UTC stamp the triggers write to modified. Errors are ignored.
     */
    public static void touchModified(Context context, DatabaseHelper db) {
        String SQLString = "UPDATE " + context.getString(R.string.sql_table_zx)
                +" SET "+context.getString(R.string.sql_sync_modified)+"=datetime('now')"
                +" WHERE _id = 0;";
        try {
            db.getWritableDatabase().execSQL(SQLString);
        } catch (Exception e) {    }
    }
    /**
     * Writes synced in whole seconds, unlike the fractional-second value the flagged triggers
     * store. Errors are ignored.
     */
    public static void touchSynced(Context context, DatabaseHelper db) {
        String SQLString = "UPDATE " + context.getString(R.string.sql_table_zx)
                +" SET "+context.getString(R.string.sql_sync_synced)+"=datetime('now')"
                +" WHERE _id = 0;";
        try {
            db.getWritableDatabase().execSQL(SQLString);
        } catch (Exception e) {    }
    }
    /**
     * Returns modified as epoch milliseconds: STRFTIME('%s') gives seconds, times 1000, so a time
     * 10 seconds after the epoch yields 10000. Returns -1 when the query throws or row 0 is
     * absent, which ensureTable relies on.
     */
    public static long readModifiedTime(Context context, DatabaseHelper db) {
        String SQLString = "SELECT _id, 1000*STRFTIME('%s', "+context.getString(R.string.sql_sync_modified)
                +") AS ts1"
                +" FROM " + context.getString(R.string.sql_table_zx)
                +" WHERE _id = 0;";
        Cursor cursor;
        try {
            cursor = db.getWritableDatabase().rawQuery(SQLString, null);
        } catch (Exception e) {
            return -1;
        }

        if (null != cursor && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            long ts1 = cursor.getLong(cursor.getColumnIndex("ts1"));
            cursor.close();
            return ts1;
        } else {
            if (null != cursor)
                cursor.close();
            return -1;
        }
    }
    /**
     * True when modified, converted to milliseconds, is later than the raw number setStamp stored
     * in scanned, so stamps must be epoch milliseconds. Modified at 5000 ms with scanned 3000
     * gives 2000, so true; equal values give 0, so false. A failed query or missing row returns
     * false.
     */
    public static boolean  hasPendingChange(Context context, DatabaseHelper db) {
        String SQLString = "SELECT ( 1000*STRFTIME('%s', "+context.getString(R.string.sql_sync_modified)+") "
                +" - "+context.getString(R.string.sql_sync_scanned) +") AS ts1"
                +" FROM " + context.getString(R.string.sql_table_zx)
                +" WHERE _id = 0;";
        Cursor cursor;
        try {
            cursor = db.getWritableDatabase().rawQuery(SQLString, null);
        } catch (Exception e) {
            return false;
        }
        boolean retval = false;
        if (null != cursor && cursor.moveToFirst()) {
            long ts1 = cursor.getLong(cursor.getColumnIndex("ts1"));
            retval = ts1 > 0;
        }
        if (null != cursor)
            cursor.close();
        return retval;
    }

    /**
     * A status of 1 lets every trigger's WHEN clause pass; any other value stops the triggers from
     * updating row 0. touchModified and touchSynced still work either way.
     */
    public static void setStatus(Context context, DatabaseHelper db, int status) {
        String SQLString = "UPDATE " + context.getString(R.string.sql_table_zx)
                +" SET "+context.getString(R.string.sql_sync_status)+"=" + status
                +" WHERE _id = 0;";
        try {
            db.getWritableDatabase().execSQL(SQLString);
        } catch (Exception e) {    }
    }
    /**
     * Stores stamp in the scanned column of row 0 through a bound argument; hasPendingChange
     * subtracts it from modified. Errors are ignored.
     */
    public static void setStamp(Context context, DatabaseHelper db, long stamp) {
        String table = context.getResources().getString(R.string.sql_table_zx);
        String[] whereArgs = {"0"};

        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.sql_sync_scanned), stamp);

        try {
            db.getWritableDatabase().update(table, values, "_id = ?", whereArgs);
        } catch (Exception e) {    }
    }
}
