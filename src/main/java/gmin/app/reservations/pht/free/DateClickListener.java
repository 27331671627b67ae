/*
 * Handles a click on one date column button. It records the clicked year, month and day on the
 * host activity, then posts a delayed refresh that redraws the header and reloads the grid for
 * that date, using the stored database, settings and row map.
 */
package gmin.app.reservations.pht.free;

import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;

class DateClickListener implements View.OnClickListener {
    final Activity activity;
    final int year;
    final int month;
    final int day;
    final Handler handler;
    final DatabaseHelper db;
    final SettingsDatabase settings;
    final HashMap map;

    DateClickListener(Activity activity, int year, int month, int day, Handler handler, DatabaseHelper db,
            SettingsDatabase settings, HashMap map) {
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.handler = handler;
        this.db = db;
        this.settings = settings;
        this.map = map;
    }

    /**
     * Casting the activity means this listener only works inside CsAppMl24Activity; any other
     * activity throws ClassCastException here.
     */
    @Override
    public void onClick(View v) {
        ((CsAppMl24Activity) activity).setSelectedDate(year, month, day);

        // refresh the grid shortly after the click has been handled
        handler.postDelayed(new DelayedDateRefresh(this), 50L);
    }
}
