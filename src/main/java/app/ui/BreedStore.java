/*
 * Looks up, inserts and updates breed rows through the Tables helpers. getBreeds lists the breeds
 * of one species; the other getters with the same signatures forward unchanged to get or
 * getBreeds.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Breeds (table 2131886309): name 2131886567 and the species they belong to, 2131886707.
 */
public abstract class BreedStore {
    static final int TABLE = 2131886309, NAME = 2131886567, SPECIES = 2131886707;

    public static ArrayList<EntryRow> getBreeds(long speciesId, Context context, DatabaseHelper db) {
        // Filters on the species column and passes the name column as the final argument of
        // Tables.rows.
        return Tables.rows(context, db, TABLE, SPECIES, speciesId, NAME);
    }

    public static ArrayList<EntryRow> getByPetType(long speciesId, Context context, DatabaseHelper db) { return getBreeds(speciesId, context, db); }

    public static ContentValues get(long id, Context context, DatabaseHelper db) {
        // Returns what Tables.row gives for this id.
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues getById(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static ContentValues getBreed(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static long insert(ContentValues values, Context context, DatabaseHelper db) {
        // Returns what Tables.insert returns for the new row.
        return Tables.insert(context, db, TABLE, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper db) {
        // Writes only the keys present in values to the row with this id.
        Tables.update(context, db, TABLE, id, values);
    }
}
