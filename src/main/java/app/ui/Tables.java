package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queries shared by the DAOs. Each table is named by a string resource and keyed by _id; column
 * values are copied by the type the cursor reports, and _id is kept out of the values.
 */
final class Tables {
    private Tables() {
    }

    static String eq(Context c, int column) {
        return c.getString(column) + " = ?";
    }

    static ArrayList<EntryRow> rows(Context c, DatabaseHelper db, int table, String where, String[] args, String orderBy) {
        ArrayList<EntryRow> rows = new ArrayList<EntryRow>();
        Cursor cursor = db.getWritableDatabase().query(c.getString(table), null, where, args, null, null, orderBy);
        while (cursor.moveToNext()) {
            rows.add(new EntryRow(cursor.getLong(cursor.getColumnIndex("_id")), values(cursor)));
        }
        cursor.close();
        return rows;
    }

    /** Rows whose column equals value, or all rows when column is 0. */
    static ArrayList<EntryRow> rows(Context c, DatabaseHelper db, int table, int column, long value, int orderBy) {
        return rows(c, db, table, column == 0 ? null : eq(c, column), column == 0 ? null : new String[]{"" + value},
                orderBy == 0 ? "_id" : c.getString(orderBy) + " COLLATE NOCASE, _id");
    }

    /** The row's values, or null when no row has that id. */
    static ContentValues row(Context c, DatabaseHelper db, int table, long id) {
        ArrayList<EntryRow> rows = rows(c, db, table, "_id = ?", new String[]{"" + id}, null);
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    /** The new row id, or -1 when the insert fails. */
    static long insert(Context c, DatabaseHelper db, int table, ContentValues values) {
        return db.getWritableDatabase().insert(c.getString(table), null, values);
    }

    static int update(Context c, DatabaseHelper db, int table, long id, ContentValues values) {
        return db.getWritableDatabase().update(c.getString(table), values, "_id = ?", new String[]{"" + id});
    }

    static int delete(Context c, DatabaseHelper db, int table, long id) {
        return db.getWritableDatabase().delete(c.getString(table), "_id = ?", new String[]{"" + id});
    }

    static int deleteWhere(Context c, DatabaseHelper db, int table, int column, long value) {
        return db.getWritableDatabase().delete(c.getString(table), eq(c, column), new String[]{"" + value});
    }

    /** Sets column to newValue on every row where it holds oldValue. */
    static void relink(Context c, DatabaseHelper db, int table, int column, long oldValue, long newValue) {
        ContentValues values = new ContentValues();
        values.put(c.getString(column), newValue);
        db.getWritableDatabase().update(c.getString(table), values, eq(c, column), new String[]{"" + oldValue});
    }

    /** Maps each row id to the text of one column. */
    static HashMap<Long, String> names(Context c, DatabaseHelper db, int table, int column) {
        HashMap<Long, String> map = new HashMap<Long, String>();
        for (EntryRow row : rows(c, db, table, 0, 0, 0)) {
            map.put(row.getId(), row.getValues().getAsString(c.getString(column)));
        }
        return map;
    }

    static ContentValues values(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (name.equals("_id")) continue;
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: values.put(name, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(name, cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_NULL: values.putNull(name); break;
                default: values.put(name, cursor.getString(i));
            }
        }
        return values;
    }
}
