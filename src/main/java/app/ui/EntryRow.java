package app.ui;

import android.content.ContentValues;

/**
 * One table row: its _id and the values of its other columns.
 */
public class EntryRow {
    private final long id;
    private final ContentValues values;

    public EntryRow(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() { return id; }

    public long getRowId() { return id; }

    public ContentValues getValues() { return values; }

    public ContentValues values() { return values; }

    /** A copy the caller may change and insert as a new row. */
    public ContentValues toValues() { return new ContentValues(values); }
}
