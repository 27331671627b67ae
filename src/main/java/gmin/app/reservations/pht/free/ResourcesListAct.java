/*
 * Shows every stored resource and separator as a table row and lets the user switch each one on or
 * off, open it for editing, or add a new one. refreshTable empties the table and rebuilds it from
 * EntryQuery.getAllResources, giving each row a check box, a name cell and a note. It runs on each
 * onStart, after a child screen returns RESULT_OK, and on configuration changes. Toggling a check
 * box writes the active flag at once and reschedules reminders. A row click opens ResourceEditAct
 * for type 0 entries and ResourceSeparatorAct for any other type, and the add menu opens the same
 * two editors for new entries. The dbHelper opened in onCreate is shared by all of these calls.
 */
package gmin.app.reservations.pht.free;

import display.DisplayUtils;

import app.ui.ApptLoader;
import app.ui.DatabaseHelper;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.ReminderScheduler;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;

import widgets.ResourceCellView;

import app.tasks.adapter.ChoiceDialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the resources and separators, letting the user enable, edit or add them.
 */
public class ResourcesListAct extends Activity 
{
	private SlideAnimator adHelper;
	/**
	 * Table filled by refreshTable; it is set in onCreate, before the first onStart.
	 */
	TableLayout resourceTable;
	DatabaseHelper dbHelper;
	
	Activity activity = this;
	
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Control buttons handling
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	final Handler.Callback menuCallback = new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			// Every choice except cancel closes the shared helper. The matching editor is then
			// started with the request code, and onActivityResult rebuilds the table when that
			// editor reports RESULT_OK.
			if (msg.arg1 != R.id.cancelMenuItem)
				dbHelper.close();
			switch (msg.arg1) 
			{
				// New entries start with id -1, which ResourceSeparatorAct treats as create mode.
				case R.id.addResourceBtn:
					activity.startActivityForResult((new Intent(activity, ResourceEditAct.class)).putExtra("", -1L).putExtra("", false),
							getResources().getInteger(R.integer.requestCode_refreshTasks));
					break;
				case R.id.addSeparatorBtn:
					activity.startActivityForResult((new Intent(activity, ResourceSeparatorAct.class)).putExtra("", -1L).putExtra("", true),
							getResources().getInteger(R.integer.requestCode_refreshTasks));
					break;
				default:
					break;
			}
			return true;
		}
	};

	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Show a row as enabled or disabled
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	private void setRowState(boolean state, ResourceCellView resName, TextView resNote)
	{
		// Enabled rows are fully opaque and use the main text colour. Disabled rows drop the name
		// to 0.6 and the note to 0.7 opacity and use the dim text colour.
		if (state)
		{
			resName.setAlpha(1.0f);
			resNote.setAlpha(1.0f);
			resNote.setTextColor(ThemeUtils.resolveColor(activity, R.attr.mainTextColor));
		}
		else
		{
			resName.setAlpha(0.6f);
			resNote.setAlpha(0.7f);
			resNote.setTextColor(ThemeUtils.resolveColor(activity, R.attr.dimTextColor));
		}
	}
	
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Refresh the table of resources
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	private void refreshTable() 
	{
		Context context = getApplicationContext();
		Resources res = context.getResources();
		
		// The buttons get their listeners again on every refresh. Each call replaces the previous
		// listener, so handlers do not pile up.
		findViewById(R.id.add_resource_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				ChoiceDialog.show(activity, menuCallback, R.layout.task_list_add_menu, new int[] {}, getString(R.string.new_resource_btn_txt), Gravity.CENTER, findViewById(R.id.add_btn));
			}
		});
		
		findViewById(R.id.dialogOKbtn).setOnClickListener(new View.OnClickListener() 
		{            
     		public void onClick(View v)
     		{
     			dbHelper.close();   
                
       			Intent i = new Intent();        				
   				setResult(RESULT_OK, i);            		
   				finish();
     		}
		});
		
		// clean table
		resourceTable.removeAllViews();

		// column layout parameters
		ViewGroup.MarginLayoutParams tblParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tblParams.setMargins(0, 0, 0, 0);
		
		TableRow.LayoutParams paramsExpand = new TableRow.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The name and note cells share these parameters: a left margin of twice the resource
		// margin, the row margin above and below, and vertical centring.
		paramsExpand.setMargins(getResources().getDimensionPixelSize(R.dimen.calendarResourceMargin) * 2,
				(int)(getResources().getDimensionPixelSize(R.dimen.tableRowMarginY)*1.0f), 
				0, 
				(int)(getResources().getDimensionPixelSize(R.dimen.tableRowMarginY)*1.0f));
		paramsExpand.gravity = Gravity.CENTER_VERTICAL;
		
		// Parameters for the check box column: wrap width, a height of checkBoxSize, and an offset
		// from the left edge.
		TableRow.LayoutParams paramsWrap = new TableRow.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, 
				(int)(res.getDimensionPixelSize(R.dimen.checkBoxSize)*1.0f));
		paramsWrap.setMargins(getResources().getDimensionPixelSize(R.dimen.tableRowOffset), 
						(int)(getResources().getDimensionPixelSize(R.dimen.tableRowMarginY)*1.0f), 
						0, 
						(int)(getResources().getDimensionPixelSize(R.dimen.tableRowMarginY)*1.0f));
		paramsWrap.gravity = Gravity.CENTER_VERTICAL;
				
		new ApptLoader(context, dbHelper);
		
		// The target row width is the screen width less both header margins. For example, 1080 px
		// with 24 px margins gives 1032 px. It is applied only when over 100 px.
		int cellSize = DisplayUtils.getScreenWidth(activity) - 2*(getResources().getDimensionPixelSize(R.dimen.calendarHeaderMarginX));
		
		int checkedDrawable = ThemeUtils.resolveDrawable(activity,  R.attr.cbButton_full);
		// Each column numbers its view ids from its own start, one per row: check boxes from 1000,
		// notes from 3000, names from 4000. Check box and note ids stay apart up to 2000 rows, and
		// note and name ids up to 1000.
		int countCheck = 1000;
		int countNote = 3000;
		int countName = 4000;
		
		// populate table from the DB data
		int elementRes = 0;		
		ArrayList<EntryRow> resourcesList = EntryQuery.getAllResources(activity, dbHelper);
		for (EntryRow resourceEntry : resourcesList)
		{
			// Add a new row for a resource
			TableRow tableRow= new TableRow(context);
			tableRow.setPadding(0, 0, 0, 0);
			
			// whether the resource is enabled or not
			int enabled = resourceEntry.getValues().getAsInteger(res.getString(R.string.db_column_is_active));
			
			// create a entry to show the entry name
			String resourceName = resourceEntry.getValues().getAsString(res.getString(R.string.db_column_resource_name));
			String resourceNote = resourceEntry.getValues().getAsString(res.getString(R.string.db_column_resource_desc));
			final ResourceCellView currentEntry = new ResourceCellView(context, resourceEntry.getId());
			
			// create text view to show the note for the resource
			final TextView currentNote = new TextView(context);
			CheckBox currentCheck = new CheckBox(context);
			currentCheck.setButtonDrawable(checkedDrawable);
			
			currentCheck.setId(countCheck++);
			currentCheck.setGravity(Gravity.CENTER);
			// The initial state is set before the change listener is attached below, so setChecked
			// here writes nothing to the database.
			if (enabled > 0) 
			{
				currentCheck.setChecked(true);
				setRowState(true, currentEntry, currentNote);
			}
			else
			{
				currentCheck.setChecked(false);
				setRowState(false, currentEntry, currentNote);
			}
			
			// Captured as final for the listener, which updates this row by its id.
			final long rowID = resourceEntry.getId();
			
			currentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					ContentValues newValues = new ContentValues();
					int isEnabled = 0;
					
					if (isChecked)
						isEnabled = 1;
					
					setRowState(isChecked, currentEntry, currentNote);
					
					newValues.put(getApplicationContext().getResources().getString(R.string.db_column_is_active), isEnabled);
					
					// Only the active column is sent, as 1 for checked and 0 for unchecked;
					// reminders are then rescheduled from the current time.
					EntryQuery.updateResource(rowID, newValues, activity, dbHelper);
					
					ReminderScheduler cr = new ReminderScheduler();
					cr.schedule(activity, System.currentTimeMillis(), 2);
				}
			});
			
			
			
			ThemeUtils.applyTextStyle(context, currentEntry, R.style.cellTextBody);
			// Type 0 entries get a coloured name cell. A stored colour of -1 selects the themed
			// circle with white text; any other value becomes the background, with the stored text
			// colour. All other types use the main text colour instead.
			if (0 == resourceEntry.getValues().getAsInteger(getString(R.string.db_column_resource_type)))
			{
				if (-1 == resourceEntry.getValues().getAsInteger(getString(R.string.db_column_resource_color)))
				{
					currentEntry.setBackgroundResource(R.drawable.circle_shape_theme);
					currentEntry.setTextColor(Color.WHITE);
				}
				else
				{
					int cellColor = resourceEntry.getValues().getAsInteger(getString(R.string.db_column_resource_color));
					currentEntry.setBackgroundColor(cellColor);
					currentEntry.setTextColor(resourceEntry.getValues().getAsInteger(getString(R.string.db_column_resource_color_text)));
				}				
			}
			else
			{
				currentEntry.setTextColor(ThemeUtils.resolveColor(activity, R.attr.mainTextColor));
				currentEntry.setBackgroundColor(0x112233);
			}
			currentEntry.setText(resourceName);
			
			currentEntry.setMaxLines(1);
			currentEntry.setPadding(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding_no_shadow),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding_no_shadow));
			currentEntry.setId(countName++);
			currentEntry.setGravity(Gravity.CENTER);
			// Descriptions count from 1, so the first row is res_1 and the second res_2.
			currentEntry.setContentDescription("res_" + (elementRes + 1));
			
			ThemeUtils.applyTextStyle(context, currentNote, R.style.cellTextBody);
			currentNote.setText(resourceNote);
			currentNote.setGravity(Gravity.CENTER_VERTICAL);			
			
			currentNote.setId(countNote++);
			currentNote.setSingleLine(true);
			currentNote.setEllipsize(TextUtils.TruncateAt.END);
			currentNote.setPadding(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding_no_shadow),
									getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding_no_shadow),
									getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding_no_shadow),
									getApplicationContext().getResources().getDimensionPixelSize(R.dimen.calendar_resource_padding_no_shadow));

			// Repeated after the style and text are applied to the cells, so the state's opacity
			// and note colour are the last ones set.
			if (enabled > 0)
			{
				setRowState(true, currentEntry, currentNote);
			}
			else
			{
				setRowState(false, currentEntry, currentNote);
			}
			
			// Add the rows to the row and table layout
			tableRow.addView(currentCheck, paramsWrap);
			tableRow.addView(currentEntry, paramsExpand);
			tableRow.addView(currentNote, paramsExpand);
			if (cellSize > 100)
				tableRow.setMinimumWidth(cellSize);
			
			resourceTable.addView(tableRow, tblParams);
			
			elementRes++;
			
			tableRow.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.itemSelectableBackground));
			tableRow.setClickable(true);
			
			// The cells are made non-clickable so that a tap anywhere on the row reaches the row
			// listener below.
			currentEntry.setClickable(false);
			currentNote.setClickable(false);
			
			tableRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {					
					Intent i;
					
					// Same type test as above: type 0 opens the resource editor and any other type
					// the separator editor. Each gets the row id, so it opens in edit mode.
					if (0 == resourceEntry.getValues().getAsInteger(getString(R.string.db_column_resource_type)))
						i = new Intent(ResourcesListAct.this, ResourceEditAct.class).putExtra("", resourceEntry.getId());
					else
						i = new Intent(ResourcesListAct.this, ResourceSeparatorAct.class).putExtra("", resourceEntry.getId());
					activity.startActivityForResult( i, getResources().getInteger(R.integer.requestCode_refreshTasks));
				}
			});
		}
		
		resourceTable.refreshDrawableState();
	}
	
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Overloaded life cycle methods
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) 
	{
        super.onActivityResult(requestCode, resultCode, intent);
        // ResourceSeparatorAct returns RESULT_OK after saving or deleting and RESULT_CANCELED from
        // its back button, so a cancelled edit does not rebuild the table.
        if (resultCode != Activity.RESULT_OK) 
        	return;
        refreshTable();
    }
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Rebuilt because the row width is derived from the current screen width.
		refreshTable();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		// remove the title bar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
    	setContentView(R.layout.budget_main);
    	
    	resourceTable = (TableLayout) findViewById(R.id.category_tbl);
        // Shared helper for every query on this screen; closed in onDestroy.
        dbHelper = new DatabaseHelper(getApplicationContext());
        
        adHelper = new SlideAnimator();
        adHelper.setupToggle(activity);
	}
		
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		dbHelper.close();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		// Back finishes with RESULT_OK, the same result the done button reports.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			setResult(RESULT_OK);
        	finish();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Rebuilds on every start, so changes made elsewhere show when the screen returns.
		refreshTable();
	}
}
