/*
 * Lets the user add or edit a record that links a pet to a medication, then returns to the caller.
 * onCreate reads the pet id ("pd") and record id ("rd") from the launching intent, opens the
 * database helpers and wires the buttons. onStart binds the medication-name suggestions, installs
 * a text watcher that turns the typed name into medicationId, and loads the stored record. The
 * side button opens either a picker list or the medication editor, and onActivityResult feeds the
 * chosen id back through loadRecord. Save writes the pet id, medicationId and three trimmed text
 * fields through MedicationRecordStore. medicationId is shared state that loadRecord, the watcher
 * and onActivityResult all write.
 */
package gmin.app.reservations.pht.free;

import app.ui.AutoCompleteHelper;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.MedicationDetailStore;
import app.ui.MedicationRecordStore;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.UiUtils;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AddEditRelPetMedActivity extends Activity {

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
     * -1 means the typed name matched no medication; save stores whatever value is here, including
     * -1.
     */
    long                            medicationId = -1;
    /**
     * Keeps the stored field values from overwriting the user's edits, because loadRecord runs on
     * every onStart and after each returned result.
     */
    private boolean recordLoaded = false;
    /**
     * Held so that onStart can detach the previous watcher first; without that, each restart would
     * add one more watcher to the same field.
     */
    private TextWatcher itemNameWatcher = null;
    AutoCompleteHelper autoCompleteHelper = new AutoCompleteHelper();
    Handler.Callback messageCallback = new Handler.Callback() {public boolean handleMessage(Message message) { return false; }};

    /**
     * Picks the action by the view id. Cancel returns RESULT_CANCELED. Save builds ContentValues
     * whose keys come from string resources, then updates or inserts depending on recordId.
     */
    private void handleButtonClick( final ImageButton button )
    {
        Intent intent = new Intent();
        if ( button.getId() == R.id.cancelButton ) {
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if ( button.getId() == R.id.saveButton ) {
            ContentValues values = new ContentValues();
            values.put(getResources().getString( R.string.key_rel_pet_med_record_pet_id ),                      petId );
            values.put(getResources().getString( R.string.key_rel_pet_med_record_medication_id ),               medicationId );
            values.put(getResources().getString( R.string.key_rel_pet_med_record_prescription ),                ((EditText) findViewById( R.id.details )).getText().toString().trim() );
            values.put(getResources().getString( R.string.key_rel_pet_med_record_description ),                 ((EditText) findViewById( R.id.description )).getText().toString().trim() );
            values.put(getResources().getString( R.string.key_rel_pet_med_record_administration_information ),  ((EditText) findViewById( R.id.notes )).getText().toString().trim() );
            if ( recordId != -1 ) {
                MedicationRecordStore.updateRecord(recordId, values, activity, dbAdapter);
                intent.putExtra("pd", petId );
                intent.putExtra("rd", recordId );
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // A failed insert returns without setting a result or finishing, so the screen
                // stays open with its input intact.
                if ( MedicationRecordStore.insertRecord(values, activity, dbAdapter) == -1 ) return;
                intent.putExtra("pd", petId );
                // On insert, recordId is still -1, so the caller receives -1 here, not the
                // new row's id.
                intent.putExtra("rd", recordId );
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Has two steps. The relation record fills the fields once only, guarded by recordLoaded. The
     * medication details are then read for the current medicationId on every call, so an id
     * changed by the watcher or by a returned result is shown. Setting itemName fires the watcher,
     * which resolves the name back to an id.
     */
    private void loadRecord( final long recordId )
    {
        ContentValues record = MedicationRecordStore.getRecord(recordId, activity, dbAdapter);
        if ( record != null && !recordLoaded ) {
            // A stored record sets the medication and the fields on the first load only.
            recordLoaded = true;
            medicationId = record.getAsLong(getResources().getString(R.string.key_rel_pet_med_record_medication_id));
            ((EditText) findViewById( R.id.details )).setText( record.getAsString(getResources().getString( R.string.key_rel_pet_med_record_prescription ) ) );
            ((EditText) findViewById( R.id.description )).setText( record.getAsString(getResources().getString( R.string.key_rel_pet_med_record_description ) ) );
            ((EditText) findViewById( R.id.notes )).setText( record.getAsString(getResources().getString( R.string.key_rel_pet_med_record_administration_information ) ) );
            ((ImageView) findViewById(R.id.clearButton)).setImageResource( UiUtils.resolveDrawable(activity, R.attr.clear_icon) );
        }
        // This uses the field medicationId, not the loaded record, so it reflects the latest
        // selection.
        ContentValues detail = MedicationDetailStore.getRecord(medicationId, activity, dbAdapter);
        if ( detail != null ) {
            ((AutoCompleteTextView) findViewById(R.id.itemName)).setText(detail.getAsString(getResources().getString(R.string.key_med_record_name)));
            ((TextView) findViewById(R.id.itemInfo)).setText( detail.getAsString(getResources().getString(R.string.key_med_record_count)));
        }
    }

    /**
     * Ignores any result that is not OK. An OK result with no data closes this screen too, with
     * RESULT_OK. For request 21057 (the picker list), the "pid" extra replaces medicationId
     * outright, even with -1. Any other request reads "id", and that id fills medicationId only
     * when none is chosen, so an existing choice is kept.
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
            medicationId = data.getLongExtra("pid", -1);
        } else {
            long id = data.getLongExtra("id", -1);
            if (id == -1) return;
            if ( medicationId == -1 ) medicationId = id;
        }
        loadRecord(recordId);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The theme and requestWindowFeature have to come before setContentView; Android rejects
        // window features that are requested after the content is set.
        UiUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView( R.layout.addeditpethealthmedicationrecords );

        Intent intent = getIntent();
        initialPetId         = intent.getLongExtra("pd", -1);
        recordId       = intent.getLongExtra("rd", -1);                        // -1 adds a record, else edits it

        if ( initialPetId != -1 ) {
            petId = initialPetId;
        }

        petDatabase                 = new SettingsDatabase(getApplicationContext());       // create helper instance
        dbAdapter = new DatabaseHelper(getApplicationContext());        // create helper instance

        // With an empty name, this opens FMVListActivity under request 21057 so the user can pick
        // a medication. Otherwise it opens AddEditFMVActivity for the named medication, passing
        // the current ids and the trimmed name, under the maincreator request code.
        findViewById(R.id.clearButton).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                String medName = ((AutoCompleteTextView) findViewById(R.id.itemName)).getText().toString();
                if (medName == null) medName = "";
                if (medName.isEmpty()) {
                    Intent intent = new Intent( getApplicationContext(), FMVListActivity.class);
                    intent.putExtra("m", 1);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, 21057);
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
                    intent.putExtra("pd", initialPetId );
                    intent.putExtra("rd", recordId );
                    intent.putExtra("id", medicationId);
                    intent.putExtra("md", AddEditFMVActivity.TYPE_SECOND);
                    intent.putExtra("nm", ((AutoCompleteTextView) findViewById(R.id.itemName)).getText().toString().trim());
                    startActivityForResult(intent, getResources().getInteger(R.integer.maincreator) );
                }
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonClick( (ImageButton) v );
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleButtonClick( (ImageButton) v );
            }
        });

        (( AutoCompleteTextView )findViewById( R.id.itemName )).setThreshold(1);
        // With a threshold of 1, suggestions appear after the first typed character.
        autoCompleteHelper.showDropDownOnFocus((AutoCompleteTextView)findViewById( R.id.itemName ));

        uiHelper = new SlideAnimator();
        uiHelper.setupToggle( activity );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the helper that onCreate opened; nothing here reopens it.
        dbAdapter.close();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapter is rebuilt on each start, so medications added on another screen appear in
        // the suggestions.
        autoCompleteHelper.bindAdapter(activity, (AutoCompleteTextView) findViewById(R.id.itemName), new String[]{getResources().getString(R.string.key_med_record_name)}, MedicationDetailStore.getAllRecords(activity, dbAdapter), -1);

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
                // Re-reads every medication on each edit and compares the trimmed text to each
                // name exactly, so case matters and the first match wins. For example, "Abc "
                // trims to "Abc" and matches a record named "Abc", while "abc" does not.
                ArrayList<EntryRow> list = MedicationDetailStore.getAllRecords(activity, dbAdapter);
                if (list == null) return;
                long itemId = -1;
                for (EntryRow entry : list) {
                    String entryName = entry.getValues().getAsString(activity.getResources().getString(R.string.key_med_record_name));
                    if (s.toString().trim().equals(entryName)) {
                        itemId = entry.getId();
                        break;
                    }
                }

                // Empty text shows the list icon, which opens the picker on tap. Text with no
                // match shows a grey x, and a match shows the clear icon.
                if (itemId == -1 && s.toString().isEmpty()) {
                    ((ImageView) findViewById(R.id.clearButton)).setImageResource( UiUtils.resolveDrawable(activity, R.attr.list_icon) );       // no selection yet
                } else if ( itemId == -1 ) {
                    ((ImageView) findViewById(R.id.clearButton)).setImageResource( R.drawable.greyxcircle);
                } else {
                    ((ImageView) findViewById(R.id.clearButton)).setImageResource( UiUtils.resolveDrawable(activity, R.attr.clear_icon) );
                }

                if (itemId != -1) {
                    autoCompleteHelper.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.itemName));

                    ContentValues detail = MedicationDetailStore.getRecord(itemId, activity, dbAdapter);
                    // If the details cannot be read, this returns before the assignment below, so
                    // medicationId keeps its previous value.
                    if (detail == null) return;
                    ((TextView) findViewById(R.id.itemInfo)).setText( detail.getAsString(getResources().getString(R.string.key_med_record_count)));
                } else {
                    ((TextView) findViewById(R.id.itemInfo)).setText( "?" );
                }

                // Reaches -1 whenever the text matches no name, so saving after free typing stores
                // -1.
                medicationId = itemId;
            }
        });

        // Runs after the watcher is attached, so the name it sets is resolved to an id by the
        // watcher.
        loadRecord(recordId);

        (( AutoCompleteTextView )findViewById( R.id.itemName )).clearFocus();

        String petName = "?";
        if ( initialPetId != -1 ) {
            ContentValues values = ItemLinkDb.getRecord(initialPetId, activity, dbAdapter);
            // If the pet record is missing, this returns early and the header text is left unset.
            if ( values == null ) return;
            petName = values.getAsString(getResources().getString(R.string.key_name));
        }
        ((TextView) findViewById(R.id.petName)).setText(petName + " : " + getResources().getString(R.string.str_medication_details));
    }
}
