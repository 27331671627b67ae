/*
 * Wraps the persons table. It reads rows by id or by type, builds name, address and action-flag
 * summaries from one row, and writes rows through the Tables helpers. sync ties rows to the phone
 * book: getReservedContactIds collects the linked contact ids, ContactHelper reads each contact,
 * and the rows carrying that id are overwritten with fresh fields. Many methods are aliases that
 * forward unchanged to getContact, listContacts, formatLabel, getAddress, getActionFlags,
 * insertContact or sync.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

/**
 * Customers (type -1) and other persons such as vets (type 1) of table 2131886327. A row linked
 * to a phone-book contact holds its CONTACT_ID in 2131886740.
 */
public abstract class ContactRepository {
    /**
     * These are string resource ids; column and table names are resolved with getString wherever
     * SQL or ContentValues keys are built.
     */
    static final int TABLE = 2131886327, TYPE = 2131886737, PHONE_CONTACT = 2131886740, LAST = 2131886738,
            FIRST = 2131886741, PHONE = 2131886742, EMAIL = 2131886735, ADDRESS = 2131886734;

    public static ContentValues getContact(long id, Context context, DatabaseHelper db) {
        // Every getter alias below funnels into this single Tables.row lookup.
        return Tables.row(context, db, TABLE, id);
    }

    public static ContentValues getRecord(long id, Context context, DatabaseHelper db) { return getContact(id, context, db); }

    public static ContentValues get(long id, Context context, DatabaseHelper db) { return getContact(id, context, db); }

    public static ContentValues getById(long id, Context context, DatabaseHelper db) { return getContact(id, context, db); }

    public static ContentValues loadContact(long id, Context context, DatabaseHelper db) { return getContact(id, context, db); }

    public static ContentValues findContact(long id, Context context, DatabaseHelper db) { return getContact(id, context, db); }

    public static ContentValues loadRecord(long id, Context context, DatabaseHelper db) { return getContact(id, context, db); }

    /** Rows of the type (all rows for -9999), by last then first name. */
    public static ArrayList<EntryRow> listContacts(int type, Context context, DatabaseHelper db) {
        // With -9999 both the where clause and its arguments are null, so no filter applies. Any
        // other type binds as a string, so -1 gives {"-1"}. COLLATE NOCASE sorts "smith" and
        // "Smith" together, first by last name, then by first name.
        return Tables.rows(context, db, TABLE, type == -9999 ? null : Tables.eq(context, TYPE),
                type == -9999 ? null : new String[]{"" + type},
                context.getString(LAST) + " COLLATE NOCASE, " + context.getString(FIRST) + " COLLATE NOCASE");
    }

    public static ArrayList<EntryRow> getByType(int type, Context context, DatabaseHelper db) { return listContacts(type, context, db); }

    /** Mode 0: first name, 1: last name, 2: "first last" (first omitted when empty); "" when unknown. */
    public static String formatLabel(Context context, DatabaseHelper db, long id, int mode) {
        ContentValues values = getContact(id, context, db);
        // An unknown id yields "" rather than null.
        if (values == null) return "";
        String first = values.getAsString(context.getString(FIRST));
        String last = values.getAsString(context.getString(LAST));
        // Modes 0 and 1 return the raw column value; any other mode gives the joined form.
        if (mode == 0) return first;
        if (mode == 1) return last;
        // First "Ann" and last "Lee" give "Ann Lee"; an empty first name gives just "Lee".
        return (first.isEmpty() ? "" : first + " ") + last;
    }

    public static String getDisplayText(Context context, DatabaseHelper db, long id, int mode) { return formatLabel(context, db, id, mode); }

    public static String getFormattedName(Context context, DatabaseHelper db, long id, int mode) { return formatLabel(context, db, id, mode); }

    public static String formatContactName(Context context, DatabaseHelper db, long id, int mode) { return formatLabel(context, db, id, mode); }

    public static String loadParentLabel(Context context, DatabaseHelper db, long id, int mode) { return formatLabel(context, db, id, mode); }

    /** Part 0 is the address's first line, part 1 the rest; "" when there is none. */
    public static String getAddress(Context context, DatabaseHelper db, long id, int part) {
        ContentValues values = getContact(id, context, db);
        // A missing row and a null address both become "", so the split below always has a string
        // to work on.
        String address = values == null || values.getAsString(context.getString(ADDRESS)) == null ? ""
                : values.getAsString(context.getString(ADDRESS));
        int end = address.indexOf('\n');
        // For "A\nB\nC", part 0 is "A" and part 1 is "B\nC". Without a newline, part 0 is the
        // whole text and part 1 is "".
        if (part == 0) return end < 0 ? address : address.substring(0, end);
        return end < 0 ? "" : address.substring(end + 1);
    }

    public static String getAddressLine(Context context, DatabaseHelper db, long id, int part) { return getAddress(context, db, id, part); }

    /** Bit 1: the person has a phone number, bit 2: an e-mail address. */
    public static int getActionFlags(long id, Context context, DatabaseHelper db) {
        ContentValues values = getContact(id, context, db);
        if (values == null) return 0;
        String phone = values.getAsString(context.getString(PHONE));
        String email = values.getAsString(context.getString(EMAIL));
        // trim makes blank strings count as absent. A phone but no e-mail gives 1; both give 3.
        return (phone != null && !phone.trim().isEmpty() ? 1 : 0) | (email != null && !email.trim().isEmpty() ? 2 : 0);
    }

    public static int getContactActions(long id, Context context, DatabaseHelper db) { return getActionFlags(id, context, db); }

    public static int getCapabilities(long id, Context context, DatabaseHelper db) { return getActionFlags(id, context, db); }

    public static long insertContact(ContentValues values, Context context, DatabaseHelper db) {
        return Tables.insert(context, db, TABLE, values);
    }

    public static long insertRecord(ContentValues values, Context context, DatabaseHelper db) { return insertContact(values, context, db); }

    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper db) {
        Tables.update(context, db, TABLE, id, values);
    }

    public static void deleteRecord(long id, Context context, DatabaseHelper db) {
        Tables.delete(context, db, TABLE, id);
    }

    /** The phone-book contacts already linked to a row. */
    public static int[] getReservedContactIds(Context context, DatabaseHelper db) {
        // Only a CONTACT_ID above 0 counts as a link, so rows holding 0, a negative value or null
        // are left out.
        ArrayList<EntryRow> rows = Tables.rows(context, db, TABLE, context.getString(PHONE_CONTACT) + " > 0", null, null);
        int[] ids = new int[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            // The > 0 filter keeps null out, so unboxing into the int array has a value for each
            // row.
            ids[i] = rows.get(i).getValues().getAsInteger(context.getString(PHONE_CONTACT));
        }
        return ids;
    }

    /**
     * Copies names, phone, e-mail and street of the linked phone-book contacts into their rows. A
     * contact that reads back empty is left alone; without contacts access nothing changes.
     */
    public static void sync(Activity activity, DatabaseHelper db) {
        // Any exception ends the loop and is swallowed, so sync never throws; rows already updated
        // stay updated.
        try {
            for (int contactId : getReservedContactIds(activity, db)) {
                // ContactHelper returns the contact's fields under the keys fn, nm, tn, em and ad,
                // which go into the first-name, last-name, phone, e-mail and address columns
                // below.
                ContentValues phone = ContactHelper.getContactValues(activity, contactId);
                if (phone.getAsString("fn").isEmpty() && phone.getAsString("nm").isEmpty()) continue;
                ContentValues values = new ContentValues();
                values.put(activity.getString(FIRST), phone.getAsString("fn"));
                values.put(activity.getString(LAST), phone.getAsString("nm"));
                values.put(activity.getString(PHONE), phone.getAsString("tn"));
                values.put(activity.getString(EMAIL), phone.getAsString("em"));
                values.put(activity.getString(ADDRESS), phone.getAsString("ad"));
                // Rows are matched by the linked CONTACT_ID, not by _id, so every row linked to
                // the same contact gets the same values.
                db.getWritableDatabase().update(activity.getString(TABLE), values, Tables.eq(activity, PHONE_CONTACT),
                        new String[]{"" + contactId});
            }
        } catch (Exception e) {
        }
    }

    public static void updateContacts(Activity activity, DatabaseHelper db) { sync(activity, db); }
}
