/*
 * Two tables behind one class: get, insert, update, getAll and their aliases work on the species
 * table, while getOwner, findOwner, listOwners and lastAppointmentText forward to
 * ContactRepository for customers. The caller must pick the method that matches the kind of id it
 * holds, since a species id and a customer id refer to different tables.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Two groups on two tables: the species (pet types, table 2131886325, name 2131886708) and the
 * customers that own the pets (the table of ContactRepository).
 */
public abstract class OwnerRepository {
    static final int TABLE = 2131886325, NAME = 2131886708;

    public static ArrayList<EntryRow> getAll(Context context, DatabaseHelper db) {
        // The species list, unfiltered (the two zeros) and sorted by NAME.
        return Tables.rows(context, db, TABLE, 0, 0, NAME);
    }

    public static ArrayList<EntryRow> getOwners(Context context, DatabaseHelper db) { return getAll(context, db); }

    public static ContentValues get(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues getById(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static long insert(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    /**
     * Reads the customer table through ContactRepository, not TABLE, so the id must be a customer
     * id.
     */
    public static ContentValues getOwner(long id, Context context, DatabaseHelper db) {
        return ContactRepository.getContact(id, context, db);
    }

    public static ContentValues findOwner(long id, Context context, DatabaseHelper db) { return getOwner(id, context, db); }

    public static ArrayList<EntryRow> listOwners(int type, Context context, DatabaseHelper db) {
        // type is passed on unchanged; its meaning rests with ContactRepository.listContacts.
        return ContactRepository.listContacts(type, context, db);
    }

    /** The owner's name as ContactRepository.formatLabel gives it. */
    public static String lastAppointmentText(Context context, DatabaseHelper db, long ownerId, int mode) {
        // mode is passed unchanged as formatLabel's last argument.
        return ContactRepository.formatLabel(context, db, ownerId, mode);
    }
}
