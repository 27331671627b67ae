/*
 * Price lines per resource, reached through Tables with this table's id. getItemNote joins a
 * resource's lines into one multi-line text, and deleteItemsOf clears all of them when
 * EntryQuery.deleteEntry removes the resource.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Price lines of the resources (table 2131886321): label 2131886678, amount 2131886679 and the
 * resource they belong to, 2131886680.
 */
public abstract class ItemQuery {
    static final int TABLE = 2131886321, LABEL = 2131886678, AMOUNT = 2131886679, RESOURCE = 2131886680;

    public static ArrayList<EntryRow> getItems(long resourceId, Context context, DatabaseHelper db) {
        return Tables.rows(context, db, TABLE, RESOURCE, resourceId, 0);
    }

    public static ArrayList<EntryRow> queryItems(long resourceId, Context context, DatabaseHelper db) { return getItems(resourceId, context, db); }

    public static ContentValues getRate(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    /** The resource's price lines as "label amount", one per line; empty when it has none. */
    public static String getItemNote(long resourceId, Context context, DatabaseHelper db) {
        StringBuilder note = new StringBuilder();
        // Lines come in the order Tables.rows returns them, since no sort column is passed.
        for (EntryRow row : getItems(resourceId, context, db)) {
            // The break goes before every line but the first, so the text has no trailing newline:
            // lines "Day 10" and "Week 50" give "Day 10\nWeek 50".
            if (note.length() > 0) note.append('\n');
            note.append(row.getValues().getAsString(context.getString(LABEL))).append(' ')
                    .append(row.getValues().getAsString(context.getString(AMOUNT)));
        }
        return note.toString();
    }

    public static long insertItem(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static void updateItem(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void deleteItem(long id, Context context, DatabaseHelper db) {
        Tables.delete(context, db, TABLE, id);
    }

    public static void deleteItemsOf(long resourceId, Context context, DatabaseHelper db) {
        // Deletes by the resource column, so every price line of that resource goes in one call.
        Tables.deleteWhere(context, db, TABLE, RESOURCE, resourceId);
    }
}
