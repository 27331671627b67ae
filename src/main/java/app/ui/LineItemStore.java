package app.ui;

import android.content.ContentValues;
import android.content.Context;

/**
 * Line items of a history entry (table 2131886556).
 */
public abstract class LineItemStore {
    public static long insert(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, 2131886556, values);
    }
}
