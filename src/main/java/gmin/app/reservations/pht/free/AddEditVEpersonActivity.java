/*
 * Edits one stored entry that is either a person (entryType 1) or a vehicle (entryType 2). In
 * onCreate it reads the record id, type, parent category and an optional suggested name from the
 * launching intent. onStart then fills the shared edit fields, either from the stored row through
 * loadEntry or from the suggested name. The same EditText controls map to person columns or
 * vehicle columns depending on entryType. Save writes a ContentValues row through
 * ContactRepository or ItemTable and can create, update or delete a linked call-log contact
 * through ContactHelper. Delete, the contact action popup and the call-log picker report back
 * through two Handler callbacks and onActivityResult.
 */
package gmin.app.reservations.pht.free;

import app.ui.CheckBoxDialog;
import app.ui.ClipboardHelper;
import app.ui.ContactHelper;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.ItemTable;
import app.ui.PhoneActions;
import app.tasks.adapter.ChoiceDialog;
import android.view.Gravity;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;
import dialogs.LinkDialog;
import popup.PopupBuilder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * recordId, entryType and parentId are set once in onCreate and decide every later branch.
 * callLogId starts at -1 and is filled only by loadEntry or by a save that inserts a call-log
 * contact.
 */
public class AddEditVEpersonActivity extends Activity {

    //---------- activity variables

    // persons database id (-1 if new)
    long recordId = -1;

    // parent category id (used for vehicles)
    long parentId = -1;

    // entry type: 1 = person, 2 = vehicle
    int entryType = -1;

    // set in intent to force new name at creation time
    String suggestedName = null;

    // system settings table
    private SettingsDatabase settings = null;
    // main database
    private DatabaseHelper database = null;
    // view helper set up on create
    private SlideAnimator viewHelper;

    // call log library contact id
    private int callLogId = -1;

    // pass to code that shows popup windows
    Activity activity = this;

    // when false, the next focus on the contact field does not open the popup
    private boolean suppressFocusPopup = true;

    // handle result from action popup
    Handler.Callback callLogResultHandler = new Handler.Callback() {
        // Receives the button chosen in the ChoiceDialog opened by the contact field's focus
        // listener. It returns false, so the message is not reported as consumed.
        public boolean handleMessage(Message msg) {

            // arg1 holds the view id of the clicked popup button, compared against the two ids
            // passed to ChoiceDialog.show in onCreate.
            int buttonId = msg.arg1;

            // show call log contact list
            if (buttonId == R.id.action_cl_list) {
                // The library is detected through its external service, not its activity. When
                // that service does not resolve, an info dialog is shown instead of starting a
                // component that is not installed.
                if (!isCallLogServiceAvailable(activity))
                    showLibraryInfo(activity);
                else {
                    // Explicit component intent, started for result with request code 21092.
                    // onActivityResult matches that code and copies the returned "cn" extra into
                    // the contact field.
                    Intent intent = new Intent("android.intent.action.MAIN").setClassName("gmin.app.libcalllog",
                        "gmin.app.libcalllog.CallLogAct");
                    // Passes the current theme index under "thi" so the started screen can follow
                    // the app theme.
                    intent.putExtra("thi", ThemeUtils.getThemeIndex(activity));
                    startActivityForResult(intent, 21092);
                }
            }
            else
                // force new name
                if (buttonId == R.id.action_cl_key) {
                    // delay and open keyboard
                    new Handler().postDelayed(new Runnable() {
                        // Runs 30 ms after the click, once the popup's own handling of the click
                        // has finished.
                        public void run() {
                            try {
                                // Set to false before requestFocus because the focus listener
                                // fires on this focus gain. With the flag false, the listener
                                // skips opening the choice popup and resets the flag to true.
                                // Without this step, focusing the empty field would reopen the
                                // same popup instead of showing the keyboard.
                                suppressFocusPopup = false;
                                ((EditText) findViewById(R.id.pe_edit_contact)).requestFocus();
                                // SHOW_IMPLICIT asks the input method to show the keyboard for the
                                // newly focused field. Any exception in focusing or showing the
                                // keyboard is swallowed, so the delayed runnable cannot crash the
                                // activity.
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception ignored) {
                            }
                        }
                    }, 30);
                }

            return false;
        }
    };

    // handle result from delete confirmation popup
    Handler.Callback actionHandler = new Handler.Callback() {

        // Callback for the delete confirmation shown by CheckBoxDialog; arg1 carries the pressed
        // button id and only the ok button acts. The result intent is set and the activity
        // finishes only on that path; any other button leaves the screen open.
        public boolean handleMessage(Message msg) {
            int id = msg.arg1;

            // The call-log contact is removed only when the device can send SMS, the
            // sys_show_incall_screen setting is "Y", a contact is linked (callLogId > 0) and arg2
            // equals 1. The database row is deleted whether or not these hold.
            if (id == R.id.ok_button) {
                // delete call log contact
                if (PhoneActions.isSmsCapable(activity.getApplicationContext()) &&
                    settings.getSetting(getResources().getString(R.string.sys_show_incall_screen)).trim().equals("Y") &&
                    callLogId > 0 && msg.arg2 == 1)
                    ContactHelper.deleteContact(activity, callLogId);

                // delete vehicle
                if (entryType == 2)
                    ItemTable.deleteById(recordId, activity, database);

                // delete contact
                else
                    ContactRepository.deleteRecord(recordId, activity, database);

                // return result
                Intent intent = new Intent();
                // Returns the deleted id under "pi", the same key save uses, so the caller can
                // locate the affected row either way.
                intent.putExtra("pi", recordId);
                setResult(RESULT_OK, intent);
                finish();
            }

            return false;
        }
    };


    //--------------------------------------------------------------------------------------------------
    // handles click events from item popup window
    private void handlePopupAction(View view, PopupWindow popupWindow) {

        // Dismissed first so the popup closes even when an early return below skips the action.
        popupWindow.dismiss();

        String contact;
        String message;
        ContentValues values;

        // Call, SMS and mail (item_cmd10, item_cmd6, item_cmd4) share record loading and message
        // building. The two clipboard ids share the copy path; any other id does nothing.
        switch (view.getId()) {

            // call or sms
            case R.id.item_cmd10:
            case R.id.item_cmd6:
            case R.id.item_cmd4:

                // get contact record
                values = ContactRepository.loadRecord(recordId, activity, database);
                // A null row from loadRecord ends the action silently with the popup already
                // closed.
                if (values == null)
                    return;

                // get contact phone
                contact = values.getAsString(getApplicationContext()
                        .getResources().getString(R.string.pe_contact_str)).trim();

                // default message text
                message = settings.getSetting(activity.getString(R.string.sys_sms_format));

                // replace tokens
                message = message.replace(activity.getString(R.string.sys_sms_mydbmilling), ContactRepository.getFormattedName(activity, database, recordId, 0));
                // String.replace substitutes every occurrence of each token. getFormattedName is
                // asked for variant 0 and variant 1 of the same record to fill the two name
                // tokens.
                message = message.replace(activity.getString(R.string.sys_sms_surname), ContactRepository.getFormattedName(activity, database, recordId, 1));
                // The date token receives the stored sys_sms_date_header setting text, not a date
                // computed here.
                message = message.replace(activity.getString(R.string.sys_sms_targetdate), settings.getSetting(activity.getString(R.string.sys_sms_date_header)));

                // mail
                if (view.getId() == R.id.item_cmd4) {
                    // For mail, the recipient comes from the stored pe_phone column, the column
                    // the form edits in pe_edit_phone.
                    String address = values.getAsString(activity.getString(R.string.pe_phone)).trim();
                    // Addresses shorter than 4 characters after trimming send nothing; for
                    // example, "a@b" (3 characters) returns here. Mail leaves the switch before
                    // the contact-length check below.
                    if (address.length() < 4) return;

                    // The message/rfc822 type steers the chooser toward mail apps. createChooser
                    // shows the picker on every send rather than reusing a default app.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                    intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.setType("message/rfc822");
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.frm_cm_mail)));
                    break;
                }

                // Call and SMS need a contact string of at least 4 characters after trimming; for
                // example, "123" returns without dialing or texting.
                if (contact.length() < 4) return;

                // sms
                if (view.getId() == R.id.item_cmd6)
                    PhoneActions.sendSms(this, contact, message);
                // call
                else
                    PhoneActions.dialNumber(this, contact);
                break;

                //  copy to clipboard
            case R.id.item_cmd25:
            case R.id.item_cmd26:

                // get contact record
                values = ContactRepository.loadRecord(recordId, activity, database);
                // As above, a record that cannot be loaded makes the copy a silent no-op.
                if (values == null)
                    return;

                // item contact value
                String itemContact = values.getAsString(getApplicationContext()
                        .getResources().getString(R.string.pe_contact_str)).trim();

                // first name, followed by last name
                String name = "" + values.getAsString(getString(R.string.pe_first_name));
                // The last name is added after a space only when the first-name text is non-empty;
                // otherwise the label stays empty.
                if (!name.isEmpty())
                    name = name + " " + values.getAsString(getString(R.string.pe_last_name));

                // copy
                ClipboardHelper.copyToClipboard(activity, itemContact, name);

                break;
        }
    }


    //--------------------------------------------------------------------------------------------------
    // is the call log library service installed
    public static boolean isCallLogServiceAvailable(Context context) {

        // queryIntentServices with flags 0 lists installed services matching this explicit
        // component.
        Intent intent = new Intent();
        intent.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogSrvcExt");
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);

        // True when at least one service resolves; an empty list means the library is absent.
        return list.size() > 0;
    }


    //--------------------------------------------------------------------------------------------------
    // on save or cancel button
    private void handleSaveOrCancel(int id) {

        // One result intent serves every exit; extras are added only on the successful save paths.
        Intent intent = new Intent();

        // cancel
        if (id == R.id.pe_cancel) {
            // Cancel returns no extras. The save block below cannot also run, because the view id
            // cannot equal both button ids.
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        // save
        if (id == R.id.pe_save) {

            // create content that will be written to database
            ContentValues values = new ContentValues();

            // Both types read the same controls: for vehicles, fname holds make, lname holds
            // model, contact holds registration and financial holds year. pe_edit_phone is skipped
            // for vehicles, matching onCreate hiding it.
            if (entryType == 1) {
                values.put(getResources().getString(R.string.pe_first_name), ((EditText) findViewById(R.id.pe_edit_fname)).getText().toString().trim());
                values.put(getResources().getString(R.string.pe_last_name), ((EditText) findViewById(R.id.pe_edit_lname)).getText().toString().trim());
                values.put(getResources().getString(R.string.pe_contact_str), ((EditText) findViewById(R.id.pe_edit_contact)).getText().toString().trim());
                values.put(getResources().getString(R.string.pe_phone), ((EditText) findViewById(R.id.pe_edit_phone)).getText().toString().trim());
                values.put(getResources().getString(R.string.pe_financial), ((EditText) findViewById(R.id.pe_edit_financial)).getText().toString().trim());
                values.put(getResources().getString(R.string.pe_notes_str), ((EditText) findViewById(R.id.pe_edit_notes)).getText().toString().trim());
            } else if (entryType == 2) {
                values.put(getResources().getString(R.string.vehicle_marka), ((EditText) findViewById(R.id.pe_edit_fname)).getText().toString().trim());
                values.put(getResources().getString(R.string.vehicle_model), ((EditText) findViewById(R.id.pe_edit_lname)).getText().toString().trim());
                values.put(getResources().getString(R.string.vehicle_reg), ((EditText) findViewById(R.id.pe_edit_contact)).getText().toString().trim());
                values.put(getResources().getString(R.string.vehicle_year), ((EditText) findViewById(R.id.pe_edit_financial)).getText().toString().trim());
                values.put(getResources().getString(R.string.vehicle_notes), ((EditText) findViewById(R.id.pe_edit_notes)).getText().toString().trim());
            } else {
                // invalid state
                setResult(RESULT_CANCELED, intent);
                // Any entryType other than 1 or 2 cancels before anything is written.
                finish();
                return;
            }

            // create call log contact
            if (entryType == 1) {
                // A checked box means a linked call-log contact should exist. The inner test
                // reduces to recordId == -1 or callLogId == -1. For example, record 7 with
                // callLogId 12 inserts nothing and is updated at the next step, while record 7
                // with callLogId -1 gets a new contact.
                if ((((CheckBox) findViewById(R.id.pe_empty_phone)).isChecked())) {
                    if ((recordId != -1 && callLogId == -1) || recordId == -1)
                        callLogId = ContactHelper.insertContact(activity, ((EditText) findViewById(R.id.pe_edit_fname)).getText().toString().trim(),
                                ((EditText) findViewById(R.id.pe_edit_lname)).getText().toString().trim(),
                                ((EditText) findViewById(R.id.pe_edit_contact)).getText().toString().trim(),
                                ((EditText) findViewById(R.id.pe_edit_phone)).getText().toString().trim(),
                                ((EditText) findViewById(R.id.pe_edit_financial)).getText().toString().trim());
                } else {
                    // An unchecked box removes the linked contact only under the same device and
                    // setting conditions as delete, then resets callLogId to -1. If those
                    // conditions fail, callLogId keeps its old value and is written back
                    // unchanged.
                    if (PhoneActions.isSmsCapable(activity.getApplicationContext()) &&
                        settings.getSetting(getResources().getString(R.string.sys_show_incall_screen)).trim().equals("Y") &&
                        callLogId > 0) {
                        ContactHelper.deleteContact(activity, callLogId);
                        callLogId = -1;
                    }
                }
            }


            // update person
            if (recordId != -1 && entryType == 1) {
                // Existing persons store whatever callLogId now holds: a newly inserted id, -1
                // after removal, or the unchanged value.
                values.put(getResources().getString(R.string.pe_calllog_id), callLogId);
                // A positive id means a contact is linked, so its fields are refreshed with the
                // same five values. A contact inserted just above is therefore written twice.
                if (callLogId > 0)
                    ContactHelper.updateContact(activity, callLogId, ((EditText) findViewById(R.id.pe_edit_fname)).getText().toString().trim(),
                            ((EditText) findViewById(R.id.pe_edit_lname)).getText().toString().trim(),
                            ((EditText) findViewById(R.id.pe_edit_contact)).getText().toString().trim(),
                            ((EditText) findViewById(R.id.pe_edit_phone)).getText().toString().trim(),
                            ((EditText) findViewById(R.id.pe_edit_financial)).getText().toString().trim());
                // The person row is updated after the contact work, so the stored pe_calllog_id
                // reflects the outcome of the insert or delete.
                ContactRepository.updateRecord(recordId, values, activity, database);
            }

            // update vehicle
            else if (recordId != -1 && entryType == 2)
                ItemTable.updateRow(recordId, values, activity, database);


            // save
            if (recordId == -1) {
                // Holds the id returned by the insert, placed in the result under "pi".
                long newId;

                // create new person
                if (entryType == 1) {
                    // New persons are stamped with item type 1 and the current callLogId, which is
                    // the inserted contact id or -1.
                    values.put(getResources().getString(R.string.pe_item_type), 1);
                    values.put(getResources().getString(R.string.pe_calllog_id), callLogId);
                    newId = ContactRepository.insertRecord(values, activity, database);
                }

                // create new vehicle
                else if (entryType == 2) {
                    // New vehicles take parentId as their category; it stays -1 when the launching
                    // intent had no "pc" extra.
                    values.put(getResources().getString(R.string.vehicle_category), parentId);
                    newId = ItemTable.insertRow(values, activity, database);
                } else {
                    // invalid state
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    newId = -1;
                }

                // return result
                intent.putExtra("pi", newId);
                // New records return id, type and parent under "pi", "pt" and "pc", the same keys
                // onCreate reads from its own launching intent.
                intent.putExtra("pt", entryType);
                intent.putExtra("pc", parentId);
                setResult(RESULT_OK, intent);
                finish();
            }

            // return result
            else {
                // Edits of existing records return only the id.
                intent.putExtra("pi", recordId);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }


    //--------------------------------------------------------------------------------------------------
    // load person or vehicle existing entry
    private void loadEntry(long id) {

        // Only types 1 and 2 load anything; any other type leaves the form untouched.
        if (entryType == 1) {
            // load selected record
            ContentValues values;
            // A missing row returns early, leaving the checkbox and fields as they were.
            values = ContactRepository.loadRecord(id, activity, database);
            if (values == null)
                return;

            // call log contact id
            Integer intObj = values.getAsInteger(getResources().getString(R.string.pe_calllog_id));
            ((CheckBox) findViewById(R.id.pe_empty_phone)).setChecked(false);
            // The checkbox is cleared first and ticked only for a positive stored id. A null
            // column leaves callLogId at its previous value.
            if (intObj != null) {
                callLogId = intObj;
                if (callLogId > 0)
                    ((CheckBox) findViewById(R.id.pe_empty_phone)).setChecked(true);
            }

            // display entry header
            ((TextView) findViewById(R.id.pe_head_phone)).setText(getResources().getString(R.string.pe_person_name) + " : " +
                    values.getAsString(getResources().getString(R.string.pe_first_name)) + " " +
                    values.getAsString(getResources().getString(R.string.pe_last_name)));

            // display name
            if (((EditText) findViewById(R.id.pe_edit_fname)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_fname)).setText(values.getAsString(getResources().getString(R.string.pe_first_name)));
            // Each field is written only while it is blank after trimming, because onStart calls
            // loadEntry on every start. Text typed before a stop and restart survives, while a
            // field the user cleared is refilled from the database.
            if (((EditText) findViewById(R.id.pe_edit_lname)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_lname)).setText(values.getAsString(getResources().getString(R.string.pe_last_name)));
            if (((EditText) findViewById(R.id.pe_edit_contact)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_contact)).setText(values.getAsString(getResources().getString(R.string.pe_contact_str)));
            if (((EditText) findViewById(R.id.pe_edit_phone)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_phone)).setText(values.getAsString(getResources().getString(R.string.pe_phone)));
            if (((EditText) findViewById(R.id.pe_edit_financial)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_financial)).setText(values.getAsString(getResources().getString(R.string.pe_financial)));
            if (((EditText) findViewById(R.id.pe_edit_notes)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_notes)).setText(values.getAsString(getResources().getString(R.string.pe_notes_str)));
        } else if (entryType == 2) {
            // load selected record
            ContentValues values;
            // Vehicle rows come from ItemTable and fill five fields; the phone field stays unused
            // because it is hidden for vehicles.
            values = ItemTable.loadRow(id, activity, database);
            if (values == null)
                return;

            // display entry header
            ((TextView) findViewById(R.id.pe_head_phone)).setText(getResources().getString(R.string.vehicle_entry_head) + " : " +
                    values.getAsString(getResources().getString(R.string.vehicle_marka)) + " " +
                    values.getAsString(getResources().getString(R.string.vehicle_model)));

            // display vehicle
            if (((EditText) findViewById(R.id.pe_edit_fname)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_fname)).setText(values.getAsString(getResources().getString(R.string.vehicle_marka)));
            if (((EditText) findViewById(R.id.pe_edit_lname)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_lname)).setText(values.getAsString(getResources().getString(R.string.vehicle_model)));
            if (((EditText) findViewById(R.id.pe_edit_contact)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_contact)).setText(values.getAsString(getResources().getString(R.string.vehicle_reg)));
            if (((EditText) findViewById(R.id.pe_edit_financial)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_financial)).setText(values.getAsString(getResources().getString(R.string.vehicle_year)));
            if (((EditText) findViewById(R.id.pe_edit_notes)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.pe_edit_notes)).setText(values.getAsString(getResources().getString(R.string.vehicle_notes)));
        }
    }


    //--------------------------------------------------------------------------------------------------
    // show call log library information in dialog
    public static void showLibraryInfo(Activity activity) {

        // show about dialog
        LinkDialog.show(activity, "!", activity.getString(R.string.cl_infodlg_name),
                "http://www.apps.example/apps/CallLogLib");
    }


    //--------------------------------------------------------------------------------------------------
    // show action bottom popup menu
    public void showActionPopup(View view, String name) {

        // Every click listener below dismisses this same popupWindow through handlePopupAction. If
        // the SMS row, the call row and the copy button all end up hidden, the method returns
        // without showing anything.
        PopupBuilder pb = new PopupBuilder();

        // set content view
        pb.inflate(activity, R.layout.dlg_pe_popup);

        // create popup content and popup window
        View popupView = pb.getContentView();
        PopupWindow popupWindow = pb.getPopupWindow();

        // set info header
        pb.setTitle(name);

        // hide modify buttons
        popupView.findViewById(R.id.item_cmd5).setVisibility(View.GONE);
        // The shared layout's modify buttons are hidden, so this popup offers only contact
        // actions.
        popupView.findViewById(R.id.item_sub11).setVisibility(View.GONE);
        popupView.findViewById(R.id.item_cmd24).setVisibility(View.GONE);
        popupView.findViewById(R.id.item_cmd35).setVisibility(View.GONE);

        // hide call row if function is not used or there is no phone to call
        boolean callEnabled = settings.getSetting(getResources().getString(R.string.sys_show_incall_screen)).trim().equals("Y");
        // Rows are hidden when the setting is not "Y" or the device lacks voice or SMS support.
        // Later checks may hide them again but never make them visible, so visibility only
        // narrows.
        if (!callEnabled || !PhoneActions.isVoiceCapable(activity))
            popupView.findViewById(R.id.item_row10).setVisibility(View.GONE);
        // hide sms row if function is not used or sms can't be sent
        if (!callEnabled || !PhoneActions.isSmsCapable(activity))
            popupView.findViewById(R.id.item_row6).setVisibility(View.GONE);


        // enable email button if specified in contact
        int actionFlags = ContactRepository.getActionFlags(recordId, activity, database);
        // actionFlags works as bits: value 2 enables mail, and value 1 enables call, SMS and
        // clipboard copy. For example, flags 3 keeps everything, while flags 1 hides mail.
        if ((actionFlags & 2) != 0) {
            ((Button) popupView.findViewById(R.id.item_cmd4)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    handlePopupAction(view, popupWindow);
                }
            });
        } else
            popupView.findViewById(R.id.item_cmd4).setVisibility(View.GONE);


        // check if SMS and call buttons should be visible
        if (!SettingsDatabase.findSetting(activity,
                getString(R.string.sys_show_incall_screen)).trim().equals("Y")) {
            // hide sms row
            popupView.findViewById(R.id.item_row6).setVisibility(View.GONE);
            // hide call row
            popupView.findViewById(R.id.item_row10).setVisibility(View.GONE);
        }

        else {
            // enable call and sms buttons if enabled in contact
            if ((actionFlags & 1) != 0) {
                // sms button
                ((Button) popupView.findViewById(R.id.item_cmd6)).setOnClickListener(new View.OnClickListener() {
                    // The SMS and call buttons receive listeners only when bit 1 is set; otherwise
                    // their rows are hidden.
                    public void onClick(View view) {
                        handlePopupAction(view, popupWindow);
                    }
                });

                // call button
                ((Button) popupView.findViewById(R.id.item_cmd10)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        handlePopupAction(view, popupWindow);
                    }
                });
            }
            // if not enabled
            else {
                // hide sms row
                popupView.findViewById(R.id.item_row6).setVisibility(View.GONE);
                // hide call row
                popupView.findViewById(R.id.item_row10).setVisibility(View.GONE);
            }
        }


        // enable copy to clipboard
        if (ClipboardHelper.isEnabled(activity) && (actionFlags & 1) != 0) {
            // show copy to clipboard button
            popupView.findViewById(R.id.item_cmd26).setVisibility(View.VISIBLE);
            // copy to clipboard click
            popupView.findViewById(R.id.item_cmd25).setOnClickListener(new View.OnClickListener() {
                // The copy listener is attached to item_cmd25 while item_cmd26's visibility is
                // what is toggled here.
                public void onClick(View view) {
                    handlePopupAction(view, popupWindow);
                }
            });
        }
        // if not enabled
        else
            popupView.findViewById(R.id.item_cmd26).setVisibility(View.GONE);


        // abort if there are no action buttons
        if (popupView.findViewById(R.id.item_row6).getVisibility() != View.VISIBLE &&
            popupView.findViewById(R.id.item_row10).getVisibility() != View.VISIBLE &&
            popupView.findViewById(R.id.item_cmd26).getVisibility() != View.VISIBLE)
            return;


        // show popup
        pb.show(activity, view, ThemeUtils.getThemeIndex(activity));
    }


    //==================================================================================================
    // Activity overrides
    //==================================================================================================

    //--------------------------------------------------------------------------------------------------
    // on result from started activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are passed to the superclass only and ignored here.
        super.onActivityResult(requestCode, resultCode, data);

        // if there is a result from call log entry list
        if (requestCode == 21092) {

            // A picker that returned no intent changes nothing.
            if (data == null)
                return;

            // Without a "cn" extra, the contact field keeps its current text.
            if (!data.hasExtra("cn"))
                return;

            // set name from contact list
            ((EditText) findViewById(R.id.pe_edit_contact)).setText(data.getStringExtra("cn"));

            // Writing text into the field here does not move focus, so the focus popup is not
            // triggered.
            return;
        }

    }


    //--------------------------------------------------------------------------------------------------
    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied and the title feature requested before setContentView. Android
        // rejects requestWindowFeature once content has been set, and the theme must be in place
        // before the layout is inflated.
        super.onCreate(savedInstanceState);

        // apply current theme
        ThemeUtils.applyTheme(activity);

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set content view
        setContentView(R.layout.dlg_pe_activity);

        // dialog parameters
        Intent intent = getIntent();

        // get database id saved in intent
        recordId = intent.getLongExtra("pi", -1);

        // get entry type
        entryType = intent.getIntExtra("pt", -1);

        // get parent category id
        parentId = intent.getLongExtra("pc", -1);

        // set in intent to force new name at creation time
        suggestedName = intent.getStringExtra("sn");

        // reference database
        settings = new SettingsDatabase(getApplicationContext());
        // Opened per activity instance and closed in onDestroy.
        database = new DatabaseHelper(getApplicationContext());
        // This settings snapshot is used only for the no-phone row. Other checks read settings
        // again through settings.getSetting each time.
        ContentValues row = SettingsDatabase.loadAllSettings(getApplicationContext());

        // contacts popup menu button
        findViewById(R.id.pe_contacts_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the action popup with a "?" title; the popup may stay hidden if no action
                // is available.
                showActionPopup(view, "?");
            }
        });


        // send mail
        final ImageButton sms_button = findViewById(R.id.pe_sms);
        // The pe_sms button opens a mail chooser addressed to the pe_edit_phone text. It requires
        // a saved record, because the name tokens are read from the database by recordId.
        sms_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // only if entry was previously saved
                if (recordId == -1) return;

                // abort if no address
                if (((EditText) findViewById(R.id.pe_edit_phone)).getText().toString().trim().length() < 2) return;

                // recipient
                String[] recipients = {((EditText) findViewById(R.id.pe_edit_phone)).getText().toString().trim()};

                // default message text
                String message = settings.getSetting(activity.getString(R.string.sys_sms_format));

                // replace tokens
                message = message.replace(activity.getString(R.string.sys_sms_mydbmilling), ContactRepository.getFormattedName(activity, database, recordId, 0));
                // Uses the same token substitution as the popup mail action. Here the address
                // comes from the live edit field while the names come from the stored row, so an
                // unsaved address edit is used but unsaved name edits are not.
                message = message.replace(activity.getString(R.string.sys_sms_surname), ContactRepository.getFormattedName(activity, database, recordId, 1));
                message = message.replace(activity.getString(R.string.sys_sms_targetdate), settings.getSetting(activity.getString(R.string.sys_sms_date_header)));

                // open mail client
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, recipients);
                i.putExtra(Intent.EXTRA_SUBJECT, "... ?");
                i.putExtra(Intent.EXTRA_TEXT, message);
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.frm_cm_mail)));
            }
        });


        // insert marker lines into notes edit control
        ((ImageView) findViewById(R.id.pe_time_line)).setOnClickListener(new View.OnClickListener() {
            // Appends a separator line at the end of the notes, regardless of cursor position.
            public void onClick(View view) {
                ((EditText) findViewById(R.id.pe_edit_notes)).append(
                        "\n------\n");
            }
        });

        // insert date and time
        ((ImageView) findViewById(R.id.pe_time_date)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // set format according to system settings
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                // Both formats follow the device's locale and 12/24-hour settings. new Date() is
                // read separately for the date and the time.
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.pe_edit_notes)).append(
                        " * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
            }

        });

        // save button
        ((ImageButton) findViewById(R.id.pe_save)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Save and cancel share one handler, which branches on the clicked view id.
                handleSaveOrCancel(view.getId());
            }
        });

        // cancel button
        ((ImageButton) findViewById(R.id.pe_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleSaveOrCancel(view.getId());
            }
        });


        // delete button
        if (recordId == -1)
            findViewById(R.id.pe_delete).setVisibility(View.GONE);
            // display delete button for existing records only
        else {
            // Only existing records can be deleted. The dialog's final flag is true exactly when a
            // call-log contact is linked, so the confirmation can also offer to remove it.
            findViewById(R.id.pe_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.pe_delete).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // with call log contact
                    if (callLogId > 0)
                        CheckBoxDialog.showCheckBoxDialog(view, "?", "",
                                actionHandler, true);
                    // without call log contact
                    else
                        CheckBoxDialog.showCheckBoxDialog(view, "?", "",
                                actionHandler, false);
                }
            });
        }

        // if vehicle is selected - collapse options table
        if (entryType == 2) {
            ((RelativeLayout) findViewById(R.id.pe_no_phone_row)).setVisibility(View.GONE);
            // Vehicles hide the phone-related controls, matching the vehicle save path that never
            // reads pe_edit_phone.
            findViewById(R.id.pe_empty_phone_txt).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.pe_edit_financial_hdr)).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.pe_edit_phone)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.pe_sms)).setVisibility(View.GONE);
        }

        // hide no-phone row if call log is disabled
        if (!row.getAsString(getResources().getString(R.string.sys_show_incall_screen)).trim().equals("Y"))
            ((RelativeLayout) findViewById(R.id.pe_no_phone_row)).setVisibility(View.GONE);


        ((EditText) findViewById(R.id.pe_edit_contact)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The popup opens only on a focus gain while suppressFocusPopup is true and the field
            // is empty. Every other focus event resets the flag to true, so suppression lasts for
            // one focus change only.
            public void onFocusChange(View v, boolean hasFocus) {

                // focus lost or popup disabled once - re-enable popup
                if (!(hasFocus && suppressFocusPopup)) {
                    suppressFocusPopup = true;
                    return;
                }

                // The cast holds because this listener is attached only to the pe_edit_contact
                // EditText.
                EditText editText = (EditText) v;

                // if field is empty
                if (editText.getText().toString() == null || editText.getText().toString().isEmpty()) {
                    // hide keyboard
                    ThemeUtils.hideKeyboard(activity, v);

                    // open call log popup
                    ChoiceDialog.show(activity, callLogResultHandler,
                            R.layout.popup_cl_entry_helper, new int[]{R.id.action_cl_list, R.id.action_cl_key},
                            getString(R.string.cl_cl_key_info), Gravity.CENTER, v);
                }
            }
        });

        // view helper
        viewHelper = new SlideAnimator();
        // Runs after setContentView, so the helper can find the inflated views it toggles.
        viewHelper.setupToggle(activity);
    }


    //--------------------------------------------------------------------------------------------------
    // on activity destroyed
    @Override
    protected void onDestroy() {

        // close database
        super.onDestroy();
        // Releases the DatabaseHelper created in onCreate.
        database.close();
    }


    //--------------------------------------------------------------------------------------------------
    // on activity start
    @Override
    protected void onStart() {

        // The "?" placeholder header is replaced by loadEntry when a stored row loads.
        super.onStart();

        // set person header
        if (entryType == 1)
            ((TextView) findViewById(R.id.pe_head_phone)).setText(getResources().getString(R.string.pe_person_name) + " : ?");
            // set vehicle header
        else if (entryType == 2)
            ((TextView) findViewById(R.id.pe_head_phone)).setText(getResources().getString(R.string.vehicle_entry_head) + " : ?");

        // load database entry
        if (recordId != -1)
            loadEntry(recordId);

            // force suggested name
        else if (suggestedName != null) {
            ((EditText) findViewById(R.id.pe_edit_fname)).setText(suggestedName);
            ((EditText) findViewById(R.id.pe_edit_lname)).setText(suggestedName);
            // Both name fields receive the same suggested text. Clearing it afterwards stops a
            // later onStart, where recordId is still -1, from overwriting the user's edits.
            suggestedName = null;
        }

        ((EditText) findViewById(R.id.pe_edit_lname)).clearFocus();
    }

}
