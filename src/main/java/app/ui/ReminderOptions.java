/*
 * Maps reminder option indices to alarm times, labels and colors, and shows a popup of option
 * buttons that reports the chosen index. Index -1 means no reminder, 1 to 3 give a fixed clock
 * time on the same day, 4 to 7 on the day before, and 8 to 13 subtract a fixed number of minutes.
 * computeAlarmTime, describeOption, colorForOption and getOptionIndex must agree on what each
 * index means.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import java.util.Calendar;


public abstract class ReminderOptions {
	/**
	 * Zeroes the seconds of date but keeps its milliseconds, then applies the option in the
	 * default time zone. With date 10:42:37 and index 9 the result is 10:27:00, while index 4
	 * gives 08:00 on the previous day. Index -1 returns -1, and an index without a case, such as 0
	 * or 14, returns date with only the seconds cleared.
	 */
	public static long computeAlarmTime(
			int index,
			long date) {
		long result = -1L;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		c.set(Calendar.SECOND, 0);
		switch (index) {
		case -1:	result = -1L;	break;
		case  1:
			c.set(Calendar.HOUR_OF_DAY, 7); c.set(Calendar.MINUTE, 0);
			break;
		case  2:
			c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0);
			break;
		case  3:
			c.set(Calendar.HOUR_OF_DAY, 11); c.set(Calendar.MINUTE, 0);
			break;
		case  4:
			// Calendar.add rolls the month and year, so the 1st of a month moves to the last day
			// of the previous one.
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0);
			break;
		case  5:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 11); c.set(Calendar.MINUTE, 0);
			break;
		case  6:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 16); c.set(Calendar.MINUTE, 0);
			break;
		case  7:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 19); c.set(Calendar.MINUTE, 0);
			break;
		case  8:
			// Subtraction crosses day boundaries, so 00:10 with index 10 becomes 23:40 on the
			// previous day.
			c.add(Calendar.MINUTE, -5);
			break;
		case  9:
			c.add(Calendar.MINUTE, -15);
			break;
		case 10:
			c.add(Calendar.MINUTE, -30);
			break;
		case 11:
			c.add(Calendar.MINUTE, -60);
			break;
		case 12:
			c.add(Calendar.MINUTE, -120);
			break;
		case 13:
			c.add(Calendar.MINUTE, -240);
			break;
		} 
		if (index == -1) {
			result = -1L;
		} else {
			result = c.getTimeInMillis();
		}
		return result;
	}

	/**
	 * For 1 to 7 the Calendar only supplies the fixed hour and minute to formatTime, so the day
	 * shift does not change the text; 4 to 7 append the reminder_before string. For 8 to 13 the
	 * label is a count and a unit, such as 2 and the hours string for index 12. Other indices give
	 * an empty string.
	 */
	public static String describeOption(Context context, int index) {
		String optionText = "";
		String optionDescription = "";
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		switch (index) {
		case -1:	optionText = context.getString(R.string.reminder_no_reminder);	break;
		case  1:
			c.set(Calendar.HOUR_OF_DAY, 7); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription;
			break;
		case  2:
			c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription;
			break;
		case  3:
			c.set(Calendar.HOUR_OF_DAY, 11); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription;
			break;
		case  4:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 8); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription + " " + context.getString(R.string.reminder_before);
			break;
		case  5:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 11); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription + " " + context.getString(R.string.reminder_before);
			break;
		case  6:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 16); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription + " " + context.getString(R.string.reminder_before);
			break;
		case  7:
			c.add(Calendar.DATE, -1);
			c.set(Calendar.HOUR_OF_DAY, 19); c.set(Calendar.MINUTE, 0);
			optionDescription = DateFormatUtil.formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			optionText = optionDescription + " " + context.getString(R.string.reminder_before);
			break;
		case  8:
			optionText = 5 + 	" " + context.getString(R.string.minutes) + 	""; break;
		case  9:
			optionText = 15 + 	" " + context.getString(R.string.minutes) + "";	break;
		case 10:
			optionText = 30 + 	" " + context.getString(R.string.minutes) + "";	break;
		case 11:
			optionText = 1 + 	" " + context.getString(R.string.hours) + 	"";	break;
		case 12:
			optionText = 2 + 	" " + context.getString(R.string.hours) + 	""; break;
		case 13:
			optionText = 4 + 	" " + context.getString(R.string.hours) + 	"";	break;
		}
		return optionText;
	}

	/**
	 * -1 and any unlisted index both resolve to the no-reminder color.
	 */
	public static int colorForOption(Context context, int index) {
		int color = 0;
		switch (index) {
		case -1:	color = UiUtils.resolveColor(context, R.attr.reminder_none_color);	break;
		case  1:	color = UiUtils.resolveColor(context, R.attr.reminder_color_1);	break;
		case  2:	color = UiUtils.resolveColor(context, R.attr.reminder_color_2);	break;
		case  3:	color = UiUtils.resolveColor(context, R.attr.reminder_color_3);	break;
		case  4:	color = UiUtils.resolveColor(context, R.attr.reminder_color_4);	break;
		case  5:	color = UiUtils.resolveColor(context, R.attr.reminder_color_5);	break;
		case  6:	color = UiUtils.resolveColor(context, R.attr.reminder_color_6);	break;
		case  7:	color = UiUtils.resolveColor(context, R.attr.reminder_color_7);	break;
		case  8:	color = UiUtils.resolveColor(context, R.attr.reminder_color_8);	break;
		case  9:	color = UiUtils.resolveColor(context, R.attr.reminder_color_9);	break;
		case 10:	color = UiUtils.resolveColor(context, R.attr.reminder_color_10);	break;
		case 11:	color = UiUtils.resolveColor(context, R.attr.reminder_color_11);	break;
		case 12:	color = UiUtils.resolveColor(context, R.attr.reminder_color_12);	break;
		case 13:	color = UiUtils.resolveColor(context, R.attr.reminder_color_13);	break;
		default:	color = UiUtils.resolveColor(context, R.attr.reminder_none_color);	break;
		}
		return color;
	}

	/**
	 * An unknown view id yields -1, the same as the no-reminder button, so a new button needs its
	 * own case here.
	 */
	static int getOptionIndex(Context context, int id) {
		int index = -1;
		switch (id) {
		case R.id.button_5_minutes_before:	index = 8;	break;
		case R.id.button_15_minutes_before:	index = 9;	break;
		case R.id.button_30_minutes_before:	index = 10;	break;
		case R.id.button_1_hour_before:		index = 11;	break;
		case R.id.button_2_hours_before:	index = 12;	break;
		case R.id.button_4_hours_before:	index = 13;	break;
		case R.id.button_early_08_00:		index = 2;	break;
		case R.id.button_late_11_00:		index = 3;	break;
		case R.id.button_evening_16_00:		index = 6;	break;
		case R.id.button_night_19_00:		index = 7;	break;
		case R.id.button_pre_early_08_00:	index = 4;	break;
		case R.id.button_pre_late_11_00:	index = 5;	break;
		case R.id.button_day_07_00:			index = 1;	break;
		case R.id.button_no_reminder:		index = -1;	break;
		default: break;
		}
		return index;
	}	

	/**
	 * Posts arg1 set to the option index and obj set to the button's current text; v must be a
	 * Button because of the cast. Always returns true.
	 */
	public static boolean handleOptionClick(
			View v, 
			Handler.Callback eventHandler) {
        Handler commandHandler = new Handler(eventHandler);
        Message m = new Message();
        m.arg1 = getOptionIndex(v.getContext(), v.getId());
        m.obj = ((Button)v).getText().toString();
        commandHandler.sendMessage(m);
		return true;
	}	

	public static void showOptionsPopup(
			final Activity act,
			final View anchorView,
			final String title,
			final int layout,
			final int[] choiceButtons,
			final Handler.Callback callback,
			int topButton) {
		PopupBuilder builder = new PopupBuilder();
		builder.inflate(act, layout);
		View popupView = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
		
		builder.setTitle(title);
		// 0 hides level0_button8, 1 hides level1_button1, and any other value returns without
		// showing the popup.
		if (topButton == 0) {
			popupView.findViewById(R.id.level0_button8).setVisibility(View.GONE);
		} else if (topButton == 1) {
			popupView.findViewById(R.id.level1_button1).setVisibility(View.GONE);
		} else { return; }

		// Ids that are not in the layout are skipped. For button_15_minutes_before the index is 9,
		// so the label is 15 plus the minutes string, and a click sends arg1 9 with that label.
		for (int i=0; i<choiceButtons.length; i++) {
			final int id = choiceButtons[i];
			Button button = (Button)popupView.findViewById(id);
			if (button != null) {
				button.setText(describeOption(act, getOptionIndex(act, id)));
				button.setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							popup.dismiss();
							handleOptionClick(v, callback);
						}
					});
			}
		}
		builder.show(act, anchorView, UiUtils.getThemeIndex(act));
	}
}
