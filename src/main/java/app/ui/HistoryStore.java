/*
 * Appends one history entry through Tables.insert and returns Tables.insert's long result
 * unchanged.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

/**
 * History entries of closed tasks (table 2131886312).
 */
public abstract class HistoryStore {
    public static long insert(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, 2131886312, values);
    }
}
