/*
 * Static helpers over the Android contacts provider that delete, read, list, insert, find and
 * update contacts by aggregate contact id. insertContact first calls findContactId to reuse an
 * existing name and number match. Otherwise it applies one batch that creates a raw contact plus
 * its name, phone, email and street rows. It then parses the new raw contact id from the batch
 * result and maps it to the aggregate contact id through resolveContactId. Reads and updates
 * select Data rows by contact id and MIME type, so they touch only the phone, email, name and
 * street kinds.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ContactHelper {

	/**
	 * Deletes every raw contact linked to the contact id, which removes the contact itself.
	 * Provider failures are printed and swallowed, so callers cannot tell whether anything was
	 * deleted.
	 */
	public static void deleteContact(Activity activity, int contactId) {
		ArrayList ops = new ArrayList();
		String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
		String[] params = new String[] { "" + contactId };
		ops.add(ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(where, params).build());
		try {
			activity.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs four queries, one per MIME type (name, phone, email, postal), and keeps the first row
	 * of each. A kind with no row leaves its value as the empty string. The result uses the keys
	 * fn, nm, tn, em and ad.
	 */
	public static ContentValues getContactValues(Activity activity,
			int contactId) {
		String ContactName = "";
		String ContactEmail = "";
		String ContactAddress = "";
		String ContactForename = "";
		String ContactSurname = "";
		String ContactPhone = "";

		ArrayList ops = new ArrayList();
		String selectClause = ContactsContract.Data.CONTACT_ID;
		String[] whereAttributes = new String[] { "" + contactId };

		// The contact id is bound as a "?" argument, while the MIME type is written into the
		// clause as a quoted literal.
		selectClause = selectClause + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=";
		selectClause = selectClause + "'"
				+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
				+ "'";
		Cursor cur = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID,
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME },
				selectClause, new String[] { String.valueOf(contactId) }, null);
		// When a contact has several rows of one kind, only the first row the provider returns is
		// used.
		if (cur != null && cur.moveToNext()) {
			ContactName = cur
					.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		}
		if (cur != null) {
			cur.close();
		}

		selectClause = ContactsContract.Data.CONTACT_ID;
		whereAttributes = new String[] { "" + contactId };

		selectClause = selectClause + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=";
		selectClause = selectClause + "'"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+ "'";
		cur = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				selectClause, new String[] { String.valueOf(contactId) }, null);
		if (cur != null && cur.moveToNext()) {
			ContactPhone = cur
					.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		if (cur != null) {
			cur.close();
		}

		selectClause = ContactsContract.Data.CONTACT_ID;
		whereAttributes = new String[] { "" + contactId };

		selectClause = selectClause + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=";
		selectClause = selectClause + "'"
				+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
				+ "'";
		cur = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID,
						ContactsContract.CommonDataKinds.Email.DATA },
				selectClause, new String[] { String.valueOf(contactId) }, null);
		if (cur != null && cur.moveToNext()) {
			ContactEmail = cur
					.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		if (cur != null) {
			cur.close();
		}

		selectClause = ContactsContract.Data.CONTACT_ID;
		whereAttributes = new String[] { "" + contactId };

		selectClause = selectClause + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=";
		selectClause = selectClause
				+ "'"
				+ ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
				+ "'";
		// This cursor is not closed here. It stays open until just before the return.
		cur = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID,
						ContactsContract.CommonDataKinds.StructuredPostal.STREET },
				selectClause, new String[] { String.valueOf(contactId) }, null);
		if (cur != null && cur.moveToNext()) {
			ContactAddress = cur
					.getString(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
		}

		// Splits on single spaces or tabs. The first token becomes the forename and the rest is
		// rejoined with spaces as the surname. For "Ana Maria Lopez", fn is "Ana" and nm is "Maria
		// Lopez". A leading space gives fn "" and puts the whole name in nm, and an empty name
		// gives two empty strings.
		String[] tokens = ContactName.split("[ \t]");
		String nm = "";
		String fn = "";
		for (int i = 0; i < tokens.length; i++) {
			if (i == 0)
				fn = tokens[i];
			else {
				if (nm.length() > 0)
					nm = nm + " ";
				nm = nm + tokens[i];
			}
		}
		ContactForename = fn;
		ContactSurname = nm;

		ContentValues contact = new ContentValues();
		contact.put(
				"fn",
				ContactForename);
		contact.put(
				"nm",
				ContactSurname);
		contact.put(
				"tn",
				ContactPhone);
		contact.put(
				"em",
				ContactEmail);
		contact.put(
				"ad",
				ContactAddress);
		if (cur != null)
			cur.close();
		return contact;
	}

	/**
	 * Returns every contact as "name cxn:id", for example "Ana cxn:12", leaving out ids in the
	 * reserved list from ContactRepository. The array is sorted as plain strings, so it is ordered
	 * by display name, with ties broken by the id text. Any exception stops the scan and returns
	 * whatever was collected, possibly an empty array.
	 */
	public static String[] getContactNamesExcluding(Activity activity, DatabaseHelper db) {
		ArrayList<String> contactNames = new ArrayList<String>();

		int[] reservedContacts = ContactRepository.getReservedContactIds(activity, db);
		try {
			ContentResolver cr = activity.getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					null, null, null);

			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur
							.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					boolean found = false;
					for (int i = 0; i < reservedContacts.length; i++) {
						// A linear scan of the reserved ids for each contact. A duplicate reserved
						// id does no harm.
						if (Integer.parseInt(id) == reservedContacts[i]) {
							found = true;
							break;
						}
					}
					if (!found) {
						String item = name + " cxn:" + id;
						contactNames.add(item);
					}
				}
			}
			if (cur != null) {
				cur.close();
			}
		} catch (Exception e) {
		}

		String[] stockArr = new String[contactNames.size()];
		for (int i = 0; i < contactNames.size(); i++)
			stockArr[i] = contactNames.get(i).toString();
		Arrays.sort(stockArr);
		return stockArr;
	}

	/**
	 * Scans the whole Data table without a filter and returns the CONTACT_ID of the first row
	 * whose RAW_CONTACT_ID equals the argument. Rows with a null CONTACT_ID are skipped. Returns
	 * -1 if the cursor is null or nothing matches.
	 */
	private static int resolveContactId(Activity activity, int rawContactId) {
		Cursor c = activity.getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, null, null,
						null, null);
		int foundId = -1;
		if (c == null)
			return foundId;

		for (int i = 0; i < c.getCount(); i++) {
			if (c.moveToNext()
					&& c.getString(c
							.getColumnIndex(ContactsContract.Data.CONTACT_ID)) != null) {
				if (c.getInt(c
						.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)) == rawContactId) {
					foundId = c.getInt(c
							.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					break;
				}
			}
		}
		c.close();
		return foundId;
	}

	/**
	 * Returns an existing contact's id when findContactId matches the name and number. Otherwise
	 * it inserts a new contact and returns its aggregate id, or -1 when the batch or the id
	 * parsing fails.
	 */
	public static int insertContact(Activity activity, String forename,
			String surname, String number, String email, String address) {
		int rawContactId = -1;
		int foundId = findContactId(forename, surname, number, activity);
		if (foundId != -1)
			return foundId;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This is 0, the index of the raw contact insert. Each data row's back-reference fills its
		// RAW_CONTACT_ID with the id that this first operation produced when the batch runs.
		int ret_backOff = ops.size();
		// The raw contact has no account type or name, and aggregation is disabled, so the
		// provider does not merge it into another contact.
		ops.add(ContentProviderOperation
				.newInsert(
						ContactsContract.RawContacts.CONTENT_URI)
				.withValue(
						ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(
						ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.withValue(
						ContactsContract.RawContacts.AGGREGATION_MODE,
						ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
				.build());

		// Structured Name
		ops.add(ContentProviderOperation
				.newInsert(
						ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						ret_backOff)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						forename + " " + surname).build());
		// Phone Number
		ops.add(ContentProviderOperation
				.newInsert(
						ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						ret_backOff)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						number)
				.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.build());
		// Email
		ops.add(ContentProviderOperation
				.newInsert(
						ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
						ret_backOff)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA,
						email).build());
		// Address
		ops.add(ContentProviderOperation
				.newInsert(
						ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
						ret_backOff)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						address).build());

		try {
			ContentProviderResult[] res = activity
					.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
			// res[0] is the raw contact insert, and its URI ends in "/<id>". For
			// ".../raw_contacts/57", the text after the last slash is "57", which parses to 57.
			// Any exception here leaves rawContactId at -1.
			Uri newContactUri = res[0].uri;
			int val1 = newContactUri.toString().lastIndexOf("/");
			int val2 = newContactUri.toString().length();
			CharSequence rawContactId2 = newContactUri.toString().subSequence(val1+1, val2);
			rawContactId = Integer.parseInt((String) rawContactId2);
		} catch (Exception e) {
		}
		// A positive raw id is turned into the aggregate contact id; any other value is returned
		// unchanged.
		if (rawContactId>0) return resolveContactId(activity,rawContactId);
		else return rawContactId;

	}

	/**
	 * Walks all phone rows sorted by display name and returns the CONTACT_ID of the first row that
	 * passes both the number test and the name test, or -1. The forename and surname must be
	 * non-null because trim() is called on them.
	 */
	public static int findContactId(String forename, String surname,
			String phoneNumber, Context context) {
		int contactId = -1;
		String[] PROJECTION = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER, };

		Cursor contactLookup = context
				.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						PROJECTION, null, null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int found = 0;
		// For forename " Ana" and surname "Lopez ", the name looked for is "Ana Lopez". The
		// display name must equal it exactly, including case.
		String name = forename.trim() + " " + surname.trim(); // remove surrounding spaces
		if (contactLookup != null && contactLookup.moveToFirst()) {
			do {
				// The score is reset for each row, so a number match in one row never combines
				// with a name match in another.
				found = 0;
				// Inside a do-while, continue jumps to the moveToNext() condition, so rows without
				// a display name are skipped.
				if (contactLookup
						.getString(contactLookup
								.getColumnIndex("display_name")) == null)
					continue;
				else {
					// True means the number cannot be compared, either because none was given or
					// the row has none. In that case the number test counts as passed.
					boolean checkNumber = phoneNumber == null
							|| phoneNumber.isEmpty()
							|| contactLookup
									.getString(contactLookup
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) == null;
					if (!checkNumber) {
						// Both numbers are reduced with toCallerIDMinMatch and compared, so only
						// their trailing digits must agree.
						String minNumber1 = PhoneNumberUtils
								.toCallerIDMinMatch(phoneNumber);
						String minNumber2 = PhoneNumberUtils
								.toCallerIDMinMatch(contactLookup
										.getString(contactLookup
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						if (minNumber1.equals(minNumber2))
							found++;

					} else
						found++;

					if (contactLookup.getString(
							contactLookup
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
							.equals(name))
						found++; // add count if the name matches

				}
				// A score of 2 means the number and the name both matched.
				if (found == 2) {
					contactId = contactLookup
							.getInt(contactLookup
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					break;
				}
			} while (contactLookup.moveToNext());
		}
		if (contactLookup != null)
			contactLookup.close();
		return contactId;
	}

	/**
	 * Each update selects rows by contact id and MIME type, so every row of that kind gets the new
	 * value, for example all phone rows. Kinds with no existing row are not created. Batch
	 * failures are printed and swallowed.
	 */
	public static void updateContact(Activity activity, int contactId,
			String forename, String surname, String number, String email,
			String address) {
		ArrayList ops = new ArrayList();
		// Unlike getContactValues, the MIME type here is bound as the second "?" argument.
		String where = ContactsContract.Data.CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereAttributes = new String[] {
				"" + contactId,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, whereAttributes)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						forename + " " + surname).build());
		// phone
		whereAttributes = new String[] { "" + contactId,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, whereAttributes)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						number)
				.build());

		// email
		whereAttributes = new String[] { "" + contactId,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, whereAttributes)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
				.build());

		// address
		whereAttributes = new String[] {
				"" + contactId,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(where, whereAttributes)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						address)
				.build());
		try {
			activity.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resolveContactId(activity, contactId);
	}

}
