/*
 * Lets the user create or edit one pet record. It fills the form from the database and keeps the
 * chosen pet type, owner and contact ids in step with three auto-complete fields. On save it
 * writes one ContentValues row through ItemLinkDb and returns the pet id, owner id and schedule id
 * to the caller. onCreate reads the intent extras and wires most buttons; onStart binds adapters,
 * adds the text watchers once and then calls loadRecord, which rebuilds the food, medication and
 * vaccination lists and starts a PetRecordsTask. Child screens and the camera report back through
 * onActivityResult, which calls loadRecord again on an OK result.
 */
package gmin.app.reservations.pht.free;

import app.ui.AutoCompleteHelper;
import app.ui.BreedStore;
import app.ui.CameraPermissionHelper;
import app.ui.CheckBoxDialog;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.EditTextPopup;
import app.ui.EntryDao;
import app.ui.EntryRow;
import app.ui.FoodDetailStore;
import app.ui.FoodRecordStore;
import app.ui.ItemLinkDb;
import app.ui.ItemPickerDialog;
import app.ui.MedicationDetailStore;
import app.ui.MedicationRecordStore;
import app.ui.NameChoicePopup;
import app.ui.OwnerRepository;
import app.ui.PetLoader;
import app.ui.RelatedRecordsLoader;
import app.ui.ServantChoicePopup;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.UiUtils;
import app.ui.VaccinationDetailStore;
import app.ui.VaccinationRecordStore;

import views.ItemSummaryRow;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen state lives in the id fields and entry lists below; views are looked up by id each time
 * they are used rather than kept in fields.
 */
public class AddEditPetActivity extends Activity
{
	/**
	 * Id of the pet being edited; -1 means a new pet. handleButtonClick replaces it with the
	 * inserted id on save, and loadRecord, the related-record buttons and the delete path all read
	 * the current value.
	 */
	long									petId = -1;
	/**
	 * Owner id from the pod extra, -1 when none; it is written to the contact details column on
	 * save and returned in pod on both save and delete.
	 */
	long									ownerId = -1;
    /**
     * Read from the si extra and handed back unchanged in every OK result.
     */
    long                                    scheduleId = -1;

   	private SettingsDatabase 				reservationDbHelper = null;
	/**
	 * Passed to every store call; created in onCreate and closed in onDestroy, so all store calls
	 * in between share it.
	 */
	private DatabaseHelper					petDbHelper = null;
	
	/**
	 * Reference to this activity for use inside anonymous classes, where this would name the inner
	 * class instead.
	 */
	Activity 	    			        hostActivity = this;
	/**
	 * EntryRow list of pet types that the pet type watcher matches typed text against; loaded in
	 * onCreate and reloaded in saveCallback after a type is saved.
	 */
	ArrayList					        petEntries = null;
	/**
	 * EntryRow list for the owner field, scoped to the selected pet type; it stays null until a
	 * pet type matches or is saved, and while it is null the owner watcher leaves selectedOwnerId
	 * at -1.
	 */
	ArrayList					        ownerEntries = null;
	/**
	 * Contacts of type 1. It is reloaded in onStart and after either contact result, so the
	 * contact watcher can match a contact that was just created or renamed.
	 */
	ArrayList					        contactEntries = null;
	
	/**
	 * Chosen pet type id, -1 for none; set by the pet type watcher, the choice popup, saveCallback
	 * or loadRecord, and save refuses to run while it is -1.
	 */
	long						        selectedPetTypeId = -1;
	/**
	 * Chosen id for the owner field, saved under the breed id column; -1 for none, and the pet
	 * type watcher resets it on every pet type change.
	 */
	long						        selectedOwnerId = -1;
	/**
	 * Chosen contact id, saved as the default vet details id; when no contact matches, -1 is saved
	 * as it is.
	 */
	long						        selectedContactId = -1;
	// onStart adds the text watchers on its first run only.
	boolean						        watchersAdded = false;
	
	private SlideAnimator photoHelper;
	LinearLayout listContainer = null;
	
	/**
	 * Content URI of the pending camera photo, set in the photo button handler together with
	 * photoPath; both are cleared once the camera returns, whatever the outcome.
	 */
	Uri photoUri;
	String photoPath;
	/**
	 * Handed to RelatedRecordsLoader.loadRecords, and hidden in onResume and onDestroy.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Empties the food, medication and vaccination lists; onStart calls it first, and loadRecord
	 * later clears and refills each list again.
	 */
	private void clearRelatedLists(){
		
		((LinearLayout)findViewById(R.id.add_edit_pet_foodlist)).removeAllViews();
		((LinearLayout)findViewById(R.id.add_edit_pet_medlist)).removeAllViews();
		((LinearLayout)findViewById(R.id.add_edit_pet_vlist)).removeAllViews();
	}
	
	/**
	 * Creates a new empty .jpg in the app's external pictures directory and records its path in
	 * photoPath. Every file already in that directory is deleted first, so at most one photo file
	 * is kept there; createTempFile then adds a unique part between the photo- prefix and the
	 * suffix.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
		File 	image,storageDir = null;
		String 	imageFileName = "photo-";
		
		storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if( true == storageDir.isDirectory() )
		{
			File[] files = storageDir.listFiles();
			
			for( File delFile : files )
			{
				delFile.delete();
			}
		}
		
		image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    // onActivityResult reads photoPath to save the picture, so it has to be set before the
	    // camera is started.
	    photoPath = image.getAbsolutePath();
	    
	    return image;
	}

	/**
	 * Created with no looper argument while the activity is being constructed on the main thread,
	 * so runnables posted to it from PetRecordsTask run on the main thread.
	 */
	final Handler uiHandler = new Handler();
	/**
	 * Background job started at the end of every loadRecord call. It shows the records container,
	 * loads the pet's records into add_edit_pet_recordslist through RelatedRecordsLoader, then
	 * hides the container again. Both visibility changes are posted to uiHandler because
	 * doInBackground runs off the main thread.
	 */
	class PetRecordsTask extends AsyncTask<Void, Void, Integer> 
	{
		String  	petName;
		long  		petId;
		
		/**
		 * Captures the name and id when the task is created, so later edits to the name field do
		 * not reach a task that is already running.
		 */
		public PetRecordsTask( String petName, long petId ){
			this.petName = petName;
			this.petId = petId;
		}
		
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			uiHandler.post(new Runnable() {

				@Override
				public void run()
				{
					hostActivity.findViewById(R.id.add_edit_pet_petrecordscontainer).setVisibility(View.VISIBLE);
				}
			});
			
			// The loader gets uiHandler and progressDialog along with the target list, and the 0
			// returned below is not read anywhere in this class.
			RelatedRecordsLoader relRecLoader = new RelatedRecordsLoader(hostActivity,petDbHelper);
			relRecLoader.loadRecords(uiHandler,progressDialog,(LinearLayout)findViewById(R.id.add_edit_pet_recordslist),petId,petName);
			// Posted after loadRecords returns; both posts go into the same queue, so the show
			// always runs before the hide.
			uiHandler.post(new Runnable() {

				@Override
				public void run()
				{
					hostActivity.findViewById(R.id.add_edit_pet_petrecordscontainer).setVisibility(View.GONE);
				}
			});
			return 0;
		}

	}

	
	/**
	 * Removes from the list the first ItemSummaryRow whose rowId equals recId and leaves all other
	 * children alone. The loop stops right after the removal because removeViewAt shifts later
	 * children down; loadRecord creates one row per record id, so one match is expected.
	 */
	private void removeRelatedRecord( LinearLayout linearLayout, long recId ){
		
		for( int rc = 0; rc < linearLayout.getChildCount(); rc++ )
		{
			if( linearLayout.getChildAt(rc) instanceof ItemSummaryRow )
			{
				if( ((ItemSummaryRow)linearLayout.getChildAt(rc)).rowId == recId )
				{
					linearLayout.removeViewAt(rc);
					break;
				}
			}
		}
	}
	
	/**
	 * Handles picks from the ItemPickerDialog of each related row. Only the edit and delete ids
	 * are handled, and anything else returns false. arg2 selects the kind, matching the 1, 2 and 3
	 * that loadRecord passes for food, medication and vaccination rows, and obj holds the record
	 * id. Edit opens the matching child screen with pd and rd; delete asks for confirmation first.
	 */
	Handler.Callback relatedRecordCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Other menu ids are rejected before the cast below, so obj is only read as a long for
			// these two actions.
			if(( msg.arg1 != R.id.pht_menu_popup_edit ) && ( msg.arg1 != R.id.pht_toolbar_button_delete )) return false;
			
			final long recId = (long)msg.obj; 
			
			if( 1 == msg.arg2 )	// Food
			{
				if( msg.arg1 == R.id.pht_menu_popup_edit )
				{
					// The edited record comes back under the relfood request code, and on an OK
					// result onActivityResult reloads the screen through loadRecord.
					Intent intent = new Intent(getApplicationContext(),AddEditRelPetFoodActivity.class );
					intent.putExtra( "pd", petId );
					intent.putExtra( "rd", recId );
					startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_relfood ) );
				}
				else
				{
					// Deletion runs only when the confirm dialog reports ok_button in arg1. The
					// record is deleted from the store first and then its row is removed from the
					// food list, so the screen updates without a full reload.
					CheckBoxDialog.showCheckBoxDialog( findViewById(R.id.add_edit_pet_optionsbutton), "?", "", new Handler.Callback()
					{
						@Override public boolean handleMessage(Message msg)
						{
							if( R.id.ok_button != msg.arg1 ) return false;
							
							FoodRecordStore.delete( recId, hostActivity, petDbHelper );
							
							removeRelatedRecord( (LinearLayout)hostActivity.findViewById(R.id.add_edit_pet_foodlist), recId );
							return false;
						}
					}, false );
				}
			}
			else if( 2 == msg.arg2 ) // Medication
			{
				if( msg.arg1 == R.id.pht_menu_popup_edit )
				{
					Intent intent = new Intent(getApplicationContext(),AddEditRelPetMedActivity.class );
					intent.putExtra( "pd", petId );
					intent.putExtra( "rd", recId );
					startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_relmedication ) );
				}
				else
				{
					// Same confirm, delete and remove sequence as the food branch, against the
					// medication store and list.
					CheckBoxDialog.showCheckBoxDialog( findViewById(R.id.add_edit_pet_optionsbutton), "?", "", new Handler.Callback()
					{
						@Override public boolean handleMessage(Message msg)
						{
							if( R.id.ok_button != msg.arg1 ) return false;
							
							MedicationRecordStore.delete( recId, hostActivity, petDbHelper );
							
							removeRelatedRecord( (LinearLayout)hostActivity.findViewById(R.id.add_edit_pet_medlist), recId );
							return false;
						}
					}, false );
				}
			}
			else if( 3 == msg.arg2 )	// vaccination
			{
				if( msg.arg1 == R.id.pht_menu_popup_edit )
				{
					Intent intent = new Intent(getApplicationContext(),AddEditRelPetVaccActivity.class );
					intent.putExtra( "pd", petId );
					intent.putExtra( "rd", recId );
					startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_relvaccination ) );
				}
				else
				{
					// Same sequence for vaccination records and the vaccination list.
					CheckBoxDialog.showCheckBoxDialog( findViewById(R.id.add_edit_pet_optionsbutton), "?", "", new Handler.Callback()
					{
						@Override public boolean handleMessage(Message msg)
						{
							if( R.id.ok_button != msg.arg1 ) return false;
							
							VaccinationRecordStore.delete( recId, hostActivity, petDbHelper );
							
							removeRelatedRecord( (LinearLayout)hostActivity.findViewById(R.id.add_edit_pet_vlist), recId );
							return false;
						}
					}, false );
				}
			}
			
			// Also reached for any arg2 other than 1 to 3, so an unknown kind is still reported as
			// handled.
			return true;
		}
	};

	/**
	 * Receives the text from EditTextPopup when arg2 carries its done id. arg1 1 means the pet
	 * type field and 2 the owner field, matching the numbers the two edit buttons pass. An
	 * existing id is updated and a missing one is inserted. The entry list is then reloaded and
	 * rebound, so the text set afterwards is matched by the watchers.
	 */
	Handler.Callback saveCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if( R.id.editPopUpDone != msg.arg2 ) return false;
			
			String 		value = (String)msg.obj; 
			ContentValues values = new ContentValues();
			
			if( 1 == msg.arg1 )
			{
				// A pet type stores only its trimmed text.
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_pettype ), value.trim() );
				if( selectedPetTypeId > -1 )
				{
					OwnerRepository.update( selectedPetTypeId , values, hostActivity, petDbHelper );
					
				}
				else
				{
					// A newly inserted pet type has no owners yet, so the owner field is emptied
					// and its id reset; the edit button stays enabled so an owner can be typed and
					// saved straight away.
					selectedPetTypeId = OwnerRepository.insert( values, hostActivity, petDbHelper );
					((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setAdapter(null);
					((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setText("");
					((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setEnabled(true);
					selectedOwnerId = -1;
				}
				
				// Reloading before setText matters: the pet type watcher matches the text against
				// petEntries, so the new entry must be in the list for selectedPetTypeId to keep
				// its value. The watcher also empties the owner field and rebinds the owner list
				// for the matched type.
				petEntries = OwnerRepository.getAll( hostActivity, petDbHelper );
				autoCompleteHelper.bindAdapter( hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype),
						new String[]{getResources().getString( R.string.database_contacts_listedpets_column_pettype )}, petEntries, -1 );
				((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype)).setText(value.trim());
				((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setEnabled(true);
			}
			else if( 2 == msg.arg1 )
			{
				// Owner entries are saved under the current pet type id; the pet type watcher
				// disables the owner edit button while no type matches.
				values.put( getResources().getString( R.string.database_contacts_breeds_column_pettypeid ), selectedPetTypeId );
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_owner ), value.trim() );
				if( selectedOwnerId > -1 )
				{
					BreedStore.update( selectedOwnerId, values, hostActivity, petDbHelper );
				}
				else
				{
					selectedOwnerId = BreedStore.insert( values, hostActivity, petDbHelper );
				}
				
				// Reloaded for the current pet type before setText, so the owner watcher finds the
				// saved entry and keeps selectedOwnerId. The text here is not trimmed, but the
				// watcher trims before comparing, so a trailing space still matches.
				ownerEntries = BreedStore.getByPetType(selectedPetTypeId, hostActivity, petDbHelper );
				autoCompleteHelper.bindAdapter( hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner),
						new String[]{getResources().getString( R.string.database_contacts_listedpets_column_owner )}, ownerEntries, -1 );
				((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setText(value);
			}
			
			// Returns false in every case.
			return false;
		}
	};

	/**
	 * Runs when the delete confirm dialog closes, and only ok_button deletes. The pet row is
	 * removed through ItemLinkDb, and the caller gets RESULT_OK with pd set to -1, which marks a
	 * delete rather than a save, plus the owner and schedule ids.
	 */
	Handler.Callback deleteCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if( R.id.ok_button != msg.arg1 ) return false;
			
			ItemLinkDb.delete( petId, hostActivity, petDbHelper );

			Intent intent = new Intent();
			intent.putExtra( "pd", -1L );					// Tell caller that the pet has been deleted
			intent.putExtra( "pod", ownerId );				// Tell caller who the owner was
            intent.putExtra( "si", scheduleId );			// pass schedule id, if relevant
			setResult(RESULT_OK,intent);
			finish();					
			return false;
		}
	};

	/**
	 * Cancel finishes with RESULT_CANCELED and an empty intent. Save checks the name, then the pet
	 * type, then the owner, and reports only the first missing one. A valid form is written as one
	 * row: updated when petId is set, otherwise inserted, after which EntryDao and the three
	 * related stores are set up for the new id. The result carries pd, pod and si.
	 */
	private void handleButtonClick( int buttonId )
	{
		boolean	performSave = true;
		Intent intent = new Intent();
		
		if( buttonId == R.id.add_edit_pet_cancelbutton )
		{
			setResult(RESULT_CANCELED, intent );
			finish();
		}
		else if( buttonId == R.id.add_edit_pet_savebutton )
		{
			// check data valid
			
			String test = ((EditText)findViewById(R.id.add_edit_pet_name)).getText().toString();
			if( null == test ) test = "";
			if( test.isEmpty() )
			{
				performSave = false;
				// Each colon in the question text becomes a space and an exclamation mark, so a
				// prompt ending in a colon ends in " !" instead.
				UiUtils.showMessage( hostActivity, getString( R.string.question_name_missing ).replace( ":", " !" ) );
			}
			else if( -1 == selectedPetTypeId )
			{
				performSave = false;
				UiUtils.showMessage( hostActivity, getString( R.string.question_pettype_missing ).replace( ":", " !" ) );
			}
			else if( -1== selectedOwnerId )
			{
				performSave = false;
				UiUtils.showMessage( hostActivity, getString( R.string.question_owner_missing ).replace( ":", " !" ) );
			}
			
			if( true == performSave )
			{
				ContentValues values = new ContentValues();
				
				// add record
				values.clear();
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_petname ), ((EditText)findViewById(R.id.add_edit_pet_name)).getText().toString().trim() );
				// The owner id from the intent is stored here, not any field on screen; for a pet
				// opened without a pod extra it is -1.
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_contactdetailsid ), ownerId );
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_defaultvetdetailsid ), selectedContactId );
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_pettypeid ), selectedPetTypeId );
				// The owner field's id goes into the breed id column.
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_breedid ), selectedOwnerId );
				
				// Year of birth and gender are saved from the button captions. Whatever a button
				// shows is stored, including the ... gender caption set after a new year choice,
				// and an empty caption is stored as an empty string.
				test = ((Button)findViewById(R.id.add_edit_pet_yearofbirthbutton)).getText().toString();
				if( null == test ) test = "";
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_yearofbirth ), test.trim() );
				test = ((Button)findViewById(R.id.add_edit_pet_genderbutton)).getText().toString();
				if( null == test ) test = "";
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_gender ), test.trim() );
				
				test = ((EditText)findViewById(R.id.add_edit_pet_notes)).getText().toString();
				if( null == test ) test = "";
				values.put( getResources().getString( R.string.database_contacts_listedpets_column_notes ), test.trim() );
				
				if( petId != -1 )
				{
					ItemLinkDb.update( petId, values, hostActivity, petDbHelper );
				}
				else
				{
					// The new id replaces petId, so the result and any later loadRecord call use
					// it.
					petId = ItemLinkDb.insert( values, hostActivity, petDbHelper );
					
					// These setup calls run only for a new pet, right after its insert.
					EntryDao.addForPet( petId, hostActivity, petDbHelper );
					
					// initialize empty lists
					FoodRecordStore.initForPet(petId, hostActivity, petDbHelper );
					MedicationRecordStore.initForPet(petId, hostActivity, petDbHelper );
					VaccinationRecordStore.initForPet(petId, hostActivity, petDbHelper );
				}
				intent.putExtra( "pd", petId );					// Tell caller who the pet was - everything went well
				intent.putExtra( "pod", ownerId );				// Tell caller who the owner was - everything went well
                intent.putExtra( "si", scheduleId );			// pass schedule id, if relevant
				setResult(RESULT_OK,intent);
				finish();
			}
		}
		
		
	}

	/**
	 * Any non-OK result clears the pending photo state and returns without reloading. For an OK
	 * result the branch for the request code runs, then loadRecord refreshes the screen. The
	 * custodian check is a separate if, so it is tested after the other branches as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if( resultCode != RESULT_OK )
		{
			photoPath = null;
			photoUri = null;
			return;
		}

		// Camera result: RelatedRecordsLoader saves the file at photoPath for petId. Errors are
		// printed and shown as a message rather than leaving the screen.
		if( requestCode == getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_dummywithphoto ) )
			{
			try
			{
				RelatedRecordsLoader relRecLoader = new RelatedRecordsLoader(hostActivity,petDbHelper);
				
				relRecLoader.savePhoto(hostActivity, petId,photoPath);
			}
			catch( Exception e )
			{
				e.printStackTrace();
				UiUtils.showMessage( hostActivity, e.toString() );
			}
			
	    	// Revokes the grants made for each camera app in the photo button handler. Any
	    	// failure while saving is reported, and the photo state is cleared either way.
	    	if( null != photoUri )
	    		getApplicationContext().revokeUriPermission( photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION  );
			
			photoPath = null;
			photoUri = null;
		}
		else if( requestCode == 21091 )
		{
			// For this request code the records list is reloaded with an empty pet name, and any
			// exception from the reload is dropped.
			try
			{
				RelatedRecordsLoader relRecLoader = new RelatedRecordsLoader(hostActivity,petDbHelper);
				
				relRecLoader.loadRecords(uiHandler, progressDialog,(LinearLayout)findViewById(R.id.add_edit_pet_recordslist),petId,"" );
			}
			catch( Exception e ){}			
		}
		else if( requestCode == getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_newcontact ) )
		{
			// contact selected
			selectedContactId = data.getLongExtra( "pi", -1 );			
			// Person screen result: pi holds the contact id, and the contact list is reloaded so
			// the contact watcher can match a contact that was just created or renamed.
			contactEntries = ContactRepository.getByType( 1, hostActivity, petDbHelper );
		}

		// Custodian chooser result; it returns early and skips loadRecord when data has no pid or
		// pid is -1.
		if( requestCode == hostActivity.getResources().getInteger( R.integer.reservation_master_activity_request_add_edit_pet_choosecustodian ) )
		{
			if( null == data || !data.hasExtra( "pid" ) ) return;
			if( -1 == data.getLongExtra( "pid", -1 ) ) return;
			
			// contact selected
			selectedContactId = data.getLongExtra( "pid", -1 );			
			contactEntries = ContactRepository.getByType( 1, hostActivity, petDbHelper );
		}
		
		// Name and notes typed by the user survive this reload because loadRecord fills them only
		// when empty. Year, gender and the three auto-complete fields are set again from the
		// stored and selected values.
		loadRecord( petId );
	}
	
	/**
	 * Wires the three add buttons to open the related child screens with rd -1 for a new record
	 * and pd set to the current petId, which is still -1 for a pet that has not been saved.
	 */
	private void wireRelatedButtons(){
		
		findViewById(R.id.add_edit_pet_addfoodbutton).setClickable(true);
		findViewById(R.id.add_edit_pet_addfoodbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cutButton){
				
				Intent intent = new Intent(getApplicationContext(),AddEditRelPetFoodActivity.class );
				intent.putExtra( "pd", petId );
				intent.putExtra( "rd", -1 );
				startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_relfood ) );
			}
		});
		
		findViewById(R.id.add_edit_pet_addmedicationbutton).setClickable(true);
		findViewById(R.id.add_edit_pet_addmedicationbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cutButton){
				
				Intent intent = new Intent(getApplicationContext(),AddEditRelPetMedActivity.class );
				intent.putExtra( "pd", petId );
				intent.putExtra( "rd", -1 );
				startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_relmedication ) );
			}
		});
		
		findViewById(R.id.add_edit_pet_addvaccinationbutton).setClickable(true);
		findViewById(R.id.add_edit_pet_addvaccinationbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cutButton){
				
				Intent intent = new Intent(getApplicationContext(),AddEditRelPetVaccActivity.class );
				intent.putExtra( "pd", petId );
				intent.putExtra( "rd", -1 );
				startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_relvaccination ) );
			}
		});
		
	}
	
	/**
	 * Shows the pet with id recId and rebuilds its related lists. Ids are filled from the stored
	 * row only while they are still -1, so choices made on screen win over the database. Pet type,
	 * owner field and contact are then looked up by the selected ids. Each list is cleared and
	 * refilled with one ItemSummaryRow per record that has details, and a PetRecordsTask is
	 * started. When ItemLinkDb.get returns null, only the id lookups and the list rebuild run.
	 */
	private void loadRecord( long recId ){
		
		ContentValues values;

		// Display fields here	
		if( null != ( values = ItemLinkDb.get( recId, hostActivity, petDbHelper ) ) )
		{
			if( selectedPetTypeId == -1 )
				selectedPetTypeId = values.getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_pettypeid ) );
			if( selectedOwnerId == -1 )
				selectedOwnerId = values.getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_breedid ) );
			if( selectedContactId == -1 )
				selectedContactId = values.getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_defaultvetdetailsid ) );
		
			// Get the owner object for display
			
			ContentValues ownObj = ContactRepository.get( values.getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_contactdetailsid ) ), hostActivity, petDbHelper );
			// For an existing row the owner label is set from the pet's stored contact, which
			// overwrites the label onStart wrote just before calling loadRecord.
			if( null != ownObj )
				((TextView)findViewById(R.id.add_edit_pet_owner_constant)).setText(ownObj.getAsString( hostActivity.getResources().getString( R.string.database_contacts_column_contacttitle ) ) + " " + ownObj.getAsString( hostActivity.getResources().getString( R.string.database_contacts_column_contactlastname ) ) );
		}
		// These lookups run even when an id is -1; a null result leaves its field as it was.
		ContentValues petTypeObj = OwnerRepository.get( selectedPetTypeId , hostActivity, petDbHelper );
		ContentValues ownObj = BreedStore.get( selectedOwnerId , hostActivity, petDbHelper );
		ContentValues contactObj = ContactRepository.get( selectedContactId, hostActivity, petDbHelper );
		
		if( null != values )
		{
			if( ((EditText)findViewById(R.id.add_edit_pet_name)).getText().toString().length() == 0 )		// Only do this if the user has not overtyped this value manually
				((EditText)findViewById(R.id.add_edit_pet_name)).setText( values.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_petname ) ) );
			((Button)findViewById(R.id.add_edit_pet_yearofbirthbutton)).setText( values.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_yearofbirth ) ) );
			((Button)findViewById(R.id.add_edit_pet_genderbutton)).setText( values.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_gender ) ) );
			if( ((EditText)findViewById(R.id.add_edit_pet_notes)).getText().toString().length() == 0 )		// Only do this if the user has not overtyped this value manually
				((EditText)findViewById(R.id.add_edit_pet_notes)).setText( values.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_notes ) ) );
		}

		// Setting the pet type text fires the pet type watcher, which empties the owner text,
		// resets selectedOwnerId and rebinds the owner list for the matched type. The owner
		// setText that follows fires the owner watcher, which finds the entry again and restores
		// selectedOwnerId. The owner row was already fetched above, so its text is still
		// available.
		if( null != petTypeObj )
			((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype)).setText( petTypeObj.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_pettype ) ) );

		if( null != ownObj )
			((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setText( ownObj.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_owner ) ) );

		// The contact text is built as title, space, last name, the same form the contact watcher
		// compares against, so the watcher selects the same contact id again.
		if( null != contactObj )
			((AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact)).setText( contactObj.getAsString( getResources().getString( R.string.database_contacts_column_contacttitle ) ) + " " + contactObj.getAsString( getResources().getString( R.string.database_contacts_column_contactlastname ) )  );
		
		// Related records
		

		LinearLayout categoryListFood = (LinearLayout)findViewById(R.id.add_edit_pet_foodlist);
		LinearLayout categoryListMed = (LinearLayout)findViewById(R.id.add_edit_pet_medlist);
		LinearLayout categoryListVacc = (LinearLayout) findViewById(R.id.add_edit_pet_vlist);
		ArrayList recList;
		int colorWork, counter = 0;
		
		categoryListFood.removeAllViews();
		TableLayout.LayoutParams summRowParams;
		// These margins are plain pixel counts (12 left, 3 right, 5 top and bottom), unlike the
		// dimension resources used inside each row.
		LinearLayout.LayoutParams rowStyle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rowStyle.leftMargin = 12;
		rowStyle.rightMargin = 3;
		rowStyle.topMargin = 5;
		rowStyle.bottomMargin = 5;
		
		// Each food record becomes an ItemSummaryRow that carries the record id, which
		// removeRelatedRecord later matches. The detail row is looked up through the foodpath
		// value; when it is missing, no view is added but counter still advances.
		if( null != ( recList = FoodRecordStore.getForPet( recId, hostActivity, petDbHelper ) ))
		for( final EntryRow payValues : (ArrayList<EntryRow>)recList )
		{
			// A new params object per record, shared by the five table rows of that record.
			summRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			
			summRowParams.setMargins(0,getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ),0,getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ));	
			
			ItemSummaryRow btnRel = new ItemSummaryRow( hostActivity, payValues.getId() );

			btnRel.setColumnShrinkable(1, true);
			
			btnRel.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ));
			
			// Packed ARGB with an alpha byte of 0x1A, so the grey background is mostly
			// transparent.
			colorWork = 0x1A888888;
			btnRel.setBackgroundColor( colorWork );
			btnRel.setOrientation( LinearLayout.VERTICAL );
			// counter counts records, not rows shown, so the description follows the record's
			// position: if the second of three records has no details, the rows shown are fli_0
			// and fli_2.
			btnRel.setContentDescription( "fli_" + counter );
			btnRel.setClickable( true );
			// Tapping a row opens ItemPickerDialog with kind 1 and a title made from the current
			// pet name and the food label; the chosen action comes back to relatedRecordCallback.
			btnRel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button)
				{
					ItemPickerDialog.show(hostActivity, payValues.getId(), 1, button, ((EditText)hostActivity.findViewById(R.id.add_edit_pet_name)).getText().toString().trim() + " / "   + getResources().getString( R.string.food ), relatedRecordCallback );
				}
			});
			
			ContentValues ctRel = FoodDetailStore.get( payValues.getValues().getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_foodpath ) ), hostActivity, petDbHelper );
			if( null != ctRel )
			{
				final TextView labelWorkName = new TextView(hostActivity);
				final TextView valueWorkName = new TextView(hostActivity);
				final TextView labelWorkDetails = new TextView(hostActivity);
				final TextView valueWorkDetails = new TextView(hostActivity);
				final TextView labelWorkStore = new TextView(hostActivity);
				final TextView valueWorkStore = new TextView(hostActivity);
				final TextView labelWorkFrequency = new TextView(hostActivity);
				final TextView valueWorkFrequency = new TextView(hostActivity);
				final TextView labelWorkNotes = new TextView(hostActivity);
				final TextView valueWorkNotes = new TextView(hostActivity);
				
				labelWorkName.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkName.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummarySpecialLabelColor));
				valueWorkName.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkName.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkDetails.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkDetails.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkDetails.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkDetails.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkStore.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkStore.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkStore.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkStore.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkFrequency.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkFrequency.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkFrequency.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkFrequency.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkNotes.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkNotes.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkNotes.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkNotes.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				// The name comes from the detail row and is shown in bold, as are the details;
				// store, frequency and notes come from the pet's own record.
				labelWorkName.setText(getResources().getString( R.string.managedetails_fooldetailsname_constant ));
				valueWorkName.setTypeface(null,Typeface.BOLD);
				valueWorkName.setText(ctRel.getAsString( hostActivity.getResources().getString( R.string.database_contacts_listedpets_column_foodname ) ));

				labelWorkDetails.setText(getResources().getString( R.string.managedetails_fooddetailsdetails_constant ));
				valueWorkDetails.setText(ctRel.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_fooddetails ) ));

				labelWorkStore.setText(getResources().getString( R.string.managedetails_fooddetailsstore_constant ));
				valueWorkStore.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_foodstore )));

				labelWorkFrequency.setText(getResources().getString( R.string.managedetails_fooddetailsfrequency_constant ));
				valueWorkFrequency.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_foodfrequency )));

				labelWorkNotes.setText(getResources().getString( R.string.notes_constant ));
				valueWorkNotes.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_foodnotes )));

				// Each label and value pair is one TableRow, and each value gets the left inset as
				// padding to set it apart from its label.
				TableRow tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkName );
				valueWorkName.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkName );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkDetails );
				valueWorkDetails.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkDetails );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkStore );
				valueWorkStore.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkStore );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkFrequency );
				valueWorkFrequency.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkFrequency );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkNotes );
				valueWorkNotes.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkNotes );
				btnRel.addView(tmpRow, summRowParams);

				categoryListFood.addView( btnRel, rowStyle );
				
			}
			counter++;
		}

		// The medication list repeats the food layout with kind 2 and mli_ descriptions; the same
		// label strings caption formulation, details, amount, times and notes.
		categoryListMed.removeAllViews();
		counter = 0;
		
		if( null != ( recList = MedicationRecordStore.getForPet( recId, hostActivity, petDbHelper ) ))
		for( final EntryRow payValues : (ArrayList<EntryRow>)recList )
		{
			summRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			
			summRowParams.setMargins(0,getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ),0,getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ));	
			
			ItemSummaryRow btnRel = new ItemSummaryRow( hostActivity, payValues.getId() );

			btnRel.setColumnShrinkable(1, true);
			
			btnRel.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ));
			
			colorWork = 0x1A888888;
			btnRel.setBackgroundColor( colorWork );
			btnRel.setOrientation( LinearLayout.VERTICAL );
			btnRel.setContentDescription( "mli_" + counter );
			btnRel.setClickable( true );
			btnRel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button)
				{
					ItemPickerDialog.show(hostActivity, payValues.getId(), 2, button, ((EditText)hostActivity.findViewById(R.id.add_edit_pet_name)).getText().toString().trim() + " / "   + getResources().getString( R.string.medication ), relatedRecordCallback );
				}
			});
			
			// The detail row comes through the medicationpath value, and no row is added when it
			// is missing.
			ContentValues ctRel = MedicationDetailStore.get( payValues.getValues().getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_medicationpath ) ), hostActivity, petDbHelper );
			if( null != ctRel )
			{
				final TextView labelWorkName = new TextView(hostActivity);
				final TextView valueWorkName = new TextView(hostActivity);
				final TextView labelWorkDetails = new TextView(hostActivity);
				final TextView valueWorkDetails = new TextView(hostActivity);
				final TextView labelWorkStore = new TextView(hostActivity);
				final TextView valueWorkStore = new TextView(hostActivity);
				final TextView labelWorkFrequency = new TextView(hostActivity);
				final TextView valueWorkFrequency = new TextView(hostActivity);
				final TextView labelWorkNotes = new TextView(hostActivity);
				final TextView valueWorkNotes = new TextView(hostActivity);
				
				labelWorkName.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkName.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummarySpecialLabelColor));
				valueWorkName.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkName.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkDetails.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkDetails.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkDetails.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkDetails.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkStore.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkStore.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkStore.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkStore.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkFrequency.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkFrequency.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkFrequency.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkFrequency.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkNotes.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkNotes.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
				valueWorkNotes.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkNotes.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkName.setText(getResources().getString( R.string.managedetails_fooldetailsname_constant ));
				valueWorkName.setTypeface(null,Typeface.BOLD);
				valueWorkName.setText(ctRel.getAsString( hostActivity.getResources().getString( R.string.database_contacts_listedpets_column_medicationformulation ) ));

				labelWorkDetails.setText(getResources().getString( R.string.managedetails_fooddetailsdetails_constant ));
				valueWorkDetails.setText(ctRel.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_medicationdetails ) ));

				labelWorkStore.setText(getResources().getString( R.string.managedetails_fooddetailsstore_constant ));
				valueWorkStore.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_medicationamount )));

				labelWorkFrequency.setText(getResources().getString( R.string.managedetails_fooddetailsfrequency_constant ));
				valueWorkFrequency.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_medicationtimes )));

				labelWorkNotes.setText(getResources().getString( R.string.notes_constant ));
				valueWorkNotes.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_medicationnotes )));

				TableRow tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkName );
				valueWorkName.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkName );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkDetails );
				valueWorkDetails.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkDetails );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkStore );
				valueWorkStore.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkStore );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkFrequency );
				valueWorkFrequency.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkFrequency );
				btnRel.addView(tmpRow, summRowParams);

				tmpRow = new TableRow(hostActivity);
				tmpRow.addView( labelWorkNotes );
				valueWorkNotes.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
				tmpRow.addView( valueWorkNotes );
				btnRel.addView(tmpRow, summRowParams);

				categoryListMed.addView( btnRel, rowStyle );
			}
			counter++;
		}

		// Vaccination rows use kind 3 and vli_ descriptions, and they begin with a bold date row
		// instead of a bold name.
		categoryListVacc.removeAllViews();
		counter = 0;
		
		if( null != ( recList = VaccinationRecordStore.getForPet( recId, hostActivity, petDbHelper ) ))
		for( final EntryRow payValues : (ArrayList<EntryRow>)recList )
		{
			summRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			
			summRowParams.setMargins(0,getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ),0,getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ));	
			
			ItemSummaryRow btnRel = new ItemSummaryRow( hostActivity, payValues.getId() );

			btnRel.setColumnShrinkable(1, true);
			
			btnRel.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ), getResources().getDimensionPixelSize( R.dimen.default_item_summary_topspacing ));
			
			colorWork = 0x1A888888;
			btnRel.setBackgroundColor( colorWork );
			btnRel.setOrientation( LinearLayout.VERTICAL );
			btnRel.setContentDescription( "vli_" + counter );
			btnRel.setClickable( true );
			btnRel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button)
				{
					ItemPickerDialog.show(hostActivity, payValues.getId(), 3, button, ((EditText)hostActivity.findViewById(R.id.add_edit_pet_name)).getText().toString().trim() + " / "   + getResources().getString( R.string.vaccination ), relatedRecordCallback );
				}
			});
			
			// A row is added only when both the detail row and the actual date exist; otherwise
			// only counter moves on.
			ContentValues ctRel = VaccinationDetailStore.get( payValues.getValues().getAsLong( getResources().getString( R.string.database_contacts_listedpets_column_vaccinationpath ) ), hostActivity, petDbHelper );
			if( null != ctRel )
			{
				final TextView labelWorkDate = new TextView(hostActivity);
				final TextView valueWorkDate = new TextView(hostActivity);
				final TextView labelWorkName = new TextView(hostActivity);
				final TextView valueWorkName = new TextView(hostActivity);
				final TextView labelWorkDetails = new TextView(hostActivity);
				final TextView valueWorkDetails = new TextView(hostActivity);
				final TextView labelWorkStore = new TextView(hostActivity);
				final TextView valueWorkStore = new TextView(hostActivity);
				final TextView labelWorkNotes = new TextView(hostActivity);
				final TextView valueWorkNotes = new TextView(hostActivity);
				
				labelWorkDate.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
				labelWorkDate.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummarySpecialLabelColor));
				valueWorkDate.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
				valueWorkDate.setTypeface(null,Typeface.BOLD);
				valueWorkDate.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));

				labelWorkDate.setText(getResources().getString( R.string.vaccination_actualconsultation_name_constant ));
				Calendar calendar = Calendar.getInstance();
			
				// The actual date is stored as epoch milliseconds. It is shown as the unpadded day
				// of month, the full month name and the four-digit year in the default locale,
				// with the calendar passed once for each conversion.
				Long mils = payValues.getValues().getAsLong( hostActivity.getResources().getString( R.string.database_contacts_listedpets_column_vaccinationactualdate ) );
				if( null != mils ){
					calendar.setTimeInMillis(mils);
					valueWorkDate.setText(String.format(Locale.getDefault(), "%te %tB %tY", calendar,calendar,calendar));

					TableRow tmpRow = new TableRow(hostActivity);
					tmpRow.addView( labelWorkDate );
					valueWorkDate.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
					tmpRow.addView( valueWorkDate );
					btnRel.addView(tmpRow, summRowParams);

					labelWorkName.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
					labelWorkName.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
					valueWorkName.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
					valueWorkName.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));
					labelWorkName.setText(getResources().getString( R.string.managedetails_fooldetailsname_constant ));
					valueWorkName.setText(ctRel.getAsString( hostActivity.getResources().getString( R.string.database_contacts_listedpets_column_vaccinationname ) ));
	
					tmpRow = new TableRow(hostActivity);
					tmpRow.addView( labelWorkName );
					valueWorkName.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
					tmpRow.addView( valueWorkName );
					btnRel.addView(tmpRow, summRowParams);
	
					labelWorkDetails.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
					labelWorkDetails.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
					valueWorkDetails.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
					valueWorkDetails.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));
					labelWorkDetails.setText(getResources().getString( R.string.managedetails_fooddetailsdetails_constant ));
					valueWorkDetails.setText(ctRel.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_vaccinationdetails ) ));
	
					tmpRow = new TableRow(hostActivity);
					tmpRow.addView( labelWorkDetails );
					valueWorkDetails.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
					tmpRow.addView( valueWorkDetails );
					btnRel.addView(tmpRow, summRowParams);
	
					labelWorkStore.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
					labelWorkStore.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
					valueWorkStore.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
					valueWorkStore.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));
					labelWorkStore.setText(getResources().getString( R.string.managedetails_fooddetailsstore_constant ));
					valueWorkStore.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_vaccinationlocation )));
	
					tmpRow = new TableRow(hostActivity);
					tmpRow.addView( labelWorkStore );
					valueWorkStore.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
					tmpRow.addView( valueWorkStore );
					btnRel.addView(tmpRow, summRowParams);
	
					labelWorkNotes.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel);
					labelWorkNotes.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryLabelColor));
					valueWorkNotes.setTextAppearance( hostActivity, R.style.AppTheme_ItemSummaryRowLabel );
					valueWorkNotes.setTextColor(UiUtils.resolveColor( hostActivity, R.attr.itemSummaryValueColor));
					labelWorkNotes.setText(getResources().getString( R.string.notes_constant ));
					valueWorkNotes.setText(payValues.getValues().getAsString(getResources().getString( R.string.database_contacts_listedpets_column_vaccinationnotes )));
	
					tmpRow = new TableRow(hostActivity);
					tmpRow.addView( labelWorkNotes );
					valueWorkNotes.setPadding(getResources().getDimensionPixelSize( R.dimen.default_item_summary_leftinset ), 0, 0, 0 );
					tmpRow.addView( valueWorkNotes );
					btnRel.addView(tmpRow, summRowParams);
	
					categoryListVacc.addView( btnRel, rowStyle );
				}
			}
			counter++;
		}

		// Started on every loadRecord call with the trimmed name currently in the field, so each
		// reload starts a new task.
		PetRecordsTask task = new PetRecordsTask(((EditText)findViewById(R.id.add_edit_pet_name)).getText().toString().trim(),recId);
        task.execute();

	}
	
	/**
	 * Shared helper for binding adapters, opening drop-downs on focus and hiding the keyboard.
	 */
	AutoCompleteHelper autoCompleteHelper = new AutoCompleteHelper();

	/**
	 * Reads pd, pod and si from the intent, opens the database helpers, prepares the progress
	 * dialog, and wires the photo, edit, date, notes, cancel, save and options buttons. Watchers,
	 * the contact adapter and record loading are left to onStart, which the framework runs after
	 * onCreate.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ); 

		UiUtils.applyTheme( hostActivity );

		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView( R.layout.activity_add_edit_pet );
		
		// The petid passed to us is -1 when we are creating a new pet
		Intent intent = getIntent();
		// -1 marks a new pet; this value decides whether the name may be prefilled from pn and
		// whether the options button is shown.
		petId = intent.getLongExtra( "pd" , -1 );
		// Also get the petowner in case the pet does not exist yet - this can be -1 too (no owner associated with this intent)
		ownerId = intent.getLongExtra( "pod" , -1 );
        scheduleId = intent.getLongExtra( "si" , -1 );
		
		photoPath = null;
		photoUri = null;
		
		reservationDbHelper = new SettingsDatabase(getApplicationContext());
		petDbHelper = new DatabaseHelper( getApplicationContext() );
		
		// Not cancellable, so the user cannot dismiss it while records load; onResume and
		// onDestroy hide it.
		progressDialog = new ProgressDialog(hostActivity);
		progressDialog.setMessage(hostActivity.getString( R.string.loading_wait ));
		progressDialog.setCancelable(false);
		
		((EditText)hostActivity.findViewById(R.id.add_edit_pet_name)).setText("");
		
		((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setThreshold(2);
		((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype)).setThreshold(2);
		((AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact)).setThreshold(2);
		
		// Drop-downs also open on focus, not only after the two typed characters set as the
		// threshold above.
		autoCompleteHelper.showDropDownOnFocus((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner));
		autoCompleteHelper.showDropDownOnFocus((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype));
		autoCompleteHelper.showDropDownOnFocus((AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact));
		
		// Get all the pet types available
		petEntries = OwnerRepository.getAll( hostActivity, petDbHelper );

		((Button)findViewById(R.id.add_edit_pet_yearofbirthbutton)).setHint( 
				" ... " 
				+ hostActivity.getResources().getString( R.string.year_constant ).toLowerCase() 
				+ " / " 
				+ hostActivity.getResources().getString( R.string.month_constant ).toLowerCase() 
				);

		((Button)findViewById(R.id.add_edit_pet_genderbutton)).setHint( 
				" ... " 
				+ hostActivity.getResources().getString( R.string.sex_constant ).toLowerCase() 
				+ " / " 
				+ hostActivity.getResources().getString( R.string.gender_constant ).toLowerCase()
				+ " / " 
				+ hostActivity.getResources().getString( R.string.gender_constant_byname ).toLowerCase()
				);

		// Get the owner object for display
		if( -1 != ownerId )
		{
			// Provisional label of title and last name from PetLoader; onStart replaces this text
			// later.
			ContentValues ownObj = PetLoader.load(this,ownerId);

			((TextView)findViewById(R.id.add_edit_pet_owner_constant)).setText(ownObj.getAsString( getResources().getString( R.string.database_contacts_column_contacttitle ) ) + " " + ownObj.getAsString( getResources().getString( R.string.database_contacts_column_contactlastname ) ) );
		}
		
		// The pn extra prefills the name only for a new pet; for an existing pet loadRecord
		// supplies it.
		if( petId == -1 )
			if( null != intent.getStringExtra("pn") ){
				((EditText)findViewById(R.id.add_edit_pet_name)).setText(intent.getStringExtra("pn").trim());
			}

		// Camera capture: stops when the device has no camera or when a permission request was
		// made. Otherwise a new file is created, exposed through FileProvider, granted to every
		// activity that can handle the capture intent, and passed as EXTRA_OUTPUT. The result
		// arrives under the dummywithphoto request code.
		findViewById(R.id.add_edit_pet_photobutton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) 
			    {
			    	return;
			    }

			    // Check/request permission (if needed)
			    if( true == CameraPermissionHelper.requestPermission(hostActivity, new Handler(), 3) )
			    {
			    	return;
			    }
			    
		    	Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
				File photoFile = null;
			    try{
			    	// On failure photoFile stays null and no capture is started.
			    	photoFile = createImageFile();
			    } catch (IOException ex) {
			    	// Error occurred while creating the File
			    	ex.printStackTrace(); 
				    	
			    }
                
			    // Continue only if the File was successfully created
			    if (photoFile != null) 
			    {
			    	// The authority is the package name plus .provider and has to match a provider
			    	// declared for the app, otherwise getUriForFile throws.
			    	photoUri = FileProvider.getUriForFile(hostActivity,
			    			hostActivity.getApplicationContext().getPackageName() + ".provider",
			    			photoFile);
			    	// Explicitly grant permission
			    	List<ResolveInfo> resInfoList = hostActivity.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
			    	// Grants go to each matching package, and onActivityResult revokes them when
			    	// the camera result arrives.
			    	for (ResolveInfo resolveInfo : resInfoList) 
			    	{
			    	    String packageName = resolveInfo.activityInfo.packageName;
			    	    hostActivity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION );
			    	}
			    	
			    	cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri );
			    	startActivityForResult(cameraIntent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_dummywithphoto ) );
			    }
			}
		});

		// With no pet type chosen and an empty field, a choice popup lists the existing types.
		// Otherwise the edit popup opens with kind 1, so saveCallback updates the chosen type or
		// inserts the typed one.
		findViewById(R.id.add_edit_pet_pettypeeditbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				// Select/edit pet type
				if( -1 == selectedPetTypeId && 0 == ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype)).getText().toString().length() )
					ServantChoicePopup.showChoices(hostActivity, petDbHelper, v, ServantChoicePopup.MODE_BY_OWNER,-1, new Handler.Callback()
		    		{
		    			@Override
		    			public boolean handleMessage(Message msg)
		    			{
		    				if( null == msg.obj ) return false;
		    				
		    				// The setText below also runs the pet type watcher, which works out
		    				// selectedPetTypeId again from petEntries by exact text match.
		    				selectedPetTypeId = (long)msg.obj;
		    				
		    				long customerId = selectedPetTypeId;
		    				ContentValues customer = OwnerRepository.get( customerId, hostActivity, petDbHelper );
		    				
		    				if( null != customer )
		    				if( 0 != customer.size() )
		    				{
		    					((AutoCompleteTextView)hostActivity.findViewById(R.id.add_edit_pet_pettype)).setText( customer.getAsString( getString( R.string.database_contacts_listedpets_column_pettype ) ) );
		    				}
		    				
		    				return false;
		    			}
		    		});
				else
				{					
					EditTextPopup.showEditPopup(
							hostActivity, selectedPetTypeId, 1, (ImageView) findViewById(R.id.add_edit_pet_pettypeeditbutton), getResources().getString( R.string.question_pettype_missing ), ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype)).getText().toString().trim(), saveCallback
							);
				}
			}
		});
		
		((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setOnClickListener(new View.OnClickListener() {
			// Same choose-or-edit logic for the owner field; the popup is limited to the selected
			// pet type, and kind 2 is passed to saveCallback.
			@Override
			public void onClick(View v){

				// Select/edit pet owner
				if( -1 == selectedOwnerId && 0 == ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).getText().toString().length() )
					ServantChoicePopup.showChoices(hostActivity, petDbHelper, v, ServantChoicePopup.MODE_BY_TYPE,selectedPetTypeId, new Handler.Callback()
		    		{
		    			@Override
		    			public boolean handleMessage(Message msg)
		    			{
		    				if( null == msg.obj ) return false;
		    				
		    				// The owner watcher runs on the setText below and works out
		    				// selectedOwnerId again from ownerEntries; if ownerEntries is null it
		    				// stays -1.
		    				selectedOwnerId = (long)msg.obj;
		    				
		    				long customerId = selectedOwnerId;
		    				ContentValues customer = BreedStore.get( customerId, hostActivity, petDbHelper );
		    				
		    				if( null != customer )
		    				if( 0 != customer.size() )
		    				{
		    					((AutoCompleteTextView)hostActivity.findViewById(R.id.add_edit_pet_owner)).setText( customer.getAsString( getString( R.string.database_contacts_listedpets_column_owner ) ) );
		    				}
		    				
		    				return false;
		    			}
		    		});
				else
				{					
					EditTextPopup.showEditPopup(
							hostActivity, selectedOwnerId, 2, (ImageView) findViewById(R.id.add_edit_pet_ownereditbutton), getResources().getString( R.string.question_owner_missing ), ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).getText().toString().trim(), saveCallback
							);
				}
			}
		});
		
		findViewById(R.id.add_edit_pet_yearofbirthbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// Picks from all names. The choice becomes the year-of-birth caption and the
				// gender caption is reset to ..., because the gender popup below is filtered by
				// this caption.
				NameChoicePopup.showNameChoices(hostActivity, petDbHelper, v, 
						NameChoicePopup.MODE_ALL, ""
						, new Handler.Callback()
				{
					@Override
					public boolean handleMessage(Message msg)
					{
						if( null == msg.obj ) return false;
						
						((Button)findViewById(R.id.add_edit_pet_yearofbirthbutton)).setText((String)msg.obj);
						((Button)findViewById(R.id.add_edit_pet_genderbutton)).setText("...");
						
						return false;
					}
				});
			}
		});
		
		findViewById(R.id.add_edit_pet_genderbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// Passes the current year-of-birth caption as the filter for MODE_BY_NAME.
				NameChoicePopup.showNameChoices(hostActivity, petDbHelper, v, 
						NameChoicePopup.MODE_BY_NAME, ((Button)findViewById(R.id.add_edit_pet_yearofbirthbutton)).getText().toString()
						, new Handler.Callback()
				{
					@Override
					public boolean handleMessage(Message msg)
					{
						if( null == msg.obj ) return false;
						
						((Button)findViewById(R.id.add_edit_pet_genderbutton)).setText((String)msg.obj);
						
						return false;
					}
				});
			}
		});
		
		((ImageView)findViewById(R.id.add_edit_pet_notessearchbutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// Opens SearchTextAct with the trimmed notes text in tx; no result comes back.
				Intent intent = new Intent(getApplicationContext(),SearchTextAct.class );
				intent.putExtra( "tx", ((EditText)findViewById(R.id.add_edit_pet_notes)).getText().toString().trim() );
				startActivity( intent );
			}
		});
		
		((ImageView)findViewById(R.id.add_edit_pet_notestearlinebutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				((EditText)findViewById(R.id.add_edit_pet_notes)).append( "\n------\n" );
			}
		});
		
		((ImageView)findViewById(R.id.add_edit_pet_notesdatetimebutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// Date and time follow the device's format settings, and the stamp is appended at
				// the end of the notes, not at the cursor.
				java.text.DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(hostActivity.getApplicationContext());
				java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(hostActivity.getApplicationContext());
				((EditText)findViewById(R.id.add_edit_pet_notes)).append( " * " + dateFormatter.format( new Date()) + " " + timeFormatter.format( new Date()) + " *  " );
			}
		});
		
		((ImageButton)findViewById(R.id.add_edit_pet_cancelbutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				handleButtonClick( v.getId() );
			}
		});
		
		((ImageButton)findViewById(R.id.add_edit_pet_savebutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				handleButtonClick( v.getId() );
			}
		});
		
		// A new pet has nothing to delete, so the options button is hidden; for an existing pet it
		// opens the confirm dialog that deleteCallback handles.
		if( petId == -1L ){
			
			((ImageButton)findViewById(R.id.add_edit_pet_optionsbutton)).setVisibility(View.GONE);
		}else{
			
			((ImageButton)findViewById(R.id.add_edit_pet_optionsbutton)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
	
					CheckBoxDialog.showCheckBoxDialog( v, "?", "", deleteCallback, false );
				}
			});
			
		}
		
		photoHelper = new SlideAnimator();
		photoHelper.setupToggle(hostActivity);

	}

	/**
	 * Hides the dialog, then closes the database helper before calling super.
	 */
	@Override
	protected void onDestroy()
	{
		// clear dirt
		if( null != progressDialog )
		{
			progressDialog.hide();
		}
		
		if( null != petDbHelper )
			petDbHelper.close();
		
		super.onDestroy(); 
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// When handleResult returns 0 and the camera permission is among those answered, the photo
		// button is clicked again so the capture carries on.
		if( 0 == CameraPermissionHelper.handleResult(this,new Handler(),requestCode, permissions, grantResults ))
		{
			for( String p : permissions )
			{
				if( p.equals(Manifest.permission.CAMERA) )
				{
					findViewById( R.id.add_edit_pet_photobutton ).callOnClick();
				}
			}
		}
	}

	/**
	 * Hides the dialog each time the screen comes back to the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume(); 
		
		if( null != progressDialog )
			progressDialog.hide();

	}

	/**
	 * Runs on every start, including returns from child screens. It clears the related lists,
	 * binds the pet type and contact adapters, adds the three watchers on the first run only,
	 * wires the contact and add buttons, sets the owner : pet label and finally calls loadRecord.
	 * If the owner id or an existing pet id does not resolve, it returns before the label is set
	 * and loadRecord is skipped.
	 */
	@Override
	protected void onStart()
	{
		super.onStart(); 

		clearRelatedLists();
		
		// Get all the pet types available
		autoCompleteHelper.bindAdapter( hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype),
				new String[]{getResources().getString( R.string.database_contacts_listedpets_column_pettype )}, OwnerRepository.getAll( hostActivity, petDbHelper ), -1 );

		// Pet type watcher: an exact trimmed match against petEntries gives selectedPetTypeId. The
		// icon shows new entry for empty text, undefined for unmatched text and edit for a match.
		// Every change also empties the owner field and its id, and it rebinds the owner list and
		// enables its edit button only when a type matched.
		if( !watchersAdded ) ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype)).addTextChangedListener(new TextWatcher() {

			  public void afterTextChanged(Editable s) {

				  	selectedPetTypeId = -1;
					// equals is case sensitive, so typing Cat gives no match when the stored type
					// is cat.
					for( EntryRow entryrow : (ArrayList<EntryRow>)petEntries ){

						String testEntry = entryrow.getValues().getAsString(hostActivity.getResources().getString( R.string.database_contacts_listedpets_column_pettype ));
						if( s.toString().trim().equals(testEntry) )
						{
							selectedPetTypeId = entryrow.getId();
		                    break;
						}
					}
					
					// The empty test uses the untrimmed text, so text made only of spaces counts
					// as not empty and shows the undefined icon.
					if( selectedPetTypeId == -1 && s.toString().isEmpty() )
					{
						((ImageView)findViewById(R.id.add_edit_pet_pettypeeditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_new_entry));
					}
					else if( selectedPetTypeId == -1 && ! s.toString().isEmpty() )
					{
						((ImageView)findViewById(R.id.add_edit_pet_pettypeeditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_undefined));
					}
					else
					{
						((ImageView)findViewById(R.id.add_edit_pet_pettypeeditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_edit_entry));
						autoCompleteHelper.hideKeyboard(hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_pettype));
					}

			    	((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setAdapter(null);
					((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).setText("");
					((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setEnabled(false);
					selectedOwnerId = -1; 
					if( selectedPetTypeId != -1 )
					{
						ownerEntries = BreedStore.getByPetType( selectedPetTypeId, hostActivity, petDbHelper );
						autoCompleteHelper.bindAdapter( hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner),
								new String[]{getResources().getString( R.string.database_contacts_listedpets_column_owner )}, ownerEntries, -1
								);
						((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setEnabled(true);
					}
				}

			  public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		      }

			  public void  onTextChanged(CharSequence s, int start, int before, int count) {		        
		      }
		} ); 
		
		// Owner watcher: same matching and icon rules against ownerEntries, but when ownerEntries
		// is null it stops right after clearing selectedOwnerId and leaves the icon unchanged.
		if( !watchersAdded ) ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner)).addTextChangedListener(new TextWatcher() {

			  public void afterTextChanged(Editable s) {

				  	selectedOwnerId = -1;
				  	if( null == ownerEntries ) return;
				  	
					for( EntryRow entryrow : (ArrayList<EntryRow>)ownerEntries ){

						String testEntry = entryrow.getValues().getAsString(hostActivity.getResources().getString( R.string.database_contacts_listedpets_column_owner ));
						if( s.toString().trim().equals(testEntry) )
						{
							selectedOwnerId = entryrow.getId();
		                    break;
						}
					}
					
					if( selectedOwnerId == -1 && s.toString().isEmpty() )
					{
						((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_new_entry));
					}
					else if( selectedOwnerId == -1 && ! s.toString().isEmpty() )
					{
						((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_undefined));
					}
					else
					{
						((ImageView)findViewById(R.id.add_edit_pet_ownereditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_edit_entry));
						autoCompleteHelper.hideKeyboard(hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_owner));
					}
				}

			  public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		      }

			  public void  onTextChanged(CharSequence s, int start, int before, int count) {		        
		      }
		} ); 
		
		// Get all the contact types available
		contactEntries = ContactRepository.getByType( 1, hostActivity, petDbHelper );
	    autoCompleteHelper.bindAdapter( hostActivity, (AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact),
				new String[]{getResources().getString( R.string.database_contacts_column_contacttitle ), getResources().getString( R.string.database_contacts_column_contactlastname )}
				, contactEntries, -1
				);

		// Contact watcher: the trimmed text is compared with title, space and last name of each
		// contact, so title A and last name B match only the text A B. Unlike the other two
		// watchers, its empty test uses the trimmed text, and it uses the select icons.
		if( !watchersAdded ) ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact)).addTextChangedListener(new TextWatcher() {

			  public void afterTextChanged(Editable s) {

					String test = s.toString().trim();
				  	selectedContactId = -1;
				  	if( null == contactEntries ) return;
				  	
					for( EntryRow entryrow : (ArrayList<EntryRow>)contactEntries ){
						String contactname = entryrow.getValues().getAsString( hostActivity.getResources().getString( R.string.database_contacts_column_contacttitle )    ) 
								+ " " + 
								entryrow.getValues().getAsString( hostActivity.getResources().getString( R.string.database_contacts_column_contactlastname )    ) ;
						if( s.toString().trim().equals(contactname) )
						{
							selectedContactId = entryrow.getId();
		                    break;
						}
					}
					
					if( selectedContactId == -1 && test.isEmpty() )
					{
						((ImageView)findViewById(R.id.add_edit_pet_contacteditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_select_new_entry));
					}
					else if( selectedContactId == -1 && ! test.isEmpty() )
					{
						((ImageView)findViewById(R.id.add_edit_pet_contacteditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_select_undefined));
					}
					else
					{
						((ImageView)findViewById(R.id.add_edit_pet_contacteditbutton)).setImageResource(UiUtils.resolveDrawable(hostActivity, R.attr.attr_drawables_list_edit_entry));
		    			autoCompleteHelper.hideKeyboard(hostActivity, (AutoCompleteTextView)findViewById( R.id.add_edit_pet_contact ));
					}
				}

			  public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		      }

			  public void  onTextChanged(CharSequence s, int start, int before, int count) {		        
		      }
		} ); 
		
		// Set after all three adds, so a later onStart skips them and no watcher runs twice for
		// one change.
		watchersAdded = true;
		// With no contact chosen and an empty field, CustomersActivity opens as a chooser (m 1,
		// ppm true) and its pid comes back under the custodian code. Otherwise
		// AddEditVEpersonActivity opens for the chosen id, or for a new contact with the typed
		// text in sn, and its pi comes back under the newcontact code.
		findViewById(R.id.add_edit_pet_contacteditbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View editButton){

	    		String test = ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact)).getText().toString().trim();
				if( -1 == selectedContactId && 0 == test.length() )
				{
					Intent intent = new Intent(getApplicationContext(),CustomersActivity.class );
					intent.putExtra( "m", 1 );
					intent.putExtra( "ppm", true );
					startActivityForResult( intent, getApplicationContext().getResources().getInteger( R.integer.reservation_master_activity_request_add_edit_pet_choosecustodian ) );
				}
				else
				{
					// create or edit a person object to go with this pet
					
					Intent intent = new Intent(getApplicationContext(),AddEditVEpersonActivity.class );
					intent.putExtra( "pi", selectedContactId );
					intent.putExtra( "pt", 1 );
					if( selectedContactId == -1 )
						intent.putExtra( "sn", ((AutoCompleteTextView)findViewById(R.id.add_edit_pet_contact)).getText().toString().trim() );
					startActivityForResult( intent, getResources().getInteger( R.integer.reservation_pet_activity_request_add_edit_pet_newcontact ) );
				}
			}
		});
		
		// Wired again on every start; setOnClickListener replaces the previous listener, so the
		// buttons do not collect several handlers.
		wireRelatedButtons();
		String petLabel;
		
		// The label is the owner name, then a space, colon and space, then the pet name or the
		// no-pet text; loadRecord may then replace it with the owner stored on the pet.
		if( -1 != ownerId )
		{
			ContentValues ownObj = ContactRepository.get( ownerId, hostActivity, petDbHelper );
			// An owner id that does not resolve ends onStart here, so neither the label nor
			// loadRecord runs.
			if( null == ownObj ) return;
			
			petLabel = ownObj.getAsString( getResources().getString( R.string.database_contacts_column_contacttitle ) ) + " " + ownObj.getAsString( getResources().getString( R.string.database_contacts_column_contactlastname ) ); 
		}
		else
		{
			petLabel = getResources().getString( R.string.no_owner_specified );
		}
		petLabel += " : ";
		
		if( -1 == petId )
		{
			petLabel += getResources().getString( R.string.no_pet_specified );
		}
		else
		{
			ContentValues values = ItemLinkDb.get( petId, hostActivity, petDbHelper );
			if( null == values ) return;
			petLabel += values.getAsString( getResources().getString( R.string.database_contacts_listedpets_column_petname ) );
		}
		
		((TextView)findViewById(R.id.add_edit_pet_owner_constant)).setText(petLabel);
		
		// Called last, after the watchers exist, so the setText calls inside loadRecord update the
		// selected ids through them.
		loadRecord( petId );
		
	}



}
