/*
 * Screen for creating, editing and deleting one record in the users table whose name comes from a
 * string resource, together with two lists of linked rows shown beneath its fields. onCreate wires
 * the views and listeners and reads the record id and servant id from the launching intent.
 * onStart prefills a new record from intent extras and the default servant, then populateUserViews
 * fills any empty fields and rebuilds both summary lists. Handler.Callback fields receive the
 * choices made in dialogs and popups, and onActivityResult refreshes the screen when a child
 * screen returns. onSaveOrCloseClicked writes the fields back, can keep a device contact in step
 * with them, and reports the record id, names and servant id to the caller; userId compared with
 * noId decides throughout whether the record is new or existing.
 */
package gmin.app.reservations.pht.free;

import app.ui.ApptLookup;
import app.ui.BreedStore;
import app.ui.CameraPermissionHelper;
import app.ui.CategoryStore;
import app.ui.CheckBoxDialog;
import app.ui.ClipboardHelper;
import app.ui.ContactHelper;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.ItemPickerDialog;
import app.ui.ItemTable;
import app.ui.PhoneActions;
import app.ui.ProductExpiry;
import app.tasks.adapter.ChoiceDialog;
import android.view.Gravity;
import app.ui.ServantDao;
import app.ui.ItemListPopup;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.UiUtils;
import app.ui.AdBannerLoader;

import dialogs.LinkDialog;
import popup.PopupBuilder;
import views.ItemSummaryRow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Anonymous listeners and callbacks below reach the enclosing instance through the activity field
 * or CreateUserActivity.this, and most UI state is read straight from the views by id rather than
 * from the EditText fields.
 */
public class CreateUserActivity extends ComponentActivity {
	/**
	 * Sentinel meaning "no stored record", compared with userId and contactId. It is static, so it
	 * is shared by all instances, and onCreate assigns -1 to it before it is used as the default
	 * for the intent extras.
	 */
	private static long noId ;

	private AdView adView;
	private SlideAnimator slideAnimator;
	/**
	 * Users table name taken from a string resource in onCreate; the save and delete paths write
	 * to it through their own DatabaseHelper instances.
	 */
	private String tableName;
	/**
	 * Settings store read for the message template and the business name when an e-mail or SMS
	 * body is built.
	 */
	private SettingsDatabase templates = null;
	/**
	 * Shared helper passed to every repository call on this screen and closed in onDestroy.
	 */
	private DatabaseHelper database = null;
	/**
	 * Snapshot of all settings loaded once in onCreate; only the own-contacts flag is read from
	 * it, compared with "Y" after trimming.
	 */
	private ContentValues prefs = null;

	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText phoneEdit = null;
	/**
	 * While true, a focus gain on an empty phone field opens the phone-source chooser instead of
	 * the keyboard. The manual-entry choice clears it for one focus gain, and the focus listener
	 * sets it back to true on every other focus change.
	 */
	private boolean suppressFocus = true;

	private EditText emailEdit = null;
	private EditText notesEdit = null;
	/**
	 * Shows the chosen servant's name and a background picked from its duration in showServant,
	 * and opens the servant list when clicked.
	 */
	private Button typeButton = null;
	
	/**
	 * Id of the record being edited, or noId when the screen creates a new one; after the first
	 * save of a new record it holds the id returned by the insert.
	 */
	private long userId ;
	/**
	 * Holds the phone-number extra copied into the phone field in onStart for a new record.
	 */
	private String pendingName ; 
	private String pendingSurname;
	/**
	 * Servant id from the "servant_id" extra; it is returned unchanged as "servant_db_id" on save
	 * and close and is not changed by selecting a servant on this screen.
	 */
	private long servantId ;
	/**
	 * Default servant id loaded in onStart for a new record and shown when no servant has been
	 * chosen yet.
	 */
	private long defaultServantId = -1;
	/**
	 * Servant row currently shown on typeButton and saved into the record; -1 until showServant or
	 * onActivityResult sets it, and the -1 test decides whether a default or stored servant still
	 * needs to be shown.
	 */
	private long servantDbId = -1;
	/**
	 * Device contact id linked to the record; populateUserViews loads it from the record, save may
	 * insert or delete the contact, and only values greater than 0 are treated as a real contact.
	 */
	private int contactId = -1;

	private final ComponentActivity activity = this ;

	/**
	 * Handles the two choices of the phone-source dialog opened by the phone field's focus
	 * listener. Import launches a picker activity from the helper app by explicit class name,
	 * passing the theme index as "thi", with request code 21092, which onActivityResult handles by
	 * copying its "cn" extra into the phone field. Manual entry moves focus to the phone field and
	 * shows the keyboard. Both branches return false.
	 */
	Handler.Callback dialogCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg ) {
			if ( msg.arg1 == R.id.pht_menu_popup_import_contacts ) {
				// When the helper app's service does not resolve, the user is sent to the install
				// prompt and no picker is started.
				if ( ! isHelperAppInstalled(activity) ) {
					showInstallPrompt(activity);
					return false;
					}
				Intent pickContactIntent = new Intent(Intent.ACTION_MAIN);
				pickContactIntent.setClassName(getString(R.string.appPkgHh), getString(R.string.appHhPicker));
				pickContactIntent.putExtra("thi",UiUtils.getThemeIndex(activity));
				startActivityForResult(pickContactIntent, 21092);
			} else
			if ( msg.arg1 == R.id.pht_menu_popup_type_phone_manually ) {
				// suppressFocus is cleared before requestFocus so the focus listener lets this one
				// focus gain through without reopening the chooser; any exception from the view
				// lookup or the input method manager is caught and ignored.
				new Handler().postDelayed( new Runnable() {
					@Override
					public void run() {
						try {
							suppressFocus = false;
							((EditText)findViewById(R.id.pht_create_user_edittext_phone)).requestFocus();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
							}
						catch( Exception e ) { }
						}
					} ,30);
				}
			return false;
			}
		} ;

	/**
	 * Builds an explicit intent for the helper app's service, with package and class names from
	 * string resources, and asks PackageManager which services match it; one or more matches
	 * counts as installed. Being public and static, it needs only a Context, not this screen.
	 */
	public static boolean isHelperAppInstalled(Context context ) {
		Intent appIntent = new Intent();
		appIntent.setClassName(context.getString(R.string.appPkgHh), context.getString(R.string.appHhAidlService)  );
		PackageManager pkgManager = context.getPackageManager();
	    List<ResolveInfo> list = pkgManager.queryIntentServices(appIntent, 0);
	    if (list.size() > 0) {
	        return true; 
			}
	    return false;
		} 

	/**
	 * Shows a LinkDialog titled "!" with the helper-app message resource and a download link for
	 * the helper app.
	 */
	public static void showInstallPrompt(Activity activity) {
		LinkDialog.show(activity,"!",activity.getString(R.string.clog_get_helper),"http://www.helper-apps.example/apps/CallLogLib");
		}

// -----------------------------------------------
	Handler.Callback servantCallback  = new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg ) {
			long selectedDbId = (Long)msg.obj ; 
			ContentValues selectedRequestType = ServantDao.loadServantValues(getApplicationContext(),selectedDbId);
			String typeName = ""+selectedRequestType.getAsString(getResources().getString(R.string.requests_bd_surname))+selectedRequestType.getAsString(getResources().getString(R.string.requests_bd_firstname)); 
			showServant(selectedDbId, selectedRequestType.getAsInteger(getResources().getString(R.string.requests_bd_duration)), typeName);
			return true ;
			}
		} ;

// -----------------------------------------------
	Handler.Callback personCallback  = new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg ) {
			if ( msg.arg1 != R.id.pht_menu_popup_edit ) {
				if ( msg.arg1 != R.id.pht_toolbar_button_delete )
					return false ;
				}
			
			// Declared final so the confirmation callback below can capture the row id.
			final long personId = (Long)msg.obj ;
			if ( msg.arg1 == R.id.pht_menu_popup_edit ) {
				Intent intent = new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
				intent.putExtra("pi",personId);
				intent.putExtra("pt",2);
				startActivityForResult(intent, getResources().getInteger(R.integer.request_addEditVEperson));
				} 
			else  {
				CheckBoxDialog.showCheckBoxDialog(findViewById(R.id.pht_toolbar_button_delete), "?", 
						"", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message1) {
						if ( message1.arg1 == R.id.ok_button ) {
							ItemTable.deleteById(personId, activity, database );
							// Scans the list's children for the ItemSummaryRow whose rowId equals
							// the deleted id and removes only the first match; breaking right
							// after removeViewAt keeps the loop from running on with shifted
							// indices.
							for ( int i=0; i<((LinearLayout)activity.findViewById(R.id.pht_create_user_veep_summary_rows)).getChildCount(); i++ )
								if ( ((LinearLayout)activity.findViewById(R.id.pht_create_user_veep_summary_rows)).getChildAt(i) instanceof ItemSummaryRow )
									if ( ((ItemSummaryRow)((LinearLayout)activity.findViewById(R.id.pht_create_user_veep_summary_rows)).getChildAt(i)).rowId == personId ) {
										((LinearLayout)activity.findViewById(R.id.pht_create_user_veep_summary_rows)).removeViewAt(i);
										break ;
										}
							}
						return false;
						}
					},false ) ;
				} 
			return false;
			}
		} ;

// -----------------------------------------------
	Handler.Callback petCallback  = new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg ) {
			if ( msg.arg1 != R.id.pht_menu_popup_edit ) {
				if ( msg.arg1 != R.id.pht_toolbar_button_delete )
					return false ;
				}
			
			final long personId = (Long)msg.obj ;
			if ( msg.arg1 == R.id.pht_menu_popup_edit ) {
				Intent intent = new Intent(getApplicationContext(), AddEditPetActivity.class);
				intent.putExtra("pd",personId);
				intent.putExtra("pod",userId);
				startActivityForResult(intent, getResources().getInteger(R.integer.request_addEditPet));
				} 
			else  {
				CheckBoxDialog.showCheckBoxDialog(findViewById(R.id.pht_toolbar_button_delete), "?", 
						"", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message1) {
						if ( message1.arg1 == R.id.ok_button ) {
							ItemLinkDb.deleteById(personId, activity, database );
							for ( int i=0; i<((LinearLayout)activity.findViewById(R.id.pht_create_user_pet_summary_rows)).getChildCount(); i++ )
								if ( ((LinearLayout)activity.findViewById(R.id.pht_create_user_pet_summary_rows)).getChildAt(i) instanceof ItemSummaryRow )
									if ( ((ItemSummaryRow)((LinearLayout)activity.findViewById(R.id.pht_create_user_pet_summary_rows)).getChildAt(i)).rowId == personId ) {
										((LinearLayout)activity.findViewById(R.id.pht_create_user_pet_summary_rows)).removeViewAt(i);
										break ;
										}
							}
						return false;
						}
					},false ) ;
				} 
			return false;
			}
		} ;

// -----------------------------------------------
	Handler.Callback deleteUserCallback  = new Handler.Callback() {
		@Override
		public boolean handleMessage( Message msg ) {
			if ( msg.arg1 != R.id.ok_button )
				return false ;
			if ( userId != noId ) {
				DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
				String[] args = {""+userId};

				if ( PhoneActions.isSmsCapable(activity.getApplicationContext()) ) {
					if ( prefs.getAsString(getResources().getString(R.string.pht_pref_use_ownContacts)).trim().equals("Y") ) {	
						if ( contactId > 0 ) {
							if (msg.arg2 == 1)
								ContactHelper.deleteContact(activity, contactId);
							}
						}
				}

				// Dependent rows go first: reservations, then ItemTable and ItemLinkDb rows keyed
				// by this user; only after these is the user row itself deleted and the separate
				// helper closed.
				ReservationDb.deleteWithNotify(userId, activity, database );
				ItemTable.deleteByKey(userId, activity, database );
				ItemLinkDb.deleteByKey(userId, activity, database );
				dbHelper.getWritableDatabase().delete(tableName, "_id = ?", args);
				dbHelper.close();

				Intent intent = new Intent();
				intent.putExtra("user_db_id", noId);
				setResult(RESULT_OK, intent);
				CreateUserActivity.this.finish();
				}
			return false;
			}
		} ;

// --------------------------------------------------------------------------------------------
	private void handlePopupAction(View view, PopupWindow popup ) {
		popup.dismiss();
		int id = view.getId();
		switch(id) {
		case R.id.pht_create_user_action_phone_contact_name :
		case R.id.pht_create_user_action_sms_contact_name :
		case R.id.pht_create_user_action_email_contact_name :
			String destinationNumber = "";
			String eBody = "";

			ContentValues contactValues1 = ContactRepository.getContact(userId,activity,database);
			if ( contactValues1 == null ) 
				break ;
			// Prefixing "" turns the stored phone value into a String before it is trimmed; the
			// same number serves both the SMS and the dial branches.
			destinationNumber = ""+contactValues1.getAsString(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_phone)).trim();
			eBody = templates.getSetting(activity.getString(R.string.pref_template_sms_sent));
			eBody = eBody.replace(activity.getString(R.string.pht_alert_firstname), ContactRepository.formatContactName(activity,database,userId,0));
			eBody = eBody.replace(activity.getString(R.string.pht_alert_surname), ContactRepository.formatContactName(activity,database,userId,1));
			eBody = eBody.replace(activity.getString(R.string.pht_alert_venue), templates.getSetting(activity.getString(R.string.pref_business_name))) ;

			if ( view.getId() == R.id.pht_create_user_action_email_contact_name ) {
				String recipient = contactValues1.getAsString(activity.getString(R.string.pc_pht_user_bd_mail)).trim();
				if ( recipient.length() < 4 ) 
					break ;
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
				i.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
				i.putExtra(Intent.EXTRA_TEXT, eBody );
				i.setType("message/rfc822");
				startActivity(Intent.createChooser(i, getResources().getString(R.string.pc_pht_user_compose_mail)));
				}
			else {
				if ( view.getId() == R.id.pht_create_user_action_sms_contact_name ) {
					if ( destinationNumber.length() < 4 ) 
						break ;
					PhoneActions.sendSms(this, destinationNumber, eBody);
					}
				else {
					if ( destinationNumber.length() < 4 ) 
						break ;
					PhoneActions.dialNumber(this, destinationNumber);
					}
				}
			break ;

		// Both copy ids copy the stored phone number and a "first surname" label; the surname is
		// appended only when the first-name text is non-empty.
		case R.id.pht_create_user_action_copy_contact_name :
		case R.id.pht_create_user_action_copy_row :
			String destinationNumberHn2 = "";
			ContentValues contactValues2 = ContactRepository.getContact(userId,activity,database);
			if ( contactValues2 == null ) 
				break ;
			destinationNumberHn2 = ""+contactValues2.getAsString(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_phone)).trim();
			String name2 = "" ;
			name2 += contactValues2.getAsString(getString(R.string.pc_pht_user_bd_firstname));
			if ( ! name2.isEmpty() )
				name2 += " "+contactValues2.getAsString(getString(R.string.pc_pht_user_bd_surname));
			ClipboardHelper.copyToClipboard(activity, destinationNumberHn2, name2);
			break ;
			}
		}
// --------------------------------------------------------------------------------------------
	private void showServant(long serviceDbId,int durationSeconds, String name ) {
        if ( durationSeconds == getResources().getInteger(R.integer.duration_30) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_30) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_45) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_45) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_60) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_60) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_75) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_75) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_90) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_90) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_105) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_105) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_2h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_2h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_3h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_3h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_4h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_4h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_5h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_5h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_6h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_6h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_7h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_7h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_8h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_8h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_9h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_9h) ;
		else if ( durationSeconds == getResources().getInteger(R.integer.duration_10h) ) 
			typeButton.setBackgroundResource(R.drawable.hgr_add_requests_background_caramel_10h) ;
		typeButton.setTextColor(Color.WHITE);
		typeButton.setText(name);
		servantDbId = serviceDbId;
		}
	
// ---------------------------------------------------------
	private void populateUserViews(long dbId ) {
		ContentValues userValues = ContactRepository.getContact(dbId,activity,database);
		if (userValues != null) {
			((TextView) findViewById(R.id.pht_create_user_portrait)).setText(getResources().getString(R.string.pc_pht_correspondent) + " : " + userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_firstname)) + " " + userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_surname)));
			
			long servantIdAtUser = userValues.getAsLong(getResources().getString(R.string.pc_pht_user_bd_servant));
			
			if ( ((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).setText(userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_firstname)));
			if ( ((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.pht_create_user_edittext_surname)).setText(userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_surname)));
			if ( ((EditText) findViewById(R.id.pht_create_user_edittext_phone)).getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.pht_create_user_edittext_phone)).setText(userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_phone)));
			if ( ((EditText) findViewById(R.id.pht_create_user_edittext_email)).getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.pht_create_user_edittext_email)).setText(userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_mail)));
			if ( ((EditText) findViewById(R.id.pht_create_user_edittext_province)).getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.pht_create_user_edittext_province)).setText(userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_address)));
			if ( ((EditText) findViewById(R.id.pht_create_user_edittext_notes)).getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.pht_create_user_edittext_notes)).setText(userValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_details)));
			
			// The checkbox starts unchecked and is ticked only for a positive contact id; a null
			// value leaves the contactId field unchanged, while 0 or a negative value is copied
			// but leaves the box clear.
			Integer hContactId = userValues.getAsInteger(getResources().getString(R.string.pc_pht_user_bd_contact));
			((CheckBox) findViewById(R.id.pht_create_user_cb_use_associated_contact)).setChecked(false);
			if ( hContactId != null ) {
				contactId = hContactId;
				if ( hContactId > 0 ) 
					((CheckBox) findViewById(R.id.pht_create_user_cb_use_associated_contact)).setChecked(true);
				}

			// The record's own servant is shown only when none is shown yet, so a servant picked
			// on this screen is not replaced when the views are refreshed.
			if ( servantDbId == -1 ) {
				ContentValues selectedServant = ServantDao.loadServantValues(this,servantIdAtUser);
				if ( selectedServant != null ) 
					if ( dbId != -1 ) {
						String name = selectedServant.getAsString(getResources().getString(R.string.requests_bd_surname))+selectedServant.getAsString(getResources().getString(R.string.requests_bd_firstname)); 
						showServant(servantIdAtUser, selectedServant.getAsInteger(getResources().getString(R.string.requests_bd_duration)),name);
						}
				}
			}

		// Veep list: every row becomes a clickable ItemSummaryRow carrying its row id, which
		// personCallback uses to find the view again. Each row holds four label and value lines:
		// person, phone, note and date.
		LinearLayout veepSummaryHolder = (LinearLayout) findViewById(R.id.pht_create_user_veep_summary_rows);
		veepSummaryHolder.removeAllViews();
		LinearLayout.MarginLayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams2.setMargins(0, getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), 0, getResources().getDimensionPixelSize(R.dimen.pht_padding_medium)); 

		ArrayList<EntryRow> itemsTaken = ItemTable.loadRows(dbId,activity,database);
		if ( itemsTaken != null ) {
			int tagCount = 0;
			for (final EntryRow row : itemsTaken) {
				// This local shadows the contactId field, which this loop never changes. A value
				// of -1 means the row stores its own name, phone and details; any other value is
				// looked up as a record, whose address fills the note line, while the date always
				// comes from the row.
				long contactId = row.getValues().getAsLong(getResources().getString(R.string.veep_bd_contactId));
				String userName; 
				String appt; 
				String note; 
				String eventDate; 
				if ( contactId == -1 ) {
					userName = row.getValues().getAsString(getResources().getString(R.string.veep_bd_firstname)) + " " + row.getValues().getAsString(getResources().getString(R.string.veep_bd_surname));
					appt = row.getValues().getAsString(getResources().getString(R.string.veep_bd_phone));
					note = row.getValues().getAsString(getResources().getString(R.string.veep_bd_details));
					eventDate = row.getValues().getAsString(getResources().getString(R.string.veep_bd_eventDate));
					}
				else {
					ContentValues contactValues = ContactRepository.getContact(contactId,activity,database);
					userName = contactValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_firstname)) + " " + contactValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_surname));
					appt = contactValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_phone));
					note = contactValues.getAsString(getResources().getString(R.string.pc_pht_user_bd_address));
					eventDate = row.getValues().getAsString(getResources().getString(R.string.veep_bd_eventDate));
					}
				LinearLayout.MarginLayoutParams layoutParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium));
				ItemSummaryRow tagholder = new ItemSummaryRow (activity,row.getId());
				tagholder.setColumnShrinkable(1,true);
				tagholder.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium));
		tagholder.setBackgroundColor(0x1A888888);
				tagholder.setOrientation(LinearLayout.VERTICAL);
				// Content descriptions count from 0 within each list, so the first row of both
				// lists is "fli_0".
				tagholder.setContentDescription("fli_" + tagCount);
				tagCount++;
				tagholder.setClickable(true);
				// Opens the item picker for this row; the chosen action returns through
				// personCallback.
				tagholder.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						ItemPickerDialog.show(activity,row.getId(),5, view, getResources().getString(R.string.veep_choose_veep), personCallback);
					}
				});
					
					TextView tagName = new TextView(activity);
					TextView tagNameRef = new TextView(activity);
					tagName.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagName.setTextColor(UiUtils.resolveColor(activity, R.attr.vepColor));
					tagNameRef.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagNameRef.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
					tagName.setText(getResources().getString(R.string.veep_person) + " ");
					tagNameRef.setTypeface(null, Typeface.BOLD);
					tagNameRef.setText(userName);
					TableRow tableRow = new TableRow(activity);
					tableRow.addView(tagName);
					tagNameRef.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
					tableRow.addView(tagNameRef);
					tagholder.addView(tableRow, layoutParams);
					
					TextView tagName2 = new TextView(activity);
					TextView tagNameRef2 = new TextView(activity);
					tagName2.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagName2.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
					tagNameRef2.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagNameRef2.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
					tagName2.setText(getResources().getString(R.string.pc_pht_phone) + " ");
					tagNameRef2.setText(appt);
					TableRow tableRow2 = new TableRow(activity);
					tableRow2.addView(tagName2);
					tagNameRef2.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
					tableRow2.addView(tagNameRef2);
					tagholder.addView(tableRow2, layoutParams);
					
					TextView tagName3 = new TextView(activity);
					TextView tagNameRef3 = new TextView(activity);
					tagName3.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagName3.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
					tagNameRef3.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagNameRef3.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
					tagName3.setText(getResources().getString(R.string.pc_pht_minutes) + " ");
					tagNameRef3.setText(note);
					TableRow tableRow3 = new TableRow(activity);
					tableRow3.addView(tagName3);
					tagNameRef3.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
					tableRow3.addView(tagNameRef3);
					tagholder.addView(tableRow3, layoutParams);
					
					TextView tagName4 = new TextView(activity);
					TextView tagNameRef4 = new TextView(activity);
					tagName4.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagName4.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
					tagNameRef4.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
					tagNameRef4.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
					tagName4.setText(getResources().getString(R.string.pc_pht_date) + " ");
					tagNameRef4.setText(eventDate);
					TableRow tableRow4 = new TableRow(activity);
					tableRow4.addView(tagName4);
					tagNameRef4.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
					tableRow4.addView(tagNameRef4);
					tagholder.addView(tableRow4, layoutParams);
					veepSummaryHolder.addView(tagholder, layoutParams2);
					}
			}

		// Pet list, built the same way with five lines: name, category name looked up by category
		// id, breed type looked up by spec id, the life and health text, and the owner name.
		LinearLayout petSummaryHolder = (LinearLayout) findViewById(R.id.pht_create_user_pet_summary_rows);
		petSummaryHolder.removeAllViews();

		ArrayList<EntryRow> petTaken = ItemLinkDb.loadRows(dbId,activity,database);
		if ( petTaken != null ) {
			int tagCount = 0;
			for (final EntryRow row : petTaken) {
				long petOwnerId = row.getValues().getAsLong(getResources().getString(R.string.linker_bd_owner));
				String owner = "" ;
				// An owner id of 0 or less leaves the owner line empty; otherwise the name comes
				// from formatContactName mode 2.
				if ( petOwnerId > 0 ) 
					owner = ContactRepository.formatContactName(activity,database,petOwnerId,2);
				String petName = row.getValues().getAsString(getResources().getString(R.string.linker_bd_name));
				String petCategory = CategoryStore.getCategory(row.getValues().getAsLong(activity.getString(R.string.linker_bd_category)),activity,database).getAsString(getString(R.string.category_bd_name));
				String petBreedDb = BreedStore.getBreed(row.getValues().getAsLong(activity.getString(R.string.linker_bd_spec)),activity,database).getAsString(getResources().getString(R.string.pets_bd_type));
				String petLifeHealth = row.getValues().getAsString(getResources().getString(R.string.linker_bd_lifeMedical));
				LinearLayout.MarginLayoutParams layoutParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// These margins are raw pixel counts, unlike the dimension resources used by the
				// veep list.
				layoutParams.setMargins(0, 3, 0, 3);
				ItemSummaryRow tagholder = new ItemSummaryRow (activity,row.getId());
				tagholder.setColumnShrinkable(1,true);
				tagholder.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium), getResources().getDimensionPixelSize(R.dimen.pht_padding_medium));
		tagholder.setBackgroundColor(0x1A888888);
				tagholder.setOrientation(LinearLayout.VERTICAL);
				tagholder.setContentDescription("fli_" + tagCount);
				tagCount++;
				tagholder.setClickable(true);
				// Row clicks open the item picker, and the chosen action returns through
				// petCallback.
				tagholder.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						ItemPickerDialog.show(activity,row.getId(),5, view,getResources().getString(R.string.pht_choose_item), petCallback);
						}
					});
				
				TextView tagName = new TextView(activity);
				TextView tagNameRef = new TextView(activity);
				tagName.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagName.setTextColor(UiUtils.resolveColor(activity, R.attr.vepColor));
				tagNameRef.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagNameRef.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
				tagName.setText(getResources().getString(R.string.pht_pet_nickname) + " ");
				tagNameRef.setTypeface(null, Typeface.BOLD);
				tagNameRef.setText(petName);
				TableRow tableRow = new TableRow(activity);
				tableRow.addView(tagName);
				tagNameRef.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
				tableRow.addView(tagNameRef);
				tagholder.addView(tableRow, layoutParams);
				
				TextView tagName2 = new TextView(activity);
				TextView tagNameRef2 = new TextView(activity);
				tagName2.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagName2.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
				tagNameRef2.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagNameRef2.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
				tagName2.setText(getResources().getString(R.string.pht_pet_nickname_ext) + " ");
				tagNameRef2.setText(petCategory);
				TableRow tableRow2 = new TableRow(activity);
				tableRow2.addView(tagName2);
				tagNameRef2.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
				tableRow2.addView(tagNameRef2);
				tagholder.addView(tableRow2, layoutParams);
				
				TextView tagName3 = new TextView(activity);
				TextView tagNameRef3 = new TextView(activity);
				tagName3.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagName3.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
				tagNameRef3.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagNameRef3.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
				tagName3.setText(getResources().getString(R.string.requests_add_fragment_type) + " ");
				tagNameRef3.setText(petBreedDb);
				TableRow tableRow3 = new TableRow(activity);
				tableRow3.addView(tagName3);
				tagNameRef3.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
				tableRow3.addView(tagNameRef3);
				tagholder.addView(tableRow3, layoutParams);
				
				TextView tagName4 = new TextView(activity);
				TextView tagNameRef4 = new TextView(activity);
				tagName4.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagName4.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
				tagNameRef4.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagNameRef4.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
				tagName4.setText(getResources().getString(R.string.pet_life_health) + " ");
				tagNameRef4.setText(petLifeHealth);
				TableRow tableRow4 = new TableRow(activity);
				tableRow4.addView(tagName4);
				tagNameRef4.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
				tableRow4.addView(tagNameRef4);
				tagholder.addView(tableRow4, layoutParams);

				TextView tagName5 = new TextView(activity);
				TextView tagNameRef5 = new TextView(activity);
				tagName5.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagName5.setTextColor(UiUtils.resolveColor(activity, R.attr.timeColor));
				tagNameRef5.setTextAppearance(activity, R.style.Base_TextAppearance_AppCompat);
				tagNameRef5.setTextColor(UiUtils.resolveColor(activity, R.attr.itemColor));
				tagName5.setText(getResources().getString(R.string.pdc_pht_provinces_fragment_owner) + " ");
				tagNameRef5.setText(owner);
				TableRow tableRow5 = new TableRow(activity);
				tableRow5.addView(tagName5);
				tagNameRef5.setPadding(getResources().getDimensionPixelSize(R.dimen.pht_padding_large), 0, 0, 0);
				tableRow5.addView(tagNameRef5);
				tagholder.addView(tableRow5, layoutParams);

				petSummaryHolder.addView(tagholder, layoutParams2);
					}
			}
		}

// --------------------------------------------------------------------------------------------
	public boolean onSaveOrCloseClicked(View view) {
		Intent intent = new Intent();
		
		if ( view.getId() == R.id.pht_toolbar_button_save ) {
			if ( ( ((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString().trim().length() < 2) && ( ((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString().trim().length() < 2) ) 
				return true;

			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			ContentValues values = new ContentValues();
			values.clear();
			values.put(getResources().getString(R.string.pc_pht_user_bd_servant), servantDbId);
			values.put(getResources().getString(R.string.pc_pht_user_bd_firstname), ((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString().trim());
			values.put(getResources().getString(R.string.pc_pht_user_bd_surname), ((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString().trim());
			values.put(getResources().getString(R.string.pc_pht_user_bd_phone), ((EditText) findViewById(R.id.pht_create_user_edittext_phone)).getText().toString().trim());
			values.put(getResources().getString(R.string.pc_pht_user_bd_mail), ((EditText) findViewById(R.id.pht_create_user_edittext_email)).getText().toString().trim());
			values.put(getResources().getString(R.string.pc_pht_user_bd_address), ((EditText) findViewById(R.id.pht_create_user_edittext_province)).getText().toString().trim());
			values.put(getResources().getString(R.string.pc_pht_user_bd_details), ((EditText) findViewById(R.id.pht_create_user_edittext_notes)).getText().toString().trim());

			// With the box ticked, a device contact is created only when none is linked yet. With
			// it cleared, an existing contact is deleted under the same SMS and own-contacts
			// conditions used by the delete path. In both cases, a true result from
			// requestPermission ends the save with nothing written, so the user has to save again.
			if (  ((CheckBox) findViewById(R.id.pht_create_user_cb_use_associated_contact)).isChecked()  ) {
				if ( ( userId != noId && contactId == noId) || ( userId == noId) ) {
					if (true==CameraPermissionHelper.requestPermission(this,new Handler(),1) ) {
							return true;
						}
					contactId = ContactHelper.insertContact(activity,((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString().trim(),((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString().trim()
							,((EditText) findViewById(R.id.pht_create_user_edittext_phone)).getText().toString().trim()
							,((EditText) findViewById(R.id.pht_create_user_edittext_email)).getText().toString().trim()
							,((EditText) findViewById(R.id.pht_create_user_edittext_province)).getText().toString().trim());
					}
				} 
			else {
				if ( PhoneActions.isSmsCapable(activity.getApplicationContext()) ) {
					if ( prefs.getAsString(getResources().getString(R.string.pht_pref_use_ownContacts)).trim().equals("Y") ) {	
						if ( contactId > 0 ) {
							if (true==CameraPermissionHelper.requestPermission(this,new Handler(),1) ) {
									return true;
								}
							ContactHelper.deleteContact(activity, contactId);
							contactId = -1;
							}
						}
					}
				}
			
			// Existing record: the contact column is written with the other values, the linked
			// device contact gets the current field values when contactId is positive, and the row
			// is updated by id.
			if (userId != noId) {
				String[] args = {"" + userId};
				values.put(getResources().getString(R.string.pc_pht_user_bd_contact), contactId);
				if ( contactId > 0 )
				ContactHelper.updateContact(activity,contactId,((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString().trim(),((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString().trim()
						,((EditText) findViewById(R.id.pht_create_user_edittext_phone)).getText().toString().trim()
						,((EditText) findViewById(R.id.pht_create_user_edittext_email)).getText().toString().trim()
						,((EditText) findViewById(R.id.pht_create_user_edittext_province)).getText().toString().trim());

				dbHelper.getWritableDatabase().update(tableName, values, "_id = ?", args);

				}
			else {
				// New record: insertOrThrow supplies the id, a second update stores the contact
				// column, and ItemTable and ItemLinkDb rows are passed the new id through
				// updateKey.
				userId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
				String[] args = {"" + userId};
				values.clear();
				values.put(getResources().getString(R.string.pc_pht_user_bd_contact), contactId);
				dbHelper.getWritableDatabase().update(tableName, values, "_id = ?", args);
				ItemTable.updateKey(userId,activity,database);
				ItemLinkDb.updateKey(userId,activity,database);
				}
			dbHelper.close();
			// The result carries the untrimmed names and servantId from the launching intent, not
			// the servant chosen here, which is only saved in the record.
			intent.putExtra("user_db_id", userId);
			intent.putExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_firstname), ((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString());
			intent.putExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_surname), ((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString());
			intent.putExtra("servant_db_id", servantId);
			setResult(RESULT_OK, intent);
			finish();
			}

		// Close never writes anything. It returns RESULT_OK with the id and names when the record
		// exists and RESULT_CANCELED for an unsaved one, and always sends "servant_db_id".
		if ( view.getId() == R.id.pht_toolbar_button_close ) {
			intent.putExtra("servant_db_id", servantId);
			if (userId != noId) {
				intent.putExtra("user_db_id", userId);
				intent.putExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_firstname), ((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString());
				intent.putExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_surname), ((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString());
				setResult(RESULT_OK, intent);
				} 
			else 
				setResult(RESULT_CANCELED, intent);
			finish();
			}
		return true;
		}

// --------------------------------------------------------------------------------------------
	public void showActionPopup(View view,String  title) {
		final PopupBuilder pop = new PopupBuilder();
		pop.inflate(activity,R.layout.veep_actions_popup);
		View popupLayout = pop.getContentView();
		final android.widget.PopupWindow popup = pop.getPopupWindow();
		pop.setTitle(title);
		
		popupLayout.findViewById(R.id.pht_create_user_action_view_contact_name).setVisibility( View.GONE);
		popupLayout.findViewById(R.id.pht_create_user_action_show_server).setVisibility( View.GONE);
		popupLayout.findViewById(R.id.pht_create_user_action_edit_contact).setVisibility( View.GONE);
		popupLayout.findViewById(R.id.pht_create_user_action_send).setVisibility( View.GONE);
		// This flag is read fresh from the settings store, while the SMS and phone check further
		// down uses the prefs snapshot taken in onCreate.
		boolean useContacts = SettingsDatabase.findSetting(activity,activity.getString(R.string.pht_pref_use_ownContacts)).trim().equals("Y");
		if ( ( ! useContacts ) || ( ! PhoneActions.isVoiceCapable(activity)) ) {
			popupLayout.findViewById(R.id.pht_create_user_action_phone_row).setVisibility( View.GONE);
			}
		if ( ( ! useContacts ) || ( ! PhoneActions.isSmsCapable(activity)) ) {
			popupLayout.findViewById(R.id.pht_create_user_action_sms_row).setVisibility( View.GONE);
			}

		// bit 2: contact has an e-mail address, bit 1: contact has a phone number
		int userCapabilities = ContactRepository.getContactActions(userId, activity,database);

		// The e-mail button gets a listener only when bit 2 is set. E-mail alone never makes the
		// popup appear: with capabilities 2 and the clipboard enabled, bit 1 is clear, so the SMS,
		// phone and copy rows are all hidden and the method returns without showing anything.
		if ( ( userCapabilities & 2 ) != 0) 
			((Button)popupLayout.findViewById(R.id.pht_create_user_action_email_contact_name)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePopupAction(v,popup);
					}
				});
		else
			popupLayout.findViewById(R.id.pht_create_user_action_edit_contact).setVisibility( View.GONE);

		if ((prefs.getAsString(getResources().getString(R.string.pht_pref_use_ownContacts)).trim().equals("Y")) && ((userCapabilities&1)!=0)) {
			((Button)popupLayout.findViewById(R.id.pht_create_user_action_sms_contact_name)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePopupAction(v,popup);
					}
				});
			((Button)popupLayout.findViewById(R.id.pht_create_user_action_phone_contact_name)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePopupAction(v,popup);
					}
				});
			} else {
			popupLayout.findViewById(R.id.pht_create_user_action_sms_row).setVisibility( View.GONE);
			popupLayout.findViewById(R.id.pht_create_user_action_phone_row).setVisibility( View.GONE);
			}
		
		if (    (ClipboardHelper.isEnabled(activity)) && ( (userCapabilities&1)!=0) )
		{
			popupLayout.findViewById(R.id.pht_create_user_action_copy_row).setVisibility( View.VISIBLE);
			popupLayout.findViewById(R.id.pht_create_user_action_copy_contact_name).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePopupAction(v,popup);
					}
				});
			} else 
			popupLayout.findViewById(R.id.pht_create_user_action_copy_row).setVisibility( View.GONE);

		// Views hidden with GONE are not VISIBLE, so this check covers rows hidden by any branch
		// above.
		if ( (	 popupLayout.findViewById(R.id.pht_create_user_action_sms_row).getVisibility() != View.VISIBLE) 
				&& 
				(popupLayout.findViewById(R.id.pht_create_user_action_phone_row).getVisibility() != View.VISIBLE) 
				&& 
				(popupLayout.findViewById(R.id.pht_create_user_action_copy_row).getVisibility() != View.VISIBLE)  
				)
			return;

// show
		pop.show(activity, view, UiUtils.getThemeIndex(activity));
		}

// --------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestId, int resultCode, Intent data) {
		super.onActivityResult(requestId, resultCode, data);
		if ( requestId == 21092 ) {
			if ( data == null ) {
				return;
				}
			if ( ! data.hasExtra("cn") ) {
				return;
				}
			((EditText)findViewById(R.id.pht_create_user_edittext_phone)).setText(data.getStringExtra("cn"));
			return;
			}

		ContentValues selectedServant = null;
		// With no servant chosen, the first entry from ApptLookup is taken and its "_id" stored;
		// otherwise the chosen one is loaded again. If either lookup returns null, the button is
		// left as it was.
		if ( servantDbId == -1 ) {
			selectedServant = ApptLookup.findFirstAppt(activity,database);
			if ( selectedServant != null ) 
				servantDbId = selectedServant.getAsLong("_id");
			}
		else
			selectedServant = ApptLookup.getAppt(servantDbId,activity,database);
				
		if ( selectedServant != null ) {
			String name = selectedServant.getAsString(getResources().getString(R.string.requests_bd_surname))+selectedServant.getAsString(getResources().getString(R.string.requests_bd_firstname)); 
			showServant(servantDbId, selectedServant.getAsInteger(getResources().getString(R.string.requests_bd_duration)),name);
			}
		populateUserViews(userId);
		}
	
// -----------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UiUtils.applyTheme(activity,R.id.pht_menu_item_settings);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.veep_detail);
		UiUtils.applyTheme(activity, R.id.pht_menu_item_settings );

		boolean adb180Valid = ProductExpiry.isAdb180Valid(activity);
		if ( ! adb180Valid ) {
			findViewById(R.id.pht_post_edittext_extra_ad_layout).setVisibility(View.VISIBLE);
			new AdBannerLoader().showNonPersonalizedBanner(activity, (LinearLayout) findViewById(R.id.pht_post_edittext_extra_ad_layout));
			} else
			findViewById(R.id.pht_post_edittext_extra_ad_layout).setVisibility(View.GONE);

		templates = new SettingsDatabase(getApplicationContext());
		database = new DatabaseHelper(getApplicationContext());
		prefs = SettingsDatabase.loadAllSettings(getApplicationContext());
		
		firstNameEdit = (EditText) findViewById(R.id.pht_create_user_edittext_firstname);
		lastNameEdit = (EditText) findViewById(R.id.pht_create_user_edittext_surname);
		phoneEdit = (EditText) findViewById(R.id.pht_create_user_edittext_phone);
		emailEdit = (EditText) findViewById(R.id.pht_create_user_edittext_email);
		notesEdit = (EditText) findViewById(R.id.pht_create_user_edittext_notes);
		typeButton = (Button) findViewById(R.id.pht_create_user_req_type_spinner);

		tableName = getApplicationContext().getResources().getString(R.string.users_db_table);

		// noId has to be -1 before the extras are read, since it serves as their default.
		noId = -1;
		userId = getIntent().getLongExtra("user_db_id", noId);
		pendingName = "";
		servantId = getIntent().getLongExtra("servant_id", noId);

		findViewById(R.id.pht_create_user_transfer_btn_contact_name).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActionPopup(v,"?");
				}
			});

		((ImageButton) findViewById(R.id.pht_toolbar_button_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSaveOrCloseClicked(v) ;
				}
			});
		
		// A new record has nothing to delete, so the button is hidden. For an existing record,
		// contactId is read at click time, after populateUserViews in onStart has loaded it, and
		// the final true argument is passed only when a device contact is linked.
		if ( userId == -1 )
			((ImageButton) findViewById(R.id.pht_toolbar_button_delete)).setVisibility(View.GONE);
		else
		((ImageButton) findViewById(R.id.pht_toolbar_button_delete)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( contactId > 0 )
					CheckBoxDialog.showCheckBoxDialog(v, "?", "",deleteUserCallback,true);
				else
					CheckBoxDialog.showCheckBoxDialog(v, "?", "",deleteUserCallback,false);
				}
			});
	
		((ImageButton) findViewById(R.id.pht_toolbar_button_close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSaveOrCloseClicked(v) ;
				}
			});

		// Opens the servant list; the selection comes back through servantCallback.
		typeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemListPopup.showItemList(activity, v,database,servantCallback );
				}
			});

		((ImageView) findViewById(R.id.pht_create_user_mng_requestTypes)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
				intent.putExtra("servant_id", servantDbId);
				startActivityForResult(intent,getApplicationContext().getResources().getInteger(R.integer.requests_request_show_user_code));
				}
			});

		// "pi" set to -1 together with "pt" 2 opens AddEditVEpersonActivity for a new row; "pc"
		// passes userId, which is still noId before the first save.
		findViewById(R.id.pht_create_user_add_veep).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
				intent.putExtra("pi",-1);
				intent.putExtra("pt",2);
				intent.putExtra("pc", userId);
				startActivityForResult(intent, getResources().getInteger(R.integer.request_addEditVEperson));
				}
			});
		
		findViewById(R.id.pht_create_user_add_pet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AddEditPetActivity.class);
				intent.putExtra("pod", userId);
				startActivityForResult(intent,getApplicationContext().getResources().getInteger(R.integer.request_addEditPet));
				}
			});
		
		((ImageView) findViewById(R.id.pht_user_edittext_send_mail_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				if (userId == noId) {
					return;
					}

				if (( ((EditText) findViewById(R.id.pht_create_user_edittext_email)).getText().toString().trim().length() < 2))
					return;
				
				String[] recipient = {""+((EditText) findViewById(R.id.pht_create_user_edittext_email)).getText().toString().trim()};
				String eBody = templates.getSetting(activity.getString(R.string.pref_template_sms_sent));
				eBody = eBody.replace(activity.getString(R.string.pht_alert_firstname), ContactRepository.formatContactName(activity,database,userId,0));
				eBody = eBody.replace(activity.getString(R.string.pht_alert_surname), ContactRepository.formatContactName(activity,database,userId,1));
				eBody = eBody.replace(activity.getString(R.string.pht_alert_venue), templates.getSetting(activity.getString(R.string.pref_business_name))) ;
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, recipient);
				i.putExtra(Intent.EXTRA_SUBJECT, "... ?");
				i.putExtra(Intent.EXTRA_TEXT, eBody );
				i.setType("message/rfc822");
				startActivity(Intent.createChooser(i, getResources().getString(R.string.pc_pht_user_compose_mail)));
			}
		});

		((ImageView) findViewById(R.id.pht_create_user_search_user)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
				// The trimmed notes text is passed to the search screen as "tx".
				intent.putExtra("tx", ((EditText) findViewById(R.id.pht_create_user_edittext_notes)).getText().toString().trim());
				startActivity(intent);
			}
		});

		((ImageView) findViewById(R.id.pht_vep_edittext_insert_sep)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((EditText) findViewById(R.id.pht_create_user_edittext_notes)).append("\n------\n");
			}
		});

		((ImageView) findViewById(R.id.pht_vep_edittext_insert_date)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat dfTm = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.pht_create_user_edittext_notes)).append(" * " + df.format(new Date())  +"  "+  dfTm.format(new Date())  + " *  "   ) ;
			}
		});

		// On focus gain with suppressFocus true and an empty field, the keyboard is hidden and the
		// two-choice phone dialog opens, with dialogCallback handling the choice; a field that
		// already has text gets no action. The else branch runs on every focus loss and on the one
		// focus gain allowed by manual entry, and sets suppressFocus back to true.
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( (hasFocus)  && ( suppressFocus ) ) {
			        if( ((EditText)v).getText().toString() != null && ! ((EditText)v).getText().toString().isEmpty() ) {
			        	}
			        else {
	        			UiUtils.hideKeyboard(activity,v);
	        			ChoiceDialog.show(activity, dialogCallback, R.layout.pht_phone_source_popup,new int[]{R.id.pht_menu_popup_import_contacts,R.id.pht_menu_popup_type_phone_manually },getString(R.string.pc_pht_phone),Gravity.CENTER,phoneEdit);
			        	}
					}
				else 
					suppressFocus = true;
				}
			});

		slideAnimator = new SlideAnimator();
		slideAnimator.setupToggle(activity);
		}

    /**
     * Permission results requested by the save path are passed on to CameraPermissionHelper
     * together with a new Handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CameraPermissionHelper.handleResult(this,new Handler(),requestCode, permissions, grantResults);
    }

	/**
	 * Closes the shared database after the ad is destroyed; repository calls made after this point
	 * would use a closed helper.
	 */
	@Override
	protected void onDestroy() {
		if ( adView != null )
			adView.destroy();
		database.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if ( adView != null )
			adView.pause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( adView != null )
			adView.resume();
		}

	/**
	 * Runs every time the screen becomes visible, including when a child screen returns. The
	 * header gets a placeholder until populateUserViews sets the real name. A new record is
	 * prefilled from the last number in PhoneActions and the intent extras, each only while its
	 * field is still empty, so later passes leave typed text alone.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		((TextView) findViewById(R.id.pht_create_user_portrait)).setText(getResources().getString(R.string.pc_pht_correspondent) + " : ?");

		if ( ( userId == noId ) && ( ((EditText) findViewById(R.id.pht_create_user_edittext_phone)).getText().toString().trim().length() == 0 ) )
				((EditText) findViewById(R.id.pht_create_user_edittext_phone)).setText(PhoneActions.getLastNumber());

		if ( userId == noId ) {
			((ImageButton) findViewById(R.id.pht_toolbar_button_delete)).setEnabled(false);
			// Exceptions while reading the extras or setting the fields are caught and ignored, so
			// a missing extra never stops the screen from starting.
			try {
				if ( ((EditText) findViewById(R.id.pht_create_user_edittext_phone)).getText().toString().trim().length() == 0 ) {
					pendingName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_phone));
					((EditText) findViewById(R.id.pht_create_user_edittext_phone)).setText(pendingName);
					}
			} catch (Exception n ) {
				}
			
			try {
				if ( 
						( 
							( ((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).getText().toString().trim().length() == 0 ) 
							&& ( ((EditText) findViewById(R.id.pht_create_user_edittext_surname)).getText().toString().trim().length() == 0 )
						)
					 ) 
					{
					pendingSurname = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_surname));

					((EditText) findViewById(R.id.pht_create_user_edittext_firstname)).setText(getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.pc_pht_user_bd_firstname)));
					((EditText) findViewById(R.id.pht_create_user_edittext_surname)).setText(pendingSurname);
					}
			} catch (Exception n ) {
				}
			
			defaultServantId = ServantDao.getDefaultServantId(getApplicationContext());
			
			// A new record needs a servant: when none is shown and the default cannot be loaded or
			// is empty, the screen finishes at once without setting a result and without filling
			// the views.
			if ( servantDbId == -1 ) {

				ContentValues selectedServant = ServantDao.loadServantValues(getApplicationContext(), defaultServantId);
					if ( (selectedServant == null) || (selectedServant.size() == 0) ) {
					CreateUserActivity.this.finish();
					return;
					}

				int selectedDuration = selectedServant.getAsInteger(getResources().getString(R.string.requests_bd_duration));
				String shortDescrName = selectedServant.getAsString(getResources().getString(R.string.requests_bd_surname))+selectedServant.getAsString(getResources().getString(R.string.requests_bd_firstname)); 
				
				showServant(defaultServantId,selectedDuration,shortDescrName);
				}
			}
			
		// Runs for new records too, with userId still noId, so both lists are rebuilt on each
		// start.
		populateUserViews(userId);
		}	
	}
