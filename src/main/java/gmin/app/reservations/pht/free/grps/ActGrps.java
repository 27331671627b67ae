/*
 * Shows one coloured button per group that ApptLookup.listAppointments returns, rebuilt in
 * onStart, and opens UpdateServantActivity either for the tapped group or, from the add button,
 * for a new one. Both paths go through edit, which passes the id under "servant_id", with -1
 * standing for a new group. One DatabaseHelper lives from onCreate to onDestroy and is shared by
 * every rebuild of the list.
 */
package gmin.app.reservations.pht.free.grps;

import app.ui.ApptLookup;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ThemeUtils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.UpdateServantActivity;

import java.util.ArrayList;

/**
 * The groups (servants) in their colours; a tap edits one in UpdateServantActivity, the add
 * button adds one.
 */
public class ActGrps extends ComponentActivity {

    private final ComponentActivity activity = this;
    private DatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_list);

        // Opened once here and closed in onDestroy, so each onStart can reuse it when the screen
        // comes back.
        database = new DatabaseHelper(getApplicationContext());
        findViewById(R.id.scr_add).setVisibility(View.VISIBLE);
        findViewById(R.id.scr_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // -1 is the id edit passes when there is no group yet.
                edit(-1);
            }
        });
    }

    private void edit(long id) {
        Intent intent = new Intent(activity, UpdateServantActivity.class);
        intent.putExtra("servant_id", id);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every return from the editor.
        LinearLayout list = findViewById(R.id.scr_items);
        // Without clearing, each return from the editor would append a second copy of every row.
        list.removeAllViews();
        ArrayList<EntryRow> groups = ApptLookup.listAppointments(activity, database);
        // A null result leaves the cleared list empty instead of failing in the loop.
        if (groups == null) return;
        for (final EntryRow group : groups) {
            Button row = new Button(activity);
            // The label joins two stored string values with no separator between them.
            row.setText(group.getValues().getAsString(getString(2131886704)) + group.getValues().getAsString(getString(2131886701)));
            row.setTextColor(Color.WHITE);
            // The background is the drawable ApptLookup.colorDrawable maps from the group's stored
            // integer value.
            row.setBackgroundResource(ApptLookup.colorDrawable(activity, group.getValues().getAsInteger(getString(2131886698))));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    edit(group.getId());
                }
            });
            list.addView(row);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper opened in onCreate.
        if (database != null) database.close();
        super.onDestroy();
    }
}
