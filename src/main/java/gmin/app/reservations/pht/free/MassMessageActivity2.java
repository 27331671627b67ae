/*
 * Builds a screen for sending one SMS text to many contacts, chosen from rows of checkboxes. The
 * message box starts from a saved template, and two date buttons open a picker and store a start
 * and end day. A popup picks one of four list states. State 1 lists appointment rows and resolves
 * checked rows to contacts. State 2 lists the same rows but resolves them through reservations
 * that overlap the date range. States 3 and 4 list the reservations in the range, with state 4
 * limited to the chosen entry. Each checkbox change rebuilds selectedIds and the recipient
 * counter. The send button joins those contacts' numbers and sends the text once.
 */
package gmin.app.reservations.pht.free;

import app.ui.ApptLookup;
import app.ui.ThemeUtils;
import app.ui.ContactRepository;
import app.ui.EntryQuery;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.TextPopup;
import app.ui.PhoneActions;
import app.ui.TemplatePicker;
import app.ui.SettingsDatabase;
import model.ReservationMode;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MassMessageActivity2 extends ComponentActivity
{
	/**
	 * Self reference used as the Context and Activity in every helper call, including from inside
	 * anonymous listeners.
	 */
	ComponentActivity host = this;	
	SettingsDatabase settings = null;
	DatabaseHelper db = null;
	ContentValues settingsValues = null;
	/**
	 * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
	 * looper and every Runnable posted to it runs on the UI thread after the current method
	 * returns.
	 */
	Handler handler = null;

	/**
	 * Contact ids of the current recipients; each selection method clears and refills it, and
	 * sendMessage looks each id up again to read its number.
	 */
	ArrayList<Long> selectedIds = new ArrayList<Long>();
	/**
	 * Start and end of the date range in epoch milliseconds, -1 until onCreate loads the saved
	 * values; onActivityResult replaces them when a new day is picked.
	 */
	long startMillis = -1;
	long endMillis = -1;
	/**
	 * View id of the date button last clicked, read by onActivityResult to decide whether the
	 * picked day is the start or the end.
	 */
	int pendingButtonId = -1;
	
	/**
	 * Decides how a reservation's time span is computed in rebuildList and selectByDateRange:
	 * whole days, or spans that start and end at noon.
	 */
	ReservationMode reservationMode;
	
	/**
	 * Only values 1 and 2 are named here; state also takes the literals 3 and 4 in actionCallback,
	 * rebuildList, updateSendButton and onActivityResult.
	 */
	final int stateDay = 1;
	final int stateWeek = 2;
	
	/**
	 * Only modeSms is tested anywhere in this class, in sendAndGetResult and in sendMessage's
	 * loop.
	 */
	int mode 			= 1;
	final int modeSms 	= 1;
	final int modeMms 	= 2;
	final int modeEmail = 3;
	final int modeOther = 4;
	
	/**
	 * Current list state, 1 to 4; it picks the label and icon in updateSendButton and which list
	 * onActivityResult rebuilds after a date change.
	 */
	int state = stateWeek;
	/**
	 * Entry shown on the entries button and used as the filter in state 4; -9999 until an entry is
	 * chosen or preselected.
	 */
	long selectedEntryId = -9999;
	
	final String smsSentAction = "SMS_SENT";
	/**
	 * Result of the last sendAndGetResult call: null before sending, 0 once the SMS call has been
	 * made.
	 */
	Integer lastResult = null;

	/**
	 * Layout parameters built once in onCreate and shared by the views created for every row, so
	 * rows line up across rebuilds.
	 */
	private LayoutParams textParams = null;	
	private LayoutParams matchParams = null;	
	private LayoutParams dotParams = null;
	private LayoutParams rowParams = null;
	private LayoutParams boxParams = null;
	private LayoutParams markerParams = null;
	private LayoutParams buttonParams = null;
	
	/**
	 * Theme colours resolved in onCreate and stored in static fields, so every instance shares the
	 * values written by the latest onCreate.
	 */
	static int  primaryColor,reservLightColor,reservDarkColor,primaryColorAlt;
	static int text1PrimaryColor,text1SecondaryColor,text1TertiaryColor,text2PrimaryColor,text2SecondaryColor,text2TertiaryColor,accentTextColor;

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reapplies the theme to the toolbar, because the activity handles this configuration
		// change itself instead of being recreated.
		super.onConfigurationChanged(newConfig);
		ThemeUtils.applyTheme(host,R.id.toolbar);
	}

	/**
	 * Sets up the layout, settings, database, template, date range and listeners, then shows state
	 * 1 through showAll.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(host);
		primaryColor = ThemeUtils.resolveColor(host, R.attr.colorPrimary);
		reservLightColor = ThemeUtils.resolveColor(host, R.attr.colorReservLight);
		reservDarkColor = ThemeUtils.resolveColor(host, R.attr.colorReservDark);
		primaryColorAlt = ThemeUtils.resolveColor(host, R.attr.colorPrimary);
		text1PrimaryColor = ThemeUtils.resolveColor(host, R.attr.text1Primary);
		text1SecondaryColor = ThemeUtils.resolveColor(host, R.attr.text1Secondary);
		text1TertiaryColor = ThemeUtils.resolveColor(host, R.attr.text1Tertiary);
		text2PrimaryColor = ThemeUtils.resolveColor(host, R.attr.text2Primary);
		text2SecondaryColor = ThemeUtils.resolveColor(host, R.attr.text2Secondary);
		text2TertiaryColor = ThemeUtils.resolveColor(host, R.attr.text2Tertiary);
		accentTextColor = ThemeUtils.resolveColor(host, R.attr.accentColorText);

		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mass_message);
		// Called again with the toolbar id now that setContentView has inflated the layout
		// containing that view.
		ThemeUtils.applyTheme(host,R.id.toolbar);

		settings = new SettingsDatabase(getApplicationContext());
		settingsValues = SettingsDatabase.loadAllSettings(getApplicationContext());
		db = new DatabaseHelper(getApplicationContext());
		// Must be created before showAll runs at the end of this method, because showAll posts
		// every row view through it.
		handler = new Handler();
		
		reservationMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		// The day-mode setting is stored as text and must parse as an integer, or parseInt throws;
		// any value other than day_mode_full selects half-day spans.
		if (Integer.parseInt(settings.getSetting(host.getString(R.string.spkey_day_mode)))
				== host.getResources().getInteger(R.integer.day_mode_full))
		{
			reservationMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		}
		else
		{
			reservationMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
		}

		// The pht_ placeholder in the saved auto-message is replaced by the spkey_doc_name
		// setting, and the eomsg_ and techreg_ markers are removed before the text fills the
		// message box.
		String template = settings.getSetting(host.getString(R.string.spkey_reserv_auto_message));
		template = template.replace(host.getString(R.string.pht_),settings.getSetting(host.getString(R.string.spkey_doc_name)));
		template = template.replace(host.getString(R.string.eomsg_),"");
		template = template.replace(host.getString(R.string.techreg_),"");
		EditText edt = (EditText) findViewById(R.id.activity_mass_message_edt_message_id);
		edt.setText(template);
		
		// The saved start is shown as day, short month name and year in the default locale, for
		// example "5 Mar 2024".
		startMillis = ReservationListHelper.getSavedMillis(getApplicationContext(), true);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startMillis);
		((Button)findViewById(R.id.activity_mass_message_btn_start_datetime_id)).setText(String.format(Locale.getDefault(),"%te %tb %tY", cal,cal,cal));
		((Button)findViewById(R.id.activity_mass_message_btn_start_datetime_id)).setOnClickListener(new OnClickListener()
		{	
			public void onClick(View v)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startMillis);
				// Records which button opened the picker; the result carries no button id back, so
				// onActivityResult relies on this field.
				pendingButtonId = v.getId();
				// The picker receives the button id as "svi" and the current year, zero-based
				// month and day of month as "y", "m" and "d".
				Intent intent = new Intent(getApplicationContext(),DatePickerAct.class);
				intent.putExtra("svi",R.id.activity_mass_message_btn_start_datetime_id);
				intent.putExtra("y",cal.get(Calendar.YEAR));
				intent.putExtra("m",cal.get(Calendar.MONTH));
				intent.putExtra("d",cal.get(Calendar.DATE));
				startActivityForResult(intent, 
						getApplicationContext().getResources().getInteger(R.integer.selected_date_req_code));
			}
		});
		
		// Reuses the Calendar from the start button; its fields are fully reset by
		// setTimeInMillis.
		endMillis = ReservationListHelper.getSavedMillis(getApplicationContext(), false);
		cal.setTimeInMillis(endMillis);
		((Button)findViewById(R.id.activity_mass_message_btn_end_datetime_id)).setText(String.format(Locale.getDefault(),"%te %tb %tY", cal,cal,cal));
		((Button)findViewById(R.id.activity_mass_message_btn_end_datetime_id)).setOnClickListener(new OnClickListener()
		{	
			public void onClick(View v)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(endMillis);
				pendingButtonId = v.getId();
				Intent intent = new Intent(getApplicationContext(),DatePickerAct.class);
				intent.putExtra("svi",R.id.activity_mass_message_btn_end_datetime_id);
				intent.putExtra("y",cal.get(Calendar.YEAR));
				intent.putExtra("m",cal.get(Calendar.MONTH));
				intent.putExtra("d",cal.get(Calendar.DATE));
				startActivityForResult(intent, 
						getApplicationContext().getResources().getInteger(R.integer.selected_date_req_code));
			}
		});

		((Button)findViewById(R.id.activity_mass_message_btn_mode_id)).setOnClickListener(new OnClickListener()
		{	
			public void onClick(View v)
			{
				// The popup reports the chosen item's view id in arg1 to actionCallback.
				TextPopup.showTextPopup(host,v,getString(R.string.frm_action_types_),actionCallback);
			}
		});			
		// Scans entries in list order; if none has entry_deleted equal to 0, selectedEntryId stays
		// -9999 and the button keeps its layout text.
		ArrayList<EntryRow> list = EntryQuery.listEntries(host,db);
		if (list != null)
		{
			// preselect the first entry that is not deleted
			for(EntryRow et : list)
			{
				if (et.getValues().getAsInteger(getString(R.string.entry_deleted)) == 0)
				{
					selectedEntryId = et.getId(); 
					((Button)findViewById(R.id.activity_mass_message_btn_entries_id))
					.setText(""+et.getValues().getAsString(getApplicationContext().getResources().getString(R.string.etry_name)));
					break;
				}
			}
		}
		((Button)findViewById(R.id.activity_mass_message_btn_entries_id)).setOnClickListener(new OnClickListener()
		{	
			public void onClick(View v)
			{
				// The picker passes the chosen entry id to templateCallback in msg.obj.
				TemplatePicker.show(host,v,db,templateCallback);
			}
		});			
		
		((TextView)findViewById(R.id.recipients_number_id)).setText("0");
		
		findViewById(R.id.activity_mass_message_btn_send_id)
		.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Checks that the device can send SMS before checking that any recipient is
				// selected.
				if (PhoneActions.isSmsCapable(host))
				{
					if ((selectedIds == null) || (selectedIds.size()==0))
					{
						ThemeUtils.showMessage(host, getString(R.string.nothing_selected_));
					}
					else
					{
						sendMessage();	
					}
				}
				else
				{
					ThemeUtils.showMessage(host, getString(R.string.telephone_not_available_));
				}
			}
		});
		
		((ImageButton) findViewById(R.id.activity_mass_message_btn_quit_id))
		.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes the screen with RESULT_CANCELED and an empty Intent, whether or not a
				// message was sent.
				setResult(RESULT_CANCELED,new Intent());
				finish();			
			}
		});		
		
		((LinearLayout)findViewById(R.id.activity_mass_message_entry_entry_id)).setVisibility(View.GONE);
		
		// dotParams and rowParams share the height res_alpha_width_, so each checkbox in the
		// buttons column stays level with its row in the rows column.
		matchParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		matchParams.setMargins(0,0,0,0);
		matchParams.gravity = Gravity.CENTER_VERTICAL;
		textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		textParams.setMargins(0,0,0,0);			
		textParams.gravity = Gravity.CENTER_VERTICAL;	
		dotParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				(int)((float)getResources().getDimensionPixelSize(R.dimen.res_alpha_width_) * 1.0f));
		dotParams.setMargins(0,0,getResources().getDimensionPixelSize(R.dimen.res_min_space_),0);			
		dotParams.gravity = Gravity.CENTER_VERTICAL;
		rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int)((float)getResources().getDimensionPixelSize(R.dimen.res_alpha_width_) * 1.0f));
		rowParams.setMargins(0,0,0,0);	
		rowParams.gravity = Gravity.CENTER_VERTICAL;		

		// One pixel wide, used for the narrow checkbox placed at the start of each row.
		boxParams = new LinearLayout.LayoutParams(1,LayoutParams.WRAP_CONTENT);
		boxParams.setMargins(0,0,0,0);			
		boxParams.gravity = Gravity.CENTER_VERTICAL;		
		
		// Left margin res_reservation_vert_space_, right margin twice res_item_marker_space_; for
		// example, 4 px and 3 px give margins of 4 and 6.
		markerParams = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.res_info_marker_width_),
				getResources().getDimensionPixelSize(R.dimen.res_info_marker_height_));
		markerParams.setMargins(getResources().getDimensionPixelSize(R.dimen.res_reservation_vert_space_),0,
				getResources().getDimensionPixelSize(R.dimen.res_item_marker_space_) * 2,0);			
		markerParams.gravity = Gravity.CENTER_VERTICAL;		
		
		// Left margin is 0.73 times the large text size, cut to an int; for example, 30 px gives
		// (int) 21.9 = 21 px.
		buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;	
		buttonParams.setMargins((int)((float)getResources().getDimensionPixelSize(R.dimen.large_text_size_) *0.73f),0,0,0);
		
		((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id))
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
     	// Select-all listener that sets every row checkbox to the same state while suppressing
     	// their listeners, so the recipient list is recomputed once instead of once per box.
     	@Override
     	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
     	{
     		// Ignores changes made by code, which clears listenersEnabled around its own
     		// setChecked calls.
     		if (!listenersEnabled) return;
     		listenersEnabled = false;
     		// Each child of the buttons column is a LinearLayout holding one ItemCheckBox, in the
     		// same order as the rows.
     		int count = ((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).getChildCount();
     		for(int line = 0;line<count;line++)
     		{
     			LinearLayout ll = (LinearLayout)
     					((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id))
     					.getChildAt(line);
     			for(int child = 0;child < ll.getChildCount();child++)
     			{
     				if (!(ll.getChildAt(child) instanceof ItemCheckBox)) continue;
     				// CompoundButton only notifies its listener when the state actually changes,
     				// so the last box is first set to the opposite value while listeners are off.
     				// It is then set back to isChecked, which fires its listener exactly once.
     				if (line == (count-1))
     				{
     					// listeners back on for the last item so that its change recounts the recipients
     					((ItemCheckBox)ll.getChildAt(child)).setChecked(!isChecked);
     					listenersEnabled = true;
     					((ItemCheckBox)ll.getChildAt(child)).setChecked(isChecked);
     				} 
     				else
     				{
     					((ItemCheckBox)ll.getChildAt(child)).setChecked(isChecked);
     				}
     			}
     		}
     	}});
		
		// Shows state 1 at start-up and leaves the select-all box unchecked.
		showAll();
	}

	/**
	 * Guard flag that every checkbox listener tests first; code clears it around programmatic
	 * setChecked calls and sets it again afterwards.
	 */
	boolean listenersEnabled = true;
	
	
	/**
	 * Maps the popup item id to a list state and redraws the list for it.
	 */
	Callback actionCallback = new Handler.Callback()
	{	
		public boolean handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
			case R.id.withJava :
				state = stateDay;
				showAll();
				break;
				
			case R.id.saveAndOpen :
				state = stateWeek;
				showWithMessages();
				break;

			case R.id.withPHP :
				// State 3 lists every reservation in the date range; -9999 is passed as the entry
				// filter.
				state = 3;
				rebuildList(-9999);
				break;	
				
			// State 4 limits the reservation list to selectedEntryId.
			case R.id.withEquation : 
				state = 4;
				rebuildList(selectedEntryId);
				break;	
			}
			return true;
		}	
	};	
	
	/**
	 * Handles an entry chosen in the template picker: it stores the entry, paints the entries
	 * button in its colours and rebuilds the reservation list.
	 */
	Callback templateCallback = new Handler.Callback()
	{	
		public boolean handleMessage(Message msg)
		{
			// msg.obj must be a boxed Long; any other type makes this cast throw.
			selectedEntryId = (long) msg.obj;
			
			ContentValues trow = EntryQuery.getEntry(selectedEntryId, host, db);
			// If the entry cannot be loaded, the id is still stored but the button and list stay
			// unchanged.
			if (trow == null) return true;
			((Button)findViewById(R.id.activity_mass_message_btn_entries_id))
			.setText(""+trow.getAsString(getApplicationContext().getResources().getString(R.string.etry_name)));
			
			int eColor  = trow.getAsInteger(getString(R.string.etry_bkg_col));
			int eTextColor  = trow.getAsInteger(getString(R.string.etry_txt_col));
			// A background colour of -1 means the entry has no colour: the button gets the light
			// rounded drawable and white text instead of the entry's colours.
			if (eColor == -1) 
			{
				findViewById(R.id.activity_mass_message_btn_entries_id).setBackgroundResource(R.drawable.bkg_roundcorner_light);
				eTextColor = Color.WHITE;
			}
			else 
			{
				findViewById(R.id.activity_mass_message_btn_entries_id).setBackgroundColor(eColor);
			}
			((TextView)findViewById(R.id.activity_mass_message_btn_entries_id)).setTextColor(eTextColor);			
			
			// Rebuilds with the new entry even outside state 4, where rebuildList hides the entry
			// panel.
			rebuildList(selectedEntryId);
			
			return true;
		}	
	};	
	
	/**
	 * State 1: one row per visible appointment item; checking rows selects contacts whose cnt_id
	 * equals a checked row's id.
	 */
	private void showAll()
	{
		// Sets the state before updateSendButton so the mode button shows the state 1 label and
		// icon.
		int listType = 1;
		state = listType; 
	
		updateSendButton();
		
	((RelativeLayout)findViewById(R.id.activity_mass_message_select_all_id)).setVisibility(View.GONE);
	((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).removeAllViews();
	((LinearLayout)findViewById(R.id.activity_mass_message_linlay_rows_id)).removeAllViews();
	((LinearLayout)findViewById(R.id.activity_mass_message_entry_entry_id)).setVisibility(View.GONE);
	((LinearLayout)findViewById(R.id.activity_mass_message_checks_id)).setVisibility(View.GONE);
	((TextView)findViewById(R.id.recipients_number_id)).setText("0");
	
	// Old rows are removed above before this lookup, so a null result leaves both columns empty
	// and the counter at 0.
	ArrayList<EntryRow> list = ApptLookup.listAppointments(host, db);
	if (list == null) return;
	
	int checkId = ThemeUtils.resolveDrawable(host, R.attr.checkLargeDrawable);
	for(EntryRow dt : list)
	{
		// Items with a visibility flag of 0 get no row and cannot be selected.
		if (dt.getValues().getAsInteger(getString(R.string.cnt_entry_visib)) == 0)	continue;

		int bkgColor = dt.getValues().getAsInteger(host.getString(R.string.cnt_entry_bkg_col));
	
		// Row label is the prefix followed directly by the name, with no separator.
		String smsname = dt.getValues().getAsString(host.getString(R.string.cnt_entry_prefix)) + dt.getValues().getAsString(host.getString(R.string.cnt_entry_name));
		
		final TextView tv = new TextView(host);
		ThemeUtils.applyTextStyle(host, tv, R.style.MyStyleLargeText);
		tv.setTextColor(Color.WHITE);
		tv.setText(smsname);
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(ApptLookup.getBackgroundRes(host,bkgColor));
		int res = getResources().getDimensionPixelSize(R.dimen.res_reservation_horiz_space_);
		int vres = getResources().getDimensionPixelSize(R.dimen.res_reservation_vert_space_);
		tv.setPadding(res, vres, res, vres);
		
		// The checkbox carries the row's id, which selectByChildren reads back with getItemId.
		final ItemCheckBox chk = new ItemCheckBox(host,dt.getId());
		chk.setButtonDrawable(checkId);
		chk.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
	     	@Override
	     	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
	     	{
	     		if (!listenersEnabled) return;
	     		// Recomputes recipients from every checked box, not just this one.
	     		selectByChildren();
	     		// Unchecking any row also clears select-all, with listeners off so the select-all
	     		// listener does not uncheck every other row.
	     		if (!isChecked)
	     		{
	     		listenersEnabled = false;
	     		((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id)).setChecked(false);
	     		listenersEnabled = true;
	     		}
	     	}});
		
		// A second, one-pixel-wide checkbox with the same drawable placed at the start of the
		// visible row.
		final CheckBox chkh = new CheckBox(host);
		chkh.setButtonDrawable(checkId);
		chkh.setWidth(1);
		chkh.setBackgroundColor(0x112233);

		final LinearLayout ll1 = new LinearLayout(host);
		ll1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		ll1.setPadding(getResources().getDimensionPixelSize(R.dimen.res_large_padding_),0,
				getResources().getDimensionPixelSize(R.dimen.res_large_padding_),0);
		ll1.addView(chk,buttonParams);
		// The checkbox is queued for the buttons column and its row for the rows column; posts run
		// in order, so both columns get items in the same order.
		handler.post(new Runnable()
		{	
			public void run()
			{
				((LinearLayout)host.findViewById(R.id.activity_mass_message_linlay_buttons_id)).addView(ll1,dotParams);
			}
		});			

		final LinearLayout ll = new LinearLayout(host);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(chkh,boxParams);
		ll.addView(tv,matchParams);
		ll.setPadding(0,0,0,0);

		handler.post(new Runnable()
		{	
			public void run()
			{
				((LinearLayout)host.findViewById(R.id.activity_mass_message_linlay_rows_id)).addView(ll,rowParams);
			}
		});	
	}
	
	// The select-all bar is shown whenever the lookup returned items, even if all of them were
	// skipped as invisible.
	if (list.size() > 0)
	{
		handler.post(new Runnable()
		{	
			public void run()
			{
				((RelativeLayout)findViewById(R.id.activity_mass_message_select_all_id)).setVisibility(View.VISIBLE);	
			}
		});	
	}
	
	// Resets select-all without firing its listener, which would otherwise run over the rows.
	listenersEnabled = false;
	((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id)).setChecked(false);
	listenersEnabled = true;
	}	
	
	/**
	 * State 2: the same appointment rows as state 1, but checking a row selects the contacts of
	 * reservations for that entry that overlap the date range; the caller sets the state.
	 */
	private void showWithMessages()
	{
		updateSendButton();

	((RelativeLayout)findViewById(R.id.activity_mass_message_select_all_id)).setVisibility(View.GONE);
	((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).removeAllViews();
	((LinearLayout)findViewById(R.id.activity_mass_message_linlay_rows_id)).removeAllViews();
	((LinearLayout)findViewById(R.id.activity_mass_message_entry_entry_id)).setVisibility(View.GONE);
	((LinearLayout)findViewById(R.id.activity_mass_message_checks_id)).setVisibility(View.VISIBLE);
	((TextView)findViewById(R.id.recipients_number_id)).setText("0");
	
	// The checks panel is made visible for this state, unlike state 1.
	ArrayList<EntryRow> list = ApptLookup.listAppointments(host, db);
	if (list == null) return;
	
	int checkId = ThemeUtils.resolveDrawable(host, R.attr.checkLargeDrawable);
	for(EntryRow dt : list)
	{
		if (dt.getValues().getAsInteger(getString(R.string.cnt_entry_visib)) == 0)	continue;

		int bkgColor = dt.getValues().getAsInteger(host.getString(R.string.cnt_entry_bkg_col));
	
		String smsname = dt.getValues().getAsString(host.getString(R.string.cnt_entry_prefix)) + dt.getValues().getAsString(host.getString(R.string.cnt_entry_name));
		
		final TextView tv = new TextView(host);
		ThemeUtils.applyTextStyle(host, tv, R.style.MyStyleLargeText);
		tv.setTextColor(Color.WHITE);
		tv.setText(smsname);
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(ApptLookup.getBackgroundRes(host,bkgColor));
		int res = getResources().getDimensionPixelSize(R.dimen.res_reservation_horiz_space_);
		int vres = getResources().getDimensionPixelSize(R.dimen.res_reservation_vert_space_);
		tv.setPadding(res, vres, res, vres);
		
		final ItemCheckBox chk = new ItemCheckBox(host,dt.getId());
		chk.setButtonDrawable(checkId);
		chk.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
     	@Override
     	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
     	{
     		if (!listenersEnabled) return;
     		// Resolves checked rows through reservations rather than directly to contacts.
     		selectByDateRange();
     		if (!isChecked)
     		{
     		listenersEnabled = false;
     		((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id)).setChecked(false);
     		listenersEnabled = true;
     		}
     	}});
		
		final CheckBox chkh = new CheckBox(host);
		chkh.setButtonDrawable(checkId);
		chkh.setWidth(1);
		chkh.setBackgroundColor(0x112233);

		final LinearLayout ll1 = new LinearLayout(host);
		ll1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		ll1.setPadding(getResources().getDimensionPixelSize(R.dimen.res_large_padding_),0,
				getResources().getDimensionPixelSize(R.dimen.res_large_padding_),0);
		ll1.addView(chk,buttonParams);
		handler.post(new Runnable()
		{	
			public void run()
			{
				((LinearLayout)host.findViewById(R.id.activity_mass_message_linlay_buttons_id)).addView(ll1,dotParams);
			}
		});			

		final LinearLayout ll = new LinearLayout(host);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(chkh,boxParams);
		ll.addView(tv,matchParams);
		ll.setPadding(0,0,0,0);

		handler.post(new Runnable()
		{	
			public void run()
			{
				((LinearLayout)host.findViewById(R.id.activity_mass_message_linlay_rows_id)).addView(ll,rowParams);
			}
		});	
	}
	
	if (list.size() > 0)
	{
		handler.post(new Runnable()
		{	
			public void run()
			{
				((RelativeLayout)findViewById(R.id.activity_mass_message_select_all_id)).setVisibility(View.VISIBLE);	
			}
		});	
	}
	
	listenersEnabled = false;
	((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id)).setChecked(false);
	listenersEnabled = true;
	}		
	
	
	/**
	 * States 3 and 4: one row per reservation overlapping the date range, filtered by entry id
	 * eid; checking a row adds the reservation's contact to the recipients.
	 */
	private void rebuildList(long eid)
	{
		updateSendButton();
		
	((RelativeLayout)findViewById(R.id.activity_mass_message_select_all_id)).setVisibility(View.GONE);
	((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).removeAllViews();
	((LinearLayout)findViewById(R.id.activity_mass_message_linlay_rows_id)).removeAllViews();
	((TextView)findViewById(R.id.recipients_number_id)).setText("0");
	((LinearLayout)findViewById(R.id.activity_mass_message_checks_id)).setVisibility(View.VISIBLE);
	// In state 4 the entries button and its panel show the chosen entry; if that entry cannot be
	// loaded or is empty the method stops, leaving both columns empty.
	if (state == 4)
	{
		ContentValues trow = EntryQuery.getEntry(selectedEntryId, host, db);
		if (trow == null) return;
		if (trow.size() != 0) 
		{
			((Button)findViewById(R.id.activity_mass_message_btn_entries_id))
			.setText(trow.getAsString(getString(R.string.etry_name)));
			
			int eColor  = trow.getAsInteger(getString(R.string.etry_bkg_col));
			int eTextColor  = trow.getAsInteger(getString(R.string.etry_txt_col));
			if (eColor == -1) 
			{
				findViewById(R.id.activity_mass_message_btn_entries_id).setBackgroundResource(R.drawable.bkg_roundcorner_light);
				eTextColor = Color.WHITE;
			}
			else 
			{
				findViewById(R.id.activity_mass_message_btn_entries_id).setBackgroundColor(eColor);
			}
			((TextView)findViewById(R.id.activity_mass_message_btn_entries_id)).setTextColor(eTextColor);			
			
			((LinearLayout)findViewById(R.id.activity_mass_message_entry_entry_id)).setVisibility(View.VISIBLE);
		} else 
		{
			return;
		}
	}
	else
	{
		((LinearLayout)findViewById(R.id.activity_mass_message_entry_entry_id)).setVisibility(View.GONE);
	}
	
	// The range runs from 00:00:01 on the start day to 23:58:01 on the end day; for a start of 3
	// March and an end of 5 March this is 3 March 00:00:01 to 5 March 23:58:01.
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(startMillis);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 1);
	long time1 = cal.getTimeInMillis();
	cal.setTimeInMillis(endMillis);
	cal.set(Calendar.HOUR_OF_DAY, 23);
	cal.set(Calendar.MINUTE, 58);
	cal.set(Calendar.SECOND, 1);
	long time2 = cal.getTimeInMillis();
	// -9999 is passed as the first filter and eid as the entry filter; the rows returned are
	// checked again below against the computed spans.
	ArrayList<EntryRow> listCont = ReservationDb.findInRange(-9999, eid, 
		host, db, time1, time2, 
		host.getResources().getInteger(R.integer.reservation_non_deleted_));
	if (listCont == null) return;
	
	int checkId = ThemeUtils.resolveDrawable(host, R.attr.checkLargeDrawable);
	// Map from entry id to a background drawable resource, used for each row's colour marker.
	HashMap<Long, Integer> bkgMap = ApptLookup.getColorMap(host, db);
	for(EntryRow dt : listCont)
	{
		TableRow tr = new TableRow(getApplicationContext());
		tr.setPadding(0, 0, 0, 0);
		// The span starts on the reservation's stored year, month and day at 00:00:01, or at
		// 12:00:01 in half-day mode.
		cal.set(cal.YEAR, dt.getValues().getAsInteger(host.getString(R.string.res_year))); 
		cal.set(cal.MONTH, dt.getValues().getAsInteger(host.getString(R.string.res_month)));
		cal.set(cal.DATE, dt.getValues().getAsInteger(host.getString(R.string.res_day)));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 1);
		if (reservationMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY)
		{
			cal.add(Calendar.HOUR_OF_DAY, 12);
		}
		long tt1 = cal.getTimeInMillis();
		int rd = dt.getValues().getAsInteger(host.getString(R.string.res_days)); 
		// In whole-day mode the span ends at 23:55 on the last booked day, which is the start day
		// plus days minus one. In half-day mode it ends at noon plus the full number of days.
		if (reservationMode == ReservationMode.RESERV_MODE_ENTIRE_DAY)
		{
			rd -= 1;	
			cal.add(Calendar.DAY_OF_MONTH, rd);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 55);
		}
		else
		{
			cal.add(Calendar.DAY_OF_MONTH, rd); 			
		}
		// Worked case: a stay starting 10 March for 3 days runs from 10 March 00:00:01 to 12 March
		// 23:55:01 in whole-day mode, and from 10 March 12:00:01 to 13 March 12:00:01 in half-day
		// mode.
		long tt2 = cal.getTimeInMillis();
		
		// skip reservations outside the selected date range
		if ((tt2 < time1) || (tt1 > time2))
		{
			continue;
		}		
		
		long resId = dt.getId();
		int year = dt.getValues().getAsInteger(host.getString(R.string.res_year));
		int month = dt.getValues().getAsInteger(host.getString(R.string.res_month));
		int day = dt.getValues().getAsInteger(host.getString(R.string.res_day));
		// Entry id used as the key into bkgMap for the colour marker.
		long etryId = dt.getValues().getAsInteger(host.getString(R.string.res_entry_id));
		dt.getValues().getAsString(host.getString(R.string.res_note));
		
		// Resets the date, which the span arithmetic moved, so the label shows the reservation's
		// first day.
		cal.set(year, month, day);
		String smsDate = String.format(Locale.getDefault(),"%te %tb %tY",
		cal,cal,cal);
		
		TextView tvdate = new TextView(getApplicationContext());
		int res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
		tvdate.setPadding(res, 0, 0, 0);
		ThemeUtils.applyTextStyle(host, tvdate, R.style.MyStyleLargeText);
		tvdate.setText(smsDate);
		tvdate.setTextColor(text1SecondaryColor);
		tvdate.setSingleLine(true);
		tvdate.setEllipsize(TextUtils.TruncateAt.END);
		tvdate.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		
		int rDays = dt.getValues().getAsInteger(host.getString(R.string.res_days));
		// Text such as "3 " followed by the one-day or multi-day word; exactly 1 day uses the
		// one-day word.
		String smsDate2 = dt.getValues().getAsString(host.getString(R.string.res_days));
		smsDate2 += " ";
		
		if (dt.getValues().getAsInteger(host.getString(R.string.res_days)) == 1)
		{
			smsDate2 += host.getString(R.string.sms_one_day);
		}
		else
		{
			smsDate2 += host.getString(R.string.sms_mult_day);
		}
		
		// In state 4 every row belongs to the chosen entry, so the entry-name column is left out
		// and tvmsg stays null.
		final TextView tvmsg = (state == 4) ? null : new TextView(getApplicationContext());
		if (state != 4)
		{
			ContentValues eValues = EntryQuery.getEntry(dt.getValues().getAsLong(host.getString(R.string.res_entry_ref)), host, db);
			// A reservation whose entry cannot be loaded gets no row.
			if (eValues == null) continue;
			res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
			tvmsg.setPadding(res, 0, 0, 0);
			ThemeUtils.applyTextStyle(host, tvmsg, R.style.MyStyleLargeText);
			tvmsg.setText(eValues.getAsString(getString(R.string.etry_name)));
			tvmsg.setTextColor(text2SecondaryColor);
			tvmsg.setSingleLine(true);
			tvmsg.setEllipsize(TextUtils.TruncateAt.END);
			tvmsg.setGravity(Gravity.CENTER_VERTICAL);
		}
		
		final TextView tvmsgh = new TextView(getApplicationContext());
		res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
		tvmsgh.setPadding(res, 0, 0, 0);
		ThemeUtils.applyTextStyle(host, tvmsgh, R.style.MyStyleLargeText);
		tvmsgh.setText(smsDate2);
		tvmsgh.setTextColor(text1TertiaryColor);
		tvmsgh.setSingleLine(true);
		tvmsgh.setEllipsize(TextUtils.TruncateAt.END);
		tvmsgh.setGravity(Gravity.CENTER_VERTICAL);
		
		final View tvcol = new View(host);
		tvcol.setClickable(false);
		// The map must hold etryId; the lookup result is unboxed to an int resource id.
		tvcol.setBackgroundResource(bkgMap.get(etryId));
		
		ContentValues vcontact = ContactRepository.getContact(dt.getValues().getAsLong(host.getString(R.string.res_contact_id)),host,db);
		// A reservation whose contact cannot be loaded gets no row and cannot be selected.
		if (vcontact == null) continue;
		
		String dis = "";
		
		// Contact label is the prefix and last name joined by one space, or the last name alone
		// when the prefix is empty, cut to 100 characters.
		String disCNT = vcontact.getAsString(host.getString(R.string.cnt_prefix));
		disCNT += disCNT.isEmpty() ? "" : " ";
		disCNT += vcontact.getAsString(host.getString(R.string.cnt_last_name));
		dis += disCNT;
		
		if (dis.length() > 100) { dis = dis.substring(0,100); }
		
		TextView tvcotnact = new TextView(host.getApplicationContext());
		TextView tvreason = new TextView(host.getApplicationContext());
		// The contact and summary views are filled, and later added to the row, only when the
		// contact label is non-empty.
		if (!dis.isEmpty())
		{
			res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
			tvcotnact.setPadding(res, 0, res, 0); 
			tvcotnact.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.applyTextStyle(host, tvcotnact, R.style.MyStyleLargeText);
			tvcotnact.setText(dis + "");
			tvcotnact.setTextColor(text2TertiaryColor);
			tvcotnact.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			tvcotnact.setSingleLine(true);
			tvcotnact.setEllipsize(TextUtils.TruncateAt.END);
			
			// The summary is shown in parentheses next to the contact.
			String summary = ReservationDb.buildSummary(resId, host, db);
			res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
			tvreason.setPadding(res, 0, res, 0); 
			tvreason.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.applyTextStyle(host, tvreason, R.style.MyStyleLargeText);
			tvreason.setText("( " + summary + " )");
			tvreason.setTextColor(text2TertiaryColor);
			tvreason.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			tvreason.setSingleLine(true);
			tvreason.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
		
		// The description is flattened to one line; beyond 100 characters it is cut to 100 and
		// "..." is appended, for example 150 characters become 103.
		String smsMsg = dt.getValues().getAsString(host.getString(R.string.res_descr)).replace("\n", " ");
		if (smsMsg.length() > 100)
		{
			smsMsg = smsMsg.substring(0,100) + "...";
		}
		
		final TextView tvreservmsg = new TextView(host.getApplicationContext());
		res = getResources().getDimensionPixelSize(R.dimen.res_alpha_pane_sepator_);
		tvreservmsg.setPadding(res, 0, res, 0);
		tvreservmsg.setGravity(Gravity.CENTER_VERTICAL);
		ThemeUtils.applyTextStyle(host, tvreservmsg, R.style.MyStyleLargeText);
		tvreservmsg.setText(smsMsg);
		tvreservmsg.setTextColor(accentTextColor);
		tvreservmsg.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
		tvreservmsg.setSingleLine(true);
		tvreservmsg.setEllipsize(TextUtils.TruncateAt.END);

		// The checkbox carries the reservation id, which the listener maps to a contact.
		final ItemCheckBox chk = new ItemCheckBox(host,dt.getId());
		chk.setButtonDrawable(checkId);
		chk.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
     	@Override
     	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
     	{
     		if (!listenersEnabled) return;
     		// Rebuilds the recipient list from every checked reservation, not only the one that
     		// changed.
     		selectedIds.clear();
     		for (int line = 0;line<((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).getChildCount();line++)
     		{
     			LinearLayout ll = (LinearLayout) 
     					((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id))
     					.getChildAt(line);
     			for(int child = 0;child < ll.getChildCount();child++)
     			{
     				if (ll.getChildAt(child) instanceof ItemCheckBox)
     				{
     					if (((ItemCheckBox)ll.getChildAt(child)).isChecked())
     					{
     						long id = ((ItemCheckBox)ll.getChildAt(child)).getItemId();
     						// A reservation record that cannot be loaded is skipped.
     						ContentValues values = ReservationDb.getRecordValues(id, host, db);
     						if (values != null)
     						{
     							long rid = values.getAsLong(host.getString(R.string.res_contact_id));
     							ContentValues vcontact = ContactRepository.getContact(rid,host,db);
	 		     				// Several reservations of one contact add that contact only once,
	 		     				// so the counter counts people, not rows.
	 		     				if (!selectedIds.contains(rid))
	 		     				{
	 		     					if (vcontact != null)
	 		     					{
	 		     						// A contact counts only if its number has at least 4
	 		     						// characters after trimming; " 123 " (3 characters) is
	 		     						// left out.
	 		     						if (vcontact.getAsString(host.getString(R.string.cnt_tel)).trim().length() >= 4)
	 		     						{
	 		     							selectedIds.add(rid);
	 		     						}
	 		     					}
	 		     				}
     						}
     					}
     				}
     			}
     		}
        	((TextView)findViewById(R.id.recipients_number_id)).setText(""+selectedIds.size());
     		// Unchecking a row clears select-all with listeners off, so the other rows keep their
     		// state.
     		if (!isChecked)
     		{
     		listenersEnabled = false;
     		((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id)).setChecked(false);
     		listenersEnabled = true;
     		}
     	}});
		
		final CheckBox chkh = new CheckBox(host);
		chkh.setButtonDrawable(checkId);
		chkh.setWidth(1);
		chkh.setBackgroundColor(0x112233);

		final LinearLayout ll1 = new LinearLayout(host);
		ll1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		ll1.setPadding(getResources().getDimensionPixelSize(R.dimen.res_large_padding_),0,
				getResources().getDimensionPixelSize(R.dimen.res_large_padding_),0);
		ll1.addView(chk,buttonParams);
		handler.post(new Runnable()
		{	
			public void run()
			{
				((LinearLayout)host.findViewById(R.id.activity_mass_message_linlay_buttons_id)).addView(ll1,dotParams);
			}
		});			

		// Row order: narrow checkbox, colour marker, entry name (not in state 4), date, day count,
		// then contact and summary if present, then the description.
		final LinearLayout ll = new LinearLayout(host);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(chkh,boxParams);
		ll.addView(tvcol,markerParams);
		if (state != 4) ll.addView(tvmsg,textParams);
		ll.addView(tvdate,textParams);
		ll.addView(tvmsgh,textParams);
		if (!dis.isEmpty())
		{
			ll.addView(tvcotnact,textParams);
			ll.addView(tvreason,textParams);
		}
		ll.addView(tvreservmsg,textParams);
		ll.setPadding(0,0,0,0);

		handler.post(new Runnable()
		{	
			public void run()
			{
				((LinearLayout)host.findViewById(R.id.activity_mass_message_linlay_rows_id)).addView(ll,rowParams);
			}
		});			
	}
	
	if (listCont.size() > 0)
	{
		handler.post(new Runnable()
		{	
			public void run()
			{
				((RelativeLayout)findViewById(R.id.activity_mass_message_select_all_id)).setVisibility(View.VISIBLE);	
			}
		});	
	}
	
	// Leaves select-all unchecked after each rebuild without triggering it.
	listenersEnabled = false;
	((CheckBox)host.findViewById(R.id.activity_mass_message_chk_selall_id)).setChecked(false);
	listenersEnabled = true;
	}	

	
	/**
	 * State 1 selection: collects the ids of checked boxes, then adds every contact whose cnt_id
	 * is among them and whose number has at least 4 trimmed characters.
	 */
	private void selectByChildren()
	{
		// Returns early while programmatic changes are in progress, leaving the previous selection
		// and counter.
		if (!listenersEnabled) return;
		// The list and counter are cleared first, so with no box checked the method returns
		// showing 0.
		selectedIds.clear();
		int counter = 0;
		((TextView)findViewById(R.id.recipients_number_id)).setText(""+counter);
		ArrayList<Long> values = new ArrayList<Long>();
		for (int line = 0;line<((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).getChildCount();line++)
		{
			LinearLayout ll = (LinearLayout) 
					((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id))
					.getChildAt(line);
			for(int child = 0;child < ll.getChildCount();child++)
			{
					if (ll.getChildAt(child) instanceof ItemCheckBox)
					{
						if (((ItemCheckBox)ll.getChildAt(child)).isChecked())
						{
							if (!values.contains(((ItemCheckBox)ll.getChildAt(child)).getItemId()))
							{
								values.add(((ItemCheckBox)ll.getChildAt(child)).getItemId());
							}
						}
					}
			}
		}
		if (values.size() == 0) return;
		
		ArrayList<EntryRow> listCont = null;
		// Loads the contact list with -9999 as its filter and matches each contact's cnt_id
		// against the checked ids.
		listCont = ContactRepository.listContacts(-9999, host, db);
		if (listCont == null) return;
		
		for(EntryRow dt : listCont)
		{
			TableRow tr = new TableRow(getApplicationContext());
			tr.setPadding(0, 0, 0, 0);
    		
			if (values.contains(dt.getValues().getAsLong(host.getString(R.string.cnt_id))))
    		{
				String tel = dt.getValues().getAsString(host.getString(R.string.cnt_tel));
				if (tel.trim().length() >= 4)
				{
					// The contact is stored by its row id, and duplicates are counted once.
					if (!selectedIds.contains(dt.getId()))
					{
						selectedIds.add(dt.getId());
						counter++;
					}
				}
    		}
		}
	
    	((TextView)findViewById(R.id.recipients_number_id)).setText(""+counter);
	}	
	
	/**
	 * State 2 selection: a reservation counts if its entry id is among the checked boxes and its
	 * span overlaps the date range; its contact is then added once if its number has at least 4
	 * trimmed characters.
	 */
	private void selectByDateRange()
	{
		if (!listenersEnabled) return;
		selectedIds.clear();
		int counter = 0;
		((TextView)findViewById(R.id.recipients_number_id)).setText(""+counter);
		ArrayList<Long> values = new ArrayList<Long>();
		for (int line = 0;line<((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id)).getChildCount();line++)
		{
			LinearLayout ll = (LinearLayout) 
					((LinearLayout)findViewById(R.id.activity_mass_message_linlay_buttons_id))
					.getChildAt(line);
			for(int child = 0;child < ll.getChildCount();child++)
			{
					if (ll.getChildAt(child) instanceof ItemCheckBox)
					{
						if (((ItemCheckBox)ll.getChildAt(child)).isChecked())
						{
							if (!values.contains(((ItemCheckBox)ll.getChildAt(child)).getItemId()))
							{
								values.add(((ItemCheckBox)ll.getChildAt(child)).getItemId());
							}
						}
					}
			}
		}
		if (values.size() == 0) return;
		
		ArrayList<EntryRow> listCnt = null;
		// Loads reservations with -9999 filters and -1 bounds, so the date test is done only by
		// the span check below.
		listCnt = ReservationDb.findInRange(-9999, -9999, host, db, -1, -1, getResources().getInteger(R.integer.reservation_non_deleted_));
		if (listCnt == null) return;
		
		Calendar cal = Calendar.getInstance();
		for(EntryRow dt : listCnt)
		{   		
			if (values.contains(dt.getValues().getAsLong(host.getString(R.string.res_entry_id))))
    		{
				// Same span arithmetic as rebuildList, so a reservation counts here exactly when
				// its computed span meets the range.
				cal.set(cal.YEAR,dt.getValues().getAsInteger(host.getString(R.string.res_year)));
				cal.set(cal.MONTH,dt.getValues().getAsInteger(host.getString(R.string.res_month)));
				cal.set(cal.DATE, dt.getValues().getAsInteger(host.getString(R.string.res_day)));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 1);
				if (reservationMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY)
				{
					cal.add(Calendar.HOUR_OF_DAY, 12);
				}
				long tt1 = cal.getTimeInMillis();
				int rd = dt.getValues().getAsInteger(host.getString(R.string.res_days)); 
				if (reservationMode == ReservationMode.RESERV_MODE_ENTIRE_DAY)
				{
					rd -= 1;
					cal.add(Calendar.DAY_OF_MONTH, rd);
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 55);
				} 
				else 
				{
					cal.add(Calendar.DAY_OF_MONTH, rd); 
				}
				long tt2 = cal.getTimeInMillis();
					
				// Compares with the raw startMillis and endMillis, not the 00:00:01 and 23:58:01
				// bounds rebuildList uses; a span ending exactly at startMillis still counts.
				if ((tt2 < startMillis) || (tt1 > endMillis)) continue;
				else 
				{
					long contId = dt.getValues().getAsLong(host.getString(R.string.res_contact_id));
					ContentValues vcontact = ContactRepository.getContact(contId,host,db);
					if (vcontact == null) continue;
					String tel = vcontact.getAsString(host.getString(R.string.cnt_tel));
					if (tel.trim().length() >= 4)
					{
						if (!selectedIds.contains(contId))
						{
							selectedIds.add(contId);
							counter++;
						}
					}
				}
    		}
		}
	
    	((TextView)findViewById(R.id.recipients_number_id)).setText(""+counter);
	}	
	
	/**
	 * Sends through the SMS path when mode is modeSms and returns 0; in any other mode lastResult
	 * stays null and it returns 1.
	 */
	private synchronized int sendAndGetResult(String tel,String msg)
	{
		final long startTime = System.currentTimeMillis();
		lastResult = null;
	    	if (mode == modeSms)
	    	{
	    		sendSmsTo(tel);
	    		lastResult = 0;
	    		
	    	}
	    	if (lastResult == null) return 1;
	    	return lastResult;
	}	
	
	/**
	 * Set to true at the start of each send; sendMessage's loop stops adding numbers when it is
	 * false.
	 */
	boolean keepSending = true;
	
	/**
	 * Joins the numbers of all selected contacts into one comma-separated string and hands it to
	 * one SMS send. It returns 1 without sending when the counter shows 0 or the message is blank,
	 * and 0 otherwise.
	 */
	private int sendMessage()
	{
		// The count is read from the counter text, which every selection method keeps equal to the
		// size of selectedIds.
		int nbrecips = Integer.parseInt(((TextView)findViewById(R.id.recipients_number_id)).getText().toString());
		if (nbrecips == 0)
		{
			return 1;   
		}
		// A message of only whitespace is treated as empty.
		int txtlen = ((EditText)host.findViewById(R.id.activity_mass_message_edt_message_id)).getText().toString().trim().length();
		if (txtlen == 0)
		{
			return 1;   
		}
	
    	keepSending = true;
		String telnums = "";
		ContentValues values = null;
		// all numbers go into one comma separated recipient list
		for(long cid : selectedIds)
		{
			// Contacts that can no longer be loaded are skipped, so they add no number.
			values = ContactRepository.getContact(cid,host,db);
			if (values == null) continue;
			if (!keepSending)
			{
			break;
			}
	   				
	   				// For ids A, B and C with numbers 111, 222 and 333 the result is
	   				// "111,222,333"; the first number is added without a comma.
	   				if (mode == modeSms)
	   				{
		   				if (telnums.trim().length() == 0)
		   				{
		   					telnums += values.getAsString(host.getString(R.string.cnt_tel));
		   				}
		   				else
		   				{
		   					telnums += "," + values.getAsString(host.getString(R.string.cnt_tel));
		   				}
	   				}
	    	}
    	
    	// Nothing is sent unless the joined list has at least four characters after trimming.
    	if (telnums.trim().length() >= 4)
    	{
    		// The message argument is null because sendSmsTo reads the text from the message box
    		// itself.
    		sendAndGetResult(telnums,null);
    	}
    	// Returns 0 even when the joined list was too short to send.
    	return 0;
	}
	
	/**
	 * Reads the message box and sends its trimmed text to the given number string, which may hold
	 * several comma-separated numbers.
	 */
	private void sendSmsTo(String number)
	{
		// A null Editable is treated as an empty message, and an empty message sends nothing.
		String allText = ((EditText)host.findViewById(R.id.activity_mass_message_edt_message_id)).getText() == null
				? "" : ((EditText)host.findViewById(R.id.activity_mass_message_edt_message_id)).getText().toString();
		if (allText.isEmpty()) return;
		allText = allText.trim();
		PhoneActions.sendSms(host,number,allText);
	}
	
	/**
	 * Sets the text and left icon of the mode button, not the send button, to match the current
	 * state.
	 */
	private void updateSendButton()
	{
		int icon = -1;
		String actNam = "";
		switch (state)
		{
			case 1 :
			actNam = host.getString(R.string.show_all);
			// Themes with an index above 4 use the 24-pixel icon set and the others the 20-pixel
			// set; state 2 always uses the 24-pixel icon.
			icon = ThemeUtils.getThemeIndex(host) > 4 ? R.drawable.icon24_act_cal : R.drawable.icon20_act_cal;
			break;
		    case 2 : 
		    actNam = host.getString(R.string.upcoming_smss);
			icon = R.drawable.icon24_act_last_month;
			break;
			case 3 : 
			actNam = host.getString(R.string.today_msgs);
			icon = ThemeUtils.getThemeIndex(host) > 4 ? R.drawable.icon24_act_today_msgs : R.drawable.icon20_act_today_msgs;
			break;
			case 4 :
			actNam = host.getString(R.string.group_msgs);
			icon = ThemeUtils.getThemeIndex(host) > 4 ? R.drawable.icon24_act_week_msgs : R.drawable.icon20_act_week_msgs;
		    break;
		}
		((Button)findViewById(R.id.activity_mass_message_btn_mode_id)).setText(actNam);
		((Button)findViewById(R.id.activity_mass_message_btn_mode_id)).setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the database opened in onCreate; db is null only if onCreate failed before
		// creating it.
		if (db != null) db.close();
	}	

	/**
	 * Handles the date picker result; the request code is not checked, so any OK result carrying
	 * "y", "m" and "d" updates a date.
	 */
	@Override
	protected void onActivityResult(
	int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker leaves the range unchanged.
		if (resultCode != Activity.RESULT_OK) return;
		if (data.hasExtra("y")
		&& data.hasExtra("m")
		&& data.hasExtra("d"))
		{
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.SECOND, 0);
			// Any button id other than the start button is taken as the end button.
			if (pendingButtonId == R.id.activity_mass_message_btn_start_datetime_id)
			{
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DATE,data.getExtras().getInt("d"));
				// The start is stored at 00:00 of the picked day and saved, so the next launch
				// shows it again.
				cal.set(Calendar.HOUR_OF_DAY,0);
				cal.set(Calendar.MINUTE,0);
				startMillis = cal.getTimeInMillis();
				ReservationListHelper.saveMillis(getApplicationContext(), true, startMillis);
				((Button)findViewById(R.id.activity_mass_message_btn_start_datetime_id)).setText(String.format(Locale.getDefault(),"%te %tb %tY", cal,cal,cal));
			}
			else
			{
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DATE,data.getExtras().getInt("d"));
				// The end is stored at 23:56 of the picked day, so reservations ending at 23:55 on
				// that day still fall inside selectByDateRange's range.
				cal.set(Calendar.HOUR_OF_DAY,23);
				cal.set(Calendar.MINUTE,56);
				endMillis = cal.getTimeInMillis();
				ReservationListHelper.saveMillis(getApplicationContext(), false, endMillis);
				((Button)findViewById(R.id.activity_mass_message_btn_end_datetime_id)).setText(String.format(Locale.getDefault(),"%te %tb %tY", cal,cal,cal));
			}
			// Lists that depend on the dates are rebuilt, which also clears all checks and the
			// counter; state 1 ignores the range and is left as it is.
			switch (state)
			{
			  case 2 :
		     showWithMessages();
			  break;
			  case 3 :
			  rebuildList(-9999);
			  break;
			  case 4 :
			  rebuildList(selectedEntryId);
			  break;
			}
		}
	}	
}
