package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Instance access to the resources table of EntryQuery, bound to one context and helper.
 */
public class ApptLoader {
    private final Context context;
    private final DatabaseHelper db;

    public ApptLoader(Context context, DatabaseHelper db) {
        this.context = context;
        this.db = db;
    }

    /** The values of every resource row, in grid order. */
    public ContentValues[] load() {
        ArrayList<EntryRow> rows = EntryQuery.getAll(context, db);
        ContentValues[] result = new ContentValues[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i).getValues();
        }
        return result;
    }

    public ContentValues load(long id) {
        return EntryQuery.getEntry(id, context, db);
    }
}
