/*
 * Sends or receives four record lists over a Bluetooth RFCOMM socket under one fixed service UUID.
 * Send exports the lists on the main thread, then a worker thread writes each list as an int count
 * followed by that many writeUTF strings. Receive listens on a worker thread, reads the same four
 * lists in the same order and hands them to store on the main thread through handler. store
 * empties each table and imports every record after cutting it into lines around its field tags.
 * The waiting server socket is kept in listening so a later Receive or onDestroy can close it.
 */
package gmin.app.reservations.pht.free.sync;

import app.ui.ContactStore;
import app.ui.DatabaseHelper;
import app.ui.EntryTable;
import app.ui.ItemTable;
import app.ui.ThemeUtils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Copies the reservations, the timeline entries, the contact details and the history contacts to
 * or from another device over Bluetooth, in the text format of their export and import methods.
 * Send goes to a paired device; Receive waits for one, replaces those tables here and returns
 * RESULT_OK so the settings screen restarts.
 */
public class BTmainActivity extends ComponentActivity {

    /** The service both devices use. */
    private static final UUID SERVICE = UUID.fromString("6f1b3c52-4d2a-4e0f-9a51-2c7d8e0b4a19");

    private final ComponentActivity activity = this;
    /**
     * Created on the main thread with the activity, so anything the worker threads post through it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    private DatabaseHelper database;
    private BluetoothAdapter adapter;
    /**
     * Only touched inside the synchronized listen and closeListening, because a worker thread sets
     * it and the main thread may close it.
     */
    private BluetoothServerSocket listening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_bt);

        database = new DatabaseHelper(getApplicationContext());
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            showStatus(getString(R.string.scr_bt_none));
            // Ends onCreate before the Receive button gets its listener, so only the status text
            // is left.
            return;
        }
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // The device list waits for the permission grant, and onRequestPermissionsResult then
            // shows it.
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1);
        } else {
            showDevices();
        }
        findViewById(R.id.scr_receive).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                receive();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves the device list empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showDevices();
    }

    /** One button per paired device; a tap sends the data to it. */
    private void showDevices() {
        LinearLayout list = findViewById(R.id.scr_items);
        list.removeAllViews();
        for (final BluetoothDevice device : adapter.getBondedDevices()) {
            Button button = new Button(activity);
            // A paired device without a name shows its hardware address instead.
            button.setText(device.getName() == null ? device.getAddress() : device.getName());
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    send(device);
                }
            });
            list.addView(button);
        }
    }

    private void showStatus(final String text) {
        // Posts to the main thread, so worker threads can call it.
        handler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.scr_status)).setText(text);
            }
        });
    }

    private void send(final BluetoothDevice device) {
        showStatus(getString(R.string.scr_bt_sending));
        // The export runs here, the transfer in the background.
        final ArrayList[] tables = {ReservationDb.exportToStrings(activity, database), EntryTable.exportAll(activity, database),
                ItemTable.listAsText(activity, database), ContactStore.getAll(activity, database)};
        // The lists are exported before the thread starts, so the worker only uses the socket.
        // Their order must match indexes 0 to 3 in store.
        new Thread(new Runnable() {
            public void run() {
                try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE)) {
                    try {
                        // Any running discovery is cancelled before connecting. A
                        // SecurityException from a missing permission is ignored, and the connect
                        // still runs.
                        adapter.cancelDiscovery();
                    } catch (SecurityException e) {
                    }
                    socket.connect();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    for (ArrayList table : tables) {
                        // A null list is sent as a count of 0, which the receiver reads as an
                        // empty list. A record over 65 535 encoded bytes makes writeUTF throw an
                        // IOException, which is reported as failed.
                        out.writeInt(table == null ? 0 : table.size());
                        if (table != null) for (Object record : table) out.writeUTF((String) record);
                    }
                    out.flush();
                    // Leaving the try-with-resources block then closes the socket.
                    showStatus(getString(R.string.scr_bt_done));
                } catch (IOException e) {
                    showStatus(getString(R.string.scr_bt_failed));
                }
            }
        }).start();
    }

    private void receive() {
        showStatus(getString(R.string.scr_bt_waiting));
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<ArrayList<String>> tables = new ArrayList<ArrayList<String>>();
                // Both sockets close when the block ends, so each Receive accepts only one device.
                try (BluetoothServerSocket server = listen();
                     BluetoothSocket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Reads exactly four lists, matching the count and order that send writes.
                    for (int t = 0; t < 4; t++) {
                        ArrayList<String> records = new ArrayList<String>();
                        // A count of 0 or less reads nothing for that list.
                        for (int n = in.readInt(); n > 0; n--) records.add(in.readUTF());
                        tables.add(records);
                    }
                } catch (IOException e) {
                    // Closing listening from a later Receive or from onDestroy makes accept throw
                    // and ends here. Any failure returns before store, so no table is touched.
                    showStatus(getString(R.string.scr_bt_failed));
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        // store changes the database and finishes the activity, so it runs on the
                        // main thread.
                        store(tables);
                    }
                });
            }
        }).start();
    }

    /** Opens the server socket, closing one still waiting from an earlier Receive. */
    private synchronized BluetoothServerSocket listen() throws IOException {
        // Closing the old socket makes its waiting accept throw, which ends that earlier thread.
        closeListening();
        listening = adapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), SERVICE);
        return listening;
    }

    private synchronized void closeListening() {
        if (listening == null) return;
        try {
            listening.close();
        } catch (IOException e) {
        }
        listening = null;
    }

    /** Replaces the four tables here with the received records. */
    private void store(ArrayList<ArrayList<String>> tables) {
        // Each table is emptied before its records are imported. A record whose id cannot be found
        // is skipped on its own, and the rest of the table still imports.
        ReservationDb.deleteAll(activity, database);
        for (String record : tables.get(0)) {
            try {
                ReservationDb.importFromStrings(activity, database, idAfter(record, getString(2131886333)),
                        lines(record, getString(2131886361), getString(2131886473)), false);
            } catch (NumberFormatException e) {
            }
        }
        EntryTable.deleteAll(activity, database);
        for (String record : tables.get(1)) {
            try {
                EntryTable.importEntries(activity, database, idAfter(record, getString(R.string.TXT_FILE_BEFORE_ENTRY)),
                        lines(record, getString(R.string.TXT_FILE_ENTRY_FIELD), getString(R.string.TXT_FILE_ENTRY_FIELD_SUFFIX)));
            } catch (NumberFormatException e) {
            }
        }
        ItemTable.deleteAll(activity, database);
        for (String record : tables.get(2)) {
            try {
                ItemTable.importRow(activity, database, idAfter(record, getString(R.string.xml_pad_4)),
                        lines(record, getString(R.string.xml_field_start), getString(R.string.xml_row_start)), true);
            } catch (NumberFormatException e) {
            }
        }
        ContactStore.deleteAll(activity, database);
        for (String record : tables.get(3)) {
            try {
                ContactStore.saveFromStrings(activity, database, idAfter(record, getString(R.string.TAG_SKIN_NAME_OPEN)),
                        lines(record, getString(R.string.TAG_SKIN_ID_PREFIX), getString(R.string.TAG_SKIN_ID_SUFFIX)));
            } catch (NumberFormatException e) {
            }
        }
        // RESULT_OK tells the caller that the data was replaced.
        setResult(RESULT_OK);
        finish();
    }

    /** The record id: the digits right after the first occurrence of marker that has some. */
    private static long idAfter(String record, String marker) {
        int at = record.indexOf(marker);
        // Skips occurrences of marker that are not followed by a digit, including one at the very
        // end of the record. With marker "<a>", the record "<a>x<a>42z" skips the first match and
        // returns 42.
        while (at >= 0 && !(at + marker.length() < record.length() && Character.isDigit(record.charAt(at + marker.length())))) {
            at = record.indexOf(marker, at + 1);
        }
        // A marker that is never followed by digits throws NumberFormatException, which store
        // catches to skip the record.
        if (at < 0) throw new NumberFormatException(marker);
        int start = at + marker.length(), end = start;
        while (end < record.length() && Character.isDigit(record.charAt(end))) end++;
        // A digit run too long for a long also throws NumberFormatException.
        return Long.parseLong(record.substring(start, end));
    }

    /**
     * The importers read one field per line, its value after the first '>': a line starts at each
     * field's opening tag and ends at its closing tag.
     */
    private static String[] lines(String record, String fieldStart, String fieldEnd) {
        // End tags are split off first, then start tags. With "<f>" and "</f>", the record
        // "<f>1</f><f>2</f>" becomes the lines "", "<f>1", "</f>", "<f>2" and "</f>".
        return record.replace(fieldEnd, "\n" + fieldEnd).replace(fieldStart, "\n" + fieldStart).split("\n");
    }

    @Override
    protected void onDestroy() {
        // Ends a Receive that is still waiting for a connection.
        closeListening();
        if (database != null) database.close();
        super.onDestroy();
    }
}
