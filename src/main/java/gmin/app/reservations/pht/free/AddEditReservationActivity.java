/*
 * Edits one stored reservation or creates a new one. onCreate reads the intent (an existing
 * appointment id, or a date and service for a new one), resets the form state and wires the
 * buttons to popups and sub-activities. Then onStart calls loadReservation, which fills from the
 * database only the fields still at their "unset" values (-1 for ids, -2 for reminders, "?" for
 * the service code). Popups report back through the Handler.Callback fields and sub-activities
 * through onActivityResult, keyed by request code; both update the fields and redraw the affected
 * views. handleActionButton runs the save checks, writes the row and its item links, queues sync
 * and reminders, and finishes.
 */
package gmin.app.reservations.pht.free;

import app.ui.AdBannerLoader;
import app.ui.AppointmentItemDb;
import app.ui.ApptLookup;
import app.ui.AutoCompleteHelper;
import app.ui.BreedStore;
import app.ui.CameraPermissionHelper;
import app.ui.CheckBoxDialog;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.ItemListPopup;
import app.ui.ItemPickerDialog;
import app.ui.ItemPickerPopup;
import app.ui.ItemQuery;
import app.ui.LineItem;
import app.ui.CategoryStore;
import app.ui.OwnerRepository;
import app.ui.PhoneActions;
import app.ui.PriceModeDialog;
import app.ui.ProductExpiry;
import app.ui.ReceiptBuilder;
import app.ui.ReminderOptions;
import app.ui.ReminderScheduler;
import app.ui.ServantChoicePopup;
import app.ui.ServantDao;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.TemplatePicker;
import app.ui.TriggerSyncDb;
import app.ui.UiUtils;
import alarm.ExactAlarmHelper;
import sync.CompanionApp;
import sync.SyncScheduler;
import sync.WidgetUpdater;
import views.ItemSummaryRow;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * All form state lives in fields rather than in the views. This lets loadReservation, which runs
 * on every onStart, skip whatever has already been chosen. It also means onCreate must set the
 * ids, dates and sentinels before the first onStart reads them.
 */
public class AddEditReservationActivity extends ComponentActivity {

    /**
     * Alias of this, used inside anonymous listeners and callbacks where a Context or the activity
     * itself is needed.
     */
    private final ComponentActivity activity = this;
    private SettingsDatabase settings = null;
    private DatabaseHelper database = null;
    /**
     * Request codes matched in onActivityResult. REQUEST_SERVICE_SELECT is used when the
     * service-details editor opens, and REQUEST_EXACT_ALARM when the exact-alarm settings screen
     * opens.
     */
    private final int REQUEST_SERVICE_SELECT = 43612;
    private final int REQUEST_EXACT_ALARM = 43613;

    private AdView adView;
    /**
     * Created in onCreate and handed the activity through setupToggle; the rest of this class does
     * not read it.
     */
    private SlideAnimator adBannerLoader;

    /**
     * Snapshot of all settings, loaded once in onCreate. Only the smapp key is read from it, to
     * decide whether the end-reminder controls are hidden.
     */
    private ContentValues settingsValues =null;

    /**
     * Main-thread handler. Save uses it to defer the work by 20 ms, both companion-app install
     * prompts are posted through it, and it is passed to the permission helper.
     */
    private final Handler handler = new Handler();

    // When set, the stay ends at 23:00 of its last day instead of at midnight of the following day
    private boolean inclusiveEndDay = false;

    /**
     * -1 means a new reservation. It is set from the appointment_db_id extra in onCreate and used
     * as the key for loading, updating, deleting and the overlap checks.
     */
    long appointmentId=-1;
    /**
     * Owner rows behind the name autocomplete. They are reloaded in onStart and after a customer
     * form returns, and the name watcher scans them to resolve customerId.
     */
    ArrayList customers=null;

    // Values loaded for an existing reservation, compared on save
    private Long initialStart = null;
    private Long initialEnd = null;
    private Integer initialType = null;
    private Long initialServiceId = null;
    private Long initialServantId = null;

    /**
     * Items belonging to the current customer. onActivityResult compares selectedItemIds against
     * these rows and drops items the customer does not own.
     */
    ArrayList customerItems = null;
    /**
     * Ids of the items linked to this reservation, stored as Long objects. contains and
     * remove(Object) compare by equals, so the additions box explicitly. The list is rebuilt from
     * the link table in onCreate and written back to it on save.
     */
    ArrayList selectedItemIds = new ArrayList();
    /**
     * -1 while no customer is resolved. The name watcher resets it to -1 on every edit and sets it
     * again only on an exact full-name match. Save refuses to continue while it is -1.
     */
    long customerId=-1;
    /**
     * Start is normalised to 00:00:01 of its day. End is rebuilt from the start: start plus
     * totalDays at 00:00:01, or start plus totalDays-1 at 23:00:01 when inclusiveEndDay is on.
     * Example: a start of 10 March with 3 days ends on 13 March 00:00:01, or on 12 March 23:00:01
     * in inclusive mode.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;
    /**
     * -1 means not loaded yet. A new reservation starts as the untracked type, and a save after a
     * date change also stores the untracked type.
     */
    private int appointmentType = -1;
    /**
     * -1 means not loaded yet; once set, the count from the date picker wins over the stored
     * value. Save raises any value below 1 to 1.
     */
    private int totalDays = -1;
    /**
     * -2 means not decided yet. loadReservation replaces it with the stored value, or with -1 when
     * there is no stored row. -1 is the "off" value that the permission checks skip.
     */
    int startReminder = -2;
    int endReminder = -2;
    /**
     * -1 until resolved. onCreate resets it so that loadReservation picks the stored servant, or
     * the default servant when the stored one is -1.
     */
    long servantId = -1;
    /**
     * "?" marks a code that has not been loaded. loadReservation replaces it with the stored code,
     * or with "" for a new reservation. Save writes the code only once it is no longer "?".
     */
    String serviceCode = "?";
    /**
     * -1 means no rate is chosen. Picking a new service resets it, and save writes the rate column
     * only when it is set.
     */
    long rateId = -1;
    /**
     * Set only when a date picker returns a date that differs from the one it was given. On save
     * it stores the untracked type, queues a sync for an edit, and returns the start date in the
     * result intent.
     */
    boolean datesChanged = false;
    /**
     * Taken from the srvc_id extra, or from the stored row when that extra is absent. While it is
     * -1, save opens the template picker instead of saving.
     */
    long serviceId = -1;
    /**
     * Sum of the billed receipt lines; loadServiceLines resets it and rebuilds it.
     */
    double servicesTotal=0;

    /**
     * Rate price multiplied by totalDays, set by updateSelectedService. Together with
     * servicesTotal it forms the automatic subtotal.
     */
    double rateTotal=0;

    /**
     * Starts automatic. The price dialog, a stored label that differs from the first configured
     * one, or a manual subtotal edit can switch it to custom. In custom mode updatePriceSummary
     * stops overwriting the subtotal.
     */
    int priceMode = PriceModeDialog.MODE_AUTO;
    // Tracks programmatic price-field updates so the watcher skips the user-edit check
    boolean settingPriceText = false;

    /**
     * Binds the customers list to the name field; onStart and onActivityResult rebind it each time
     * the list is reloaded.
     */
    AutoCompleteHelper suggestionAdapter = new AutoCompleteHelper();

    /**
     * onStart runs each time the activity becomes visible again, so this flag keeps the name
     * watcher from being added a second time.
     */
    private boolean customerWatcherAdded = false;
    /**
     * Set once save or onResume has opened a permission screen or prompt. After that, onResume
     * stops reopening it each time the user comes back.
     */
    private boolean permissionPromptShown = false;


    /**
     * Receives the servant chosen in the item list popup, as a Long in msg.obj. Any exception from
     * the cast or the lookup is swallowed, leaving the previously shown servant in place.
     */
    Handler.Callback servantCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if(message.obj!=null) {
                try {
                    showServant((Long) message.obj);
                } catch (Exception ignored) {
                }
            }

            return true;
        }
    };



    /**
     * Result of the start-reminder popup: arg1 carries the option value and obj its label. A null
     * obj means the popup closed without a choice, so the reminder stays as it was.
     */
    Handler.Callback startReminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.obj==null)
                return true;
            startReminder = msg.arg1;
            ((TextView) findViewById(R.id.tv_reminder)).setText((String) msg.obj);
            updateStartIcon();

            return true;
        }
    };

    /**
     * Recolours the start-reminder icon for the current option. Call it after every change to
     * startReminder so the icon and the label stay in step.
     */
    private void updateStartIcon() {
        ((ImageView) findViewById(R.id.iv_8)).setImageResource(ReminderOptions.colorForOption(activity, startReminder));
    }

    private void updateEndIcon() {
        ((ImageView) findViewById(R.id.iv_13)).setImageResource(ReminderOptions.colorForOption(activity, endReminder));
    }

    /**
     * Same handling as the start-reminder callback, applied to the end reminder, its label and its
     * icon.
     */
    Handler.Callback endReminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.obj==null)
                return true;
            endReminder = msg.arg1;
            ((TextView) findViewById(R.id.tv_endreminder)).setText((String) msg.obj);
            updateEndIcon();

            return true;
        }
    };




    /**
     * Result of the template picker, with the service id in obj. It shows the new service, re-runs
     * the overlap check and then clears the rate together with its summary lines through
     * updateSelectedService(-1).
     */
    Handler.Callback serviceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null)
                return false;
            serviceId = (long)msg.obj;
            refreshServiceView();

            // The "**" marker is written by updateDateViews for an unchecked reservation whose
            // dates were not changed. In that state the overlap check and save-button update are
            // skipped unless the dates have since changed.
            if(!((TextView)findViewById(R.id.textSrvcHours)).getText().toString().contains("**")
                    || datesChanged)
                updateSaveButton();

            rateId = -1;
            updateSelectedService(-1);
            return true;
        }
    };

    /**
     * Shows the name and colour of serviceId. A stored colour of -1 falls back to the light yellow
     * drawable. An unknown id leaves the views unchanged.
     */
    private void refreshServiceView() {
        ContentValues serviceValues = EntryQuery.getService(serviceId, activity, database);

        if (serviceValues!=null && serviceValues.size()!=0){
            ((TextView) findViewById(R.id.tv_selected_service)).setText(serviceValues.getAsString(activity.getString(R.string.fe_2_name)));
            int col = serviceValues.getAsInteger(getString(R.string.servicescolor));

            if(col==-1)
                findViewById(R.id.iv_10).setBackgroundResource(R.drawable.lightyellow);
            else
                findViewById(R.id.iv_10).setBackgroundColor(col);

        }
    }

    /**
     * Shows the servant on the servant button, using the servant's colour drawable and white text.
     * servantId changes only after the lookup succeeds, so an unknown id keeps the previous
     * servant.
     */
    private void showServant(long id) {
        ContentValues values = ApptLookup.getServant(id, activity, database);
        if (values == null)
            return;

        ((Button) activity.findViewById(R.id.btn_pet_person)).setBackgroundResource(ApptLookup.colorDrawable(activity, values.getAsInteger(activity.getString(R.string.sc_13_ds_servant_color))));
        ((Button) activity.findViewById(R.id.btn_pet_person)).setTextColor(0xFFFFFFFF);
        ((Button) activity.findViewById(R.id.btn_pet_person)).setText(values.getAsString(activity.getString(2131886704)) + values.getAsString(activity.getString(2131886701)));
        servantId = id;
    }

    /**
     * Writes the price label to all four label views, then recomputes the price summary, which
     * compares this label with the first configured label.
     */
    private void setServiceLabels(String label) {
        ((Button) findViewById(R.id.bt_price_mode)).setText(label);
        ((TextView) findViewById(R.id.pricemodetext)).setText(label);
        ((TextView) findViewById(R.id.t1)).setText(label);
        ((TextView) findViewById(R.id.tdd)).setText(label);
        updatePriceSummary(label);
    }

    /**
     * Item chosen in the servant choice popup. Negative ids and ids already in the list are
     * ignored; otherwise the id is appended and the item cards are redrawn.
     */
    Handler.Callback servicesCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long id = (long) msg.obj;

            if(id<0)
                return false;

            // id autoboxes to a Long here, so contains matches the stored Long values by equals.
            if(!selectedItemIds.contains(id)) {
                selectedItemIds.add(new Long(id));
                refreshItemList();
            }

            return false;
        }
    };

    /**
     * Builds one tappable card for a linked item and appends it to the linked-items list. The card
     * holds five label/value rows: item name, the name found through CategoryStore, breed, notes
     * and last appointment. An item that no longer exists gets no card at all.
     */
    private void addItemView(long itemId) {
        ViewGroup linkedItems = findViewById(R.id.linearLayout_linked_items);
        ViewGroup.MarginLayoutParams params = new LinearLayout
                .LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.Dp10), 0,
                getResources().getDimensionPixelSize(R.dimen.Dp10));

        ContentValues pp = ItemLinkDb.getItem(itemId,activity,database);
        // No card is added for a missing item. Save counts cards, so such an item does not satisfy
        // the "at least one item" check.
        if(pp==null || pp.size()==0)
            return;

        long ownerId = pp.getAsLong(getResources().getString(R.string.fi_4_ld_product_client));

        // The last-appointment text is looked up only for a positive owner id; otherwise that row
        // shows empty text.
        String lastAppt = ownerId>0 ? OwnerRepository.lastAppointmentText(activity, database, ownerId, 2) : "";

        String petName = pp.getAsString(getResources().getString(R.string.fi_0_ld_product_name));
        // Both lookups are dereferenced immediately, so the item's category and breed rows must
        // exist for the card to be built.
        String ownerName = CategoryStore.getCategory(pp.getAsLong(activity.getString(R.string.fi_5_ld_product_clientname)),activity,database).getAsString(getString(R.string.cn_0_ld_service_name));
        String breedName = BreedStore.getBreed(pp.getAsLong(activity.getString(R.string.fi_2_ld_product_category)),activity,database).getAsString(getResources().getString(R.string.ps_1_ds_service_name));
        String notes = pp.getAsString(getResources().getString(R.string.fi_3_ld_product_info));

        ViewGroup.MarginLayoutParams params2 = new TableLayout
                .LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.setMargins(getResources().getDimensionPixelSize(R.dimen.Dp10), getResources().getDimensionPixelSize(R.dimen.Dp10), getResources().getDimensionPixelSize(R.dimen.Dp10), getResources().getDimensionPixelSize(R.dimen.Dp10));

        TextView tv5;
        // The card carries the item id. Its click handler passes itemId to the edit/delete menu,
        // whose answer arrives in itemActionCallback.
        ItemSummaryRow tv6= new ItemSummaryRow(activity, itemId);

        tv6.setColumnShrinkable(1, true);
        tv6.setPadding(getResources().getDimensionPixelSize(R.dimen.Dp15), getResources().getDimensionPixelSize(R.dimen.Dp10), getResources().getDimensionPixelSize(R.dimen.Dp10), getResources().getDimensionPixelSize(R.dimen.Dp10));
        tv6.setBackgroundColor(0x1A888888);


        tv6.setOrientation(LinearLayout.VERTICAL);
        tv6.setContentDescription("fli_" +0);
        tv6.setClickable(true);

        tv6.setOnClickListener(new View.OnClickListener() {
            // Tap opens the edit / delete menu for the item
            @Override
            public void onClick(View v) {
                ItemPickerDialog.show(activity, itemId, 5, v,
                        getResources().getString(R.string.warning_item), itemActionCallback);
            }
        });


        TextView xv=null;



        // Each of the five rows repeats this pattern: a label cell in a sub colour and a value
        // cell indented by Dp15, placed in a TableRow with Dp10 margins on every side. Only the
        // name value is bold.
        String s21 = getResources().getString(R.string.pet_name);
        xv = new TextView(activity);
        tv5=  new TextView(activity);

        xv.setTextAppearance(activity, R.style.fontRowName);
        xv.setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_2));

        tv5.setTextAppearance(activity, R.style.fontRowName);
        tv5.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));

        xv.setText(s21+" ");

        tv5.setTypeface(null, Typeface.BOLD);
        tv5.setText(petName);

        TableRow tr = new TableRow(activity);
        tr.addView(xv);

        tv5.setPadding(getResources().getDimensionPixelSize(R.dimen.Dp15), 0, 0, 0);
        tr.addView(tv5);

        tv6.addView(tr, params2);




        s21 = getResources().getString(2131887522);
        xv = new TextView(activity);
        tv5=  new TextView(activity);

        xv.setTextAppearance(activity, R.style.fontRowName);
        xv.setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_1));

        tv5.setTextAppearance(activity, R.style.fontRowName);
        tv5.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));

        xv.setText(s21+" ");
        tv5.setText(ownerName);


        tr = new TableRow(activity);
        tr.addView(xv);

        tv5.setPadding(getResources().getDimensionPixelSize(R.dimen.Dp15), 0, 0, 0);
        tr.addView(tv5);

        tv6.addView(tr, params2);


        s21 = getResources().getString(R.string.as_0_ds_service_name);
        xv = new TextView(activity);
        tv5=  new TextView(activity);

        xv.setTextAppearance(activity, R.style.fontRowName);
        xv.setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_1));

        tv5.setTextAppearance(activity, R.style.fontRowName);
        tv5.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));

        xv.setText(s21+" ");
        tv5.setText(breedName);


        tr = new TableRow(activity);
        tr.addView(xv);

        tv5.setPadding(getResources().getDimensionPixelSize(R.dimen.Dp15), 0, 0, 0);
        tr.addView(tv5);

        tv6.addView(tr, params2);



        s21 = getResources().getString(R.string.spc_notice);
        xv = new TextView(activity);
        tv5=  new TextView(activity);

        xv.setTextAppearance(activity, R.style.fontRowName);
        xv.setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_1));

        tv5.setTextAppearance(activity, R.style.fontRowName);
        tv5.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));

        xv.setText(s21+" ");
        tv5.setText(notes);


        tr = new TableRow(activity);
        tr.addView(xv);

        tv5.setPadding(getResources().getDimensionPixelSize(R.dimen.Dp15), 0, 0, 0);
        tr.addView(tv5);

        tv6.addView(tr, params2);


        s21 = getResources().getString(R.string.last_appointment);
        xv = new TextView(activity);
        tv5=  new TextView(activity);

        xv.setTextAppearance(activity, R.style.fontRowName);
        xv.setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_1));

        tv5.setTextAppearance(activity, R.style.fontRowName);
        tv5.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));

        xv.setText(s21+" ");
        tv5.setText(lastAppt);


        tr = new TableRow(activity);
        tr.addView(xv);

        tv5.setPadding(getResources().getDimensionPixelSize(R.dimen.Dp15), 0, 0, 0);
        tr.addView(tv5);

        tv6.addView(tr, params2);


        // Cards are appended in the order of selectedItemIds.
        linkedItems.addView(tv6, params);

    }

    // Returns 1 when a permission screen or prompt was opened and saving has to wait
    private int ensureAlarmPermissions() {
        // Nothing is requested while both reminders are off (-1). onResume calls this too, until
        // a permission screen or prompt has been opened once.
        if( !(startReminder==-1 && endReminder==-1)){

            // On Android 12 (S) and later without exact-alarm permission, the system screen for
            // this package opens and saving waits; its result comes back under
            // REQUEST_EXACT_ALARM.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                if (!alarmManager.canScheduleExactAlarms()) {
                    Intent pop = new Intent();
                    pop.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    pop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    pop.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(pop, REQUEST_EXACT_ALARM);
                    return 1;
                }
            }

            // The notification checks apply only while the start reminder is on. A reservation
            // with only an end reminder skips them.
            if(!(startReminder==-1)){
                // On Android 13 (TIRAMISU) and later, a true result from the helper means a
                // request is pending. The overlay is hidden and saving waits; the answer is routed
                // through onRequestPermissionsResult.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU)
                    if(true ==CameraPermissionHelper.requestPermission(this, handler, 6))
                    {
                        try{
                            findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                        }catch (Exception ignored){}

                        return 1;
                    }


                // With notifications disabled, the app's notification settings screen opens and
                // saving waits.
                if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    try{
                        findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                    }catch (Exception ignored){}

                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivityForResult(intent,9999);

                    return 1;
                }
            }



            // Last check through ExactAlarmHelper. If it cannot schedule, a message is shown, and
            // dismissing that message asks for exact alarms. Otherwise the Android 12+ exact-alarm
            // check is repeated with the activity's own AlarmManager.
            ExactAlarmHelper alarmHelper = new ExactAlarmHelper();
            if(!alarmHelper.canSchedule(activity)){
                UiUtils.showMessage(activity, getString(R.string.d_checkbax_alarm_msg),
                                           null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        alarmHelper.requestExactAlarm(activity);
                        return false;
                    }
                });

                try{
                    findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                }catch (Exception ignored){}

                return 1;
            }else{
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    if (!alarmManager.canScheduleExactAlarms()) {
                        Intent pop = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        try{
                            findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                        }catch (Exception ignored){}

                        activity.startActivity(pop);
                        return 1;
                    }
                }

            }
        }

        // 0 means every check passed, or both reminders are off, so the caller may go on saving.
        return 0;
    }

    /**
     * Asks ReservationDb whether the current dates and service overlap another reservation,
     * passing appointmentId. Save is dimmed and disabled when they do. The result is returned so
     * handleActionButton can use it as a last check. startDate and endDate must already be set.
     */
    private boolean updateSaveButton() {
        boolean p = ReservationDb.hasOverlap(activity, database, appointmentId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), serviceId);

        if(p) {
            ((ImageButton) findViewById(R.id.save_id)).setEnabled(false);
            ((ImageButton) findViewById(R.id.save_id)).setAlpha(0.7f);
        } else {
            ((ImageButton) findViewById(R.id.save_id)).setEnabled(true);
            ((ImageButton) findViewById(R.id.save_id)).setAlpha(1f);
        }

        return p;
    }

    // Returns the first configured price label, or the default label if none
    private String defaultServiceName() {
        // srvc_last_used holds a list separated by commas or spaces. Empty pieces from leading or
        // repeated separators are skipped. Example: " ,A B" splits to "", "", "A", "B", and "A" is
        // returned.
        String p = activity.getString(R.string.default_price_mode_label);
        String u = settings.getSetting(activity.getString(R.string.srvc_last_used));

        if (u == null || u.isEmpty())
            return p;

        for (String n : u.split("[,\\ ]"))
            if (!n.isEmpty())
                return n;

        return p;
    }

    // Fills the empty amount fields with the given values
    private void fillDefaultAmounts(double r, double r2, double e, double t) {

        if (((EditText) findViewById(R.id.et_subtotal)).getText().toString() == null ||
             ((EditText) findViewById(R.id.et_subtotal)).getText().toString().isEmpty()) {
            // Only empty fields are filled, so text the user typed survives the reload in onStart.
            // Whole numbers print without decimals: 12.0 gives "12", while 12.5 gives "12.50".
            String fmt = (r % 1.0 != 0.0) ? "%.2f" : "%.0f";
            // Marks the coming subtotal change as programmatic. The subtotal watcher then consumes
            // the flag instead of switching priceMode to custom.
            settingPriceText = true;
            ((EditText) findViewById(R.id.et_subtotal)).setText(String.format(fmt, r));
        }

        // A zero discount leaves the field untouched. Otherwise the percentage is discount over
        // subtotal, with one decimal when needed: 5 of 40 gives "12.5%".
        if (r2!=0 && (((EditText) findViewById(R.id.et_discount)).getText().toString() == null ||
                ((EditText) findViewById(R.id.et_discount)).getText().toString().isEmpty())) {

            String fmt = (r2 % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.et_discount)).setText(String.format(fmt, r2));

            double dp = (r2 * 100.0 / r);
            String fmt1 = (dp % 1.0 != 0.0) ? "%.1f" : "%.0f";
            ((TextView) findViewById(R.id.et_discount_p)).setText(String.format(fmt1, dp)+"%");

        } else if (((EditText) findViewById(R.id.et_discount)).getText().toString().isEmpty()) {
            ((EditText) findViewById(R.id.et_discount)).setText("");
            ((TextView) findViewById(R.id.et_discount_p)).setText("");
        }

        if (((EditText) findViewById(R.id.et_extra)).getText().toString() == null ||
                ((EditText) findViewById(R.id.et_extra)).getText().toString().isEmpty()) {

            String fmt = (e % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.et_extra)).setText(String.format(fmt, e));
        }

        if (((EditText) findViewById(R.id.et_total)).getText().toString() == null ||
                ((EditText) findViewById(R.id.et_total)).getText().toString().isEmpty()) {

            String fmt = (t % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.et_total)).setText(String.format(fmt, t));
        }

        // Recomputes the derived total line from whatever the fields now hold, whether just filled
        // or typed earlier.
        updateTotals();
    }

    /**
     * Cancel finishes with RESULT_CANCELED. Save runs a chain of checks: enabled servant,
     * customer, at least one item card, service, alarm permissions, companion app for end
     * reminders, then overlap. Each failure hides the progress overlay and returns, and only when
     * all pass is anything written.
     */
    private void handleActionButton(ImageButton button) {
        Intent returnIntent = new Intent();

        if (button.getId() == R.id.iv_cancel) {
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
        else if (button.getId() == R.id.save_id) {

            // Check for servant
            ContentValues t1 = ApptLookup.getServant(servantId, activity, database);
            // A missing servant, or one whose isenabled value is 0, ends in the servant warning in
            // the final else branch.
            if (t1 != null && t1.getAsInteger(getString(R.string.sc_4_ds_servant_isenabled)) != 0) {

                // Check for customer
                if (customerId == -1) {
                    findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                    // Each ":" in the warning text is replaced by " !" for display; the item
                    // warning below does the same.
                    UiUtils.showMessage(activity, getString(R.string.customer_selection_warning_text).replace(":"," !"));
                    return;
                }

                // Check for item
                if(((LinearLayout)findViewById(R.id.linearLayout_linked_items)).getChildCount()==0){
                    findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                        UiUtils.showMessage(activity, getString(R.string.warning_item).replace(":"," !"));
                    return;
                }

                // Check for service
                if (serviceId == -1) {
                    findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                    // With no service chosen, the template picker opens instead. Its choice
                    // arrives in serviceCallback, and the user has to press save again.
                    TemplatePicker.show(activity,findViewById(R.id.save_id),database,serviceCallback);
                    return;
                }

                // Handle alarm permissions
                if(!(startReminder==-1 && endReminder==-1)) {
                    // Setting permissionPromptShown keeps onResume from reopening the same prompt
                    // when the user comes back from it.
                    if (1== ensureAlarmPermissions()) {
                        permissionPromptShown = true;
                        return;
                    }
                }

                // An end reminder on an SMS-capable device needs the companion app installed and
                // granted access. Without it, the install prompt or the companion's ItemsListAct
                // opens and saving stops.
                if(PhoneActions.isSmsCapable(activity)&& endReminder!=-1){

                    CompanionApp companionApp = new CompanionApp();
                    if(!CompanionApp.isInstalled(activity)){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CompanionApp.promptInstall(activity);
                            }
                        });
                        findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                        return;
                    }else{
                        if(!CompanionApp.hasAccess(activity)){
                            // The companion screen gets the extras po and thi, the latter being
                            // the current theme index.
                            Intent mt = new Intent();  mt.setClassName(activity.getString(R.string.packagenamesettings), activity.getString(R.string.packagenamesettings) + ".ItemsListAct");
                            mt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mt.putExtra("po", true);
                            mt.putExtra("thi", UiUtils.getThemeIndex(activity));
                            activity.startActivity(mt);
                            ((RelativeLayout)findViewById(R.id.rl_processing_popup)).setVisibility(View.GONE);
                            return;
                        }
                    }
                }

                // A zero or negative day count is stored as one day.
                if(totalDays<=0)
                    totalDays = 1;

                ContentValues values = new ContentValues();

                // Date extras go back to the caller only when the dates were changed in this form.
                if (datesChanged) {
                    returnIntent.putExtra("y", startDate.get(Calendar.YEAR));
                    returnIntent.putExtra("m", startDate.get(Calendar.MONTH));
                    returnIntent.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
                }

                // Abort when the chosen dates are already taken
                if (updateSaveButton()) {
                    findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
                    return;
                }

                // Column names come from string resources. The start is stored as year, zero-based
                // Calendar month and day, plus totalDays; the end date itself is not written.
                values.clear();
                values.put(getResources().getString(R.string.cl_5_at_start_year), startDate.get(Calendar.YEAR));
                values.put(getResources().getString(R.string.cl_2_at_start_month), startDate.get(Calendar.MONTH));
                values.put(getResources().getString(R.string.at_start_day_of_month), startDate.get(Calendar.DAY_OF_MONTH));
                values.put(getResources().getString(R.string.at_servant), servantId);
                values.put(getResources().getString(R.string.at_owner_id), customerId);
                values.put(getResources().getString(R.string.at_service_id),serviceId);
                values.put(getResources().getString(R.string.at_total_days), totalDays);
                values.put(getResources().getString(R.string.cl_1_at_details), ((EditText) findViewById(R.id.et_comments)).getText().toString().trim());
                values.put(getResources().getString(R.string.service_details_column), ((EditText) findViewById(R.id.et_service_details)).getText().toString().trim());
                values.put(getResources().getString(R.string.cl_6_at_remind), startReminder);
                values.put(getResources().getString(R.string.cl_3_at_end_remind ), endReminder);
                values.put(getResources().getString(R.string.cl_7_last_reminder_line), ((EditText) findViewById(R.id.tv_last_reminder_line)).getText().toString().trim());
                values.put(getString(R.string.price_mode_column), priceMode);

                try {
                    String p = ((Button) findViewById(R.id.bt_price_mode)).getText().toString();
                    if (p == null) p = "";
                    values.put(getResources().getString(R.string.price_label_column), p.trim());
                } catch (Exception ptt2) {
                    ptt2.printStackTrace();
                }

                // Each amount is parsed on its own, and a comma is accepted as the decimal
                // separator: "12,5" is stored as 12.5. Empty text stores 0, and a parse failure
                // only leaves out that one column.
                try {
                    String pt = ((EditText) findViewById(R.id.et_subtotal)).getText().toString();
                    if (pt == null || pt.isEmpty()) pt = "0";
                    values.put(getResources().getString(R.string.subtotal_column), Double.parseDouble(pt.replace(",",".")));
                } catch (Exception ptt2) {
                    ptt2.printStackTrace();
                }

                try {
                    String pt = ((EditText) findViewById(R.id.et_discount)).getText().toString();
                    if (pt == null || pt.isEmpty()) pt = "0";
                    values.put(getResources().getString(R.string.discount_column), Double.parseDouble(pt.replace(",",".")));
                } catch (Exception ptt2) {
                    ptt2.printStackTrace();
                }

                try {
                    String pt = ((EditText) findViewById(R.id.et_extra)).getText().toString();
                    if (pt == null || pt.isEmpty()) pt = "0";
                    values.put(getResources().getString(R.string.extra_column), Double.parseDouble(pt.replace(",",".")));
                } catch (Exception ptt2) {
                    ptt2.printStackTrace();
                }

                try {
                    String pt = ((EditText) findViewById(R.id.et_total)).getText().toString();
                    if (pt == null || pt.isEmpty()) pt = "0";
                    values.put(getResources().getString(R.string.total_amount_column), Double.parseDouble(pt.replace(",",".")));
                } catch (Exception ptt2) {
                    ptt2.printStackTrace();
                }

                if(!serviceCode.equals("?"))
                    values.put(getResources().getString(R.string.service_code_column), serviceCode);

                if(rateId != -1)
                    values.put(getResources().getString(R.string.cl_8_ref_id), rateId);

                // Changed dates store the untracked type even for an existing reservation.
                if(datesChanged)
                    values.put(getResources().getString(R.string.cl_9_app_type), getResources().getInteger(R.integer.untracked));

                // Editing: a sync is queued when the start notification setting names the package
                // and the service changed, or when the dates changed. An unchecked reservation
                // gets no sync. Then the row is updated, its links are replaced, and the same test
                // runs for the end setting.
                if(!(appointmentId==-1)){
                    boolean vt= false;
                    try{
                        vt = settings.findSetting(activity,getString(R.string.notifval_start_name)).contains(getString(R.string.xxxpackagename));
                    }catch(Exception ignored){}

                    // initialServiceId is a Long and serviceId a long, so != unboxes and compares
                    // the values.
                    if((vt && initialServiceId != serviceId) || datesChanged)
                        if(!(appointmentType==getResources().getInteger(R.integer.unchecked)))
                            SyncScheduler.schedule(appointmentId,2,activity, database);

                    ReservationDb.updateById(appointmentId,values, activity, database);

                    // Existing links are cleared through deleteLinks and then reinserted from
                    // selectedItemIds, so items removed in the form disappear from storage.
                    AppointmentItemDb.deleteLinks(appointmentId,-1,activity,database);
                    Iterator M2 = selectedItemIds.iterator();

                    while(M2.hasNext())
                    {
                        // Entries are Long objects; the cast unboxes them.
                        long  _id = (long)M2.next();

                        values.clear();
                        values.put(getString(R.string.fc_app_id),appointmentId);
                        values.put(getString(R.string.fc_product_id),_id);

                        AppointmentItemDb.insertLink(values,activity,database);

                    }

                    boolean vt2= false;
                    try{
                        vt2 = settings.findSetting(activity,getString(R.string.notifval_end_name)).contains(getString(R.string.xxxpackagename));
                    }catch(Exception ignored){}

                    if((vt2 && initialServiceId != serviceId) || datesChanged)
                        if(!(appointmentType==getResources().getInteger(R.integer.unchecked)))
                            SyncScheduler.schedule(appointmentId,1,activity, database);

                }else{
                    // New reservation: the row is inserted as untracked, and the returned row id
                    // keys the item links. Before those links are written, the sync table and its
                    // triggers are ensured and reminders are scheduled; a sync is queued at the
                    // end.
                    values.put(getResources().getString(R.string.cl_9_app_type), getResources().getInteger(R.integer.untracked));
                    long l= ReservationDb.insertRecord(values, activity, database);

                    TriggerSyncDb.ensureTable(activity);
                    TriggerSyncDb.createTriggers(activity);
                    ReminderScheduler u = new ReminderScheduler();
                    u.schedule(activity,System.currentTimeMillis(),2);

                    Iterator M2 = selectedItemIds.iterator();

                    while(M2.hasNext())
                    {
                        long  _id = (long)M2.next();

                        values.clear();
                        values.put(getString(R.string.fc_app_id),l);
                        values.put(getString(R.string.fc_product_id),_id);

                        AppointmentItemDb.insertLink(values,activity,database);
                    }

                    SyncScheduler.schedule(l,1,activity, database);
                }

                // Reschedule reminders when an originally loaded value changed
                if((initialStart!=null && initialStart != startDate.getTimeInMillis()) ||
                        (initialEnd!=null && initialEnd != endDate.getTimeInMillis()) ||
                        (initialServiceId!=null && initialServiceId != serviceId) ||
                        (initialServantId!=null && initialServantId != servantId) ||
                        (initialType!=null && initialType != appointmentType))
                    new ReminderScheduler().schedule(activity,System.currentTimeMillis(),2);

                // The widget refresh and RESULT_OK come only after every write above.
                new WidgetUpdater().update(getApplicationContext(), database);

                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                UiUtils.showMessage(activity, getString(R.string.warning_servant));
                findViewById(R.id.rl_processing_popup).setVisibility(View.GONE);
            }
        }
    }

    // Loads the appointment being edited (or sets up defaults for a new one)
    private void loadReservation() {
        // Runs on every onStart. Fields still at their sentinels are filled from the stored row,
        // and anything already set by onCreate, a picker or an earlier load is kept. Without a
        // stored row, the default servant, default price label and zero amounts are used. It ends
        // by redrawing every derived view.
        ContentValues values = ReservationDb.getRecordValues(appointmentId, activity, database);

        // No stored row and no servant yet: the default servant is shown.
        if((values==null || values.size()==0) && servantId==-1) {
            servantId = ServantDao.getDefaultServantId(activity);
            showServant(servantId);
        }

        if (values != null && values.size() > 0) {

            // firstLoad limits the stored price mode and label to the first load, so later onStart
            // calls keep the user's pricing choice.
            boolean firstLoad = startDate == null;
            if (startDate == null) {
                startDate = Calendar.getInstance();
                startDate.set(Calendar.SECOND, 1);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.HOUR_OF_DAY, 0);

                startDate.set(Calendar.YEAR, values.getAsInteger(getString(R.string.cl_5_at_start_year)));
                startDate.set(Calendar.MONTH, values.getAsInteger(getString(R.string.cl_2_at_start_month)));
                startDate.set(Calendar.DAY_OF_MONTH, values.getAsInteger(getString(R.string.at_start_day_of_month)));

                if (initialStart==null)
                    initialStart = new Long(startDate.getTimeInMillis());
            }

            if (endDate == null)
                endDate = Calendar.getInstance();

            // totalDays is read from the row only once; after that the count from the date picker
            // wins.
            if (totalDays == -1)
                totalDays = values.getAsInteger(getString(R.string.at_total_days));

            // The end is rebuilt from the start plus totalDays on every load. Example: a start of
            // 30 January with 2 days gives 1 February 00:00:01, or 31 January 23:00:01 in
            // inclusive mode.
            endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
            endDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
            endDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));

            endDate.set(Calendar.SECOND, 1);
            endDate.set(Calendar.MINUTE, 0);

            if (!inclusiveEndDay) {
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.add(Calendar.DATE, totalDays);
            } else {
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.add(Calendar.DATE, totalDays - 1);
            }

            if (initialEnd==null)
                initialEnd = new Long(endDate.getTimeInMillis());

            // A stored servant of -1 falls back to the default servant.
            if (servantId==-1) {
                servantId = values.getAsLong(getResources().getString(R.string.at_servant));
                if (servantId==-1)
                    servantId = ServantDao.getDefaultServantId(activity);
            }

            showServant(servantId);

            if (initialServantId==null)
                initialServantId = new Long(servantId);

            // initialServiceId is set only when the service comes from the stored row. When the
            // srvc_id extra supplied it, the value stays null and no service comparison happens on
            // save.
            if (serviceId==-1) {
                serviceId = values.getAsLong(getResources().getString(R.string.at_service_id));

                if (initialServiceId==null)
                    initialServiceId = new Long(serviceId);
            }

            // The assignment inside the argument both stores the stored owner id and recolours the
            // block for it.
            if (customerId == -1)
                updateCustomerColor(customerId = values.getAsLong(getResources().getString(R.string.at_owner_id)));

            // The contact icon shows its advert variant while no customer is set, and the plain
            // variant once one is.
            if (customerId == -1)
                ((ImageView) findViewById(R.id.et_google_contacts_drv)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.iconGoogleContactsAdvertDrv));
            else
                ((ImageView) findViewById(R.id.et_google_contacts_drv)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.iconGoogleContactsDrv));

            EntryQuery.getService(serviceId,activity,database);

            if (appointmentType == -1) {
                appointmentType = values.getAsInteger(activity.getResources().getString(R.string.cl_9_app_type));

                if (initialType==null)
                    initialType = new Integer(appointmentType);
            }

            ((AutoCompleteTextView)findViewById(R.id.et_servant_name)).setEnabled(false);

            if (serviceCode.equals("?"))
                serviceCode = values.getAsString(getResources().getString(R.string.service_code_column));

            if (rateId==-1)
                rateId = values.getAsLong(getResources().getString(R.string.cl_8_ref_id));

            if(((EditText) findViewById(R.id.et_comments)).getText().toString().trim().length()==0)
                ((EditText) findViewById(R.id.et_comments)).setText(values.getAsString(getResources().getString(R.string.cl_1_at_details)));

            if(((EditText) findViewById(R.id.et_service_details)).getText().toString().trim().length()==0)
                ((EditText) findViewById(R.id.et_service_details)).setText(values.getAsString(getResources().getString(R.string.service_details_column)));

            if(((EditText) findViewById(R.id.tv_last_reminder_line)).getText().toString().trim().length()==0)
                ((EditText) findViewById(R.id.tv_last_reminder_line)).setText(values.getAsString(getResources().getString(R.string.cl_7_last_reminder_line)));

            if(startReminder==-2)
                startReminder = values.getAsInteger(getResources().getString(R.string.cl_6_at_remind));

            ((TextView) findViewById(R.id.tv_reminder)).setText(ReminderOptions.describeOption(activity, startReminder));

            updateStartIcon();

            if(endReminder ==-2)
                endReminder = values.getAsInteger(getResources().getString(R.string.cl_3_at_end_remind ));

            ((TextView) findViewById(R.id.tv_endreminder)).setText(ReminderOptions.describeOption(activity, endReminder));

            updateEndIcon();

            if (firstLoad) {
            priceMode = values.getAsInteger(getResources().getString(R.string.price_mode_column));
            String s = values.getAsString(getResources().getString(R.string.price_label_column));

            // An empty stored label falls back to the default label. A stored label other than the
            // first configured one forces custom mode, so updatePriceSummary will not overwrite
            // the stored subtotal.
            if (s.isEmpty())
                setServiceLabels(defaultServiceName());
            else {
                if (!s.trim().equals(defaultServiceName().trim()))
                    priceMode = PriceModeDialog.MODE_CUSTOM;
                setServiceLabels(s);
            }
            }

            // Stored amounts fill only the fields that are still empty.
            fillDefaultAmounts(
                    values.getAsDouble(getResources().getString(R.string.subtotal_column)),
                    values.getAsDouble(getResources().getString(R.string.discount_column)),
                    values.getAsDouble(getResources().getString(R.string.extra_column)),
                    values.getAsDouble(getResources().getString(R.string.total_amount_column))
            );

        } else {
            // Without a stored row, the default label and zero amounts are used, and "?" becomes
            // "" so that save writes an empty service code.
            setServiceLabels(defaultServiceName());
            fillDefaultAmounts(0, 0, 0, 0);

            if (serviceCode.equals("?"))
                serviceCode = "";
        }

        updateTotals();

        ContentValues ownerValues = OwnerRepository.getOwner(customerId, activity, database);

        if(ownerValues!=null)
            ((AutoCompleteTextView)findViewById(R.id.et_servant_name)).setText(ownerValues.getAsString(getResources().getString(R.string.frst_name))+" "+ownerValues.getAsString(getResources().getString(R.string.pr_2_owner_last_name)));

        // Reminders still at -2 at this point fall back to -1, which is off, and their label and
        // icon are refreshed.
        if (startReminder ==-2)
        {
            startReminder =-1;
            ((TextView) findViewById(R.id.tv_reminder)).setText(ReminderOptions.describeOption(activity, startReminder));

            updateStartIcon();
        }

        if (endReminder ==-2)
        {
            endReminder =-1;
            ((TextView) findViewById(R.id.tv_endreminder)).setText(ReminderOptions.describeOption(activity, endReminder));

            updateEndIcon();
        }

        // Redraw order: the receipt lines set servicesTotal, then updateSelectedService sets
        // rateTotal; each of them finishes through updatePriceSummary.
        loadServiceLines();
        refreshItemList();
        refreshServiceView();
        updateTotals();
        updateDateViews();
        updateSelectedService(rateId);
    }

    // Shows the discount percentage and the amount left after discount and the third amount field
    private void updateTotals() {
        // Reads the subtotal, discount and extra fields. An empty or unparsable subtotal throws
        // inside the try, so none of the derived views change.
        if (((EditText) findViewById(R.id.et_subtotal)).getText().toString() == null) return;
        if (((EditText) findViewById(R.id.et_extra)).getText().toString() == null) return;
        try {
            double st = Double.parseDouble(
                    ((EditText) findViewById(R.id.et_subtotal)).getText().toString().replace(",",".")
            );

            double d = 0.0;

            if (((EditText) findViewById(R.id.et_discount)).getText().toString() == null ||
                    ((EditText) findViewById(R.id.et_discount)).getText().toString().isEmpty()) {
                ((TextView) findViewById(R.id.et_discount_p)).setText("");
            } else {
                d = Double.parseDouble(
                        ((EditText) findViewById(R.id.et_discount)).getText().toString().replace(",",".")
                );
                // The percentage is capped at 100: a discount of 30 on a subtotal of 20 shows
                // "100%".
                double dp = (d * 100.0 / st);
                if (dp > 100.0)
                    dp = 100.0;

                String fmt = (dp % 1.0 != 0.0) ? "%.1f" : "%.0f";
                ((TextView) findViewById(R.id.et_discount_p)).setText(String.format(fmt, dp) + "%");
            }

            String exs = ((EditText) findViewById(R.id.et_extra)).getText().toString();
            // An empty extra field counts as 0.
            double ex = exs.isEmpty() ? 0.0 : Double.parseDouble(exs.replace(",","."));
            // The result is subtotal minus discount minus the extra field: 100 - 10 - 5 gives
            // "85", and 100 - 10.5 - 0 gives "89.50".
            double total = st - d - ex;
            String fmt = (total % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((TextView) findViewById(2131297114)).setText(String.format(fmt, total));

        } catch (Exception ignored) {}
    }

    /**
     * Compares the shown label with the first srvc_last_used entry. In automatic mode with that
     * label, the subtotal is overwritten with servicesTotal + rateTotal and the extension row is
     * hidden; otherwise the row is shown. The breakdown group appears only for a non-zero sum.
     * Example: 30 plus 45.5 gives a subtotal of "75.50".
     */
    private void updatePriceSummary(String strr2) {
        String ww2 = settings.findSetting(activity,getString(R.string.srvc_last_used)).trim().split("[,\\ ]")[0];
        // An empty argument means "use the price button's current text".
        String st = (strr2 != null && !strr2.isEmpty() || ((Button) findViewById(R.id.bt_price_mode)).getText().toString() == null) ? strr2 : ((Button) findViewById(R.id.bt_price_mode)).getText().toString();

        if(st.trim().equals(ww2.trim()) && priceMode==PriceModeDialog.MODE_AUTO) {
            String fmtr = ((servicesTotal + rateTotal) % 1.0 != 0.0) ? "%.2f" : "%.0f";
            settingPriceText = true;
            ((EditText) findViewById(R.id.et_subtotal)).setText(String.format(fmtr, (servicesTotal + rateTotal)));
            findViewById(R.id.ll_price_extension).setVisibility(View.GONE);
        }else{
            findViewById(R.id.ll_price_extension).setVisibility(View.VISIBLE);
        }

        if((servicesTotal+rateTotal)==0){
            findViewById(R.id.pricegroup).setVisibility(View.GONE);
        }else {

            String fmtr = (servicesTotal % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.et_p_w)).setText(String.format(fmtr, servicesTotal));

            fmtr = (rateTotal % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.et_p_dt)).setText(String.format(fmtr, rateTotal));

            fmtr = ((servicesTotal + rateTotal) % 1.0 != 0.0) ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.et_p_totals)).setText(String.format(fmtr, (servicesTotal + rateTotal)) + "  "+ww2);

            findViewById(R.id.pricegroup).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Rebuilds the receipt list for serviceCode and totalDays through ReceiptBuilder. Each billed
     * line shows its name and, below it, its text indented further, and its amount is added to
     * servicesTotal. The method ends with updatePriceSummary so the subtotal follows.
     */
    private void loadServiceLines() {
        ReceiptBuilder rb = new ReceiptBuilder();
        ArrayList<LineItem> receipt=null;

        ((LinearLayout)findViewById(R.id.recipeview)).removeAllViews();
        // Reset before summing, because this runs again after every date or service-code change.
        servicesTotal = 0;

        receipt = rb.buildReceipt(activity, database, serviceCode, totalDays, 1, 0);

        for(LineItem elm : receipt) {
            // The "S00R00U00N" entry is the summary line, not a billed service
            if(elm.getName().equals("S00R00U00N")){
                TextView tv2 = new TextView(activity);
                UiUtils.applyTextStyle(activity, tv2, R.style.largeText);
                tv2.setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_3));
                tv2.setSingleLine();
                tv2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.Dp15)*2, activity.getResources().getDimensionPixelSize(R.dimen.Dp15) / 2,activity.getResources().getDimensionPixelSize(R.dimen.Dp15), activity.getResources().getDimensionPixelSize(R.dimen.Dp15) / 2);
                tv2.setText(getString(R.string.price_code)+"  "+elm.getText());
                ((LinearLayout)findViewById(R.id.recipeview)).addView(tv2);
                continue;
            }

            // Only billed lines add to servicesTotal; the summary line was skipped above.
            servicesTotal += elm.getAmount();

            TextView tv = new TextView(activity);
            UiUtils.applyTextStyle(activity, tv, R.style.largeText);
            tv.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));
            tv.setSingleLine();
            tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.Dp15)*2, activity.getResources().getDimensionPixelSize(R.dimen.Dp15) / 2, activity.getResources().getDimensionPixelSize(R.dimen.Dp15), activity.getResources().getDimensionPixelSize(R.dimen.Dp15) / 2);
            tv.setText(elm.getName());

            TextView tv2 = new TextView(activity);
            UiUtils.applyTextStyle(activity, tv2, R.style.largeText);
            tv2.setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));
            tv2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.Dp15)*4, activity.getResources().getDimensionPixelSize(R.dimen.Dp15) / 2, activity.getResources().getDimensionPixelSize(R.dimen.Dp15), activity.getResources().getDimensionPixelSize(R.dimen.Dp15) / 2);
            tv2.setText(elm.getText());


            ((LinearLayout)findViewById(R.id.recipeview)).addView(tv);
            ((LinearLayout)findViewById(R.id.recipeview)).addView(tv2);

        }

        updatePriceSummary("");
    }

    /**
     * Clears and rebuilds every item card from selectedItemIds. Save counts these cards, so this
     * must run after each change to the list.
     */
    private void refreshItemList() {
        ((LinearLayout)findViewById(R.id.linearLayout_linked_items)).removeAllViews();
        for(Long id: (ArrayList<Long>) selectedItemIds)
        {
            addItemView(id);
        }
    }

    // Shows the price summary for the chosen rate
    private void updateSelectedService(long id) {

        // The rate id is stored before any check, so calling with -1 also clears rateId.
        rateId = id;
        String ppr = " "+settings.findSetting(activity,getString(R.string.srvc_last_used)).trim().split("[,\\ ]")[0];

        ContentValues rateValues = ItemQuery.getRate(id, activity, database);

        // A missing rate or service hides both summary lines and returns; rateTotal keeps its
        // previous value.
        if (rateId == -1 || rateValues == null || rateValues.size() == 0) {
            ((TextView) activity.findViewById(2131297182)).setText("");
            ((TextView) activity.findViewById(2131297182)).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.textSrvcName)).setText("");
            ((TextView) activity.findViewById(R.id.textSrvcName)).setVisibility(View.GONE);
            return;
        }

        ContentValues serviceValues = EntryQuery.getService(serviceId, activity, database);

        if (serviceValues==null || serviceValues.size()==0) {
            ((TextView) activity.findViewById(2131297182)).setText("");
            ((TextView) activity.findViewById(2131297182)).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.textSrvcName)).setText("");
            ((TextView) activity.findViewById(R.id.textSrvcName)).setVisibility(View.GONE);
            return;
        }

        String rateName = rateValues.getAsString(activity.getString(R.string.sv_2_name));
        Double rate = rateValues.getAsDouble(activity.getString(R.string.sv_3_price));
        // Example for a rate of 12.5, 3 days and rate name R: the small text reads "( 3 <days
        // label> / "R" )" over "12.50 <unit> * 3". The large text shows the price code with 37.50
        // and the unit. With one day the singular day label is used.
        String smlLine0 =totalDays==1?"( "+totalDays+" "+getString(R.string.single_day_of_appointment) : "( "+totalDays+" "+getString(R.string.days_of_appointment);
        String smlLine1;

        double t = 00.000;
        t = rate;

        rateTotal = 0;

        String fmt = (t % 1.0 != 0.0) ? "%.2f" : "%.0f";
        smlLine1 = String.format(fmt,rate) + ppr+" * " +totalDays;

        rateTotal = t * totalDays;

        smlLine0 = smlLine0 + " / \""+rateName +"\" )";
        String sml = smlLine0 + "\n" + smlLine1;

        fmt = (rateTotal % 1.0 != 0.0) ? "%.2f" : "%.0f";

        String lrg = getString(R.string.price_code)+" "+String.format(fmt, rateTotal)+" "+ppr;

        ((TextView) findViewById(R.id.textSrvcName)).setTextColor(UiUtils.resolveColor(activity, R.attr.row_sub_3));
        ((TextView) findViewById(2131297182)).setText(sml);
        ((TextView) findViewById(2131297182)).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.textSrvcName)).setText(lrg);
        ((TextView) findViewById(R.id.textSrvcName)).setVisibility(View.VISIBLE);

        updatePriceSummary("");
    }

    // Shows the start and end dates, the number of days and the service hours
    private void updateDateViews() {
        ((TextView) findViewById(R.id.tv_date)).setText(
                String.format(Locale.getDefault(), "%te %tb %tY", startDate, startDate, startDate)
        );

        ((TextView) findViewById(R.id.tv_date2)).setText(
                String.format(Locale.getDefault(), "%te %tb %tY", endDate, endDate, endDate)
        );

        ((TextView) findViewById(R.id.tv_days)).setText(DateFormatUtil.formatDuration(activity, totalDays));

        // An unchecked reservation whose dates were not changed shows both dates in the alert
        // colour and its hours wrapped in "**"; serviceCallback looks for that marker. Both hour
        // bounds are formatted from startDate.
        if(!datesChanged && appointmentType==getResources().getInteger(R.integer.unchecked)) {
            ((TextView) findViewById(R.id.tv_date)).setTextColor(UiUtils.resolveColor(activity, R.attr.app_alert_color));
            ((TextView) findViewById(R.id.tv_date2)).setTextColor(UiUtils.resolveColor(activity, R.attr.app_alert_color));
            ((TextView) findViewById(R.id.textSrvcHours)).setTextColor(UiUtils.resolveColor(activity, R.attr.etHint));
            ((TextView) findViewById(R.id.textSrvcHours)).setText("** "+ DateFormatUtil.formatFrom(getApplicationContext(), startDate) +" - "+ DateFormatUtil.formatTo(getApplicationContext(), startDate)+" **");
        } else {
            ((TextView) findViewById(R.id.tv_date)).setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));
            ((TextView) findViewById(R.id.tv_date2)).setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));
            ((TextView) findViewById(R.id.textSrvcHours)).setTextColor(UiUtils.resolveColor(activity, R.attr.fc_b_hint_cs));
            ((TextView) findViewById(R.id.textSrvcHours)).setText(DateFormatUtil.formatFrom(getApplicationContext(), startDate) +" - "+ DateFormatUtil.formatTo(getApplicationContext(), startDate));
        }
    }

    // Tints the color block with the color of the customer's servant
    private void updateCustomerColor(long ownerId) {
        // Looks up the owner, then the servant id stored on that owner. If either is missing, the
        // colour block stays unchanged.
        ContentValues owner = OwnerRepository.findOwner(ownerId, activity, database);
        if(owner==null)
            return;

        ContentValues servant = ApptLookup.getServant(owner.getAsLong(activity.getString(R.string.pr_6_owner_service)), activity, database);

        if (servant == null)
            return;

        View parent = activity.findViewById(R.id.servantcolor);
        parent.setBackgroundResource(ApptLookup.colorDrawable(activity, servant.getAsInteger(activity.getString(R.string.sc_13_ds_servant_color))));
    }

    /**
     * Only RESULT_OK results are handled. The customer form, item form and servant form results
     * form one if/else chain. The date picker, service-code and customer-picker results are each
     * checked on their own after it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK)
            return;
        // Customer created or edited: the suggestions are reloaded, the returned id is adopted and
        // the name shown. Selected items the customer does not own are then dropped.
        if (data != null && requestCode == getResources().getInteger(R.integer.mUform_requestCode)) {
            if (data.getLongExtra("user_db_id", -1)!=-1) {
                customers = OwnerRepository.listOwners(-1, activity, database);
                if (customers != null)
                    suggestionAdapter.bindAdapter(activity, (AutoCompleteTextView) findViewById(R.id.et_servant_name), new String[]{getResources().getString(R.string.frst_name), getResources().getString(R.string.pr_2_owner_last_name)}, customers, -1);
                customerId = data.getLongExtra("user_db_id", -1);

                updateCustomerColor(customerId);
                ContentValues xx = OwnerRepository.getOwner(customerId, activity, database);
                if (xx != null && xx.size() > 0) {
                    ((AutoCompleteTextView) findViewById(R.id.et_servant_name)).setText(xx.getAsString(getResources().getString(R.string.frst_name)) + " " + xx.getAsString(getResources().getString(R.string.pr_2_owner_last_name)));
                }

                customerItems = ItemLinkDb.listForOwner(customerId, activity, database);
                Iterator<Long> item = selectedItemIds.iterator();

                // Drop selected items that do not belong to the customer
                outerloop:
                while(item.hasNext()){
                    // The labelled continue moves to the next selected id as soon as a match is
                    // found; an id with no match is removed. Example: selected [4, 9] with owner
                    // rows [9] leaves [9].
                    long val = item.next();
                    Iterator<EntryRow> rows = customerItems.iterator();

                    while(rows.hasNext()){
                        if(rows.next().getId()==val)
                            continue outerloop;
                    }

                    item.remove();
                }

                refreshItemList();
            }
        } else if (data != null && requestCode ==  getResources().getInteger(R.integer.mPform_requestCode)) {
                // Returning from the item form runs the same ownership filter against the current
                // customer and redraws the cards.
                customerItems = ItemLinkDb.listForOwner(customerId, activity, database);
                Iterator<Long> item = selectedItemIds.iterator();

                outerloop:
                while(item.hasNext()){
                    long val = item.next();
                    Iterator<EntryRow> rows = customerItems.iterator();

                    while(rows.hasNext()){
                        if(rows.next().getId()==val)
                            continue outerloop;
                    }

                    item.remove();
                }

                refreshItemList();
        } else if (requestCode ==  getResources().getInteger(R.integer.mSform_requestCode)) {
            // Returning from the servant form: with no servant set, the first servant row is used.
            // The servant is shown again either way, so edits made in the form appear.
            if (servantId == -1) {
                ContentValues r = ApptLookup.getFirstServant(activity, database);
                if(r!= null)
                    servantId= r.getAsLong("_id");
                }
                showServant(servantId);
        }

        // Date picker result. Missing extras are ignored, and so is a date equal to the one the
        // picker was given (y/m/d against fy/fm/fd). svi tells whether the start or the end was
        // picked.
        if (data != null && requestCode == 13926) {

            if (!data.hasExtra("y") || !data.hasExtra("fy") || !data.hasExtra("m") || !data.hasExtra("fm") || !data.hasExtra("d") || !data.hasExtra("fd"))
                return;

            if (data.getIntExtra("y", -1) == data.getIntExtra("fy", -1) &&
                    data.getIntExtra("m", -1) == data.getIntExtra("fm", -1) &&
                    data.getIntExtra("d", -1) == data.getIntExtra("fd", -1)) {
                return;
            }

            if (data.getIntExtra ("svi", -1) == R.id.tv_date) {
                startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
            } else if (data.getIntExtra("svi", -1) == R.id.tv_date2) {
                endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

            } else
                return;

            // Counts calendar days from start to end one day at a time, comparing dates only. An
            // end not after the start leaves 0, which save raises to 1. Example: 10 March to 13
            // March gives 3, or 4 in inclusive mode.
            totalDays = 0;

            // Count the days between start and end, giving up after 5000
            if (startDate.getTimeInMillis() < endDate.getTimeInMillis()) {
                Calendar cal;
                cal = Calendar.getInstance();
                cal.setTimeInMillis(startDate.getTimeInMillis());

                while (true) {
                    if (cal.get(Calendar.YEAR) == endDate.get(Calendar.YEAR) &&
                            cal.get(Calendar.MONTH) == endDate.get(Calendar.MONTH) &&
                            cal.get(Calendar.DAY_OF_MONTH) == endDate.get(Calendar.DAY_OF_MONTH)) {
                        break;
                    }

                    if(++ totalDays >5000) {
                        totalDays = 0;
                        break;
                    }

                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }

                if (inclusiveEndDay) totalDays++;
            }

            // Same overlap check and button state as updateSaveButton, run with the new dates.
            if (ReservationDb.hasOverlap(activity, database, appointmentId, startDate.getTimeInMillis(), endDate.getTimeInMillis(), serviceId))
            {
                ((ImageButton) activity.findViewById(R.id.save_id)).setEnabled(false);
                ((ImageButton) activity.findViewById(R.id.save_id)).setAlpha(0.7f);
            } else {
                ((ImageButton) activity.findViewById(R.id.save_id)).setEnabled(true);
                ((ImageButton) activity.findViewById(R.id.save_id)).setAlpha(1f);
            }

            // The views, receipt lines and rate summary are rebuilt for the new day count, in that
            // order.
            datesChanged = true;
            updateDateViews();
            loadServiceLines();
            updateSelectedService(rateId);
        }

        // New service code from the details editor; the receipt lines are rebuilt for it.
        if(data!=null && requestCode==REQUEST_SERVICE_SELECT && data.hasExtra("svi")) {
            serviceCode=data.getStringExtra("svi");
            loadServiceLines();
        }

        // Customer picked from the list: the pid extra is adopted, the colour block recoloured and
        // the suggestions reloaded. Setting the name text also runs the name watcher when it is
        // installed, which resolves customerId again by exact full-name match.
        if(requestCode ==  activity.getResources().getInteger(R.integer.mCform_requestCode)&& data!=null && data.hasExtra("pid")) {

            long pid = data.getLongExtra("pid", -1);
            if(pid==-1)
                return;

            customerId = data.getLongExtra("pid", -1);

            updateCustomerColor(customerId);

            customers = OwnerRepository.listOwners(-1, activity, database);

            if (customers != null)
                suggestionAdapter.bindAdapter(activity, (AutoCompleteTextView) findViewById(R.id.et_servant_name), new String[]{getResources().getString(R.string.frst_name), getResources().getString(R.string.pr_2_owner_last_name)}, customers, -1);

            ContentValues xx = OwnerRepository.getOwner(customerId, activity, database);
            if (xx != null && xx.size() > 0) {
                ((AutoCompleteTextView) findViewById(R.id.et_servant_name)).setText(xx.getAsString(getResources().getString(R.string.frst_name)) + " " + xx.getAsString(getResources().getString(R.string.pr_2_owner_last_name)));
            }

            customerItems = ItemLinkDb.listForOwner(customerId, activity, database);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the theme with the same view id that onCreate passes.
        UiUtils.applyTheme(activity, 2131296308);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the theme is applied before setContentView, and the ids and dates
        // are set before the listeners and before onStart's loadReservation reads them.
        super.onCreate(savedInstanceState);

        UiUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_link_to_a);

        UiUtils.applyTheme(activity, 2131296308);

        // The ad banner shows unless ProductExpiry's check passes.
        if(!ProductExpiry.isAdb180Valid(activity)){
            findViewById(R.id.ads_container).setVisibility(View.VISIBLE);
            new AdBannerLoader().showBanner(activity, (LinearLayout) findViewById(R.id.ads_container));
        }
        else{
            findViewById(R.id.ads_container).setVisibility(View.GONE);
        }

        settings = new SettingsDatabase(getApplicationContext());
        database = new DatabaseHelper(getApplicationContext());

        settingsValues = SettingsDatabase.loadAllSettings(getApplicationContext());

        // A missing or non-numeric app_type setting makes onCreate return at this point, with no
        // listeners wired. inclusiveEndDay is on when app_type equals the show_services value.
        try{
            inclusiveEndDay = Integer.parseInt( settings.findSetting(activity,getResources().getString(R.string.app_type))) ==
                    getResources().getInteger(R.integer.show_services);
        }catch(Exception e){
            return;
        }

        Intent intent = getIntent();

        appointmentId = getIntent().getLongExtra("appointment_db_id", -1);

        // Item ids come from the stored links; a new reservation starts with none.
        selectedItemIds.clear();

        if (!(appointmentId <0)){

            Iterator<EntryRow> popIt = AppointmentItemDb.listLinks(appointmentId, activity, database).iterator();

            while (popIt.hasNext()) {
                ContentValues pp = popIt.next().getValues();
                selectedItemIds.add(pp.getAsLong(getString(R.string.fc_product_id)));
            }
        }

        // Reset so that loadReservation reads the dates and the type from the stored row.
        startDate = null;
        endDate = null;
        appointmentType = -1;

        // New reservation: untracked type, starting at 00:00:01 on the year/month/day extras, with
        // today's value used for any missing one, and one day long.
        if (appointmentId == -1) {
            appointmentType = getResources().getInteger(R.integer.untracked);

            startDate = Calendar.getInstance();
            startDate.set(Calendar.SECOND, 1);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.HOUR_OF_DAY, 0);

            if (intent.getIntExtra("year",-1)==-1|| intent.getIntExtra("month",-1)==-1 || intent.getIntExtra("day",-1)==-1) {
                startDate.set(Calendar.YEAR, intent.getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR)));
                startDate.set(Calendar.MONTH, intent.getIntExtra("month", Calendar.getInstance().get(Calendar.MONTH)));
                startDate.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));

            }else {
                startDate.set(Calendar.YEAR, intent.getIntExtra("year", -1));
                startDate.set(Calendar.MONTH, intent.getIntExtra("month", -1));
                startDate.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("day", -1));
            }

            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(startDate.getTimeInMillis());
            endDate.set(Calendar.SECOND, 1);
            endDate.set(Calendar.MINUTE, 0);

            totalDays = 1;

            if (!inclusiveEndDay) {
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.add(Calendar.DATE, totalDays);
            } else {
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.add(Calendar.DATE, totalDays - 1);
            }
        }

        datesChanged = false;

        // A srvc_id extra preselects the service. loadReservation reads the stored service only
        // while serviceId is -1, so the extra takes precedence.
        serviceId = intent.getLongExtra("srvc_id",-1);

        refreshServiceView();

        // Reset so that loadReservation loads the stored servant or the default one.
        servantId = -1;

        // The delete button is offered only for stored reservations; its confirmation goes to
        // deleteCallback.
        if (appointmentId == -1)
            ((ImageButton)findViewById(R.id.iv_delete)).setVisibility(View.GONE);
        else
            ((ImageButton)findViewById(R.id.iv_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBoxDialog.showCheckBoxDialog(view, "", getString(R.string.delete_appointment_message), deleteCallback, false);
                }
            });



        ((Button) findViewById(R.id.btn_pet_person)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemListPopup.showItemList(activity, v, database, servantCallback);
            }
        });

        ((ImageView) findViewById(R.id.et_change_servant)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the servant form for the current servant; the result returns under
                // mSform_requestCode.
                Intent pp = new Intent(getApplicationContext(), UpdateServantActivity.class);
                pp.putExtra("servant_id",servantId);
                startActivityForResult(pp, getApplicationContext().getResources().getInteger(R.integer.mSform_requestCode));
            }
        });

        ((AutoCompleteTextView)findViewById(R.id.et_servant_name)).setThreshold(2);

        findViewById(R.id.et_google_contacts_drv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no customer and an empty name, the customer list opens. Otherwise the
                // customer form opens, and when no customer matched, the typed text is prefilled
                // as the last name.
                String nameTextValue = ((AutoCompleteTextView) findViewById(R.id.et_servant_name)).getText().toString().trim();

                if(customerId==-1 && nameTextValue.isEmpty()) {
                    Intent pickIntent = new Intent(getApplicationContext(), CustomersActivity.class);
                    pickIntent.putExtra("m", -1);
                    pickIntent.putExtra("ppm", true);

                    startActivityForResult(pickIntent, getApplicationContext().getResources().getInteger(R.integer.mCform_requestCode));
                } else {

                    Intent editIntent = new Intent(getApplicationContext(), CreateUserActivity.class);

                    if (customerId == -1)
                        editIntent.putExtra(getString(R.string.pr_2_owner_last_name), nameTextValue);

                    editIntent.putExtra("user_db_id", customerId);
                    startActivityForResult(editIntent, activity.getResources().getInteger(R.integer.mUform_requestCode));
                }
            }
        });

        findViewById(R.id.bt_svc_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServantChoicePopup.showChoices(activity,database,v,ServantChoicePopup.MODE_DEFAULT,customerId,servicesCallback);
            }
        });

        // Opens DatePickerAct for the start, with svi set to tv_date and the current start date.
        // The result returns under 13926.
        activity.findViewById(2131297255).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickerIntent = new Intent(activity, DatePickerAct.class);
                pickerIntent.putExtra("svi", R.id.tv_date);
                pickerIntent.putExtra("y", startDate.get(Calendar.YEAR));
                pickerIntent.putExtra("m", startDate.get(Calendar.MONTH));
                pickerIntent.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));

                activity.startActivityForResult(pickerIntent, 13926);
            }
        });

        // Opens DatePickerAct for the end, with svi set to tv_date2 and the current end date,
        // under the same request code.
        activity.findViewById(2131297285).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickerIntent = new Intent(activity, DatePickerAct.class);
                pickerIntent.putExtra("svi", R.id.tv_date2);
                pickerIntent.putExtra("y", endDate.get(Calendar.YEAR));
                pickerIntent.putExtra("m", endDate.get(Calendar.MONTH));
                pickerIntent.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));

                activity.startActivityForResult(pickerIntent, 13926);
            }
        });

        findViewById(R.id.rl_service_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplatePicker.show(activity,v,database,serviceCallback);
            }
        });

        findViewById(R.id.ll_reminder_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers eight reminder options; the choice arrives in startReminderCallback.
                ReminderOptions.showOptionsPopup(activity, v, activity.getString(R.string.reminder_selector_group_label), R.layout.reminder_options_popup, new int[] {R.id.button_no_reminder,R.id.button_day_07_00,R.id.button_early_08_00,R.id.button_late_11_00,R.id.button_pre_early_08_00,R.id.button_pre_late_11_00,R.id.button_evening_16_00,R.id.button_night_19_00},startReminderCallback,0);
            }
        });

        findViewById(R.id.ll_end_reminder_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // End reminders need an SMS-capable device and the companion app. When the app is
                // missing, the install prompt is posted instead of opening the popup.
                if(!PhoneActions.isSmsCapable(activity))
                    return;

                CompanionApp companionApp = new CompanionApp();
                if(!CompanionApp.isInstalled(activity)){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CompanionApp.promptInstall(activity);
                        }
                    });
                }else
                ReminderOptions.showOptionsPopup(activity, v, activity.getString(R.string.endreminder_selector_group_label), R.layout.reminder_options_endpopup, new int[] {R.id.button_no_reminder,R.id.button_day_07_00,R.id.button_early_08_00,R.id.button_late_11_00,R.id.button_pre_early_08_00,R.id.button_pre_late_11_00,R.id.button_evening_16_00,R.id.button_night_19_00},endReminderCallback,0);
            }
        });

        // New reservations take their default reminders from the notif_period settings. A missing
        // or unparsable setting leaves the reminder at -1, off.
        if(appointmentId==-1){
            startReminder =-1;
            try {
                startReminder = Integer.parseInt(settings.findSetting(activity, getString(R.string.notif_period_name)));
            }catch (Exception ignored){}

            ((TextView) findViewById(R.id.tv_reminder)).setText(ReminderOptions.describeOption(activity, startReminder));

            updateStartIcon();

            endReminder =-1;
            try {
                endReminder = Integer.parseInt(settings.findSetting(activity, getString(R.string.notif_endperiod_name)));
            }catch (Exception ignored){}

            ((TextView) findViewById(R.id.tv_endreminder)).setText(ReminderOptions.describeOption(activity, endReminder));

            updateEndIcon();
        }




        // The end-reminder controls are hidden on devices without SMS or when the smapp setting is
        // "N".
        if(!PhoneActions.isSmsCapable(activity) || settingsValues.getAsString(activity.getString(R.string.smapp)).trim().equals("N")){
            findViewById(R.id.ll_additional_reminder_line_1).setVisibility(View.GONE);
            findViewById(R.id.ll_end_reminder_selector).setVisibility(View.GONE);
        }

        ((ImageView)findViewById(R.id.si_date_text_cell)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.et_service_details)).append("\n------\n");
            }
        });

        ((ImageView)findViewById(R.id.si_date_cell)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends " * date time * " to the service details, using the device's date and
                // time formats.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.et_service_details)).append(" * "+dateFormat.format(new Date())+" "+ timeFormat.format(new Date())+" *  ");
            }
        });

        ((ImageView)findViewById(R.id.se_date_text_cell)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.tv_last_reminder_line)).append("\n------\n");
            }
        });

        ((ImageView)findViewById(R.id.se_date_cell)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.tv_last_reminder_line)).append(" * "+dateFormat.format(new Date())+" "+ timeFormat.format(new Date())+" *  ");
            }
        });

        ((ImageView)findViewById(R.id.bt_add_item)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item popup answers with a rate id in obj, which updateSelectedService shows
                // and prices.
                ItemPickerPopup.showItemPopup(serviceId,
                        activity, v,settings,
                        database, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {

                                if (msg.obj==null)
                                    return false;

                                updateSelectedService((Long)msg.obj);
                                return false;
                            }
                        });
            }
        });

        settings.getSetting(activity.getString(R.string.srvc_last_used));

        ((Button) findViewById(R.id.bt_price_mode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty label from the price dialog sets priceMode from arg1 and applies the
                // label everywhere.
                PriceModeDialog.show(activity, v, settings, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.obj != null && !((String) msg.obj).isEmpty()) {
                            priceMode = msg.arg1;
                            setServiceLabels(((String) msg.obj).trim());
                        }
                        return false;
                    }
                });
            }
        });

        // Cleared before the watchers are added, so the user's first subtotal edit counts as
        // manual.
        settingPriceText = false;

        ((EditText) findViewById(R.id.et_subtotal)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                updateTotals();
                // A user edit switches to custom pricing, or back to automatic when the field is
                // cleared. A programmatic set only consumes the flag.
                if (!settingPriceText) {
                    if (!s.toString().isEmpty()) {
                        priceMode = PriceModeDialog.MODE_CUSTOM;
                        findViewById(R.id.ll_price_extension).setVisibility(View.VISIBLE);
                    } else {
                        priceMode = PriceModeDialog.MODE_AUTO;
                        findViewById(R.id.ll_price_extension).setVisibility(View.GONE);
                    }
                } else {
                    settingPriceText = false;
                }
            }
        });

        ((EditText) findViewById(R.id.et_discount)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateTotals(); }
        });

        ((EditText) findViewById(R.id.et_extra)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateTotals(); }
        });

        ((ImageView)findViewById(R.id.bt_editservicedetails)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ServiceSelectAct_ds.class);
                i.putExtra("svi", serviceCode);    // current service code
                i.putExtra("dr", totalDays);      // current duration in days
                startActivityForResult(i, REQUEST_SERVICE_SELECT);
            }
        });

        ((RelativeLayout)findViewById(R.id.rl_processing_popup)).setVisibility(View.GONE);

        ((ImageButton) findViewById(R.id.save_id)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Show the progress overlay before the save work runs
                ((RelativeLayout)findViewById(R.id.rl_processing_popup)).setVisibility(View.VISIBLE);
                // handleActionButton runs on the main thread, so posting it after the overlay is
                // shown gives the overlay a frame to appear.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() { handleActionButton(((ImageButton) view)); }
                 }, 20);
            }

        });

        findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel runs at once, without the overlay.
                handleActionButton(((ImageButton) view));
            }

        });


        adBannerLoader = new SlideAnimator();
        adBannerLoader.setupToggle(activity);

    }

    /**
     * Answer from the delete confirmation dialog that the delete button opens.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Only a confirmed dialog (arg1 ok_button) deletes, and never for new records or records
            // of the unchecked type. The sync is queued before the row is removed.
            if(msg.arg1==R.id.ok_button && appointmentId!=-1 && appointmentType!=getResources().getInteger(R.integer.unchecked)) {
                SyncScheduler.schedule(appointmentId,2,activity, database);
                ReservationDb.deleteReservation(appointmentId, activity, database);
                // Finishes with RESULT_OK and no data, unlike save, which may return date extras.
                setResult(Activity.RESULT_OK);
                new WidgetUpdater().update(getApplicationContext(), database);
                finish();
            }

            return false;
        }
    };

    /**
     * Answer from an item card's menu: arg1 picks edit or delete, and obj holds the item id. Edit
     * opens the item form with the item and customer ids. Delete asks for confirmation and then
     * drops the id from the form only; the stored links change on save.
     */
    Handler.Callback itemActionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.arg1 != R.id.pht_menu_popup_edit && msg.arg1 != R.id.pht_toolbar_button_delete)
                return false;

            final long rid = (long)msg.obj;

            if(msg.arg1==R.id.pht_menu_popup_edit){
                Intent editIntent = new Intent(getApplicationContext(), AddEditPetActivity.class);
                editIntent.putExtra("pd", rid);
                editIntent.putExtra("pod", customerId);
                startActivityForResult(editIntent,  activity.getResources().getInteger(R.integer.mPform_requestCode));
            }else {
                CheckBoxDialog.showCheckBoxDialog(findViewById(R.id.iv_delete), "?", "", new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 != R.id.ok_button)
                                    return false;
                                // Long.valueOf makes remove(Object) match by value instead of
                                // treating the id as a list index.
                                selectedItemIds.remove(Long.valueOf(rid));
                                refreshItemList();

                                return false;
                            }
                        },false);
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        // Closes the database helper that onCreate opened.
        if (database != null) database.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the permission checks until a permission screen or prompt has been opened once.
        if (!(startReminder ==-1&& endReminder ==-1) && !permissionPromptShown) {
            // This also runs on the first resume after onCreate, so a new reservation with default
            // reminders can open a permission screen right away.
            permissionPromptShown = ensureAlarmPermissions() == 1;
        }

        if (adView != null) adView.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The helper handles its own requests first, and a 0 result ends here. For request code
        // 3894 on Android 13 and later, the notification settings screen opens.
        if(CameraPermissionHelper.handleResult(this, new Handler(), requestCode, permissions, grantResults)==0)
            return;

        if (requestCode== 3894){
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivityForResult(intent,9999);

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loadReservation runs on every start, so returning from any sub-activity re-reads the
        // stored row while keeping field values already set.
        loadReservation();

        customers = OwnerRepository.listOwners(-1,activity,database);

        if(customers!=null)
            suggestionAdapter.bindAdapter(activity,(AutoCompleteTextView) findViewById(R.id.et_servant_name),new String[]{getResources().getString(R.string.frst_name),getResources().getString(R.string.pr_2_owner_last_name)},customers,-1);

        if (!customerWatcherAdded) {
        customerWatcherAdded = true;
        ((AutoCompleteTextView)findViewById(R.id.et_servant_name)).addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit clears customerId; an exact trimmed "first last" match sets it again
                // and recolours the block. The icon then shows its empty, add or plain variant.
                String msg = s.toString().trim();
                customerId = -1;
                if(customers==null)
                    return;

                // Select the customer whose full name matches the typed text
                for (EntryRow t: (ArrayList<EntryRow>) customers){

                    String nm =
                            t.getValues().getAsString(getResources().getString(R.string.frst_name)) +" "+t.getValues().getAsString(getResources().getString(R.string.pr_2_owner_last_name));

                    if(s.toString().trim().equals(nm.trim())){
                        customerId = t.getId();

                        updateCustomerColor(customerId);

                        break;
                    }
                }

                if (customerId == -1 && msg.isEmpty()) {
                    ((ImageView) findViewById(R.id.et_google_contacts_drv)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.iconGoogleContactsAdvertDrv));
                } else if (customerId == -1 && !msg.isEmpty()) {
                    ((ImageView) findViewById(R.id.et_google_contacts_drv)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.iconGoogleContactsAddDrv));
                } else {
                    ((ImageView) findViewById(R.id.et_google_contacts_drv)).setImageResource(UiUtils.resolveDrawable(activity, R.attr.iconGoogleContactsDrv));
                    suggestionAdapter.hideKeyboard(activity, (AutoCompleteTextView) findViewById(R.id.et_servant_name));
                }

                // Item rows are redrawn from selectedItemIds on every edit, and the item check on
                // save counts rows.
                customerItems = ItemLinkDb.listForOwner(customerId,activity,database);

                refreshItemList();
            }
        });
        }

        // customerItems and the save button state are refreshed on every start.
        customerItems = ItemLinkDb.listForOwner(customerId,activity,database);
        updateSaveButton();
    }

}
