/*
 * Edits the web calendar account and password, which are kept as two rows of the settings table,
 * and starts the upload. Save writes both fields and closes the screen. Upload writes them, checks
 * the plan with ProductExpiry, and then either opens the purchase screen or shows a "started"
 * status and calls SrvcWebCal.startSync. resultReceiver is registered in onStart and unregistered
 * in onStop, so a result that arrives while the screen is stopped is not shown.
 */
package gmin.app.reservations.pht.free.webcal;

import app.ui.DatabaseHelper;
import app.ui.ProductExpiry;
import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.pht.free.PurchaseProdAct;
import gmin.app.reservations.pht.free.R;

/**
 * The web calendar's account and password. Upload saves them and starts SrvcWebCal, whose result
 * broadcast ("<package>.upst", "rc") is shown here.
 */
public class ActWebCal extends ComponentActivity {

    private final ComponentActivity activity = this;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 counts as success. Any other code, including -1 when the extra is missing, shows
            // the failure text followed by that number.
            int rc = intent.getIntExtra("rc", -1);
            ((TextView) findViewById(R.id.scr_status)).setText(rc == 0 ? getString(R.string.scr_webcal_ok)
                    : getString(R.string.scr_webcal_failed) + " " + rc);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_webcal);

        ((EditText) findViewById(R.id.scr_account)).setText(SettingsDatabase.findSetting(activity, getString(R.string.TG_SEID_Web_Account)));
        ((EditText) findViewById(R.id.scr_password)).setText(SettingsDatabase.findSetting(activity, getString(R.string.TG_SEID_Web_Password)));

        findViewById(R.id.scr_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
                // Closes only after both settings are written.
                finish();
            }
        });
        findViewById(R.id.scr_upload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The entries are saved before the plan check, so they persist even when the
                // purchase screen opens instead.
                save();
                // The service does nothing without a valid plan.
                if (!ProductExpiry.isWebcalValid(activity)) {
                    startActivity(new Intent(activity, PurchaseProdAct.class));
                    return;
                }
                ((TextView) findViewById(R.id.scr_status)).setText(R.string.scr_webcal_started);
                SrvcWebCal.startSync(activity, "GDA");
            }
        });
    }

    /** Writes both settings; the rows are created on the first save. */
    private void save() {
        // A helper is opened and closed on each call, because this activity keeps no database of
        // its own.
        DatabaseHelper database = new DatabaseHelper(getApplicationContext());
        ContentValues values = new ContentValues();
        values.put(getString(R.string.field_settings_add_param), getString(R.string.TG_SEID_Web_Account));
        values.put(getString(R.string.field_settings_add_value), ((EditText) findViewById(R.id.scr_account)).getText().toString().trim());
        database.getWritableDatabase().replace(getString(R.string.table_settings), null, values);
        // The same ContentValues is reused; putting both keys again overwrites the account's
        // parameter and value.
        values.put(getString(R.string.field_settings_add_param), getString(R.string.TG_SEID_Web_Password));
        // The password is stored untrimmed, unlike the account, so leading and trailing spaces are
        // kept.
        values.put(getString(R.string.field_settings_add_value), ((EditText) findViewById(R.id.scr_password)).getText().toString());
        database.getWritableDatabase().replace(getString(R.string.table_settings), null, values);
        database.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action is built from the package name, the same form the service's result broadcast
        // uses.
        LocalBroadcastManager.getInstance(activity).registerReceiver(resultReceiver, new IntentFilter(getPackageName() + ".upst"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
        super.onStop();
    }
}
