/*
 * Static helpers over a local SQLite contacts table whose table, column and tag names all come
 * from string resources. getAll turns each row into one tagged text line. It fetches each row's
 * values through getById and encodes them with FileTransferConstants.encode. saveFromStrings reads
 * lines of that form back, decodes them and inserts a row. Forename and surname are stored and
 * read as longs, and the address as a string. The tags use slot 0 for forename, 1 for surname and
 * 2 for address, in both directions.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class ContactStore {

    /**
     * Deletes every row but returns true only when exactly one row was removed. An empty table or
     * three rows both give false.
     */
    public static boolean deleteAll(Context context, DatabaseHelper dbHelper) {
        String TABLE_CONTACTS = context.getString(R.string.TABLE_CONTACTS);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowsAffected = db.delete(TABLE_CONTACTS,  null, null);
        return rowsAffected == 1;
    }

    /**
     * Removes the rows whose CONTACT_CX equals id. Zero matches is not reported.
     */
    public static void deleteById(long id, Context context, DatabaseHelper dbHelper){
        String TABLE_CONTACTS = context.getString(R.string.TABLE_CONTACTS);
        String CONTACT_CX = context.getString(R.string.CONTACT_CX);
        String where = CONTACT_CX + " = ?";
        String[] params = new String[]{"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_CONTACTS, where, params);
    }

    /**
     * Returns one serialised string per table row, in query order. When the table is empty or the
     * cursor is null, it returns null rather than an empty list. Each line holds the name-open tag
     * with the row's CONTACT_CX, then slots 0 to 2, each wrapped in prefix and suffix tags that
     * carry the slot number, then the name-close tag.
     */
    public static ArrayList getAll(Context context, DatabaseHelper dbHelper) {
        ArrayList contactList = new ArrayList();

        String TABLE_CONTACTS = context.getString(R.string.TABLE_CONTACTS);
        String CONTENT_CONTACTS = context.getString(R.string.CONTENT_CONTACTS);
        String CONTACT_CX = context.getString(R.string.CONTACT_CX);
        String TAG_SKIN_OPEN = context.getString(R.string.TAG_SKIN_OPEN);
        String TAG_SKIN_OPEN_CLOSE = context.getString(R.string.TAG_SKIN_OPEN_CLOSE);
        String TAG_SKIN_ID_PREFIX = context.getString(R.string.TAG_SKIN_ID_PREFIX);
        String TAG_VALUE_END = context.getString(R.string.TAG_VALUE_END);
        String TAG_SKIN_ID_SUFFIX = context.getString(R.string.TAG_SKIN_ID_SUFFIX);
        String TAG_SKIN_NAME_OPEN = context.getString(R.string.TAG_SKIN_NAME_OPEN);
        String TAG_SKIN_NAME_CLOSE = context.getString(R.string.TAG_SKIN_NAME_CLOSE);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] columns = {CONTACT_CX};
        Cursor contactsCursor = db.query(
                TABLE_CONTACTS,
                columns,
                null,
                null,
                null,
                null,
                null,
                null
        );

        String CONTENT = "";
        String LINE = "";
        // The header is copied into LINE only here, and LINE is reset after each row, so only the
        // first list entry carries the header.
        CONTENT += TAG_SKIN_OPEN +CONTENT_CONTACTS+ TAG_SKIN_OPEN_CLOSE ;
        // the header only precedes the first line
        LINE += CONTENT;

        if (contactsCursor != null && contactsCursor.moveToFirst()) {
            int count = 0;
            while (true) {
                Long cx = new Long(contactsCursor.getLong(contactsCursor
                        .getColumnIndex(context.getString(R.string.CONTACT_CX))));
                LINE += TAG_SKIN_NAME_OPEN + cx + TAG_VALUE_END;
                // Each row causes a second query through getById to fetch its full values.
                ContentValues contact = ContactStore.getById(cx, context, dbHelper);
                EntryRow entryRow = new EntryRow(cx, contact);
                // Concatenating with "" turns a missing value, where getAsLong returns null, into
                // the text "null" before it is encoded.
                LINE += TAG_SKIN_ID_PREFIX + 0 + TAG_VALUE_END
                  + FileTransferConstants.encode(  "" + entryRow.getValues().getAsLong(context.getString(R.string.CONTACT_FORENAME))  )
                  +TAG_SKIN_ID_SUFFIX + 0 + TAG_VALUE_END;

                LINE += TAG_SKIN_ID_PREFIX + 1 + TAG_VALUE_END
                  + FileTransferConstants.encode(  "" + entryRow.getValues().getAsLong(context.getString(R.string.CONTACT_SURNAME))  )
                  +TAG_SKIN_ID_SUFFIX + 1 + TAG_VALUE_END;

                LINE += TAG_SKIN_ID_PREFIX + 2 + TAG_VALUE_END
                  + FileTransferConstants.encode(  "" + entryRow.getValues().getAsString(  context.getString(R.string.CONTACT_ADDRESS))    )
                  +TAG_SKIN_ID_SUFFIX + 2 + TAG_VALUE_END;

                LINE += TAG_SKIN_NAME_CLOSE;
                // count always equals the list size here, so this appends.
                contactList.add(count++, LINE);
                LINE = "";
                if (!contactsCursor.moveToNext())
                    break;
            }

        } else
            contactList = null;
        if (contactsCursor != null)
            contactsCursor.close();

        return contactList;
    }

    /**
     * Returns forename, surname and address for the row whose CONTACT_CX equals id, or null when
     * no row matches. Forename and surname are read with getLong, so non-numeric stored text would
     * not come back as written.
     */
    public static ContentValues getById(long id, Context context, DatabaseHelper dbHelper) {

        ContentValues contact = new ContentValues();
        String TABLE_CONTACTS = context.getString(R.string.TABLE_CONTACTS);
        String CONTACT_CX = context.getString(R.string.CONTACT_CX);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String columns[] = new String[]{"*"};
            String whereClause = CONTACT_CX + " = ?";
            String[] whereArgs = new String[]{"" + id};
            Cursor info = db.query(
                    TABLE_CONTACTS,
                    columns,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null,
                    null
            );

            if (info != null && info.moveToFirst()) {

                contact.put(context.getString(R.string.CONTACT_FORENAME),
                    info.getLong(info.getColumnIndex(context.getString(R.string.CONTACT_FORENAME)))
                        );

                contact.put(context.getString(R.string.CONTACT_SURNAME),
                    info.getLong(info.getColumnIndex(context.getString(R.string.CONTACT_SURNAME)))
                        );

                contact.put(context.getString(R.string.CONTACT_ADDRESS),
                            info.getString(info.getColumnIndex(context.getString(R.string.CONTACT_ADDRESS)))
                        );
            }
            else contact = null;
            if (info != null) info.close();

        return contact;
    }

    public static long insert(ContentValues contact, Context context, DatabaseHelper dbHelper) {
        String TABLE_CONTACTS = context.getString(R.string.TABLE_CONTACTS);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insertOrThrow raises an exception instead of returning -1 on failure. Otherwise it
        // returns the new row id.
        long cx = db.insertOrThrow(TABLE_CONTACTS, null, contact);
        return cx;
    }

    /**
     * Builds a row with CONTACT_CX set to id from lines that start with a slot prefix, and ignores
     * all other lines. If a slot appears twice, the later line wins. The value is everything after
     * the first '>' in the line, decoded.
     */
    public static void saveFromStrings( Context context, DatabaseHelper dbHelper, long id, String[] lines ){
        ContentValues contact = new ContentValues();
        String TAG_SKIN_ID_PREFIX = context.getString(R.string.TAG_SKIN_ID_PREFIX);
        String TAG_VALUE_END = context.getString(R.string.TAG_VALUE_END);
        try {
            contact.put(context.getString(R.string.CONTACT_CX), id);
            String line;

            for (String subline: lines){
                line = subline;
                if (line.startsWith(TAG_SKIN_ID_PREFIX + 0 + TAG_VALUE_END)) {

                    // new Long throws on non-numeric text. The catch then sets contact to null, so
                    // nothing is inserted.
                    contact.put(context.getString(R.string.CONTACT_FORENAME),
                          new Long(
                             FileTransferConstants.decode(
                                line.substring(line.indexOf(">") + 1, line.length())
                             )
                          )
                    );
                }
                else if (line.startsWith(TAG_SKIN_ID_PREFIX + 1 + TAG_VALUE_END)) {

                    contact.put(context.getString(R.string.CONTACT_SURNAME),
                           new Long(
                            FileTransferConstants.decode(
                              line.substring(line.indexOf(">") + 1, line.length())
                            )
                          )
                    );
                }
                else if (line.startsWith(TAG_SKIN_ID_PREFIX + 2 + TAG_VALUE_END))
                    contact.put(context.getString(R.string.CONTACT_ADDRESS),
                          FileTransferConstants.decode(
                            line.substring(line.indexOf(">") + 1, line.length())
                          )
                    );
            }
        }
        catch(Exception e){contact = null;}
        // Only a fully parsed row is inserted. This call is outside the try, so an insert
        // exception reaches the caller.
        if (contact != null)
                    ContactStore.insert(contact, context, dbHelper);
    }
}
