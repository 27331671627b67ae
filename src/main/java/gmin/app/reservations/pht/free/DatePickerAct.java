/*
 * Shows a month grid from which the user picks one day, and returns that day to the calling
 * activity as a result. start() launches it with the date to preselect. onCreate stores that date
 * in the selected fields and moves mCalendar, which holds the displayed month, onto it, and
 * onStart draws the grid with rebuildCalendar. The arrow buttons move mCalendar one month at a
 * time through changeMonth and redraw the grid. Tapping a day cell or the today button puts the
 * chosen y, m, d, the caller's svi and the starting date as fy, fm, fd into the result intent and
 * finishes.
 */
package gmin.app.reservations.pht.free;

import app.ui.DateFormatUtil;
import app.ui.UiUtils;
import app.ui.TaggedButton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Activity to pick a single day.
 */

public class DatePickerAct extends Activity {

	/**
	 * Overwritten in onCreate with colours from the current theme; being static, the value is
	 * shared by every instance.
	 */
	static int defaultTextColor = Color.WHITE;
	static int weekendTextColor = 0xffff5555;
	/**
	 * selectedYear, selectedMonth and selectedDay hold the date passed in as y, m, d (month
	 * 0-based, -1 when absent); the matching cell is highlighted and the values are echoed back as
	 * fy, fm, fd.
	 */
	int selectedYear;
	int selectedMonth;
	Activity activity = this;
	/**
	 * Displayed month; only its year and month are read when drawing, and it stays at the current
	 * time unless a full date is passed in.
	 */
	Calendar mCalendar = Calendar.getInstance();
	/**
	 * Day numbers 1 (Monday) to 7 (Sunday) for which isWeekend returns true; with all seven
	 * listed, every day matches.
	 */
	String weekDays = "1,2,3,4,5,6,7";
	int selectedDay = -1; 

	/**
	 * Adds an empty filler row so that months with fewer weeks keep the table height.
	 * @param tablePadding padding of the row
	 */
	private void addSpacerRow(int weekCount, TableLayout calendarTable, TableLayout.LayoutParams rowLayoutParams,
			TableRow.LayoutParams buttonLayoutParams, TableRow.LayoutParams buttonlayoutParamsHalf, int tablePadding) {
		// Called once before and once after the day rows: with 4 week rows two full-height
		// spacers, and with 5 two half-height spacers, pad the table to the height of 6 week rows;
		// with 6 nothing is added.
		if (weekCount < 6) {
			TableRow row = new TableRow(getApplicationContext());
			row.setPadding(tablePadding, tablePadding, tablePadding, tablePadding);

			// The filler cell has no text and no click listener, so it only takes up space.
			final TaggedButton button = new TaggedButton(getApplicationContext(), 1, 1, 1);
			UiUtils.applyTextStyle(activity, button, R.style.CalendarButtonTextStyle);
			int color = 0x112233;
			button.setBackgroundColor(color);
			button.setPadding(0, 0, 0, 0);
			
			if (weekCount == 4) {
				row.addView(button, buttonLayoutParams);
			} else {
				row.addView(button, buttonlayoutParamsHalf);
			}
			calendarTable.addView(row, rowLayoutParams);
		}
	}

	/**
	 * Change the month, either previous or next
	 */
	private boolean changeMonth(View v) {
		// ibLtMnth goes back one month; the only other caller passes ibRtMnth, which goes forward.
		int sign;
		if (v.getId() == R.id.ibLtMnth) {
			sign = -1;
		} else {
			sign = 1;
		}
		// The step is tried on a copy first, so mCalendar stays put when the result would leave
		// 1970 to 2100; for example, from January 1970 the back arrow yields December 1969 and is
		// ignored.
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTimeInMillis(mCalendar.getTimeInMillis());
		tmpCal.add(Calendar.MONTH, sign);
		if (tmpCal.get(Calendar.YEAR) >= 1970 && tmpCal.get(Calendar.YEAR) <= 2100) {
			mCalendar.add(Calendar.MONTH, sign);
			TextView tv = (TextView) findViewById(R.id.calendarMonthYear);
			tv.setText(DateFormatUtil.getMonthName(mCalendar) + " " + mCalendar.get(Calendar.YEAR));
			rebuildCalendar();
		}
		// The click listeners ignore this return value.
		return false;
	}

	/**
	 * Counts the week rows needed to show the displayed month, weeks starting on Monday.
	 * @return week count
	 */
	private int getWeekCount() {
		// All three fields are set before any field is read, so a current date such as the 31st
		// cannot roll the month over.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		// Weekday of the 1st; the walk below counts as real days only those from the first cell
		// with this weekday, which is the 1st itself.
		int selectedDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Rewinds to the Monday (Calendar.MONDAY is 2) on or before the 1st, where the grid's
		// first row starts.
		while (cal.get(Calendar.DAY_OF_WEEK) != 2) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		boolean skipping = true;
		int finalWeekCount = 1;
		// Walks one day per step, adds a row every 7 steps and stops after the month's last day;
		// 52 steps is more than the 42 cells of 6 rows. Example: a 31-day month whose 1st is a
		// Sunday starts 6 days back, its last day is step 36, and rows are added at steps 7, 14,
		// 21, 28 and 35, giving 6.
		for (int i = 0; i < 52; i++) {
			if (cal.get(Calendar.DAY_OF_WEEK) == selectedDayOfWeek) {
				skipping = false;
			}
			if (i % 7 == 0 && i > 0) {
				finalWeekCount++;
			}
			// This local shadows the field; it holds the month before advancing, so the change
			// after the last day is detected.
			int selectedMonth = cal.get(Calendar.MONTH);
			cal.add(Calendar.DATE, 1);
			if (skipping == false) {
				if (cal.get(Calendar.MONTH) != selectedMonth) {
					break;
				}
			}
		}
		return finalWeekCount;
	}

	/**
	 * Draw the calendar on the screen.
	 */
	private void rebuildCalendar() {
		// Cell margins are 1.6 times the table padding; the full-height params serve the labels
		// and day cells, the half-height ones only the 5-week spacer.
		int tablePadding = getResources().getDimensionPixelSize(R.dimen.tableLayoutPadding);
		int sidePadding = (int) (tablePadding * 1.6f);
		TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		rowLayoutParams.setMargins(0, 0, 0, 0);
		TableRow.LayoutParams buttonLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(sidePadding, 0, sidePadding, 0);
		buttonLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.reservedCalendarButtonHeight);
		buttonLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.reservedCalendarButtonWidth);

		TableRow.LayoutParams buttonLayoutParamsHalf = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		buttonLayoutParamsHalf.setMargins(sidePadding, 0, sidePadding, 0);
		buttonLayoutParamsHalf.height = (int) (getResources().getDimensionPixelSize(R.dimen.reservedCalendarButtonHeight) * 0.5f);
		buttonLayoutParamsHalf.width = getResources().getDimensionPixelSize(R.dimen.reservedCalendarButtonWidth);

		final TableLayout calendarTable = (TableLayout) findViewById(R.id.tableCalendar1);
		calendarTable.setPadding(getResources().getDimensionPixelSize(R.dimen.mainLayoutMargin),
				getResources().getDimensionPixelSize(R.dimen.mainLayoutMargin),
				getResources().getDimensionPixelSize(R.dimen.mainLayoutMargin),
				getResources().getDimensionPixelSize(R.dimen.mainLayoutMargin));
		// Clears the previous month's rows so each rebuild starts from an empty table.
		calendarTable.removeAllViews();

		// Today's date is read first, and the same Calendar is then reused to walk the displayed
		// month.
		Calendar tdyCal = Calendar.getInstance();
		int tdyYear = tdyCal.get(Calendar.YEAR);
		int tdyMonth = tdyCal.get(Calendar.MONTH);
		int tdyDay = tdyCal.get(Calendar.DAY_OF_MONTH);
		tdyCal.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR));
		tdyCal.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH));
		tdyCal.set(Calendar.DAY_OF_MONTH, 1);
		tdyCal.set(Calendar.HOUR_OF_DAY, 1);
		// Weekday of the 1st of the displayed month, used to tell leading blank cells from real
		// days.
		int selectedDayOfWeek = tdyCal.get(Calendar.DAY_OF_WEEK);

		TableRow row = new TableRow(getApplicationContext());
		// Only the weekday order matters for the header, so whichever week this lands in, seven
		// one-day steps give Monday through Sunday.
		tdyCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int i=0; i < 7; i++) {
			final TextView dayLabel = new TextView(getApplicationContext());
			UiUtils.applyTextStyle(activity, dayLabel, R.style.CalendarButtonTextStyle);
			dayLabel.setContentDescription("dy" + i);
			dayLabel.setPadding(0, 0, 0, 0);
			// The header marks only Sunday, while the day cells use isWeekend.
			if (tdyCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				dayLabel.setTextColor(weekendTextColor);
			} else {
				dayLabel.setTextColor(defaultTextColor);
			}
			dayLabel.setGravity(Gravity.CENTER);
			switch (tdyCal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				dayLabel.setText(activity.getString(R.string.weekDayMonday));
				break;
			case Calendar.TUESDAY:
				dayLabel.setText(activity.getString(R.string.weekDayTuesday));
				break;
			case Calendar.WEDNESDAY:
				dayLabel.setText(activity.getString(R.string.weekDayWednesday));
				break;
			case Calendar.THURSDAY:
				dayLabel.setText(activity.getString(R.string.weekDayThursday));
				break;
			case Calendar.FRIDAY:
				dayLabel.setText(activity.getString(R.string.weekDayFriday));
				break;
			case Calendar.SATURDAY:
				dayLabel.setText(activity.getString(R.string.weekDaySaturday));
				break;
			case Calendar.SUNDAY:
				dayLabel.setText(activity.getString(R.string.weekDaySunday));
				break;
			}
			tdyCal.add(Calendar.DATE, 1);
			row.addView(dayLabel, buttonLayoutParams);
		}
		calendarTable.addView(row, rowLayoutParams);

		// Uses the same walk as the loop below, so the spacers match the rows actually drawn.
		int weekCount = getWeekCount(); // Either 4, 5 or 6

		if (weekCount < 6) {
			addSpacerRow(weekCount, calendarTable, rowLayoutParams, buttonLayoutParams, buttonLayoutParamsHalf, tablePadding);
		}

		// Add all the days

		tdyCal.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR));
		tdyCal.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH));
		tdyCal.set(Calendar.DAY_OF_MONTH, 1);
		tdyCal.set(Calendar.HOUR_OF_DAY, 1);
		// Rewinds to the Monday that opens the first row, as getWeekCount does.
		while (tdyCal.get(Calendar.DAY_OF_WEEK) != 2) {
			tdyCal.add(Calendar.DAY_OF_MONTH, -1);
		}
		boolean skipping = true;

		// Each step adds one cell, and a filled row is added to the table when the next one
		// starts. The walk stops right after the month's last day, so the final row can have fewer
		// than 7 cells and is added after the loop.
		for (int i=0; i < 52; i++) {
			if (tdyCal.get(Calendar.DAY_OF_WEEK) == selectedDayOfWeek) {
				skipping = false;
			}
			if (i % 7 == 0) {
				if (i > 0) {
					calendarTable.addView(row, rowLayoutParams);
				}
				row = new TableRow(getApplicationContext());
				row.setPadding(tablePadding, tablePadding, tablePadding, tablePadding);
			}
			// The cell is built with its own year, month (0-based) and day, which the click
			// listener reads back from the button.
			final TaggedButton button = new TaggedButton(
					getApplicationContext(), 
					tdyCal.get(Calendar.YEAR), 
					tdyCal.get(Calendar.MONTH),
					tdyCal.get(Calendar.DAY_OF_MONTH));
			UiUtils.applyTextStyle(activity, button, R.style.CalendarButtonTextStyle);
			button.setPadding(0, 0, 0, 0);

			// Cells before the 1st stay blank with a fixed background and no listener; real days
			// are coloured by weekend, today and selection.
			if (skipping == false) {
				button.setTextColor(0xffffffff);
				boolean tdy = false;
				if (tdyCal.get(Calendar.YEAR) == tdyYear) {
					if (tdyCal.get(Calendar.MONTH) == tdyMonth) {
						if (tdyCal.get(Calendar.DAY_OF_MONTH) == tdyDay) {
							tdy = true;
						}
					}
				}
				boolean selectYearMatch = false;
				if (tdyCal.get(Calendar.YEAR) == selectedYear) {
					if (tdyCal.get(Calendar.MONTH) == selectedMonth) {
						if (tdyCal.get(Calendar.DAY_OF_MONTH) == selectedDay) {
							selectYearMatch = true;
						}
					}
				}
				if (isWeekend(tdyCal.get(Calendar.DAY_OF_WEEK))) {
					if (tdy == false) {
						button.setBackgroundResource(UiUtils.resolveDrawable(activity, R.attr.weekendFree));
						button.setTextColor(UiUtils.resolveColor(activity, R.attr.freeTextColor));
					} else {
						button.setBackgroundResource(UiUtils.resolveDrawable(activity, R.attr.weekendFreeToday));
						button.setTextColor(UiUtils.resolveColor(activity, R.attr.freeTodayTextColor));
						button.setTypeface(null, Typeface.BOLD);
					}
				} else {
					if (tdy == false) {
						button.setBackgroundResource(UiUtils.resolveDrawable(activity, R.attr.freeDay));
						button.setTextColor(UiUtils.resolveColor(activity, R.attr.freeTextColor));
					} else {
						button.setBackgroundResource(UiUtils.resolveDrawable(activity, R.attr.freeToday));
						button.setTextColor(UiUtils.resolveColor(activity, R.attr.freeTodayTextColor));
						button.setTypeface(null, Typeface.BOLD);
					}
				}
				// The picked day's text colour and bold face override those set above. Its
				// background changes only when it is not today, so today keeps its today
				// background even when picked.
				if (selectYearMatch == true) {
					button.setTextColor(UiUtils.resolveColor(activity, R.attr.pickedDayTextColor));
					button.setTypeface(null, Typeface.BOLD);
					if (tdy == false) {
						if (isWeekend(tdyCal.get(Calendar.DAY_OF_WEEK))) {
							button.setBackgroundResource(UiUtils.resolveDrawable(activity, R.attr.weekendSelect));
						} else {
							button.setBackgroundResource(UiUtils.resolveDrawable(activity, R.attr.selectDay));
						}
					}
				}

				// svi is passed through from the caller, y/m/d is the tapped day, and fy/fm/fd is
				// the date the picker was opened with (-1 where it was absent).
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						data.putExtra("svi", getIntent().getIntExtra("svi", -1));
						TaggedButton button = (TaggedButton) v;
						data.putExtra("y", button.tagGroup);
						data.putExtra("m", button.tagRow);
						data.putExtra("d", button.tagColumn);
						data.putExtra("fy", selectedYear);
						data.putExtra("fm", selectedMonth);
						data.putExtra("fd", selectedDay);
						setResult(RESULT_OK, data);
						close();
					}
				});
			} else {
				int color = 0x112233;
				button.setBackgroundColor(color);
			}
			button.setGravity(Gravity.CENTER);
			if (skipping == false) {
				button.setText("" + tdyCal.get(Calendar.DAY_OF_MONTH));
			}
			row.addView(button, buttonLayoutParams);
			// Shadows the field as in getWeekCount: holds the month before advancing, which is
			// compared afterwards to stop at the month's end.
			int selectedMonth = tdyCal.get(Calendar.MONTH);
			tdyCal.add(Calendar.DATE, 1);
			if (skipping == false) {
				if (tdyCal.get(Calendar.MONTH) != selectedMonth) {
					break;
				}
			}
		}
		calendarTable.addView(row, rowLayoutParams);

		// The second spacer goes below the last week, completing the padding begun above the day
		// rows.
		if (weekCount < 6) {
			addSpacerRow(weekCount, calendarTable, rowLayoutParams, buttonLayoutParams, buttonLayoutParamsHalf, tablePadding);
		}

		calendarTable.refreshDrawableState();
	}

	/**
	 * Decides if the day is one of the configured days.
	 * @param day day of week
	 * @return true if the day is listed in the configured days
	 */
	private boolean isWeekend(int day) {
		// Maps Calendar weekdays to 1 for Monday through 7 for Sunday: Sunday (1) becomes 8, then
		// day - 1 is compared, so Saturday (7) is looked up as 6. An empty list gives false, and a
		// non-numeric entry makes parseInt throw NumberFormatException.
		boolean weekend = false;
		if (weekDays.length() == 0) {
			weekend = false; 
		} else {
			String[] workDays = weekDays.split(",");
			if (day == Calendar.SUNDAY) {
				day = 8;
			}
			for (String workDay : workDays) {
				if (Integer.parseInt(workDay) == day - 1) {
					weekend = true;
					break;
				}
			}
		}
		return weekend;
	}

	/** 
	 * Closes the picker.
	 */
	private void close() {
		this.activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.applyTheme(activity);

		// Theme colours replace the static defaults before any drawing happens in onStart.
		defaultTextColor = UiUtils.resolveColor(activity, R.attr.freeTextColor);
		weekendTextColor = UiUtils.resolveColor(activity, R.attr.weekendErrorColor);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_datepicker);
		Intent callerIntent = getIntent();
		selectedYear = callerIntent.getIntExtra("y", -1);
		selectedMonth = callerIntent.getIntExtra("m", -1);
		selectedDay = callerIntent.getIntExtra("d", -1);
		// mCalendar moves only when all three values came in; otherwise the current month is
		// shown.
		if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
			mCalendar.set(Calendar.SECOND, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.HOUR_OF_DAY, 1);
			mCalendar.set(Calendar.YEAR, selectedYear);
			mCalendar.set(Calendar.MONTH, selectedMonth);
			mCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
		}
		TextView tv = (TextView) findViewById(R.id.calendarMonthYear);

		tv.setText(DateFormatUtil.getMonthName(mCalendar) + " " + mCalendar.get(Calendar.YEAR));

		findViewById(R.id.ibLtMnth).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeMonth(v);
			}
		});

		findViewById(R.id.ibRtMnth).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeMonth(v);
			}
		});
		
		// Returns today's date at once, without drawing or marking it, and fills the same extras
		// as a tapped cell.
		findViewById(R.id.ibGoToday).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar tdyCal = Calendar.getInstance();
				Intent data = new Intent();
				data.putExtra("svi", getIntent().getIntExtra("svi", -1));
				data.putExtra("y", tdyCal.get(Calendar.YEAR));
				data.putExtra("m", tdyCal.get(Calendar.MONTH));
				data.putExtra("d", tdyCal.get(Calendar.DAY_OF_MONTH));
				data.putExtra("fy", selectedYear);
				data.putExtra("fm", selectedMonth);
				data.putExtra("fd", selectedDay);

				setResult(RESULT_OK, data);
				close();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The grid is redrawn on every start, so the today mark is current when the activity comes
		// back.
		rebuildCalendar();
	}

	/**
	 * Opens the picker on date for a result. The answer carries "svi", the id of the view that
	 * asked, and the picked "y", "m" (0-based) and "d".
	 */
	public static void start(Activity caller, View view, Calendar date, int requestCode) {
		// y, m and d become the picker's selected date and first displayed month; the result
		// reaches the caller's onActivityResult under requestCode.
		Intent intent = new Intent(caller, DatePickerAct.class);
		intent.putExtra("svi", view.getId());
		intent.putExtra("y", date.get(Calendar.YEAR));
		intent.putExtra("m", date.get(Calendar.MONTH));
		intent.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
		caller.startActivityForResult(intent, requestCode);
	}
}
