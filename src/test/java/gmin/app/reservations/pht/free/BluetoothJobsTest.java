/*
 * Tests Bluetooth transfer reached from the settings screen's restore label: sending the database
 * to a paired device, receiving the same bytes back to restore a deleted row, and a failed
 * connection. A shadow adapter records the listening server socket so the test can play the other
 * device. Because the transfer does not finish within one idle, each step polls with sleeps and
 * idles the main looper until the screen's status or state changes.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.DatabaseHelper;
import app.ui.EntryRow;

import gmin.app.reservations.pht.free.sync.BTmainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothJobsTest.ListeningAdapter.class)
public class BluetoothJobsTest {

    /** Robolectric's adapter, keeping the server socket the screen listens on so the other device can connect. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Static so the test sees the socket opened by the screen; it is cleared before the
         * receive step and polled until set.
         */
        static BluetoothServerSocket listening;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Calls Robolectric's implementation and keeps the returned socket.
            return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    /** Copies what is available now. */
    private static void drain(InputStream in, OutputStream out) throws IOException {
        while (in.available() > 0) out.write(in.read());
    }

    private static String status(Activity bt) {
        // The status text is what the loops below wait on.
        return ((TextView) bt.findViewById(R.id.scr_status)).getText().toString();
    }

    /** The other device, paired, named "Front desk tablet". */
    private static BluetoothDevice pairedDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Front desk tablet");
        // The bonded set holds only this device, so it is the first row of the device list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(other));
        return other;
    }

    @Test
    public void dataSentToAnotherDeviceComesBackOnReceiveAndSettingsRestart() throws Exception {
        BluetoothDevice other = pairedDevice();
        AppConfigActivity settings = BackupJobsTest.openSettings();
        settings.findViewById(R.id.restoreLabel).performClick();
        BTmainActivity bt = (BTmainActivity) AppLauncher.follow(settings);

        // Send: tap the paired device; what it receives is kept.
        ViewGroup devices = bt.findViewById(R.id.scr_items);
        assertEquals("Front desk tablet", ((TextView) devices.getChildAt(0)).getText().toString());
        devices.getChildAt(0).performClick();
        // Bytes the screen writes to the device's socket arrive at this sink.
        InputStream sink = shadowOf(other.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Polls up to 200 times at 20 ms, 4 s in all, until the status shows scr_bt_done, draining
        // the sink each round; the drain after the loop collects what came in last.
        for (int i = 0; i < 200 && !status(bt).equals(bt.getString(R.string.scr_bt_done)); i++) {
            drain(sink, sent);
            Thread.sleep(20);
            AppLauncher.idle();
        }
        drain(sink, sent);

        DatabaseHelper db = new DatabaseHelper(bt);
        List<Object> before = BackupJobsTest.rows(bt);
        // Deleting the first upcoming reservation makes the snapshot differ from what was sent.
        ReservationDb.deleteReservation(((EntryRow) ReservationDb.loadUpcoming(bt, db).get(0)).getId(), bt, db);
        assertNotEquals(before, BackupJobsTest.rows(bt));

        // Receive: the other device connects and sends the same data back.
        ListeningAdapter.listening = null;
        bt.findViewById(R.id.scr_receive).performClick();
        // The loop does not idle the looper, so the screen opens the server socket on its own;
        // this waits up to 2 s for it.
        for (int i = 0; i < 100 && ListeningAdapter.listening == null; i++) Thread.sleep(20);
        // deviceConnected plays the incoming connection; bytes written to the feeder are what the
        // screen reads from it.
        OutputStream feeder = shadowOf(((ShadowBluetoothServerSocket) shadowOf(ListeningAdapter.listening)).deviceConnected(other)).getInputStreamFeeder();
        feeder.write(sent.toByteArray());
        feeder.flush();
        // Waits up to 4 s for the screen to finish after restoring.
        for (int i = 0; i < 200 && !bt.isFinishing(); i++) {
            Thread.sleep(20);
            AppLauncher.idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
        assertEquals(before, BackupJobsTest.rows(bt));

        // Hands RESULT_OK to settings, which then finishes and starts a screen with "rst" set to
        // 1, as after a file restore.
        AppLauncher.returnResult(bt, settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(settings.isFinishing());
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("rst", 0));
    }

    @Test
    public void failedTransferIsShownAndLeavesTheScreenOpen() throws Exception {
        BluetoothDevice other = pairedDevice();
        // The other device is out of range: its connection fails.
        BluetoothSocket socket = other.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Makes connecting to this device fail with an IOException.
        shadowOf(socket).setConnectException(new IOException("out of range"));
        socket.close();
        CsAppMl24Activity grid = AppLauncher.startApp();
        // Opened directly with ACTION_PICK instead of through settings.
        BTmainActivity bt = (BTmainActivity) AppLauncher.start(new Intent(grid, BTmainActivity.class).setAction(Intent.ACTION_PICK));
        ((ViewGroup) bt.findViewById(R.id.scr_items)).getChildAt(0).performClick();
        for (int i = 0; i < 200 && !status(bt).equals(bt.getString(R.string.scr_bt_failed)); i++) {
            Thread.sleep(20);
            AppLauncher.idle();
        }
        assertEquals(bt.getString(R.string.scr_bt_failed), status(bt));
        // The failure stays visible and the screen remains open.
        assertFalse(bt.isFinishing());
    }
}
