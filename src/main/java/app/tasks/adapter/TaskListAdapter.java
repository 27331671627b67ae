/*
 * Feeds a RecyclerView of to-do tasks and handles taps on its rows. buildRow loads each entry's
 * task, plus its reservation and category for reservation entries, counts whole days from today,
 * drops rows outside the range filter and packs the texts into a TaskRow. bindItem writes that row
 * into the views and wires the listeners, and applyRowStyle colours the row. Checking a task
 * stores its done state, records a history entry and offers deletion. The entry list and range are
 * static and shared by all instances, and expandedPosition picks the row whose details animate.
 */
package app.tasks.adapter;

import app.appointments.ui.AppointmentRowBinder;
import app.ui.ApptLookup;
import app.ui.AppointmentItemDb;
import app.ui.BreedStore;
import app.ui.CheckBoxDialog;
import app.ui.ContactRepository;
import app.ui.ContactStore;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.HistoryStore;
import app.ui.ItemLinkDb;
import app.ui.LineItem;
import app.ui.LineItemStore;
import app.ui.OwnerRepository;
import app.ui.ReceiptBuilder;
import app.ui.SettingsDatabase;
import app.ui.TaskDao;
import app.ui.ThemeUtils;
import app.ui.TriggerSyncDb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.pht.free.AddEditReservationActivity;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;
import gmin.app.reservations.pht.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.pht.free.tdl.CreateTaskActivity;
import gmin.app.reservations.pht.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Uses the raw RecyclerView.Adapter type; onBindViewHolder casts each holder back to
 * TaskViewHolder, the only holder type onCreateViewHolder creates.
 */
public class TaskListAdapter  extends androidx.recyclerview.widget.RecyclerView.Adapter  {
    boolean ignoreCheckChange=false;
    /**
     * Task entries shown by the list, each cast to TaskEntry when read; being static, a new
     * adapter replaces the list for every instance, and listeners created at bind time read from
     * whichever list is current when they fire.
     */
    private static ArrayList items;


    private static int displayMode;

    /**
     * Read by the switch in buildRow; static like items, so the latest constructor call sets it
     * for all instances.
     */
    private static int rangeMode; // 1=today, 2=+-1day,3=+-7days,4-=+-31days

    private static int filterType;

    /**
     * Maps an appointment colour key to an Integer; buildRow reads it as the row colour and
     * applyRowStyle uses the same value as the background resource of the row image. Built once in
     * the constructor, so later changes need a new adapter.
     */
    private HashMap colorMap =null;
    /**
     * Maps the same colour key to a string that buildRow passes to formatTaskText as its title
     * argument.
     */
    private HashMap titleMap =null;

    /**
     * Position whose expanded flag was toggled most recently, or -1 before any tap; bindItem plays
     * a fade animation only for this position, so other rebound rows change state without
     * animation.
     */
    private int expandedPosition=-1;

    /**
     * Theme colours for the day-offset column, resolved once in the constructor: negative offsets,
     * offset 1, offsets of 2 or more, and today.
     */
    int colorNegative, colorSmall, colorLarge,colorZero;

    private ToDoTasksActivity activity;
    private DatabaseHelper db;
    /**
     * Shared by all rows: fade-in over 350 ms opens details, fade-out over 120 ms closes them.
     */
    Animation fadeIn, fadeOut;
    /**
     * Stores the collaborators and filter values, then builds the colour and title maps and
     * resolves theme colours up front, so binding a row does no map building or theme lookup for
     * these.
     */
    public TaskListAdapter(ToDoTasksActivity activity, DatabaseHelper db, ArrayList tasks , int displayMode_, int range, int filter) {

	this.activity=activity;
	this.db=db;
	items=tasks;
	displayMode=displayMode_;
	rangeMode=range;
	filterType=filter;

	colorMap = ApptLookup.buildBackgroundMap(activity, db);
	titleMap = ApptLookup.buildTitleMap(activity, db);

	colorNegative = ThemeUtils.resolveColor(activity, R.attr.colorTaskDayNegative);
	colorZero = ThemeUtils.resolveColor(activity, R.attr.colorTaskDayZero);
	colorSmall = ThemeUtils.resolveColor(activity, R.attr.colorTaskDaySmall);
	colorLarge = ThemeUtils.resolveColor(activity, R.attr.colorTaskDayLarge);

	fadeIn = new AlphaAnimation(0.0f, 1.0f);
	fadeIn.setDuration(350);
	fadeIn.setAnimationListener(new Animation.AnimationListener() {

	    @Override
	    public void onAnimationEnd(Animation animation) {

	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {

	    }

	    @Override
	    public void onAnimationStart(Animation animation) {


	    }

	});
	// The fade-out listener is set in toggleDetails on each call, because it needs the view being
	// hidden.
	fadeOut = new AlphaAnimation(1.0f, 0.0f);
	fadeOut.setDuration(120);

    }

    /**
     * Archives a finished task into history. With a positive reservationId the record is filled
     * from the reservation, its category, its linked items and its contact, and the receipt lines
     * and contact name are stored as child rows keyed by the new history id; otherwise only the
     * task's own fields are copied. Both paths end by opening the closing-comment screen for the
     * new entry. A missing task or reservation row makes it return before inserting anything, and
     * then no screen opens.
     */
    private void createHistoryEntry(long reservationId, long taskId)
    {
	ContentValues row = new ContentValues();
	long historyEntryId;

	// Callers pass -1 for tasks without a reservation, which sends them to the plain-task branch;
	// zero would land there too.
	if (reservationId > 0) {
	    // load task info for task completion date
	    ContentValues task = TaskDao.getById(taskId, activity, db);
	    if (task == null) return;

	    // load appt info
	    ContentValues appt = ReservationDb.getRecordValues(reservationId, activity, db);
	    if (appt == null) return;

	    // An empty reservation row is treated the same as a missing one.
	    if (appt.size() == 0) return;

	    Long contactId = appt.getAsLong(activity.getString(R.string.column_name_contact_id));

	    ContactRepository.formatLabel(activity,db,contactId,2);

	    row.put(activity.getString(R.string.history_column_creation_time), System.currentTimeMillis());
	    row.put(activity.getString(R.string.history_column_task_name), appt.getAsString(activity.getString(R.string.column_name_title)));

	    // The task date is the reservation start day at midnight with milliseconds cleared, so it
	    // is a whole-minute value for the comparison below.
	    Calendar calAppt = Calendar.getInstance();
	    calAppt.set(Calendar.MILLISECOND, 0);
	    calAppt.set(
		    appt.getAsInteger(activity.getString(R.string.column_name_startdate_years)),
		    appt.getAsInteger(activity.getString(R.string.column_name_startdate_months)),
		    appt.getAsInteger(activity.getString(R.string.column_name_startdate_days)),
		    0,0,0);
	    row.put(activity.getString(R.string.history_column_taskdate), calAppt.getTimeInMillis());

	    // if appointment date differs from completition date add a warning
	    boolean sameDate = (calAppt.getTimeInMillis() / 60000L) == (task.getAsLong(activity.getString(R.string.column_name_tasks_completiondate)) / 60000L);

	    // Shifts the same calendar by the reservation's day difference, so it must run after the
	    // minute comparison above; a start day of the 10th with a difference of 3 stores the 13th
	    // at midnight as the completion date.
	    calAppt.add(Calendar.DAY_OF_YEAR, appt.getAsInteger(activity.getString(R.string.column_name_listdatediff)));
	    row.put(activity.getString(R.string.history_column_completiondate), calAppt.getTimeInMillis());

	    // The comparison is by whole minutes: with the start day at 00:00:00.000, a completion
	    // time of 00:00:40 that day falls in the same minute and stores 0, while 09:15 that day
	    // already stores the warning flag 1.
	    if (sameDate) {
		row.put(activity.getString(R.string.history_column_hasdatewarning), 0);
	    } else {
		row.put(activity.getString(R.string.history_column_hasdatewarning), 1);                  // show  Warning
	    }

	    // The same day difference is also stored as text produced by
	    // DateFormatUtil.formatDayOffset.
	    row.put(activity.getString(R.string.history_column_completiondateasstring), DateFormatUtil.formatDayOffset(activity, appt.getAsInteger(activity.getString(R.string.column_name_listdatediff))));

	    row.put(activity.getString(R.string.history_column_taskdescription), appt.getAsString(activity.getString(R.string.column_name_notes)));
	    row.put(activity.getString(R.string.history_column_taskassignedto), appt.getAsString(activity.getString(R.string.column_name_hostname)));
	    row.put(activity.getString(R.string.history_column_appt_contact_fullname), ContactRepository.formatLabel(activity, db, appt.getAsLong(activity.getString(R.string.column_name_contact_id)), 2));
	    // Notes are built from the reservation id and its receipt column, separately from the
	    // receipt text column stored a few lines below.
	    String notes = ReservationDb.buildNotes(reservationId, appt.getAsString(activity.getString(R.string.column_name_receipt)), activity, db);
	    row.put(activity.getString(R.string.history_column_notes), notes);
	    row.put(activity.getString(R.string.history_column_appt_deposit), appt.getAsDouble(activity.getString(R.string.column_name_deposit)));
	    row.put(activity.getString(R.string.history_column_appt_prepayment_all), appt.getAsDouble(activity.getString(R.string.column_name_prepayment)));
	    row.put(activity.getString(R.string.history_column_appt_lunch_total), appt.getAsDouble(activity.getString(R.string.column_name_lunch_total)));
	    row.put(activity.getString(R.string.history_column_appt_lastmodified_epoch), appt.getAsDouble(activity.getString(R.string.column_name_lastmodified_epoch)));
	    row.put(activity.getString(R.string.name_history_column_appt_receipt), appt.getAsString(activity.getString(R.string.column_name_receipt_text)));

	    // get timing from category table
	    ContentValues categoryRow = EntryQuery.findById(appt.getAsLong(activity.getString(R.string.column_name_entry_id)), activity, db);
	    // The duration column is filled only when the category row exists and has values;
	    // otherwise the history row lacks that column.
	    if (categoryRow != null) {
		if (categoryRow.size() > 0) {
		    row.put(activity.getString(R.string.history_column_appt_duration), categoryRow.getAsString(activity.getString(R.string.column_name_category)));
		}
	    }

	    row.put(activity.getString(R.string.history_column_appointment_db_id), reservationId);

	    // create breeds name column
	    String breedsCol = "";
	    // breedsCol gets one block per linked item that resolves: the item name, then " / " with
	    // the owner's first name and " / " with the species when non-empty, then a line break,
	    // four spaces and the sublist contact label when non-empty; blocks are joined by a line
	    // break. One fully linked item then a bare one give "N1 / F / S", break, "    C", break,
	    // "N2".
	    ArrayList<EntryRow> reservationBreeds = AppointmentItemDb.findByAppointment(reservationId, activity,db);
	    for (EntryRow itemRow : reservationBreeds) {
		ContentValues itemLinkRow = ItemLinkDb.getById(itemRow.getValues().getAsLong(activity.getString(R.string.column_name_breed_id)), activity, db);

		// Items whose link row is missing add nothing, not even a separator.
		if (itemLinkRow != null) {
		    if (!breedsCol.isEmpty()) breedsCol = breedsCol + "\n";     // add a linefeed if already 1 breed
		    breedsCol = breedsCol + itemLinkRow.getAsString(activity.getString(R.string.column_name_breed));
		    ContentValues owner = OwnerRepository.getById(itemLinkRow.getAsLong(activity.getString(R.string.column_name_owner_id)), activity, db);
		    if (owner != null) {
			if ((owner.getAsString(activity.getString(R.string.contacts_column_firstname)) != null) && (!owner.getAsString(activity.getString(R.string.contacts_column_firstname)).isEmpty())) {
			    breedsCol = breedsCol + " / " + owner.getAsString(activity.getString(R.string.contacts_column_firstname));
			}
		    }
		    ContentValues breed = BreedStore.getById(itemLinkRow.getAsLong(activity.getString(R.string.column_name_species_id)), activity, db);
		    if (breed != null) {
			if ((breed.getAsString(activity.getString(R.string.species_column_species)) != null) && (!breed.getAsString(activity.getString(R.string.species_column_species)).isEmpty())) {
			    breedsCol = breedsCol + " / " + breed.getAsString(activity.getString(R.string.species_column_species));
			}
		    }

		    String contactName = ContactRepository.formatLabel(activity, db, itemLinkRow.getAsLong(activity.getString(R.string.column_name_contact_sublist_id)), 2);
		    if (contactName != null) {
			if (!contactName.isEmpty()) {
			    breedsCol = breedsCol + "\n    " + contactName;
			}
		    }

		}
	    }
	    row.put(activity.getString(R.string.history_column_breeds_name), breedsCol);

	    // The returned id keys the receipt lines and contact row inserted below and is handed to
	    // the closing-comment screen.
	    historyEntryId = HistoryStore.insert(row, activity, db);


	    // add receipt to line items, read receipt
	    ContentValues line = new ContentValues();
	    // One ContentValues serves every receipt line: the history id is put once and the four
	    // line fields are overwritten on each pass, so each insert carries the current line.
	    line.put(activity.getString(R.string.lineitems_column_historyid), historyEntryId);

	    ReceiptBuilder rb = new ReceiptBuilder();
	    // Lines come from ReceiptBuilder using the reservation's receipt column and day
	    // difference, with the last two arguments fixed at 1 and 0.
	    ArrayList<LineItem> items = rb.buildReceipt(activity, db, appt.getAsString(activity.getString(R.string.column_name_receipt)), appt.getAsInteger(activity.getString(R.string.column_name_listdatediff)), 1, 0);
	    for(LineItem item : items) {
		// Lines whose name equals this fixed marker string are not stored.
		if (item.getName().equals("S00R00U00N")) {
		    // skip this line
		    continue;
		}
		line.put(activity.getString(R.string.lineitems_column_entryid), item.getId());
		line.put(activity.getString(R.string.lineitems_column_name), item.getName());
		line.put(activity.getString(R.string.lineitems_column_count), item.getCount());
		line.put(activity.getString(R.string.lineitems_column_itemamount), item.getAmount());
		LineItemStore.insert(line, activity, db);
	    }
	    // Clearing drops the history id and line fields, so the contact insert below starts from
	    // an empty set of columns.
	    line.clear();

	    // add contact name
	    line.put(activity.getString(R.string.contacts_column_historyid), historyEntryId);
	    // The contact row is written only when the label for the reservation's contact is non-null
	    // and non-empty.
	    String contactName = ContactRepository.formatLabel(activity, db, contactId, 2);
	    if (contactName!=null)  {
		if (!contactName.isEmpty()) {
		    line.put(activity.getString(R.string.contacts_column_contact_id), contactId);
		    line.put(activity.getString(R.string.contacts_column_name), contactName);
		    ContactStore.insert(line, activity, db);
		}
	    }

	} else {
	    // load task info for task completion date
	    ContentValues task = TaskDao.getById(taskId, activity, db);
	    if (task == null) return;

	    if (task.size() == 0) return;

	    // A plain task gets a history row made only from its own title, description, assignee and
	    // completion date, the last stored as the due date; no child rows are written.
	    row.put(activity.getString(R.string.history_column_creation_time), System.currentTimeMillis());
	    row.put(activity.getString(R.string.history_column_task_duedate), task.getAsLong(activity.getString(R.string.column_name_tasks_completiondate)));
	    row.put(activity.getString(R.string.history_column_task_name), task.getAsString(activity.getString(R.string.column_name_tasks_title)));
	    row.put(activity.getString(R.string.history_column_taskdescription), task.getAsString(activity.getString(R.string.column_name_tasks_description)));
	    row.put(activity.getString(R.string.history_column_taskassignedto), task.getAsString(activity.getString(R.string.column_name_tasks_assignedto)));

	    historyEntryId = HistoryStore.insert(row, activity, db);

	}

	// add history closing comment with built-in dialog
	Intent historyEntryDialogIntent = new Intent(activity, DlgAddHistClosingComment.class);
	// Runs after either branch has inserted, so every history row created here is followed by its
	// closing-comment screen, passed the new id under "id" and 1 under "md".
	historyEntryDialogIntent.putExtra("id", historyEntryId);
	historyEntryDialogIntent.putExtra("md", 1);
	activity.startActivity(historyEntryDialogIntent);

    }

    /**
     * Returns the reservation's start day at 00:00:01 local time in epoch milliseconds, moved
     * forward by its day difference when addDays is true, or -1 when the reservation row is
     * missing. Start day the 10th with difference 2 and addDays gives the 12th at 00:00:01.
     * buildRow passes isFirstOfDay as addDays.
     */
    private long getAppointmentMillis(boolean addDays, long reservationId, Activity x, DatabaseHelper xdb) {
	long millis;
	ContentValues appt;
	appt = ReservationDb.getRecordValues(reservationId, x, xdb);

	if (appt == null) return -1;


	Calendar calAppt = Calendar.getInstance();
	calAppt.set(
		appt.getAsInteger(x.getString(R.string.column_name_startdate_years)),
		appt.getAsInteger(x.getString(R.string.column_name_startdate_months)),
		appt.getAsInteger(x.getString(R.string.column_name_startdate_days)),
		0,0,1);

	if (addDays) {
	    calAppt.add(Calendar.DAY_OF_YEAR, appt.getAsInteger(x.getString(R.string.column_name_listdatediff)));
	}

	millis = calAppt.getTimeInMillis();
	return millis;
    }


    /**
     * Picks the text for a reservation row from the list-mode setting: the default mode returns
     * notes when non-empty and the contact name otherwise, the alternative mode returns the
     * contact name, any other mode returns title. buildRow passes the title-map entry as title and
     * the reservation's title column as notes. A missing contact row makes it return an empty
     * string in every mode.
     */
    public static String formatTaskText(Activity x, DatabaseHelper xdb, String title, String notes, long contactId)
    {
	ContentValues contact;
	String result;
	// The setting is stored as text and parsed here; a value that is not an integer makes parseInt
	// throw.
	int mode = Integer.parseInt(SettingsDatabase.findSetting(x, x.getString(R.string.tdl_list_mode)));

	// load contacts row
	contact = ContactRepository.getById(contactId, x, xdb);
	if (contact == null) return "";

	// contact name: first name (if any) followed by last name
	String firstName = contact.getAsString(x.getString(R.string.column_name_contact_firstname));
	// First name "A" and last name "B" give "A B"; an empty first name gives just the last name
	// with no leading space.
	String contactName = (!firstName.isEmpty() ? firstName + " " : firstName)
		+ contact.getAsString(x.getString(R.string.column_name_contact_lastname));
	result = "" + contactName;

	// Names longer than 100 characters keep their first 100 followed by "...", so the result is at
	// most 103 characters.
	if (result.length()>100) result = result.substring(0,100) + "...";

	if (mode == x.getResources().getInteger(R.integer.tdl_list_mode_default)) {
	    // use notes field if not empty, contact name otherwise
	    if (notes.length() != 0) {
		return notes;
	    }
	} else if (mode != x.getResources().getInteger(R.integer.tdl_list_mode_alternative)) {
	    // any other mode: title only
	    return title;
	}

	// Reached in the default mode with empty notes and in the alternative mode.
	return result;
    }

    /**
     * Includes fetching data from database and formatting data as ready to be displayed by adapter
     */
    private TaskRow buildRow(int position) {
	// Returns null whenever the entry cannot be shown: a position past the end, no activity or
	// database, a missing or empty task row, or for reservation entries a missing or empty
	// reservation or category row; it also returns null outside the range filter or when the day
	// count passes 5370 in either direction.
	ContentValues task, appt, categoryRow;

	// A positive position at or beyond the list size returns null here.
	if (position>0)
	    if(position >= items.size()) return null;

	if (activity==null) return null;

	if (db ==null) return null;

	task = TaskDao.getById(((TaskEntry)items.get(position)).taskId, activity, db);
	if (task == null) {
	    return null;
	}
	if (task.size() == 0) {
	    return null;
	}

	appt = null;
	categoryRow = null;
	boolean isFirstOfDay = false;
	String summary, name, notes;

	// A reservationId of -1 marks a plain task; any other value makes the reservation and its
	// category row mandatory.
	if (((TaskEntry)(items.get(position))).reservationId != -1) {
	    appt = ReservationDb.getRecordValues(((TaskEntry)(items.get(position))).reservationId, activity, db);
	    if (appt == null) {
		return null;
	    }
	    if (appt.size() == 0) {
		return null;
	    }

	    // isFirstOfDay comes from ReservationDb.matchesDate for the reservation and the task's
	    // completion date; it later decides whether the reservation's day difference is added to
	    // the task date and which mode the detail binder uses.
	    isFirstOfDay = ((ReservationDb.matchesDate(((TaskEntry)(items.get(position))).reservationId,task.getAsLong(activity.getString(R.string.column_name_tasks_completiondate)),activity,db)));

	    categoryRow = EntryQuery.findById(appt.getAsLong(activity.getString(R.string.column_name_entry_id)),activity,db);
	    if (categoryRow == null) {
		return null;
	    }
	    if (categoryRow.size() == 0){
		return null;
	    }
	}

	// These three locals copy the entry's task id, start time and reservation id, and become
	// taskId, startTime and reservationId of the TaskRow.
	long appointmentId = ((TaskEntry)(items.get(position))).taskId;
	long appointmentDateMillis=( (TaskEntry)(items.get(position))).startTime;
	long appointmentContactId=((TaskEntry)(items.get(position))).reservationId;
	String category = null;
	Long id;
	int color;

	// appointment time
	Calendar calToday = Calendar.getInstance();
	// The window for today runs from yesterday 23:59:59 to today 23:59:59, both taken from the
	// current time, and the loops below count days against it.
	Calendar calMin = Calendar.getInstance();
	calMin.add(Calendar.DAY_OF_MONTH,-1);
	calMin.set(Calendar.HOUR_OF_DAY, 23);
	calMin.set(Calendar.MINUTE,59);
	calMin.set(Calendar.SECOND,59);
	long todayMin = calMin.getTimeInMillis();
	calMin.add(Calendar.DAY_OF_MONTH,1);
	long todayMax = calMin.getTimeInMillis();
	// check date
	int diff=0;

	// A task linked to an appointment but with no date of its own (-1) takes its date from the
	// appointment; every other task uses its completion date.
	if ((task.getAsLong(activity.getString(R.string.column_name_tasks_appointment_id)) != -1) && (task.getAsLong(activity.getString(R.string.column_name_taskdate)) == -1)) {
	    calToday.setTimeInMillis(getAppointmentMillis(isFirstOfDay, task.getAsLong(activity.getString(R.string.column_name_tasks_appointment_id)), activity, db));
	} else {
	    calToday.setTimeInMillis(task.getAsLong(activity.getString(R.string.column_name_tasks_completiondate)));
	}
	// The time text is taken before the loops below move the calendar by whole days.
	String appointmentDateString = DateFormatUtil.formatTime(activity, calToday.get(Calendar.HOUR_OF_DAY), calToday.get(Calendar.MINUTE));

	 // Steps one day at a time towards today and counts the steps: a task the day after tomorrow
	 // at 10:00 is still past todayMax after one step and inside after two, so diff is 2;
	 // yesterday at 10:00 needs one forward step, giving -1. Anything already between todayMin and
	 // todayMax keeps 0.
	 if (calToday.getTimeInMillis()>todayMax) {
	    while (calToday.getTimeInMillis()>todayMax) {
		calToday.add(Calendar.DAY_OF_MONTH,-1);
		diff++;
		if (diff>5370) {  //out of range
		    break;
		}
	    }
	    // The loop stops once the count passes 5370, and such a far date is dropped as a null row.
	    if (diff > 5370) return null;

	} else if (calToday.getTimeInMillis()<todayMin) {
	    while (calToday.getTimeInMillis()<todayMin) {
		calToday.add(Calendar.DAY_OF_MONTH,1);
		diff--;
		if (diff<-5370) {  //out of range
		    break;
		}
	    }
	    // The same cap applies to past dates: a count below -5370 yields null.
	    if (diff < -5370) return null;
	}

	// A null row makes bindItem hide the holder's row view and clear its listeners. Range values
	// other than 1 to 4 apply no day filter.
	switch (rangeMode) {
	    case 1: // only today
		if (diff!=0) return null;
		break;
	    case 2:	// 1 day before and after
		if (diff<-1) return null;
		if (diff>1) return null;
		break;
	    case 3: // 7 days before and after
		if (diff<-7) return null;
		if (diff>7) return null;
		break;
	    case 4: // 31 days before and after
		if (diff<-31) return null;
		if (diff>31) return null;
		break;
	}


	// Reservation rows take their colour from colorMap by the reservation's colour key, their name
	// from formatTaskText, notes and host name as details, and the category name; plain tasks use
	// -1 for key and colour and their own title, description and assignee.
	if (appt!=null) {
	    id = appt.getAsLong(activity.getString(R.string.column_name_color));
	    color=(Integer) colorMap.get(id);
	    name=formatTaskText(activity, db, (String) titleMap.get(id),
		    appt.getAsString(activity.getString(R.string.column_name_title)),
		    appt.getAsLong(activity.getString(R.string.column_name_contact_id)));
	    category = categoryRow.getAsString(activity.getString(R.string.column_name_category));
	    notes = appt.getAsString(activity.getString(R.string.column_name_notes));
	    summary=appt.getAsString(activity.getString(R.string.column_name_hostname));
	} else {
	    id=-1L;
	    color=-1;
	    name=task.getAsString(activity.getString(R.string.column_name_tasks_title));
	    notes = task.getAsString(activity.getString(R.string.column_name_tasks_description));
	    summary=task.getAsString(activity.getString(R.string.column_name_tasks_assignedto));
	}

	// The length test uses the trimmed name but the cut uses the untrimmed one: a 50-character
	// name becomes its first 40 characters plus " ...".
	if (name.trim().length()>40) {
	    name = name.substring(0,40) + " ...";
	}

	// hasLink is true only for a task with no appointment id (-1), an icon other than -1 and no
	// done date (-1); bindItem hides the icon container otherwise.
	boolean hasLink = false;
	if (task.getAsLong(activity.getString(R.string.column_name_tasks_appointment_id)) == -1) {
	    if (task.getAsInteger(activity.getString(R.string.column_name_tasks_icon)) != -1) {
		if (task.getAsLong(activity.getString(R.string.column_name_tasks_donedate)) == -1) {
		    hasLink = true;
		}
	    }
	}

	// Only a done value of exactly 1 marks the row checked.
	boolean done = false;
	if (task.getAsInteger(activity.getString(R.string.column_name_tasks_done)) == 1) {
	    done = true;
	}

	// Argument order maps onto TaskRow as: time text to dateText, category to categoryName, name
	// to summary, notes to firstDetail, host or assignee to secondDetail, the colour key to
	// appointmentId, diff to dayOffset and done to checked.
	return new TaskRow(appointmentDateString, category, name, notes, summary,
		appointmentId, appointmentDateMillis, appointmentContactId, id,
		color, diff, appt != null, hasLink, done, isFirstOfDay);
    }


    /**
     * Colours a bound row from its TaskRow and must run after the texts are set, because its last
     * step hides the summary and category views whose text is empty. Checked rows are dimmed in
     * the checked colour; unchecked rows get full alpha, a date colour by day offset and the today
     * background for offset 0.
     */
    private void applyRowStyle(TaskViewHolder holder, TaskRow row) {

	if (row.checked) {
	    // checked
	    int views[] = { R.id.tasksListDateColumn, R.id.taskRowTextViewDateTime, R.id.taskCategory, R.id.tasksListRowTextViewSummary, R.id.itemSpecies, R.id.itemBreed };

	    // Each text view gets the checked colour at 75 percent opacity, and the icon container
	    // drops to 35 percent below.
	    for (int intView : views) {
		((TextView) holder.root.findViewById(intView)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorTaskRowTextChecked));
		((TextView) holder.root.findViewById(intView)).setAlpha(0.75f);
	    }

	    // set layout background
	    holder.root.findViewById(R.id.taskIconContainer).setAlpha(0.35f);
	    ((ImageView) holder.root.findViewById(R.id.taskRowImageView)).setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.ic_calendar_alt_solid));


	    // The image shows only for rows with a reservation and a colour key other than -1; plain
	    // tasks hide it.
	    if (row.hasReservation && (row.appointmentId!=-1)) {
		((ImageView) holder.root.findViewById(R.id.taskRowImageView)).setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.ic_calendar_alt_solid));
		holder.root.findViewById(R.id.taskRowImageView).setVisibility(View.VISIBLE);
	    } else {
		holder.root.findViewById(R.id.taskRowImageView).setVisibility(View.GONE);
	    }
	} else {

	    int views[] = {
		    R.id.tasksListDateColumn,
		    R.id.taskRowTextViewDateTime,
		    R.id.taskCategory,
		    R.id.tasksListRowTextViewSummary,
		    R.id.itemSpecies,
		    R.id.itemBreed,
		    R.id.taskIconContainer };

	    // Resets alpha on all these views, undoing the dimming a recycled holder may carry from a
	    // checked row.
	    for (int intView : views) {
		holder.root.findViewById(intView).setAlpha(1.0f);
	    }

	    int color;
	    // Offset 0 uses the today colour, any negative offset the negative colour, 1 the small
	    // colour and 2 or more the large colour; -3 and +2 thus get the negative and large
	    // colours.
	    if (row.dayOffset == 0) {
		((TextView) holder.root.findViewById(R.id.tasksListDateColumn)).setContentDescription("td0");
		color = colorZero;
	    } else if (row.dayOffset < 0) {
		color = colorNegative;
	    } else if (row.dayOffset < 2) {
		color = colorSmall;
	    } else {
		color = colorLarge;
	    }
	    ((TextView) holder.root.findViewById(R.id.tasksListDateColumn)).setTextColor(color);

	    // Clears any animation still attached to the row view.
	    holder.root.setAnimation(null);

	    if (row.dayOffset == 0) {
		holder.root.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.taskRowBGDrawableToday));
	    } else {
		holder.root.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.taskRowBGDrawable));
	    }

	    ((TextView) holder.root.findViewById(R.id.taskRowTextViewDateTime)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorTaskRowTextDetails));
	    ((TextView) holder.root.findViewById(R.id.taskCategory)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorTaskRowTextRowCategory));
	    ((TextView) holder.root.findViewById(R.id.tasksListRowTextViewSummary)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorTaskRowTextRowTitle));
	    ((TextView) holder.root.findViewById(R.id.itemSpecies)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorTaskRowRTextRowNameInList));
	    ((TextView) holder.root.findViewById(R.id.itemBreed)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorTaskRowTextRowTaskDescription));
	    ((TextView) holder.root.findViewById(R.id.itemBreed)).setAlpha(0.8f);

	    // Here the image background is the colorMap value for the row's colour key, used as a
	    // resource id.
	    if (row.hasReservation && (row.appointmentId!=-1)) {
		((ImageView) holder.root.findViewById(R.id.taskRowImageView)).setBackgroundResource((Integer) colorMap.get(row.appointmentId));
		holder.root.findViewById(R.id.taskRowImageView).setVisibility(View.VISIBLE);
	    } else {
		holder.root.findViewById(R.id.taskRowImageView).setVisibility(View.GONE);
	    }

	}
	/* general changes*/

	if (((TextView) holder.root.findViewById(R.id.tasksListRowTextViewSummary)).getText().toString().isEmpty()) {
	    // Empty summary and category views are hidden so they take no space; the checks read
	    // whatever text the views hold at this moment.
	    holder.root.findViewById(R.id.tasksListRowTextViewSummary).setVisibility(View.GONE);
	} else {
	    holder.root.findViewById(R.id.tasksListRowTextViewSummary).setVisibility(View.VISIBLE);
	}
	if (((TextView) holder.root.findViewById(R.id.taskCategory)).getText().toString().isEmpty()) {
	    ((TextView) holder.root.findViewById(R.id.taskCategory)).setVisibility(View.GONE);
	} else {
	    ((TextView) holder.root.findViewById(R.id.taskCategory)).setVisibility(View.VISIBLE);
	}

    }

    /**
     * Holds the inflated row layout; every view lookup in this adapter goes through findViewById
     * on root.
     */
    public static class TaskViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

	public LinearLayout root;



	public TaskViewHolder(LinearLayout root) {
	    super(root);
	    this.root=root;

	}
    }

    /* container for row contents */

    private class TaskRow
    {
	int dayOffset;  // 0=today, 1=tomorrow, -1=yesterday, etc
	String dateText;    //1st column
	String categoryName;    // 2nd column
	String summary;     //3. column
	String firstDetail; // 3A. column
	String secondDetail;    //3B. column
	long taskId;
	long startTime;
	long reservationId;
	long appointmentId;
	long color;
	boolean hasReservation;
	boolean hasLink;
	boolean checked;
	boolean isFirstOfDay;

	/**
	 * The flag passed as hasAppointment is stored as hasReservation, and the int colour is widened
	 * to long; all other values are copied as given.
	 */
	public TaskRow (String dateText, String categoryName, String summary, String firstDetail, String secondDetail,
			long taskId, long startTime, long reservationId,  long appointmentId, int color,
			int dayOffset, boolean hasAppointment, boolean hasLink, boolean checked, boolean isFirstOfDay
	) {
	    this.dateText = dateText;
	    this.categoryName = categoryName;
	    this.summary = summary;
	    this.firstDetail = firstDetail;
	    this.secondDetail = secondDetail;
	    this.taskId = taskId;
	    this.startTime=startTime;
	    this.reservationId = reservationId;
	    this.appointmentId = appointmentId;
	    this.color = color;
	    this.dayOffset=dayOffset;
	    this.hasReservation=hasAppointment;
	    this.hasLink = hasLink;
	    this.checked = checked;
	    this.isFirstOfDay=isFirstOfDay;

	}
    }
    /**
     * Fades v in when show is true, leaving its visibility to the caller; otherwise fades it out
     * and sets it GONE when the fade-out ends. The fade-out animation is shared, so each call
     * replaces its listener with one bound to the view passed in.
     */
    public void toggleDetails(LinearLayout v, boolean show) {
	if (show) {
	    if (fadeIn != null) {
		v.startAnimation(fadeIn);
		return;
	    }
	}
	if (fadeOut != null) {
	    fadeOut.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    v.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	    });
	    v.startAnimation(fadeOut);
	}
    }

    // adapter stuff
    public ArrayList getItems() {
	// Returns the static list itself, so changes made by the caller show up in the adapter.
	return items;
    }

    /**
     * A null list counts as zero rows.
     */
    @Override
    public int getItemCount() {
	return items == null ? 0 : items.size();
    }

    /**
     * Binds the task at the given position to the views of the holder.
     * @param holder
     * @param position
     */
    public void bindItem(TaskViewHolder holder, int position)
    {
	// load data set
	TaskRow row;

	// Every bind rebuilds the row from the database, so no row data is cached between binds.
	row=buildRow(position);
	// For a null row the listeners are detached so a hidden recycled view cannot act on an entry
	// it no longer shows.
	if (row==null) { //  checks if task exists and if List name exists
	    ((CheckBox) holder.root.findViewById(R.id.taskRowCheckBoxStateListener)).setOnCheckedChangeListener(null);
	    holder.root.findViewById(R.id.taskRowHigherLayer).setOnClickListener(null);
	    holder.root.findViewById(R.id.btnEditTaskCat).setOnClickListener(null);
	    holder.root.setVisibility(View.GONE);
	    return;
	}
	// Visibility is reset before filling, since a recycled holder may carry views hidden for
	// another row.
	holder.root.setVisibility(View.VISIBLE);

	holder.root.findViewById(R.id.tasksListDateColumn).setVisibility(View.VISIBLE);
	holder.root.findViewById(R.id.taskRowTextViewDateTime).setVisibility(View.GONE);
	holder.root.findViewById(R.id.taskRowImageView).setVisibility(View.VISIBLE);
	holder.root.findViewById(R.id.taskIconContainer).setVisibility(View.VISIBLE);
	holder.root.findViewById(R.id.tasksListRowTextViewSummary).setVisibility(View.VISIBLE);
	holder.root.findViewById(R.id.taskCategory).setVisibility(View.VISIBLE);

	if (!row.hasLink) {
	    holder.root.findViewById(R.id.taskIconContainer).setVisibility(View.GONE);
	}

	ignoreCheckChange=false;

	((CheckBox) holder.root.findViewById(R.id.taskRowCheckBoxStateListener)).setOnCheckedChangeListener(null);
	((CheckBox) holder.root.findViewById(R.id.taskRowCheckBoxStateListener)).setChecked(row.checked);
	((CheckBox) holder.root.findViewById(R.id.taskRowCheckBoxStateListener)).setOnCheckedChangeListener(
		new CompoundButton.OnCheckedChangeListener() {
		    // The listener was detached before setChecked so restoring the stored state does not
		    // fire it and write to the database; it is attached only afterwards. A user toggle
		    // flips row.checked, restyles the row, stores the done flag and date, and marks the
		    // data modified.
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,
						 boolean isChecked) {


			// swap: checked <=> not checked
			row.checked = !row.checked;

			// The style changes at once, before the database write below.
			applyRowStyle(holder, row);

			// update database

			final ContentValues values = new ContentValues();

			// Checking stores done 1 with the current time; unchecking stores done 0 and -1 as the
			// done date, the same -1 buildRow tests when deciding hasLink.
			if (buttonView.isChecked()) {
			    values.put(activity.getString(R.string.column_name_tasks_done), 1);
			    values.put(activity.getString(R.string.column_name_tasks_donedate), System.currentTimeMillis());
			} else {
			    values.put(activity.getString(R.string.column_name_tasks_done), 0);
			    values.put(activity.getString(R.string.column_name_tasks_donedate), -1L);
			}
			// The entry is looked up by the position captured when this row was bound.
			TaskDao.update(((TaskEntry) items.get(position)).taskId, values, activity, db);

			TriggerSyncDb.touchModified(activity, db);

			// Only checking goes further: a history entry is created first, then a dialog on the
			// checkbox offers deletion, with a button label chosen by whether the entry has a
			// reservation.
			if (buttonView.isChecked()) {
			    final String btOkTitle ;
			    if (((TaskEntry) items.get(position)).reservationId!=-1) {
				createHistoryEntry(((TaskEntry) items.get(position)).reservationId, ((TaskEntry) items.get(position)).taskId);
				btOkTitle = activity.getString(R.string.delete_task_and_appointment) ;
			    } else {
				createHistoryEntry(-1, ((TaskEntry) items.get(position)).taskId);
				btOkTitle = activity.getString(R.string.delete_overdue_task)  ;
			    }

			    // create and show modal dialog
			    CheckBoxDialog.showCheckBoxDialog(((CheckBox) holder.root.findViewById(R.id.taskRowCheckBoxStateListener)),
				    "?",
				    btOkTitle,
				    new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {

					    // Any button other than OK leaves the task and reservation in place; the
					    // callback returns false on every path.
					    if (message.arg1 != (R.id.ok_button)) {

						return false;
					    }

					    // delete tasks and optionally reservation
					    if (((TaskEntry) items.get(position)).reservationId!=-1) {
						// For reservation entries the reservation is deleted before the task, so
						// both go.
						ReservationDb.deleteReservation(((TaskEntry) items.get(position)).reservationId, activity, db);
					    }

					    TaskDao.deleteById(((TaskEntry) items.get(position)).taskId, activity, db);

					    // delete row in data set
					    items.remove(position);

					    // The list change is shown by clicking the screen's refresh view rather
					    // than by an adapter notification.
					    activity.findViewById(R.id.refreshTDL).performClick();

					    return false;
					}
				    },
				    false
			    );
			}
		    }

		}
	);


	// set row click listener
	holder.root.findViewById(R.id.taskRowHigherLayer).setOnClickListener(
		new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// toggle visibility
			((TaskEntry) items.get(position)).setExpanded(!(((TaskEntry) items.get(position)).isExpanded()));
			// Recording the position lets the following full rebind animate only this row, opening
			// or closing its details.
			expandedPosition=position;
			// Rebinds every visible row, since expandedPosition also changes which row animates.
			notifyDataSetChanged();


		    }
		}
	);


	// bind data set

	// 1st column: date
	String dayOffsetString=(row.dayOffset>0?"" + "+":"")+row.dayOffset;
	((TextView) holder.root.findViewById(R.id.tasksListDateColumn)).setText(dayOffsetString);

	// The offset column shows positive values with a plus sign: 2 becomes "+2", while 0 and -3
	// stay "0" and "-3".
	if (row.hasReservation) {    // date and time only shown for tasks without reservation
	    holder.root.findViewById(R.id.taskRowTextViewDateTime).setVisibility(View.GONE);
	} else {
	    holder.root.findViewById(R.id.taskRowTextViewDateTime).setVisibility(View.VISIBLE);
	    ((TextView) holder.root.findViewById(R.id.taskRowTextViewDateTime)).setText(row.dateText);
	}


	// 2nd column: category name
	((TextView) holder.root.findViewById(R.id.taskCategory)).setText(row.categoryName);

	// 3rd column: row title
	((TextView) holder.root.findViewById(R.id.tasksListRowTextViewSummary)).setText(row.summary);

	// Expanded reservation rows fill the details area through AppointmentRowBinder, mode 2 when
	// isFirstOfDay and 1 otherwise; expanded plain tasks show firstDetail and secondDetail, each
	// hidden when null or empty.
	if (((TaskEntry) items.get(position)).isExpanded()) {
	    if (((TaskEntry) items.get(position)).reservationId!=-1) {
		// load appointment details with resource loader


		int mode = 1;
		if (row.isFirstOfDay) {
		    mode = 2;
		}
		AppointmentRowBinder rowBinder = new AppointmentRowBinder();
		rowBinder.bindAppointment(activity, db, (LinearLayout)holder.root.findViewById(R.id.taskDetailsInnerLayout), ((TaskEntry) items.get(position)).reservationId, "", mode);

		holder.root.findViewById(R.id.taskDetailSimple).setVisibility(View.GONE);
		holder.root.findViewById(R.id.taskDetailResourceLoader).setVisibility(View.VISIBLE);
	    } else {
		// load task details
		holder.root.findViewById(R.id.taskDetailSimple).setVisibility(View.VISIBLE);
		holder.root.findViewById(R.id.taskDetailResourceLoader).setVisibility(View.GONE);

		// switch on cols 1&2
		if (row.firstDetail != null) {
		    if (!row.firstDetail.isEmpty()) {
			((TextView) holder.root.findViewById(R.id.itemSpecies)).setText(row.firstDetail);
			holder.root.findViewById(R.id.itemSpecies).setVisibility(View.VISIBLE);
		    } else {
			holder.root.findViewById(R.id.itemSpecies).setVisibility(View.GONE);
		    }
		} else {
		    holder.root.findViewById(R.id.itemSpecies).setVisibility(View.GONE);
		}

		if (row.secondDetail != null) {
		    if (!row.secondDetail.isEmpty()) {
			((TextView) holder.root.findViewById(R.id.itemBreed)).setText(row.secondDetail);
			holder.root.findViewById(R.id.itemBreed).setVisibility(View.VISIBLE);
		    } else {
			holder.root.findViewById(R.id.itemBreed).setVisibility(View.GONE);
		    }
		} else {
		    holder.root.findViewById(R.id.itemBreed).setVisibility(View.GONE);
		}
	    }

	    // Both kinds of expanded row show the edit button and the details area.
	    holder.root.findViewById(R.id.btnEditTaskCat).setVisibility(View.VISIBLE);
	    holder.root.findViewById(R.id.taskDetailsInnerLayout).setVisibility(View.VISIBLE);

	    // add edit button onClickListener
	    holder.root.findViewById(R.id.btnEditTaskCat).setOnClickListener(
		    new View.OnClickListener()
		    {
			// Reservation rows open the reservation editor with the reservation id; plain tasks
			// open the task editor with task id, reservation id and start time; each launch uses
			// its own request code for the result.
			@Override
			public void onClick(View v) {

			    // edit reservation   or   edit task
			    if (row.hasReservation) {
				// edit reservation

				Intent createReservationIntent=new Intent(activity, AddEditReservationActivity.class);
				createReservationIntent.putExtra("appointment_db_id", ((TaskEntry) items.get(position)).reservationId);
				activity.startActivityForResult(createReservationIntent, 23047); // launch add/edit reservation activity


			    } else {
				// edit task, call add-edit-task-dialog
				Intent intent = new Intent(activity, CreateTaskActivity.class);
				intent.putExtra("td", ((TaskEntry) items.get(position)).taskId);
				intent.putExtra("rd", ((TaskEntry) items.get(position)).reservationId);
				intent.putExtra("sd", ((TaskEntry) items.get(position)).startTime);

				activity.startActivityForResult(intent, 23042);
			    }
			}
		    }
	    );

	    // Only the row just tapped fades its details in; other expanded rows show them without
	    // animation.
	    if (expandedPosition==position) {
		toggleDetails(
			((LinearLayout) holder.root.findViewById(R.id.taskDetailsInnerLayout))
			,true);
	    }
	} else {
	    // NOT expanded
	    // load defaults for category fields
	    ((TextView) holder.root.findViewById(R.id.itemSpecies)).setText("");
	    ((TextView) holder.root.findViewById(R.id.itemBreed)).setText("");

	    // Collapsed rows clear the detail texts and hide the edit button.
	    holder.root.findViewById(R.id.btnEditTaskCat).setVisibility(View.GONE);
	    // The details area is made visible here so the row just collapsed can play its fade-out,
	    // which sets it GONE at the end; any other collapsed row is hidden at once below.
	    holder.root.findViewById(R.id.taskDetailsInnerLayout).setVisibility(View.VISIBLE);

	    if (expandedPosition==position) {
		toggleDetails(
			((LinearLayout) holder.root.findViewById(R.id.taskDetailsInnerLayout))
			,false);
	    } else {
		holder.root.findViewById(R.id.taskDetailsInnerLayout).setVisibility(View.GONE);
	    }
	}


	// Styling runs last so its empty-text checks see the texts set above.
	applyRowStyle(holder, row);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
// 1. create view from layout xml
	LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	// Inflated with attachToRoot false, as RecyclerView attaches the row itself.
	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.task_index_list_rowview, parent, false);
// 2. create holder
	TaskViewHolder holder = new TaskViewHolder(layout);
	return holder;


    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
	// The cast holds because onCreateViewHolder only creates TaskViewHolder instances.
	bindItem((TaskViewHolder) (holder), position);
    }


}
