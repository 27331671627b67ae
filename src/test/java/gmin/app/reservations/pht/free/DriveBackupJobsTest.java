/*
 * Runs the Drive backup chain under Robolectric against a local DriveServer and checks the
 * notification it ends with, the pending-change stamp and the uploaded bytes. Before each test
 * WorkManager is replaced, the server starts, and its root URL goes into the drive.root.url system
 * property. After each test the property, the server, the paid flag and the signed-in account are
 * all reset. The chain runs on its own threads, so driveNotification polls for notification 1002
 * and then returns its title and icon as one string for comparison.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.work.WorkManager;

import app.drivebackup.BackupController;
import app.drivebackup.BackupWorkScheduler;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.TriggerSyncDb;

import billing.BillingStandIn;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import gmin.app.reservations.pht.free.ntbcp.BgWorkerDrive;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import localserver.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupJobsTest {
    /**
     * Started before each test and stopped after it; tests make it fail with failWith and read
     * what was uploaded with getContent.
     */
    private DriveServer drive;

    /**
     * WorkManager is renewed first so that work queued by an earlier test is dropped, and the
     * property is set before any test starts a backup.
     */
    @Before
    public void driveReplacement() throws Exception {
        BackupJobsTest.freshWorkManager();
        drive = new DriveServer();
        System.setProperty("drive.root.url", drive.getRootUrl());
    }

    /**
     * The paid flag and the signed-in account are static test hooks, so they would otherwise carry
     * over into the next test in the same JVM.
     */
    @After
    public void stopDrive() {
        System.clearProperty("drive.root.url");
        drive.stop();
        BillingStandIn.setPaidForTests(false);
        GoogleSignIn.setSignedInAccountForTest(null);
    }

    /**
     * Notification 1002's text and icon, once the chain has posted it. The chain runs on its own
     * threads, WorkManager's delays on real time: the test waits up to 20 s.
     */
    private static String driveNotification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // At most 200 rounds of a 100 ms real sleep, each also advancing the main looper by 500
        // ms: 200 × 100 ms gives the 20 s limit.
        for (int i = 0; i < 200 && shadowOf(manager).getNotification(1002) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // If nothing was posted within the limit this is null, and the next line throws
        // NullPointerException, which fails the test.
        Notification notification = shadowOf(manager).getNotification(1002);
        // Title, a space, then the small icon's resource id, which is why expected values join a
        // string with an R.drawable id.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.getSmallIcon().getResId();
    }

    /** Connected to the internet over Wi-Fi. */
    private static void onWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the legacy NetworkInfo (connected Wi-Fi) and the NetworkCapabilities (INTERNET) are
        // set, so a check through either API sees a usable connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    @Test
    public void changedDataIsBackedUpToDriveOnceBoughtAndSignedIn() throws Exception {
        AppConfigActivity settings = BackupJobsTest.openSettings();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CheckBox driveBackup = settings.findViewById(R.id.chkSwitchNTBCP);
        driveBackup.setChecked(true);
        // The box unchecks itself because the product is not bought yet.
        assertFalse(driveBackup.isChecked()); // not bought yet
        settings.findViewById(R.id.btnRemoveAds).performClick();
        PurchaseJobsTest.buyPaid(AppLauncher.follow(settings), "ntbcp.180");
        driveBackup.setChecked(true);
        // After the purchase, checking the box starts a sign-in activity for a result; its request
        // code must be the one the screen waits for.
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(31047, signIn.requestCode);
        GoogleSignIn.setSignedInAccountForTest(new Account("owner@example.com", "com.google"));
        // The account is set before the result arrives, so the screen finds a signed-in user when
        // it handles RESULT_OK.
        shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppLauncher.idle();
        // The preferences file is named after the package and opened with mode 0 (MODE_PRIVATE).
        assertTrue(settings.getSharedPreferences(settings.getPackageName(), 0).getBoolean("ntbcp", false));

        CsAppMl24Activity grid = AppLauncher.startApp();
        DatabaseHelper db = new DatabaseHelper(grid);
        // Deleting the first upcoming reservation goes through the app's data layer, so it sets
        // the pending-change stamp that a backup clears.
        ReservationDb.deleteReservation(((EntryRow) ReservationDb.loadUpcoming(grid, db).get(0)).getId(), grid, db);
        assertTrue(TriggerSyncDb.hasPendingChange(grid, db));
        // Leaving the app should queue the Drive backup, but the code reads its switch under a blank key.
        grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No WorkInfo under the worker's class-name tag means leaving the app queued nothing.
        assertTrue(WorkManager.getInstance(grid).getWorkInfosByTag(BgWorkerDrive.class.getName()).get().isEmpty());

        // The worker's own request, on Wi-Fi with a charged battery; WorkManager starts it 9 s later.
        onWifi(grid);
        // A sticky ACTION_BATTERY_CHANGED with level 90 of scale 100 reads as 90 % charge to
        // whatever asks for the battery state.
        grid.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        new BackupWorkScheduler().schedule(grid);
        assertEquals(grid.getString(R.string.label_close_reminder) + " " + R.drawable.ic_check_blue_24dp, driveNotification());
        // A successful upload clears the stamp.
        assertFalse(TriggerSyncDb.hasPendingChange(grid, db));
        // The first file in the files directory is taken as the backup and compared byte for byte
        // with what the server holds under the same name.
        String backup = grid.getFilesDir().list()[0];
        assertArrayEquals(Files.readAllBytes(new File(grid.getFilesDir(), backup).toPath()), drive.getContent(backup));
    }

    @Test
    public void chainStopsWithItsNotificationWithoutPurchaseOrSignIn() throws Exception {
        CsAppMl24Activity grid = AppLauncher.startApp();
        onWifi(grid);
        GoogleSignIn.setSignedInAccountForTest(new Account("owner@example.com", "com.google"));
        new BackupController(grid).startBackup();
        assertEquals(grid.getString(R.string.ellipsis) + " " + R.drawable.ic_triangle_red_24dp, driveNotification());

        PurchaseJobsTest.buyPaid(AppLauncher.start(new Intent(grid, PurchaseProdAct.class)), "ntbcp.180");
        GoogleSignIn.setSignedInAccountForTest(null);
        ((NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new BackupController(grid).startBackup();
        assertEquals("Could not sign in your Google account. " + R.drawable.ic_triangle_red_24dp, driveNotification());
        // Neither run left a backup file behind.
        assertEquals(0, grid.getFilesDir().list().length);
    }

    @Test
    public void serverErrorEndsInTheErrorNotificationWithoutStamp() throws Exception {
        CsAppMl24Activity grid = AppLauncher.startApp();
        onWifi(grid);
        PurchaseJobsTest.buyPaid(AppLauncher.start(new Intent(grid, PurchaseProdAct.class)), "ntbcp.180");
        GoogleSignIn.setSignedInAccountForTest(new Account("owner@example.com", "com.google"));
        DatabaseHelper db = new DatabaseHelper(grid);
        ReservationDb.deleteReservation(((EntryRow) ReservationDb.loadUpcoming(grid, db).get(0)).getId(), grid, db);
        drive.failWith(500);
        new BackupController(grid).startBackup();
        assertEquals("Drive bcp folder EX " + R.drawable.ic_triangle_red_24dp, driveNotification());
        assertTrue(TriggerSyncDb.hasPendingChange(grid, db));
    }
}
