package app.ui;

import android.content.ContentValues;
import android.content.Context;

/**
 * The service row a receipt line is priced from (the table of ServiceQueries).
 */
public abstract class ItemPricer {
    public static ContentValues loadItem(long id, Context context, DatabaseHelper db) {
        return ServiceQueries.getServiceRow(id, context, db);
    }
}
