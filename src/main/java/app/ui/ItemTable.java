/*
 * Stores, lists, exports and re-imports the rows of the table named by sql_table_reservations,
 * using static helpers that each open the database through the given DatabaseHelper. loadRow and
 * loadRows copy the same seven columns into ContentValues. listAsText reuses loadRow to write
 * every row as tagged text, and importRow parses the same tags 0 to 6 back before inserting
 * through insertRow. The sentinel -1 links several calls: resetAllRows marks every row's status
 * -1, deletePlaceholders removes rows still holding it, and updateKey rewrites rows whose link is
 * -1.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import gmin.app.reservations.pht.free.R;

/**
 * Abstract and holding only static members, so it is used through the class and never through
 * instances.
 */
public abstract class ItemTable {
    /**
     * Key column used by the id lookups and deletes below. importRow fills it from the caller's
     * id, so an imported row keeps the key it was exported with.
     */
    static String idColumn = BaseColumns._ID;

    /**
     * The null where clause makes the update touch every row. Any row whose status is not changed
     * away from -1 before deletePlaceholders runs is deleted by it.
     */
    public static void resetAllRows(Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);

        ContentValues values = new ContentValues();
        String helpFile = activity.getResources().getString(R.string.sql_col_links_status);
        values.put(helpFile, -1);
        SQLiteDatabase DB = db.getWritableDatabase();
        DB.update(itemTable, values, null, null);
    }

    /**
     * With a null where clause, SQLiteDatabase.delete removes every row of the table.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        SQLiteDatabase DB = db.getWritableDatabase();

        long deletedRows = DB.delete(itemTable, null, null);
        return deletedRows == 1;
    }

    /**
     * Deletes every row whose link column equals the given value. The long is bound as text, so
     * 1700 becomes the argument "1700".
     */
    public static void deleteByKey(long date, Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        String whereClause = activity.getResources().getString(R.string.sql_col_links_link) + " = ?";
        String[] whereArgs = {""+date};

        SQLiteDatabase DB = db.getWritableDatabase();
        DB.delete(itemTable, whereClause, whereArgs);
    }
    /**
     * Returns true whether or not a row with that _id existed, so the result says nothing about
     * what was deleted.
     */
    public static boolean deleteById(long identifier, Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);

        String[] whereArgs = {""+identifier};

        SQLiteDatabase DB = db.getWritableDatabase();
        DB.delete(itemTable, BaseColumns._ID + " = ?", whereArgs);

        return true;
    }

    /**
     * Queries only the _id column, then calls loadRow for each id to get its fields, so each row
     * costs a second query. Every row becomes one string in the returned list.
     */
    public static ArrayList listAsText(Context context, DatabaseHelper db) {
        ArrayList items = new ArrayList();

        String itemTable = context.getResources().getString(R.string.sql_table_reservations);
        String newLineReplace = context.getResources().getString(R.string.separator_replace_newline);
        String[] objectColumns = {idColumn};
        SQLiteDatabase DB = db.getReadableDatabase();
        Cursor cursor = DB.query(itemTable, objectColumns, null, null, null, null, null, null);

        String rowStart = context.getResources().getString(R.string.xml_row_start);
        String rowEnd = context.getResources().getString(R.string.xml_row_end);
        String fieldStart = context.getResources().getString(R.string.xml_field_start);
        String fieldEnd = context.getResources().getString(R.string.xml_field_end);
        String id5Start = context.getResources().getString(R.string.xml_pad_4);

        // Only the first record gets this header, because body is cleared after each record is
        // added.
        String body = context.getResources().getString(R.string.xml_body_start) + newLineReplace + context.getResources().getString(R.string.xml_body_end);

        if (cursor != null && cursor.moveToFirst()) {
            int c = 0;
            for (; ; ) {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));

                // Each record opens with its id, placed between the padding text and the field end
                // text.
                body += id5Start + id +""+ fieldEnd;

                // loadRow re-reads this row by _id and returns its seven non-key columns.
                ContentValues values = loadRow(id, context, db);
                EntryRow dataRow = new EntryRow(id, values);
                // Each field is written as field start, tag, field end, encoded value, row start,
                // tag, field end. Tags 0 to 6 hold link, marked, redeemed_at, link_text,
                // public_text, category and url, the same order importRow tests. Values pass
                // through string concatenation first, so a null value is encoded as the text null.
                body 	+= fieldStart + "0" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsLong(context.getResources().getString(R.string.sql_col_links_link))) + rowStart + "0" + fieldEnd;
                body 	+= fieldStart + "1" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsLong(context.getResources().getString(R.string.sql_col_links_marked))) + rowStart + "1" + fieldEnd;
                body 	+= fieldStart + "2" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsString(context.getResources().getString(R.string.sql_col_links_redeemed_at))) + rowStart + "2" + fieldEnd;
                body 	+= fieldStart + "3" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsString(context.getResources().getString(R.string.sql_col_links_link_text))) + rowStart + "3" + fieldEnd;
                body 	+= fieldStart + "4" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsString(context.getResources().getString(R.string.sql_col_links_public_text))) + rowStart + "4" + fieldEnd;
                body 	+= fieldStart + "5" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsString(context.getResources().getString(R.string.sql_col_links_category))) + rowStart + "5" + fieldEnd;
                body 	+= fieldStart + "6" + fieldEnd
                        + FileTransferConstants.encode(""+dataRow.getValues().getAsString(context.getResources().getString(R.string.sql_col_links_url))) + rowStart + "6" + fieldEnd;

                body +=  rowEnd ;

                // add(c++, body) appends at the end, because c always equals the list size here.
                items.add(c++, body);
                body="";
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        } else{
            // An empty table or a null cursor yields null rather than an empty list, so callers
            // must check for null.
            items = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Fetches the row with the given _id and copies its seven non-key columns into a new
     * ContentValues. link and marked are read as longs and the rest as strings; _id itself is not
     * included. Returns null when no row has that _id.
     */
    public static ContentValues loadRow(long id, Context activity, DatabaseHelper db) {
        ContentValues values = new ContentValues();
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        String[] objectColumns = {"*"};
        String[] whereValues = {""+id};

        SQLiteDatabase DB = db.getReadableDatabase();
        Cursor cursor = DB.query(itemTable, objectColumns, BaseColumns._ID + " = ?", whereValues, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            values.put(activity.getResources().getString(R.string.sql_col_links_link),
                    cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_link))));
            values.put(activity.getResources().getString(R.string.sql_col_links_marked),
                    cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_marked))));
            values.put(activity.getResources().getString(R.string.sql_col_links_redeemed_at),
                    cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_redeemed_at))));
            values.put(activity.getResources().getString(R.string.sql_col_links_link_text),
                    cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_link_text))));
            values.put(activity.getResources().getString(R.string.sql_col_links_public_text),
                    cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_public_text))));
            values.put(activity.getResources().getString(R.string.sql_col_links_category),
                    cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_category))));
            values.put(activity.getResources().getString(R.string.sql_col_links_url),
                    cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_url))));
        } else{
            values = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return values;
    }
    /**
     * Returns the rows whose link equals the argument as EntryRow objects in query order. Nothing
     * matching gives an empty list, never null.
     */
    public static ArrayList<EntryRow> loadRows(long link, Context activity, DatabaseHelper db) {
        ArrayList<EntryRow> rows = new ArrayList<EntryRow>();
        ContentValues values = new ContentValues();
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        String[] objectColumns = {"*"};

        String whereClause = activity.getResources().getString(R.string.sql_col_links_link) + " = ?";

        String[] whereValues = {""+link};

        // Rows are sorted by redeemed_at, then by link_text. COLLATE NOCASE applies only to
        // link_text, so "Alpha" sorts before "beta" there.
        String orderBy = activity.getResources().getString(R.string.sql_col_links_redeemed_at) + "," + activity.getResources().getString(R.string.sql_col_links_link_text)+" COLLATE NOCASE";
        // -9999 is the select-all sentinel: the where clause and its arguments both become null,
        // so every row is returned.
        final long selectAll = -9999;
        if (link == selectAll) {
            whereClause = null;
            whereValues = null;
        }
        SQLiteDatabase DB = db.getReadableDatabase();
        Cursor cursor = DB.query(itemTable, objectColumns, whereClause, whereValues, null, null, orderBy, null);

        if (cursor != null && cursor.moveToFirst()) {
            int c = 0;
            for (; ; ) {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));

                // A new instance per row, so no two EntryRow objects are built from the same
                // ContentValues.
                values = new ContentValues();
                values.put(activity.getResources().getString(R.string.sql_col_links_link),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_link))));
                values.put(activity.getResources().getString(R.string.sql_col_links_marked),
                        cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_marked))));
                values.put(activity.getResources().getString(R.string.sql_col_links_redeemed_at),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_redeemed_at))));
                values.put(activity.getResources().getString(R.string.sql_col_links_link_text),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_link_text))));
                values.put(activity.getResources().getString(R.string.sql_col_links_public_text),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_public_text))));
                values.put(activity.getResources().getString(R.string.sql_col_links_category),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_category))));
                values.put(activity.getResources().getString(R.string.sql_col_links_url),
                        cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.sql_col_links_url))));

                EntryRow item = new EntryRow(id, values);
                rows.add(c++, item);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return rows;
    }

    /**
     * insertOrThrow raises SQLException instead of returning -1 when the insert fails. On success
     * it returns the new rowid.
     */
    public static long insertRow(ContentValues values, Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        SQLiteDatabase DB = db.getWritableDatabase();
        long id = DB.insertOrThrow(itemTable, null, values);
        return id;
    }
    /**
     * Rebuilds one row from the lines of an exported record and inserts it. Each line is matched
     * by its field-tag prefix, and lines matching none of tags 0 to 6 are skipped. Any exception
     * while parsing drops the whole row, for example a tag 0 or 1 payload that is not a valid
     * long. insertRow runs outside the try, so an SQLException from the insert reaches the caller.
     */
    public static void importRow(Activity activity, DatabaseHelper db, long id, String[] data, boolean restoreId) {
        ContentValues values = new ContentValues();

        String fieldStart = activity.getResources().getString(R.string.xml_field_start);
        String fieldEnd = activity.getResources().getString(R.string.xml_field_end);

        try {
            // The caller's id is stored as _id, so the imported row keeps the exported key.
            values.put(idColumn, id);

            for (String line : data) {
                // Each value is the text after the first '>' in the line, decoded with FileTransferConstants.
                if (line.startsWith(fieldStart + "0" + fieldEnd)) {//Link
                    values.put(activity.getResources().getString(R.string.sql_col_links_link),
                            new Long(FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(fieldStart + "1" + fieldEnd)) {//Marked
                    values.put(activity.getResources().getString(R.string.sql_col_links_marked),
                            new Long(FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(fieldStart + "2" + fieldEnd)) {//RedeemedAt
                    values.put(activity.getResources().getString(R.string.sql_col_links_redeemed_at),
                            FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(fieldStart + "3" + fieldEnd)) {//linkText
                    values.put(activity.getResources().getString(R.string.sql_col_links_link_text),
                            FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(fieldStart + "4" + fieldEnd)) {//publicText
                    values.put(activity.getResources().getString(R.string.sql_col_links_public_text),
                            FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(fieldStart + "5" + fieldEnd)) {//category
                    values.put(activity.getResources().getString(R.string.sql_col_links_category),
                            FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(fieldStart + "6" + fieldEnd)) {//Url
                    values.put(activity.getResources().getString(R.string.sql_col_links_url),
                            FileTransferConstants.decode(line.substring(line.indexOf(">") + 1, line.length())));
                }
            }
        } catch (Exception e) {
            values=null;
        }
        if (values != null) {
            insertRow(values, activity, db);
        }
    }


    /**
     * Removes rows whose status is -1, the value resetAllRows writes to every row.
     */
    public static void deletePlaceholders(Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        String columnName = activity.getResources().getString(R.string.sql_col_links_status);
        String whereClause = activity.getResources().getString(R.string.sql_col_links_status) + " = ?";
        String[] whereArgs = {"-1"};

        SQLiteDatabase DB = db.getWritableDatabase();
        DB.delete(itemTable, whereClause, whereArgs);
    }
    /**
     * Changes only the columns present in values on the row with this _id. Returns true whether or
     * not a row matched.
     */
    public static boolean updateRow(long identifier, ContentValues values, Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        String[] whereArgs = {""+identifier};

        SQLiteDatabase DB = db.getWritableDatabase();
        DB.update(itemTable, values, BaseColumns._ID + " = ?", whereArgs);

        return true;
    }

    /**
     * Every row whose link is still -1 gets the given value in one update; rows with any other
     * link are untouched.
     */
    public static void updateKey(long date, Activity activity, DatabaseHelper db) {
        String itemTable = activity.getResources().getString(R.string.sql_table_reservations);
        String whereClause = activity.getResources().getString(R.string.sql_col_links_link) + " = ?";
        String[] whereArgs = {"-1"};
        ContentValues values = new ContentValues();
        values.clear();
        values.put(activity.getResources().getString(R.string.sql_col_links_link), date);
        SQLiteDatabase DB = db.getWritableDatabase();
        DB.update(itemTable, values, whereClause, whereArgs);
    }
}
