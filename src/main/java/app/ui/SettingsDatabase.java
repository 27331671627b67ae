/*
 * Keeps the app's settings as name and value rows in one SQLite table, and on first run builds
 * every other table the app uses, filled with linked sample rows. The static helpers
 * (loadAllSettings, findSetting, updateSetting) and the instance helpers (getSetting, setSetting)
 * each open a new DatabaseHelper, run one query or update keyed on the parameter-name column, and
 * close it again. initDatabase creates the settings table with its defaults, then probes each
 * further table and, where it is missing, creates and seeds it. Row ids from earlier inserts are
 * passed into later ones as references, so the order of the tables must be kept. The two migrate
 * methods move a stored data directory to the primary external files directory and rewrite the
 * stored path, which initDatabase computes with the same formula.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.ContextCompat;

import app.config.ConfigHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class SettingsDatabase {
	private final boolean isReady = false;
	/**
	 * Context given to the constructor. getSetting, setSetting and initDatabase read resources and
	 * open their DatabaseHelper through it, while the static methods take a Context argument of
	 * their own instead.
	 */
	private Context context;

	/**
	 * Only keeps the context for the instance methods; no database is opened until one of them
	 * runs.
	 */
	public SettingsDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only when the settings table can be queried and holds at least one row. The
	 * query asks for the name column with a limit of 1, so getCount is either 0 or 1. A missing
	 * table makes query throw, which yields false, and an existing but empty table also yields
	 * false. The caller's helper is used as given and is not closed here, so the caller keeps
	 * ownership of it.
	 */
	private static boolean tableExists(Context context, DatabaseHelper databaseHelper) {
		Resources res = context.getResources();
		String tableSettingParam = res.getString(R.string.table_settings);

		SQLiteOpenHelper databaseHelperSettings = databaseHelper;
		Cursor c = null;
		boolean tableExists = false;
		try {
			// Empty strings for selection, groupBy, having and orderBy are treated like null by
			// the query builder, so this reads the first row with no filter. The empty selArgs
			// array matches the absence of any placeholder.
			c = databaseHelperSettings.getWritableDatabase().query(tableSettingParam, new String[] { context.getString(R.string.field_settings_add_param) }, "", new String[] {}, "", "", "", "1");
			if (c.getCount() == 1) {
				tableExists = true;
			}
		} catch (Exception e) {
			tableExists = false;
		}
		return tableExists;
	}

	/**
	 * Reads every settings row into one ContentValues, with the parameter name as the key and the
	 * value as a String. The result is empty, never null, when the table is missing or has no
	 * rows. It opens and closes its own helper, so a caller needs none.
	 */
	public static ContentValues loadAllSettings(Context context) {
		ContentValues cv = new ContentValues();
		
		Resources res = context.getResources();
		String tableSettingParam = res.getString(R.string.table_settings);
		
		boolean tableExists = false;
		
		// A fresh helper per call, closed at the end. Calls made while another helper is open,
		// such as those from initDatabase, therefore work on a separate connection.
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
		Cursor c = null;
		try {
			// The two columns are selected by their literal names, while the loop below finds them
			// by the names stored in the resources. Both must name the same columns, or
			// getColumnIndex cannot resolve them.
			c = databaseHelper.getWritableDatabase().query(tableSettingParam, 
					new String[] { "cfg_param_name", 
						           "cfg_param_value"},
					null, 
					null, 
					null, 
					null, 
					null,
					null);
			// Reaching this point means the table existed. A query on a missing table throws and
			// leaves the flag false, so the read loop below is skipped and an empty result comes
			// back.
			tableExists = true;
			
		}
		catch (Exception e) {
			tableExists = false;
		}
		if(tableExists == true) {
			if ( c != null ) {
				if ( c.moveToFirst() ) {
					do {
						// Each row adds one entry. The name column is the table's primary key as
						// initDatabase creates it, so no key is seen twice and no entry overwrites
						// another.
						cv.put(c.getString(c.getColumnIndex(context.getResources().getString(R.string.field_settings_add_param))),
							   c.getString(c.getColumnIndex(context.getResources().getString(R.string.field_settings_add_value))));				
					} while(c.moveToNext());
				}
			}										
		}
		// The cursor is closed whether or not the read ran, and then the helper, so the call
		// leaves no cursor or helper of its own open.
		if ( c != null ) {
			c.close();
		}
		databaseHelper.close();
		
		return cv;
	}

	/**
	 * Returns the value stored under settingsKey. It returns null when no row matches, when the
	 * table is missing, or when the query fails, because every exception is swallowed. The key is
	 * bound as a selection argument and is not spliced into the SQL. Only the first matching row
	 * is read, and the primary key on the name column allows at most one. migrateDataDir,
	 * migrateDataDirWith and initDatabase call this while their own helper is open.
	 */
	public static String findSetting(Context context, String settingsKey) {
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		
		String[] fields = { 
				context.getResources().getString(R.string.field_settings_add_param), 
				context.getResources().getString(R.string.field_settings_add_value),
		};
		
		String[] selArgs = { 
				settingsKey
		};
		// The name column is compared with a single placeholder, which selArgs fills with the
		// requested key. A key containing quotes or SQL keywords is therefore matched literally.
		String rowSelection = context.getString(R.string.field_settings_add_param) + " = ?";

		String tableSettingParam = context.getResources().getString(R.string.table_settings);
		Cursor c = null;
		
		String retVal = null;
		try {
			c = databaseHelper.getWritableDatabase().query(tableSettingParam, 
					fields,
					rowSelection, 
					selArgs, 
					null, 
					null, 
					null,
					null);
			if ( c != null ) {
				if ( c.moveToFirst() ) {
					// The value column is read by its resource name. If the table holds text, the
					// stored string comes back unchanged.
					retVal = c.getString(c.getColumnIndex(context.getResources().getString(R.string.field_settings_add_value)));
				}
			}										
		}
		catch (Exception e) {
		}
		if ( c != null ) {
			c.close();
		}
		// The helper is closed on every path that reaches this point, including a failed query,
		// because the catch above lets control fall through.
		databaseHelper.close();
		return retVal;
	}

	
	/**
	 * Moves src to dest by renaming each file into place and recreating the directory tree. For a
	 * directory, each child goes to dest/childName through a recursive call, and the emptied
	 * source directory is deleted afterwards. A file first gets dest's parent directories and is
	 * then renamed. A failed delete, mkdirs or rename throws RuntimeException and stops the walk
	 * at that point. Example: src holding a.db and sub/b.db gives dest/a.db, then dest/sub/b.db,
	 * then removes sub and finally src.
	 */
	private static void moveRecursively(File src, File dest) {
		
	  	if (src.isDirectory()) {	 
	  		File[] ff = src.listFiles();
	  		for (File f:ff) {
	  			// The child keeps its own name under the new parent. A directory's files therefore
	  			// end up at the same relative paths below dest that they had below src.
	  			File newDest = new File(dest, f.getName());
	  			moveRecursively(f, newDest);
	  		}
	  		// The delete comes after the loop because File.delete removes only empty directories.
	  		// It can succeed only once every child has been moved out by the recursive calls.
	  		if (src.delete()) {	 
	  		} else {
	  			throw new RuntimeException();
	  		}
	  	} else {
	  		// Parent directories are created on demand, so dest and its parents need not exist
	  		// before the call. A false result from mkdirs, meaning the parents could not be made,
	  		// stops the move with an exception.
	  		if (!dest.getParentFile().exists()) {
	 	 		if(!dest.getParentFile().mkdirs()) {
			  		throw new RuntimeException();
		 	 	}
	  		}

	  		// File.renameTo reports failure by returning false, not by throwing, and this branch
	  		// turns that into an exception. A rename can fail when the source and the destination
	  		// lie on different filesystems, and the whole move then stops here.
	  		if(src.renameTo(dest)) {
	  		} else {
	  	  		throw new RuntimeException();
	  		}
	  	}
	}
		
	/**
	 * Overwrites the value of the existing setting row named paramName. When no row has that name,
	 * the update changes nothing and no row is added, so only names inserted by initDatabase can
	 * be changed. Because the value is stored through string concatenation, a null paramValue is
	 * written as the text null. Exceptions from opening the database or from the update reach the
	 * caller.
	 */
	public static void updateSetting(Context context, String paramName, String paramValue) {
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		String rowSelection = context.getString(R.string.field_settings_add_param) + " = ?";
		String[] selArgs = { 
				paramName
		};
		String tableSettingParam = context.getResources().getString(R.string.table_settings);
		cv.clear();
		cv.put(context.getString(R.string.field_settings_add_value), "" + paramValue);
		// The update matches by the bound name, so at most one row changes, given the primary key
		// on that column.
		databaseHelper.getWritableDatabase().update(tableSettingParam, cv, rowSelection, selArgs); 
		databaseHelper.close();
	}

	/**
	 * Moves the data directory to the standard location and records the new path. Returns early
	 * when there is no external files directory, when tableExists finds no settings row or when
	 * the move fails.
	 */
	public static void migrateDataDir(Context context) {
		// ContextCompat.getExternalFilesDirs returns one entry per storage volume, with the
		// primary volume first. That entry is null when the storage is not available, and the
		// method then changes nothing on disk or in the table.
		if (ContextCompat.getExternalFilesDirs(context, null)[0] == null) {
			return;
		}
		
		// This helper serves only the table check and the final update. findSetting, called below,
		// opens a separate helper of its own to read the old path.
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		String rowSelection = context.getString(R.string.field_settings_add_param) + " = ?";
		String[] selArgs = { 
				context.getString(R.string.field_settings_add_storage_path) 
		};
		String tableSettingParam = context.getResources().getString(R.string.table_settings);
		
		// The cast is needed because tableExists takes a DatabaseHelper. An empty settings table
		// also reads as absent here, so no move happens and no path is written.
		if ( tableExists(context, (DatabaseHelper) databaseHelper) == false ) {
			databaseHelper.close();
			return;
		}
		
		// With no stored path the move is skipped, but the new path is still written, as in
		// migrateDataDirWith.
		String editedTxt = findSetting(context, context.getString(R.string.field_settings_add_storage_path));
		// Uses the same formula that initDatabase uses for the stored path: the primary external
		// files directory, the separator, then a file name from the resources. A path written by
		// initDatabase on the same device is therefore equal to this one, and the move below is
		// skipped.
		String internalDataDirPath = ContextCompat.getExternalFilesDirs(context, null)[0]
										+ File.separator
										+ context.getString(R.string.file_contacts_db);
		// After a failed or partial move the stored path is left as it was.
		if ((editedTxt != null) && (editedTxt.equals(internalDataDirPath) == false)) {
			try {
				// The old location is taken exactly as stored. It is walked as a directory tree or
				// moved as a single file, whichever it turns out to be on disk.
				moveRecursively(new File(editedTxt), new File(internalDataDirPath));
			}
			catch(Exception e) {
				// Any exception from the walk arrives here, including the RuntimeException thrown
				// on a failed rename, delete or mkdirs. The helper is closed before the early
				// return.
				e.printStackTrace();
				databaseHelper.close();
				return;
			}
		}
				
		cv.clear();		
		// The name column is written too, but with the same name the selection matches, so the key
		// stays the same and only the value of that one row changes.
		cv.put(context.getString(R.string.field_settings_add_param), context.getString(R.string.field_settings_add_storage_path));
		cv.put(context.getString(R.string.field_settings_add_value), internalDataDirPath);
		try {
			// An exception from this update is dropped, and the method still goes on to close the
			// helper.
			databaseHelper.getWritableDatabase().update(tableSettingParam, cv, rowSelection, selArgs);
		}
		catch(Exception e) {
		}
		databaseHelper.close();
	}
	
	/**
	 * Follows the same steps as migrateDataDir, but on a helper that the caller owns. The helper
	 * is neither created nor closed here, so the caller must close it after the call and may keep
	 * using it before then. The stored path is still read through findSetting, which opens a
	 * helper of its own.
	 */
	public static void migrateDataDirWith(Context context, DatabaseHelper databaseHelper) {
		if (ContextCompat.getExternalFilesDirs(context, null)[0] == null) {
			return;
		}
		
		ContentValues cv = new ContentValues();
		String rowSelection = context.getString(R.string.field_settings_add_param) + " = ?";
		String[] selArgs = { 
				context.getString(R.string.field_settings_add_storage_path) 
		};
		String tableSettingParam = context.getResources().getString(R.string.table_settings);
		
		// Returns without closing databaseHelper, since it belongs to the caller. An empty or
		// missing settings table means nothing is moved and nothing is written.
		if ( tableExists(context, databaseHelper) == false ) {
			return;
		}		

		// Null when no path row exists or the lookup fails. In that case the move is skipped, but
		// the computed path is still written by the update below.
		String editedTxt = findSetting(context, context.getString(R.string.field_settings_add_storage_path));
		
		String internalDataDirPath = ContextCompat.getExternalFilesDirs(context, null)[0]
				+ File.separator
				+ context.getString(R.string.file_contacts_db);
		if ( internalDataDirPath == null ) {
			return;
		}
		
		// With no stored path the move is skipped, but the new path is still written. After a
		// failed or partial move the stored path is left as it was.
		if ((editedTxt != null) && (editedTxt.equals(internalDataDirPath) == false)) {
			try {
				moveRecursively(new File(editedTxt), new File(internalDataDirPath));
			}
			catch(Exception e) {
				e.printStackTrace();
				// Unlike migrateDataDir, there is no close before returning, because the helper is
				// the caller's. The stack trace goes to the log and the stored path is not
				// touched.
				return;
			}
		}
				
		cv.clear();
		cv.put(context.getString(R.string.field_settings_add_param), context.getString(R.string.field_settings_add_storage_path));
		cv.put(context.getString(R.string.field_settings_add_value), internalDataDirPath);
		try {
			// Touches only the row named by the storage-path key. An exception here is dropped,
			// leaving the caller's helper usable.
			databaseHelper.getWritableDatabase().update(tableSettingParam, cv, rowSelection, selArgs);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Instance form of findSetting that uses the stored context. It performs the same lookup by
	 * bound name and gives the same null result for a missing row, a missing table or a failed
	 * query. Columns are selected by literal name but the value is read by its resource name, so
	 * the two must match, as in loadAllSettings.
	 */
	public String getSetting(String key) {
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		String[] colns = { 
				"cfg_param_name", 
				"cfg_param_value"
		};
		String[] selArgs = { 
				key
		};
		String rowSelection = context.getString(R.string.field_settings_add_param) + " = ?";
		String tableSettingParam = context.getResources().getString(R.string.table_settings);

		Cursor c = null;
		String retVal = null;
		try {
			// Each call opens a writable database through a new helper, even though it only reads.
			// The helper is closed after the cursor, below.
			c = databaseHelper.getWritableDatabase().query(tableSettingParam, 
					colns, 
					rowSelection, 
					selArgs, 
					null, 
					null, 
					null,
					null);
			if ( c != null ) {
				if ( c.moveToFirst() ) {
					retVal = c.getString(c.getColumnIndex(context.getResources().getString(R.string.field_settings_add_value)));
				}
			}
		}
		catch (Exception e) {
		}
		if ( c != null ) {
			c.close();
		}
		// The helper is closed on the success path and also after a swallowed query failure.
		databaseHelper.close();
		return retVal;
	}
	
	/**
	 * Builds the schema on first run and fills it with defaults and linked sample rows, one table
	 * after another, on a single helper. The settings table is checked with tableExists. Every
	 * other table is probed with a one-row query of _id, and only a probe that throws, meaning the
	 * table is missing, leads to CREATE TABLE and its seed inserts. Tables that already exist are
	 * left unchanged, so a repeated call adds nothing to them. defaultLocale must not be null. The
	 * method returns true when it completes; a failing insertOrThrow ends it with an exception
	 * instead.
	 */
	public boolean initDatabase(String defaultLocale) {
		Resources res = context.getResources();
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		Cursor c = null;

		// Shared by all the probes below. Only _id is selected, with no filter and no arguments;
		// every table probed after the settings table is created with an _id column.
		String[] selectionColms = new String[] { "_id" };
		String[] selArgs = new String[] { };
		String rowSelection = "";

		String tableSettingParam = res.getString(R.string.table_settings);
		// An existing but empty settings table also reads as missing here. CREATE TABLE then
		// fails, settingsCreated stays false, and no default rows are inserted.
		boolean settingsExist = tableExists(context, databaseHelper);
		if (settingsExist == false) {
			// The name column is the primary key. This keeps names unique and is what lets
			// findSetting and the update methods address exactly one row by name.
			String tableSettingsCreateSql = "CREATE TABLE " + tableSettingParam + "(" +
					res.getString(R.string.field_settings_add_param) + " TEXT PRIMARY KEY," +
					res.getString(R.string.field_settings_add_value) + " TEXT " +
			")";
			boolean settingsCreated = true;
			try {
				databaseHelper.getWritableDatabase().execSQL(tableSettingsCreateSql);
			} catch(Exception e) {
				settingsCreated = false;
			}
			// default settings are only written when the table could be created
			if (settingsCreated) {
				// setVersion stores version 1 in the database header, and setLocale sets the
				// locale used for localized collation. The same calls are repeated after several
				// of the later CREATE TABLE statements.
				databaseHelper.getWritableDatabase().setVersion(1);
				databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
				databaseHelper.getWritableDatabase().setLockingEnabled(true);

				// The column names are fetched once and reused for the later default rows. The
				// first row below looks them up again and gets the same names.
				String paramKey = res.getString(R.string.field_settings_add_param);
				String valueKey = res.getString(R.string.field_settings_add_value);

				ContentValues cv = new ContentValues();
				cv.clear();
				// Each default row pairs a name from the resources with a starting value.
				// insertOrThrow throws if the name is already present, because the primary key
				// forbids duplicates.
				cv.put(res.getString(R.string.field_settings_add_param), res.getString(2131886244));
				// The value comes from an integer resource and is stored as a number. Most other
				// defaults are stored as text.
				cv.put(res.getString(R.string.field_settings_add_value), res.getInteger(2131361819));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886243));
				cv.put(valueKey, "14");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886240));
				cv.put(valueKey, "ALWAYS");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				// A locale shorter than two characters is replaced: an empty string or a single
				// letter becomes en. A value such as de or fr_CH is kept exactly as given.
				if(defaultLocale.length() < 2) {
					defaultLocale = "en";
				}
				cv.put(paramKey, res.getString(2131886241));
				cv.put(valueKey, defaultLocale);
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886245));
				cv.put(valueKey, "From/Von/Od Android App");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886237));
				// Concatenation with an empty string turns the integer resource into text before
				// it is stored. The same is done for the later integer default.
				cv.put(valueKey, "" + res.getInteger(2131361800));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886242));
				cv.put(valueKey, "-1");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886238));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886239));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886246));
				// The value is Y when PhoneActions reports that the device can send SMS or make
				// voice calls, and N otherwise.
				if ((PhoneActions.isSmsCapable(context)) || (PhoneActions.isVoiceCapable(context))) {
					cv.put(valueKey, "Y");
				} else {
					cv.put(valueKey, "N");
				}
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				new ConfigHelper();
				// Computed the same way as the path in migrateDataDir and migrateDataDirWith.
				// Their later comparison therefore finds the same path and moves nothing.
				String storagePath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.file_contacts_db);
				cv.clear();
				cv.put(paramKey, res.getString(R.string.field_settings_add_storage_path));
				cv.put(valueKey, storagePath);
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				File internalDataDirFile = new File(storagePath);
				// The directory is created only when it is not one already. A false result from
				// mkdirs is not checked, so setup continues either way.
				if (internalDataDirFile.isDirectory() == false) {
					try {
						internalDataDirFile.mkdirs();
					} catch(Exception e) {}
				}

				cv.clear();
				cv.put(paramKey, res.getString(2131886187));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886188));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886189));
				cv.put(valueKey, "5");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886175));
				cv.put(valueKey, "15000");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886247));
				cv.put(valueKey, "" + res.getInteger(2131361814));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886185));
				cv.put(valueKey, res.getString(2131886406));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886183));
				cv.put(valueKey, res.getString(2131886404));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886184));
				cv.put(valueKey, res.getString(2131886405));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886174));
				cv.put(valueKey, "0");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886179));
				cv.put(valueKey, "-1");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886180));
				cv.put(valueKey, "-1");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				// Currency.getInstance throws IllegalArgumentException when the configured locale
				// has no supported country; the symbol is then left out.
				String currencySymbol;
				try {
					currencySymbol = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
				} catch (IllegalArgumentException e) {
					currencySymbol = "";
				}
				String currencyTokenPair;
				// If the resource text already contains the symbol, ignoring case, it is stored as
				// it is; otherwise the symbol and a comma are put in front. An empty symbol is
				// contained in every string, so the resource text is then kept unchanged. Example:
				// symbol X and resource text A, B give X, A, B.
				if(res.getString(2131887372).toUpperCase().contains(currencySymbol.toUpperCase()) == true) {
					currencyTokenPair = res.getString(2131887372);
				} else {
					currencyTokenPair = currencySymbol + ", " + res.getString(2131887372);
				}
				cv.clear();
				cv.put(paramKey, res.getString(2131886186));
				cv.put(valueKey, currencyTokenPair);
				// The booking seed further down reads this row back through findSetting to derive
				// its currency token, so it must be inserted before the bookings table is filled.
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886182));
				cv.put(valueKey, res.getString(2131886402));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886181));
				cv.put(valueKey, res.getString(2131886401));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886177));
				cv.put(valueKey, "0");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886176));
				cv.put(valueKey, "0");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886194));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886190));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886195));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886191));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886192));
				cv.put(valueKey, "0");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886193));
				cv.put(valueKey, "0");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886199));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886198));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886197));
				cv.put(valueKey, "");
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);

				cv.clear();
				cv.put(paramKey, res.getString(2131886196));
				cv.put(valueKey, res.getString(2131887665));
				databaseHelper.getWritableDatabase().insertOrThrow(tableSettingParam, null, cv);
			}
		}

		// Set by each probe below. It is true whenever the probe query ran, even on an empty
		// table, which differs from how tableExists treats the settings table.
		boolean tableFound;

		// Holds the row ids of the fifteen appointment-type rows seeded below, in slots 0 to 14;
		// the contact and booking inserts read from it. Slots 15 to 19 stay 0, and every slot
		// stays 0 when the table already existed.
		long[] idExamTypes = new long[20];
		String tableApptTypeParam = res.getString(2131886323);
		try {
			// A missing table makes query throw, and that is the only case that leads to creation.
			// The limit of 1 keeps the probe cheap on a large table.
			c = databaseHelper.getWritableDatabase().query(tableApptTypeParam, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			// Every column except _id has a default, so an insert may leave columns out. The seed
			// rows below set only four or five columns each.
			String tableApptTypeCreateSql = "CREATE TABLE " + tableApptTypeParam + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886703) + " INTEGER DEFAULT -1," + res.getString(2131886701)
					+ " TEXT DEFAULT ''," + res.getString(2131886704) + " TEXT DEFAULT '',"
					+ res.getString(2131886705) + " TEXT DEFAULT ''," + res.getString(2131886699)
					+ " TEXT DEFAULT ''," + res.getString(2131886702) + " TEXT DEFAULT '',"
					+ res.getString(2131886700) + " INTEGER DEFAULT 0," + res.getString(2131886697)
					+ " INTEGER DEFAULT 1," + res.getString(2131886698) + " INTEGER,"
					+ res.getString(2131886578) + " INTEGER DEFAULT -1," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1 )";
			try {
				// A CREATE failure is caught and ignored; the inserts that follow still run.
				databaseHelper.getWritableDatabase().execSQL(tableApptTypeCreateSql);
			} catch(Exception e) {}
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			databaseHelper.getWritableDatabase().setLockingEnabled(true);

			ContentValues cv = new ContentValues();
			cv.clear();
			// Each of the fifteen rows sets both name columns to the same resource string, plus
			// one integer resource and the ApptLookup entry with an index one higher than its
			// slot. The second row alone also sets one more column to 1.
			cv.put(res.getString(2131886701), res.getString(2131886785));
			cv.put(res.getString(2131886702), res.getString(2131886785));
			cv.put(res.getString(2131886698), res.getInteger(2131361829));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[1]);
			// insertOrThrow returns the new row id, and the contact and booking seeds below use it
			// as a reference.
			idExamTypes[0] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886786));
			cv.put(res.getString(2131886702), res.getString(2131886786));
			cv.put(res.getString(2131886700), 1);
			cv.put(res.getString(2131886698), res.getInteger(2131361830));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[2]);
			idExamTypes[1] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886787));
			cv.put(res.getString(2131886702), res.getString(2131886787));
			cv.put(res.getString(2131886698), res.getInteger(2131361831));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[3]);
			idExamTypes[2] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886788));
			cv.put(res.getString(2131886702), res.getString(2131886788));
			cv.put(res.getString(2131886698), res.getInteger(2131361832));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[4]);
			idExamTypes[3] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886789));
			cv.put(res.getString(2131886702), res.getString(2131886789));
			cv.put(res.getString(2131886698), res.getInteger(2131361833));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[5]);
			idExamTypes[4] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886790));
			cv.put(res.getString(2131886702), res.getString(2131886790));
			cv.put(res.getString(2131886698), res.getInteger(2131361834));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[6]);
			idExamTypes[5] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886791));
			cv.put(res.getString(2131886702), res.getString(2131886791));
			cv.put(res.getString(2131886698), res.getInteger(2131361835));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[7]);
			idExamTypes[6] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886792));
			cv.put(res.getString(2131886702), res.getString(2131886792));
			cv.put(res.getString(2131886698), res.getInteger(2131361836));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[8]);
			idExamTypes[7] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886793));
			cv.put(res.getString(2131886702), res.getString(2131886793));
			cv.put(res.getString(2131886698), res.getInteger(2131361837));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[9]);
			idExamTypes[8] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886779));
			cv.put(res.getString(2131886702), res.getString(2131886779));
			cv.put(res.getString(2131886698), res.getInteger(2131361823));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[10]);
			idExamTypes[9] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886780));
			cv.put(res.getString(2131886702), res.getString(2131886780));
			cv.put(res.getString(2131886698), res.getInteger(2131361824));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[11]);
			idExamTypes[10] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886781));
			cv.put(res.getString(2131886702), res.getString(2131886781));
			cv.put(res.getString(2131886698), res.getInteger(2131361825));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[12]);
			idExamTypes[11] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886782));
			cv.put(res.getString(2131886702), res.getString(2131886782));
			cv.put(res.getString(2131886698), res.getInteger(2131361826));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[13]);
			idExamTypes[12] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886783));
			cv.put(res.getString(2131886702), res.getString(2131886783));
			cv.put(res.getString(2131886698), res.getInteger(2131361827));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[14]);
			idExamTypes[13] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);

			cv.clear();
			cv.put(res.getString(2131886701), res.getString(2131886784));
			cv.put(res.getString(2131886702), res.getString(2131886784));
			cv.put(res.getString(2131886698), res.getInteger(2131361828));
			cv.put(res.getString(2131886578), ApptLookup.FixApptAttacks[15]);
			idExamTypes[14] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptTypeParam, null, cv);
		}

		String tableApptPriceDivisionParam = res.getString(2131886320);
		// Receives the ids of the ten division rows that are kept, in slots 0 to 9. Slots 10 to 14
		// stay 0, as does every slot when the table already existed.
		long[] idPriceDivisions = new long[15];
		try {
			c = databaseHelper.getWritableDatabase().query(tableApptPriceDivisionParam, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String priceCodingsTableCreateSql = "CREATE TABLE " + tableApptPriceDivisionParam + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886661) + " TEXT DEFAULT ''," + res.getString(2131886660)
					+ " TEXT DEFAULT ''," + res.getString(2131886658) + " INTEGER,"
					+ res.getString(2131886653) + " INTEGER," + res.getString(2131886656) + " INTEGER,"
					+ res.getString(2131886659) + " INTEGER DEFAULT 1," + res.getString(2131886655)
					+ " INTEGER DEFAULT -1," + res.getString(2131886662) + " INTEGER DEFAULT -460552,"
					+ res.getString(2131886657) + " INTEGER DEFAULT 0," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(priceCodingsTableCreateSql);
			} catch(Exception e) {}
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			databaseHelper.getWritableDatabase().setLockingEnabled(true);

			ContentValues cv = new ContentValues();
			// The next free slot in idPriceDivisions. It advances only on the rows whose ids are
			// kept.
			int divisionIdx = 0;
			// First group of four rows, whose second integer column runs from 10 to 13. The i = 0
			// row sets a flag column to 1 and another column to 100, and its id is not kept. The
			// three other rows store their ids in slots 0 to 2, and their names end in 1, 2 and 3.
			for (int i = 0; i < 4; i++) {
				cv.clear();
				cv.put(res.getString(2131886653), 1);
				cv.put(res.getString(2131886659), i + 10);
				if (i == 0) {
					cv.put(res.getString(2131886657), 1);
					cv.put(res.getString(2131886661), res.getString(2131886999));
					cv.put(res.getString(2131886660), res.getString(2131887176) + " 1");
					cv.put(res.getString(2131886656), i + 100);
					databaseHelper.getWritableDatabase().insertOrThrow(tableApptPriceDivisionParam, null, cv);
				} else {
					cv.put(res.getString(2131886661), res.getString(2131886332) + " " + i);
					cv.put(res.getString(2131886660), res.getString(2131886331) + " #" + i);
					idPriceDivisions[divisionIdx] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptPriceDivisionParam, null, cv);
					divisionIdx++;
				}
			}
			// Second group: values 20 to 23, and the i = 0 row gets the value 200. The three other
			// rows go to slots 3 to 5 and each sets two more integer columns. number = i - 2 gives
			// -1, 0 and 1 for i = 1, 2, 3, appended directly to the first name.
			for (int i = 0; i < 4; i++) {
				cv.clear();
				cv.put(res.getString(2131886653), 1);
				cv.put(res.getString(2131886659), i + 20);
				if (i == 0) {
					cv.put(res.getString(2131886657), 1);
					cv.put(res.getString(2131886661), res.getString(2131886946));
					cv.put(res.getString(2131886660), res.getString(2131887176) + " 2");
					cv.put(res.getString(2131886656), i + 200);
					databaseHelper.getWritableDatabase().insertOrThrow(tableApptPriceDivisionParam, null, cv);
				} else {
					int number = i - 2;
					cv.put(res.getString(2131886661), res.getString(2131886283) + number);
					cv.put(res.getString(2131886660), res.getString(2131886282) + " #" + number);
					cv.put(context.getString(2131886655), -16760197);
					cv.put(context.getString(2131886662), -1);
					idPriceDivisions[divisionIdx] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptPriceDivisionParam, null, cv);
					divisionIdx++;
				}
			}
			// Third group of five rows: values 30 to 34, and the i = 0 row gets the value 300. The
			// four other rows go to slots 6 to 9, and number = i - 5 gives -4 to -1 for i = 1 to
			// 4.
			for (int i = 0; i < 5; i++) {
				cv.clear();
				cv.put(res.getString(2131886653), 1);
				cv.put(res.getString(2131886659), i + 30);
				if (i == 0) {
					cv.put(res.getString(2131886657), 1);
					cv.put(res.getString(2131886661), res.getString(2131886927));
					cv.put(res.getString(2131886660), res.getString(2131887176) + " 3");
					cv.put(res.getString(2131886656), i + 300);
					databaseHelper.getWritableDatabase().insertOrThrow(tableApptPriceDivisionParam, null, cv);
				} else {
					int number = i - 5;
					cv.put(res.getString(2131886661), res.getString(2131886268) + number);
					cv.put(res.getString(2131886660), res.getString(2131886267) + " #" + number);
					cv.put(context.getString(2131886655), -10813412);
					cv.put(context.getString(2131886662), -1);
					idPriceDivisions[divisionIdx] = databaseHelper.getWritableDatabase().insertOrThrow(tableApptPriceDivisionParam, null, cv);
					divisionIdx++;
				}
			}
		}

		String tablePriceValues = res.getString(2131886321);
		// Filled with the ids of fifteen groups of four price-value rows. Only columns 0 to 3 of
		// rows 0 to 14 are assigned.
		long[][] idPriceValues = new long[20][10];
		try {
			c = databaseHelper.getWritableDatabase().query(tablePriceValues, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tablePriceValues + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886678) + " TEXT    DEFAULT ''," + res.getString(2131886679)
					+ " REAL \tDEFAULT  0.0," + res.getString(2131886680) + " INTEGER DEFAULT  -1)";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			ContentValues cv = new ContentValues();
			int[] labelIds = {2131886815, 2131886817, 2131886819, 2131886821};
			int[] amountIds = {2131886816, 2131886818, 2131886820, 2131886822};
			// Sixty inserts: for each division slot i from 0 to 14, four rows whose label and
			// amount come from the paired resource ids, so the j-th label always goes with the
			// j-th amount. Slots 10 to 14 of idPriceDivisions were never assigned and hold 0. So
			// does every slot when the division table already existed, and that 0 is the reference
			// those rows store.
			for (int i = 0; i < 15; i++) {
				for (int j = 0; j < 4; j++) {
					cv.clear();
					cv.put(res.getString(2131886678), res.getString(labelIds[j]));
					// The amount is inserted as resource text. SQLite's REAL affinity stores it as
					// a number when the text reads as one.
					cv.put(res.getString(2131886679), res.getString(amountIds[j]));
					cv.put(res.getString(2131886680), idPriceDivisions[i]);
					idPriceValues[i][j] = databaseHelper.getWritableDatabase().insertOrThrow(tablePriceValues, null, cv);
				}
			}
		}

		// Ids of the four rate rows, in slots 0 to 3. The booking seed builds its rate references
		// from these slots.
		long[] idRates = new long[17];
		String tableRates = res.getString(2131886324);
		try {
			c = databaseHelper.getWritableDatabase().query(tableRates, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableRates + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886714) + " TEXT    DEFAULT ''," + res.getString(2131886715)
					+ " TEXT    DEFAULT ''," + res.getString(2131886713) + " INTEGER DEFAULT  0,"
					+ res.getString(2131886712) + " INTEGER DEFAULT  1," + res.getString(2131886710)
					+ " INTEGER DEFAULT -1," + res.getString(2131886716) + " REAL DEFAULT 0.0)";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			ContentValues cv = new ContentValues();
			int[] nameIds = {2131886865, 2131886869, 2131886829, 2131886833};
			int[] descrIds = {2131886864, 2131886868, 2131886828, 2131886832};
			int[] rateIds = {2131886866, 2131886870, 2131886830, 2131886834};
			int[] codes = {-9997, -9997, -9996, -9999};
			// Four rates are built from parallel arrays indexed by i, and only the first gets 1 in
			// its flag column. The rate value is parsed from a resource string with
			// Double.parseDouble, so text that is not a number throws NumberFormatException out of
			// initDatabase.
			for (int i = 0; i < 4; i++) {
				cv.clear();
				cv.put(res.getString(2131886714), res.getString(nameIds[i]));
				cv.put(res.getString(2131886715), res.getString(descrIds[i]));
				if (i == 0) {
					cv.put(res.getString(2131886713), 1);
				} else {
					cv.put(res.getString(2131886713), 0);
				}
				cv.put(res.getString(2131886716), Double.parseDouble(res.getString(rateIds[i])));
				cv.put(res.getString(2131886710), codes[i]);
				idRates[i] = databaseHelper.getWritableDatabase().insertOrThrow(tableRates, null, cv);
			}
		}

		String tableContacts = res.getString(2131886327);
		try {
			c = databaseHelper.getWritableDatabase().query(tableContacts, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		// Stays -1 until the first booking is inserted. It remains -1 when the bookings table
		// already exists, and that value is then written into the booking link rows.
		long bookingRow1 = -1L;
		long contactRow1;
		long contactRow2;
		long contactRow3;
		long contactRow4;
		long contactRow5;
		long contactRow6;
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableContacts + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886737) + " INTEGER DEFAULT -1," + res.getString(2131886736)
					+ " INTEGER DEFAULT -1," + res.getString(2131886740) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886738) + " TEXT DEFAULT ''," + res.getString(2131886741)
					+ " TEXT DEFAULT '', " + res.getString(2131886742) + " TEXT DEFAULT '', "
					+ res.getString(2131886735) + " TEXT DEFAULT ''," + res.getString(2131886734)
					+ " TEXT DEFAULT '', " + res.getString(2131886739) + " TEXT DEFAULT '',"
					+ res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			databaseHelper.getWritableDatabase().setLockingEnabled(true);
			ContentValues cv = new ContentValues();
			cv.clear();
			// The first three contacts point at appointment-type slots 0 to 2 and mix resource
			// text with fixed sample values. The other three set a flag column to 1 instead and
			// take all their text from resources.
			cv.put(res.getString(2131886736), idExamTypes[0]);
			cv.put(res.getString(2131886740), -1);
			cv.put(res.getString(2131886738), res.getString(2131886794));
			cv.put(res.getString(2131886741), res.getString(2131886796));
			cv.put(res.getString(2131886742), "+41601601601");
			cv.put(res.getString(2131886735), "ema@ema1.com");
			cv.put(res.getString(2131886734), res.getString(2131887297) + "_1");
			cv.put(res.getString(2131886739), res.getString(2131886795));
			contactRow1 = databaseHelper.getWritableDatabase().insertOrThrow(tableContacts, null, cv);

			cv.clear();
			cv.put(res.getString(2131886736), idExamTypes[1]);
			cv.put(res.getString(2131886740), -1);
			cv.put(res.getString(2131886738), res.getString(2131886797));
			cv.put(res.getString(2131886741), res.getString(2131886799));
			cv.put(res.getString(2131886742), "+42602602602");
			cv.put(res.getString(2131886735), "ema@ema2.com");
			cv.put(res.getString(2131886734), res.getString(2131887297) + "_2");
			cv.put(res.getString(2131886739), res.getString(2131886798));
			contactRow2 = databaseHelper.getWritableDatabase().insertOrThrow(tableContacts, null, cv);

			cv.clear();
			cv.put(res.getString(2131886736), idExamTypes[2]);
			cv.put(res.getString(2131886740), -1);
			cv.put(res.getString(2131886738), res.getString(2131886800));
			cv.put(res.getString(2131886741), res.getString(2131886802));
			cv.put(res.getString(2131886742), "+43603603603");
			cv.put(res.getString(2131886735), "ema@ema3.com");
			cv.put(res.getString(2131886734), res.getString(2131887297) + "_3");
			cv.put(res.getString(2131886739), res.getString(2131886801));
			contactRow3 = databaseHelper.getWritableDatabase().insertOrThrow(tableContacts, null, cv);

			cv.clear();
			cv.put(res.getString(2131886737), 1);
			cv.put(res.getString(2131886738), res.getString(2131886877));
			cv.put(res.getString(2131886741), res.getString(2131886879));
			cv.put(res.getString(2131886742), res.getString(2131886880));
			cv.put(res.getString(2131886735), res.getString(2131886876));
			cv.put(res.getString(2131886734), res.getString(2131886875));
			cv.put(res.getString(2131886739), res.getString(2131886878));
			contactRow4 = databaseHelper.getWritableDatabase().insertOrThrow(tableContacts, null, cv);

			cv.clear();
			cv.put(res.getString(2131886737), 1);
			cv.put(res.getString(2131886738), res.getString(2131886883));
			cv.put(res.getString(2131886741), res.getString(2131886885));
			cv.put(res.getString(2131886742), res.getString(2131886886));
			cv.put(res.getString(2131886735), res.getString(2131886882));
			cv.put(res.getString(2131886734), res.getString(2131886881));
			cv.put(res.getString(2131886739), res.getString(2131886884));
			contactRow5 = databaseHelper.getWritableDatabase().insertOrThrow(tableContacts, null, cv);

			cv.clear();
			cv.put(res.getString(2131886737), 1);
			cv.put(res.getString(2131886738), res.getString(2131886889));
			cv.put(res.getString(2131886741), res.getString(2131886891));
			cv.put(res.getString(2131886742), res.getString(2131886892));
			cv.put(res.getString(2131886735), res.getString(2131886888));
			cv.put(res.getString(2131886734), res.getString(2131886887));
			cv.put(res.getString(2131886739), res.getString(2131886890));
			contactRow6 = databaseHelper.getWritableDatabase().insertOrThrow(tableContacts, null, cv);
		} else {
			contactRow4 = -1L;
			contactRow5 = -1L;
			contactRow2 = 0L;
			contactRow3 = 0L;
			contactRow1 = 0L;
			contactRow6 = -1L;
		}

		String tableContactDetails = res.getString(2131886308);
		try {
			c = databaseHelper.getWritableDatabase().query(tableContactDetails, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableContactDetails + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886563) + " INTEGER DEFAULT -1," + res.getString(2131886564)
					+ " INTEGER DEFAULT -1," + res.getString(2131886565) + " TEXT DEFAULT '',"
					+ res.getString(2131886561) + " TEXT DEFAULT ''," + res.getString(2131886566)
					+ " TEXT DEFAULT ''," + res.getString(2131886560) + " TEXT DEFAULT '',"
					+ res.getString(2131886562) + " TEXT DEFAULT ''," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			ContentValues cv = new ContentValues();
			cv.clear();
			// Five detail rows: two for contact 1, two for contact 2, and one for contact 3. The
			// last row leaves its second integer column to the table default.
			cv.put(res.getString(2131886563), contactRow1);
			cv.put(res.getString(2131886564), -1);
			cv.put(res.getString(2131886565), res.getString(2131886751));
			cv.put(res.getString(2131886561), res.getString(2131886749));
			cv.put(res.getString(2131886566), "+61101601601");
			cv.put(res.getString(2131886560), res.getString(2131886748));
			cv.put(res.getString(2131886562), res.getString(2131886750));
			databaseHelper.getWritableDatabase().insertOrThrow(tableContactDetails, null, cv);

			cv.clear();
			cv.put(res.getString(2131886563), contactRow1);
			cv.put(res.getString(2131886564), -1);
			cv.put(res.getString(2131886565), res.getString(2131886755));
			cv.put(res.getString(2131886561), res.getString(2131886753));
			cv.put(res.getString(2131886566), "+62101601602");
			cv.put(res.getString(2131886560), res.getString(2131886752));
			cv.put(res.getString(2131886562), res.getString(2131886754));
			databaseHelper.getWritableDatabase().insertOrThrow(tableContactDetails, null, cv);

			cv.clear();
			cv.put(res.getString(2131886563), contactRow2);
			cv.put(res.getString(2131886564), -1);
			cv.put(res.getString(2131886565), res.getString(2131886759));
			cv.put(res.getString(2131886561), res.getString(2131886757));
			cv.put(res.getString(2131886566), "+63101601603");
			cv.put(res.getString(2131886560), res.getString(2131886756));
			cv.put(res.getString(2131886562), res.getString(2131886758));
			databaseHelper.getWritableDatabase().insertOrThrow(tableContactDetails, null, cv);

			cv.clear();
			cv.put(res.getString(2131886563), contactRow2);
			cv.put(res.getString(2131886564), -1);
			cv.put(res.getString(2131886565), res.getString(2131886763));
			cv.put(res.getString(2131886561), res.getString(2131886761));
			cv.put(res.getString(2131886566), "+64101601604");
			cv.put(res.getString(2131886560), res.getString(2131886760));
			cv.put(res.getString(2131886562), res.getString(2131886762));
			databaseHelper.getWritableDatabase().insertOrThrow(tableContactDetails, null, cv);

			cv.clear();
			cv.put(res.getString(2131886563), contactRow3);
			cv.put(res.getString(2131886565), res.getString(2131886767));
			cv.put(res.getString(2131886561), res.getString(2131886765));
			cv.put(res.getString(2131886566), "+65101601605");
			cv.put(res.getString(2131886560), res.getString(2131886764));
			cv.put(res.getString(2131886562), res.getString(2131886766));
			databaseHelper.getWritableDatabase().insertOrThrow(tableContactDetails, null, cv);
		}

		// Reused by every later seed block and cleared before each row, so no column carries over
		// from one insert to the next.
		ContentValues values = new ContentValues();

		String tableCategories = res.getString(2131886325);
		try {
			c = databaseHelper.getWritableDatabase().query(tableCategories, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		long categoryRow1;
		long categoryRow2;
		long categoryRow3;
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableCategories + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886708) + " TEXT DEFAULT ''," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// Three categories, each named from the resources. Their ids feed the subcategory and
			// plan rows, and they become -1 when the table exists.
			values.clear();
			values.put(res.getString(2131886708), res.getString(2131887606));
			categoryRow1 = databaseHelper.getWritableDatabase().insertOrThrow(tableCategories, null, values);
			values.clear();
			values.put(res.getString(2131886708), res.getString(2131887605));
			categoryRow2 = databaseHelper.getWritableDatabase().insertOrThrow(tableCategories, null, values);
			values.clear();
			values.put(res.getString(2131886708), res.getString(2131887604));
			categoryRow3 = databaseHelper.getWritableDatabase().insertOrThrow(tableCategories, null, values);
		} else {
			categoryRow1 = -1L;
			categoryRow2 = -1L;
			categoryRow3 = -1L;
		}

		String tableSubCategories = res.getString(2131886309);
		try {
			c = databaseHelper.getWritableDatabase().query(tableSubCategories, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		long subCategoryRow1;
		long subCategoryRow2;
		long subCategoryRow3;
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableSubCategories + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886707) + " INTEGER DEFAULT -1," + res.getString(2131886567)
					+ " TEXT DEFAULT ''," + res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// Three subcategories per category, nine in all. Only the first id of each category's
			// group is kept, for use by the plan rows.
			values.clear();
			values.put(res.getString(2131886707), categoryRow1);
			values.put(res.getString(2131886567), res.getString(2131887379));
			subCategoryRow1 = databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow1);
			values.put(res.getString(2131886567), res.getString(2131887380));
			databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow1);
			values.put(res.getString(2131886567), res.getString(2131887381));
			databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow2);
			values.put(res.getString(2131886567), res.getString(2131887340));
			subCategoryRow2 = databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow2);
			values.put(res.getString(2131886567), res.getString(2131887341));
			databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow2);
			values.put(res.getString(2131886567), res.getString(2131887342));
			databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow3);
			values.put(res.getString(2131886567), res.getString(2131887316));
			subCategoryRow3 = databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow3);
			values.put(res.getString(2131886567), res.getString(2131887317));
			databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
			values.clear();
			values.put(res.getString(2131886707), categoryRow3);
			values.put(res.getString(2131886567), res.getString(2131887318));
			databaseHelper.getWritableDatabase().insertOrThrow(tableSubCategories, null, values);
		} else {
			subCategoryRow1 = -1L;
			subCategoryRow2 = -1L;
			subCategoryRow3 = -1L;
		}

		String tableItems = res.getString(2131886311);
		try {
			c = databaseHelper.getWritableDatabase().query(tableItems, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		long itemRow1;
		long itemRow2;
		long itemRow3;
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableItems + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886574) + " TEXT DEFAULT ''," + res.getString(2131886573)
					+ " TEXT DEFAULT ''," + res.getString(2131886577) + " TEXT DEFAULT '',"
					+ res.getString(2131886576) + " TEXT DEFAULT ''," + res.getString(2131886575)
					+ " TEXT DEFAULT ''," + res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			itemRow1 = -1L;
			itemRow2 = -1L;
			itemRow3 = -1L;
			// three groups of three items; the first row id of each group is kept
			for (int i = 0; i < 9; i++) {
				// i % 3 is the position inside a group, and number is that position plus one. For
				// example, i = 4 gives position 1 and number 2 in the second group.
				int posInGroup = i % 3;
				int number = posInGroup + 1;
				if (i < 3) {
					values.clear();
					values.put(res.getString(2131886574), res.getString(2131887377) + " " + number);
					values.put(res.getString(2131886573), res.getString(2131887378) + " " + number);
					values.put(res.getString(2131886577), "3 x 5kg " + res.getString(2131887630));
					values.put(res.getString(2131886576), "5kg " + res.getString(2131887630));
					values.put(res.getString(2131886575), res.getString(2131887494) + number);
					long rowId = databaseHelper.getWritableDatabase().insertOrThrow(tableItems, null, values);
					if (posInGroup == 0) {
						itemRow1 = rowId;
					}
				} else if (i < 6) {
					values.clear();
					values.put(res.getString(2131886574), res.getString(2131887338) + " " + number);
					values.put(res.getString(2131886573), res.getString(2131887339) + " " + number);
					values.put(res.getString(2131886577), "12 x 1kg " + res.getString(2131887630));
					values.put(res.getString(2131886576), "1kg " + res.getString(2131887630));
					values.put(res.getString(2131886575), res.getString(2131887494) + number);
					long rowId = databaseHelper.getWritableDatabase().insertOrThrow(tableItems, null, values);
					if (posInGroup == 0) {
						itemRow2 = rowId;
					}
				} else if (i < 9) {
					values.clear();
					values.put(res.getString(2131886574), res.getString(2131887314) + " " + number);
					values.put(res.getString(2131886573), res.getString(2131887315) + " " + number);
					values.put(res.getString(2131886577), "2 x 2.5kg " + res.getString(2131887630));
					values.put(res.getString(2131886576), "2.5kg " + res.getString(2131887630));
					values.put(res.getString(2131886575), res.getString(2131887494) + number);
					long rowId = databaseHelper.getWritableDatabase().insertOrThrow(tableItems, null, values);
					if (posInGroup == 0) {
						itemRow3 = rowId;
					}
				}
			}
		} else {
			itemRow1 = -1L;
			itemRow2 = -1L;
			itemRow3 = -1L;
		}

		long[] idProducts = new long[10];
		String tableProducts = res.getString(2131886313);
		try {
			c = databaseHelper.getWritableDatabase().query(tableProducts, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableProducts + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886615) + " TEXT DEFAULT ''," + res.getString(2131886614)
					+ " TEXT DEFAULT ''," + res.getString(2131886618) + " TEXT DEFAULT '',"
					+ res.getString(2131886617) + " TEXT DEFAULT ''," + res.getString(2131886616)
					+ " TEXT DEFAULT ''," + res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// i runs from 1 to 5, so the names end in 1 to 5 and the ids land in slots 0 to 4.
			// Slots 5 to 9 stay 0.
			for (int i = 1; i < 6; i++) {
				values.clear();
				values.put(res.getString(2131886615), res.getString(2131887483) + i);
				values.put(res.getString(2131886614), res.getString(2131887482) + i);
				values.put(res.getString(2131886618), "121 x 25 " + res.getString(2131887634));
				values.put(res.getString(2131886617), "5 x 25 " + res.getString(2131887634));
				values.put(res.getString(2131886616), res.getString(2131887495) + i);
				idProducts[i - 1] = databaseHelper.getWritableDatabase().insertOrThrow(tableProducts, null, values);
			}
		}

		long[] idArticles = new long[15];
		String tableArticles = res.getString(2131886328);
		try {
			c = databaseHelper.getWritableDatabase().query(tableArticles, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableArticles + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886744) + " TEXT DEFAULT ''," + res.getString(2131886743)
					+ " TEXT DEFAULT ''," + res.getString(2131886747) + " TEXT DEFAULT '',"
					+ res.getString(2131886746) + " TEXT DEFAULT ''," + res.getString(2131886745)
					+ " TEXT DEFAULT ''," + res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// Same pattern as the products: five rows with names ending in 1 to 5, and ids in
			// slots 0 to 4 of idArticles. The rest of the array stays 0.
			for (int i = 1; i < 6; i++) {
				values.clear();
				values.put(res.getString(2131886744), res.getString(2131887646) + i);
				values.put(res.getString(2131886743), res.getString(2131887645) + i);
				values.put(res.getString(2131886747), "83 x 5 " + res.getString(2131887637));
				values.put(res.getString(2131886746), "3 x 5 " + res.getString(2131887637));
				values.put(res.getString(2131886745), res.getString(2131887496) + i);
				idArticles[i - 1] = databaseHelper.getWritableDatabase().insertOrThrow(tableArticles, null, values);
			}
		}

		String tablePlans = res.getString(2131886314);
		try {
			c = databaseHelper.getWritableDatabase().query(tablePlans, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		long planRow1;
		long planRow2;
		long planRow3;
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tablePlans + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886622) + " TEXT DEFAULT ''," + res.getString(2131886624)
					+ " INTEGER DEFAULT -1," + res.getString(2131886628) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886619) + " TEXT DEFAULT ''," + res.getString(2131886627)
					+ " INTEGER DEFAULT -1," + res.getString(2131886620) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886625) + " TEXT DEFAULT ''," + res.getString(2131886626)
					+ " TEXT DEFAULT ''," + res.getString(2131886621) + " TEXT DEFAULT '',"
					+ res.getString(2131886623) + " TEXT DEFAULT ''," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// Each plan links two contact rows, a category and the first subcategory of that
			// category. Plan 1 uses contacts 1 and 4 with set 1, plan 2 uses contacts 1 and 5 with
			// set 2, and plan 3 uses contacts 2 and 6 with set 3. The third column gets the text
			// values 3, 11 and 7.
			values.clear();
			values.put(res.getString(2131886622), res.getString(2131887518));
			values.put(res.getString(2131886624), contactRow1);
			values.put(res.getString(2131886628), contactRow4);
			values.put(res.getString(2131886619), "3");
			values.put(res.getString(2131886627), categoryRow1);
			values.put(res.getString(2131886620), subCategoryRow1);
			values.put(res.getString(2131886625), res.getString(2131886511));
			values.put(res.getString(2131886626), res.getString(2131886512));
			values.put(res.getString(2131886621), "");
			values.put(res.getString(2131886623), "");
			planRow1 = databaseHelper.getWritableDatabase().insertOrThrow(tablePlans, null, values);
			values.clear();
			values.put(res.getString(2131886622), res.getString(2131887517));
			values.put(res.getString(2131886624), contactRow1);
			values.put(res.getString(2131886628), contactRow5);
			values.put(res.getString(2131886619), "11");
			values.put(res.getString(2131886627), categoryRow2);
			values.put(res.getString(2131886620), subCategoryRow2);
			values.put(res.getString(2131886625), res.getString(2131886510));
			values.put(res.getString(2131886626), res.getString(2131886513));
			values.put(res.getString(2131886621), "");
			values.put(res.getString(2131886623), "");
			planRow2 = databaseHelper.getWritableDatabase().insertOrThrow(tablePlans, null, values);
			values.clear();
			values.put(res.getString(2131886622), res.getString(2131887516));
			values.put(res.getString(2131886624), contactRow2);
			values.put(res.getString(2131886628), contactRow6);
			values.put(res.getString(2131886619), "7");
			values.put(res.getString(2131886627), categoryRow3);
			values.put(res.getString(2131886620), subCategoryRow3);
			values.put(res.getString(2131886625), res.getString(2131886510));
			values.put(res.getString(2131886626), res.getString(2131886509));
			values.put(res.getString(2131886621), "");
			values.put(res.getString(2131886623), "");
			planRow3 = databaseHelper.getWritableDatabase().insertOrThrow(tablePlans, null, values);
		} else {
			// -1 when the plans table existed. The plan item, product, article and booking link
			// rows below then store -1 as their plan reference.
			planRow1 = -1L;
			planRow2 = -1L;
			planRow3 = -1L;
		}

		String tablePlanNotes = res.getString(2131886317);
		try {
			c = databaseHelper.getWritableDatabase().query(tablePlanNotes, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tablePlanNotes + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886643) + " INTEGER DEFAULT -1," + res.getString(2131886642)
					+ " TEXT DEFAULT ''," + res.getString(2131886644) + " TEXT DEFAULT '',"
					+ res.getString(2131886641) + " TEXT DEFAULT ''," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
		}

		String tablePlanItems = res.getString(2131886315);
		try {
			c = databaseHelper.getWritableDatabase().query(tablePlanItems, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tablePlanItems + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886634) + " INTEGER DEFAULT -1," + res.getString(2131886632)
					+ " INTEGER DEFAULT -1," + res.getString(2131886630) + " TEXT DEFAULT '',"
					+ res.getString(2131886631) + " TEXT DEFAULT ''," + res.getString(2131886629)
					+ " TEXT DEFAULT ''," + res.getString(2131886633) + " TEXT DEFAULT '',"
					+ res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			values.clear();
			// Plan n is linked to the first item of item group n, with fixed quantity and time
			// text.
			values.put(res.getString(2131886634), planRow1);
			values.put(res.getString(2131886632), itemRow1);
			values.put(res.getString(2131886630), "3 x 100g");
			values.put(res.getString(2131886631), "100g " + res.getString(2131887630));
			values.put(res.getString(2131886629), "9:00 AM, 4:00 PM");
			values.put(res.getString(2131886633), "");
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanItems, null, values);
			values.clear();
			values.put(res.getString(2131886634), planRow2);
			values.put(res.getString(2131886632), itemRow2);
			values.put(res.getString(2131886630), "1 x 200g");
			values.put(res.getString(2131886631), "100g " + res.getString(2131887630));
			values.put(res.getString(2131886629), "10:00 AM, 6:00 PM");
			values.put(res.getString(2131886633), "");
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanItems, null, values);
			values.clear();
			values.put(res.getString(2131886634), planRow3);
			values.put(res.getString(2131886632), itemRow3);
			values.put(res.getString(2131886630), "50g");
			values.put(res.getString(2131886631), "50g " + res.getString(2131887630));
			values.put(res.getString(2131886629), "7:00 AM, 11:00 AM, 5:00 PM");
			values.put(res.getString(2131886633), "");
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanItems, null, values);
		}

		String tablePlanProducts = res.getString(2131886316);
		try {
			c = databaseHelper.getWritableDatabase().query(tablePlanProducts, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tablePlanProducts + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886640) + " INTEGER DEFAULT -1," + res.getString(2131886638)
					+ " INTEGER DEFAULT -1," + res.getString(2131886636) + " TEXT DEFAULT '',"
					+ res.getString(2131886637) + " TEXT DEFAULT ''," + res.getString(2131886635)
					+ " TEXT DEFAULT ''," + res.getString(2131886639) + " TEXT DEFAULT '',"
					+ res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			values.clear();
			// Plan 1 gets the products in slots 0 and 1, and plan 2 gets the product in slot 3.
			// Plan 3 gets no product rows.
			values.put(res.getString(2131886640), planRow1);
			values.put(res.getString(2131886638), idProducts[0]);
			values.put(res.getString(2131886636), "2 x " + res.getString(2131887634));
			values.put(res.getString(2131886637), "5 mg " + res.getString(2131887634));
			values.put(res.getString(2131886635), "9:00 AM");
			values.put(res.getString(2131886639), "");
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanProducts, null, values);
			values.clear();
			values.put(res.getString(2131886640), planRow1);
			values.put(res.getString(2131886638), idProducts[1]);
			values.put(res.getString(2131886636), "1 x " + res.getString(2131887634));
			values.put(res.getString(2131886637), "7 mg " + res.getString(2131887634));
			values.put(res.getString(2131886635), "9:00 AM");
			values.put(res.getString(2131886639), "");
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanProducts, null, values);
			values.clear();
			values.put(res.getString(2131886640), planRow2);
			values.put(res.getString(2131886638), idProducts[3]);
			values.put(res.getString(2131886636), "2 x " + res.getString(2131887634));
			values.put(res.getString(2131886637), "3 mg " + res.getString(2131887634));
			values.put(res.getString(2131886635), "9:00 AM, 5:00 PM");
			values.put(res.getString(2131886639), "");
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanProducts, null, values);
		}

		String tablePlanArticles = res.getString(2131886318);
		try {
			c = databaseHelper.getWritableDatabase().query(tablePlanArticles, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tablePlanArticles + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886648) + " INTEGER DEFAULT -1," + res.getString(2131886649)
					+ " INTEGER DEFAULT -1," + res.getString(2131886646) + " TEXT DEFAULT '',"
					+ res.getString(2131886645) + " INTEGER DEFAULT -1," + res.getString(2131886647)
					+ " TEXT DEFAULT ''," + res.getString(2131886650) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// The calendar moves back cumulatively, so the five rows are dated 21, 33, 54, 68 and
			// 72 days before now: 21, then plus 12, plus 21, plus 14 and plus 4. The first three
			// rows belong to plan 1 and the last two to plan 2.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -21);
			values.clear();
			values.put(res.getString(2131886648), planRow1);
			values.put(res.getString(2131886649), idArticles[0]);
			values.put(res.getString(2131886646), "5 mg");
			// The date is stored as epoch milliseconds in an INTEGER column.
			values.put(res.getString(2131886645), cal.getTimeInMillis());
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanArticles, null, values);
			cal.add(Calendar.DAY_OF_MONTH, -12);
			values.clear();
			values.put(res.getString(2131886648), planRow1);
			values.put(res.getString(2131886649), idArticles[1]);
			values.put(res.getString(2131886646), "3 mg");
			values.put(res.getString(2131886645), cal.getTimeInMillis());
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanArticles, null, values);
			cal.add(Calendar.DAY_OF_MONTH, -21);
			values.clear();
			values.put(res.getString(2131886648), planRow1);
			values.put(res.getString(2131886649), idArticles[2]);
			values.put(res.getString(2131886646), "2 mg");
			values.put(res.getString(2131886645), cal.getTimeInMillis());
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanArticles, null, values);
			cal.add(Calendar.DAY_OF_MONTH, -14);
			values.clear();
			values.put(res.getString(2131886648), planRow2);
			values.put(res.getString(2131886649), idArticles[1]);
			values.put(res.getString(2131886646), "5 mg");
			values.put(res.getString(2131886645), cal.getTimeInMillis());
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanArticles, null, values);
			cal.add(Calendar.DAY_OF_MONTH, -4);
			values.clear();
			values.put(res.getString(2131886648), planRow2);
			values.put(res.getString(2131886649), idArticles[3]);
			values.put(res.getString(2131886646), "3 mg");
			values.put(res.getString(2131886645), cal.getTimeInMillis());
			databaseHelper.getWritableDatabase().insertOrThrow(tablePlanArticles, null, values);
		}

		String tableBookings = res.getString(2131886319);
		try {
			c = databaseHelper.getWritableDatabase().query(tableBookings, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		long bookingRow2;
		long bookingRow3;
		if (tableFound == false) {
			// Two column defaults are taken from code, an integer resource and
			// AgendaDeptModes.LIBRARY. Both are joined into the SQL text when the table is
			// created, so changing either later does not change this table.
			String createSql = "CREATE TABLE " + tableBookings + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886670) + " TEXT DEFAULT ''," + res.getString(2131886672)
					+ " INTEGER," + res.getString(2131886665) + " INTEGER," + res.getString(2131886663)
					+ " INTEGER," + res.getString(2131886664) + " INTEGER," + res.getString(2131886671)
					+ " INTEGER DEFAULT -1," + res.getString(2131886667) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886668) + " INTEGER DEFAULT -1," + res.getString(2131886669)
					+ " INTEGER DEFAULT " + res.getInteger(2131361796) + "," + res.getString(2131886666)
					+ " TEXT DEFAULT ''," + res.getString(2131886650) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886652) + " INTEGER DEFAULT -1," + res.getString(2131886651)
					+ " INTEGER DEFAULT -1," + res.getString(2131886706) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886686) + " INTEGER DEFAULT -1," + res.getString(2131886694)
					+ " TEXT DEFAULT ''," + res.getString(2131886691) + " TEXT DEFAULT '',"
					+ res.getString(2131886690) + " REAL DEFAULT 0.0," + res.getString(2131886689)
					+ " REAL DEFAULT 0.0," + res.getString(2131886687) + " REAL DEFAULT 0.0,"
					+ res.getString(2131886688) + " REAL DEFAULT 0.0," + res.getString(2131886696)
					+ " TEXT DEFAULT ''," + res.getString(2131886695) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886693) + " INTEGER DEFAULT " + AgendaDeptModes.LIBRARY + ")";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			ContentValues bookingValues = new ContentValues();
			Calendar cal = Calendar.getInstance();
			Calendar nextCal = Calendar.getInstance();
			databaseHelper.getWritableDatabase().setVersion(1);
			databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
			databaseHelper.getWritableDatabase().setLockingEnabled(true);
			long[] contactRows = new long[30];
			for (int i = 0; i < 24; i += 6) {
				contactRows[i] = contactRow1;
				contactRows[i + 1] = contactRow2;
				contactRows[i + 2] = contactRow3;
				contactRows[i + 3] = 0L;
				contactRows[i + 4] = 0L;
				contactRows[i + 5] = 0L;
			}
			// nextCal starts on the same date as cal. After the first booking it moves one day
			// ahead, so the second booking falls tomorrow while the first and third fall today.
			nextCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			nextCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			nextCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
			// Reads back the currency row written with the settings defaults: it trims the value,
			// splits it on commas and spaces, keeps the first piece and puts a space in front. For
			// example, X, A, B yields X with a leading space. The row exists only if the settings
			// defaults were written.
			String currencyToken = " " + findSetting(context, context.getString(2131886186)).trim().split("[,\\ ]")[0];

			// A rate reference is a comma-separated list of pairs, each a rate row id, a colon and
			// a number. This one lists the rate in slot 0 with 0.
			String rateRefs = idRates[0] + ":0";
			bookingValues.clear();
			bookingValues.put(res.getString(2131886672), cal.get(Calendar.YEAR));
			// Calendar.MONTH counts from 0, so January is stored as 0. Any reader of this column
			// must use the same convention.
			bookingValues.put(res.getString(2131886665), cal.get(Calendar.MONTH));
			bookingValues.put(res.getString(2131886663), cal.get(Calendar.DAY_OF_MONTH));
			bookingValues.put(res.getString(2131886664), 3);
			bookingValues.put(res.getString(2131886671), contactRow1);
			bookingValues.put(res.getString(2131886695), idPriceValues[0][0]);
			bookingValues.put(res.getString(2131886668), idPriceDivisions[1]);
			bookingValues.put(res.getString(2131886686), idExamTypes[0]);
			bookingValues.put(res.getString(2131886669), res.getInteger(2131361796));
			bookingValues.put(res.getString(2131886666), res.getString(2131886770));
			bookingValues.put(res.getString(2131886691), currencyToken);
			// The amounts are passed as text into REAL columns and are stored as numbers through
			// SQLite's type affinity.
			bookingValues.put(res.getString(2131886690), "165");
			bookingValues.put(res.getString(2131886687), "100");
			bookingValues.put(res.getString(2131886688), "50");
			bookingValues.put(res.getString(2131886696), rateRefs);
			bookingRow1 = databaseHelper.getWritableDatabase().insertOrThrow(tableBookings, null, bookingValues);
			nextCal.add(Calendar.DAY_OF_MONTH, 1);

			rateRefs = idRates[0] + ":0," + idRates[3] + ":0";
			bookingValues.clear();
			bookingValues.put(res.getString(2131886672), nextCal.get(Calendar.YEAR));
			bookingValues.put(res.getString(2131886665), nextCal.get(Calendar.MONTH));
			bookingValues.put(res.getString(2131886663), nextCal.get(Calendar.DAY_OF_MONTH));
			bookingValues.put(res.getString(2131886664), 4);
			bookingValues.put(res.getString(2131886671), contactRow1);
			bookingValues.put(res.getString(2131886695), idPriceValues[1][0]);
			bookingValues.put(res.getString(2131886668), idPriceDivisions[4]);
			bookingValues.put(res.getString(2131886686), idExamTypes[1]);
			bookingValues.put(res.getString(2131886669), res.getInteger(2131361796));
			bookingValues.put(res.getString(2131886666), res.getString(2131886771));
			// The second booking stores a fixed currency code in place of the token computed
			// above.
			bookingValues.put(res.getString(2131886691), "USD");
			bookingValues.put(res.getString(2131886690), "240");
			bookingValues.put(res.getString(2131886687), "100");
			bookingValues.put(res.getString(2131886688), "80");
			bookingValues.put(res.getString(2131886696), rateRefs);
			bookingRow2 = databaseHelper.getWritableDatabase().insertOrThrow(tableBookings, null, bookingValues);

			// The third booking refers to the rates in slots 1 and 2, with 0 and 3 after the
			// colons. Its text begins with a comma.
			rateRefs = "," + idRates[1] + ":0," + idRates[2] + ":3";
			bookingValues.clear();
			bookingValues.put(res.getString(2131886672), cal.get(Calendar.YEAR));
			bookingValues.put(res.getString(2131886665), cal.get(Calendar.MONTH));
			bookingValues.put(res.getString(2131886663), cal.get(Calendar.DAY_OF_MONTH));
			bookingValues.put(res.getString(2131886664), 5);
			bookingValues.put(res.getString(2131886671), contactRow2);
			bookingValues.put(res.getString(2131886695), idPriceValues[3][1]);
			bookingValues.put(res.getString(2131886668), idPriceDivisions[7]);
			bookingValues.put(res.getString(2131886686), idExamTypes[2]);
			bookingValues.put(res.getString(2131886669), res.getInteger(2131361796));
			bookingValues.put(res.getString(2131886666), res.getString(2131886772));
			bookingValues.put(res.getString(2131886691), currencyToken);
			bookingValues.put(res.getString(2131886690), "250");
			bookingValues.put(res.getString(2131886687), "0");
			bookingValues.put(res.getString(2131886688), "0");
			bookingValues.put(res.getString(2131886696), rateRefs);
			bookingRow3 = databaseHelper.getWritableDatabase().insertOrThrow(tableBookings, null, bookingValues);
			nextCal.add(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.DAY_OF_MONTH, 7);
		} else {
			bookingRow3 = -1L;
			bookingRow2 = -1L;
		}

		String tableBookingPlans = res.getString(2131886322);
		try {
			c = databaseHelper.getWritableDatabase().query(tableBookingPlans, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableBookingPlans + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886683) + " INTEGER DEFAULT -1, " + res.getString(2131886682)
					+ " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {
				e.printStackTrace();
			}
			values.clear();
			// Links booking n to plan n. If either source table already existed, the stored ids
			// are -1.
			values.put(res.getString(2131886683), bookingRow1);
			values.put(res.getString(2131886682), planRow1);
			databaseHelper.getWritableDatabase().insertOrThrow(tableBookingPlans, null, values);
			values.clear();
			values.put(res.getString(2131886683), bookingRow2);
			values.put(res.getString(2131886682), planRow2);
			databaseHelper.getWritableDatabase().insertOrThrow(tableBookingPlans, null, values);
			values.clear();
			values.put(res.getString(2131886683), bookingRow3);
			values.put(res.getString(2131886682), planRow3);
			databaseHelper.getWritableDatabase().insertOrThrow(tableBookingPlans, null, values);
		}

		String tableReminders = res.getString(2131886326);
		try {
			c = databaseHelper.getWritableDatabase().query(tableReminders, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableReminders + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886724) + " DATE DEFAULT -1," + res.getString(2131886727)
					+ " INTEGER DEFAULT -1," + res.getString(2131886728) + " INTEGER DEFAULT -1,"
					+ res.getString(2131886729) + " INTEGER DEFAULT -1," + res.getString(2131886722)
					+ " INTEGER DEFAULT 0," + res.getString(2131886723) + " DATE DEFAULT -1,"
					+ res.getString(2131886730) + " TEXT DEFAULT ''," + res.getString(2131886721)
					+ " TEXT DEFAULT ''," + res.getString(2131886725) + " TEXT DEFAULT '',"
					+ res.getString(2131886570) + " DATE DEFAULT -1," + res.getString(2131886650)
					+ " INTEGER DEFAULT -1, " + res.getString(2131886726) + " INTEGER DEFAULT -1 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// Five reminders start today at 07:00:00 and step by 15 minutes up to 08:00. Only the
			// fourth, at 07:45, is flagged with 1. Because i is incremented before the label is
			// built, the labels end in -1 to -5.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, 7);
			cal.set(Calendar.MINUTE, 0);
			int i = 0;
			while (i < 5) {
				values.clear();
				values.put(res.getString(2131886724), cal.getTimeInMillis());
				if (i == 3) {
					values.put(res.getString(2131886722), 1);
				} else {
					values.put(res.getString(2131886722), 0);
				}
				i++;
				values.put(res.getString(2131886730), res.getString(2131887231) + "-" + i);
				databaseHelper.getWritableDatabase().insertOrThrow(tableReminders, null, values);
				cal.add(Calendar.MINUTE, 15);
			}
		}

		String tableRecords = res.getString(2131886312);
		try {
			c = databaseHelper.getWritableDatabase().query(tableRecords, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			// The record, record-value, record-link and time-span tables are only created here; no
			// sample rows go into them.
			String createSql = "CREATE TABLE " + tableRecords + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886583) + " DATE DEFAULT -1," + res.getString(2131886607)
					+ " TEXT DEFAULT ''," + res.getString(2131886606) + " DATE DEFAULT -1,"
					+ res.getString(2131886592) + " TEXT DEFAULT ''," + res.getString(2131886591)
					+ " DATE DEFAULT -1," + res.getString(2131886605) + " DATE DEFAULT -1,"
					+ res.getString(2131886588) + " TEXT DEFAULT ''," + res.getString(2131886584)
					+ " TEXT DEFAULT ''," + res.getString(2131886585) + " TEXT DEFAULT '',"
					+ res.getString(2131886582) + " TEXT DEFAULT ''," + res.getString(2131886596)
					+ " TEXT DEFAULT ''," + res.getString(2131886604) + " TEXT DEFAULT '',"
					+ res.getString(2131886600) + "  REAL DEFAULT 0.0," + res.getString(2131886599)
					+ "  REAL DEFAULT 0.0," + res.getString(2131886597) + "  REAL DEFAULT 0.0,"
					+ res.getString(2131886598) + "  REAL DEFAULT 0.0," + res.getString(2131886601)
					+ " TEXT DEFAULT ''," + res.getString(2131886589) + " TEXT DEFAULT '',"
					+ res.getString(2131886603) + " TEXT DEFAULT ''," + res.getString(2131886586)
					+ " INTEGER DEFAULT 0," + res.getString(2131886587) + " INTEGER DEFAULT 0,"
					+ res.getString(2131886594) + " REAL DEFAULT -1.0," + res.getString(2131886595)
					+ " REAL DEFAULT -1.0," + res.getString(2131886593) + " INTEGER DEFAULT 0,"
					+ res.getString(2131886602) + " TEXT DEFAULT ''," + res.getString(2131886590)
					+ " INTEGER DEFAULT 0 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {
				e.toString();
			}
			values.clear();
			Calendar.getInstance();
		}

		String tableRecordValues = res.getString(2131886556);
		try {
			c = databaseHelper.getWritableDatabase().query(tableRecordValues, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableRecordValues + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886608) + "  INTEGER DEFAULT 0," + res.getString(2131886611)
					+ "  INTEGER DEFAULT 0," + res.getString(2131886612) + " TEXT DEFAULT '',"
					+ res.getString(2131886609) + " INTEGER DEFAULT 0," + res.getString(2131886610)
					+ " REAL DEFAULT 0.0 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {
				e.toString();
			}
		}

		String tableRecordLinks = res.getString(2131886555);
		try {
			c = databaseHelper.getWritableDatabase().query(tableRecordLinks, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableRecordLinks + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886581) + "  INTEGER DEFAULT 0," + res.getString(2131886579)
					+ "  INTEGER DEFAULT 0," + res.getString(2131886580) + " TEXT DEFAULT '' )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {
				e.toString();
			}
		}

		String tableTimeSpans = res.getString(2131886557);
		try {
			c = databaseHelper.getWritableDatabase().query(tableTimeSpans, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableTimeSpans + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886674) + " INTEGER DEFAULT -1," + res.getString(2131886676)
					+ " INTEGER DEFAULT -1," + res.getString(2131886675) + " DATE DEFAULT 0,"
					+ res.getString(2131886673) + " DATE DEFAULT 0 )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			Calendar.getInstance().set(Calendar.SECOND, 0);
		}

		String tableJournal = res.getString(2131886558);
		try {
			c = databaseHelper.getWritableDatabase().query(tableJournal, selectionColms, rowSelection, selArgs, "", "", "", "1");
			tableFound = true;
		} catch (Exception e) {
			tableFound = false;
		}
		if (tableFound == false) {
			String createSql = "CREATE TABLE " + tableJournal + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ res.getString(2131886718) + " INTEGER DEFAULT 0," + res.getString(2131886720)
					+ " DATE DEFAULT 0," + res.getString(2131886719) + " TEXT DEFAULT '',"
					+ res.getString(2131886717) + " TEXT DEFAULT '' )";
			try {
				databaseHelper.getWritableDatabase().execSQL(createSql);
			} catch(Exception e) {}
			// Each pass goes back one day, sets minute 15 and second 0, then moves forward 12
			// hours, so entries lie 12 hours apart going back in time. Example: started at 09:40,
			// the first entry is yesterday at 21:15, the second yesterday at 09:15, and the third
			// the day before at 21:15.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MILLISECOND, 0);
			for (int i = 0; i < 11; i++) {
				cal.add(Calendar.DAY_OF_YEAR, -1);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MINUTE, 15);
				cal.add(Calendar.HOUR_OF_DAY, 12);
				cal.set(Calendar.MILLISECOND, 0);
				values.clear();
				// Every journal entry references contact 1, which is 0 when the contacts table
				// already existed.
				values.put(context.getString(2131886718), contactRow1);
				values.put(context.getString(2131886720), cal.getTimeInMillis());
				// The title suffix is i itself, so the eleven titles end in -0 to -10.
				values.put(context.getString(2131886719), context.getString(2131887239) + "-" + i);
				StringBuilder builder = new StringBuilder();
				// Entry i gets i + 1 text lines, capped at ten by j < 10, joined with newlines.
				// Entry 0 has one line, and entries 9 and 10 have ten each.
				for (int j = 0; j <= i && j < 10; j++) {
					if (j > 0) {
						builder.append("\n");
					}
					builder.append(context.getString(2131886989) + " text " + j);
				}
				values.put(context.getString(2131886717), builder.toString());
				databaseHelper.getWritableDatabase().insertOrThrow(tableJournal, null, values);
			}
		}

		if (c != null) c.close();
		databaseHelper.close();
		
        // Trigger setup runs on every call, after the helper is closed and whether or not any
        // table was created. Both calls receive only the context.
        TriggerSyncDb.ensureTable(context);
        TriggerSyncDb.createTriggers(context);
		
		return true;
	}
		
	/**
	 * Instance form of updateSetting. It overwrites the value of the row named settingsKey and
	 * never adds a row, so a name without a row leaves the table unchanged. A null value is
	 * written as the text null. Exceptions from the update reach the caller.
	 */
	public void setSetting(String settingsKey, String settingsVal) {
		SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
		ContentValues cv = new ContentValues();
		String[] selArgs = { 
				settingsKey
		};
		String rowSelection = context.getString(R.string.field_settings_add_param) + " = ?";
		String tableSettingParam = context.getResources().getString(R.string.table_settings);
		cv.clear();
		cv.put(context.getString(R.string.field_settings_add_value), "" + settingsVal);
		databaseHelper.getWritableDatabase().update(tableSettingParam, cv, rowSelection, selArgs); 
		databaseHelper.close();
	}

}
