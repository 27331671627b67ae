/*
 * Robolectric tests of reminder alarms, the reminder tone service, the notification access prompt,
 * prefill of a caller's number and expiry broadcasts. Because the app's packages are instrumented,
 * SystemClock sets their idea of now; each test starts with it at wall-clock time, exact alarms
 * allowed and notification posting granted. remind sets a reservation's reminders through its form
 * and the app arms them when started again. nextAlarmGoesOff then moves the clock to the earliest
 * scheduled alarm, fires it and returns the notification posted under a given id.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;

import gmin.app.reservations.pht.free.rmd.AlarmAudioService;
import gmin.app.reservations.pht.free.rmd.ReminderReceiver2;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Reminders and the notifications around them. The app's own classes are instrumented here, so
 * their clock is Robolectric's, which the tests move on to a reminder's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"gmin.app.reservations.pht.free", "app.ui"})
public class ReminderJobsTest {
    // Package name of the companion app that end reminders reach; tests install it or leave it
    // out.
    private static final String COMPANION = "gmin.app.companion";

    @Before
    public void clockAtNow() {
        // Aligns the instrumented clock with the real date so reservations placed relative to
        // today lie in the future.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Reports that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The companion app, installed and allowed to send text messages. */
    private static void installCompanion() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = COMPANION;
        // The permission names and flags are parallel arrays: index 0 says SEND_SMS was requested
        // and granted.
        companion.requestedPermissions = new String[]{Manifest.permission.SEND_SMS};
        companion.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
    }

    /** Sets the reminders of tomorrow's reservation (room K0) on its form; returns its id. */
    private static long remind(CsAppMl24Activity grid, int startOption, int endOption) {
        // The first booking of room K0 on the grid.
        long id = ReservationFormJobsTest.bookingsOf(grid, "K0").get(0).getId();
        ReservationFormJobsTest.barMenu(grid, id, 2131296830);
        Activity form = AppLauncher.follow(grid);
        form.findViewById(R.id.ll_reminder_selector).performClick();
        // Each selector opens a popup; clickInPopup presses the button with the given id inside
        // it.
        AppLauncher.clickInPopup(startOption);
        // An endOption of 0 leaves the end reminder unset.
        if (endOption != 0) {
            form.findViewById(R.id.ll_end_reminder_selector).performClick();
            AppLauncher.clickInPopup(endOption);
        }
        ReservationFormJobsTest.save(form);
        return id;
    }

    /** Moves the clock to the next alarm and lets it go off; returns the notification it posted. */
    private static Notification nextAlarmGoesOff(int notificationId) {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The earliest alarm still scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Moves the instrumented clock to the trigger time before firing, so the app sees the
        // alarm as due now.
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs());
        shadowOf(alarms).fireAlarm(alarm);
        AppLauncher.idle();
        // Returns null when nothing was posted under that id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
    }

    @Test
    public void bookedReservationRemindsAtItsStartAndTheCompanionAtItsEnd() throws Exception {
        installCompanion();
        CsAppMl24Activity grid = AppLauncher.startApp();
        long id = remind(grid, R.id.button_day_07_00, R.id.button_late_11_00);
        AppLauncher.startApp(); // the reminders are armed when the app opens

        // Start reminders use id 3000 + 2 × reservation id, end reminders one more: reservation 5
        // gives 3010 and 3011.
        Notification start = nextAlarmGoesOff(3000 + 2 * (int) id);
        String text = start.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The big text starts with the customer and pet names and ends with the room.
        assertTrue(text, text.startsWith("Anna Miller Max") && text.endsWith(" K0"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Going off starts the tone service.
        assertEquals(AlarmAudioService.class.getName(), started.getComponent().getClassName());
        // Swiping the reminder away stops its tone.
        start.deleteIntent.send();
        AppLauncher.idle();
        assertEquals(AlarmAudioService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The next alarm is the end reminder: tapping it opens the companion's list.
        Notification end = nextAlarmGoesOff(3000 + 2 * (int) id + 1);
        // Its content intent targets the companion's ItemsListAct class.
        assertEquals(COMPANION + ".ItemsListAct", shadowOf(end.contentIntent).getSavedIntent().getComponent().getClassName());
        // Both reminders have gone off and nothing is left scheduled.
        assertNull(shadowOf((AlarmManager) grid.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void reminderToneRingsUntilItsIntervalEndsOrTheAppOpens() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // Every media source reports a 1000 ms duration and no preparation delay, so the player
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // startCommand(0, 1): no flags and start id 1.
        ServiceController<AlarmAudioService> tone = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);
        // While the tone rings, the alen preference is true.
        assertTrue(grid.getSharedPreferences(grid.getPackageName(), 0).getBoolean("alen", false));
        // The auto-stop interval in milliseconds, read from the settings table.
        long interval = Long.parseLong(SettingsDatabase.findSetting(grid, grid.getString(R.string.stopAlarmInterval)));
        // One millisecond short of the interval the service is still running; the last millisecond
        // makes it stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval - 1));
        assertFalse(shadowOf(tone.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(tone.get()).isStoppedBySelf());
        tone.destroy();
        // Destroying the service clears alen; the default of true makes a missing key fail as
        // well.
        assertFalse(grid.getSharedPreferences(grid.getPackageName(), 0).getBoolean("alen", true));

        AppLauncher.startApp();
        // Opening the app stops the tone service.
        assertEquals(AlarmAudioService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsAskForNotificationAccessAfterARestartWhenABookingIsImminent() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        remind(grid, R.id.button_late_11_00, 0);
        // Notifications are switched off for the app, which the settings screen then finds.
        shadowOf((NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The settings screen is started directly with the rst extra set to 1.
        Activity settings = AppLauncher.start(new Intent(grid, AppConfigActivity.class).putExtra("rst", 1));
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppLauncher.idle();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void newCustomerFormTakesTheNumberOfTheLastCaller() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // Broadcasts an incoming call in the ringing state with the caller's number.
        grid.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+41791234567"));
        AppLauncher.idle();
        Activity customers = AppLauncher.openFromMenu(grid, 2131296382);
        customers.findViewById(R.id.menu_new).performClick();
        Activity form = AppLauncher.follow(customers);
        // The new customer form's phone field comes prefilled with that number.
        assertEquals("+41791234567", ((EditText) form.findViewById(R.id.pht_create_user_edittext_phone)).getText().toString());
    }

    @Test
    public void expiredReservationReachesNoCompanionWhenItIsNotInstalled() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        long id = ReservationFormJobsTest.bookingsOf(grid, "K0").get(0).getId();
        ReservationFormJobsTest.barMenu(grid, id, 2131296834);
        AppLauncher.idle();
        // The value stored under that raw string id's column must equal the expired status
        // resource.
        assertEquals(grid.getResources().getInteger(R.integer.reservation_status_expired),
                (int) ReservationDb.getRecordValues(id, grid, new DatabaseHelper(grid)).getAsInteger(grid.getString(2131886669)));
        // No broadcast sent during the test may target the companion package, which is not
        // installed here.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.toString(), COMPANION.equals(sent.getPackage()));
        }
    }
}
