/*
 * Reads, adds, moves and deletes rows of the reservation-to-pet link table through the shared
 * Tables helpers. Every same-signature finder forwards to findByReservation, and insertItem
 * forwards to insertLink.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Links of reservations to their pets (table 2131886322): reservation 2131886683, pet 2131886682.
 */
public abstract class AppointmentItemDb {
    /**
     * These are string resource ids; the table and column names are resolved with
     * context.getString where SQL is built here.
     */
    static final int TABLE = 2131886322, RESERVATION = 2131886683, PET = 2131886682;

    public static ArrayList<EntryRow> findByReservation(long reservationId, Context context, DatabaseHelper db) {
        return Tables.rows(context, db, TABLE, RESERVATION, reservationId, 0);
    }

    public static ArrayList<EntryRow> findByAppointment(long reservationId, Context context, DatabaseHelper db) { return findByReservation(reservationId, context, db); }

    public static ArrayList<EntryRow> getByAppointment(long reservationId, Context context, DatabaseHelper db) { return findByReservation(reservationId, context, db); }

    public static ArrayList<EntryRow> listLinks(long reservationId, Context context, DatabaseHelper db) { return findByReservation(reservationId, context, db); }

    public static ArrayList<EntryRow> getItems(long reservationId, Context context, DatabaseHelper db) { return findByReservation(reservationId, context, db); }

    /**
     * Returns whatever Tables.insert returns for the new row.
     */
    public static long insertLink(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static long insertItem(ContentValues values, Context context, DatabaseHelper db) { return insertLink(values, context, db); }

    /** Deletes the reservation's links, only the one to petId unless that is -1. */
    public static void deleteLinks(long reservationId, long petId, Context context, DatabaseHelper db) {
        if (petId == -1) {
            // With -1 there is no pet filter, so every link of the reservation is removed.
            Tables.deleteWhere(context, db, TABLE, RESERVATION, reservationId);
        } else {
            // The two ids bind, as strings, in the same order as the AND terms; reservation 12 and
            // pet 5 give {"12", "5"}.
            db.getWritableDatabase().delete(context.getString(TABLE), Tables.eq(context, RESERVATION) + " AND " + Tables.eq(context, PET),
                    new String[]{"" + reservationId, "" + petId});
        }
    }

    public static void reassignReservation(long fromReservationId, long toReservationId, Context context, DatabaseHelper db) {
        // Goes through Tables.relink on the reservation column, with the source id first and the
        // target id second.
        Tables.relink(context, db, TABLE, RESERVATION, fromReservationId, toReservationId);
    }

    /** Deletes the links whose reservation no longer exists (-1 included). */
    public static void deleteOrphans(Context context, DatabaseHelper db) {
        // The subquery yields every _id of table 2131886319; any link whose reservation value is
        // not among them is removed. The arguments are null because the clause has no
        // placeholders.
        db.getWritableDatabase().delete(context.getString(TABLE), context.getString(RESERVATION) + " NOT IN (SELECT _id FROM "
                + context.getString(2131886319) + ")", null);
    }
}
