/*
 * Shows a dialog-style screen where the user picks a report date range and ticks which reservation
 * details to include, then builds HTML and text reports in the background. onCreate takes a base
 * day from the launching intent. setUpViews then restores the saved range and check box flags from
 * the package's private SharedPreferences and wires every control. The date buttons open
 * DatePickerAct under request codes 17485 and 17486, and onActivityResult stores the picked day in
 * the static millis fields and in preferences. The report button first checks BackupHelper access,
 * then runs ReportLoadTask, which disables the controls, calls AutoBackupService and re-enables
 * the controls when done.
 */
package gmin.app.reservations.pht.free.rpt;

import backup.BackupHelper;

import report.AutoBackupService;

import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.pht.free.DatePickerAct;
import gmin.app.reservations.pht.free.R;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class SelRsvItems4rptDlg extends Activity {
    /**
     * Kept so the anonymous listeners and the inner task can reach this activity as a Context
     * without writing SelRsvItems4rptDlg.this.
     */
    Activity activity = this;
    /**
     * Range bounds in epoch millis. They are static, so every instance and every listener shares
     * them. They stay -1 until setUpViews loads or seeds them, and onActivityResult compares them
     * to enable or disable the report button.
     */
    static long startMillis = -1;
    static long endMillis = -1;
    /**
     * Base day for the reports, with the month zero-based as Calendar.MONTH uses it. onCreate
     * resets all three to -1 and refills them before setUpViews runs, and ReportLoadTask reads
     * them from its background thread.
     */
    static int selectedYear;
    static int selectedMonth;
    static int selectedDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);

        // requestWindowFeature must come before setContentView; Android throws if the window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlgsel_rsv4rpt__);

        selectedYear = -1;
        selectedMonth = -1;
        selectedDay = -1;
        // The extras are read here only when all three are present; if any one is missing, the
        // whole day stays at -1 for the fallback below.
        if (getIntent() != null && getIntent().hasExtra("y") && getIntent().hasExtra("m") && getIntent().hasExtra("d")) {
            selectedYear = getIntent().getIntExtra("y", -1);
            selectedMonth = getIntent().getIntExtra("m", -1);
            selectedDay = getIntent().getIntExtra("d", -1);
        }
        // Fallback when no complete day arrived. Each extra that exists still wins and each
        // missing one is filled from today's date, so a launch with no extras uses today.
        if (selectedYear == -1) {
            Calendar cal00 = Calendar.getInstance();
            selectedYear = getIntent().getIntExtra("y", cal00.get(Calendar.YEAR));
            selectedMonth = getIntent().getIntExtra("m", cal00.get(Calendar.MONTH));
            selectedDay = getIntent().getIntExtra("d", cal00.get(Calendar.DAY_OF_MONTH));
        }

        setUpViews();

    } // onCreate;

    private void setButtonsEnabled(boolean enable) {
        float a = 1;
        if (!enable) a = 0.79f;
        findViewById(R.id.btnsDStrt).setEnabled(enable);
        findViewById(R.id.btnsDStrt).setAlpha(a);
        findViewById(R.id.btnsDEnd).setEnabled(enable);
        findViewById(R.id.btnsDEnd).setAlpha(a);

        findViewById(R.id.btn_report).setEnabled(enable);
        findViewById(R.id.btn_report).setAlpha(a);

        for (int i = 0; i < ((LinearLayout) findViewById(R.id.lyt_chBoxes)).getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.lyt_chBoxes)).getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout rlt = (RelativeLayout) ((LinearLayout) findViewById(R.id.lyt_chBoxes)).getChildAt(i);
                for (int j = 0; j < rlt.getChildCount(); j++) {
                    if (rlt.getChildAt(j) instanceof CheckBox) {
                        rlt.getChildAt(j).setEnabled(enable);
                    }
                }
            }
        }
    } //setButtonsEnabled;

    /**
     * Must run after setContentView, because every control is looked up by id. Saved states are
     * applied before any listener is attached, so restoring them triggers none of the listeners.
     */
    void setUpViews() {
        // All choices live in the preferences file named after the package, so they survive
        // restarts. This editor is used only to seed the default dates.
        final SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor sp_edit = sharedPref.edit();

        //Start date;
        Calendar cal00 = Calendar.getInstance();
        // A stored 0 or a missing key means no start has been chosen yet, so today at 00:00:00 is
        // written as the default. commit writes synchronously, so the default is stored before the
        // button shows it.
        startMillis = sharedPref.getLong(getString(R.string.i_pref_sel_rsvs_rpt_date_start), 0);
        if (startMillis > 0) {
            cal00.setTimeInMillis(startMillis);
        } else {
            cal00.set(Calendar.SECOND, 0);
            cal00.set(Calendar.MINUTE, 0);
            cal00.set(Calendar.HOUR_OF_DAY, 0);
            sp_edit.putLong(getString(R.string.i_pref_sel_rsvs_rpt_date_start), cal00.getTimeInMillis());
            sp_edit.commit();
            startMillis = cal00.getTimeInMillis();
        }
        ((Button) findViewById(R.id.btnsDStrt)).setText(DateFormatUtil.formatDate(activity, cal00));
        //
        //End date;
        long milli = sharedPref.getLong(getString(R.string.i_pref_sel_rsvs_rpt_date_end), 0);
        endMillis = milli;
        if (milli > 0) {
            cal00.setTimeInMillis(milli);
        } else {
            // The default end is built from cal00 as the start step left it. With a saved start it
            // is that start day plus 30 days, otherwise today plus 30 days, in both cases at
            // 23:59:00. For example, a saved start on the 1st of a 31-day month gives an end on
            // the 31st at 23:59.
            cal00.set(Calendar.SECOND, 0);
            cal00.set(Calendar.MINUTE, 59);
            cal00.set(Calendar.HOUR_OF_DAY, 23);
            cal00.add(Calendar.DATE, 30);
            sp_edit.putLong(getString(R.string.i_pref_sel_rsvs_rpt_date_end), cal00.getTimeInMillis());
            sp_edit.commit();
            endMillis = cal00.getTimeInMillis();
        }
        ((Button) findViewById(R.id.btnsDEnd)).setText(DateFormatUtil.formatDate(activity, cal00));

        //Check box states;
        ((CheckBox) findViewById(R.id.ch_invoice)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_invoice), true));
        ((CheckBox) findViewById(R.id.ch_payments)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_payments), true));
        ((CheckBox) findViewById(R.id.ch_deposit)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_deposit), true));
        ((CheckBox) findViewById(R.id.ch_expenses)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_expenses), true));
        ((CheckBox) findViewById(R.id.ch_photos)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_photos), true));
        ((CheckBox) findViewById(R.id.ch_rooms)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_rooms), true));
        ((CheckBox) findViewById(R.id.ch_notes)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_notes), true));
        ((CheckBox) findViewById(R.id.ch_descr)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_descr), true));
        ((CheckBox) findViewById(R.id.ch_arrival)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_arrive), true));
        ((CheckBox) findViewById(R.id.ch_departure)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_departure), true));
        ((CheckBox) findViewById(R.id.ch_adults)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_persons), true));
        ((CheckBox) findViewById(R.id.ch_children)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_children), true));
        ((CheckBox) findViewById(R.id.ch_infants)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_infants), true));
        ((CheckBox) findViewById(R.id.ch_phones)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_phones), true));
        ((CheckBox) findViewById(R.id.ch_emails)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_emails), true));
        ((CheckBox) findViewById(R.id.ch_address)).setChecked(sharedPref.getBoolean(getString(R.string.i_inv_rpt_flag_address), true));

        //start and end dates;
        (findViewById(R.id.btnsDStrt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker on the current start day. The clicked view's id goes along as
                // svi, and request code 17485 routes the answer to the start branch of
                // onActivityResult.
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", v.getId());
                Calendar dobCl = Calendar.getInstance();
                dobCl.setTimeInMillis(startMillis);
                intent.putExtra("y", dobCl.get(Calendar.YEAR));
                intent.putExtra("m", dobCl.get(Calendar.MONTH));
                intent.putExtra("d", dobCl.get(Calendar.DAY_OF_MONTH));
                SelRsvItems4rptDlg.this.startActivityForResult(intent, 17485);

            }
        });
        (findViewById(R.id.btnsDEnd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the start button but is seeded from endMillis and sent under 17486,
                // so the result lands in the end branch.
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", v.getId());
                Calendar dobCl = Calendar.getInstance();
                dobCl.setTimeInMillis(endMillis);
                intent.putExtra("y", dobCl.get(Calendar.YEAR));
                intent.putExtra("m", dobCl.get(Calendar.MONTH));
                intent.putExtra("d", dobCl.get(Calendar.DAY_OF_MONTH));
                SelRsvItems4rptDlg.this.startActivityForResult(intent, 17486);
            }
        });
        //Check Boxes;
        ((CheckBox) findViewById(R.id.ch_invoice)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each check box listener writes its own flag with commit as soon as the box changes.
            // Missing keys read as true when restoring. Keys do not always match view names: for
            // example, ch_arrival stores i_inv_rpt_flag_arrive and ch_adults stores
            // i_inv_rpt_flag_persons.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_invoice), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_payments)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_payments), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_deposit)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_deposit), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_expenses)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_expenses), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_photos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_photos), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_rooms)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_rooms), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_notes)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_notes), isChecked);
                sp_edit.commit();
            }
        });

        //advance details;
        ((CheckBox) findViewById(R.id.ch_descr)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_descr), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_arrival)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_arrive), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_departure)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_departure), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_adults)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_persons), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_children)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_children), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_infants)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_infants), isChecked);
                sp_edit.commit();
            }
        });

        ((CheckBox) findViewById(R.id.ch_phones)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_phones), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_emails)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_emails), isChecked);
                sp_edit.commit();
            }
        });
        ((CheckBox) findViewById(R.id.ch_address)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putBoolean(getString(R.string.i_inv_rpt_flag_address), isChecked);
                sp_edit.commit();
            }
        });

        findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports need BackupHelper access. Without it, access is requested and no task
                // starts here; once access is granted, the 17032 branch of onActivityResult clicks
                // this button again.
                BackupHelper mHelper = new BackupHelper();
                if (!mHelper.isEnabled(activity)) {
                    mHelper.requestAccess(activity);
                } else {
                    new ReportLoadTask(activity, "...").execute(new Void[0]);
                }
            }
        });
    } // setUpViews;

    /**
     * A raw AsyncTask. execute(new Void[0]) hands that same array to doInBackground as params,
     * which is why the cast to Void[] there succeeds. The task's own activity field shadows the
     * outer one, so a plain activity inside the task means the constructor argument.
     */
    class ReportLoadTask extends AsyncTask {
        Activity activity;
        String message;
        String htmlReport = "";
        String textReport = "";

        public ReportLoadTask(Activity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            // Returns early when no activity was given, leaving the controls enabled.
            if (activity == null) return;
            setButtonsEnabled(false);
        }

        /**
         * Runs on the background thread through doInBackground and always returns 1. Failures show
         * only as a report string replaced by the could-not-complete text, which handleResult then
         * looks for.
         */
        protected Integer generateReports(Void... pntr) {
            // Both databases are opened with the application context rather than the activity.
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            SettingsDatabase appDb = new SettingsDatabase(getApplicationContext());
            if (activity == null) return 1;

            // The base date is the day set in onCreate, at hour 01, with minutes and seconds taken
            // from the current time. The range held in startMillis and endMillis is not passed to
            // either builder.
            Calendar baseDate = Calendar.getInstance();
            baseDate.set(Calendar.YEAR, selectedYear);
            baseDate.set(Calendar.MONTH, selectedMonth);
            baseDate.set(Calendar.DAY_OF_MONTH, selectedDay);
            baseDate.set(Calendar.HOUR_OF_DAY, 1);

            try {
                htmlReport = AutoBackupService.buildHtmlReport(activity, db, appDb, baseDate, true);
                // wait up to 7 s for the HTML viewer to finish loading
                ActHtmlViewerCL.beginLoading();
                // Polls every 50 ms, so at most about 140 sleeps happen before the 7000 ms limit
                // ends the wait. An InterruptedException from sleep lands in the catch and
                // replaces an already built HTML report with the failure text.
                long t0 = System.currentTimeMillis();
                while (ActHtmlViewerCL.isLoading() && System.currentTimeMillis() - t0 < 7E3)
                    Thread.sleep(50);
            } catch (Exception e) {
                htmlReport = activity.getString(R.string.content_text_couldnot_completeop);
            }

            try {
                // Access is checked again here, against the outer activity. When access is
                // missing, it is requested and textReport stays empty, which handleResult does not
                // count as a failure.
                Thread.sleep(250);
                BackupHelper mHelper4 = new BackupHelper();
                if (!mHelper4.isEnabled(SelRsvItems4rptDlg.this.activity)) {
                    mHelper4.requestAccess(SelRsvItems4rptDlg.this.activity);
                } else {
                    textReport = AutoBackupService.buildTextReport(activity, db, true);
                }
            } catch (Exception e) {
                textReport = activity.getString(R.string.content_text_couldnot_completeop);
            }
            return 1;
        }//generateReports;

        /**
         * Runs on the UI thread after the task finishes. It re-enables every control, including
         * the report button whatever the date range, and shows the failure message once if either
         * report holds the failure text.
         */
        protected void handleResult(Integer result) {
            setButtonsEnabled(true);
            if (htmlReport.equals(activity.getString(R.string.content_text_couldnot_completeop))
                    || textReport.equals(activity.getString(R.string.content_text_couldnot_completeop))
            ) {
                String msg = activity.getString(R.string.content_text_couldnot_completeop);
                AutoBackupService.showMessage(activity, true, msg);
            }
        } // handleResult;

        @Override
        protected Object doInBackground(Object[] params) {
            return generateReports((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because generateReports always returns an Integer.
            handleResult((Integer) result);
        }
    } // ReportLoadTask;

    /**
     * This and the lifecycle overrides below only call through to the superclass; none of them
     * saves or releases any state.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or access screen returns here without touching the range or the
        // report button.
        if (resultCode != Activity.RESULT_OK) return;

        // Access result: the returned data goes to BackupHelper.processIntent. Once access is
        // enabled, the data directory is migrated and the report is started by clicking the button
        // in code. callOnClick invokes the listener directly, so the disabled state set just
        // before does not block it.
        if (requestCode == 17032) {
            BackupHelper mHelper = new BackupHelper();
            mHelper.processIntent(activity, data);
            if (mHelper.isEnabled(getApplicationContext())) {
                SettingsDatabase.migrateDataDir(getApplicationContext());
                setButtonsEnabled(false);
                findViewById(R.id.btn_report).callOnClick();
            }
            return;
        } else if (requestCode == 17485) {
            // A year of 0 or the -1 default means no usable pick. The picked day starts at
            // 00:00:00 so the whole day falls inside the range, and it is saved at once just like
            // the seeded default.
            if (data != null && data.getIntExtra("y", -1) > 0) {
                Calendar newCal = Calendar.getInstance();
                // The month goes straight into Calendar.set, which reads it as zero-based, like
                // the Calendar.MONTH value sent to the picker.
                newCal.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1));
                newCal.set(Calendar.SECOND, 0);
                newCal.set(Calendar.MINUTE, 0);
                newCal.set(Calendar.HOUR_OF_DAY, 0);
                startMillis = newCal.getTimeInMillis();
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putLong(getString(R.string.i_pref_sel_rsvs_rpt_date_start), newCal.getTimeInMillis());
                sp_edit.commit();
                ((Button) findViewById(R.id.btnsDStrt)).setText(DateFormatUtil.formatDate(activity, newCal));
            }
        } else if (requestCode == 17486) {
            // The end day closes at 23:59:00. Picking the same day for start and end therefore
            // gives a range from 00:00:00 to 23:59:00 of that day, start stays below end, and the
            // report button stays enabled.
            if (data != null && data.getIntExtra("y", -1) > 0) {
                Calendar newCal = Calendar.getInstance();
                newCal.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1));
                newCal.set(Calendar.SECOND, 0);
                newCal.set(Calendar.MINUTE, 59);
                newCal.set(Calendar.HOUR_OF_DAY, 23);
                endMillis = newCal.getTimeInMillis();
                SharedPreferences.Editor sp_edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                sp_edit.putLong(getString(R.string.i_pref_sel_rsvs_rpt_date_end), newCal.getTimeInMillis());
                sp_edit.commit();
                ((Button) findViewById(R.id.btnsDEnd)).setText(DateFormatUtil.formatDate(activity, newCal));
            }
        }
        // report button only enabled for a valid date range
        if (startMillis > endMillis) {
            ((ImageButton) findViewById(R.id.btn_report)).setEnabled(false);
            ((ImageButton) findViewById(R.id.btn_report)).setImageAlpha(100);
        } else {
            ((ImageButton) findViewById(R.id.btn_report)).setEnabled(true);
            ((ImageButton) findViewById(R.id.btn_report)).setImageAlpha(255);
        }
    }
}
