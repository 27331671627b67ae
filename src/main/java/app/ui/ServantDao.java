/*
 * Reads servant rows from a SQLite table whose name and most column names come from string
 * resources. getDefaultServantId returns the _id of the first row marked as default, or -1;
 * loadServantValues copies one row's columns into a ContentValues that stays empty when no row
 * matches. Each call opens its own DatabaseHelper and closes both cursor and helper before
 * returning, so no database state is kept between calls.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class ServantDao {

    // Default Servant SELECT
    public static long getDefaultServantId(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        String servantsTable = context.getResources().getString(2131886323);
        String col_id = "_id";
        String col_Virtual = context.getResources().getString(2131886700);
        String col_Type = context.getResources().getString(2131886698);
        String[] columns = {col_id, col_Virtual, col_Type};
        // The default flag column is named in the code, not taken from resources, and is matched
        // against "1" through a bound ? argument.
        String Ddf = "1";
        String[] selectionArgs = {Ddf};
        String selection = "servant_is_default = ?";

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // There is no ORDER BY, so when several rows are marked as default, SQLite decides which
        // comes first.
        Cursor agentCursor = database.query(servantsTable, columns, selection, selectionArgs, null, null, null, null);

        // Stays -1 when no row is marked as default.
        long servant = -1;

        if (agentCursor.moveToFirst()) {
            // Only the first row's _id is read; any further default rows are ignored.
            servant = (long) agentCursor.getInt(agentCursor.getColumnIndex(col_id));
        }

        agentCursor.close();
        dbHelper.close();

        return servant;
    }

    // Servant SELECT
    public static ContentValues loadServantValues(Context context, long servantId) {
        ContentValues contentValues = new ContentValues();

        String serversTable = context.getResources().getString(2131886323);
        String col_id = "_id";
        String col_Type = context.getResources().getString(2131886698);
        String col_Valid = context.getResources().getString(2131886704);
        String col_Owner = context.getResources().getString(2131886701);
        String col_Virtual = context.getResources().getString(2131886700);
        String[] columns = {col_id, col_Type, col_Valid, col_Owner, col_Virtual};
        // The id is bound as text: servantId 42 becomes "42".
        String[] selectionArgs = {servantId + ""};
        String selection = col_id + " = ?";

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor serversCursor = database.query(serversTable, columns, selection, selectionArgs, null, null, null, null);

        // With no match, an empty ContentValues is returned rather than null, so callers must
        // check for keys.
        if (serversCursor.moveToFirst()) {

            // Only _id is stored as an Integer; the other four columns are read with getString and
            // stored as strings whatever their column type.
            contentValues.put(col_id, serversCursor.getInt(serversCursor.getColumnIndex(col_id)));
            contentValues.put(col_Type, serversCursor.getString(serversCursor.getColumnIndex(col_Type)));
            contentValues.put(col_Valid, serversCursor.getString(serversCursor.getColumnIndex(col_Valid)));
            contentValues.put(col_Owner, serversCursor.getString(serversCursor.getColumnIndex(col_Owner)));
            contentValues.put(col_Virtual, serversCursor.getString(serversCursor.getColumnIndex(col_Virtual)));
        }

        serversCursor.close();
        dbHelper.close();

        return contentValues;
    }

}
