/*
 * Food records per pet, read and written through Tables with this table's id. Rows created before
 * the pet exists are stored under pet -1, and initForPet moves them to the real pet once it has
 * been saved and has an id.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The pets' food records (table 2131886315); column 2131886634 is the pet. Records added while the pet is not
 * saved yet carry pet -1 until initForPet.
 */
public abstract class FoodRecordStore {
    static final int TABLE = 2131886315, PET = 2131886634;

    public static ArrayList<EntryRow> getForPet(long petId, Context context, DatabaseHelper db) {
        // Filters on the pet column; the trailing 0 passes no sort column, unlike the catalogue
        // stores that sort by name.
        return Tables.rows(context, db, TABLE, PET, petId, 0);
    }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static long insertRecord(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void delete(long id, Context context, DatabaseHelper db) {
        Tables.delete(context, db, TABLE, id);
    }

    /**
     * Run after the pet's first save, with its new id: every row still at pet -1 at that moment
     * moves to this pet.
     */
    public static void initForPet(long petId, Context context, DatabaseHelper db) {
        Tables.relink(context, db, TABLE, PET, -1, petId);
    }
}
