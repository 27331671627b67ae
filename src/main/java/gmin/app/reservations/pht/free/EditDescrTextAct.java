/*
 * Lets the user edit two text fields of one stored record and writes them back. onCreate reads the
 * title, record id, type name and the two column names from the intent extras. onStart fills both
 * fields from the record on the first start only, and the save button stores both trimmed texts
 * under the same columns and finishes. Icon buttons append a separator line or a timestamp to the
 * texts; records are read and written only when the type equals the description string.
 */
package gmin.app.reservations.pht.free;

import app.ui.UiUtils;
import app.ui.EntryDao;
import app.ui.DatabaseHelper;
import app.ui.SlideAnimator;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.Date;

/** 
 * Activity to edit the description texts of a record.
 */
public class EditDescrTextAct extends ComponentActivity {

	/**
	 * type, column1, column2 and recordId come from the extras tn, dcn1, dcn2 and rid; the two
	 * column names are the keys both for reading and for writing.
	 */
	private String type;
	private String column1;
	private String column2;
	private long recordId;
	/**
	 * Set by the first load in onStart, so later starts keep the edited text.
	 */
	private boolean fieldsLoaded = false;
	private DatabaseHelper dbHelper;
	private SlideAnimator adHelper;
	ComponentActivity activity = this;

	private void save(View v) {
		Intent data = new Intent();
		// A record id of -1, the value when rid is missing, means there is nothing to update, so
		// the result is cancelled.
		if (recordId > -1) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(column1, ((EditText) findViewById(R.id.DescrId)).getText().toString().trim());
			contentValues.put(column2, ((EditText) findViewById(R.id.TxtId)).getText().toString().trim());
			// The record is written and RESULT_OK set only for the description type; for any other
			// type nothing is stored and no result is set here, so the caller gets the default
			// RESULT_CANCELED.
			if (this.type.equals(getResources().getString(R.string.description))) {
				EntryDao.updateRecord(recordId, contentValues, activity, dbHelper);
				setResult(RESULT_OK, data);
			}
		} else {
			setResult(RESULT_CANCELED, data);
		}
		// finish runs in every case, whether or not anything was saved.
		finish();
	}

	/**
	 * Respond to events like orientation change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the theme to the root view after a configuration change.
		UiUtils.applyTheme(activity, R.id.activityRoot); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_text_descr);
		
		UiUtils.applyTheme(activity, R.id.activityRoot);
		
		TextView tv = (TextView) findViewById(R.id.tDescrTxtName);
		tv.setText(getIntent().getStringExtra("tl"));
		// Opened here and closed in onDestroy.
		dbHelper = new DatabaseHelper(getApplicationContext());
		recordId = getIntent().getLongExtra("rid", -1);
		type = getIntent().getStringExtra("tn");
		column1 = getIntent().getStringExtra("dcn1");
		column2 = getIntent().getStringExtra("dcn2");
		ImageView iView = (ImageView) findViewById(R.id.iTxtMore);
		iView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.TxtId)).append("\n------\n");
			}
		});

		iView = (ImageView) findViewById(R.id.iDescrTime);
		iView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The timestamp uses the device's date and time formats and is appended at the end
				// of the text, not at the cursor.
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.DescrId)).append(
					" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
			}
		});

		iView = (ImageView) findViewById(R.id.iTxtTime);
		iView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.TxtId)).append(
					" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
			}
		});

		ImageButton ibSave = (ImageButton) findViewById(R.id.ibTSave);
		ibSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save(v);
			}
		});
		ImageButton ibCancel = (ImageButton) findViewById(R.id.ibTCancel);
		ibCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adHelper = new SlideAnimator();
		adHelper.setupToggle(activity);
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fields are loaded on the first start only, so unsaved edits are kept when the
		// activity comes back.
		if (recordId > -1 && !fieldsLoaded) {
			fieldsLoaded = true;
			ContentValues dbValues = null;
			if (this.type.equals(getResources().getString(R.string.description))) {
				// Only the description type reads a record; for other types the fields stay empty.
				dbValues = EntryDao.getRecord(recordId, activity, dbHelper);
			}
			// A null record leaves the fields as they are.
			if (dbValues != null) {
				((EditText) findViewById(R.id.DescrId)).setText(dbValues.getAsString(column1));
				((EditText) findViewById(R.id.TxtId)).setText(dbValues.getAsString(column2));
			}
		}
	}
}
