/*
 * Lets the user add or edit a record that links a pet to a vaccination, including the date it was
 * given, then returns to the caller. onCreate reads the pet id ("pd") and record id ("rd"), opens
 * the database helpers, and wires the buttons and the date picker. onStart binds the
 * vaccination-name suggestions, installs a watcher that turns the typed name into vaccinationId,
 * and loads the stored record once. The side button opens a picker list or the vaccination editor,
 * and onActivityResult refreshes only the vaccination display through showVaccination. Save writes
 * the ids, the description, the notes and dateCalendar in milliseconds through
 * VaccinationRecordStore, updating when recordId is not -1 and inserting otherwise.
 */
package gmin.app.reservations.pht.free;

import app.ui.AutoCompleteHelper;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.UiUtils;
import app.ui.VaccinationDetailStore;
import app.ui.VaccinationRecordStore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AddEditRelPetVaccActivity extends Activity {

    private SlideAnimator uiHelper;

    long recordId = -1;
    long initialPetId = -1;
    private SettingsDatabase petDatabase = null;
    private DatabaseHelper dbAdapter = null;
    Activity activity = this;

    /**
     * petId takes initialPetId only when that is not -1; otherwise -1 is what gets saved.
     */
    long                            petId = -1;
    /**
     * -1 means no vaccination matched the typed name; save stores this value as it is.
     */
    long                            vaccinationId = -1;
    /**
     * Kept so that onStart can remove the old watcher before adding a new one; otherwise the
     * watchers would stack across restarts.
     */
    private TextWatcher             itemNameWatcher = null;
    /**
     * Unlike the medication screen, this guard sits in onStart around the loadRecord call, so
     * loadRecord itself always overwrites the fields.
     */
    private boolean                 recordLoaded = false;
    /**
     * Starts at the current time, so a new record saves the moment the screen opened unless the
     * picker or a loaded record changes it.
     */
    Calendar dateCalendar = Calendar.getInstance();
    AutoCompleteHelper autoCompleteHelper = new AutoCompleteHelper();
    Handler.Callback messageCallback = new Handler.Callback() {public boolean handleMessage(Message message) { return false; }};

    /**
     * Picks the action by the view id. Cancel returns RESULT_CANCELED. Save reads the notes field
     * into the age key and stores the date as epoch milliseconds.
     */
    private void handleButtonClick( final ImageButton button )
    {
        Intent intent = new Intent();
        if ( button.getId() == R.id.cancelButton ) {
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if ( button.getId() == R.id.saveButton ) {
            ContentValues values = new ContentValues();
            values.put( getResources().getString( R.string.key_rel_pet_vacc_record_pet_id ),            petId );
            values.put( getResources().getString( R.string.key_rel_pet_vacc_record_vaccination_id ),    vaccinationId );
            values.put( getResources().getString( R.string.key_rel_pet_vacc_record_description ),       ((EditText) findViewById( R.id.details )).getText().toString().trim() );
            values.put( getResources().getString( R.string.key_rel_pet_vacc_record_date ),              dateCalendar.getTimeInMillis());
            values.put( getResources().getString( R.string.key_rel_pet_vacc_record_age ),               ((EditText) findViewById( R.id.notes )).getText().toString().trim() );

            if ( recordId != -1 ) {
                VaccinationRecordStore.updateRecord(recordId, values, activity, dbAdapter);
                intent.putExtra("pd", petId );
                intent.putExtra("rd", recordId );
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // A failed insert returns without setting a result or finishing, so the user stays
                // on the screen.
                if ( VaccinationRecordStore.insertRecord(values, activity, dbAdapter) == -1 ) return;
                intent.putExtra("pd", petId );
                // On insert, recordId is still -1 here, not the new row's id.
                intent.putExtra("rd", recordId );
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Copies the stored vaccination id, date, description and notes into the fields, then shows
     * the vaccination's name and interval. The button label uses %te, which is not zero-padded, so
     * day 5 prints as "5", followed by the full month name and the year.
     */
    private void loadRecord( final long recordId )
    {
        ContentValues record = VaccinationRecordStore.getRecord(recordId, activity, dbAdapter);
        if ( record != null ) {
            vaccinationId = record.getAsLong(getResources().getString(R.string.key_rel_pet_vacc_record_vaccination_id));
            dateCalendar.setTimeInMillis( record.getAsLong( getResources().getString( R.string.key_rel_pet_vacc_record_date )));
            ((Button) findViewById(R.id.date)).setText(String.format(Locale.getDefault(), "%te %tB %tY", dateCalendar, dateCalendar, dateCalendar));
            ((EditText) findViewById( R.id.details )).setText( record.getAsString(getResources().getString( R.string.key_rel_pet_vacc_record_description ) ) );
            ((EditText) findViewById( R.id.notes )).setText( record.getAsString(getResources().getString( R.string.key_rel_pet_vacc_record_age ) ) );
            ((ImageView) findViewById(R.id.clearButton)).setImageResource( UiUtils.resolveDrawable(activity, R.attr.clear_icon) );
        }
        showVaccination();
    }

    /**
     * Looks up details for the current vaccinationId. Setting itemName fires the watcher, which
     * resolves the name back to an id.
     */
    private void showVaccination()
    {
        ContentValues detail = VaccinationDetailStore.getRecord(vaccinationId, activity, dbAdapter);
        if ( detail != null ) {
            ((AutoCompleteTextView) findViewById(R.id.itemName)).setText(detail.getAsString(getResources().getString(R.string.key_vacc_record_name)));
            ((TextView) findViewById(R.id.itemInfo)).setText( detail.getAsString(getResources().getString(R.string.key_vacc_time_interval_duration)));
        }
    }

    /**
     * Ignores any result that is not OK. An OK result with no data closes this screen too, with
     * RESULT_OK. Request 21057 (the picker list) takes "pid" outright, even -1. Any other request
     * reads "id", which fills vaccinationId only when none is chosen. Only the vaccination display
     * is refreshed here, so the user's other edits survive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        if ( data == null ) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if ( requestCode == 21057 ) {
            vaccinationId = data.getLongExtra("pid", -1);
        } else {
            long id = data.getLongExtra("id", -1);
            if (id == -1) return;
            if ( vaccinationId == -1 ) vaccinationId = id;
        }
        showVaccination();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The theme and requestWindowFeature must come before setContentView, or Android rejects
        // the feature request.
        UiUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView( R.layout.addeditpethealthvaccinationrecords );

        Intent intent = getIntent();
        initialPetId         = intent.getLongExtra("pd", -1);
        recordId       = intent.getLongExtra("rd", -1);                        // -1 adds a record, else edits it

        if ( initialPetId != -1 ) {
            petId = initialPetId;
        }

        petDatabase                 = new SettingsDatabase(getApplicationContext());       // create helper instance
        dbAdapter = new DatabaseHelper(getApplicationContext());        // create helper instance

        // With an empty name, this opens FMVListActivity under request 21057 to pick a
        // vaccination. Otherwise it opens AddEditFMVActivity for the named entry, passing the ids
        // and the trimmed name, under the maincreator request code.
        findViewById(R.id.clearButton).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                String vaccName = ((AutoCompleteTextView) findViewById(R.id.itemName)).getText().toString();
                if (vaccName == null) vaccName = "";
                if (vaccName.isEmpty()) {
                    Intent intent = new Intent( getApplicationContext(), FMVListActivity.class);
                    intent.putExtra("m", 2);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, 21057);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
                    intent.putExtra("pd", initialPetId );
                    intent.putExtra("rd", recordId );
                    intent.putExtra("id", vaccinationId);
                    intent.putExtra("md", AddEditFMVActivity.TYPE_THIRD);
                    intent.putExtra("nm", ((AutoCompleteTextView) findViewById(R.id.itemName)).getText().toString().trim());
                    startActivityForResult(intent, getResources().getInteger(R.integer.maincreator) );
                }
            }
        });

        ((ImageButton) findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonClick( (ImageButton) v );
            }
        });

        ((ImageButton) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonClick( (ImageButton) v );
            }
        });

        (( AutoCompleteTextView )findViewById( R.id.itemName )).setThreshold(1);
        // Together with the threshold of 1, suggestions show on focus and after one typed
        // character.
        autoCompleteHelper.showDropDownOnFocus((AutoCompleteTextView)findViewById( R.id.itemName ));

        ((Button) findViewById(R.id.date)).setText(String.format(Locale.getDefault(), "%te %tB %tY", dateCalendar, dateCalendar, dateCalendar));
        ((Button) findViewById(R.id.date)).setOnClickListener( new Button.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens at dateCalendar's current year, month and day, so it starts
                // from the stored or previously chosen date.
                DatePickerDialog dialog = new DatePickerDialog(v.getContext(), dateSetListener, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        uiHelper = new SlideAnimator();
        uiHelper.setupToggle( activity );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the helper that onCreate opened.
        dbAdapter.close();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapter is rebuilt on each start, so vaccinations added elsewhere appear in the
        // suggestions.
        autoCompleteHelper.bindAdapter(activity, (AutoCompleteTextView) findViewById(R.id.itemName), new String[]{getResources().getString(R.string.key_vacc_record_name)}, VaccinationDetailStore.getAllRecords(activity, dbAdapter), -1);

        if ( itemNameWatcher != null ) (( AutoCompleteTextView )findViewById( R.id.itemName )).removeTextChangedListener(itemNameWatcher);
        (( AutoCompleteTextView )findViewById( R.id.itemName )).addTextChangedListener(itemNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-reads all vaccinations and compares the trimmed text to each name
                // exactly, case included, and the first match wins. For example, " Abc" becomes
                // "Abc" and matches a name "Abc", but "ABC" does not.
                ArrayList<EntryRow> list = VaccinationDetailStore.getAllRecords(activity, dbAdapter);
                if (list == null) return;
                long itemId = -1;
                for (EntryRow entry : list) {
                    String entryName = entry.getValues().getAsString(activity.getResources().getString(R.string.key_vacc_record_name));
                    if (s.toString().trim().equals(entryName)) {
                        itemId = entry.getId();
                        break;
                    }
                }

                // Empty text shows the list icon, which opens the picker on tap. Unmatched text
                // shows a grey x, and a match shows the clear icon.
                if (itemId == -1 && s.toString().isEmpty()) {
                    ((ImageView) findViewById(R.id.clearButton)).setImageResource( UiUtils.resolveDrawable(activity, R.attr.list_icon) );       // no selection yet
                } else if ( itemId == -1 ) {
                    ((ImageView) findViewById(R.id.clearButton)).setImageResource( R.drawable.greyxcircle);
                } else {
                    ((ImageView) findViewById(R.id.clearButton)).setImageResource( UiUtils.resolveDrawable(activity, R.attr.clear_icon) );
                }

                if (itemId != -1) {
                    autoCompleteHelper.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.itemName));

                    ContentValues detail = VaccinationDetailStore.getRecord(itemId, activity, dbAdapter);
                    // A missing detail record returns before the assignment below, leaving the old
                    // vaccinationId in place.
                    if (detail == null) return;
                    ((TextView) findViewById(R.id.itemInfo)).setText( detail.getAsString(getResources().getString(R.string.key_vacc_time_interval_duration)));
                } else {
                    ((TextView) findViewById(R.id.itemInfo)).setText( "?" );
                }

                // Set to -1 when the text matches nothing, so saving after free typing stores -1.
                vaccinationId = itemId;
            }
        });

        // Loading only once stops a restart from replacing the user's unsaved edits with the
        // stored values. It runs after the watcher is attached, so the loaded name is resolved to
        // an id.
        if ( !recordLoaded ) {
            loadRecord(recordId);
            recordLoaded = true;
        }

        (( AutoCompleteTextView )findViewById( R.id.itemName )).clearFocus();

        String petName = "?";
        if ( initialPetId != -1 ) {
            ContentValues values = ItemLinkDb.getRecord(initialPetId, activity, dbAdapter);
            // If the pet record is missing, this returns early and the header text is left unset.
            if ( values == null ) return;
            petName = values.getAsString(getResources().getString(R.string.key_name));
        }
        ((TextView) findViewById(R.id.petName)).setText(petName + " : " + getResources().getString(R.string.str_vaccination_details));
    }

    /**
     * Calendar.MONTH is zero-based like monthOfYear, so the value is copied as it is. The hour is
     * fixed at 1 and the minute at 0, while seconds and milliseconds keep whatever dateCalendar
     * already held.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateCalendar.set(Calendar.YEAR, year);
            dateCalendar.set(Calendar.MONTH, monthOfYear);
            dateCalendar.set(Calendar.DATE, dayOfMonth);
            dateCalendar.set(Calendar.HOUR_OF_DAY, 1);
            dateCalendar.set(Calendar.MINUTE, 0);
            ((Button) findViewById(R.id.date)).setText(String.format(Locale.getDefault(), "%te %tB %tY", dateCalendar, dateCalendar, dateCalendar));
        }
    };
}
