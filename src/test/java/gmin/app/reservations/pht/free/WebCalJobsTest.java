/*
 * Robolectric tests of the web calendar upload. Each test starts a local WebCalServer for one
 * account and password, opens the web calendar screen from the settings, buys the plan through the
 * purchase screen and runs the upload service by hand. They then check the status text, the result
 * notification and what the server stored. @After clears the server property, stops the server and
 * sets BillingStandIn back to not paid, so no test's purchase or server carries into the next.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.pht.free.webcal.ActWebCal;
import gmin.app.reservations.pht.free.webcal.SrvcWebCal;

import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.SettingsDatabase;

import billing.BillingStandIn;

import java.util.ArrayList;

import localserver.WebCalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WebCalJobsTest {
    /**
     * Created fresh in webCalReplacement for each test and stopped in stopServer.
     */
    private WebCalServer server;

    @Before
    public void webCalReplacement() throws Exception {
        server = new WebCalServer("petsitter", "secret1");
        // Puts the local server's address in the webcal.server.url system property; stopServer
        // clears it again.
        System.setProperty("webcal.server.url", server.getUrl());
        // Grants POST_NOTIFICATIONS so the service's notifications can be posted and then read
        // back by assertResultNotification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        System.clearProperty("webcal.server.url");
        server.stop();
        BillingStandIn.setPaidForTests(false);
    }

    /** The web calendar screen, opened from the settings; the account and password typed in. */
    private static ActWebCal openWebCal(String account, String password) {
        // Uses BackupJobsTest's helper to open the settings; clicking resFilesDescTxt starts the
        // web calendar activity, which AppLauncher.follow returns.
        AppConfigActivity settings = BackupJobsTest.openSettings();
        settings.findViewById(R.id.resFilesDescTxt).performClick();
        ActWebCal webCal = (ActWebCal) AppLauncher.follow(settings);
        ((EditText) webCal.findViewById(R.id.scr_account)).setText(account);
        ((EditText) webCal.findViewById(R.id.scr_password)).setText(password);
        return webCal;
    }

    /** Runs the upload service the screen started and returns the result the screen shows. */
    private static String upload(ActWebCal webCal) throws InterruptedException {
        webCal.findViewById(R.id.scr_upload).performClick();
        // Under Robolectric the click only records the service start, so the test takes that
        // intent and builds and starts SrvcWebCal with it itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SrvcWebCal.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SrvcWebCal.class, started).create().startCommand(0, 1);
        TextView status = webCal.findViewById(R.id.scr_status);
        // Polls up to 200 times at 50 ms, about 10 s, while the status still shows the "started"
        // text, calling AppLauncher.idle between waits. If it times out, that text is returned and
        // the caller's assertEquals fails.
        for (int i = 0; i < 200 && status.getText().toString().equals(webCal.getString(R.string.scr_webcal_started)); i++) {
            Thread.sleep(50);
            AppLauncher.idle();
        }
        return status.getText().toString();
    }

    /**
     * The result notification the service posts after its broadcast reads expected; it is waited for, since a
     * refused upload first posts another notification under the same id.
     */
    private static void assertResultNotification(String expected) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String title = null;
        // Polls notification id 1 up to 100 times at 50 ms, about 5 s, until its title matches. On
        // a timeout, assertEquals reports the last title seen, or null.
        for (int i = 0; i < 100 && !expected.equals(title); i++) {
            Thread.sleep(50);
            Notification shown = shadowOf(manager).getNotification(1);
            title = shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
        }
        assertEquals(expected, title);
    }

    @Test
    public void bookingCalendarIsPublishedOnceAPlanIsBought() throws Exception {
        ActWebCal webCal = openWebCal("petsitter", "secret1");
        // Each reservation is labelled with its note, one of which holds an apostrophe.
        SettingsDatabase.updateSetting(webCal, webCal.getString(R.string.TDBS_WCAL_LBL), webCal.getString(R.string.WCAL_LBL_PROPERTY));
        ContentValues note = new ContentValues();
        note.put(webCal.getString(R.string.rs_pola_name), "Bella's stay");
        // Gives the first upcoming reservation the note "Bella's stay".
        ReservationDb.updateById(((EntryRow) ReservationDb.loadUpcoming(webCal, new DatabaseHelper(webCal)).get(0)).getId(), note, webCal, new DatabaseHelper(webCal));
        // Without a paid plan, clicking upload opens PurchaseProdAct and starts no service, which
        // the next two asserts check.
        webCal.findViewById(R.id.scr_upload).performClick();
        Activity purchase = AppLauncher.follow(webCal);
        assertTrue(purchase instanceof PurchaseProdAct);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        PurchaseJobsTest.buyPaid(purchase, "webcal.100");
        assertEquals(webCal.getString(R.string.scr_webcal_ok), upload(webCal));
        assertResultNotification(webCal.getString(R.string.C_nTx_push_Operation_Ok));
        assertNotNull(server.getScript("petsitter", webCal.getString(R.string.CG_WEB_SETTS_SCRIPT_NAME)));
        String reservations = new String(server.getScript("petsitter", webCal.getString(R.string.CG_WEB_RESERV_SCRIPT_NAME)));
        DatabaseHelper db = new DatabaseHelper(webCal);
        ArrayList upcoming = ReservationDb.loadUpcoming(webCal, db);
        // Splitting on "dur_days:" gives one more piece than there are matches, so 3 reservations
        // give 4 pieces and 3 after subtracting one.
        assertEquals(upcoming.size(), reservations.split("dur_days:").length - 1);
        // The apostrophe must arrive backslash-escaped inside the quoted label.
        assertTrue(reservations.contains("lbl:'Bella\\'s stay'"));

        // A changed reservation is published again.
        ReservationDb.deleteReservation(((EntryRow) upcoming.get(0)).getId(), webCal, db);
        // Deleting a reservation starts a service with action "GDG".
        assertEquals("GDG", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void uploadWithoutNetworkIsRetriedInAQuarterOfAnHour() throws Exception {
        ActWebCal webCal = openWebCal("petsitter", "secret1");
        PurchaseJobsTest.buyPaid(AppLauncher.start(new Intent(webCal, PurchaseProdAct.class)), "webcal.100");
        // A null active network means no connection, so the upload fails with code 3.
        shadowOf((ConnectivityManager) webCal.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long now = System.currentTimeMillis();
        assertEquals(webCal.getString(R.string.scr_webcal_failed) + " 3", upload(webCal));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) webCal.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("GDA".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // The GDA alarm must fire 15 * 60 = 900 s after now; integer division drops the
                // milliseconds between reading now and arming the alarm.
                assertEquals(15 * 60, (alarm.getTriggerAtMs() - now) / 1000);
                return;
            }
        }
        throw new AssertionError("no retry armed");
    }

    @Test
    public void wrongPasswordIsRefusedByTheServer() throws Exception {
        ActWebCal webCal = openWebCal("petsitter", "not-the-password");
        PurchaseJobsTest.buyPaid(AppLauncher.start(new Intent(webCal, PurchaseProdAct.class)), "webcal.100");
        // The server refuses the wrong password, and the screen shows code 102.
        assertEquals(webCal.getString(R.string.scr_webcal_failed) + " 102", upload(webCal));
        assertResultNotification(webCal.getString(R.string.C_nTx_push_Operation_Failed));
        // After the refusal, nothing is stored under the reservations script name.
        assertNull(server.getScript("petsitter", webCal.getString(R.string.CG_WEB_RESERV_SCRIPT_NAME)));
    }
}
