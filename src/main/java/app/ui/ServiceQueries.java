/*
 * Thin accessors over Tables for one table: loadServices reads every row sorted by the name column
 * ignoring case and then by _id, and getServiceRow returns one row's values, or null when the id
 * is absent.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The price list of services and extras (table 2131886324), ordered by name (2131886714).
 */
public abstract class ServiceQueries {
    static final int TABLE = 2131886324, NAME = 2131886714;

    public static ArrayList<EntryRow> loadServices(Context context, DatabaseHelper db) {
        return Tables.rows(context, db, TABLE, 0, 0, NAME);
    }

    public static ContentValues getServiceRow(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }
}
