package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * The pets' photos (table 2131886317): pet 2131886643, file name fn_db in the storage folder,
 * title dcfn_db and description dcn_db.
 */
public abstract class EntryDao {
    static final int TABLE = 2131886317, PET = 2131886643;

    public static ContentValues getPhoto(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    /** The pet's photos. */
    public static ArrayList<EntryRow> listForPet(long petId, Context context, DatabaseHelper db) {
        return Tables.rows(context, db, TABLE, PET, petId, 0);
    }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) { return getPhoto(id, context, db); }

    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    /** Deletes the row and its image file. */
    public static void deletePhoto(long id, Context context, DatabaseHelper db) {
        ContentValues values = getPhoto(id, context, db);
        if (values != null) {
            new File(RelatedRecordsLoader.photoFolder(context), "" + values.getAsString(context.getString(R.string.fn_db))).delete();
        }
        Tables.delete(context, db, TABLE, id);
    }

    /** Gives the photos taken while the pet was not saved yet (pet -1) to the pet. */
    public static void addForPet(long petId, Context context, DatabaseHelper db) {
        Tables.relink(context, db, TABLE, PET, -1, petId);
    }
}
