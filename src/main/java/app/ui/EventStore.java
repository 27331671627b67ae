package app.ui;

import sync.WidgetUpdater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * Storage Reading and Writing giving the UI access.
 */

public class EventStore {

	Context context;

	/**
	 * Only the context is kept; each method opens and closes its own DatabaseHelper.
	 */
	public EventStore(Context context, DatabaseHelper db) {
		this.context = context;
	}

	/**
	 * Queries the SQL Lite database for records which fall between the dates
	 * passed in.
	 * 
	 * @param startYear
	 *            - year of the first date.
	 * 
	 * @param startMonth
	 *            - zero based month of the first date.
	 * 
	 * @param startDay
	 *            - day of the first date.
	 * 
	 * @param finishYear
	 *            - year of the last date.
	 * 
	 * @param finishMonth
	 *            - zero based month of the last date.
	 * 
	 * @param finishDay
	 *            - day of the last date.
	 * 
	 * @return a hash map from the row id of each matching record that is not
	 *         disabled to its values.
	 */
	public HashMap queryEventsBetween(int startYear, int startMonth,
			int startDay, int finishYear, int finishMonth, int finishDay) {
		DatabaseHelper mOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String selection = null;
		String[] projection = {
				"_id",
				context.getResources().getString(R.string.event_day),
				context.getResources().getString(R.string.month_of_year),
				context.getResources().getString(R.string.day_of_month),
				context.getResources().getString(R.string.interval),
				context.getResources().getString(R.string.recurring_dates),
				context.getResources().getString(R.string.recurring_days),
				context.getResources().getString(R.string.status),
				context.getResources().getString(R.string.year),
				context.getResources().getString(R.string.start_time),
				context.getResources().getString(R.string.duration),
				context.getResources().getString(R.string.event_name),
				context.getResources().getString(R.string.is_widget),
				context.getResources().getString(R.string.event_notes) };
		String TABLE_EVENTS = context.getResources().getString(
				R.string.TABLE_EVENTS);
		HashMap matchingEvents = new HashMap();
		// The arguments use zero-based months, so one is added before formatting.
		int currentYear = startYear;
		int currentMonthOfYear = startMonth + 1;
		int currentDayOfMonth = startDay;
		// Month and day are zero-padded into the "YYYY-MM-DD" form that strftime parses, so year
		// Y, month 0, day 5 becomes "Y-01-05". The year is used as given and must have four
		// digits.
		String buildString = "" + currentYear + "-";
		if (currentMonthOfYear < 10)
			buildString += "0";
		buildString += currentMonthOfYear + "-";
		if (currentDayOfMonth < 10)
			buildString += "0";
		buildString += currentDayOfMonth;
		String StartDate = buildString;
		currentYear = finishYear;
		currentMonthOfYear = finishMonth + 1;
		currentDayOfMonth = finishDay;
		buildString = "" + currentYear + "-";
		if (currentMonthOfYear < 10)
			buildString += "0";
		buildString += currentMonthOfYear + "-";
		if (currentDayOfMonth < 10)
			buildString += "0";
		buildString += currentDayOfMonth;
		String FinishDate = buildString;
		int disabled = this.context.getResources().getInteger(
				R.integer.DISABLED);
		// A row matches when its own date, or that date moved forward by its interval in days,
		// falls in the inclusive range. Stored months are zero-based too, hence the "+1".
		// substr('0' || x, -2) pads to two digits, turning 3 into "03" and leaving 12 as "12".
		// Only one interval step is tested. The range dates are built from ints, so they contain
		// only digits and dashes.
		selection = " ( "
				+ // single days first
				"strftime('%Y-%m-%d', "
				+ context.getResources().getString(R.string.year)
				+ "||'-'||"
				+ "substr('0' || ("
				+ context.getResources().getString(R.string.month_of_year)
				+ "+1), -2) ||'-'||  substr('0' || "
				+ "("
				+ context.getResources().getString(R.string.day_of_month)
				+ "), -2)"
				+ ")"
				+ " BETWEEN "
				+ "    strftime('%Y-%m-%d'," // full date string
				+ "'"
				+ StartDate
				+ "')"
				+ "    AND "
				+ "    strftime('%Y-%m-%d',"
				+ "'"
				+ FinishDate
				+ "')"
				+ ")"
				+ " OR "
				+ " ( "

				// interval days second
				+ "strftime('%Y-%m-%d', "
				+ context.getResources().getString(R.string.year)
				+ "||'-'||"
				+ "substr('0' || ("
				+ context.getResources().getString(R.string.month_of_year)
				+ "+1), -2) ||'-'||  substr('0' || "
				+ "("
				+ context.getResources().getString(R.string.day_of_month)
				+ "), -2),"
				+ "  '+'||"
				+ context.getResources().getString(R.string.interval)
				+ "||' day'"
				+ " )"
				+ " BETWEEN "
				+ "    strftime('%Y-%m-%d',"
				+ "'"
				+ StartDate
				+ "')"
				+ "    AND "
				+ "    strftime('%Y-%m-%d',"
				+ "'"
				+ FinishDate
				+ "')"
				+ ")";
		db = mOpenHelper.getReadableDatabase();
		cursor = db.query(TABLE_EVENTS, projection, // The array of columns to
													// return (pass null to get
													// all)
				selection, // The columns for the where clause
				null, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				null, // no sort order
				null // limit
		);
		if (cursor != null && cursor.moveToFirst()) {
			do { // Loop through the returned holdings
				// Disabled rows are filtered here rather than in the selection, so they are still
				// read from the table.
				if (cursor.getInt(cursor.getColumnIndex(context.getResources()
						.getString(R.string.status))) != disabled) {
					ContentValues partial = new ContentValues();
					partial.put("_id",
							cursor.getInt(cursor.getColumnIndex("_id")));
					partial.put(
							context.getResources().getString(R.string.year),
							cursor.getInt(cursor.getColumnIndex(context
									.getResources().getString(R.string.year))));
					partial.put(
							context.getResources().getString(
									R.string.month_of_year),
							cursor.getInt(cursor.getColumnIndex(context
									.getResources().getString(
											R.string.month_of_year))));
					partial.put(
							context.getResources().getString(
									R.string.day_of_month),
							cursor.getInt(cursor.getColumnIndex(context
									.getResources().getString(
											R.string.day_of_month))));
					partial.put(
							context.getResources().getString(R.string.interval),
							cursor.getInt(cursor.getColumnIndex(context
									.getResources().getString(
											R.string.interval))));
					partial.put(
							context.getResources().getString(
									R.string.recurring_dates),
							cursor.getLong(cursor.getColumnIndex(context
									.getResources().getString(R.string.recurring_dates))));
					partial.put(
							context.getResources().getString(
									R.string.recurring_days),
							cursor.getLong(cursor.getColumnIndex(context
									.getResources().getString(
											R.string.recurring_days))));
					partial.put(
							context.getResources()
									.getString(R.string.start_time),
							cursor.getLong(cursor.getColumnIndex(context
									.getResources().getString(
											R.string.start_time))));
					partial.put(
							context.getResources().getString(R.string.duration),
							cursor.getString(cursor.getColumnIndex(context
									.getResources().getString(R.string.duration))));
					partial.put(
							context.getResources().getString(
									R.string.event_name),
							cursor.getString(cursor.getColumnIndex(context
									.getResources()
									.getString(R.string.event_name))));
					partial.put(
							context.getResources().getString(R.string.is_widget),
							cursor.getInt(cursor.getColumnIndex(context
									.getResources().getString(R.string.is_widget))));
					partial.put(
							context.getResources()
									.getString(R.string.event_day),
							cursor.getLong(cursor.getColumnIndex(context
									.getResources().getString(R.string.event_day))));
					partial.put(
							context.getResources().getString(
									R.string.event_notes),
							cursor.getString(cursor.getColumnIndex(context
									.getResources().getString(
											R.string.event_notes))));
					// Keys are boxed Long row ids. Values hold every selected column except
					// status.
					matchingEvents.put(
							cursor.getLong(cursor.getColumnIndex("_id")),
							partial);
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();
		// Closing the helper also closes db; the cursor is closed first.
		mOpenHelper.close();

		return matchingEvents;

	}

	/**
	 * Updates the status of a record in the SQL Lite database; disabling it
	 * also clears its alarm.
	 * 
	 * @param id
	 *            - database row id of the record.
	 * @param newStatus
	 *            - the new status of the record.
	 * @return always true.
	 */
	public boolean updateStatus(long id, Integer newStatus) {
		DatabaseHelper mOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = null;
		boolean success = true;
		String TABLE_EVENTS = context.getResources().getString(
				R.string.TABLE_EVENTS);
		String[] whereArgs = new String[] { "" + id };
		ContentValues partial = new ContentValues();
		partial.put(
				context.getResources().getString(R.string.status),
				newStatus);
		int disabled = this.context.getResources().getInteger(
				R.integer.DISABLED);
		// newStatus is unboxed for this comparison, so it must not be null. Disabling also resets
		// alarm_uuid to -1.
		if (newStatus == disabled)
			partial.put(
					context.getResources().getString(R.string.alarm_uuid), new Long(-1));
		db = mOpenHelper.getWritableDatabase();
		db.update(TABLE_EVENTS, partial, "_id = ?", whereArgs);

		// Widgets are redrawn with this helper before it is closed, and reminders are rescheduled
		// from the current time.
		new WidgetUpdater().update(context, mOpenHelper);
		ReminderScheduler scheduler = new ReminderScheduler();
		scheduler.schedule(context,System.currentTimeMillis(),2);
		mOpenHelper.close();
		return success;

	}

	/**
	 * Deletes a record from the SQL Lite database.
	 * 
	 * @param id
	 *            Database row id of record to be deleted.
	 */
	public void deleteEvent(long id) {
		String[] whereArgs = null;

		DatabaseHelper mOpenHelper = new DatabaseHelper(context);
		SQLiteDatabase db = null;

		String TABLE_EVENTS = context.getResources().getString(
				R.string.TABLE_EVENTS);
		whereArgs = new String[] { "" + id };
		db = mOpenHelper.getWritableDatabase();
		// Deleting an id that does not exist changes nothing, but widgets and reminders are still
		// refreshed.
		db.delete(TABLE_EVENTS, "_id = ?", whereArgs);
		new WidgetUpdater().update(context, mOpenHelper);

		ReminderScheduler scheduler = new ReminderScheduler();
		scheduler.schedule(context,System.currentTimeMillis(),2);
		mOpenHelper.close();

	}
}
