/*
 * Adds or edits one food, medication or vaccination detail row, with the "md" extra choosing which
 * store is used and which four column names are read from string resources. onCreate reads the ids
 * from the launching intent and sets the title and column names. It then wires the buttons and
 * either fills the fields from the stored row or prefills the name from "nm". handleButtonClick
 * writes the four trimmed fields through the matching store's update or insert, or deletes after a
 * confirmation dialog, and finishes with a result. The column-name fields must be set by onCreate
 * before loadRecord or confirm use them.
 */
package gmin.app.reservations.pht.free;

import app.ui.CheckBoxDialog;
import app.ui.DatabaseHelper;
import app.ui.FoodDetailStore;
import app.ui.MedicationDetailStore;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;
import app.ui.VaccinationDetailStore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class AddEditFMVActivity extends Activity {
    /**
     * Pet and reservation ids are only carried through: confirm copies them back into the reply as
     * "pd" and "rd"; -1 means the caller did not supply one.
     */
    long petId = -1;
    long reservationId = -1;
    /**
     * -1 selects add mode, which hides the delete button and makes confirm insert instead of
     * update.
     */
    long recordId = -1;
    /**
     * A value outside 1 to 3 matches no store branch anywhere, so nothing is loaded, saved or
     * deleted.
     */
    int recordType = -1; // defines which type of entry it is; 1 food, 2 medication, 3 vaccination

    private SettingsDatabase dbOpener = null;
    private DatabaseHelper dbHelper = null;

    Activity activityContext = this;

    /**
     * Set in onCreate from string resources for the record type; these key both the values written
     * on confirm and the values read in loadRecord, so the same four names serve both directions.
     */
    String firstColumnName = null;
    String secondColumnName = null;
    String thirdColumnName = null;
    String fourthColumnName = null;

    public static int TYPE_FIRST=1; // 1 food, 2 medication, 3 vaccination
    public static int TYPE_SECOND=2;
    public static int TYPE_THIRD=3;
    
    private SlideAnimator bannerAds;
    
    /**
     * Dispatches on the clicked view's id; each branch that acts ends the activity, except delete,
     * which waits for the dialog.
     */
    private void handleButtonClick(int id){
		Intent replyIntent = new Intent();
		if (id == R.id.discardButton) { // Discard
			setResult(RESULT_CANCELED, replyIntent);
			finish();
        } else if (id == R.id.deleteButton ){ // Delete
            // Deleting needs confirmation; the callback acts only when msg.arg1 carries the ok
            // button id, and any other choice returns without touching the row.
            CheckBoxDialog.showCheckBoxDialog(findViewById(R.id.deleteButton), "", "", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if(msg.arg1 != R.id.ok_button){ return false; }

                    //delete record
                    if(recordType == TYPE_FIRST){
                        FoodDetailStore.deleteRecord(recordId, activityContext, dbHelper);
                    }else if(recordType == TYPE_SECOND){
                        MedicationDetailStore.deleteRecord(recordId, activityContext, dbHelper);
                    }else if(recordType == TYPE_THIRD){
                        VaccinationDetailStore.deleteRecord(recordId, activityContext, dbHelper);
                    }

                    // No reply intent is set here, so the caller receives null data;
                    // AddEditRelPetFoodActivity then finishes itself as well.
                    setResult(RESULT_OK);
                    finish();

                    return false;
                }
            }, false );
        } else if(id == R.id.confirmButton){

            // The four edit texts map by position to the four column names, and each value is
            // trimmed, so " Kibble " is stored as "Kibble".
            ContentValues vals = new ContentValues();
            vals.put(firstColumnName, ((EditText) findViewById(R.id.nameEditText)).getText().toString().trim());
            vals.put(secondColumnName, ((EditText) findViewById(R.id.typeEditText)).getText().toString().trim());
            vals.put(thirdColumnName, ((EditText) findViewById(R.id.amountEditText)).getText().toString().trim());
            vals.put(fourthColumnName, ((EditText) findViewById(R.id.descriptionEditText)).getText().toString().trim());
            // Stays -1 when no store branch matches, and that value is then returned as "id".
            long retVal = -1;

            if(recordId != -1){ // edit entry
                if(recordType == TYPE_FIRST){
                    FoodDetailStore.updateRecord(recordId, vals, activityContext, dbHelper);
                }else if(recordType == TYPE_SECOND){
                    MedicationDetailStore.updateRecord(recordId, vals, activityContext, dbHelper);
                }else if(recordType == TYPE_THIRD){
                    VaccinationDetailStore.updateRecord(recordId, vals, activityContext, dbHelper);
                }
                
                // The reply echoes pet and reservation ids; "id" is the edited row here and the
                // inserted row below, which AddEditRelPetFoodActivity reads to select the food.
                replyIntent.putExtra("pd", petId);
                replyIntent.putExtra("rd", reservationId);
                replyIntent.putExtra("id", recordId);
                setResult(RESULT_OK, replyIntent);
                finish();
            }else{ // add new entry
                if(recordType == TYPE_FIRST){
                    retVal = FoodDetailStore.insertRecord(vals, activityContext, dbHelper);
                }else if(recordType == TYPE_SECOND){
                    retVal = MedicationDetailStore.insertRecord(vals, activityContext, dbHelper);
                }else if(recordType == TYPE_THIRD){
                    retVal = VaccinationDetailStore.insertRecord(vals, activityContext, dbHelper);
                }

                replyIntent.putExtra("pd", petId);
                replyIntent.putExtra("rd", reservationId);
                // A failed insert comes back as -1 with RESULT_OK; AddEditRelPetFoodActivity
                // ignores an "id" of -1.
                replyIntent.putExtra("id", retVal);
                setResult(RESULT_OK, replyIntent);
                finish();
            }
            
        }
    }
    
    /**
     * Reads the row from the store for recordType and copies its four columns into the edit texts.
     */
    private void loadRecord(long id){
        ContentValues row = null;
        if(recordType == TYPE_FIRST){
            row = FoodDetailStore.getRecord(id, activityContext, dbHelper);
        }else if(recordType == TYPE_SECOND){
            row = MedicationDetailStore.getRecord(id, activityContext, dbHelper);
        }else if(recordType == TYPE_THIRD){
            row = VaccinationDetailStore.getRecord(id, activityContext, dbHelper);
        }

        // A missing row leaves the fields as the layout inflated them, and the screen stays in
        // edit mode.
        if(row == null){ // missing row
            return;
        }

        ((EditText)findViewById(R.id.nameEditText)).setText(row.getAsString(firstColumnName));
        ((EditText)findViewById(R.id.typeEditText)).setText(row.getAsString(secondColumnName));
        ((EditText)findViewById(R.id.amountEditText)).setText(row.getAsString(thirdColumnName));
        ((EditText)findViewById(R.id.descriptionEditText)).setText(row.getAsString(fourthColumnName));
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activityContext);

        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide activity title
		this.setContentView(R.layout.activity_fmv_add_edit);

        // Extras read: "pd" pet, "rd" reservation, "id" record (-1 for add), "md" record type.
        Intent iin= getIntent();
        petId = iin.getLongExtra("pd", -1);
        reservationId = iin.getLongExtra("rd", -1);
        recordId = iin.getLongExtra("id", -1);
        recordType = iin.getIntExtra("md", -1);

		// Initialize database objects
		dbOpener = new SettingsDatabase(getApplicationContext());
        // The one helper passed to every store call; it is closed in onDestroy.
        dbHelper = new DatabaseHelper(getApplicationContext());

        // Title text and the four column names come from the resources of the chosen record type.
        if(recordType == TYPE_FIRST){
            ((TextView)findViewById(R.id.titleTextView)).setText(
                    getResources().getString(R.string.food_string));
            firstColumnName = getResources().getString(R.string.food_name_column_name);
            secondColumnName = getResources().getString(R.string.food_type_column_name);
            thirdColumnName = getResources().getString(R.string.food_amount_column_name);
            fourthColumnName = getResources().getString(R.string.food_description_column_name);
        }else if(recordType == TYPE_SECOND){
            ((TextView)findViewById(R.id.titleTextView)).setText(
                    getResources().getString(R.string.medication_string));
            firstColumnName = getResources().getString(R.string.medication_name_column_name);
            secondColumnName = getResources().getString(R.string.medication_type_column_name);
            thirdColumnName = getResources().getString(R.string.medication_amount_column_name);
            fourthColumnName = getResources().getString(R.string.medication_description_column_name);
        }else if(recordType == TYPE_THIRD){
            ((TextView)findViewById(R.id.titleTextView)).setText(
                    getResources().getString(R.string.vaccination_string));
            firstColumnName = getResources().getString(R.string.vaccination_name_column_name);
            secondColumnName = getResources().getString(R.string.vaccination_type_column_name);
            thirdColumnName = getResources().getString(R.string.vaccination_amount_column_name);
            fourthColumnName = getResources().getString(R.string.vaccination_description_column_name);
        }

        ImageButton confirmButton = (ImageButton)findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleButtonClick(view.getId());
            }
        });

        ImageButton discardButton = (ImageButton)findViewById(R.id.discardButton);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleButtonClick(view.getId());
            }
        });

        // The delete button is made visible and wired only for an existing record; in add mode it
        // keeps the layout's visibility and has no listener.
        if(recordId != -1) {
            View deleteButton = findViewById(R.id.deleteButton);
            deleteButton.setVisibility(View.VISIBLE);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleButtonClick(view.getId());
                }
            });
        }

        // check for edit mode
		if(recordId != -1){ //we're in edit mode
            // In add mode only the name is prefilled, from "nm"; AddEditRelPetFoodActivity passes
            // the name the user typed there.
            loadRecord(recordId);
		}else{ //we're in add-new mode
			((EditText)findViewById(R.id.nameEditText)).setText(iin.getStringExtra("nm"));
        }

        bannerAds = new SlideAnimator();
        bannerAds.setupToggle(activityContext);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing the helper here means no store call may run after the activity is destroyed.
        dbHelper.close();
    }
    
    @Override
    protected void onStart() {
        super.onStart();

    }

}
