/*
 * Edits one separator entry, or creates a new one when the launching intent carries no id and the
 * -1 default is used. onCreate reads that id, opens a DatabaseHelper and wires the done and back
 * buttons. onStart fills the three edit boxes from the stored entry, but only the first time it
 * runs. The done button goes through saveResource, which checks the name and then either updates
 * the existing row or inserts a new row marked as an active separator; it then closes the database
 * and finishes with RESULT_OK. The back button finishes with RESULT_CANCELED and writes nothing.
 */
package gmin.app.reservations.pht.free;

import app.ui.DatabaseHelper;
import app.ui.EntryQuery;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * An activity to modify a separator
 */
public class ResourceSeparatorAct extends Activity 
{	
	/**
	 * Reference to this activity, used by the anonymous callbacks and listeners, where this would
	 * mean the inner object.
	 */
	Activity activity = this;
	/**
	 * Id of the entry being edited. A value of -1 means a new entry: loadResource then does
	 * nothing and saveResource inserts instead of updating.
	 */
	private long resourceId = -1;
	/**
	 * Guards onStart so the stored values are copied into the edit boxes once per instance.
	 */
	private boolean resourceLoaded = false;
	private SlideAnimator adHelper;
	DatabaseHelper dbHelper;
	
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Confirmation dialog handling
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	Handler.Callback confirmCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			// Deletes only when the OK button was pressed and the entry already exists; any other
			// message leaves the screen open.
			if (msg.arg1 == R.id.dialogOKbtn && resourceId != -1) 
			{
				EntryQuery.deleteResource(resourceId, activity, dbHelper);
				setResult(RESULT_OK);
				finish();
			}
			return false;
		}
	};
	
	/**
	 * Builds one ContentValues from the three edit boxes and writes it. If the name is missing it
	 * returns false without touching the database, so the caller keeps the screen open.
	 */
	private boolean saveResource()
	{		
		ContentValues newValues = new ContentValues();
		
		// - - - - - - - read data from the edit boxes - - - - - - - - 
		String name = ((EditText) findViewById(R.id.separatorNameEdd)).getText().toString();
		if (name != null && !name.isEmpty())
		{
			newValues.put(getApplicationContext().getResources().getString(R.string.db_column_resource_name), 
					name.trim());
		}
		else
		{
			ThemeUtils.showMessage(activity, getString(R.string.invResourceName));
			return false;
		}
		
		String notes = ((EditText) findViewById(R.id.separatorNoteEdd)).getText().toString();
		if (notes == null)
			notes = "";
		newValues.put(getApplicationContext().getResources().getString(R.string.db_column_resource_desc), 
					notes.trim());
		
		// store the number of sessions
		String sessions = ((EditText) findViewById(R.id.separatorRepEdd)).getText().toString();
		if (sessions == null)
			sessions = "1";
		// A sessions value that is not an integer, such as "3a", throws here and the column is
		// simply left out. An update then keeps the stored count, and an insert stores none.
		try
		{
			newValues.put(getString(R.string.db_column_resource_sessions), Integer.parseInt(sessions));
		}
		catch(Exception e) { }
				
		// An existing id updates only the columns gathered above, so the stored type and active
		// flag are kept.
		if (resourceId != -1)
		{
			EntryQuery.updateResource(resourceId, newValues, activity, dbHelper);
		}
		else
		{
			// a new entry is stored as an active separator
			newValues.put(getApplicationContext().getResources().getString(R.string.db_column_resource_type), 1);
			newValues.put(getApplicationContext().getResources().getString(R.string.db_column_is_active), 1);
			
			EntryQuery.insertResource(newValues, activity, dbHelper);
		}
		return true;
	}
	
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Loading
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	private void loadResource()
	{
		// A new entry has nothing to load, so the boxes keep their layout defaults; a missing or
		// empty stored row below has the same effect.
		if (resourceId == -1)
			return;
		ContentValues resValues = EntryQuery.getResource(resourceId, activity, dbHelper);
		if (resValues == null || resValues.size() == 0)
			return;
		
		((EditText) findViewById(R.id.separatorNameEdd)).setText(resValues.getAsString(getString(R.string.db_column_resource_name)));
		((EditText) findViewById(R.id.separatorNoteEdd)).setText(resValues.getAsString(getString(R.string.db_column_resource_desc)));
		((EditText) findViewById(R.id.separatorRepEdd)).setText(resValues.getAsString(getString(R.string.db_column_resource_sessions)));
	}
	
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Overriding Life cycle methods
	 * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// set the theme
		ThemeUtils.applyTheme(activity);
	
		// remove the title bar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.separator_details);

        Intent i = getIntent();
		// A missing extra yields -1, which puts the screen in create mode.
		resourceId = i.getLongExtra("", -1); //-1 is default value		
		
        dbHelper = new DatabaseHelper(getApplicationContext());
        
        // add listener for the done button
     	findViewById(R.id.dialogOKbtn).setOnClickListener(new View.OnClickListener() 
		{            
     		public void onClick(View v)
     		{
     			// save in DB; a refused name keeps the screen open
     			if (!saveResource()) return;
     			// close DB 
     			dbHelper.close();                      
       			Intent i = new Intent();        				
   				setResult(RESULT_OK, i);            		
   				finish();
     		}     
		});
     	
     	// add an empty listener for the Invisible dialog to catch any input
     	findViewById(R.id.separator_details_dlg).setOnClickListener(new View.OnClickListener()
     	{
			
			@Override
			public void onClick(View v) {
			}
     	});
     	
     	// add a listener for cancel button 
     	findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() 
		{
     		
			public void onClick(View v)
			{
				Intent i = new Intent();
				setResult(RESULT_CANCELED, i);            		
   				finish();
			}
		});	     
        
        adHelper = new SlideAnimator();
        adHelper.setupToggle(activity);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// loaded once, so a return to the screen keeps what was typed
		if (!resourceLoaded) {
			resourceLoaded = true;
			loadResource();
		}
	}    
    
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes the helper opened in onCreate; the done button may already have closed it before
		// finish.
		dbHelper.close();
	}
}
