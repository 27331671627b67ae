/*
 * Shows the saved customers as a filterable, tappable list and acts on the customer the user
 * picks. populateList rebuilds the rows from ContactRepository, keeping only those whose first
 * name, last name or phone contains the search text, and highlightMatches colours the matched
 * text. Tapping a row either returns the customer id to the caller (select mode) or opens a popup
 * menu whose buttons all go to handleActionClick. That method dials, texts, e-mails, copies to the
 * clipboard or starts the edit, timeline and reservation screens. Lifecycle callbacks and the menu
 * callback resync the repository and rebuild the list, and `selectedItem` carries the tapped row
 * between the row click, the popup and handleActionClick.
 */
package gmin.app.reservations.pht.free;

import display.DisplayUtils;
import popup.PopupBuilder;

import app.ui.ActionPopup;
import app.ui.ApptLookup;
import app.ui.CameraPermissionHelper;
import app.ui.ClipboardHelper;
import app.ui.ContactRepository;
import app.ui.EntryRow;
import app.ui.DatabaseHelper;
import app.ui.PhoneActions;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;

import widgets.CustomerTextView;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.pht.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomersActivity extends ComponentActivity {
    /**
     * Set up in onCreate by setupToggle on this activity; it is not used again in this class.
     */
    private SlideAnimator startupHelper;
    //modes
    private int pickerMode = -1;
    /**
     * Static, so it is shared by every instance; it is loaded once in each onCreate and later read
     * by showCustomerItemMenuPopup for the phone service preference.
     */
    static ContentValues settings;
    private DatabaseHelper database = null;
    private SettingsDatabase settingsStore = null;
    private Handler handler = null;
    /**
     * Holds the generated customer rows; populateList clears and refills it on every rebuild.
     */
    LinearLayout listContainer = null;
    AutoCompleteTextView searchInput = null;
    /**
     * Alias for this activity, passed as the Context to the helper classes and used inside the
     * anonymous listeners.
     */
    ComponentActivity hostActivity = this;
    /**
     * Set from the "ppm" extra; when true, tapping a row returns its id to the caller instead of
     * opening the action menu.
     */
    private boolean customerSelectMode = false;

    /**
     * Rebuilds the whole list: every call removes all rows, reads the contacts for the current
     * pickerMode and adds one row per contact that passes the filter. It runs on each search
     * keystroke and on start, resume, configuration change, activity result and mode change.
     */
    private void populateList(String searchString) {
        final LinearLayout.LayoutParams nestedLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nestedLayout.setMargins(0, 0, 0, 0);
        final LinearLayout.LayoutParams nestedLayoutImgView = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.list_thumbnail_db_w), getResources().getDimensionPixelSize(R.dimen.list_thumbnail_db));
        nestedLayoutImgView.setMargins(getResources().getDimensionPixelSize(R.dimen.h_list_padding_l), 0, getResources().getDimensionPixelSize(R.dimen.h_list_padding_l_thumb), 0);
        nestedLayoutImgView.gravity = Gravity.CENTER_VERTICAL;
        // Maps a contact id to a background resource used for the small colour swatch at the start
        // of each row.
        HashMap<Long, Integer> colors = ApptLookup.loadBackgroundMap(hostActivity, database);
        int textColor = ThemeUtils.resolveColor(hostActivity, R.attr.n3ResulttListTiltleTextColor);
        ArrayList<EntryRow> dbList = ContactRepository.listContacts(pickerMode, hostActivity, database);
        listContainer.removeAllViews();
        // The usable row width is the screen width minus the side margin on both the left and the
        // right.
        int phoneWidth = DisplayUtils.getScreenWidth(hostActivity) - getResources().getDimensionPixelSize(R.dimen.h_line_list_margin_l) * 2; //margin right, left
        if (dbList != null) {
            // Builds a case-insensitive "contains" pattern: the lowered search text is quoted so
            // characters such as '.' or '+' match literally, e.g. "An" gives ".*\Qan\E.*", which
            // matches "Anna". An empty search matches every row.
            String patternString = ".*";
            if (searchString != "") {
                patternString += Pattern.quote(searchString.toLowerCase()) + ".*";
            }
            int counter = 0;
            ContentValues recordValues = null;
            for (EntryRow item : dbList) {
                recordValues = item.getValues();
                // A contact is skipped only when none of first name, last name and phone contains
                // the search text; one matching field is enough to keep the row.
                if (!recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewfirstname)).toLowerCase().matches(patternString)
                        && !recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewlast_name)).toLowerCase().matches(patternString)
                        && !recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewphone)).toLowerCase().matches(patternString)) {
                    continue;
                }
                // Final copy so the click listener can return this contact's id in select mode.
                final long id = item.getId();
                final LinearLayout finalNestedForAndroid3plus1 = new LinearLayout(hostActivity);
                finalNestedForAndroid3plus1.setOrientation(LinearLayout.HORIZONTAL);
                finalNestedForAndroid3plus1.setBackgroundResource(ThemeUtils.resolveDrawable(hostActivity, R.attr.n3ResultItemBackground));
                finalNestedForAndroid3plus1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Outside select mode the listener looks for the CustomerTextView child,
                        // stores it in selectedItem and opens the action menu for it; later menu
                        // actions read the customer id from that field.
                        if (!customerSelectMode) {
                            for (int i = 0; i < finalNestedForAndroid3plus1.getChildCount(); i++) {
                                if (finalNestedForAndroid3plus1.getChildAt(i) instanceof CustomerTextView) {
                                    selectedItem = (CustomerTextView) finalNestedForAndroid3plus1.getChildAt(i);
                                    showCustomerItemMenuPopup(selectedItem);
                                    return;
                                }
                            }
                        } else {
                            // In select mode the tapped contact's id goes back to the caller under
                            // "pid" with RESULT_OK, and the activity closes.
                            Intent data = new Intent();
                            data.putExtra("pid", id);
                            // Activity finished ok, return the data
                            CustomersActivity.this.setResult(RESULT_OK, data);
                            CustomersActivity.this.finish();
                        }
                    }
                });
                finalNestedForAndroid3plus1.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h), hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h), hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h), hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h));
                final View appColor = new View(hostActivity);
                appColor.setClickable(false);
                // If the contact has no entry in the colour map, unboxing the missing value
                // throws; the exception is caught and the row is built without a swatch.
                try {
                    appColor.setBackgroundResource(colors.get(recordValues.getAsLong(getResources().getString(R.string.n3DbContactSrcviewid))));
                    finalNestedForAndroid3plus1.addView(appColor, nestedLayoutImgView);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Row title is "First Last", with "  /  phone" appended when the phone is
                // non-blank, e.g. "Anna Smith  /  5551234".
                String customerTitle = recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewfirstname)) + " " + recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewlast_name));
                if (recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewphone)) != null && !recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewphone)).trim().isEmpty()) {
                    customerTitle += "  /  " + recordValues.getAsString(getResources().getString(R.string.n3DbContactSrcviewphone));
                }
                // The text view carries the contact id, so the click handler and the popup can
                // find the customer without another lookup.
                CustomerTextView nestedPart1 = new CustomerTextView(getApplicationContext(), item.getId());
                ThemeUtils.applyTextStyle(hostActivity, nestedPart1,
                        R.style.n3ListViewTitlesTextAppearance);
                nestedPart1.setTextColor(textColor);

                nestedPart1.setSingleLine(true);
                nestedPart1.setGravity(Gravity.CENTER_VERTICAL);
                nestedPart1.setText(customerTitle);

                // Runs after setText because highlightMatches reads the view's current text and
                // replaces it with a spanned copy.
                highlightMatches(nestedPart1);

                // Numbers the visible rows in display order, "cu_0", "cu_1" and so on;
                // filtered-out contacts take no number.
                nestedPart1.setContentDescription("cu_" + (counter++));
                nestedPart1.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_padding_l)
                        , hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h)
                        , hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h)
                        , hostActivity.getResources().getDimensionPixelSize(R.dimen.h_list_layout_margin_h));

                // The minimum width stretches the row across the screen; it is only applied when
                // the computed width is over 100 pixels.
                if (phoneWidth > 100) finalNestedForAndroid3plus1.setMinimumWidth(phoneWidth);
                finalNestedForAndroid3plus1.addView(nestedPart1);
                listContainer.addView(finalNestedForAndroid3plus1, nestedLayout);
            }
        }

        listContainer.invalidate();
    }
    /**
     * Colours every case-insensitive occurrence of the search field's text in the given view. It
     * reads the field directly rather than taking the filter as a parameter.
     */
    private void highlightMatches(TextView embeddedText) {
        Spannable WordtoSpan = new SpannableString(embeddedText.getText());

        String cFilter = ((AutoCompleteTextView) findViewById(R.id.search_field)).getText().toString();
        // No highlighting for an empty filter, and below, none for filters shorter than two
        // characters after trimming.
        if (cFilter == null || cFilter.isEmpty()) return;

        int ccolor = ThemeUtils.resolveColor(hostActivity, R.attr.n3ResultItemTitleHighlightColor);

        if (cFilter.trim().length() < 2) return;
        ArrayList<Integer> startIndexes = new ArrayList<Integer>();
        startIndexes.clear();
        int startIndex = 0;
        int counter = 0;

        // Each search restarts one character after the previous hit, so overlapping matches are
        // all coloured, e.g. "ana" in "Banana" is found at 1 and again at 3. When nothing more is
        // found, startIndex jumps to the end and the loop stops.
        while (startIndex < embeddedText.getText().length()) {
            int indexStart = embeddedText.getText().toString().toLowerCase().indexOf(cFilter.toLowerCase(), startIndex);
            if (indexStart >= 0) {
                startIndexes.add(counter, new Integer(indexStart));

                // Each span covers the untrimmed filter length from the hit position, which is the
                // same length indexOf just matched.
                WordtoSpan.setSpan(new ForegroundColorSpan(ccolor),
                        indexStart, indexStart + cFilter.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startIndex = indexStart + 1;
                counter++;
            } else {
                startIndex = embeddedText.getText().length();
            }
        }
        // The spanned copy replaces the plain text so the colour spans are shown.
        embeddedText.setText(WordtoSpan);
    }

    /**
     * The row last tapped; handleActionClick and showCustomerItemMenuPopup read its customerId, so
     * it has to be set before either runs.
     */
    CustomerTextView selectedItem = null;

    /**
     * Dispatches a popup button by its view id, always acting on selectedItem's customer. It
     * always returns true, even when a branch stops early.
     */
    public boolean handleActionClick(View clicked) {
        final ContentValues customer;
        switch (clicked.getId()) {
            case R.id.img_phone:
            case R.id.img_email:
            case R.id.img_sms:

                customer = ContactRepository.getContact(selectedItem.customerId,
                        hostActivity, database);
                if (customer == null) {
                    break;
                }
                String customerEmail = customer.getAsString(getApplicationContext().getResources().getString(R.string.n3DbContactSrcviewphone)).trim();
                String emailMessage = settingsStore.getSetting(hostActivity.getString(R.string.n3EmailSettingText));
                emailMessage = emailMessage.replace(hostActivity.getString(R.string.n3ReplaceTemplatecustomerAddress), ContactRepository.getAddressLine(hostActivity,
                        database, selectedItem.customerId, 0));
                emailMessage = emailMessage.replace(hostActivity.getString(R.string.n3ReplaceTemplatecustomerAddress2), ContactRepository.getAddressLine(hostActivity,
                        database, selectedItem.customerId, 1));
                emailMessage = emailMessage.replace(hostActivity.getString(R.string.n3ReplaceTemplateBusinessPhone), settingsStore.getSetting(hostActivity.getString(R.string.n3FeatureBusinessNumber)));

                // The e-mail branch swaps the phone number for the contact's e-mail address. Each
                // of the three actions is skipped when its address or number is shorter than 4
                // characters after trimming.
                if (clicked.getId() == R.id.img_email) {
                    customerEmail = customer.getAsString(hostActivity.getString(R.string.n3DbContactSrcviewemail)).trim();
                    if (customerEmail.length() < 4) break;
                    Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{customerEmail});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
                    // The "message/rfc822" type limits the chooser to apps that handle e-mail.
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.n3SendEmailIntentChooser)));

                } else if (clicked.getId() == R.id.img_sms) {
                    if (customerEmail.length() < 4) break;
                    PhoneActions.sendSms(this, customerEmail, emailMessage);
                } else {
                    if (customerEmail.length() < 4) break;
                    PhoneActions.dialNumber(this, customerEmail);
                }
                break;
            case R.id.menu_edit:
                // pickerMode -1 edits with CreateUserActivity; any other mode uses
                // AddEditVEpersonActivity with "pt" set to 1. Both use the request code whose
                // result onActivityResult handles by resyncing and rebuilding the list.
                if (pickerMode == -1) {
                    Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", selectedItem.customerId);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.new_profile_requestcode));
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
                    intent.putExtra("pi", selectedItem.customerId);
                    intent.putExtra("pt", 1);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.new_profile_requestcode));
                }
                break;
            case R.id.menu_book_contact:
                Intent intent = new Intent(hostActivity, ActTimeLine.class);
                // The id is boxed as a Long, so the timeline reads it back as a long extra.
                intent.putExtra("pi", new Long(selectedItem.customerId));
                startActivityForResult(intent, 19492);
                break;
            case R.id.menu_phone_call:
            case R.id.menu_edit_finance:
                // Both menu ids copy the contact's trimmed phone number to the clipboard, labelled
                // "First Last", or only the first name when that is empty.
                customer = ContactRepository.getContact(selectedItem.customerId,
                        hostActivity, database);
                if (customer == null) {
                    break;
                }
                String lineNr = customer.getAsString(getApplicationContext().getResources().getString(R.string.n3DbContactSrcviewphone)).trim();
                String customerName = "" + customer.getAsString(getString(R.string.n3DbContactSrcviewfirstname));
                if (!customerName.isEmpty())
                    customerName += " " + customer.getAsString(getString(R.string.n3DbContactSrcviewlast_name));
                ClipboardHelper.copyToClipboard(hostActivity, lineNr, customerName);
                break;

            case R.id.check_ava:
                // Opens the reservation search for this customer, passing the id as "cid"; no
                // result is expected.
                Intent southCheck = new Intent(getApplicationContext(), SearchReservationActivity.class);
                southCheck.putExtra("cid", selectedItem.customerId);
                startActivity(southCheck);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContactRepository.sync(hostActivity, database);
        populateList("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.applyTheme(hostActivity, R.id.activity_root);

        if (searchInput == null || searchInput.getEditableText().toString() == null) {
            populateList("");
        } else {
            populateList("" + searchInput.getEditableText().toString().trim());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(hostActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers);
        ThemeUtils.applyTheme(hostActivity, R.id.activity_root);
        // Callers that pass "ppm" put the screen into select mode and hide the address-book and
        // mode-menu buttons, so only picking or creating a contact stays available.
        if (getIntent() != null && getIntent().hasExtra("ppm")) {
            customerSelectMode = getIntent().getBooleanExtra("ppm", false);
            findViewById(R.id.phone_address_book).setVisibility(View.GONE);
            findViewById(R.id.menu_search).setVisibility(View.GONE);
        }
        // "m" selects the contact set: -1 (the default) is the customer manager, and other values
        // switch the title, edit screen and menu contents.
        if (getIntent() != null && getIntent().hasExtra("m")) {
            pickerMode = (int) getIntent().getIntExtra("m", -1);
        }
        //Setup the DataBase
        database = new DatabaseHelper(getApplicationContext());
        settingsStore = new SettingsDatabase(getApplicationContext());
        //load all settings
        settings = SettingsDatabase.loadAllSettings(getApplicationContext());

        if (pickerMode == -1) {
            ((TextView) findViewById(R.id.customers_main_title)).setText(getResources().getString(R.string.n3CustomerManagerTitleText));
        } else {
            ((TextView) findViewById(R.id.customers_main_title)).setText(getResources().getString(R.string.n3PickCustomerManagerTitleText));
        }
        // Used only to post the mode menu from the search button.
        handler = new Handler();
        listContainer = (LinearLayout) findViewById(R.id.main_list);
        /**
         * The searchbox functionality
         */
        searchInput = (AutoCompleteTextView) findViewById(R.id.search_field);
        searchInput.setHint(getApplicationContext().getResources().getString(R.string.n3SearchCustomerHintText));
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every keystroke rebuilds the list with the raw field text; trimming is left to the
            // other callers.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                populateList("" + s);
            }
        });
        // The new-contact button follows the same mode split as edit, passing id -1. In
        // non-manager mode it also sends the trimmed search text under "sn".
        ImageButton newItem = (ImageButton)findViewById(R.id.menu_new);
         newItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pickerMode == -1) {
                    Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", -1);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.new_profile_requestcode));
                } else {
                    Intent intent = new Intent(getApplicationContext(), AddEditVEpersonActivity.class);
                    intent.putExtra("pi", -1);
                    intent.putExtra("pt", 1);
                    intent.putExtra("sn", ((AutoCompleteTextView) findViewById(R.id.search_field)).getText().toString().trim());
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.new_profile_requestcode));
                }
            }
        });

        findViewById(R.id.menu_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posting defers showing the popup until the click handling has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ActionPopup actionPopup = new ActionPopup();
                        actionPopup.showActionPopup(hostActivity, menuCallback);
                    }
                });
            }
        });
        // The address-book button is only wired outside select mode, where it stays visible; it
        // passes the current pickerMode as "pt".
        if (!customerSelectMode) {
            findViewById(R.id.phone_address_book).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
                    intent.putExtra("pt", new Integer(pickerMode));
                    startActivity(intent);
                }
            });
        }

        startupHelper = new SlideAnimator();
        startupHelper.setupToggle(hostActivity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new ActionPopup().showActionPopup(hostActivity, menuCallback);
        return false;
    }

    /**
     * Receives the mode popup's choice in arg1: cancel gives manager mode (-1), ok gives mode 1,
     * and any other value keeps the current mode. Title and list are then refreshed for that mode
     * with the trimmed search text.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.cancel_dialog: {
                    pickerMode = -1;
                    break;
                }
                case R.id.ok_dialog: {
                    pickerMode = 1;
                    break;
                }
            }
            if (pickerMode == -1) {
                ((TextView) findViewById(R.id.customers_main_title)).setText(getResources().getString(R.string.n3CustomerManagerTitleText));
            } else {
                ((TextView) findViewById(R.id.customers_main_title)).setText(getResources().getString(R.string.n3PickCustomerManagerTitleText));
            }
            populateList(((AutoCompleteTextView) findViewById(R.id.search_field)).getText().toString().trim());
            return true;
        }
    };



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper that onCreate opened; the list is not rebuilt after this point.
        database.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Handler handler = new Handler();
        // The status comes from the camera permission helper, which is given a fresh handler for
        // this call.
        int statusCode = CameraPermissionHelper.handleResult(this, handler, requestCode, permissions, grantResults);
        // Only status 0 reopens the menu for the last selected item, and only if one exists.
        if (statusCode == 0) {
            if (selectedItem != null) {
                showCustomerItemMenuPopup(selectedItem);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContactRepository.sync(hostActivity, database);
        if (searchInput == null || searchInput.getEditableText().toString() == null) {
            populateList("");
        } else {
            populateList("" + searchInput.getEditableText().toString().trim());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContactRepository.sync(hostActivity, database);
        populateList("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Builds and shows the action menu for a row. The title comes from the passed view, but every
     * capability check and later action uses selectedItem's customer id, so both must refer to the
     * same row. Each visible button dismisses the popup before calling handleActionClick.
     */
    public void showCustomerItemMenuPopup(View v) {
        final TextView selectedView = (TextView) v;
        final PopupBuilder builder = new PopupBuilder();

        builder.inflate(hostActivity, R.layout.popup_contact_menu);

        final View popup = builder.getContentView();
        final PopupWindow popupWindow = builder.getPopupWindow();

        builder.setTitle(selectedView.getText().toString());

        popup.findViewById(R.id.menu_edit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                handleActionClick(v);

            }
        });

        // reservations
        popup.findViewById(R.id.check_ava_layout).setVisibility(View.VISIBLE);
        popup.findViewById(R.id.check_ava).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                handleActionClick(v);
            }
        });

        // The reservation search row is shown by default and hidden only in mode 1.
        if (pickerMode == 1)
            popup.findViewById(R.id.check_ava_layout).setVisibility(View.GONE);


        // Book additional

        popup.findViewById(R.id.menu_book_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                handleActionClick(v);
            }
        });

        // The live phone service preference must be "Y" for the call and SMS rows to stay, and the
        // device must also be able to make voice calls or send SMS respectively.
        boolean voipPreferred = SettingsDatabase.findSetting(hostActivity, hostActivity.getString(R.string.n3PhoneServicePReferenceText)).trim().equals("Y");

        if (!voipPreferred || !PhoneActions.isVoiceCapable(hostActivity)) {
            popup.findViewById(R.id.img_phone_layout).setVisibility(View.GONE);
        }
        if (!voipPreferred || !PhoneActions.isSmsCapable(hostActivity)) {
            popup.findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
        }
        // Send message; bit 2 = e-mail, bit 1 = phone
        final int capabilities = ContactRepository.getCapabilities(selectedItem.customerId, hostActivity, database);
        // The e-mail button only gets a listener when bit 2 is set; otherwise its row is hidden,
        // e.g. capabilities 1 (phone only) hides e-mail.
        if ((capabilities & 2) != 0) {
            ((Button) popup.findViewById(R.id.img_email)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handleActionClick(v);
                }
            });
        } else {
            popup.findViewById(R.id.email_layout).setVisibility(View.GONE);
        }

        // This check uses the static settings loaded in onCreate rather than the live lookup
        // above; both "Y" and phone bit 1 are needed, or the SMS and call rows are hidden whatever
        // the earlier checks left visible.
        if (settings.getAsString(getResources().getString(R.string.n3PhoneServicePReferenceText)).trim().equals("Y")
                && (capabilities & 1) != 0) {
            ((Button) popup.findViewById(R.id.img_sms)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handleActionClick(v);
                }
            });
            ((Button) popup.findViewById(R.id.img_phone)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handleActionClick(v);
                }
            });

        } else {
            popup.findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
            popup.findViewById(R.id.img_phone_layout).setVisibility(View.GONE);
        }

        // The clipboard copy row appears only when the helper allows it and the contact has a
        // phone (bit 1). The listener goes on menu_phone_call, which handleActionClick treats like
        // menu_edit_finance.
        if (ClipboardHelper.isEnabled(hostActivity) && (capabilities & 1) != 0) {
            popup.findViewById(R.id.menu_edit_finance).setVisibility(View.VISIBLE);

            popup.findViewById(R.id.menu_phone_call).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                    handleActionClick(v);
                }
            });
        } else {
            popup.findViewById(R.id.menu_edit_finance).setVisibility(View.GONE);
        }

        // Anchors the popup to the tapped row's text view and styles it with the current theme
        // index.
        builder.show(hostActivity, selectedView, ThemeUtils.getThemeIndex(hostActivity));
    }
}
