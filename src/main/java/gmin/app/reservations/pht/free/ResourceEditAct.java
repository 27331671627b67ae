/*
 * Edits one stored entry (its name, a value text, an importance number and a frame and text
 * colour) plus a table of named price rows that belong to it, and saves everything through
 * EntryQuery and ItemQuery. onCreate reads the entry id from the "sid" extra (-1 means a new
 * entry), wires the buttons and builds the shared row layout params; onStart then fills the fields
 * once and calls reloadRows to build the table from the database. The popups report back through
 * Handler.Callback fields, with arg1 holding the chosen button id and obj holding a picked entry
 * id. Rows carry their database id in CellEditText or CellImageView, so save can tell inserts from
 * updates and delete can find the row to remove. The selected colours and row id live in fields
 * shared by the callbacks, onActivityResult and save.
 */
package gmin.app.reservations.pht.free;

import app.ui.ButtonListPopup;
import app.ui.CheckBoxDialog;
import app.ui.DatabaseHelper;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.ItemQuery;
import app.ui.ReminderScheduler;
import app.ui.SettingsDatabase;
import app.ui.SlideAnimator;
import app.ui.TemplatePicker;
import app.ui.ThemeUtils;
import sync.WidgetUpdater;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.ColorPickerActCL;

import java.util.ArrayList;

public class ResourceEditAct extends Activity {

    /**
     * Kept so the anonymous callbacks and inner classes can pass the activity as a Context without
     * writing ResourceEditAct.this.
     */
    Activity activity=this;
  
    /**
     * Opened in onCreate and closed in onDestroy, and also closed before finish() on save and
     * cancel.
     */
    DatabaseHelper database;
    /**
     * Currency text shown after each price; onCreate builds it with a leading space, so the label
     * sits apart from the number.
     */
    private String unitLabel="";
    /**
     * Id of the entry being edited, or -1 for a new one; save replaces -1 with the id the insert
     * returns.
     */
    long resourceId;

    EditText nameField, valueField;
    TextView titleView;

    /**
     * Id of the row whose delete icon was clicked last, written by the icon's click listener in
     * reloadRows and read by removeRowCallback once the dialog is confirmed.
     */
    private long selectedRowId=-1L;

    /**
     * Created in onCreate and shared by addRow and reloadRows, so they must not be used before
     * onCreate has run.
     */
    TableRow.LayoutParams cellParams=null, wideCellParams=null;
    /**
     * Request code for the colour picker; onActivityResult only takes a colour back when it sees
     * this code.
     */
    private final int colorRequestCode=7092;

   /**
    * -1 means no frame colour or no text colour; passed to setTextColor as an int, -1 draws opaque
    * white.
    */
   private int selectedColor=-1, selectedTextColor=-1;



    /**
     * Name and frame colour as first loaded in onStart; save compares against them to decide
     * whether to schedule a reminder. Both stay null for a new entry.
     */
    private String originalName=null;
    /**
     * Set on the first onStart so that later starts keep what the user typed.
     */
    private boolean fieldsLoaded=false;
    private Integer originalType=null;


    /**
     * Receives the entry picked in TemplatePicker and copies that entry's value text into the
     * value field, which R.id.editText also names.
     */
    Handler.Callback nameLookupCallback= new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            // A missing id or -1 means the picker closed without a choice.
            if (message.obj==null) return false;
            long result=(Long) message.obj;
            if (result==-1L) return false;
            ContentValues values= EntryQuery.getEntry(result,activity,database);
            ((EditText) findViewById(R.id.editText)).setText(""+values.getAsString(getString(R.string.consumables)));
            return true;
        }
    };


    /**
     * Copies the price rows of the picked entry onto this entry. It reuses the existing row ids in
     * order, then inserts or deletes to match the count.
     */
    Handler.Callback saveItemsCallback= new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message.obj==null) return false;
            long newId=(Long)message.obj;
            if (newId==-1L) return false;

            // The current rows of this entry, so their ids can be reused for the first copied
            // rows.
            ArrayList<EntryRow> oldList= ItemQuery.getItems(resourceId,activity,database);
            if (oldList==null) {oldList=new ArrayList<>();}
            int i;
            ArrayList<EntryRow> list= ItemQuery.getItems(newId,activity,database);
            // An empty source clears this entry's rows; the table is emptied here by hand, because
            // reloadRows returns early and leaves the views in place when there are no rows.
            if (list==null||list.size()==0) {

                  // delete all
               ItemQuery.deleteItemsOf(resourceId,activity,database);
               TableLayout tbl=(TableLayout) activity.findViewById(R.id.preisliste);
               tbl.removeAllViews();

               reloadRows();
               return true;
            }
            // Pairwise update: old row i takes the values of source row i with its owner changed
            // to this entry. For 3 old rows and 2 source rows, rows 0 and 1 are updated and the
            // loop breaks with i=1.
            for (i=0; i<oldList.size();i++)
            {
               ContentValues nv=list.get(i).getValues();
               nv.put(getString(R.string.modelentryid),resourceId);
               long cid=oldList.get(i).getId();
              ItemQuery.updateItem(cid, nv, activity, database);
                // Stops after the last source row, so list.get(i) never runs past the source list
                // when there are more old rows.
                if (i>=list.size()-1) break;
            }
            // More source rows than old ones: the loop ran to the end without breaking, so i
            // equals the old count. For 2 old and 4 source rows, source rows 2 and 3 are inserted.
            if (oldList.size()<list.size())
            {
                for (int idb=i;idb<list.size();idb++)
                {
                    ContentValues nv=list.get(idb).getValues();
                    nv.put(getString(R.string.modelentryid),resourceId);
                    ItemQuery.insertItem(nv, activity, database);

                }
            }
             else
            {
                // More or as many old rows: i is the last updated index, so old rows from i+1 on
                // have no partner and are deleted. In the 3-to-2 example, old row 2 is deleted.
                for (int idb=i+1;idb<oldList.size();idb++)
                {
                    long cid=oldList.get(idb).getId();
                    ItemQuery.deleteItem(cid,activity,database);
                }
            }
            // The table is rebuilt from the database, so its views pick up the new row ids.
            reloadRows();
            return true;
        }
    };

    /**
     * Handles the "more" menu: one choice adds an empty row, another picks an entry whose rows are
     * copied through saveItemsCallback.
     */
    Handler.Callback actionCallback= new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            if (message.arg1==R.id.takPlus) addRow();
            if (message.arg1==R.id.tactemplate) TemplatePicker.show(activity,findViewById(R.id.buttonMore),database, saveItemsCallback);

            return true;
        }
    };

    /**
     * Handles the colour menu: open the picker, clear the frame, copy colours from another entry,
     * or toggle the text colour.
     */
    Handler.Callback colorCallback= new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            if (message.arg1==R.id.tcolpick)
            {
                // The theme index goes along as "thx"; the picked colour comes back in
                // onActivityResult under "cb".
                Intent i=new Intent(activity, ColorPickerActCL.class);
                i.putExtra("thx", ThemeUtils.getThemeIndex(activity));
                startActivityForResult(i,colorRequestCode);
            }
            // Clearing sets both colours to -1 and shows the no-frame drawable, as onStart does
            // for a new entry.
            if (message.arg1==R.id.tclearframe) {selectedColor=-1;selectedTextColor=-1;findViewById(R.id.buttonColor).setBackgroundResource(R.drawable.noframe);
                ((TextView) findViewById(R.id.buttonColor)).setTextColor(selectedTextColor);
            }
            if (message.arg1==R.id.totherframe)
            {
                // The picked entry's colours replace both current colours; nothing is copied if
                // the id is missing or -1 or the entry has no values.
                TemplatePicker.show(activity, findViewById(R.id.buttonColor), database, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {

                        long result;

                        if (message.obj == null) return false;
                        result = (Long) message.obj;
                        if (result == -1L) return false;
                        if (database == null) return false;
                        ContentValues values = EntryQuery.getEntry(result, activity, database);
                        if (values == null || values.size() == 0) return false;
                        selectedColor=values.getAsInteger(getString(R.string.crcolor));
                        selectedTextColor=values.getAsInteger(getString(R.string.crtxcolor));

                        // With no frame colour the text colour is also reset to -1, the same rule
                        // onStart applies.
                        if (selectedColor== -1)
                        {
                            findViewById(R.id.buttonColor).setBackgroundResource(R.drawable.noframe);
                            selectedTextColor=-1;

                        }
                        else findViewById(R.id.buttonColor).setBackgroundColor(selectedColor);
                        ((TextView) findViewById(R.id.buttonColor)).setTextColor(selectedTextColor);

                        return false;

                    }
                });


            }
            // Toggles the text colour: from -1 to black, and from any other value back to -1.
            if (message.arg1==R.id.tchttxtclick)
            {   if (selectedTextColor==-1) selectedTextColor=Color.BLACK;
                else selectedTextColor=-1;
                ((TextView) findViewById(R.id.buttonColor)).setTextColor(selectedTextColor);
            }

            return true;
        }
    };


    /**
     * Runs after the delete dialog on the delete button. Only the OK button of an existing entry
     * deletes it, refreshes the widgets and closes with RESULT_OK.
     */
    Handler.Callback deleteCallback= new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1==R.id.ok_button) {
                if (resourceId!=-1L)
                {
                    EntryQuery.deleteEntry(resourceId,activity,database);
                    new WidgetUpdater().update(getApplicationContext(),database);
                    setResult(RESULT_OK);
                    finish();
                }
            }

            return false;

        }
    };

    /**
     * Runs after the confirm dialog on a row's delete icon: it deletes the row from the database
     * if it has an id, then removes its view.
     */
    Handler.Callback removeRowCallback= new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1!=R.id.ok_button) return false;

            // -1 is the id of a row added by addRow that is not stored yet, so there is nothing to
            // delete in the database.
            if (selectedRowId!=-1L)
            {
                                   // remove from db
                ItemQuery.deleteItem(selectedRowId,activity,database);

            }
            // remove from UI
            int i,j;
            // Scans the table rows for one whose CellEditText carries the selected id; only the
            // first match is removed, and the method returns right after removeViewAt so the loop
            // index never walks past a removed row.
            for (i=0;i<((TableLayout)activity.findViewById(R.id.preisliste)).getChildCount();i++)
            {
                if (!(((TableLayout)activity.findViewById(R.id.preisliste)).getChildAt(i) instanceof TableRow)) continue;
                TableRow row=(TableRow)((TableLayout)activity.findViewById(R.id.preisliste)).getChildAt(i);

                for (j=0;j<row.getChildCount();j++) {
                    if ((row.getChildAt(j) instanceof CellEditText))
                    {
                        if (selectedRowId==((CellEditText) row.getChildAt(j)).getRowId())
                        {
                            ((TableLayout)activity.findViewById(R.id.preisliste)).removeViewAt(i);
                            return false;
                        }

                    }
                }

            }
            return false;

        }
    };





    /**
     * Appends an empty, unsaved row that has the same five cells as reloadRows builds. Its cells
     * carry id -1, so save inserts it as a new row.
     */
    private void addRow()
    {

            CellEditText namefield=new CellEditText(activity,-1L,TYPE_NAME);
            namefield.setSingleLine();
            namefield.setMinEms(7);
            namefield.setGravity(Gravity.CENTER);

            CellEditText pricefield=new CellEditText(activity,-1L,TYPE_VALUE);
            pricefield.setSingleLine();
            pricefield.setMinEms(3);
            // Digits and a decimal point only; save turns any comma into a point before parsing.
            pricefield.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            pricefield.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            TextView cur=new TextView(activity);
            ThemeUtils.applyTextStyle(activity,cur,R.style.Text_ListItem);
            cur.setText(unitLabel);
            cur.setTextColor(ThemeUtils.resolveColor(activity,R.attr.colorButtonNormal));
            cur.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),1,activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),1);
            
            cur.setGravity(Gravity.CENTER);


        // Placeholder icon cell, disabled, carrying id -1.
        CellButton screenicon=new CellButton(activity,-1L,false);
        screenicon.setText(activity.getString(R.string.imgicon));
        screenicon.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),0,activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),0);
        screenicon.setEnabled(false);

            ImageView clr= new ImageView(activity);
        // The theme index decides which of two delete icons is shown; CellImageView uses the same
        // test.
        if (ThemeUtils.getThemeIndex(activity) < 5) clr.setImageResource(R.drawable.deleteiconflat);
        else clr.setImageResource(R.drawable.deleteiconflatlight);
            clr.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.compactBackground));
            clr.setClickable(true);
            clr.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)/2,activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)/2);

        TableRow row= new TableRow(activity);
            row.addView(namefield,cellParams);
            row.addView(pricefield,cellParams);
            row.addView(cur,cellParams);
            row.addView(screenicon,wideCellParams);
            row.addView(clr,wideCellParams);



        TableLayout tbl=(TableLayout) activity.findViewById(R.id.preisliste);
       tbl.addView(row);

    }


    /**
     * Shared by the save and cancel buttons. Save writes the entry first, so a new entry has an id
     * before its price rows are written with that owner id.
     */
    private void onButtonClick(View view)
    {

        if (view.getId() == R.id.buttonSave)
        {

            // save res
            ContentValues resvalues=new ContentValues();
            resvalues.put(getApplicationContext().getResources().getString(R.string.eitname),(nameField.getText().toString()).trim());
            resvalues.put(getApplicationContext().getResources().getString(R.string.consumables),(valueField.getText().toString()).trim());
            resvalues.put(getApplicationContext().getResources().getString(R.string.crcolor),selectedColor);
            resvalues.put(getApplicationContext().getResources().getString(R.string.crtxcolor),selectedTextColor);

            // Importance is stored only when the field holds an integer; text that does not parse
            // leaves the importance key out of the saved values.
            if (((EditText)findViewById(R.id.editTextImportance)).getText().toString()!=null&&!((EditText)findViewById(R.id.editTextImportance)).getText().toString().isEmpty()) {
                try {resvalues.put(getApplicationContext().getResources().getString(R.string.importance), Integer.parseInt(((EditText) findViewById(R.id.editTextImportance)).getText().toString()));}
                catch (Exception e){  }
            }

            // An existing entry is updated; a new one is inserted with a scale value of 1 and its
            // id is kept in resourceId.
            if (resourceId!=-1L)
            {
                EntryQuery.updateEntry(resourceId,resvalues,activity,database);
            }
            else
            {
                // entryScale
                resvalues.put(getApplicationContext().getResources().getString(R.string.eitskala),1);
                resourceId= EntryQuery.insertEntry(resvalues,activity,database);
            }
            // A failed insert leaves -1, so no rows are written and the screen stays open.
            if (resourceId==-1L) return;

         // save ModelEntryPrices

            String resname=null;
            double val=0;
            // One ContentValues is reused for every row; each row overwrites the same three keys
            // before it is written.
            ContentValues mevalues=new ContentValues();

            int i,j;
            // Each table row is checked and saved on its own: a row with an empty cell or a price
            // that does not parse is skipped, and the others are still written.
            for (i=0;i<((TableLayout)activity.findViewById(R.id.preisliste)).getChildCount();i++)
            {
                if (!(((TableLayout)activity.findViewById(R.id.preisliste)).getChildAt(i) instanceof TableRow)) continue;
                TableRow row=(TableRow)((TableLayout)activity.findViewById(R.id.preisliste)).getChildAt(i);
                boolean rightentry=true;
                // Marker for a row that holds no CellEditText at all, so it is skipped below.
                long cid=-9999;
                for (j=0;j<row.getChildCount();j++) {
                    if ((row.getChildAt(j) instanceof CellEditText))
                    {
                        // Both edit cells in a row carry the same id, so whichever comes last sets
                        // cid.
                        cid=((CellEditText)row.getChildAt(j)).getRowId();  // either -1 or row id
                        // An empty cell marks the row as incomplete and ends the scan of this row.
                        if ((((CellEditText)row.getChildAt(j)).getText().toString())==null||(((CellEditText)row.getChildAt(j)).getText().toString()).isEmpty())
                        {
                            rightentry=false;
                            break;
                        }
                        if ((((CellEditText)row.getChildAt(j)).getColumnType())==TYPE_NAME)   resname=((CellEditText)row.getChildAt(j)).getText().toString();
                        else
                        {

                            try
                            {
                                // A comma is turned into a point, so "3,50" parses as 3.5; any
                                // other text makes the row invalid.
                                val=Double.parseDouble(((CellEditText)row.getChildAt(j)).getText().toString().replace(",","."));
                            }
                            catch (Exception e) {rightentry=false;}
                        }
                    }
                    if ((row.getChildAt(j) instanceof CellButton))
                    {
                        ((CellButton) row.getChildAt(j)).isMarked();
                    }

                    if (!rightentry) break;
                }
                // An invalid row is neither inserted nor updated.
                if (!rightentry) continue;
                if (cid==-9999) continue;

                    mevalues.put(activity.getString(R.string.modelentryid),resourceId);
                    mevalues.put(activity.getString(R.string.pricename),resname);
                    mevalues.put(activity.getString(R.string.price),val);

                    // -1 marks a row made by addRow, so it is inserted; any other id updates the
                    // stored row.
                    if (cid==-1L) ItemQuery.insertItem(mevalues,activity,database);
                    else ItemQuery.updateItem(cid,mevalues,activity,database);

            }

            // A reminder is scheduled for a new entry, or when the name or the frame colour
            // differs from what onStart loaded.
            if (originalName==null || originalType==null||(originalName!=null && (!originalName.equals(resvalues.getAsString(activity.getString(R.string.eitname)))||(!originalType.equals(resvalues.getAsInteger(getString(R.string.crcolor)))))))
            {
                new ReminderScheduler().schedule(activity,System.currentTimeMillis(),2);
            }

            // The database is closed here before finish(); onDestroy closes it again later.
            database.close();
            setResult(RESULT_OK, new Intent());
            finish();
        }


        else if (view.getId() == R.id.delbutton)
        {
            if (resourceId!=-1L) {

                 EntryQuery.deleteEntry(resourceId,activity,database);
                 database.close();
                setResult(RESULT_OK, new Intent());
                finish();

            }

        }


        else if (view.getId() == R.id.buttonCancel)
        {
            database.close();
            setResult(RESULT_CANCELED, new Intent());
            finish();

        }



    }

    /**
     * Rebuilds the table from the stored rows of resourceId, giving each cell the row's database
     * id. With no rows it returns before clearing, so the views stay as they were.
     */
    private void reloadRows()
    {

        // reload rows
        int i;
        ArrayList<EntryRow> list= ItemQuery.getItems(resourceId,activity,database);
        if (list==null||list.size()==0) return;
        TableLayout tbl=(TableLayout) activity.findViewById(R.id.preisliste);
        tbl.removeAllViews();

        for (i=0; i<list.size();i++)
        {


            // The name and price cells share the row id, which save and removeRowCallback read
            // back.
            CellEditText namefield=new CellEditText(activity,list.get(i).getId(),TYPE_NAME);
            namefield.setSingleLine();
            namefield.setMinEms(7);
            namefield.setGravity(Gravity.CENTER);
            namefield.setText((list.get(i)).getValues().getAsString(activity.getString(R.string.pricename)));

            CellEditText pricefield=new CellEditText(activity,list.get(i).getId(),TYPE_VALUE);
            pricefield.setSingleLine();
            pricefield.setMinEms(3);
            pricefield.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            pricefield.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            Double val=(list.get(i)).getValues().getAsDouble(activity.getString(R.string.price));
            // Whole prices show no decimals and others show two: 4.0 becomes "4" and 3.5 becomes
            // "3.50".
            pricefield.setText((""+ String.format((val % 1>0) ? "%.2f" : "%.0f",val)));

            TextView cur=new TextView(activity);


            ThemeUtils.applyTextStyle(activity,cur,R.style.Text_ListItem);

            cur.setText(unitLabel);
            cur.setTextColor(ThemeUtils.resolveColor(activity,R.attr.colorButtonNormal));
            cur.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),1,activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),1);

            cur.setGravity(Gravity.CENTER);

            // Icon cell holding the row id; its marked flag is false.
            final CellButton screenicon=new CellButton(activity,list.get(i).getId(),false);

            screenicon.setText(activity.getString(R.string.imgicon));
            screenicon.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),0,activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),0);



            // The delete icon keeps the row id, so its click can tell removeRowCallback which row
            // to remove.
            final CellImageView clr=new CellImageView(activity,list.get(i).getId());
            clr.setClickable(true);
            clr.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),activity.getResources().getDimensionPixelSize(R.dimen.activity_half_lr_margin),activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));

            clr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stored before the dialog opens, because the callback reads the id from this
                    // field.
                    selectedRowId=clr.getRowId();
                    CheckBoxDialog.showCheckBoxDialog(v,"?","",removeRowCallback,false);
                }
            });

             TableRow row= new TableRow(activity);
            row.addView(namefield,cellParams);
            row.addView(pricefield,cellParams);
            row.addView(cur,cellParams);
            row.addView(screenicon,wideCellParams);
            row.addView(clr,wideCellParams);



            // The row is added with the shared cell params, unlike addRow, which adds its row
            // without params.
            tbl.addView(row,cellParams);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // The picked colour replaces the one shown. The text colour is left as it was.
        if ((requestCode == colorRequestCode) && (imageReturnedIntent!=null) && imageReturnedIntent.hasExtra("cb"))
        {

            // -1 stands in if the extra is missing, but the hasExtra check above keeps that from
            // happening.
            selectedColor=imageReturnedIntent.getIntExtra("cb",-1);
            findViewById(R.id.buttonColor).setBackgroundColor(selectedColor);

        }

    }


    /**
     * Sets up the views and listeners. The database is opened after the listeners are set, which
     * works because none of them can run before onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme has to be applied before setContentView, so the layout inflates with it.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_eitmain);

        Intent extra= getIntent();
        // -1 means a new entry; it also hides the delete button below and makes save insert.
        resourceId =extra.getLongExtra("sid",-1L);
        titleView =findViewById(R.id.eitdetailtitle);

        nameField=(EditText) findViewById(R.id.resname);
        valueField=(EditText) findViewById(R.id.editText);

        findViewById(R.id.buttonColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                ButtonListPopup.showButtonDialog(activity, view, "?",ButtonListPopup.KIND_FOURTEEN,colorCallback);
            }
        });

        findViewById(R.id.buttonMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                ButtonListPopup.showButtonDialog(activity, view, "?",ButtonListPopup.KIND_TEN,actionCallback);
            }
        });

        findViewById(R.id.buttonGoldCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                TemplatePicker.show(activity,view,database, nameLookupCallback);
            }
            });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });


        // A new entry has nothing to delete, so the delete button is hidden.
        if (resourceId == -1L) {
            findViewById(R.id.delbutton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.delbutton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CheckBoxDialog.showCheckBoxDialog(view, "", "", deleteCallback, false);

                }
            });
        }

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        });

         database = new DatabaseHelper(getApplicationContext());

        // The name is limited to 25 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(25);
        nameField.setFilters(FilterArray);

        // Only the first word of the currency setting is kept, split at commas or spaces: "EUR,
        // euro" becomes " EUR".
        unitLabel=" "+new SettingsDatabase((getApplicationContext())).getSetting(activity.getString(R.string.myowncurrency)).trim().split("[,\\ ]")[0];

        // Normal cells wrap their content with a margin of half the horizontal margin on each
        // side.
        cellParams=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)/2,activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)/2, activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)/2, activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)/2);
        cellParams.gravity=Gravity.CENTER_VERTICAL;

        // Icon cells fill the row height and use the full horizontal margin plus half the vertical
        // gap.
        wideCellParams=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wideCellParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),activity.getResources().getDimensionPixelSize(R.dimen.activity_half_vgap), activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), activity.getResources().getDimensionPixelSize(R.dimen.activity_half_vgap));
        wideCellParams.gravity=Gravity.CENTER_VERTICAL;

        // SlideAnimator gets the activity to set up its toggle.
        helper=new SlideAnimator();
        helper.setupToggle(activity);

    }


    /**
     * Closes the database opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        database.close();
    }

    /**
     * Fills the fields and rows on the first start only, so what was typed or picked is kept when
     * the screen becomes visible again.
     */
    @Override protected void onStart() {
        super.onStart();
        if (fieldsLoaded) return;
        fieldsLoaded=true;

        Resources res=getApplicationContext().getResources();
        ContentValues values;

        // A new entry starts with importance 1 and no colours.
        if (resourceId == -1L) {
            titleView.setText(res.getString(R.string.addeit));
            ((EditText)findViewById(R.id.editTextImportance)).setText("1");

            selectedColor =-1;selectedTextColor=-1;findViewById(R.id.buttonColor).setBackgroundResource(R.drawable.noframe);
            ((TextView) findViewById(R.id.buttonColor)).setTextColor(selectedTextColor);
        } else {
            // Loads the stored entry and puts its name, value text, importance and colours into
            // the fields.
            values = EntryQuery.getEntry(resourceId, activity, database);
            String resname=values.getAsString(res.getString(R.string.eitname));
            // The first loaded values are kept as the baseline that save compares against.
            if (originalName==null) originalName=resname;
            String reserve=values.getAsString(res.getString(R.string.consumables));


            nameField.setText(resname);
            valueField.setText(reserve);
             ((EditText)findViewById(R.id.editTextImportance)).setText(""+values.getAsInteger(res.getString(R.string.importance)));

            selectedColor=values.getAsInteger(getString(R.string.crcolor));
            selectedTextColor=values.getAsInteger(getString(R.string.crtxcolor));
            if (originalType==null) originalType=new Integer(selectedColor);
            // A stored frame colour of -1 forces the text colour back to -1 as well.
            if (selectedColor==-1) {findViewById(R.id.buttonColor).setBackgroundResource(R.drawable.noframe);selectedTextColor=-1;}
            else findViewById(R.id.buttonColor).setBackgroundColor(selectedColor);
            ((TextView) findViewById(R.id.buttonColor)).setTextColor(selectedTextColor);

        }

      // The price rows are built only on this first start, together with the fields.
      reloadRows();
    }

     /**
      * Edit cell for one table row; it keeps the row's database id (-1 if not stored yet) and
      * which column it is, TYPE_NAME or TYPE_VALUE.
      */
     class CellEditText extends EditText
    {
        private long rowId;
        private int columnType;

        public CellEditText(Context pcontext,long id,int coltype)
        {
            super(pcontext);
            rowId=id;
            columnType=coltype;
            setTextAppearance(R.style.Text_ListItem);
            setTextColor(ThemeUtils.resolveColor(pcontext,R.attr.colorEntryField));
            setBackgroundResource(ThemeUtils.resolveDrawable(pcontext, R.attr.compactSelectableBackground));
        }

        public long getRowId()
        {
            return rowId;
        }
        /**
         * Returns the int column type widened to long; save compares it with TYPE_NAME to tell the
         * name cell from the price cell.
         */
        public long getColumnType()
        {
            return columnType;
        }
    }

    /**
     * Column markers given to CellEditText; save checks only TYPE_NAME and treats any other column
     * as the price.
     */
    final private int TYPE_NAME=1;
    final private int TYPE_VALUE=2;

    /**
     * Non-clickable icon cell that carries a row id and a marked flag; every row is built with
     * marked false.
     */
    class CellButton extends Button
    {
        private long rowId;
        private boolean marked;

        public CellButton( Context pcontext, long id, boolean mark)
        {
            super(pcontext);
            rowId=id;
            marked=mark;
            setClickable(false);

            ThemeUtils.applyTextStyle(activity,this,R.style.MiniButtonText);
            setTextColor(ThemeUtils.resolveColor(activity,R.attr.colorEntryField));
            setBackgroundColor(0x112233);
        }

        public boolean isMarked()
        {
            return marked;
        }

    }

    /**
     * Delete icon cell that keeps its row's database id for removeRowCallback.
     */
    class CellImageView extends ImageView
    {
        private long rowId;

        public CellImageView(Context pcontext, long id)
        {
            super(pcontext);
            rowId=id;
            // Uses the same theme-index test as addRow to choose between the two delete icons.
            if (ThemeUtils.getThemeIndex(ResourceEditAct.this.activity) < 5) setImageResource(R.drawable.deleteiconflat);
            else setImageResource(R.drawable.deleteiconflatlight);
            setBackgroundResource(ThemeUtils.resolveDrawable(pcontext, R.attr.compactBackground));
        }

        public long getRowId()
        {
            return rowId;
        }
    }


    /**
     * Created and set up at the end of onCreate.
     */
    private SlideAnimator helper;

}
