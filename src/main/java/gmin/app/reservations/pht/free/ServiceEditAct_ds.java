/*
 * For an existing id, the row from ServiceQueries fills the name, price and shown fields and
 * selects the unit index whose value matches. A missing or empty row leaves the fields blank. The
 * unit button steps through the units. save checks the name, parses the price, and inserts or
 * updates the row in the table named by string resource 2131886324, then finishes with RESULT_OK.
 */
package gmin.app.reservations.pht.free;

import app.ui.DatabaseHelper;
import app.ui.ServiceQueries;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

/**
 * Edits one extra service ("id"; -1 adds one): name, charge unit, price and whether it is offered.
 * Saving returns RESULT_OK so the service list is rebuilt.
 */
public class ServiceEditAct_ds extends ComponentActivity {

    /** Charge units as ServiceSelectAct_ds reads them, with their labels. */
    private static final int[] units = {-9999, -9998, -9997, -9996};
    /**
     * unitIndex indexes both arrays, so they must keep the same length and order.
     */
    private static final int[] unitLabels = {R.string.res_status_items_reservationXdeclarable,
            R.string.res_status_items_reservationXitem_selectable, R.string.res_status_items_reservationXimportant,
            R.string.res_status_items_res};

    private final ComponentActivity activity = this;
    private DatabaseHelper database;
    private long serviceId;
    /**
     * Starts at the first unit, which a new service keeps until the button is pressed.
     */
    private int unitIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_service_edit);

        database = new DatabaseHelper(getApplicationContext());
        serviceId = getIntent().getLongExtra("id", -1);

        if (serviceId != -1) {
            ContentValues service = ServiceQueries.getServiceRow(serviceId, activity, database);
            if (service != null && service.size() > 0) {
                ((EditText) findViewById(R.id.scr_name)).setText(service.getAsString(getString(R.string.db_svs_nameForDisplay)));
                ((EditText) findViewById(R.id.scr_price)).setText("" + service.getAsDouble(getString(R.string.db_svs_sellingPrice)));
                ((CheckBox) findViewById(R.id.scr_shown)).setChecked(service.getAsInteger(getString(R.string.db_svs_visible)) != 0);
                // A stored unit that matches none of the four values keeps index 0.
                for (int i = 0; i < units.length; i++) {
                    if (units[i] == service.getAsInteger(getString(R.string.db_svs_resUnit))) unitIndex = i;
                }
            }
        }
        ((Button) findViewById(R.id.scr_unit)).setText(unitLabels[unitIndex]);

        findViewById(R.id.scr_unit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Wraps from the last unit back to the first: index 3 goes to 0.
                unitIndex = (unitIndex + 1) % units.length;
                ((Button) v).setText(unitLabels[unitIndex]);
            }
        });
        findViewById(R.id.scr_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = ((EditText) findViewById(R.id.scr_name)).getText().toString().trim();
        double price;
        try {
            // A decimal comma is read as a point.
            price = Double.parseDouble(((EditText) findViewById(R.id.scr_price)).getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            // An empty or unparsable price is saved as 0 and does not block the save; for example,
            // "12,50" is read as 12.5.
            price = 0;
        }
        // An empty name after trimming only shows a "?" toast; nothing is written and the screen
        // stays open.
        if (name.isEmpty()) {
            Toast.makeText(activity, "?", Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.db_svs_nameForDisplay), name);
        values.put(getString(R.string.db_svs_sellingPrice), price);
        values.put(getString(R.string.db_svs_resUnit), units[unitIndex]);
        values.put(getString(R.string.db_svs_visible), ((CheckBox) findViewById(R.id.scr_shown)).isChecked() ? 1 : 0);
        // -1 means a new row. Otherwise the row whose _id equals serviceId is overwritten with all
        // four columns.
        if (serviceId == -1) {
            database.getWritableDatabase().insert(getString(2131886324), null, values);
        } else {
            database.getWritableDatabase().update(getString(2131886324), values, "_id = ?", new String[] {"" + serviceId});
        }
        // RESULT_OK is set only after the write, so leaving without saving returns no OK result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (database != null) database.close();
        super.onDestroy();
    }
}
