/*
 * Keeps the chosen food in selectedFoodId, set from an existing link row by loadRecord, from a
 * returning screen by onActivityResult, or by the name watcher when the typed text equals a stored
 * food name. The pick button opens FMVListActivity when the name is empty, otherwise
 * AddEditFMVActivity to add or edit the typed food. onStart rebinds the autocomplete list on every
 * start, but adds the watcher and loads the link only the first time, then sets the title from the
 * pet's name. Confirm writes the pet id, food id and three trimmed fields through FoodRecordStore
 * and finishes with RESULT_OK.
 */
package gmin.app.reservations.pht.free;

import app.ui.AutoCompleteHelper;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.FoodDetailStore;
import app.ui.FoodRecordStore;
import app.ui.ItemLinkDb;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;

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

/**
 * Links a food detail row to a pet with amount, duration and note. recordId is the link row's
 * id, and -1 means a new link is inserted.
 */
public class AddEditRelPetFoodActivity extends Activity {
    long recordId = -1;
    /**
     * Read from the "pd" extra; stays -1 when absent, which leaves the title as "?".
     */
    long petId = -1;

    private SettingsDatabase dbOpener = null;
    private DatabaseHelper dbHelper = null;

    Activity activityContext = this;

    /**
     * Stays -1 when "pd" is absent, and that -1 is then written into the link row on confirm.
     */
    long parentPetId = -1;  // Stores that pet's ID for later use
    /**
     * -1 means no food matches, and confirm then refuses to save.
     */
    long selectedFoodId = -1;   // stores the id of the selected food
    boolean firstStart = true;   // onStart adds the watcher and loads the entry only once

    AutoCompleteHelper autoCompleteHelper = new AutoCompleteHelper();
    /**
     * Callback that ignores every message
     */
    Handler.Callback noOpCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    private SlideAnimator bannerAds;
    
    /**
     * Discard ends with RESULT_CANCELED; confirm builds the link values and either updates or
     * inserts.
     */
    private void handleButtonClick(ImageButton butt){
		Intent replyIntent = new Intent();
		if (butt.getId() == R.id.discardButton) { // discard
			setResult(RESULT_CANCELED, replyIntent);
			finish();
		}else if( butt.getId() == R.id.confirmButton ){ // confirm

            ContentValues vals = new ContentValues();
            // A typed name that matched no food keeps the screen open with nothing saved.
            if(selectedFoodId == -1){ return; }
            vals.put(getResources().getString(R.string.food_linker_food_pet_id_column_name), parentPetId);
            vals.put(getResources().getString(R.string.food_linker_food_food_id_column_name), selectedFoodId);
            vals.put(getResources().getString(R.string.food_linker_food_amount_column_name), ((EditText)findViewById(R.id.foodAmountEditText)).getText().toString().trim());
            vals.put(getResources().getString(R.string.food_linker_food_duration_column_name), ((EditText)findViewById(R.id.durationEditText)).getText().toString().trim());
            vals.put(getResources().getString(R.string.food_linker_food_note_column_name), ((EditText)findViewById(R.id.noteEditText)).getText().toString().trim());
            long retVal = -1;
            
            if(recordId != -1){ // edit entry
                FoodRecordStore.updateRecord(recordId, vals, activityContext, dbHelper);

                replyIntent.putExtra("pd", parentPetId);
                // "rd" carries recordId in both branches, so after an add it is still -1; the new
                // id in retVal serves only the failure check.
                replyIntent.putExtra("rd", recordId);
                setResult(RESULT_OK, replyIntent);
                finish();
                
            }else{ // add new entry
                retVal = FoodRecordStore.insertRecord(vals, activityContext, dbHelper);
                // On a failed insert the screen stays open with its fields intact.
                if(retVal == -1){ return; } // stop if the insert failed
				
                replyIntent.putExtra("pd", parentPetId);
                replyIntent.putExtra("rd", recordId);
                setResult(RESULT_OK, replyIntent);
                finish();
            }
            
        }
    }
    
    /**
     * onActivityResult passes -1 here so that the food part below reflects the newly chosen
     * selectedFoodId.
     */
    private void loadRecord(long id){
        ContentValues row = FoodRecordStore.getRecord(id, activityContext, dbHelper);
		if(row == null){ // missing row
		}else{ // row exists
            // An existing link row overrides whatever food was selected before.
            selectedFoodId = row.getAsLong(getResources().getString(R.string.food_linker_food_food_id_column_name));

            ((EditText)findViewById(R.id.foodAmountEditText)).setText(row.getAsString(getResources().getString(R.string.food_linker_food_amount_column_name)));
			((EditText)findViewById(R.id.durationEditText)).setText(row.getAsString(getResources().getString(R.string.food_linker_food_duration_column_name)));
			((EditText)findViewById(R.id.noteEditText)).setText(row.getAsString(getResources().getString(R.string.food_linker_food_note_column_name)));
            ((ImageView)findViewById(R.id.selectFoodImageView)).setImageResource(ThemeUtils.resolveDrawable(activityContext, R.attr.importantIcon));
		}

        // update the picker with the name of the selected food
        row = FoodDetailStore.getRecord(selectedFoodId, activityContext, dbHelper);
        // With no food row for selectedFoodId, for example -1, the name and type fields keep their
        // current text.
        if(row != null) {
            AutoCompleteTextView nameView = (AutoCompleteTextView)findViewById(R.id.nameEditText);
            // After onStart has added the watcher, this setText fires it, and it re-matches the
            // name; with two foods of the same name the first row listed wins.
            nameView.setText(row.getAsString(getResources().getString(R.string.food_name_column_name)));
            ((TextView)findViewById(R.id.typeEditText)).setText(row.getAsString(getResources().getString(R.string.food_type_column_name)));
        }
    }

    // receives the id of the food picked from the list or added in AddEditFMVActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child, such as discard in AddEditFMVActivity, leaves every field and the
        // selection unchanged.
        if(resultCode!= RESULT_OK){ return; }
        // AddEditFMVActivity's delete reply sets RESULT_OK with no data, which lands here and
        // closes this screen too.
        if(data == null){ // just in case
            setResult(RESULT_OK);
            finish();
            return;
        }

        long newId = -1;
        // 21057 is the request code used to open the food picker in onCreate; its id arrives as
        // "pid" and replaces the selection even when it is -1.
        if(requestCode == 21057){ // came from food picker
            newId = data.getLongExtra("pid", -1);
            selectedFoodId = newId;
        }else{  // came from add new fmv activity
            // Every other request code is treated as AddEditFMVActivity, which returns the row id
            // as "id".
            newId = data.getLongExtra("id", -1);
            if(newId == -1){ // no id returned
                return;
            }

            // if a new id was returned & no previously selected id, set selected id
            if(selectedFoodId == -1){
                // An already selected food keeps its id, so editing that food does not change the
                // selection here.
                selectedFoodId = newId;
            }
        }

        // update picker
        loadRecord(-1);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activityContext);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide activity title
		this.setContentView(R.layout.activity_relpet_food_add_edit);

        // "pd" is the pet id and "rd" the link row id, -1 for a new link.
        Intent iin= getIntent();
        petId = iin.getLongExtra("pd", -1);
        recordId = iin.getLongExtra("rd", -1);

        // extract parent pet's id from parameters
        if(petId != -1){
            parentPetId = petId;
        }

        // Initialize database objects
        dbOpener = new SettingsDatabase(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());

        findViewById(R.id.selectFoodImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nameString = ((AutoCompleteTextView)findViewById(R.id.nameEditText)).getText().toString();

                if(nameString == null){nameString = "";}
                // An empty name opens the food list for picking, and its result returns with code
                // 21057.
                if(nameString.isEmpty()){
                    // open the food list to pick one
                    Intent openPickerIntent = new Intent(getApplicationContext(), FMVListActivity.class);
                    openPickerIntent.putExtra("m", 0);
                    openPickerIntent.putExtra("ppm", true);
                    startActivityForResult(openPickerIntent, 21057);
                }else{ // add or edit the typed food
                    // selectedFoodId goes as "id", so a matched name opens that food for editing,
                    // while -1 adds a new food prefilled from "nm" with the typed name.
                    Intent addEditIntent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
                    addEditIntent.putExtra("pd", petId);
                    addEditIntent.putExtra("rd", recordId);
                    addEditIntent.putExtra("id", selectedFoodId);
                    addEditIntent.putExtra("md", AddEditFMVActivity.TYPE_FIRST);
                    addEditIntent.putExtra("nm", nameString.trim());
                    // This request code differs from 21057, so the result takes the
                    // AddEditFMVActivity branch in onActivityResult.
                    startActivityForResult(addEditIntent, getResources().getInteger(R.integer.addeditpetreslocreqcode));
                }
            }
        });

        ImageButton confirmButton = (ImageButton)findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleButtonClick((ImageButton) view);
            }
        });

        ImageButton discardButton = (ImageButton)findViewById(R.id.discardButton);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleButtonClick((ImageButton) view);
            }
        });

        // initialize autocomplete textview
        AutoCompleteTextView nameView = (AutoCompleteTextView)findViewById(R.id.nameEditText);
        // Suggestions appear only after two characters are typed.
        nameView.setThreshold(2);
        autoCompleteHelper.showDropDownOnFocus(nameView);

        bannerAds = new SlideAnimator();
        bannerAds.setupToggle(activityContext);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dbHelper.close();
    }
    
    /**
     * Runs each time the screen becomes visible, including on return from the picker or edit
     * screen, so the rebinding below picks up foods added there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // bind adapter to autocomplete textviews
        autoCompleteHelper.bindAdapter(activityContext, (AutoCompleteTextView) findViewById(R.id.nameEditText),
                new String[]{getResources().getString(R.string.food_name_column_name)}, FoodDetailStore.getAllRecords(activityContext, dbHelper), -1L);

        // update the pick button icon and the type field as the entered name changes
        if(firstStart) ((AutoCompleteTextView)findViewById(R.id.nameEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Finds the food whose stored name equals the trimmed text, case-sensitively: "
                // Kibble " matches a row named "Kibble", "kibble" does not.
                long foundId = -1;
                ArrayList<EntryRow> allFMV = FoodDetailStore.getAllRecords(activityContext, dbHelper);
                if(allFMV == null){ return; }

                // check each found fmv if it matches the entered name
                for(EntryRow row : allFMV){
                    ContentValues rowValues = row.getValues();
                    String nameString = rowValues.getAsString(activityContext.getResources().getString(R.string.food_name_column_name));

                    if(editable.toString().trim().equals(nameString)){
                        foundId = row.getId();
                        break;
                    }
                }

                //change the button display
                if(foundId == -1 && (editable.toString().isEmpty())){
                    ((ImageView)findViewById(R.id.selectFoodImageView)).setImageResource(ThemeUtils.resolveDrawable(activityContext, R.attr.selectIcon));
                }else if(foundId == -1){
                    ((ImageView)findViewById(R.id.selectFoodImageView)).setImageResource(R.drawable.arrow_left_bold_circle_green);
                }else{
                    ((ImageView)findViewById(R.id.selectFoodImageView)).setImageResource(ThemeUtils.resolveDrawable(activityContext, R.attr.importantIcon));
                }

                //set the type field
                if(foundId != -1) {
                    autoCompleteHelper.hideKeyboard(activityContext, (AutoCompleteTextView)findViewById(R.id.nameEditText));
                    ContentValues row = FoodDetailStore.getRecord(foundId, activityContext, dbHelper);
                    // If the matched row has vanished, the method returns before selectedFoodId is
                    // updated, so the previous selection stays.
                    if(row == null) { return; }
                    ((TextView)findViewById(R.id.typeEditText)).setText(row.getAsString(getResources().getString(R.string.food_type_column_name)));
                }else{
                    ((TextView)findViewById(R.id.typeEditText)).setText("?");
                }

                // Any unmatched text resets the selection to -1, so confirm will not save until a
                // stored name is entered or picked.
                selectedFoodId = foundId;
            }
        });

        // load entry details
		if(firstStart){ loadRecord(recordId); }
        // Later starts skip both the watcher and loadRecord, so fields edited before leaving for
        // another screen are not overwritten.
        firstStart = false;

        ((AutoCompleteTextView)findViewById(R.id.nameEditText)).clearFocus();

        // set title row
        ContentValues row;
        String petName = "?";
        // Without a pet id the title reads "? : " followed by the food label.
        if(petId != -1) {
            row = ItemLinkDb.getRecord(petId, activityContext, dbHelper);
            // A missing pet row returns early and leaves the title as the layout set it.
            if(row == null) { return; }
            petName = row.getAsString(getResources().getString(R.string.item_linker_pet_name_column_name));
        }
        ((TextView)findViewById(R.id.titleTextView)).setText(petName + " : " + getResources().getString(R.string.food_string));
    }

}
