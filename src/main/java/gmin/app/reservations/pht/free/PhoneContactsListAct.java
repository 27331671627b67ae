/*
 * Lists the phone's contacts as checkable rows and saves the checked ones as database records,
 * then closes. onStart starts LoadContactsTask, which fetches "name cxn:id" lines into
 * contactLines in the background; showContacts then rebuilds ll_contact from them, with a
 * select-all header row on top. The save button starts SaveContactsTask, which walks the same rows
 * in the background, inserts one record per checked contact and finishes the activity. pickType is
 * read from the "pt" extra in onCreate and is written into every saved record. It is also carried
 * into the relaunch that follows a permission result.
 */
package gmin.app.reservations.pht.free;

import app.ui.ApptLookup;
import app.ui.CameraPermissionHelper;
import app.ui.ContactHelper;
import app.ui.ContactRepository;
import app.ui.DatabaseHelper;
import app.ui.ThemeUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public class PhoneContactsListAct extends ComponentActivity {
    /**
     * Kept so that anonymous classes and the inner tasks can use the activity as a Context without
     * writing PhoneContactsListAct.this.
     */
    ComponentActivity activity = this;
    DatabaseHelper dbHelper = null;
    Handler handler = new Handler();
    /**
     * -2 means the "pt" extra has not been read yet. onCreate replaces it with the extra's value,
     * or with -1 when there is no intent or the extra is absent.
     */
    private int pickType = -2;
    /**
     * Filled by LoadContactsTask.doInBackground and read by showContacts on the UI thread. It
     * stays null when the lookup fails or returns null, and then no rows are drawn.
     */
    private String[] contactLines;



    /**
     * Builds the header row and puts it at index 0 of ll_contact, so it sits above the contact
     * rows that showContacts appends afterwards. Its left padding is border_offset plus
     * app_margin, wider than the contact rows' border_offset alone.
     */
    private void addSelectAllRow(LinearLayout.LayoutParams param_cbx) {
        LinearLayout llContacts = findViewById(R.id.ll_contact);
        LinearLayout llRow = new LinearLayout(activity);
        llRow.setOrientation(LinearLayout.HORIZONTAL);
        llRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        llRow.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.border_offset) + activity.getResources().getDimensionPixelSize(R.dimen.app_margin), 0, 0, 0);
        // The header box carries id -1. Being a ContactCheckBox, it is also reached by the loops
        // in its own listener and in saveSelectedContacts, which skips it.
        ContactCheckBox checkBox = new ContactCheckBox(getApplicationContext(), -1);
        checkBox.setPadding(0, 0, 0, 0);
        checkBox.setButtonDrawable(ThemeUtils.resolveDrawable(activity, R.attr.button_check_dialog_selector));
        llRow.addView(checkBox, param_cbx);
        Button button = new Button(getApplicationContext());
        button.setBackgroundColor(0x00CCCCCC);
        llRow.addView(button, param_cbx);
        llContacts.addView(llRow, 0);

        // Checks or unchecks every contact row
        checkBox.setOnCheckedChangeListener((_cbx, value) -> {
            for (int i = 0; i < ((LinearLayout) findViewById(R.id.ll_contact)).getChildCount(); i++)
                if (((LinearLayout) findViewById(R.id.ll_contact)).getChildAt(i) instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) ((LinearLayout) findViewById(R.id.ll_contact)).getChildAt(i);
                    for (int k = 0; k < ll.getChildCount(); k++)
                        if (ll.getChildAt(k) instanceof ContactCheckBox)
                            try {
                                ((ContactCheckBox) ll.getChildAt(k)).setChecked(value);
                            } catch (Exception ignored) {
                            }
                }
        });
    }

    /**
     * A CheckBox that carries the contact id it stands for. saveSelectedContacts finds the checked
     * boxes by type and reads the id from them, so the view tree is the only record of the
     * selection.
     */
    class ContactCheckBox extends CheckBox {
        private int contactId;

        public ContactCheckBox(Context context, int contId) {
            super(context);
            contactId = contId;
        }

        int getContactId() {
            return contactId;
        }
    }

    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    /**
     * Loads the contact lines off the UI thread and draws them once the load completes. A progress
     * overlay stays visible from onPreExecute until showContacts hides it.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                synchronized (this) {
                    // Five waits of up to 150 ms each, about 750 ms in all, before the contacts
                    // are queried.
                    for (int rr = 0; rr <= 4; rr++) {
                        this.wait(150);
                    }
                    // Passes dbHelper along with the activity. The helper must already exist,
                    // which holds because onCreate creates it before onStart runs this task.
                    contactLines = ContactHelper.getContactNamesExcluding(activity, dbHelper);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            showContacts(result);
        }

        /**
         * Runs on the UI thread. It clears ll_contact before adding rows, so the reload on every
         * onStart replaces the old rows instead of adding a second copy.
         */
        private void showContacts(Void result) {
            int drawableId = ThemeUtils.resolveDrawable(activity, R.attr.button_check_dialog_selector);
            int textColor = ThemeUtils.resolveColor(activity, R.attr.myMainMenuText);
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_contact);
            ll.removeAllViews();
            LinearLayout.LayoutParams param_ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1.0f * getResources().getDimensionPixelSize(R.dimen.min_line_height)));
            param_ll.setMargins(getResources().getDimensionPixelSize(R.dimen.app_margin), 0, getResources().getDimensionPixelSize(R.dimen.app_margin), 0);
            param_ll.gravity = Gravity.CENTER_VERTICAL;

            LinearLayout.LayoutParams param_cbx = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1.0f * getResources().getDimensionPixelSize(R.dimen.min_line_height)));
            param_cbx.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.app_margin), 0);
            param_cbx.gravity = Gravity.CENTER_VERTICAL;

            LinearLayout.LayoutParams param_tv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1.0f * getResources().getDimensionPixelSize(R.dimen.min_line_height)));
            param_tv.setMargins(getResources().getDimensionPixelSize(R.dimen.app_margin), 0, getResources().getDimensionPixelSize(R.dimen.app_margin), 0);
            param_tv.gravity = Gravity.CENTER_VERTICAL;

            // On a null result, even the header row is left out. Only the progress overlay is
            // hidden.
            if (contactLines == null) {
                findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
                return;
            }

            addSelectAllRow(param_cbx);

            // Each line holds the contact name followed by "cxn:" and the contact id
            for (int i = 0; i < contactLines.length; i++)
                if (contactLines[i].indexOf("cxn:") > 0) {
                    int contactId = Integer.parseInt(
                            contactLines[i].substring(
                                    contactLines[i].indexOf("cxn:") + 4,
                                    contactLines[i].length()));

                    String name = contactLines[i].substring(0, contactLines[i].indexOf("cxn:")).trim();

                    LinearLayout llRow = new LinearLayout(activity);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    llRow.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.border_offset), 0, 0, 0);
                    ContactCheckBox checkBox = new ContactCheckBox(getApplicationContext(), contactId);
                    checkBox.setPadding(0, 0, 0, 0);
                    checkBox.setButtonDrawable(drawableId);
                    llRow.addView(checkBox, param_cbx);

                    TextView tv = new TextView(getApplicationContext());
                    // Each name label gets a content description of "cn_" plus its index in
                    // contactLines. Because skipped lines leave gaps, these values need not run in
                    // sequence.
                    tv.setContentDescription("cn_" + i);
                    tv.setText(name);
                    ThemeUtils.applyTextStyle(activity, tv, R.style.MainMenuTextSize);
                    tv.setTextColor(textColor);
                    tv.setBackgroundColor(0x00CCCCCC);
                    tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.border_offset) * 2, 0, 0, 0);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    llRow.addView(tv, param_tv);
                    ll.addView(llRow, param_ll);
                }
            ll.invalidate();
            findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeUtils.applyTheme(activity, R.id.root_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        // Must be called before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_for_note_list);
        ThemeUtils.applyTheme(activity, R.id.root_layout);
        // Removes buttons from the shared layout that this screen does not use. btn_sample is
        // wrapped in try because findViewById returns null when the layout lacks that view, and
        // the call would then throw.
        findViewById(R.id.btn_fav).setVisibility(View.GONE);
        try {
            findViewById(R.id.btn_sample).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        if (pickType == -2)
            if (getIntent() != null)
                pickType = getIntent().getIntExtra("pt", -1);
            else
                pickType = -1;

        dbHelper = new DatabaseHelper(getApplicationContext());
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Disabling the button keeps a second click from starting another SaveContactsTask
                // while the first is still running.
                button.setEnabled(false);
                new SaveContactsTask().execute();
            }
        });

        // Request code 1. The result comes back through onRequestPermissionsResult.
        CameraPermissionHelper.requestPermission(this, handler, 1);
    }

    /**
     * Waits about 1.1 s, saves the checked contacts in the background, then hides the progress
     * overlay and finishes the activity. The activity finishes even when the save throws, because
     * the exception is caught and printed.
     */
    private class SaveContactsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                try {
                    Thread.sleep(1100);
                } catch (Exception ignore) {
                }
                synchronized (this) {
                    saveSelectedContacts();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            onSaveDone(result);
        }

        private void onSaveDone(Void result) {
            findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
            activity.finish();
        }
    }

    /**
     * Walks every row of ll_contact and, for each checked ContactCheckBox other than the header,
     * builds one ContentValues and inserts it through ContactRepository. The single ent object is
     * cleared and refilled for each contact, so no value carries over from one contact to the
     * next.
     */
    private void saveSelectedContacts() {
        ContentValues ent = new ContentValues();
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.ll_contact)).getChildCount(); i++)
            if (((LinearLayout) findViewById(R.id.ll_contact)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout) findViewById(R.id.ll_contact)).getChildAt(i);
                for (int k = 0; k < ll.getChildCount(); k++)
                    if (ll.getChildAt(k) instanceof ContactCheckBox)
                        if (((ContactCheckBox) ll.getChildAt(k)).isChecked() && ((ContactCheckBox) ll.getChildAt(k)).getContactId() != -1) {
                            ContentValues tmp = ContactHelper.getContactValues(activity, ((ContactCheckBox) ll.getChildAt(k)).getContactId());
                            ent.clear();
                            ent.put(getString(R.string.cnxn_db), ((ContactCheckBox) ll.getChildAt(k)).getContactId());
                            // getContactValues must return all of fn, nm, tn, em and ad. A
                            // missing key makes trim throw, the task swallows the exception, and
                            // the remaining inserts are skipped.
                            ent.put(getString(R.string.cn_db), tmp.getAsString("fn").trim());
                            ent.put(getString(R.string.nm_db), tmp.getAsString("nm").trim());
                            ent.put(getString(R.string.tn_db), tmp.getAsString("tn").trim());
                            ent.put(getString(R.string.em_db), tmp.getAsString("em").trim());
                            ent.put(getString(R.string.ad_db), tmp.getAsString("ad").trim());
                            ent.put(getString(R.string.pt_db), pickType);
                            // With a pickType of -1, the record is also linked to the current
                            // appointment. The appointment's id is stored under iwt_db, but only
                            // when ApptLookup returns a non-empty result.
                            if (pickType == -1) {
                                ContentValues apptProperties = ApptLookup.getCurrentAppt(activity, dbHelper);
                                if (apptProperties != null && apptProperties.size() > 0)
                                    ent.put(getResources().getString(R.string.iwt_db), apptProperties.getAsLong(getString(R.string.id_db)));
                            }
                            ContactRepository.insertContact(ent, activity, dbHelper);
                        }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check matters because onCreate can stop before creating dbHelper.
        if (dbHelper != null)
            dbHelper.close();
        findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The relaunch below runs only when CameraPermissionHelper.handleResult returns 0.
        if (CameraPermissionHelper.handleResult(this, handler, requestCode, permissions, grantResults) == 0) {
            // Restart the activity once the permissions are granted
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, activity.getClass());
                    intent.putExtra("pt", pickType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.setResult(RESULT_OK);
                    activity.finish();
                    activity.startActivity(intent);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the list is rebuilt each time the screen
        // comes back into view.
        loadContacts();
    }
}
