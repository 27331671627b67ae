/*
 * The pets, keyed by owning customer: reads, inserts, updates and deletes forward to Tables, and
 * getById, getRecord, getItem, getItemLinks, loadRows and deleteById are aliases. Pets created on
 * a customer form before that customer is saved are stored with owner -1; updateKey moves them to
 * the customer's new id, and deleteByKey removes every pet of one customer.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * The pets (table 2131886314): name 2131886622 and owning customer 2131886624. Pets added to a
 * customer before the customer's first save carry owner -1 until updateKey.
 */
public abstract class ItemLinkDb {
    static final int TABLE = 2131886314, NAME = 2131886622, OWNER = 2131886624;

    public static ContentValues get(long id, Context context, DatabaseHelper db) {
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues getById(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    public static ContentValues getItem(long id, Context context, DatabaseHelper db) { return get(id, context, db); }

    /** The customer's pets by name. */
    public static ArrayList<EntryRow> listForOwner(long customerId, Context context, DatabaseHelper db) {
        // Filters on OWNER equal to customerId and sorts by NAME; passing -1 lists the pets still
        // waiting for a customer that has not been saved.
        return Tables.rows(context, db, TABLE, OWNER, customerId, NAME);
    }

    public static ArrayList<EntryRow> getItemLinks(long customerId, Context context, DatabaseHelper db) { return listForOwner(customerId, context, db); }

    public static ArrayList<EntryRow> loadRows(long customerId, Context context, DatabaseHelper db) { return listForOwner(customerId, context, db); }

    public static long insert(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void delete(long id, Context context, DatabaseHelper db) {
        Tables.delete(context, db, TABLE, id);
    }

    public static void deleteById(long id, Context context, DatabaseHelper db) { delete(id, context, db); }

    public static void deleteByKey(long customerId, Context context, DatabaseHelper db) {
        // Deletes by the owner column rather than by _id, so all of the customer's pets go in one
        // call.
        Tables.deleteWhere(context, db, TABLE, OWNER, customerId);
    }

    /** Gives the pets still waiting with owner -1 to the customer. */
    public static void updateKey(long customerId, Context context, DatabaseHelper db) {
        // Any pet still at owner -1 moves to this customer, so this must run right after that
        // customer's first save, once the id is known.
        Tables.relink(context, db, TABLE, OWNER, -1, customerId);
    }
}
