/*
 * Runs a reservation-grid redraw off the UI thread. The constructor stores a mode, three integer
 * arguments and the shared context. doInBackground calls ReservationGrid.drawReservations only
 * when mode is 3. onPostExecute then passes the result to onResult, an empty hook that subclasses
 * can override.
 */
package gmin.app.reservations.pht.free;

import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

class BackgroundTask extends AsyncTask<Void, Integer, Integer> {
	int mode;

	int firstArg;
	int secondArg;
	int thirdArg;
	/**
	 * These fields are static, so each new task replaces them for every instance, including a task
	 * that is already queued but not yet run.
	 */
	static DatabaseHelper dataStore;
	static SettingsDatabase syncConfig;
	static Activity activity;
	static Handler handler;
	static HashMap cache;

	public BackgroundTask(int t, Activity activity2,
			DatabaseHelper datastore, SettingsDatabase config,
			Handler handler2, HashMap cache2,
			int arg1, int arg2, int arg3) {
		this.mode = t;

		activity = activity2;
		syncConfig = config;
		dataStore = datastore;
		handler = handler2;
		cache = cache2;
		this.firstArg = arg1;
		this.secondArg = arg2;
		this.thirdArg = arg3;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (mode == 3) {
			try {
				ReservationGrid.drawReservations(activity, dataStore,
					syncConfig, handler, cache, firstArg,
					secondArg, thirdArg);
			} catch (Exception e) {
			}
		}
		// Returns 1 whatever the mode. Any exception from the draw is caught and discarded.
		return Integer.valueOf(1);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onResult(result);
	}

	protected void onResult(Integer result) {
	}
}
