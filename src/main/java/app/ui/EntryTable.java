/*
 * Reads and writes rows of one SQLite table through a DatabaseHelper, resolving the table and
 * column names from string resources on every call. exportAll turns each row into a tagged text
 * block, reading the fields through loadValues. importEntries parses such lines back into
 * ContentValues and hands them to insertEntry. queryEntries builds a filtered, time-ordered list
 * of EntryRow objects. The delete and update methods act on all rows, by _ID, or by the item-id
 * column.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public abstract class EntryTable {
	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row and return the count
	 * removed; the result is true only when that count is exactly 1, so clearing 3 rows returns
	 * false.
	 */
	public static boolean deleteAll(
			Activity activity,
			DatabaseHelper dbHandler) {
		String tmpstr = activity.getResources().getString(R.string.ENTRY_TABLE_NAME);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		int numberDeleted = db.delete(tmpstr, null, null);
		return (numberDeleted == 1);
	}
	
	/**
	 * Removes every row whose item-id column equals viewSetId, which is bound as a string; the
	 * deleted count is discarded and matching nothing is not an error.
	 */
	public static void deleteMatching(
			long viewSetId,
			Activity activity,
			DatabaseHelper dbHandler) {
		String tmpstr = activity.getResources().getString(R.string.ENTRY_TABLE_NAME);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		String whereClause = 
				activity.getString(R.string.ENTRY_TABLE_COLUMN__ITEM_ID)
				+ " = ?";
		String[] whereClauseArgs = new String[] {"" + viewSetId};
		db.delete(tmpstr, whereClause, whereClauseArgs);
	}
	
	/**
	 * Returns true whether or not a row with that _ID existed.
	 */
	public static boolean deleteById(
			long id,
			Activity activity,
			DatabaseHelper dbHandler) {
		String tmpstr = activity.getResources().getString(R.string.ENTRY_TABLE_NAME);
		String[] whereArgs = new String[]{"" + id};
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(tmpstr, BaseColumns._ID + " = ?", whereArgs);
		return true;
	}
	
	/**
	 * Builds one string per row from the ITEM_TABLE_COLUMN__ID column plus the fields loaded by
	 * loadValues, and returns null rather than an empty list when there are no rows. The file
	 * header goes only at the front of the first element, because fileText starts with it and is
	 * reset after each entry.
	 */
	public static ArrayList exportAll(Context context, DatabaseHelper dbHandler) {
		ArrayList entries = new ArrayList();

		String tableName = context.getResources().getString(R.string.ENTRY_TABLE_NAME);
		// Looked up by a raw numeric resource id and placed between the two header lines.
		String tabCharacter = context.getResources().getString(2131886129);
		String[] columns = { 
				context.getResources().getString(R.string.ITEM_TABLE_COLUMN__ID)
				};
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		Cursor cursor =
	            db.query(
	                    tableName,
	                    columns,
	                    null,
	                    null,
	                    null,
	                    null,
	                    null,
	                    null
	            );

		String fieldPrefix = context.getResources().getString(R.string.TXT_FILE_ENTRY_FIELD);
		String fieldSuffix = context.getResources().getString(R.string.TXT_FILE_ENTRY_FIELD_SUFFIX);
		String tab = context.getResources().getString(R.string.TXT_TAB);
		String beforeEntry = context.getResources().getString(R.string.TXT_FILE_BEFORE_ENTRY);
		String afterEntry = context.getResources().getString(R.string.TXT_FILE_AFTER_ENTRY);
		String fileText = context.getResources().getString(R.string.TXT_FILE_FIRST_LINE) 
				+ tabCharacter + context.getResources().getString(R.string.TXT_FILE_SECOND_LINE);

		// An empty result makes moveToFirst() false, which leads to the null return.
		if (cursor != null && cursor.moveToFirst()) {
			for (int index=0; true; index++) {
				Long id = new Long(
						cursor.getLong(cursor.getColumnIndex(
								context.getResources().getString(R.string.ITEM_TABLE_COLUMN__ID))));
				fileText += beforeEntry + id + tab;
				// Each field is written as fieldPrefix, its index 0 to 3, a tab, the encoded
				// value, fieldSuffix, the same index and a tab; a purpose of "lunch" gives
				// fieldPrefix+"2"+tab+encode("lunch")+fieldSuffix+"2"+tab. A missing value becomes
				// the text "null" through string concatenation before encoding.
				EntryRow entry = new EntryRow(id, loadValues(id, context, dbHandler));
				// make all the fields visible in each entry, even if empty
				// insert fields in line
				fileText += fieldPrefix + 0 + tab
							+ FileTransferConstants.encode(""+entry.getValues().getAsLong(context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__ITEM_ID))) 
							+ fieldSuffix + 0 + tab;
				fileText += fieldPrefix + 1 + tab
							+ FileTransferConstants.encode(""+entry.getValues().getAsLong(context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME))) 
							+ fieldSuffix + 1 + tab;
				fileText += fieldPrefix + 2 + tab
							+ FileTransferConstants.encode(""+entry.getValues().getAsString(context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__PURPOSE))) 
							+ fieldSuffix + 2 + tab;
				fileText += fieldPrefix + 3 + tab
						+ FileTransferConstants.encode(""+entry.getValues().getAsString(context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AMOUNT))) 
						+ fieldSuffix + 3 + tab;
				// add the ending tag for the entire entry
				fileText += afterEntry;
				
				entries.add(index, fileText);
				// Resetting here keeps the header and earlier entries out of later elements.
				fileText = "";
				if (!cursor.moveToNext()) {
					break;
				}
			}
		} else {
			entries = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return entries;
	}
	
	/**
	 * Copies four fields of the first row whose ITEM_TABLE_COLUMN__ID equals id into a new
	 * ContentValues: item id and edit time as Long, purpose and amount as String. Returns null
	 * when no row matches.
	 */
	public static ContentValues loadValues(long id, Context context, DatabaseHelper dbHandler) {
		ContentValues values = new ContentValues();
		String tableName = context.getResources().getString(R.string.ENTRY_TABLE_NAME);
		String[] columns = { "*" };
				
		String whereClause =
						context.getResources().getString(R.string.ITEM_TABLE_COLUMN__ID)
	    				+ " = ?"; 
	    String[] whereClauseArgs = { "" + id };

	    SQLiteDatabase db = dbHandler.getWritableDatabase();
		Cursor cursor =
            db.query(
                    tableName,
                    columns,
                    whereClause,
                    whereClauseArgs,
                    null,
                    null,
                    null,
                    null
            );

		if (cursor != null && cursor.moveToFirst()) {
			String tmpstr;
			
			tmpstr = context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__ITEM_ID);
			values.put(tmpstr, 
					new Long(cursor.getLong(cursor.getColumnIndex(tmpstr))));

			tmpstr = context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME);
			values.put(tmpstr, 
					new Long(cursor.getLong(cursor.getColumnIndex(tmpstr))));

			tmpstr = context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__PURPOSE);
			values.put(tmpstr, 
						cursor.getString(cursor.getColumnIndex(tmpstr)));

			tmpstr = context.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AMOUNT);
			values.put(tmpstr, 
					cursor.getString(cursor.getColumnIndex(tmpstr)));
		} else {
			values = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return values;
	}
	
	/**
	 * Returns rows whose item-id column equals viewSetId, ordered by edit time ascending, and
	 * optionally narrowed to a time window and a text search. The result is an empty list, not
	 * null, when nothing matches.
	 */
	public static ArrayList queryEntries(
			Activity activity,
			DatabaseHelper dbHandler,
			long viewSetId,
			long scopeStart,
			long scopeEnd,
			final String searchString) {
		ArrayList entries = new ArrayList();
		
		String tmpstr = activity.getResources().getString(R.string.ENTRY_TABLE_NAME);
		String[] cols = { "*" };
		String whereClause = "";
		String[] whereClauseArgs = null;
				
		// The window applies only when both bounds are positive, and both comparisons are strict,
		// so a row edited exactly at scopeStart is excluded.
		if (scopeStart > 0 && scopeEnd > 0) {
			whereClause = 
							activity.getString(R.string.ENTRY_TABLE_COLUMN__ITEM_ID)
		    				+ " = ?"
		    				+ " AND "
							+ activity.getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME)
		    				+ " > ?"
		    				+ " AND "
							+ activity.getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME)
		    				+ " < ?"; 
			whereClauseArgs = new String[] { "" + viewSetId, "" + scopeStart, "" + scopeEnd };
		} else {
			whereClause = 
							activity.getString(R.string.ENTRY_TABLE_COLUMN__ITEM_ID)
		    				+ " = ?";
			whereClauseArgs = new String[] { "" + viewSetId};
		}

		String orderBy = activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME) + " ASC"; 
		// The parentheses make the OR pair a single term ANDed with the earlier conditions.
		if (searchString != null && !searchString.isEmpty()) {
			whereClause += " AND ( " +
					activity.getString(R.string.ENTRY_TABLE_COLUMN__PURPOSE);

			// % matches any seq of 0 or more chars
			// _ matches a single character
			whereClause += 
					" LIKE ? ESCAPE '\\'"
					;
			whereClause += "  OR " + activity.getString(R.string.ENTRY_TABLE_COLUMN__AMOUNT);
			whereClause +=
					" LIKE ? ESCAPE '\\' )"; 
			// one pattern argument per LIKE
			String pattern = "%" + searchString + "%";
			// The search text enters the pattern unchanged, so % or _ in it act as wildcards. With
			// viewSetId 7, window 100 to 200 and search "tea", the arguments are 7, 100, 200,
			// %tea%, %tea%, one for each placeholder in order.
			String[] args = new String[whereClauseArgs.length + 2];
			System.arraycopy(whereClauseArgs, 0, args, 0, whereClauseArgs.length);
			args[whereClauseArgs.length] = pattern;
			args[whereClauseArgs.length + 1] = pattern;
			whereClauseArgs = args;
		}

		SQLiteDatabase db = dbHandler.getWritableDatabase();
		Cursor cursor =
	            db.query(
	                    tmpstr,
	                    cols,
	                    whereClause,
	                    whereClauseArgs,
	                    null,
	                    null,
	                    orderBy,
	                    null
	            );
		
		int index = 0;
		if ((cursor != null) && cursor.moveToFirst()) {
			do {
				// The id comes from ITEM_TABLE_COLUMN__ID; the item-id column is not copied into
				// the values.
				Long id = new Long(
						cursor.getLong(cursor.getColumnIndex(
								activity.getResources().getString(R.string.ITEM_TABLE_COLUMN__ID))));
				ContentValues values = new ContentValues();

				values.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME), 
						new Long(cursor.getLong(cursor.getColumnIndex(
								activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME)))));
				
				values.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__PURPOSE), 
							cursor.getString(cursor.getColumnIndex(
									activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__PURPOSE))));

				values.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AMOUNT), 
							cursor.getString(cursor.getColumnIndex(
									activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AMOUNT))));

				EntryRow commentRow = new EntryRow(id, values);
				entries.add(index++, commentRow);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return entries;
	}

	/**
	 * insertOrThrow throws SQLException on failure instead of returning -1.
	 */
	public static long insertEntry(ContentValues values, Activity activity, DatabaseHelper dbHandler) {
		// Gets the data repository in write mode
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		String tableName = activity.getResources().getString(R.string.ENTRY_TABLE_NAME);
		long id = db.insertOrThrow(tableName, null, values);
		return id;
	}
	
	/**
	 * Inserts one row built from the lines of a single exported entry, with ITEM_TABLE_COLUMN__ID
	 * set to viewSetRowId. A line is matched by fieldPrefix, an index 0 to 3 and a tab, and its
	 * value is the decoded text after the first '>'. Fields 0 and 1 are parsed as Long. A later
	 * line for the same field overwrites an earlier one, and unmatched lines are ignored.
	 */
	public static void importEntries(
			Activity activity, 
			DatabaseHelper dbHandler,
			long viewSetRowId,
			String[] entryLines) {
		ContentValues v = new ContentValues();
		String fieldPrefix = activity.getResources().getString(R.string.TXT_FILE_ENTRY_FIELD);
		String tab = activity.getResources().getString(R.string.TXT_TAB);
		try {
			v.put(activity.getResources().getString(R.string.ITEM_TABLE_COLUMN__ID), viewSetRowId);
			for (String line : entryLines) {
				// A line with no '>' makes indexOf return -1, so the whole line is decoded.
				if (line.startsWith(fieldPrefix + 0 + tab)) {
					v.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__ITEM_ID), 
							new Long(
								FileTransferConstants.decode(
										line.substring(line.indexOf(">")+1, line.length()))));
				} else if (line.startsWith(fieldPrefix + 1 + tab)) { 
					v.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AUDIT_EDIT_TIME), 
							new Long(
								FileTransferConstants.decode(
										line.substring(line.indexOf(">")+1, line.length()))));
				} else if (line.startsWith(fieldPrefix + 2 + tab)) { 
					v.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__PURPOSE), 
							FileTransferConstants.decode(
										line.substring(line.indexOf(">")+1, line.length())));
				} else if (line.startsWith(fieldPrefix + 3 + tab)) { 
					v.put(activity.getResources().getString(R.string.ENTRY_TABLE_COLUMN__AMOUNT), 
							FileTransferConstants.decode(
										line.substring(line.indexOf(">")+1, line.length())));
				}
			}
			// Any exception from parsing or from the insert ends the method without inserting or
			// reporting anything.
			insertEntry(v, activity, dbHandler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The updated count is stored, but the method returns true even when no row has that _ID.
	 */
	public static boolean updateEntry(
    		long id,
    		ContentValues values,
    		Activity activity,
    		DatabaseHelper dbHandler) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		String tmpstr = activity.getResources().getString(R.string.ENTRY_TABLE_NAME);
		String[] whereArgs = new String[]{""+id};
		int numberUpdated = db.update(tmpstr, values, BaseColumns._ID + " = ?", whereArgs);
		
		return true;
	}
	

}
