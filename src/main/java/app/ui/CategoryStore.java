package app.ui;

import android.content.ContentValues;
import android.content.Context;

/**
 * A species row by id (the species table of OwnerRepository).
 */
public abstract class CategoryStore {
    public static ContentValues getCategory(long id, Context context, DatabaseHelper db) {
        return OwnerRepository.get(id, context, db);
    }
}
