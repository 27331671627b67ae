package app.ui;

import android.content.ContentValues;
import android.content.Context;

/**
 * Reads a customer row (the table of ContactRepository) through a helper of its own.
 */
public abstract class PetLoader {
    public static ContentValues load(Context context, long customerId) {
        DatabaseHelper db = new DatabaseHelper(context);
        ContentValues values = ContactRepository.getContact(customerId, context, db);
        db.close();
        return values;
    }
}
