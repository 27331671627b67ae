/*
 * Robolectric tests for the settings screen opened from the main grid's menu: which choices are
 * written on save and which at once, the exact-alarm check behind the closing-day boxes, the theme
 * restart, the groups screen and the public calendars link. Values are read back through
 * SettingsDatabase.findSetting with a resource string as key, or from the shared preferences named
 * after the package. Most choices open a button's popup and click an entry through
 * AppLauncher.clickInPopup. A saved screen's result must be handed to the grid with returnResult
 * before the next start reads it back.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import gmin.app.reservations.pht.free.grps.ActGrps;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Menu item id passed to AppLauncher.openFromMenu to open the settings screen.
     */
    private static final int SETTINGS = 2131296388;

    /**
     * Looks a stored setting up with the resource string as its key; results are compared as text,
     * for example "60000" or "1".
     */
    private static String setting(Context context, int key) {
        return SettingsDatabase.findSetting(context, context.getString(key));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changedSettingsAreSavedAndReadBackOnTheNextStart() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity settings = AppLauncher.openFromMenu(grid, SETTINGS);
        // The reservation mode is read before any change, so the final check can prove that one
        // click on reservModeBtn's first child flips it: "1" becomes "0", and any other value
        // becomes "1".
        String mode = setting(settings, R.string.stt_reservation_mode);
        settings.findViewById(R.id.daysBtn).performClick();
        AppLauncher.clickInPopup(R.id.m_dayslst3);
        settings.findViewById(R.id.frequencyBtn).performClick();
        AppLauncher.clickInPopup(R.id.m_osrwt_month);
        settings.findViewById(R.id.refreshBtn).performClick();
        AppLauncher.clickInPopup(R.id.m_osrwt_pushy);
        ((LinearLayout) settings.findViewById(R.id.reservModeBtn)).getChildAt(0).performClick();
        ((EditText) settings.findViewById(R.id.razorMsgTxt)).setText("halt, stop");
        settings.findViewById(R.id.reservationBtn).performClick();
        // The servant list is taken straight from the latest popup and its last button is clicked,
        // so no servant name is needed; that button's text is compared after the restart.
        ViewGroup servants = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.choice_list);
        Button servant = (Button) servants.getChildAt(servants.getChildCount() - 1);
        servant.performClick();
        // Runs queued main-looper work so the pick has been applied before save is pressed.
        AppLauncher.idle();
        settings.findViewById(R.id.saveSettingsBtn).performClick();
        // Save finishes the screen with RESULT_OK, and returnResult delivers that result to the
        // grid.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        AppLauncher.returnResult(settings, grid);

        // The next start: the grid shows 21 days, the settings screen the saved choices.
        grid = AppLauncher.startApp();
        // m_dayslst3 stands for 21 days, and the grid's view 2131296593 holds one child per day
        // shown.
        assertEquals(21, ((LinearLayout) grid.findViewById(2131296593)).getChildCount());
        settings = AppLauncher.openFromMenu(grid, SETTINGS);
        assertEquals(settings.getString(R.string.daysLbl3), text(settings, R.id.daysBtn));
        assertEquals(settings.getString(R.string.everyMonth), text(settings, R.id.frequencyBtn));
        assertEquals(settings.getString(R.string.volume2Reminder), text(settings, R.id.refreshBtn));
        assertEquals("halt, stop", text(settings, R.id.razorMsgTxt));
        assertEquals(servant.getText().toString(), text(settings, R.id.reservationBtn));
        assertEquals(mode.equals("1") ? "0" : "1", setting(settings, R.string.stt_reservation_mode));
    }

    @Test
    public void ownerNameAndAlarmIntervalAreSavedAtOnceTheRestOnlyBySave() {
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), SETTINGS);
        // reminderDays is read first to prove that the m_dayslst4 pick is dropped when the screen
        // is left with back instead of save.
        String days = setting(settings, R.string.reminderDays);
        settings.findViewById(R.id.app_name2).performClick();
        ((EditText) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.editText)).setText("Happy Paws Pet Hotel and Day Care Centre");
        // The owner name is confirmed in a popup and stored at once in shared preferences. Only
        // the first 31 of the 40 typed characters are kept: "Happy Paws Pet Hotel and Day Ca".
        AppLauncher.clickInPopup(R.id.ok_button);
        settings.findViewById(R.id.intervalBtn).performClick();
        // The m_ref_mill3 pick is written as stopAlarmInterval "60000" without pressing save.
        AppLauncher.clickInPopup(R.id.m_ref_mill3);
        settings.findViewById(R.id.daysBtn).performClick();
        AppLauncher.clickInPopup(R.id.m_dayslst4);
        settings.onBackPressed();

        assertEquals("Happy Paws Pet Hotel and Day Ca", settings.getSharedPreferences(settings.getPackageName(), 0)
                .getString(settings.getString(R.string.smsUserName), null));
        assertEquals("60000", setting(settings, R.string.stopAlarmInterval));
        assertEquals(days, setting(settings, R.string.reminderDays));
    }

    @Test
    public void closingDaysNeedExactAlarms() {
        // With exact alarms disallowed, ticking the entire-day box is undone, and the screen
        // starts the system's ACTION_REQUEST_SCHEDULE_EXACT_ALARM page instead.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), SETTINGS);
        ((CheckBox) settings.findViewById(R.id.cbxCloseEntireDayRsrv)).setChecked(true);
        // idleFor advances the main looper by 120 ms so the delayed check runs, since a plain idle
        // runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertFalse(((CheckBox) settings.findViewById(R.id.cbxCloseEntireDayRsrv)).isChecked());
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.getAction());

        // Once exact alarms are allowed, the partial-day box stays ticked, and save stores "1" for
        // it while the refused entire-day box stays "0".
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ((CheckBox) settings.findViewById(R.id.cbxClosePartialDayRsrv)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        settings.findViewById(R.id.saveSettingsBtn).performClick();
        assertEquals("0", setting(settings, R.string.closeEntireDayReservation));
        assertEquals("1", setting(settings, R.string.closePartialDayReservation));
    }

    @Test
    public void chosenThemeComesBackToTheSettingsScreenAndTheMainGrid() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity settings = AppLauncher.openFromMenu(grid, SETTINGS);
        settings.findViewById(R.id.lookThemeBtn).performClick();
        Activity themes = AppLauncher.follow(settings);
        // The theme list is the first child of view 2131296758, and tapping its second entry puts
        // idx 5 into the result intent.
        ViewGroup list = (ViewGroup) ((ViewGroup) themes.findViewById(2131296758)).getChildAt(0);
        list.getChildAt(1).performClick();
        assertEquals(5, shadowOf(themes).getResultIntent().getIntExtra("idx", -1));

        AppLauncher.returnResult(themes, settings);
        // With the theme's result delivered, the settings screen finishes and restarts after a
        // delay, so the looper is advanced 300 ms before follow picks up the new start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(settings.isFinishing());
        Activity restarted = AppLauncher.follow(settings);
        // The restarted screen reads index 5 back through ThemeUtils and labels the theme button
        // with ui_theme_dark.
        assertEquals(5, ThemeUtils.getThemeIndex(restarted));
        assertEquals(restarted.getString(R.string.ui_theme_dark), text(restarted, R.id.lookThemeBtn));

        // The restart reused the settings intent, so the grid's request code is handed back directly.
        shadowOf(grid).callOnActivityResult(grid.getResources().getInteger(R.integer.activity_code_settings),
                shadowOf(settings).getResultCode(), null);
        // Handed the settings result under activity_code_settings, the grid finishes and starts a
        // fresh CsAppMl24Activity.
        assertTrue(grid.isFinishing());
        assertEquals(CsAppMl24Activity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupAddedInTheGroupsScreenIsListedThere() {
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), SETTINGS);
        settings.findViewById(R.id.groupsBtn).performClick();
        Activity groups = AppLauncher.follow(settings);
        // The count taken before the add is where the new row is expected, since it is appended
        // last.
        int before = ((LinearLayout) groups.findViewById(R.id.scr_items)).getChildCount();
        groups.findViewById(R.id.scr_add).performClick();
        Activity servant = AppLauncher.follow(groups);
        ((EditText) servant.findViewById(R.id.scr_prefix)).setText("B: ");
        ((EditText) servant.findViewById(R.id.scr_name)).setText("Night shift");
        servant.findViewById(R.id.scr_save).performClick();
        // Saving closes the group editor, and the groups screen is then opened again from settings
        // to see the list.
        assertTrue(servant.isFinishing());

        settings.findViewById(R.id.groupsBtn).performClick();
        groups = AppLauncher.follow(settings);
        LinearLayout items = groups.findViewById(R.id.scr_items);
        assertEquals(before + 1, items.getChildCount());
        // The prefix's trailing space is dropped when joined with the name: "B: " and "Night
        // shift" show as "B:Night shift".
        assertEquals("B:Night shift", ((Button) items.getChildAt(before)).getText().toString());
    }

    @Test
    public void publicCalendarsPageOpensInTheBrowser() {
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), SETTINGS);
        // The import button starts an ACTION_VIEW intent whose data is the publicCalendarsURL
        // string parsed as a Uri.
        settings.findViewById(R.id.btnImportPublicCal).performClick();
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.publicCalendarsURL)), view.getData());
    }
}
