/*
 * Lists the records of one of three detail stores, chosen by mode 0, 1 or 2, as tappable text rows
 * filtered by the search box. onCreate reads the "ppm" and "m" extras and wires the search box,
 * add button and mode popup; every refresh goes through refreshList, which picks the populate
 * method for the current mode, and each populate method rebuilds resultsContainer from scratch. A
 * tap on a row either returns its id to the caller (pick mode) or opens AddEditFMVActivity with
 * request code 21043. Returning from the editor, resuming, starting, a text change or a mode
 * change all rebuild the list.
 */
package gmin.app.reservations.pht.free;

import display.DisplayUtils;

import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.FoodDetailStore;
import app.ui.MedicationDetailStore;
import app.ui.OptionsPopup;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;
import app.ui.VaccinationDetailStore;

import widgets.CustomerTextView;

import android.app.Activity;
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
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class FMVListActivity extends Activity{

	/**
	 * Selects which store is listed: 0, 1 or 2. onCreate replaces the initial -1 before any
	 * refresh, and refreshList draws nothing for other values.
	 */
	private int mode = -1;
	
	/**
	 * Same object as this, kept as an Activity reference for theme, display and intent calls made
	 * from inside anonymous listeners.
	 */
	Activity hostActivity = this;
		
	/**
	 * Opened in onCreate and closed in onDestroy; every populate method reads its store through
	 * it.
	 */
	private DatabaseHelper database = null;
	private Handler handler = null;
	LinearLayout resultsContainer;
	AutoCompleteTextView searchBox = null;
	/**
	 * Set only from the "ppm" extra; when true, row taps finish the activity with a result instead
	 * of opening the editor.
	 */
	private boolean pickMode = false;
	private SlideAnimator helper;
	
	// row last opened for editing
	private CustomerTextView lastClickedView = null;	
	
	// handles the mode picked in the OptionsPopup
	final Handler.Callback modeCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {

			// msg.arg1 carries the view id chosen in the popup; each known id sets the mode and
			// the filter label text.
			switch (msg.arg1)
		  {
		  
		  case R.id.toExp:
		  {
		    mode = 0;
		    
		    TextView ttxview = (TextView) findViewById(R.id.bfilter);
		    ttxview.setText(getString(R.string.scrubFormString));
			
		  }
		  break;
		  
		  case R.id.toBin:
		  {
			  mode = 1;
			  
			    TextView ttxview = (TextView) findViewById(R.id.bfilter);
			    ttxview.setText(getString(R.string.stainFormString));
		  }
		  break;
		  
		  case R.id.toDec:
		  {
			  mode = 2;
			  
			    TextView ttxview = (TextView) findViewById(R.id.bfilter);
			    ttxview.setText(getString(R.string.reagentFormString));
		  }
		  break;
		  
		  // Unknown ids leave mode and label unchanged, but the list is still rebuilt below.
		  default:
		  {
		  }
		  break;
		  }
			
			// Rebuilds the list for the new mode using the trimmed search text.
			refreshList(searchBox.getText().toString().trim());
			
			return true;
		}
	};

	/**
	 * Rebuilds the rows for mode 0 from FoodDetailStore, keeping rows whose description or type
	 * field contains the search text, case-insensitively.
	 */
	private void populateList0(String patternString)
	{
		this.resultsContainer.removeAllViews();
		
		int titlColr = ThemeUtils.resolveColor(hostActivity, R.attr.reservhat_c_feedbk_txt);
		// Usable row width: the screen width minus one side margin on each side.
		int screenWidth = DisplayUtils.getScreenWidth(hostActivity)-2*getResources().getDimensionPixelSize(R.dimen.list_side_margin);
		
		// The regex becomes ".*" + quoted lowercase text + ".*", so it matches any label
		// containing the text literally; for "ab" it is ".*\Qab\E.*". With empty text the quoted
		// part adds nothing, so every row matches.
		String startpattr = ".*";
		if (patternString != "")
			startpattr += Pattern.quote(patternString.toLowerCase())+".*";
		
			int itcnt=0;
			
			Iterator<EntryRow> it = FoodDetailStore.getAll(this.hostActivity, database).iterator();

	        while (it.hasNext())
			  {
				EntryRow st = it.next();
				
				
		    	// A row is skipped only when neither field matches; both fields are lowercased
		    	// first, and the pattern is lowercased too.
		    	if (
		    		!st.getValues().getAsString(getString(R.string.sfDesc)).toLowerCase().matches(startpattr) && 
		    		!st.getValues().getAsString(getString(R.string.sfType)).toLowerCase().matches(startpattr))
		    		continue;
					
				// The label is the description plus " / type" and " / servings" for non-empty
				// parts, e.g. "Oats", "" and "2" give "Oats / 2".
				String vtext = st.getValues().getAsString(getString(R.string.sfDesc));
				if (!st.getValues().getAsString(getString(R.string.sfType)).isEmpty())
					vtext += " / "+st.getValues().getAsString(getString(R.string.sfType));
				if (!st.getValues().getAsString(getString(R.string.sfServings)).isEmpty())
					vtext += " / "+st.getValues().getAsString(getString(R.string.sfServings));
				
	    		CustomerTextView oneLine = new CustomerTextView(getApplicationContext(), st.getId());
	    		ThemeUtils.applyTextStyle(this.hostActivity, oneLine, R.style.o_ebutton_text);
	    		oneLine.setTextColor(titlColr);
	    		oneLine.setSingleLine(true);
	    		oneLine.setText(vtext);
	    		highlightMatches(oneLine);
	    		// Numbers only the rows actually shown, in display order: cu_0, cu_1 and so on.
	    		oneLine.setContentDescription("cu_"+(itcnt++));
	    		oneLine.setBackgroundResource(ThemeUtils.resolveDrawable(this.hostActivity, R.attr.selectableItemBackground));
	    		// This list uses twice the vertical gap above and below each row; the other two
	    		// lists use a single gap.
	    		oneLine.setPadding(	this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_horizontally),
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_vertically)*2, 
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_horizontally),
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_vertically)*2 );
	    		
				final long rowId = st.getId();
				final Activity mactivity = this.hostActivity;
				final FMVListActivity callActivity = this;
				
				oneLine.setOnClickListener(new OnClickListener() {
		
							@Override
							public void onClick(View v) {
								// In pick mode the row id goes back under "pid" with RESULT_OK and
								// the activity closes, so the editor branch below never runs.
								if (callActivity.pickMode == true)
								{
									Intent resultIntent = new Intent();
									resultIntent.putExtra("pid", rowId);
									setResult(RESULT_OK, resultIntent);
									finish();
									return;
								}
							
								// Recorded before the editor starts so the tapped row is known
								// when control comes back.
								callActivity.lastClickedView = (CustomerTextView)v;
								
								Intent showIntent = new Intent(mactivity, AddEditFMVActivity.class);
								showIntent.putExtra("id", rowId);
								showIntent.putExtra("md", AddEditFMVActivity.TYPE_FIRST);
								// The editor gets the row id under "id" and the record kind under
								// "md"; onActivityResult reloads the list whatever code comes
								// back.
								startActivityForResult(showIntent, 21043);
								
							}
						});
						
				
					// The minimum width is applied only when the computed width exceeds 100 px, so
					// very narrow results leave the row at its natural width.
					if (screenWidth > 100)
						oneLine.setMinimumWidth(screenWidth);
			
				this.resultsContainer.addView(oneLine);	
				}

			this.resultsContainer.invalidate();			

}
  
	/**
	 * Dispatches to the populate method for the current mode; for any mode outside 0 to 2 the
	 * container is left as it is.
	 */
	private void refreshList(String patternString)
	{
		if (mode == 0)
	          populateList0(patternString);
		else if (mode == 1)
	          populateList1(patternString);
		else if (mode == 2)
	          populateList2(patternString);
		
	}
	
	/**
	 * Same flow as populateList0 for mode 1, reading MedicationDetailStore and building labels
	 * from description, domain and dose.
	 */
	private void populateList1(String patternString)
	{
		this.resultsContainer.removeAllViews();
		
		int titlColr = ThemeUtils.resolveColor(hostActivity, R.attr.reservhat_c_feedbk_txt);
		int screenWidth = DisplayUtils.getScreenWidth(hostActivity)-2*getResources().getDimensionPixelSize(R.dimen.list_side_margin);
								
		String startpattr = ".*";
		if (patternString != "")
			startpattr += Pattern.quote(patternString.toLowerCase())+".*";
		
			int itcnt=0;

			Iterator<EntryRow> it = MedicationDetailStore.getAll(this.hostActivity, database).iterator();

	        while (it.hasNext())
			  {
				EntryRow st = it.next();
				
							
		    	// Keeps a row when its description or its domain contains the search text.
		    	if (
		    		!st.getValues().getAsString(getString(R.string.mfDesc)).toLowerCase().matches(startpattr) && 
		    		!st.getValues().getAsString(getString(R.string.mfDomain)).toLowerCase().matches(startpattr))
		    		continue;
			    	
				String vtext = st.getValues().getAsString(getString(R.string.mfDesc));
				if (!st.getValues().getAsString(getString(R.string.mfDomain)).isEmpty())
					vtext += " / "+st.getValues().getAsString(getString(R.string.mfDomain));
				if (!st.getValues().getAsString(getString(R.string.mfDose)).isEmpty())
					vtext += " / "+st.getValues().getAsString(getString(R.string.mfDose));

				CustomerTextView oneLine = new CustomerTextView(getApplicationContext(), st.getId());
	    		ThemeUtils.applyTextStyle(this.hostActivity, oneLine, R.style.o_ebutton_text);
	    		oneLine.setTextColor(titlColr);
	    		oneLine.setSingleLine(true);
	    		oneLine.setText(vtext);

	    		highlightMatches(oneLine);
	    		oneLine.setContentDescription("cu_"+(itcnt++));
	    		oneLine.setBackgroundResource(ThemeUtils.resolveDrawable(this.hostActivity, R.attr.selectableItemBackground));
	    		oneLine.setPadding(	this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_horizontally),
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_vertically), 
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_horizontally),
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_vertically) );
	    		
					final long rowId = st.getId();
					final Activity mactivity = this.hostActivity;
					final FMVListActivity callActivity = this;
					
					oneLine.setOnClickListener(new OnClickListener() {
			
								@Override
								public void onClick(View v) {
									if (callActivity.pickMode == true)
									{
										Intent resultIntent = new Intent();
										resultIntent.putExtra("pid", rowId);
										setResult(RESULT_OK, resultIntent);
										finish();
										return;
									}

								
									callActivity.lastClickedView = (CustomerTextView)v;
									
									Intent showIntent = new Intent(mactivity, AddEditFMVActivity.class);
									showIntent.putExtra("id", rowId);
									showIntent.putExtra("md", AddEditFMVActivity.TYPE_SECOND);
									startActivityForResult(showIntent, 21043);
									
								}
							});

					if (screenWidth > 100)
						oneLine.setMinimumWidth(screenWidth);
			
				this.resultsContainer.addView(oneLine);	
				}

			this.resultsContainer.invalidate();				
		
	}
	
	/**
	 * Same flow for mode 2, reading VaccinationDetailStore and building labels from description,
	 * domain and contents.
	 */
	private void populateList2(String patternString)
	{
		this.resultsContainer.removeAllViews();
		
		int titlColr = ThemeUtils.resolveColor(hostActivity, R.attr.reservhat_c_feedbk_txt);
		int screenWidth = DisplayUtils.getScreenWidth(hostActivity)-2*getResources().getDimensionPixelSize(R.dimen.list_side_margin);
								
		String startpattr = ".*";
		if (patternString != "")
			startpattr += Pattern.quote(patternString.toLowerCase())+".*";
		
			int itcnt=0;
			
			Iterator<EntryRow> it = VaccinationDetailStore.getAll(this.hostActivity, database).iterator();

	        while (it.hasNext())
			  {
				EntryRow st = it.next();
				
								
		    	if (
		    		!st.getValues().getAsString(getString(R.string.vfDesc)).toLowerCase().matches(startpattr) && 
		    		!st.getValues().getAsString(getString(R.string.vfDomain)).toLowerCase().matches(startpattr))
		    		continue;
			    	
				String vtext = st.getValues().getAsString(getString(R.string.vfDesc));
				if (!st.getValues().getAsString(getString(R.string.vfDomain)).isEmpty())
					vtext += " / "+st.getValues().getAsString(getString(R.string.vfDomain));
				if (!st.getValues().getAsString(getString(R.string.vfContents)).isEmpty())
					vtext += " / "+st.getValues().getAsString(getString(R.string.vfContents));

				CustomerTextView oneLine = new CustomerTextView(getApplicationContext(), st.getId());
	    		ThemeUtils.applyTextStyle(this.hostActivity, oneLine, R.style.o_ebutton_text);
	    		oneLine.setTextColor(titlColr);
	    		oneLine.setSingleLine(true);
	    		oneLine.setText(vtext);
	    		highlightMatches(oneLine);
	    		oneLine.setContentDescription("cu_"+(itcnt++));
	    		oneLine.setBackgroundResource(ThemeUtils.resolveDrawable(this.hostActivity, R.attr.selectableItemBackground));
	    		oneLine.setPadding(	this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_horizontally),
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_vertically), 
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_horizontally),
	    					this.hostActivity.getResources().getDimensionPixelSize(R.dimen.default_gap_vertically) );
	    		
					final long rowId = st.getId();
					final Activity mactivity = this.hostActivity;
					final FMVListActivity callActivity = this;
					
					oneLine.setOnClickListener(new OnClickListener() {
			
								@Override
								public void onClick(View v) {
									if (callActivity.pickMode == true)
									{
										Intent resultIntent = new Intent();
										resultIntent.putExtra("pid", rowId);
										setResult(RESULT_OK, resultIntent);
										finish();
										return;
									}

								
									callActivity.lastClickedView = (CustomerTextView)v;
									
									Intent showIntent = new Intent(mactivity, AddEditFMVActivity.class);
									showIntent.putExtra("id", rowId);
									showIntent.putExtra("md", AddEditFMVActivity.TYPE_THIRD);
									startActivityForResult(showIntent, 21043);
									
								}
							});

					if (screenWidth > 100)
						oneLine.setMinimumWidth(screenWidth);
			
				this.resultsContainer.addView(oneLine);	
				}

			this.resultsContainer.invalidate();				
		
	}
	
	// colours every occurrence of the search text in the row's label
	private void highlightMatches(TextView tview)
	{
		// Built from the label before any checks, so an early return leaves the label uncoloured.
		Spannable spannable = new SpannableString(tview.getText());
		
		// Uses the untrimmed box text, so leading or trailing spaces are part of what is searched
		// for, while the list filter trims them.
		String patternString = searchBox.getText().toString();
		
		if (patternString == null || patternString.isEmpty())
			return;
		
		int HIGHLIGHT = ThemeUtils.resolveColor(hostActivity, R.attr.reservhat_c_search_highlight);
		// Texts shorter than two characters after trimming are not highlighted at all.
		if (patternString.trim().length() < 2)
			return;
		
		ArrayList<Integer> idxList = new ArrayList<Integer>();
		String sbjct="";
		int idxptr = 0;
		int listkey = 0;
		idxList.clear();
		 
		// Scans the lowercased label for each occurrence of the lowercased text until indexOf
		// reports none, which jumps the pointer to the end.
		while(idxptr < tview.getText().length())
		{
			 sbjct = tview.getText().toString().toLowerCase();
                  
			 idxptr = sbjct.indexOf(patternString.toLowerCase(), idxptr);
			 if (idxptr >= 0)
			 {
				idxList.add(listkey++, new Integer(idxptr));
				spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT), idxptr, idxptr + patternString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Advances by one character, not by the match length, so overlapping matches are
				// coloured too: "aa" in "aaa" matches at 0 and 1.
				idxptr++;
			 }
			 else
				 idxptr=tview.getText().length();
			 
		}

		
		// Replaces the label with the spanned copy so the coloured spans show.
		tview.setText(spannable);

 	}
	
	
	/**
	 * Reloads every record regardless of request or result code; Android then calls onResume,
	 * which filters again by the current search text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshList("");
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
            
		AutoCompleteTextView test = (AutoCompleteTextView)findViewById(R.id.searcher);
		if (test != null && test.getEditableText().toString() != null)
	    		refreshList(test.getEditableText().toString().trim());
		else
			refreshList("");

	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is applied before the layout is inflated so the views pick it up.
		ThemeUtils.applyTheme(hostActivity);		
        
        // Must come before setContentView; Android rejects window feature requests once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		setContentView(R.layout.activity_food_med_listactivity);
		findViewById(R.id.searchball).setVisibility(View.GONE);
		
		
		if (getIntent() != null)
		{
			if (getIntent().hasExtra("ppm")) // in pick mode?
			{
				// a tap on a row returns its PID value
				pickMode = getIntent().getBooleanExtra("ppm", false);
				// The mode switch button is hidden in pick mode, and its listener is never
				// attached below.
				findViewById(R.id.bRight).setVisibility(View.GONE);
			}
		}
		
		// Defaults to mode 0 unless the "m" extra supplies another value.
		mode = 0;
		
		if (getIntent() != null)
		{
			if (getIntent().hasExtra("m"))
				mode = getIntent().getIntExtra("m", 0);
		}
		
		database = new DatabaseHelper(getApplicationContext());
		handler = new Handler();		 
	
		// The filter label shows the current mode; a mode outside 0 to 2 leaves the layout's
		// default text.
		if (mode == 0)
			  {
			  ((TextView) findViewById(R.id.bfilter)).setText(getResources().getString(R.string.scrubFormString));  
			  }
			  else
			  if (mode==1)	  
			  {
			  ((TextView) findViewById(R.id.bfilter)).setText(getResources().getString(R.string.stainFormString));  
			  }
			  else
			  if (mode==2)
			  {
			  ((TextView) findViewById(R.id.bfilter)).setText(getResources().getString(R.string.reagentFormString));	  
			  }
			
		
		resultsContainer = (LinearLayout) findViewById(R.id.swabd_options_container);
		searchBox = (AutoCompleteTextView) findViewById(R.id.searcher);
		searchBox.setHint(getString(R.string.fmvHintAdd));
		searchBox.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Refreshes on every keystroke with the raw, untrimmed text.
				refreshList(""+s);
				
			}
			
		});
		
		// Opens the editor for the current mode's record kind with no "id" extra, unlike a row
		// tap, and with the same request code.
		findViewById(R.id.bAddNewThing).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mode == 0)
				{					
					Intent showIntent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
					showIntent.putExtra("md", AddEditFMVActivity.TYPE_FIRST);
					startActivityForResult(showIntent, 21043);		
				}
				else if (mode == 1)
				{
					Intent showIntent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
					showIntent.putExtra("md", AddEditFMVActivity.TYPE_SECOND);
					startActivityForResult(showIntent, 21043);							
				}
				else if (mode == 2)
				{
					Intent showIntent = new Intent(getApplicationContext(), AddEditFMVActivity.class);
					showIntent.putExtra("md", AddEditFMVActivity.TYPE_THIRD);
					startActivityForResult(showIntent, 21043);										
				}
			}
		});

		if (!pickMode)
		findViewById(R.id.bRight).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Posting defers showing the popup until the click handling has returned.
				handler.post(new Runnable () {
		        	@Override
		        	public void run()
		        	{
		           		OptionsPopup op = new OptionsPopup();
		        		op.showPopup(hostActivity, modeCallback);
		        	}
           		});
			}
		});

    	helper = new SlideAnimator();
    	helper.setupToggle(hostActivity);
		
	}
		
	/**
	 * Shows the mode popup instead of a menu; returning false keeps the options menu from being
	 * displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OptionsPopup op = new OptionsPopup();
		op.showPopup(hostActivity, modeCallback);
		// don't show the main menu
		return false;
	}
	
	@Override
	protected void onDestroy() {
	    
		super.onDestroy();
	    
	    // Closes the helper opened in onCreate; no list refresh may run after this.
	    database.close();
	}

    /**
     * Rebuilds the list with the trimmed search text, which overrides the unfiltered list drawn by
     * onStart or onActivityResult just before.
     */
    @Override
    protected void onResume() {
    	super.onResume();
	  
	    
	    AutoCompleteTextView test = (AutoCompleteTextView)findViewById(R.id.searcher);
	    if (test != null && test.getEditableText().toString() != null)
    		refreshList(test.getEditableText().toString().trim());
	    else
    		refreshList("");
    }
      
    /**
     * Draws the full, unfiltered list; onResume follows at once and applies the search text.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	refreshList("");
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
}
