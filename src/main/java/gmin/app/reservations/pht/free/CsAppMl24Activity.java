package gmin.app.reservations.pht.free;

import app.ui.AdBannerLoader;
import app.ui.AdLoadTask;
import app.ui.ApptLoader;
import app.ui.AppointmentItemDb;
import app.ui.CameraPermissionHelper;
import app.ui.CheckBoxDialog;
import app.ui.ClipboardHelper;
import app.ui.ContactRepository;
import app.ui.DateFormatUtil;
import app.ui.DatabaseHelper;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.EventStore;
import app.ui.GridPopup;
import app.ui.PetLoader;
import app.ui.PhoneActions;
import app.ui.ProductExpiry;
import app.ui.ReminderScheduler;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.TriggerSyncDb;
import app.ui.UiUtils;
import app.drivebackup.BackupWorkScheduler;
import app.tasks.adapter.ChoiceDialog;

import popup.PopupBuilder;
import sync.SyncScheduler;
import sync.WidgetUpdater;
import views.AppointmentButton;
import widgets.CachedApptButton;
import model.ReservationMode;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.pht.free.rmd.AlarmAudioService;
import gmin.app.reservations.pht.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.pht.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.pht.free.srch2.SearchRsv_v2;
import gmin.app.reservations.pht.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Dates follow Calendar conventions throughout: selectedMonth is zero-based as returned by
 * Calendar.MONTH, and the three date fields stay -1 until onCreate fills them.
 */
public class CsAppMl24Activity extends ComponentActivity {

    private boolean busyFlag=false;

    /**
     * Both csAppActivity and activity refer to this instance; they are only typed aliases used as
     * the Context or Activity argument for helpers.
     */
    private final ComponentActivity csAppActivity =this;
    /**
     * Created in onCreate and handed to ReservationGrid.buildServiceList; it is null before
     * onCreate runs.
     */
    private Handler viewHandler =null;

    String text="";
    /**
     * Loaded in onCreate and again in every onStart, where the first day of week and the
     * reservation entry mode are read from it.
     */
    ContentValues settingsValues = null;
    /**
     * The date shown by the grid; -1 means not yet chosen, and onCreate replaces -1 with today.
     */
    int selectedYear=-1, selectedMonth=-1, selectedDay=-1;
    private final Activity activity=this;

    /**
     * Set in onCreate and read in onStart, which relies on onCreate always running before the
     * first onStart.
     */
    Intent startupIntent =null;

    DatabaseHelper database;
    SettingsDatabase settings;

    /**
     * weekStepDays is fixed to 7 in onStart; stepDate multiplies it by -1 or +1 to move the
     * selected date by a whole week.
     */
    int firstDayOfWeek, weekStepDays;
    /**
     * Chosen in onStart from the solid-entry setting: entire day when it equals the configured
     * true value, half day otherwise.
     */
    ReservationMode reservationMode;
    Button dateButton;

    /**
     * Created when the activity object is constructed, so it posts to the thread that created the
     * activity; it is shared with ReservationGrid, the ad task and the delayed finish after a
     * permission result.
     */
    Handler handler =new Handler();

    /**
     * Set by showAppointmentSimpleMenuPopup and read later by onPopupItemClick,
     * tryShowAppointmentMenu and deleteCallback, so it must point at the appointment whose popup
     * was opened.
     */
    AppointmentButton selectedAppointmentView;
    /**
     * Set through setCurrCachePopupMenuAnchorView when a cached reservation popup opens;
     * onPopupItemClick and deleteCachedCallback take the reservation id from it.
     */
    CachedApptButton currCachePopupAnchor;
    private AdView adView;
    AdLoadTask adLoadTask;

    /**
     * Service list built by ReservationGrid.buildServiceList and passed to every refreshDateView
     * call. Being static it outlives a single activity instance; it is rebuilt in onStart, after a
     * font size change, and after returning from settings or resource editing.
     */
    private static HashMap savedReservationCache=new HashMap();

    // screen size at creation; the activity is recreated when it changes
    private static int savedScreenMode =0;

    /**
     * Receives the choice made in the search ChoiceDialog opened from menuCallback, with the
     * chosen item id in msg.arg1. Two ids open SearchResourceRsv_v2 under the day_sel request
     * code; the other two open SearchRsv_v2 under day_sel_fwd. onActivityResult treats both codes
     * alike, taking a returned date and scrolling the grid back to its start. Unknown ids do
     * nothing, and the callback always reports the message as handled.
     */
    final Handler.Callback searchCallback=new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 2131297317:
                case 2131297315:
                    Intent serviceSrchIntent=new Intent(CsAppMl24Activity.this, SearchResourceRsv_v2.class);
                    // The two ids that share this branch differ only in the int extra, 0 or 1,
                    // given to the search screen.
                    if (msg.arg1==2131297317) {
                        serviceSrchIntent.putExtra("",0);
                    }
                    if (msg.arg1==2131297315) {
                        serviceSrchIntent.putExtra("", 1);
                    }
                    startActivityForResult(serviceSrchIntent, activity.getResources().getInteger(R.integer.activity_code_day_sel));
                    break;
                case 2131297316:
                    startActivityForResult( new Intent(CsAppMl24Activity.this, SearchRsv_v2.class),
                            getResources().getInteger(R.integer.activity_code_day_sel_fwd));
                    break;
                case 2131297318:
                    Intent intent = new Intent(CsAppMl24Activity.this, SearchRsv_v2.class);
                    // The search type is read from a static field of SearchReservationActivity at
                    // the moment of the tap, not captured earlier.
                    intent.putExtra("", SearchReservationActivity.searchType);
                    startActivityForResult(intent, getResources().getInteger(R.integer.activity_code_day_sel_fwd));
                    break;
            }
            return true;
        }
    };

    /**
     * Handles the grid popup menu, shown from the menu button and from onCreateOptionsMenu;
     * msg.arg1 carries the id of the tapped item and each case starts one action or activity.
     */
    final Handler.Callback menuCallback=new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 2131296382:
                    startActivityForResult(new Intent(CsAppMl24Activity.this, CustomersActivity.class),
                            getResources().getInteger(R.integer.activity_code_contacts));
                    break;
                case 2131296383:
                    startActivityForResult(new Intent(CsAppMl24Activity.this, FMVListActivity.class),
                            getResources().getInteger(R.integer.activity_code_view_list));
                    break;
                case 2131296384:
                    Intent msgIntent=new Intent(activity, MassMessageActivity2.class);
                    msgIntent.setAction(Intent.ACTION_PICK);
                    startActivity(msgIntent);
                    break;
                case 2131296385:
                    // cycle the font size factor 1 -> 1.5 -> 2 -> 1
                    SharedPreferences aPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor aPrefsEdit = aPrefs.edit();
                    // Reads the current factor, defaulting to 1 when unset. Each tap steps 1 to
                    // 1.5, 1.5 to 2 and 2 back to 1; a stored value that matches none of these is
                    // written back unchanged. Exact float comparison works because only these
                    // literal values are written here.
                    float appFontSizeFactor = aPrefs.getFloat(getString(2131886527), 1);
                    if (appFontSizeFactor == 1) appFontSizeFactor = 1.5f;
                    else if (appFontSizeFactor == 1.5f) appFontSizeFactor = 2;
                    else if (appFontSizeFactor == 2) appFontSizeFactor = 1f;

                    aPrefsEdit.putFloat(getString(2131886527), appFontSizeFactor);
                    // commit writes synchronously, so the new factor is saved before the service
                    // list is rebuilt and the date view redrawn below.
                    aPrefsEdit.commit();

                    // The service list is rebuilt first because refreshDateView takes it as its
                    // last argument.
                    savedReservationCache = ReservationGrid.buildServiceList(activity, database, settings, viewHandler);
                    ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
                    break;
                case 2131296386:
                    Intent i = new Intent(activity, SelRsvItems4rptDlg.class);
                    i.setAction(Intent.ACTION_PICK);
                    i.putExtra("", selectedYear);
                    i.putExtra("", selectedMonth);
                    i.putExtra("", selectedDay);
                    activity.startActivityForResult(i, 17482);
                    break;
                case 2131296387:
                    // Opens the search chooser; the picked entry is delivered to searchCallback
                    // rather than handled here.
                    ChoiceDialog.show(activity, searchCallback,
                            2131492909, new int[]{}, activity.getString(2131887568),
                            Gravity.CENTER, findViewById(2131296591));
                    break;
                case 2131296388:
                    activity.startActivityForResult(new Intent(activity, AppConfigActivity.class),
                            activity.getResources().getInteger(R.integer.activity_code_settings));
                    break;
                case 2131296389:
                    startActivityForResult(new Intent(CsAppMl24Activity.this, ToDoTasksActivity.class),
                            getResources().getInteger(R.integer.activity_code_todo_tasks));
                    break;
            }
            return true;
        }
    };

    /**
     * Receives the result of the options popup opened for a contact. It ignores messages whose obj
     * is missing or not ContentValues, and acts only when the number matches Patterns.PHONE, so a
     * malformed number leads to no dial and no copy.
     */
    final Handler.Callback contactCallback=new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.obj==null) return true;
            if ( ! (msg.obj instanceof ContentValues)) return true;

            ContentValues vals=(ContentValues) msg.obj;
            String phoneNumberText=vals.getAsString("");
            String clientName=vals.getAsString("");

            if (Patterns.PHONE.matcher(phoneNumberText).matches()) {
                // A message whose arg1 equals the clipboard button id copies the number together
                // with the client name; any other arg1 starts a dial.
                if (msg.arg1!=2131297533) {
                    PhoneActions.dialNumber(activity, phoneNumberText);
                } else {
                    ClipboardHelper.copyToClipboard(csAppActivity, phoneNumberText, clientName);
                }
            }
            return true;
        }
    };

    /**
     * Receives the number chosen in the SMS options popup and opens an SMS to it; a number that
     * does not match Patterns.PHONE is dropped without any message to the user.
     */
    final Handler.Callback messageCallback=new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) return true;
            if ( ! (msg.obj instanceof ContentValues)) return true;

            ContentValues vals = (ContentValues) msg.obj;
            String phoneNumberText = vals.getAsString("");
            String contactName=vals.getAsString("");

            if (Patterns.PHONE.matcher(phoneNumberText).matches()) {
                PhoneActions.sendSms(activity, phoneNumberText, contactName);
                return true;
            }
            return true;
        }
    };

    /**
     * Listener for the DatePickerDialog built in onCreateDialog. monthOfYear is zero-based like
     * Calendar.MONTH, so it is stored unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Years outside 1971 to 2100 are ignored and the previous selection and view stay
                // as they were.
                if (year<1971 || year>2100) return;

                selectedYear=year;
                selectedMonth=monthOfYear;
                selectedDay=dayOfMonth;

                ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
            }
        };

    /**
     * Moves the selected date one week back when the view is dateDecBtn and one week forward for
     * any other view, after hiding the slide panel and restoring the long title. Calendar.add
     * handles month and year rollover, so 29 January (month 0) plus 7 gives 5 February (month 1).
     * A result outside 1971 to 2100 is rejected before any field changes. The method returns false
     * in every case.
     */
    private boolean stepDate(View v) {
        new SlideAnimator().hideIfVisible(csAppActivity);
        setTitle(getApplicationContext().getResources().getString(R.string.app_name_long));

        // getInstance starts at the current time; only the three date fields are overwritten, and
        // only the date part of the result is read back.
        Calendar selCalendar=Calendar.getInstance();
        selCalendar.set(Calendar.YEAR, selectedYear);
        selCalendar.set(Calendar.MONTH, selectedMonth);
        selCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        selCalendar.add(Calendar.DATE, (v.getId()==R.id.dateDecBtn ? -1 : 1) * weekStepDays);
        if (selCalendar.get(Calendar.YEAR)<1971 || selCalendar.get(Calendar.YEAR)>2100) return false;

        selectedYear=selCalendar.get(Calendar.YEAR);
        selectedMonth=selCalendar.get(Calendar.MONTH);
        selectedDay=selCalendar.get(Calendar.DATE);

        ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
        return false;
    }

    /**
     * Maps the stored delete period setting to a day count for onDestroy: DAY gives 1, MONTH 31,
     * YEAR 365 and ALWAYS -1, while a value matching none of the checks gives 0.
     */
    private int getPeriodDays() {
        String DELETE_PERIOD = SettingsDatabase.findSetting(csAppActivity, getString(2131886240));

        if (DELETE_PERIOD.equals("DAY")) return 1;
        if (DELETE_PERIOD.equals("")) return 7;
        if (DELETE_PERIOD.equals("MONTH")) return 31;
        if (DELETE_PERIOD.equals("YEAR")) return 365;
        if (DELETE_PERIOD.equals("ALWAYS")) return -1;
        return 0;
    }

    /**
     * Reloads the record behind selectedAppointmentView and shows its menu only if the record
     * still exists, returning false when it is gone. It is called from the menu popups and after a
     * permission result, so selectedAppointmentView must already be set.
     */
    private boolean tryShowAppointmentMenu() {
        ContentValues ReservationValues= ReservationDb.getRecordValues(selectedAppointmentView.appointmentId, activity, database);
        if (ReservationValues==null) return false;

        showAppointmentSimpleMenuPopup(selectedAppointmentView);
        return true;
    }

    /**
     * Shared click handler for items of both reservation popups. It picks the reservation id from
     * the anchor of the popup that owns the item, loads the record, its date and its customer
     * contact, then switches on the item id. Cases that change data finish with a full grid
     * redraw; it always returns true.
     */
    public boolean onPopupItemClick(View item) {
        // The seven ids listed here are exactly the items wired in showAppointmentSimpleMenuPopup,
        // so they use selectedAppointmentView; items of the cached reservation popup fall through
        // to currCachePopupAnchor.
        long EventID =
                (item.getId()==2131296830 || item.getId()==2131296834 || item.getId()==2131296824
                        || item.getId()==2131296822 || item.getId()==2131296838
                        || item.getId()==2131296836 || item.getId()==2131296828)
                ? selectedAppointmentView.appointmentId : currCachePopupAnchor.reservationId;

        Intent intent;
        ContentValues recValues;
        Resources res=getApplicationContext().getResources();

        // When the record is missing, recValues is null, recCalendar keeps the current date and
        // detailValues below is null.
        recValues = ReservationDb.getRecordValues(EventID, activity, database);

        Calendar recCalendar=Calendar.getInstance();
        if (recValues!=null) {
            recCalendar.set(Calendar.YEAR, recValues.getAsInteger(res.getString(R.string.tblc_year)));
            recCalendar.set(Calendar.MONTH, recValues.getAsInteger(res.getString(R.string.tblc_month)));
            recCalendar.set(Calendar.DAY_OF_MONTH, recValues.getAsInteger(res.getString(R.string.tblc_day)));
            recCalendar.set(Calendar.HOUR_OF_DAY, 1);
        }
        ContentValues detailValues=recValues!=null? ContactRepository.getContact(recValues.getAsLong(activity.getString(R.string.tblc_customer_id)), activity, database) : null;

        switch (item.getId()) {
            // Opens the contact options popup; the chosen number and action come back through
            // contactCallback.
            case 2131296488:
            case 2131296822:
                PopupHelper.showOptionsPopup(0, EventID, activity, database, activity.getString(R.string.event_subj_customers_survey),
                        contactCallback, "", item);
                break;
            // Asks for confirmation first; deleteCachedCallback performs the delete only when OK
            // is pressed.
            case 2131296492:
                CheckBoxDialog.showCheckBoxDialog((Button) findViewById(R.id.dateBtn),
                        "?","", deleteCachedCallback, false);
                break;
            // Opens the editor for this reservation; the result returns under the add_event
            // request code, which onActivityResult uses to move to the returned date.
            case 2131296494:
            case 2131296830:
                intent=new Intent(activity,AddEditReservationActivity.class);
                intent.putExtra("appointment_db_id",EventID);
                startActivityForResult(intent, getResources().getInteger(R.integer.activity_code_add_event));
                break;
            // Builds an email from the event text template. An address shorter than 4 characters
            // ends the case with nothing sent.
            case 2131296500:
            case 2131296836:
                String emailStr=detailValues.getAsString(activity.getString(R.string.tblc_email_addr));
                if (emailStr.length()<4) break;

                String text,textTemplate=settings.getSetting(activity.getString(R.string.event_email_text));

                // Only the appointment popup's email item fills in the real reservation date; the
                // cached popup's item writes a "- - -" placeholder instead.
                if (item.getId()==2131296836) text=textTemplate.replace(getApplicationContext().getString(R.string.reservation_date_replace), DateFormatUtil.formatDate(getApplicationContext(), recCalendar));
                else text=textTemplate.replace(getApplicationContext().getString(R.string.reservation_date_replace), "- - -");

                // Placeholders are replaced in a fixed order: date, duration from the value
                // column, resource title, client address (type 0), provider address (type 1) and
                // mobile number. A placeholder whose value is not found stays in the text.
                text=text.replace(getApplicationContext().getString(R.string.reservation_time_replace), DateFormatUtil.formatDuration(getApplicationContext(), recValues.getAsInteger(getApplicationContext().getString(R.string.tblc_value))));

                ContentValues values=EntryQuery.getEntry(recValues.getAsLong(getApplicationContext().getString(R.string.tblc_object_id)), getApplicationContext(), database);
                // The resource title is substituted only when the linked entry exists and has
                // values; otherwise its placeholder stays in the text.
                if (values!=null && values.size()>0) text=text.replace(getApplicationContext().getString(R.string.reservation_resource_replace), values.getAsString(getApplicationContext().getString(R.string.tblc_entrytitle)));

                text=text.replace(activity.getString(R.string.reservation_clientAddr_replace), ContactRepository.getAddress(activity, database, recValues.getAsLong(activity.getString(R.string.tblc_customer_id)), 0));
                text=text.replace(activity.getString(R.string.reservation_providerAddr_replace), ContactRepository.getAddress(activity, database, recValues.getAsLong(activity.getString(R.string.tblc_customer_id)), 1));
                text=text.replace(activity.getString(R.string.reservation_mobile_num_replace), settings.getSetting(activity.getString(R.string.reservation_mobile_num)));

                intent=new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailStr});
                intent.putExtra(Intent.EXTRA_SUBJECT, " ... ? ");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The message/rfc822 type limits the chooser to apps that handle email.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.event_send_email_dialog_title) ));
                break;
            // Builds the SMS text from the same template setting and the same substitutions as the
            // email case, then lets the user pick a number through the options popup in mode 1;
            // the pick comes back through messageCallback.
            case 2131296502:
            case 2131296838:
                String smsTemplate=settings.getSetting(activity.getString(R.string.event_email_text));
                String smsText;

                if (item.getId()==2131296838) smsText=smsTemplate.replace(getApplicationContext().getString(R.string.reservation_date_replace), DateFormatUtil.formatDate(getApplicationContext(), recCalendar));
                else smsText=smsTemplate.replace(getApplicationContext().getString(R.string.reservation_date_replace), "- - -");

                smsText=smsText.replace(getApplicationContext().getString(R.string.reservation_time_replace), DateFormatUtil.formatDuration(getApplicationContext(), recValues.getAsInteger(getApplicationContext().getString(R.string.tblc_value))));

                values=EntryQuery.getEntry(recValues.getAsLong(getApplicationContext().getString(R.string.tblc_object_id)), getApplicationContext(), database);
                if (values!=null && values.size()>0) smsText=smsText.replace(getApplicationContext().getString(R.string.reservation_resource_replace), values.getAsString(getApplicationContext().getString(R.string.tblc_entrytitle)));

                smsText=smsText.replace(activity.getString(R.string.reservation_clientAddr_replace), ContactRepository.getAddress(activity, database, recValues.getAsLong(activity.getString(R.string.tblc_customer_id)), 0));
                smsText=smsText.replace(activity.getString(R.string.reservation_providerAddr_replace), ContactRepository.getAddress(activity, database, recValues.getAsLong(activity.getString(R.string.tblc_customer_id)), 1));

                smsText=smsText.replace(activity.getString(R.string.reservation_mobile_num_replace), settings.getSetting(activity.getString(R.string.reservation_mobile_num)));

                PopupHelper.showOptionsPopup(1, EventID, activity, database, activity.getString(2131887569),
                        messageCallback, smsText, item);
                break;
            case 2131296824: // store a copy as an expired reservation together with its items
                // The copy is stored with an expired status and -1 written into one more column,
                // while the original record is left as it was.
                recValues.remove("");
                recValues.remove(getApplicationContext().getResources().getString(R.string.tblc_status));

                recValues.put(getApplicationContext().getResources().getString(R.string.tblc_status),
                        getApplicationContext().getResources().getInteger(R.integer.reservation_status_expired));
                recValues.put(getApplicationContext().getResources().getString(2131886695), -1L);
                // insertRecord returns the id of the new copy, which the copied items below are
                // linked to.
                long reservationID=ReservationDb.insertRecord(recValues, activity,database);
                recValues=new ContentValues();

                // Each item of the original reservation is turned into values, relinked to the new
                // reservation id and inserted; the values object is cleared after each insert so
                // nothing carries over to the next row.
                ArrayList<EntryRow> rows=(ArrayList<EntryRow>) AppointmentItemDb.getItems(EventID, csAppActivity, database);
                for (EntryRow row : rows) {
                    recValues = row.toValues();
                    recValues.put(getString(R.string.tblc_appointment_id), reservationID);
                    AppointmentItemDb.insertItem(recValues, csAppActivity, database);
                    recValues.clear();
                }

                // recreate (update, refresh) the whole grid view
                ReservationGrid.drawCachedAppointments(activity, database, settings, handler);
                ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
                break;
            // Asks for confirmation; deleteCallback deletes the appointment only when OK is
            // pressed.
            case 2131296828:
                CheckBoxDialog.showCheckBoxDialog((Button) findViewById(R.id.dateBtn),
                        "?","", deleteCallback, false);
                break;
            case 2131296834:
                // Marks the appointment expired: a sync job with code 2 is scheduled before the
                // status is written, then widgets are refreshed, reminders rescheduled and the
                // grid redrawn.
                SyncScheduler.schedule(EventID, 2, activity, database);
                new EventStore(getApplicationContext(), database).updateStatus(EventID, getResources().getInteger(R.integer.reservation_status_expired));
                new WidgetUpdater().update(getApplicationContext(), database);
                new ReminderScheduler().schedule(csAppActivity, System.currentTimeMillis(), 2);

                ReservationGrid.drawCachedAppointments(activity, database, settings, handler);
                ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
                break;
            // Both ids just reopen the appointment menu for selectedAppointmentView, provided the
            // record still exists.
            case 2131297533:
            case 2131297534:
                tryShowAppointmentMenu();
                break;
        }
        return true;
    }

    /**
     * Runs after the delete confirmation. Any result other than the OK button leaves the data
     * untouched. On OK it schedules a sync job with code 2, deletes the event, refreshes widgets,
     * reschedules reminders and redraws. It always returns false.
     */
    Handler.Callback deleteCallback=new Handler.Callback() { public boolean handleMessage(Message msg) {
        if (msg.arg1!=R.id.ok_button) return false;

        SyncScheduler.schedule(selectedAppointmentView.appointmentId, 2, activity, database);
        EventStore eventStore=new EventStore(getApplicationContext(), database);
        eventStore.deleteEvent(selectedAppointmentView.appointmentId);
        new WidgetUpdater().update(getApplicationContext(), database);
        new ReminderScheduler().schedule(csAppActivity, System.currentTimeMillis(), 2);

        ReservationGrid.drawCachedAppointments(activity, database, settings, handler);
        ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
        return false;
    }  };

    /**
     * Confirmation result for deleting a cached reservation: on OK it deletes the event behind
     * currCachePopupAnchor and redraws; unlike deleteCallback it schedules no sync job, widget
     * update or reminders.
     */
    Handler.Callback deleteCachedCallback=new Handler.Callback() { public boolean handleMessage(Message msg) {
        if (msg.arg1!=R.id.ok_button) return false;

        EventStore eventStore=new EventStore(getApplicationContext(), database);
        eventStore.deleteEvent(currCachePopupAnchor.reservationId);

        ReservationGrid.drawCachedAppointments(activity, database, settings, handler);
        ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
        return false;
    }  };

    /**
     * Handles the actions of a grid cell's day popup. The add action opens the editor preset to
     * the cell's date. The other two ids copy or move the selected cached reservation onto this
     * cell: they build an interval from the cell's day, skip the action when
     * ReservationDb.hasOverlap reports a clash, rewrite date, object id and status, then insert a
     * copy with its items or update in place. Every path returns false.
     */
    public boolean onCellActionClick(View v, final int year, final int month, final int day,
                                     final long OrigEventID, final String evName) {
        ContentValues recValues;
        Calendar nCalendar, nTmpCalendar;

        switch (v.getId()) {
            case (R.id.addReservationBtn4Cell):
                Intent intent=new Intent(this, AddEditReservationActivity.class);
                intent.putExtra("year",year);
                intent.putExtra("month",month);
                intent.putExtra("day",day);
                intent.putExtra("",OrigEventID);
                intent.putExtra("",evName);
                startActivityForResult(intent,
                        getApplicationContext().getResources().getInteger(R.integer.activity_code_add_event));
                break;
            case 2131296763:
            case 2131296765:
                Resources res=getResources();

                LinearLayout LL=(LinearLayout) findViewById(R.id.dateEventsLay);
                // With no cached reservations there is nothing to copy or move, so the action
                // stops here.
                if (LL.getChildCount()==0) return false;

                // use the selected cached reservation, else the first one
                long aRecID=-1;
                // A cached button marked selected wins; when none is selected the first button in
                // the strip is used.
                for (int i=0; i<LL.getChildCount(); i++) {
                    if (((CachedApptButton) LL.getChildAt(i)).selected) {
                        aRecID = ((CachedApptButton) LL.getChildAt(i)).reservationId;
                        break;
                    }
                }
                if (aRecID<0 && LL.getChildCount() > 0) aRecID = ((CachedApptButton) LL.getChildAt(0)).reservationId;

                recValues=ReservationDb.getRecordValues(aRecID, activity, database);
                if (recValues==null) return false;

                nCalendar=Calendar.getInstance();
                nTmpCalendar=Calendar.getInstance();
                nCalendar.set(Calendar.YEAR, year);
                nCalendar.set(Calendar.MONTH, month);
                nCalendar.set(Calendar.DATE, day);
                // The interval starts at 00:00:01 on the cell's day and ends the value column's
                // number of days later; milliseconds keep the current time's value. For example
                // day 10 with a value of 3 gives 10th 00:00:01 to 13th 00:00:01.
                nCalendar.set(Calendar.HOUR_OF_DAY, 0);
                nCalendar.set(Calendar.MINUTE, 0);
                nCalendar.set(Calendar.SECOND, 1);

                nTmpCalendar.setTimeInMillis(nCalendar.getTimeInMillis());
                int resHowManyDays=recValues.getAsInteger(activity.getString(R.string.tblc_value));
                nTmpCalendar.setTimeInMillis(nCalendar.getTimeInMillis());
                nTmpCalendar.add(Calendar.DATE, resHowManyDays);
                // The check receives both the source record id and the cell's OrigEventID; when it
                // reports a clash the case ends and the database is left unchanged.
                if (ReservationDb.hasOverlap(activity, database, aRecID, nCalendar.getTimeInMillis(), nTmpCalendar.getTimeInMillis(), OrigEventID)) {
                    break;
                }
                recValues.put(res.getString(R.string.tblc_year), year);
                recValues.put(res.getString(R.string.tblc_month), month);
                recValues.put(res.getString(R.string.tblc_day), day);
                // The reservation is reassigned to the cell's OrigEventID and set back to planned
                // status, whatever status it had before.
                recValues.put(res.getString(R.string.tblc_object_id), OrigEventID);
                recValues.put(res.getString(R.string.tblc_status), res.getInteger(R.integer.reservation_status_planned));

                if (v.getId()==2131296763) {
                    recValues.remove(""); // make a new reservation from this template
                    // insertRecord returns the id of the new reservation, used below to link the
                    // copied items and to schedule its sync job.
                    long rsrvID=ReservationDb.insertRecord(recValues, activity, database);

                    new ReminderScheduler().schedule(csAppActivity, System.currentTimeMillis(), 2);
                    recValues=new ContentValues();

                    // The source reservation's items are copied onto the new id one row at a time,
                    // clearing the values after each insert so no column carries over.
                    ArrayList<EntryRow> rows=(ArrayList<EntryRow>) AppointmentItemDb.getItems(aRecID, csAppActivity, database);
                    for (EntryRow row:rows) {
                        recValues = row.toValues();
                        recValues.put(getString(R.string.tblc_appointment_id), rsrvID);
                        AppointmentItemDb.insertItem(recValues, csAppActivity, database);
                        recValues.clear();
                    }
                    SyncScheduler.schedule(rsrvID, 1, activity, database);
                } else {
                    // The move case keeps the same record id, so only that record is updated and
                    // synced.
                    ReservationDb.updateById(aRecID, recValues, activity, database);
                    SyncScheduler.schedule(aRecID, 1, activity, database);
                }

                // recreate (update, refresh) the whole grid view
                new WidgetUpdater().update(getApplicationContext(), database);
                new ReminderScheduler().schedule(csAppActivity, System.currentTimeMillis(), 2);
                ReservationGrid.drawCachedAppointments(activity, database, settings, handler);
                ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);
                break;
        }
        return false;
    }

    /**
     * Changes only the fields; no redraw happens, so the caller must refresh the view itself.
     */
    void setSelectedDate(int year, int month, int day) {
        selectedYear=year;
        selectedMonth=month;
        selectedDay=day;
    }

    /**
     * Shows the popup for one grid cell, titled with evName and the cell's date. The add button is
     * always wired; the copy and move buttons are hidden and left without listeners when the
     * cached strip is empty. Each listener runs onCellActionClick with the cell's values and then
     * dismisses the popup.
     */
    public void showDayMenuPopup(View v, final int year, final int month, final int day,
                                 final long OrigEventID, final String evName) {
        Calendar now=Calendar.getInstance();
        now.set(Calendar.YEAR, year);
        now.set(Calendar.MONTH, month);
        now.set(Calendar.DATE, day);
        now.set(Calendar.HOUR_OF_DAY, 1);

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(csAppActivity, R.layout.popup_day_reservation_menu);
        View popupLayout = popupBuilder.getContentView();
        final PopupWindow w = popupBuilder.getPopupWindow();

        popupBuilder.setTitle(evName + " / " + ReservationListHelper.formatDate(activity, now));

        getResources();
        LinearLayout LL = (LinearLayout) findViewById(R.id.dateEventsLay);
        // Both action rows are hidden when the cached strip is empty, since copy and move need a
        // source reservation.
        if (LL.getChildCount()==0) {
            ( popupLayout.findViewById(2131296766)).
                    setVisibility(View.GONE);
            ( popupLayout.findViewById(2131296764)).
                    setVisibility(View.GONE);
        }
        ( popupLayout.findViewById(R.id.addReservationBtn4Cell)).
                setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCellActionClick(v, year, month, day, OrigEventID, evName);
                w.dismiss();
            }
        });

        if (LL.getChildCount() > 0) {
            popupLayout.findViewById(2131296765). setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                onCellActionClick(v, year, month, day, OrigEventID, evName);
                w.dismiss();
            } });
            popupLayout.findViewById(2131296763). setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                onCellActionClick(v, year, month, day, OrigEventID, evName);
                w.dismiss();
            } });
        }

        popupBuilder.show(csAppActivity, v, UiUtils.getThemeIndex(csAppActivity));
    }

    /**
     * Called before onResume, which redraws with the selected date, so this method only updates
     * state. It always hides one view, even on cancel. After settings it hides the ad area when
     * the license check passes and restarts the activity with a fade when the theme index differs
     * from the one recorded in onCreate. Non-OK results stop there; date picks and search results
     * set the date and scroll back to the start, and settings or resource changes rebuild the
     * service list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent aIntent) {
        super.onActivityResult(requestCode, resultCode, aIntent);

        findViewById(2131297287).setVisibility(View.GONE);

        if (requestCode==getResources().getInteger(R.integer.activity_code_settings)) {
            if (ProductExpiry.isAdb180Valid(csAppActivity)) findViewById(2131296362).setVisibility(View.GONE);

            // savedScreenMode holds the theme index recorded in onCreate; a change means the
            // layout must be rebuilt, so a new instance is started and this one finished.
            if (savedScreenMode != UiUtils.getThemeIndex(csAppActivity)) {
                csAppActivity.finish();
                csAppActivity.startActivity(new Intent(csAppActivity, csAppActivity.getClass()));
                csAppActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

        if (resultCode != RESULT_OK) return;
        if (requestCode==getResources().getInteger(R.integer.activity_code_day_sel) || requestCode==getResources().getInteger(R.integer.activity_code_day_sel_fwd)) {
            // The returned date is used only when all three values are non-negative; otherwise the
            // previous selection is kept, though the scroll still resets.
            if (aIntent!=null && aIntent.getIntExtra("", -1)>-1 && aIntent.getIntExtra("", -1)>-1 && aIntent.getIntExtra("", -1)>-1) {
                selectedYear = aIntent.getIntExtra("", -1);
                selectedMonth = aIntent.getIntExtra("", -1);
                selectedDay = aIntent.getIntExtra("", -1);
            }
            ((HorizontalScrollView) findViewById(R.id.ccHorizontalScrollView)).scrollTo(0, 0);
        }
        if (requestCode==getResources().getInteger(R.integer.activity_code_add_event)) {
            // Unlike the search case, the scroll resets only when a date came back.
            if (aIntent!=null && aIntent.getIntExtra("", -1)>-1 && aIntent.getIntExtra("", -1)>-1 && aIntent.getIntExtra("", -1)>-1) {
                selectedYear = aIntent.getIntExtra("", -1);
                selectedMonth = aIntent.getIntExtra("", -1);
                selectedDay = aIntent.getIntExtra("", -1);
                ((HorizontalScrollView) findViewById(R.id.ccHorizontalScrollView)).scrollTo(0, 0);
            }
        }

        // Both settings and resource editing can change the services, so the list is rebuilt; the
        // redraw happens in onResume.
        if (requestCode==getResources().getInteger(R.integer.activity_code_settings) || requestCode==getResources().getInteger(R.integer.activity_code_modify_resources)) {
            savedReservationCache = ReservationGrid.buildServiceList(activity, database, settings, viewHandler);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the theme of one view group is reapplied; the activity is not recreated here.
        UiUtils.applyTheme(csAppActivity, 2131296939);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        UiUtils.applyTheme(csAppActivity);
        // Recorded so onStart and onActivityResult can detect a theme change and recreate the
        // activity.
        savedScreenMode = UiUtils.getThemeIndex(getApplicationContext());

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_ccview);

        UiUtils.applyTheme(csAppActivity, 2131296939);

        // Without a valid license an ad task is started and the banner area is shown and filled;
        // with one, an ad-related view is hidden instead.
        if (!ProductExpiry.isAdb180Valid(csAppActivity)) {
            adLoadTask=new AdLoadTask(activity, handler);
            adLoadTask.execute();
            findViewById(R.id.adwhirlLayout).setVisibility(View.VISIBLE);
            AdBannerLoader adBannerLoader=new AdBannerLoader();
            adBannerLoader.showBanner(csAppActivity, (LinearLayout) findViewById(R.id.adwhirlLayout));
        } else {
            findViewById(2131296362).setVisibility(View.GONE);
        }

        startupIntent=getIntent();

        // The handler and both database helpers are created here and used by every later lifecycle
        // method.
        viewHandler=new Handler();
        database=new DatabaseHelper(getApplicationContext());
        settings=new SettingsDatabase(getApplicationContext());

        Calendar currDate=Calendar.getInstance();
        // A launching intent may carry a start date; missing values default to -1 and are replaced
        // by today below.
        if (getIntent()!=null && getIntent().hasExtra("")) {
            selectedYear = getIntent().getIntExtra("", -1);
            selectedMonth = getIntent().getIntExtra("", -1);
            selectedDay = getIntent().getIntExtra("", -1);
        }
        if (selectedYear==-1) { // no date passed in: start at today
            selectedYear=currDate.get(Calendar.YEAR);
            selectedMonth=currDate.get(Calendar.MONTH);
            selectedDay=currDate.get(Calendar.DATE);
        }
        settingsValues=SettingsDatabase.loadAllSettings(activity.getApplicationContext());

        // Both step buttons share stepDate, which reads the tapped view's id to choose the
        // direction.
        findViewById(R.id.dateDecBtn).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View aView) {
                stepDate(aView);
            }});
        findViewById(R.id.dateIncBtn).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View aView) {
                stepDate(aView);
            }});

        // Opens the date picker screen with the current selection; the result returns under
        // day_sel_fwd and onActivityResult applies the new date.
        findViewById(R.id.dateBtn).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View aView) {
                Intent intent=new Intent(activity, DatePickerAct.class);
                intent.putExtra("", selectedYear);
                intent.putExtra("", selectedMonth);
                intent.putExtra("", selectedDay);
                activity.startActivityForResult(intent,activity.getResources().getInteger(R.integer.activity_code_day_sel_fwd));
            } });

        findViewById(R.id.gridPopupBtnl).setOnClickListener(new Button.OnClickListener() { public void onClick(View aView) {
            new GridPopup().showGridPopup(csAppActivity, menuCallback);
        } });
        // The standard menu button collapses the slide panel and shows the fader layout; tapping
        // the fader opens a blank reservation editor.
        activity.findViewById(R.id.StdMenuBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View data) {
                new SlideAnimator().hideIfVisible(csAppActivity);
                findViewById(R.id.stdMenuFaderLayout).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.stdMenuFaderLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View data) {
                Intent i = new Intent(csAppActivity, AddEditReservationActivity.class);
                activity.startActivityForResult(i, getResources().getInteger(R.integer.activity_code_add_event));
            }
        });

        // Links the screen's scroll views so the grid parts scroll together.
        ScrollSynchronizer.bindActivityScrollViews(activity);
        ScrollSyncManager.attachSync(activity);

        SharedPreferences aPrefs=getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor aPrefsEdit = aPrefs.edit();
        // The flag is reset to false on every creation; commit writes it synchronously.
        aPrefsEdit.putBoolean("alen", false);
        aPrefsEdit.commit();

        AlarmAudioService.onAppStart(csAppActivity);
    }

    /**
     * Id 3 builds a DatePickerDialog preset to the current selection, whose result goes to
     * dateSetListener; any other id yields no dialog.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                return new DatePickerDialog(this, dateSetListener,
                        selectedYear, selectedMonth, selectedDay);
            default:
                break;

        }
        return null;
    }

    /**
     * Shows the custom grid popup in place of a system options menu; returning false keeps the
     * system menu from appearing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new GridPopup().showGridPopup(csAppActivity, menuCallback);
        return false;
    }

    /**
     * Before closing the database, records are trimmed with the period from getPeriodDays, which
     * can be -1 or 0 as well as a day count.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();

        if (database != null) {
            ReservationDb.deleteOldRecords(getApplicationContext(), database, getPeriodDays());
            database.close();
        }
    }

    /**
     * Handles the back key in steps. An open floating panel is collapsed and the key swallowed.
     * When launched with a start date, the activity finishes with RESULT_CANCELED. Otherwise it
     * shows a view, schedules a backup if a change is pending and the preference is on, and lets
     * the ad task intercept. Only when none of these stop it does the activity finish after
     * super.onKeyDown. The method returns false except in the cancelled case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean returnValue=false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (findViewById(R.id.floatingButtonLayout).getVisibility() == View.VISIBLE) {
                    new SlideAnimator().hideIfVisible(csAppActivity);
                    findViewById(R.id.stdMenuFaderLayout).setVisibility(View.VISIBLE);
                    return false;
                }

                // All three extras must differ from -1, the same check onCreate uses to decide
                // whether a start date was passed in.
                if (-1 != getIntent().getIntExtra("", -1) &&
                        -1 != getIntent().getIntExtra("", -1) &&
                        -1 != getIntent().getIntExtra("", -1)) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                findViewById(2131297287).setVisibility(View.VISIBLE);
                SharedPreferences aPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                // A backup job is scheduled only when a change is pending and the boolean
                // preference is true; either one alone is not enough.
                if (TriggerSyncDb.hasPendingChange(csAppActivity, database) && true == aPrefs.getBoolean("", false)) {
                    BackupWorkScheduler workScheduler=new BackupWorkScheduler();
                    workScheduler.schedule(csAppActivity);
                }

                if (!ProductExpiry.isAdb180Valid(csAppActivity)) {
                    // When showAd returns 0 the method returns without finishing the activity.
                    if (adLoadTask!=null && adLoadTask.showAd()==0) return false;
                }
                returnValue=true;
                break;
        }
        super.onKeyDown(keyCode, msg);
        if (returnValue==true) finish();
        return false;
    }

    /**
     * Ads are paused before super.onPause, mirroring onResume, which resumes them after
     * super.onResume.
     */
    @Override
    protected void onPause() {
        if (adView!=null) adView.pause();
        if (adLoadTask!=null) adLoadTask.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] permissions, int[] grantResults) {
        // The helper turns the permission response into a result code. For request 3893 a result
        // of 0 reopens the appointment menu; for any other request a result of 1 finishes the
        // activity after a 4000 ms delay posted on handler.
        int result=CameraPermissionHelper.handleResult(csAppActivity, handler, aRequestCode, permissions, grantResults);
        if (aRequestCode==3893 && result==0) {
            tryShowAppointmentMenu();
        } else if (aRequestCode!=3893 && result==1) {
            try {
                final CsAppMl24Activity thisActivity=this;
                // close the activity after a delay
                handler.postDelayed(new Runnable() {
                    public void run() {
                        thisActivity.finish();
                    }
                }, 4000);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The grid is redrawn on every resume, so changes made in other screens or in
        // onActivityResult appear here.
        ReservationGrid.drawCachedAppointments(activity, database, settings, handler);
        ReservationGrid.refreshDateView(activity, database, settings, handler, selectedYear, selectedMonth, selectedDay, savedReservationCache);

        if (adView!=null) adView.resume();
        // An ad task is created only when the license check fails and none exists yet; an existing
        // task is resumed either way.
        if (!ProductExpiry.isAdb100Valid(getApplicationContext())) {
            if (adLoadTask==null) adLoadTask = new AdLoadTask(csAppActivity, handler, null);
        }
        if (adLoadTask!=null) adLoadTask.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // All reminders are rescheduled each time the screen becomes visible.
        ReminderScheduler reminderScheduler=new ReminderScheduler();
        reminderScheduler.scheduleAll(getApplicationContext());

        getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The theme changed since onCreate, so a new instance of this class is started and this
        // one finished; the rest of onStart still runs on the finishing instance.
        if (savedScreenMode != UiUtils.getThemeIndex(getApplicationContext())) {
            finish();
            csAppActivity.startActivity(new Intent(csAppActivity, csAppActivity.getClass()));
            csAppActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // Contacts are refreshed from the database before the settings and the service list are
        // reloaded.
        ContactRepository.updateContacts(activity, database);

        startupIntent.getStringExtra("start_lang");

        settingsValues=SettingsDatabase.loadAllSettings(activity.getApplicationContext());
        activity.setTitle(getApplicationContext().getResources().getString(R.string.app_base_name));

        // firstDayOfWeek comes from the reloaded settings, and the step size is reset to 7 days
        // each time.
        firstDayOfWeek=settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.stc_first_day_of_week));
        weekStepDays=7;

        // The entry mode is entire day only when the setting equals the configured true value; any
        // other value gives half day.
        if (settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.stc_solid_reservation_entry))
                == getApplicationContext().getResources().getInteger(R.integer.xy_value_true)) {
            reservationMode=ReservationMode.RESERV_MODE_ENTIRE_DAY;
        } else
        reservationMode=ReservationMode.RESERV_MODE_FROM_HALF_DAY;

        if (UiUtils.getThemeIndex(activity) < 5)
            ((ImageView) activity.findViewById(R.id.gridPopupBtnl)).setImageResource(R.drawable.image_button_menu_max);
        else
            ((ImageView) activity.findViewById(R.id.gridPopupBtnl)).setImageResource(R.drawable.image_button_menu_custom);

        if (UiUtils.getThemeIndex(activity) < 4)
            ((ImageView) activity.findViewById(R.id.gridPopupBtnl)).setImageResource(R.drawable.image_button_menu_max);
        else
            ((ImageView) activity.findViewById(R.id.gridPopupBtnl)).setImageResource(R.drawable.image_button_menu_custom);

        // Each start resets the panels: the floating button layout is hidden and the fader layout
        // shown.
        findViewById(R.id.floatingButtonLayout).setVisibility(View.GONE);
        findViewById(R.id.stdMenuFaderLayout).setVisibility(View.VISIBLE);

        dateButton=(Button)findViewById(R.id.dateBtn);
        // Rebuilt here so onResume's refreshDateView receives the current service list.
        savedReservationCache = ReservationGrid.buildServiceList(activity, database, settings, viewHandler);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The cast requires a CachedApptButton; any other view type throws ClassCastException.
     */
    public void setCurrCachePopupMenuAnchorView(View aView) {
        currCachePopupAnchor =(CachedApptButton) aView;
    }

    /**
     * Shows the popup for one appointment on the grid. It records the button as
     * selectedAppointmentView, loads the reservation and its linked account for the title, then
     * wires the edit, expire, copy and delete items to onPopupItemClick. Email, call, SMS and
     * clipboard rows are shown or hidden from the grouped entries, the default SMS setting and
     * device abilities. Every wired item dismisses the popup after running.
     */
    public void showAppointmentSimpleMenuPopup(View v) {
        AppointmentButton btn=(AppointmentButton) v;
        final long OrigEventID=btn.appointmentId;
        selectedAppointmentView= btn;

        ContentValues serviceReservationValues= ReservationDb.getRecordValues(OrigEventID, activity, database);
        ApptLoader accountLoader=new ApptLoader(getApplicationContext(), database);
        // The account is loaded by the reservation's object id; its title starts the popup header.
        ContentValues Values=accountLoader.load(serviceReservationValues.getAsLong(getApplicationContext().getResources().getString(R.string.tblc_object_id)));

        Calendar tmpCalendar=Calendar.getInstance();
        // The date columns are cast straight to Integer, so they must be stored as integers.
        tmpCalendar.set(Calendar.YEAR, (Integer) serviceReservationValues.get(getApplicationContext().getResources().getString(R.string.tblc_year)));
        tmpCalendar.set(Calendar.MONTH, (Integer) serviceReservationValues.get(getApplicationContext().getResources().getString(R.string.tblc_month)));
        tmpCalendar.set(Calendar.DATE, (Integer) serviceReservationValues.get(getApplicationContext().getResources().getString(R.string.tblc_day)));

        String strD = Values.getAsString(getApplicationContext().getResources().getString(R.string.tblc_title)) + " / "+
                ReservationListHelper.formatDate(activity, tmpCalendar);

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(csAppActivity, R.layout.popup_calendar_event_menu);
        View aPopupView = popupBuilder.getContentView();
        final PopupWindow w = popupBuilder.getPopupWindow();

        // Title header bar text:
        popupBuilder.setTitle(strD);

        aPopupView.findViewById(2131297453).setVisibility(View.GONE);
        ((Button) aPopupView.findViewById(2131296830)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });
        ((Button) aPopupView.findViewById(2131296834)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });
        ((Button) aPopupView.findViewById(2131296824)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });

        // Any grouped entry with a non-empty email enables the email item; any with a non-empty
        // phone enables the SMS, call and clipboard items.
        ArrayList<ApptDetailLine> resList=ReservationDb.loadGroupedEntries(OrigEventID,activity,database);
        boolean hasEmailTemplate=false;
        boolean hasSmsTemplate=false;
        for (int i=0; i<resList.size(); i++) {
            String emailAddr=resList.get(i).getEmail();
            if (!emailAddr.isEmpty()) hasEmailTemplate=true;

            String phoneNum=resList.get(i).getPhone();
            if (!phoneNum.isEmpty()) hasSmsTemplate=true;
        }

        if (hasEmailTemplate) ((Button) aPopupView.findViewById(2131296836)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });
        else aPopupView.findViewById(2131296837).setVisibility(View.GONE);

        Context context=csAppActivity;
        String apptSettingByDefaultSMS = SettingsDatabase.findSetting(context, context.getString(R.string.stc_rsv_default_SMS_use));
        // smsFlag is true only when the default SMS setting is blank after trimming; the call and
        // SMS rows require it along with the matching device ability.
        boolean smsFlag=apptSettingByDefaultSMS.trim().equals("");
        if (!smsFlag || !PhoneActions.isVoiceCapable(csAppActivity))
            aPopupView.findViewById(2131296823).setVisibility(View.GONE);

        if (!smsFlag || !PhoneActions.isSmsCapable(csAppActivity))
            aPopupView.findViewById(2131296839).setVisibility(View.GONE);

        // SMS and call items get listeners only when smsFlag holds and some entry has a phone;
        // otherwise both rows are hidden even if the capability checks passed.
        if (smsFlag && hasSmsTemplate) {
            ((Button) aPopupView.findViewById(2131296838)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });
            ((Button) aPopupView.findViewById(2131296822)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });
        } else {
            aPopupView.findViewById(2131296839).setVisibility(View.GONE);
            aPopupView.findViewById(2131296823).setVisibility(View.GONE);
        }
        // The clipboard row is shown only when the clipboard option is enabled and a phone number
        // exists.
        if (ClipboardHelper.isEnabled(csAppActivity) && hasSmsTemplate) {
            aPopupView.findViewById(2131297534).
                    setVisibility(View.VISIBLE);
            // This button skips onPopupItemClick and opens the options popup directly;
            // contactCallback copies to the clipboard instead of dialing when msg.arg1 carries
            // this button's id.
            aPopupView.findViewById(2131297533).
                    setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PopupHelper.showOptionsPopup(0, OrigEventID,
                                    activity, database,
                                    activity.getString(R.string.event_subj_customers_survey),
                                    contactCallback, "", v);
                            w.dismiss();
                        }
                    });
        } else aPopupView.findViewById(2131297534).setVisibility(View.GONE);

        ((Button) aPopupView.findViewById(2131296828)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });

        popupBuilder.show(csAppActivity, v, UiUtils.getThemeIndex(csAppActivity));
    }

    /**
     * Shows the popup for a cached reservation button, recording it as currCachePopupAnchor. The
     * header is wrapped in asterisks and includes the linked entry's title only when that entry
     * exists. Edit, email, SMS, call and delete items go through onPopupItemClick, which takes the
     * id from currCachePopupAnchor; rows are shown or hidden by the same rules as the appointment
     * popup.
     */
    public void showCachedReservationMenuPopup(View v) {
        Resources res=getApplicationContext().getResources();
        CachedApptButton btn=(CachedApptButton) v;
        final long OrigEventID=btn.reservationId;
        setCurrCachePopupMenuAnchorView(btn);

        ContentValues serviceReservationValues= ReservationDb.getRecordValues(OrigEventID, activity, database);

        PetLoader.load(getApplicationContext(), serviceReservationValues.getAsLong(res.getString(R.string.tblc_customer_id)));

        Calendar tmpCalendar=Calendar.getInstance();
        tmpCalendar.set(Calendar.YEAR, (Integer) serviceReservationValues.get(res.getString(R.string.tblc_year)));
        tmpCalendar.set(Calendar.MONTH, (Integer) serviceReservationValues.get(res.getString(R.string.tblc_month)));
        tmpCalendar.set(Calendar.DATE, (Integer) serviceReservationValues.get(res.getString(R.string.tblc_day)));

        ContentValues Values=EntryQuery.getEntry(serviceReservationValues.getAsLong(getString(R.string.tblc_object_id)), getApplicationContext(), database);
        // The asterisks around the header mark this as the cached reservation popup.
        String strD="** ";
        if (Values!=null && Values.size()>0) strD += Values.getAsString(getString(R.string.tblc_title)) + " / ";
        strD+= ReservationListHelper.formatDate(activity, tmpCalendar) + " **";

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(csAppActivity, R.layout.popup_reservation_menu);
        View popupLayout = popupBuilder.getContentView();
        final PopupWindow w = popupBuilder.getPopupWindow();

        popupBuilder.setTitle(strD);

        ((Button) popupLayout.findViewById(2131296494)).
                setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    onPopupItemClick(v); w.dismiss();
                }});
        // Any non-empty email or phone among the grouped entries enables the email item or the
        // SMS, call and clipboard items.
        ArrayList<ApptDetailLine> resList=ReservationDb.loadGroupedEntries(OrigEventID,activity,database);
        boolean hasEmailTemplate=false;
        boolean hasSmsTemplate=false;
        for (int i=0; i<resList.size(); i++) {
            String emailAddr=resList.get(i).getEmail();
            if (!emailAddr.isEmpty()) hasEmailTemplate=true;

            String phoneNum=resList.get(i).getPhone();
            if (!phoneNum.isEmpty()) hasSmsTemplate=true;
        }

        if (hasEmailTemplate) ((Button) popupLayout.findViewById(2131296500)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPopupItemClick(v); w.dismiss();
                    }
                });
        else popupLayout.findViewById(2131296501).setVisibility(View.GONE);

        Context context=csAppActivity;
        String apptSettingByDefaultSMS = SettingsDatabase.findSetting(context, context.getString(R.string.stc_rsv_default_SMS_use));

        // smsFlag is true only when the default SMS setting is blank after trimming; without it
        // the call and SMS rows stay hidden.
        boolean smsFlag=apptSettingByDefaultSMS.trim().equals("");
        if (!smsFlag || !PhoneActions.isVoiceCapable(csAppActivity))
            popupLayout.findViewById(2131296489).setVisibility(View.GONE);

        if (!smsFlag || !PhoneActions.isSmsCapable(csAppActivity))
            popupLayout.findViewById(2131296503).setVisibility(View.GONE);

        if (smsFlag && hasSmsTemplate) {
                ((Button) popupLayout.findViewById(2131296502)).
                    setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onPopupItemClick(v); w.dismiss();
                        }
                    });
            ((Button) popupLayout.findViewById(2131296488)).
                    setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onPopupItemClick(v); w.dismiss();
                        }
                    });
        } else {
            (popupLayout.findViewById(2131296503)).setVisibility(View.GONE);
            (popupLayout.findViewById(2131296489)).setVisibility(View.GONE);
        }

        // As in the appointment popup, the clipboard button calls the options popup directly and
        // relies on contactCallback to copy when msg.arg1 carries its id.
        if (ClipboardHelper.isEnabled(csAppActivity) && hasSmsTemplate) {
            ( popupLayout.findViewById(2131297534)).
                    setVisibility(View.VISIBLE);
            ( popupLayout.findViewById(2131297533)).
                    setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PopupHelper.showOptionsPopup(0, OrigEventID,
                                    activity, database,
                                    activity.getString(R.string.event_subj_customers_survey),
                                    contactCallback, "", v);
                            w.dismiss();
                        }
                    });
        } else ( popupLayout.findViewById(2131297534)).setVisibility(View.GONE);

        ((Button) popupLayout.findViewById(2131296492)).
                setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                    onPopupItemClick(view); w.dismiss();
                }});

        popupBuilder.show(csAppActivity, v, UiUtils.getThemeIndex(csAppActivity));
    }
}
