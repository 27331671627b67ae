/*
 * Runs the app's settings screen: it loads stored values into widgets, lets the user change them
 * through popups and pickers, and writes them back to the settings table when the save button is
 * pressed. Popup results arrive through the Handler.Callback fields, which update activity fields
 * such as reminderDays, frequencyMode, refreshMode and reservationId and refresh the matching
 * button labels. onCreate must run first because it creates dbHelper, settings and handler and
 * wires the listeners; onStart then reloads the settings snapshot and fills only those fields
 * still at their "not loaded" sentinel. Backup and restore run in BackupRestoreTask off the main
 * thread, started from buttons or from onActivityResult request codes. After a theme change, a
 * sync pick or a successful restore, the activity finishes and relaunches itself.
 */
package gmin.app.reservations.pht.free;

import common.BannerAdHelper;
import common.AdSettings;
import common.NotificationAccess;
import popup.PopupBuilder;

import backup.BackupHelper;

import views.AppointmentButton;
import widgets.ButtonShape;
import model.ReservationMode;

import autobackup.AutoBackupService;

import alarm.ExactAlarmHelper;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import app.ui.ApptLookup;
import app.ui.BackupFileCreator;
import app.ui.ButtonListPopup;
import app.ui.CameraPermissionHelper;
import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.FileTransferConstants;
import app.ui.ItemListPopup;
import app.ui.OrientationLock;
import app.ui.PhoneActions;
import app.ui.ProductExpiry;
import app.tasks.adapter.ChoiceDialog;
import android.view.Gravity;
import app.ui.ReminderOptions;
import app.ui.ReminderScheduler;
import app.ui.SettingsDatabase;
import app.ui.TextInputPopup;
import app.ui.ThemeUtils;
import app.ui.VolumeDialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;

import gmin.app.reservations.pht.free.grps.ActGrps;
import gmin.app.reservations.pht.free.msgtpl.ActMsgTemplates;
import gmin.app.reservations.pht.free.sync.BTmainActivity;
import gmin.app.reservations.pht.free.thm2.ActThemes2;
import gmin.app.reservations.pht.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class AppConfigActivity extends ComponentActivity {

	/**
	 * Task kinds passed to BackupRestoreTask; doInBackground and onTaskDone branch on them.
	 */
	private static final int TASK_BACKUP = 1;
	private static final int TASK_RESTORE = 2;
	/**
	 * settingsStore writes the two close-day flags; settings is a snapshot of the whole settings
	 * table, loaded in onCreate and reloaded in onStart and saveVolume, so reads from it can lag
	 * behind direct table writes until the next reload.
	 */
	SettingsDatabase settingsStore = null;
	DatabaseHelper dbHelper = null;
	ContentValues settings = null;
	/**
	 * backupPath is the folder handed to BackupFileCreator.createBackup; it comes from the
	 * selectedFolder setting and falls back to the external storage root when blank.
	 */
	private LinearLayout settingsLayout = null;
	private AdView adView;
	ReservationMode reservMode;
	AppointmentButton entireDayButton = null;
	AppointmentButton halfDayButton = null;
	private String backupPath = null;
    /**
     * Alias of this, so the anonymous listeners and the inner task can pass the activity without
     * writing AppConfigActivity.this.
     */
    private final ComponentActivity activity = this;
    /**
     * backupResultPath is set by a finished backup or by a path-based folder pick, and
     * showFileBackupResultDlg reads it; backupUri is the source that a TASK_RESTORE reads.
     */
    String backupResultPath = null;
    Uri backupUri = null;
    /**
     * Created in onCreate; handed to the notification permission request and used to post the
     * delayed uncheck of the close-day boxes.
     */
    Handler handler = null;
    /**
     * Request code for the Bluetooth sync picker; onActivityResult matches the same literal 119
     * and relaunches the activity.
     */
    final int btPickRequest = 119;
    /**
     * Ringtone title and URI stay null until onStart loads them or the picker returns them;
     * saveSettings writes both back.
     */
    String ringtoneTitle = null;
    String ringtoneUri = null;

    /**
     * Receives the owner name typed in TextInputPopup. A message whose obj is not a String is not
     * consumed (false), and the field keeps its old text.
     */
    Handler.Callback nameHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            if (!(message.obj instanceof String)) {
                return false;
            }
            String res = (String) message.obj;
            if (res == null) res = "";
            // A name longer than 32 characters is cut to its first 31; for example, a 40-character
            // name keeps characters 0 to 30. A name of exactly 32 characters is kept whole.
            if (!res.isEmpty() && res.length() > 32) {
                res = res.substring(0, 31);
            }
            // Stored in shared preferences rather than the settings table, under the same
            // smsUserName key that onCreate reads to fill app_name2; commit writes synchronously.
            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(
                    getString(R.string.smsUserName),
                    res);
            edit.commit();
            TextView v = findViewById(R.id.app_name2);
            v.setText(res);
            return true;
        }
    };

    /**
     * VolumeDialog puts the chosen volume in arg1; saveVolume persists it at once instead of
     * waiting for the save button.
     */
    Handler.Callback volumeHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int newVal = message.arg1;
            saveVolume(newVal);
            return true;
        }
    };
    /**
     * -1 means no reservation chosen yet. onStart loads the first record only while it is -1, and
     * saveSettings passes the value to ApptLookup.setSelectedId.
     */
    private long reservationId = -1;

    /**
     * Called with the id the user picked in ItemListPopup. obj must hold a boxed Long for the cast
     * to long to succeed. If no record matches, the button is left unchanged. The label is the
     * start time followed directly by the title, with no separator.
     */
    Handler.Callback reservationHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
            long id = (long) message.obj;
            ContentValues v = ApptLookup.loadById(id, activity, dbHelper);
            if (v == null) return false;
            String k = v.getAsString(getResources().getString(R.string.starttimefield));
            String s = v.getAsString(getResources().getString(R.string.titlefield));
            showReservation(id, v.getAsInteger(
                    getResources().getString(R.string.colorfield)), k + s);
			return true;
		}
	};
    /**
     * Sentinels -1, "" and -1 mean "not loaded yet": onStart fills these from settings only while
     * they hold the sentinel, so a choice made earlier survives a later onStart. primaryIcon and
     * secondaryIcon start at -2, and onStart resets them to -1 before parsing the stored value.
     */
    private int reminderDays = -1;
    private String frequencyMode = "";
    private int refreshMode = -1;
    int primaryIcon = -2;
    int secondaryIcon = -2;
    /**
     * Captured once in onCreate from the stored mode; saveSettings compares it with reservMode to
     * decide whether reminders must be rescheduled.
     */
    private ReservationMode initialMode = null;

	/**
	 * Maps the four list entries to 7, 14, 21 or 28 days. Any other id leaves reminderDays
	 * unchanged but still reports the message as handled.
	 */
	Handler.Callback daysHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
			switch (message.arg1) {
			case R.id.m_dayslst1:
				reminderDays = 7;
				break;
			case R.id.m_dayslst2:
				reminderDays = 14;
				break;
			case R.id.m_dayslst3:
				reminderDays = 21;
				break;
			case R.id.m_dayslst4:
				reminderDays = 28;
				break;
			default:
				return true;
			}
			refreshDaysLabel();
			return true;
		}
	};

    /**
     * A null obj means the popup closed without a choice. Otherwise arg1 is the option code and
     * obj its label; the code is persisted immediately as a string, unlike days and frequency,
     * which wait for saveSettings.
     */
    Handler.Callback primaryIconHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
            if (message.obj == null) return true;
            primaryIcon = message.arg1;
            TextView textIcon = findViewById(R.id.reminderDescTxt);
            textIcon.setText((String) message.obj);
			refreshPrimaryIcon();
			SettingsDatabase.updateSetting(activity,
                    getString(R.string.primaryReminder),
                    primaryIcon + ""
			);
			return true;
		}
	};

	/**
	 * Mirror of primaryIconHandler for the SMS reminder: it updates smsDescTxt and the smsIcon
	 * image and stores the code under secondaryReminder straight away.
	 */
	Handler.Callback secondaryIconHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
			if (message.obj == null) return true;
            secondaryIcon = message.arg1;
            TextView textIcon = findViewById(R.id.smsDescTxt);
			textIcon.setText((String) message.obj);
			refreshSecondaryIcon();
			SettingsDatabase.updateSetting(activity,
                    getString(R.string.secondaryReminder),
                    secondaryIcon + ""
			);
			return true;
		}
	};

	/**
	 * Shows the image ReminderOptions maps to the current secondaryIcon code, including the -1
	 * used when no code is stored.
	 */
	private void refreshSecondaryIcon() {
		ImageView imgSms = findViewById(R.id.smsIcon);
		imgSms.setImageResource(ReminderOptions.colorForOption(activity, secondaryIcon));
	}

	/**
	 * Paints reservationBtn in the colour mapped from the record's colour value and records the
	 * id, so a later saveSettings stores this reservation.
	 */
	private void showReservation(long id, int color, String name) {
		Button b = activity.findViewById(R.id.reservationBtn);
		b.setBackgroundResource(ApptLookup.backgroundForMode(activity, color));
		b.setTextColor(Color.WHITE);
		b.setText(name);
		reservationId = id;
	}

    /**
     * Maps each menu entry to a text code. These are the same codes refreshFrequencyLabel
     * recognises and saveSettings writes under the frequency key. An unknown id leaves
     * frequencyMode as it was.
     */
    Handler.Callback frequencyHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
			switch (message.arg1) {
			case R.id.m_osrwt_day:
				frequencyMode = "DAY";
				break;
			case R.id.m_osrwt_week:
				frequencyMode = "WEEK";
				break;
			case R.id.m_osrwt_month:
				frequencyMode = "MONTH";
				break;
			case R.id.m_osrwt_year:
				frequencyMode = "YEAR";
				break;
			case R.id.m_osrwt_all:
                frequencyMode = "ALWAYS";
				break;
			default:
                return true;
			}

			refreshFrequencyLabel();
			return true;
		}
	};

    /**
     * Static, so shared by every instance of this activity; onCreate resets both to -1.
     */
    static int lastId;
    static int lastIndex;
    /**
     * Stores the integer resource value for the chosen mode, so refreshModeLabel can compare
     * against the same resources.
     */
    Handler.Callback refreshHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
			switch (message.arg1) {
            case R.id.m_osrwt_normal:
                refreshMode = getResources().getInteger(R.integer.selfReminderNormal);
                break;
            case R.id.m_osrwt_pushy:
                refreshMode = getResources().getInteger(R.integer.selfReminderPushy);
                break;
            case R.id.m_osrwt_weak:
                refreshMode = getResources().getInteger(R.integer.selfReminderWeak);
                break;
            default:
                return true;
			}
			refreshModeLabel();
			return true;
		}
	};

    /**
     * The three choices give 15 000, 60 000 or 300 000 ms. The value is shown through
     * intervalLabelRes and written at once as a decimal string under stopAlarmInterval.
     */
    Handler.Callback intervalHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message message) {
            int millis = 0;
			switch (message.arg1) {
            case R.id.m_ref_mill2:
                millis = 1 * 15 * 1000;
                break;
            case R.id.m_ref_mill3:
                millis = 1 * 60 * 1000;
                break;
            case R.id.m_ref_mill4:
                millis = 1 * 300 * 1000;
                break;
			}
            int labelRes = intervalLabelRes(millis);
            Button b = findViewById(R.id.intervalBtn);
            b.setText(activity.getString(labelRes));
            SettingsDatabase.updateSetting(
                    activity, activity.getString(R.string.stopAlarmInterval),
                    "" + millis
            );
			return true;
		}
	};

    /**
     * Maps a millisecond value to its label resource; only the seven listed values (3 s to 300 s)
     * have labels, and every other value returns -1. For example, onStart's default of 10 000 ms
     * resolves to interval____3, and 60 000 resolves to interval____6.
     */
    private int intervalLabelRes(int millis) {
        int labelRes = -1;
        switch (millis) {
        case 1 * 3 * 1000:
            labelRes = R.string.interval____1;
            break;
        case 1 * 5 * 1000:
            labelRes = R.string.interval____2;
            break;
        case 1 * 10 * 1000:
            labelRes = R.string.interval____3;
            break;
        case 1 * 15 * 1000:
            labelRes = R.string.interval____4;
            break;
        case 1 * 30 * 1000:
            labelRes = R.string.interval____5;
            break;
        case 1 * 60 * 1000:
            labelRes = R.string.interval____6;
            break;
        case 1 * 300 * 1000:
            labelRes = R.string.interval____7;
            break;
        }
        return labelRes;
    }

    /**
     * Colours the first token of the dismiss word in the theme accent colour. Tokens split on a
     * comma or a space, so "stop, now" colours characters 0 to 4. The field is replaced by the
     * trimmed text. Empty text splits to a single empty token, so the method returns before
     * touching the field.
     */
    private void highlightFirstWord() {
        EditText e = findViewById(R.id.razorMsgTxt);
        String s = e.getText().toString().trim();
        String[] a = s.split("[, ]");
        String firstWord = a[0];
        if (firstWord == null || firstWord.isEmpty()) return;
        Spannable sText = new SpannableString(s);
        int fColor = ThemeUtils.resolveColor(activity, R.attr.colorAccent);
        sText.setSpan(new ForegroundColorSpan(fColor), 0,
                firstWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        e.setText(sText);
    }

    /**
     * On success the signed-in account goes to initDriveCredentials; on failure the switch is
     * unchecked and a message is shown.
     */
    private void handleSignInIntent(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(result -> initDriveCredentials((GoogleSignInAccount) result))
                .addOnFailureListener(e -> {
                    // Unchecking the switch here also fires its change listener with false, which
                    // writes ntbcp=false to the preferences.
                    onSignInError(e);
                    ((CheckBox) findViewById(R.id.chkSwitchNTBCP)).setChecked(false);
                    ThemeUtils.showMessage(activity, getString(R.string.noSignInError));
                });
    }

    /**
     * Called from every onStart. It sets the switch from the ntbcp preference and then installs
     * the listener, so on the first call that initial setChecked does not run the gating below.
     */
    private void setupNotificationSwitch() {
        SharedPreferences ntbcpPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        boolean ntbcp = ntbcpPrefs.getBoolean("ntbcp", false);
        CheckBox chkSwitchNTBCP = findViewById(R.id.chkSwitchNTBCP);
        chkSwitchNTBCP.setChecked(ntbcp);
        chkSwitchNTBCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on passes through these checks in order: a valid pro state,
                // the notification permission on API 33+, notifications enabled, and a nonzero
                // AdSettings status. Only then does Google sign-in start. ntbcp becomes true only
                // in initDriveCredentials after sign-in succeeds.
                if (isChecked) {
                    boolean v = ProductExpiry.isNtbcpValid(activity);
                    if (!v) {
                        buttonView.setChecked(false);
                        String ok = getString(R.string.proActivationNeededDesc);
                        ThemeUtils.showMessage(activity, ok, null, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message message) {
                                return false;
                            }
                        });
                        return;
                    }
                    // When requestPermission reports that a request is in progress, the flow stops
                    // here; the switch stays checked, but the preference is not written.
                    if (Build.VERSION.SDK_INT >= 33) {
                        boolean requesting = CameraPermissionHelper.requestPermission(
                                activity, handler, 6
                        );
                        if (requesting == true) {
                            return;
                        }
                    }
                    // If notifications are off, the system's per-app notification settings open
                    // with request code 9999, and the method returns without writing the
                    // preference.
                    NotificationManagerCompat notManager = NotificationManagerCompat.from(activity);
                    boolean enabled = notManager.areNotificationsEnabled();
                    if (!enabled) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivityForResult(intent, 9999);
                        return;
                    }
                    // A zero status from AdSettings reverts the switch and shows the message
                    // explaining what is needed.
                    if (AdSettings.getStatus(activity) == 0) {
                        ThemeUtils.showMessage(activity, getString(R.string.sku2NeededDesc));
                        buttonView.setChecked(false);
                        return;
                    }

                    requestGoogleSignIn();
                } else {
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("ntbcp", false);
                    edit.commit();
                }
            }
        });
        // Tapping the label only shows the short and long descriptions of the option; the callback
        // returns false and changes nothing.
        findViewById(R.id.lblSwitchNTBCP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = getString(R.string.ntbShort);
                String s2 = getString(R.string.ntbLong);
                ThemeUtils.showMessage(activity, s, s2, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message message) {
                        return false;
                    }
                });
            }
        });
    }

    // called when sign in with Google succeeds
    private void initDriveCredentials(GoogleSignInAccount account) {
        GoogleAccountCredential c = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton(com.google.api.services.drive.DriveScopes.DRIVE_FILE));
        c.setSelectedAccount(account.getAccount());

        new Drive.Builder(
                new NetHttpTransport(),
                new GsonFactory(),
                c)
                .setApplicationName(getString(R.string.app_name))
                .build();
        SharedPreferences ntbcpPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor edit = ntbcpPrefs.edit();
        edit.putBoolean("ntbcp", true);
        edit.commit();
    }

	@SuppressWarnings("unused")
	private static void onSignInError(Exception e) {
		//no logging
	}

    /**
     * Asks for the email and the DRIVE_FILE scope. The result returns under request code 31047,
     * which onActivityResult handles before its RESULT_OK filter.
     */
    private void requestGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new
                        Scope(com.google.api.services.
                        drive.DriveScopes.DRIVE_FILE))
                .build();

        startActivityForResult(GoogleSignIn.getClient(activity, gso).getSignInIntent(), 31047);
    }

    /**
     * An empty or unrecognised code returns early, leaving the button's previous text in place.
     */
    private void refreshFrequencyLabel() {
		if (frequencyMode == null || frequencyMode.isEmpty()) return;

		int labelRes = -1;
		if (frequencyMode.equals("ALWAYS")) {
			labelRes = R.string.alwaysFrequency;
		} else if (frequencyMode.equals("DAY")) {
			labelRes = R.string.everyDay;
		} else if (frequencyMode.equals("WEEK")) {
			labelRes = R.string.everyWeek;
		} else if (frequencyMode.equals("MONTH")) {
			labelRes = R.string.everyMonth;
		} else if (frequencyMode.equals("YEAR")) {
			labelRes = R.string.everyYear;
		}
		if (labelRes == -1) return;
		Button b = activity.findViewById(R.id.frequencyBtn);
		b.setText(activity.getString(labelRes));
	}

	/**
	 * Only 7, 14, 21 and 28 have labels; any other stored number leaves the button text as it was.
	 */
	private void refreshDaysLabel() {
		if (reminderDays == -1) return;
		int labelRes = -1;
		if (reminderDays == 7) {
			labelRes = R.string.daysLbl1;
		} else if (reminderDays == 14) {
			labelRes = R.string.daysLbl2;
		} else if (reminderDays == 21) {
			labelRes = R.string.daysLbl3;
		} else if (reminderDays == 28) {
			labelRes = R.string.daysLbl4;
		}
		if (labelRes == -1) return;
		Button b = activity.findViewById(R.id.daysBtn);
		b.setText(activity.getString(labelRes));
	}

	private void refreshPrimaryIcon() {
		ImageView imgReminder = findViewById(R.id.smsIcon2);
        imgReminder.setImageResource(ReminderOptions.colorForOption(activity, primaryIcon));
	}

	/**
	 * Compares against the same integer resources that refreshHandler stores; a stored value
	 * matching none of them leaves the label unchanged.
	 */
	private void refreshModeLabel() {

		int labelRes = -1;
		if (refreshMode == getResources().
				getInteger(R.integer.selfReminderWeak)) {
			labelRes = R.string.allAppsVolumeReminder;
		} else if (refreshMode == getResources().
				getInteger(R.integer.selfReminderPushy)) {
			labelRes = R.string.volume2Reminder;
		} else if (refreshMode == getResources().
				getInteger(R.integer.selfReminderNormal)) {
			labelRes = R.string.volumeReminder;
		}
		if (labelRes == -1) return;
		Button b = activity.findViewById(R.id.refreshBtn);
		b.setText(activity.getString(labelRes));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 31047) {
            if (resultCode == RESULT_OK && data != null) {
                handleSignInIntent(data);
            } else {
                CheckBox chkSwitchNTBCP = findViewById(R.id.chkSwitchNTBCP);
                chkSwitchNTBCP.setChecked(false);
                ThemeUtils.showMessage(activity, getString(R.string.noSignInError));
            }
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        // From the theme screen: an idx of 0 or more means a theme was chosen. After a 300 ms
        // delay the activity finishes and starts a new instance, so onCreate applies the new
        // theme.
        if (requestCode == 34290) {
            int val = data.getIntExtra("idx", -1);
            if (val < 0) {
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                    startActivity(new Intent(activity, activity.getClass()));
                    overridePendingTransition(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
            }, 300);
            return;
        } else if (requestCode == 17032) {
            BackupHelper b = new BackupHelper();
            b.readResult(activity, data);
            if (!b.isReady(activity)) return;
            SettingsDatabase.migrateDataDir(activity);
            return;
        } else if (requestCode == 17033) {
            BackupHelper b = new BackupHelper();
            b.readResult(activity, data);
            if (!b.isReady(activity)) return;
            SettingsDatabase.migrateDataDir(activity);
            new BackupRestoreTask(
                    TASK_BACKUP,
                    getResources().getString(R.string.compatBackingUp)
            ).execute();
        } else if (requestCode == 17034) {
            BackupHelper b = new BackupHelper();
            backupUri = b.getResultUri(activity, data);
            b.grantPermission(getApplicationContext(), backupUri);
            try {
                new BackupRestoreTask(
                        TASK_RESTORE,
                        getResources().getString(R.string.compatRestoring)
                ).execute();
            } catch (Exception z) {
                //no logging
            }
            return;
        } else if (requestCode != 31043 && requestCode == getResources().
                getInteger(R.integer.folder_select_act_req_code)) {
			backupPath = data.getStringExtra(
                    getResources().
                            getString(R.string.selectedFolder));
            String s = backupPath.replace("/mnt", "");
            if (s.length() > 12) {
                s = s.substring(0, 7);
			}
            Context ctx = getApplicationContext();
            String tblSettings = ctx.getResources()
                    .getString(R.string.tbsettings);
            ContentValues cv = new ContentValues();
            cv.put(getResources()
                            .getString(R.string.settvaluecol),
                    backupPath);

			String whereClause = ctx.getResources().
					getString(R.string.settkeycol) + " = ?";
			String[] whereArgs = new String[] { getResources().
					getString(R.string.selectedFolder) };
			dbHelper.getWritableDatabase().
					update(tblSettings, cv,
                            whereClause,
							whereArgs);
        }

        // Path-based restore: the returned file path is wrapped in a file URI and restored. A
        // result without the extra is ignored.
        if (requestCode == 83928) {
            if (!data.hasExtra(getResources().
                    getString(R.string.selectedFolder))) return;
            backupResultPath = data.getStringExtra(
                    getResources().
                            getString(R.string.selectedFolder));
            backupUri = Uri.fromFile(new File(backupResultPath));
            new BackupRestoreTask(TASK_RESTORE,
                    getResources().getString(R.string.compatRestoring)).execute();
        }

        // Ringtone picker result. The title is taken from the Ringtone object; ringtoneUri becomes
        // null when the picker returns no URI. Neither value is saved until saveSettings.
        if (requestCode == 121) {
            Uri uri = null;
            uri = data.getParcelableExtra(RingtoneManager.
                    EXTRA_RINGTONE_PICKED_URI);
            ringtoneTitle = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
            Ringtone ringtone = RingtoneManager.getRingtone(
                    getApplicationContext(),
                    uri);
            ringtoneTitle = ringtone.getTitle(getApplicationContext());
            if (uri != null) {
                ringtoneUri = uri.toString();
            } else {
                ringtoneUri = null;
            }
            if (ringtoneTitle != null)
                ((Button) findViewById(R.id.ringtoneBtn)).
                        setText(ringtoneTitle);
            else
                ((Button) findViewById(R.id.ringtoneBtn)).
                        setText("-");
        }
        // Return from the Bluetooth sync screen: the activity relaunches with rst=1, so the new
        // instance's onStart checks for imminent bookings.
        if (requestCode == 119) {
            new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.setResult(RESULT_OK);
					activity.finish();

					Intent intent = new Intent(activity, activity.getClass())
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rst", 1);
					activity.startActivity(intent);
					activity.overridePendingTransition(
							android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			}, 400);
		}
	}

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the theme to the views after a configuration change, using the same resource
        // id as onCreate.
        ThemeUtils.applyTheme(activity, 2131296308);
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.a_rpp);
        ThemeUtils.applyTheme(activity, 2131296308);
        ProductExpiry.isAdb180Valid(activity);

        settingsStore = new SettingsDatabase(getApplicationContext());
        settings = SettingsDatabase.loadAllSettings(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();

        reservationId = -1;
        lastId = -1;
        lastIndex = -1;

		Button b = findViewById(R.id.lookThemeBtn);
        ThemeUtils.styleButton(activity, b);
        findViewById(R.id.lookThemeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent1 = new Intent(getApplicationContext(), ActThemes2.class);
				startActivityForResult(intent1, 34290);

				return;
			}
		});
		findViewById(R.id.templatesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(getApplicationContext(), ActMsgTemplates.class);
				startActivityForResult(intent1, 44260);

				return;
			}
		});
        // A blank stored folder falls back to the external storage root; onStart repeats this
        // check.
        backupPath = settings.getAsString(getResources().getString(R.string.selectedFolder));
        if (backupPath.trim().equals("")) {
            backupPath = Environment.getExternalStorageDirectory().
                    getAbsolutePath();
		}
        final int entireDay = getApplicationContext().
                getResources().
                getInteger(R.integer.entire_day_value_code);

        // The stored mode is compared with the entire-day code: a match selects the entire-day
        // mode, and any other value selects the half-day mode.
        Integer reservMode0 = settings.
                getAsInteger(getApplicationContext().getResources().
                        getString(2131886244));
        if (reservMode0 == entireDay) reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
        else reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
        if (initialMode == null) initialMode = reservMode;

		// The folder, restore and sync buttons all go through runFileAction, which chooses its
		// action by the view id.
		findViewById(R.id.selectFolderBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runFileAction(v, "");
			}
		});

        findViewById(R.id.saveSettingsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings(v);
			}
		});

        findViewById(R.id.resFilesDescTxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(getApplicationContext(), ActWebCal.class);
				startActivityForResult(intent2, 31045);
			}
		});

		// The reservation list popup returns the chosen record id to reservationHandler.
		findViewById(R.id.reservationBtn).setOnClickListener(new
				View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ItemListPopup.showItemList(
								activity,
								v,
								dbHelper,
								reservationHandler
						);
					}
				});

        findViewById(R.id.groupsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent1 = new Intent(getApplicationContext(), ActGrps.class);
				startActivityForResult(intent1, 83941);

				return;
			}
		});

        findViewById(R.id.resTypesDescTxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(
						getApplicationContext(),
						ResourcesListAct.class
				);
				startActivityForResult(i, getResources().
						getInteger(R.integer.resources_act_req_code));
				return;
			}
		});

		// Each list popup sends the id of the tapped entry in arg1 to its handler, which maps it
		// to a value and refreshes the button label.
		findViewById(R.id.daysBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String titleTxt = activity.getString(R.string.daysTransHdr);

				ButtonListPopup.showButtonDialog(activity, v, titleTxt,
                        ButtonListPopup.KIND_SIX,daysHandler);
			}
		});

		findViewById(R.id.frequencyBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String titleTxt = activity.getString(R.string.everyFrequency);

				ButtonListPopup.showButtonDialog(activity, v, titleTxt,
                        ButtonListPopup.KIND_FOUR,frequencyHandler);
			}
		});

		findViewById(R.id.refreshBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String titleTxt = activity.getString(R.string.self_reminder_txt);

				ButtonListPopup.showButtonDialog(activity, v, titleTxt,
                        ButtonListPopup.KIND_FIVE,refreshHandler);
			}
		});

		findViewById(R.id.app_name2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TextView t = (TextView) findViewById(R.id.app_name2);
                String k = t.getText().toString();
                if (k == null) k = "";
                String titleTxt = activity.getString(R.string.your_owner_hint);
                TextInputPopup.showTextInputDialog(activity, v, titleTxt,
                        k, nameHandler);
			}
		});

		findViewById(R.id.restoreBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runFileAction(v, "");
			}
		});

		findViewById(R.id.synchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				runFileAction(v, "");

			}
		});

		// Opens the Bluetooth sync screen as a pick; its result, under btPickRequest, restarts
		// this activity.
		findViewById(R.id.restoreLabel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, BTmainActivity.class);
				i.setAction(Intent.ACTION_PICK);
				startActivityForResult(i, btPickRequest);
			}
		});

		// Devices that can neither send SMS nor make calls get no phone row.
		if (!PhoneActions.isSmsCapable(activity) && !PhoneActions.isVoiceCapable(activity)) {
			((RelativeLayout) findViewById(R.id.phoneRow)).setVisibility(View.GONE);
		}

		// Lists notification tones with no preselected tone; the pick returns under request code
		// 121.
		findViewById(R.id.ringtoneBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.availableTones));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				startActivityForResult(intent, 121);
			}
		});
		// The current volume comes from the settings snapshot, which saveVolume reloads, so
		// reopening the dialog shows the last saved value.
		findViewById(R.id.volumeBtn).setOnClickListener(new View.OnClickListener()
		{
            public void onClick (View v) {
                int curVolume = Integer.parseInt(settings.getAsString(activity.getString(R.string.reminderVolume)));
                VolumeDialog.showVolumePopup(
                        activity,
                        v,
                        dbHelper,
                        curVolume,
                        ringtoneUri,
                        volumeHandler
                );
			}
		});
		// The three ids offered here are the only ones intervalHandler maps to a millisecond
		// value.
		findViewById(R.id.intervalBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v) {
                ChoiceDialog.show(
                        activity,
                        intervalHandler,
                        R.layout.m_refresh,
                        new int[] {
                                R.id.m_ref_mill2,
                                R.id.m_ref_mill3,
                                R.id.m_ref_mill4
                        },
                        activity.getString(R.string.refreshAlarmsInterval),
                        Gravity.CENTER, v
                );
            }
		});
        // A stored "1" checks the box. Both boxes are set before closeDaysListener is attached, so
        // restoring the saved state does not start the exact-alarm check.
        if (SettingsDatabase.findSetting(activity,
                        activity.getString(R.string.closeEntireDayReservation)).equals("1")) {
			((CheckBox) findViewById(R.id.cbxCloseEntireDayRsrv)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.cbxCloseEntireDayRsrv)).setChecked(false);
		}
        if (SettingsDatabase.findSetting(activity,
                        activity.getString(R.string.closePartialDayReservation)).equals("1")) {
			((CheckBox) findViewById(R.id.cbxClosePartialDayRsrv)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.cbxClosePartialDayRsrv)).setChecked(false);
		}
		// Checking either box when exact alarms cannot be scheduled posts, 120 ms later, an
		// uncheck of both boxes and the system's exact-alarm request. Unchecking does nothing
		// here; the flags are written only by saveSettings.
		CompoundButton.OnCheckedChangeListener closeDaysListener =
				new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                        if (isChecked) {
				            ExactAlarmHelper h = new ExactAlarmHelper();
                            if (!ExactAlarmHelper.canSchedule(activity)) {
                                handler.
                                        postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((CheckBox) findViewById(R.id.cbxCloseEntireDayRsrv)).setChecked(false);
                                                        ((CheckBox) findViewById(R.id.cbxClosePartialDayRsrv)).setChecked(false);
                                                        ExactAlarmHelper.requestExactAlarm(activity);
                                                    }}, 120);
                            }
						}
					}
				};
		((CheckBox) findViewById(R.id.cbxShowBalloon)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(getString(R.string.showBalloonAtLaunch), isChecked);
				edit.commit();
			}
		});
		((CheckBox) findViewById(R.id.cbxCloseEntireDayRsrv)).setOnCheckedChangeListener(closeDaysListener);
		((CheckBox) findViewById(R.id.cbxClosePartialDayRsrv)).setOnCheckedChangeListener(closeDaysListener);

		// Opens the public calendars address from resources in whatever app handles ACTION_VIEW.
		findViewById(R.id.btnImportPublicCal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.publicCalendarsURL)));
				startActivity(intent1);
			}
		});
		findViewById(R.id.btnRemoveAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(activity, PurchaseProdAct.class);
				startActivity(intent1);
			}
		});
        // Any exception while binding the ad text or its click is swallowed, so the rest of the
        // screen still gets set up.
        try {
            BannerAdHelper ads = new BannerAdHelper();
            ads.bind(getApplicationContext(),
                    (TextView) findViewById(R.id.adText));
            findViewById(R.id.adLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    ads.showDialog(activity, "", false);
				}
				
			});
		} catch (Exception ignored) {
            //no logging
        }

        // Shows the owner name saved by nameHandler, or an empty string if none is saved.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String defaultVal = "";
        String res = prefs.getString(getString(R.string.smsUserName), defaultVal);
        TextView v = findViewById(R.id.app_name2);
        v.setText(res);

        // Primary reminder options: the popup offers eight option ids and reports the choice to
        // primaryIconHandler.
        findViewById(2131296599).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view0) {
				ReminderOptions.showOptionsPopup(
						activity, view0,
                        activity.getString(R.string.alertReminderLbl),
                        R.layout.reminder1dlg,
                        new int[] {
                                2131296449, 2131297207, 2131297208, 2131297206,
                                2131297213, 2131297210, 2131297211, 2131297212
                        },
						primaryIconHandler,
						0);
			}
		});
		// The SMS reminder popup needs SMS capability and exact-alarm permission. Without the
		// permission, the system request is posted and the popup is not shown.
		findViewById(2131296600).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PhoneActions.isSmsCapable(activity)) return;
                ExactAlarmHelper alarmHelper = new ExactAlarmHelper();
				if (!ExactAlarmHelper.canSchedule(activity)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ExactAlarmHelper.requestExactAlarm(activity);
                        }
                    });
                    return;
                }
                ReminderOptions.showOptionsPopup(
						activity, view,
                        activity.getString(R.string.smsReminderLbl),
                        R.layout.reminder2dlg,
                        new int[] {
                                2131296449, 2131297207, 2131297208, 2131297206,
                                2131297213, 2131297210, 2131297211, 2131297212
                        },
						secondaryIconHandler,
						0
				);
			}
		});
	}

    /**
     * Releases the ad view if one is set and closes the database helper, which the inner task and
     * handlers share.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
        if (dbHelper != null) dbHelper.close();
    }

	@Override
	protected void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}

	/**
	 * Code 3894 opens the notification settings on API 33+. Code 1 is the permission asked for by
	 * the restore button; when CameraPermissionHelper returns 0, the restore action is retried
	 * through runFileAction.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
	    if (requestCode == 3894) {
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
            }
        } else if (requestCode == 1) {
            final int resultHandled = CameraPermissionHelper.handleResult(
                    this, new Handler(),
                    requestCode,
                    permissions, grantResults
            );
            if (resultHandled == 0) {
                View v = findViewById(R.id.restoreBtn);
                String s = "";
                runFileAction(v, s);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();

        // The rst extra is removed after reading, so a later onStart of the same instance does not
        // prompt again.
        int launch = 0;
        try {
            launch = getIntent().
                    getIntExtra("rst", 0);
            getIntent().removeExtra("rst");
        } catch (Exception ignored) {
        }
        // Only after a self-relaunch (rst=1) with a booking ReservationDb reports as imminent does
        // the screen ask for notification access, and only when it is not yet allowed.
        if (launch == 1 && ReservationDb.hasImminentBooking(activity, dbHelper)) {
            NotificationAccess notificationAccess = new NotificationAccess();
            if (!notificationAccess.isAllowed(activity)) {
                ThemeUtils.showMessage(activity,
                        activity.getString(R.string.noSdlNotification),
                        null,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message message) {
                                notificationAccess.requestAllowed(activity);
                                return false;
                            }
                        }
                );
            }
        }
        settings = SettingsDatabase.loadAllSettings(getApplicationContext());
        if (backupPath.trim().equals("")) {
            backupPath = Environment.getExternalStorageDirectory().
                    getAbsolutePath();
		}
		String s = backupPath.replace("/mnt", "");
		if (s.length() > 12) {
			s = s.substring(0, 7);
		}

        setupNotificationSwitch();

        // A missing or non-numeric setting leaves -1, which describeOption and colorForOption then
        // receive.
        primaryIcon = -1;
        try {
            primaryIcon = Integer.parseInt(SettingsDatabase.findSetting(
                    activity, getString(R.string.primaryReminder)));
        } catch (Exception ignored) {
        }
        TextView textIcon = findViewById(R.id.reminderDescTxt);
        textIcon.setText(ReminderOptions.
                describeOption(activity, primaryIcon));
        refreshPrimaryIcon();

        secondaryIcon = -1;
        try {
            secondaryIcon = Integer.parseInt(SettingsDatabase.findSetting(
                    activity, getString(R.string.secondaryReminder)));
        } catch (Exception ignored) {
        }
        textIcon = findViewById(R.id.smsDescTxt);
        textIcon.setText(ReminderOptions.
                describeOption(activity, secondaryIcon));
        refreshSecondaryIcon();

        setTitle(getApplicationContext().getResources().
                getString(2131887292));
		// Width is half the screen minus two sidebar widths. For example, 1080 px with a 40 px
		// sidebar gives 540 - 80 = 460 px.
		int buttonWidth = (getResources().getDisplayMetrics().widthPixels/2) -
                getResources().getDimensionPixelSize(R.dimen.sidebar_view_width) * 2;
		int buttonHeight = getResources().
                getDimensionPixelSize(R.dimen.button_height);
		getSharedPreferences(getPackageName(), MODE_PRIVATE);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.row_height)
		);
		layoutParams.setMargins(0, 0, 0, 0);
		
        // Each mode button, when tapped, swaps in the other button and sets reservMode to the
        // other button's mode, so the button on screen always matches reservMode.
        entireDayButton = new AppointmentButton(getApplicationContext(),
                    -1L,
                    ReservationMode.RESERV_MODE_ENTIRE_DAY,
                    ButtonShape.SQUARE,
                    buttonWidth,
                    buttonHeight,
                    1.0F,
                    -10971284,
                    -10971284,
                    -10971284,
                    R.drawable.ic_monitor
		);
		entireDayButton.setContentDescription("reservModeBtn");
		entireDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.reservModeBtn)).
						removeAllViews();
				((LinearLayout) findViewById(R.id.reservModeBtn)).
						addView(halfDayButton, layoutParams);
				((LinearLayout) findViewById(R.id.reservModeBtn)).invalidate();
                reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
			}
		});
        halfDayButton = new AppointmentButton(getApplicationContext(),
                    -1L,
                    ReservationMode.RESERV_MODE_FROM_HALF_DAY,
                    ButtonShape.SLASH,
                    buttonWidth,
                    buttonHeight,
                    1.0F,
                    -10971284,
                    -10971284,
                    -10971284,
                    R.drawable.ic_monitor
		);
		halfDayButton.setContentDescription("reservModeBtn");
		halfDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.reservModeBtn)).
						removeAllViews();
				((LinearLayout) findViewById(R.id.reservModeBtn)).
						addView(entireDayButton, layoutParams);
				((LinearLayout) findViewById(R.id.reservModeBtn)).invalidate();
                reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
			}
		});
		((LinearLayout) findViewById(R.id.reservModeBtn)).removeAllViews();
		Integer reservMode0 = settings.
                getAsInteger(getApplicationContext().getResources().
                        getString(2131886244));
		if (reservMode0 == getApplicationContext().getResources().
				getInteger(R.integer.entire_day_value_code)) {
			((LinearLayout) findViewById(R.id.reservModeBtn)).
					addView(entireDayButton, layoutParams);
		} else {
			((LinearLayout) findViewById(R.id.reservModeBtn)).
					addView(halfDayButton, layoutParams);
		}
		((LinearLayout) findViewById(R.id.reservModeBtn)).invalidate();

        // An unparsable or missing stored value falls back to 14 days.
        if (reminderDays == -1) {
            String voTxt = settings.
                    getAsString(activity.getResources().
                    getString(R.string.reminderDays));
            try {
                reminderDays = Integer.parseInt(voTxt);
            } catch (Exception e) {
                reminderDays = 14;
            }
        }
		refreshDaysLabel(); //will display reminderDays

        // With no reservation chosen, the first record is shown; the assignment inside the call
        // also sets reservationId. Any exception, such as from an empty table, leaves the button
        // untouched.
        if (reservationId == -1) {
            try {
                ContentValues v = ApptLookup.firstRecord(activity, dbHelper);
                Long key = v.getAsLong("_id");
                String k = v.getAsString(getResources().
                        getString(R.string.starttimefield));
                String s0 = v.getAsString(getResources().
                        getString(R.string.titlefield));
                showReservation(reservationId = key,
                        v.getAsInteger(getResources().
                                getString(R.string.colorfield)), k + s0);
            } catch (Exception e) {
            }
        }
        // The stored frequency code is taken as is; refreshFrequencyLabel ignores codes it does
        // not know.
        if (frequencyMode == null || frequencyMode.isEmpty()) {
            String voTxt = settings.
                    getAsString(activity.getResources().
                            getString(R.string.frequency));
			frequencyMode = voTxt;
		}
		refreshFrequencyLabel(); //will display frequencyMode
        // The integer read here is what refreshModeLabel compares and what saveSettings writes
        // back.
        if (refreshMode == -1) {
            refreshMode = settings.getAsInteger(getResources().
                    getString(R.string.refreshEvery));
		}
		refreshModeLabel(); //will display refreshMode

		boolean showBalloon = getSharedPreferences(getPackageName(), MODE_PRIVATE).
				getBoolean(getString(R.string.showBalloonAtLaunch), true);		// true = default

		if (showBalloon) {
			((CheckBox) findViewById(R.id.cbxShowBalloon)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.cbxShowBalloon)).setChecked(false);
		}
		if (PhoneActions.isSmsCapable(activity) || PhoneActions.isVoiceCapable(activity)) {
			if (settings.getAsString(getResources().
					getString(R.string.autoReplyMode)).trim().equals("Y")) {
				((CheckBox) findViewById(R.id.cbxAutoResponder)).setChecked(true);
			} else {
				((CheckBox) findViewById(R.id.cbxAutoResponder)).setChecked(false);
			}
		}
        // Creates the backup folder if it is missing; a failure is ignored.
        File f = new File(backupPath);
        if (!f.isDirectory()) {
            try {
                f.mkdirs();
            } catch (Exception e) {
                //no logging
            }
        }
        // Stored title and URI are used only when the picker has not set them; an empty or null
        // title shows as "?".
        if (ringtoneTitle == null) {
            ringtoneTitle = settings.getAsString(getApplicationContext().getResources().
                    getString(R.string.reminderTone));
        }
        if (ringtoneUri == null) {
            ringtoneUri = settings.getAsString(getApplicationContext().getResources().
                    getString(R.string.reminderToneUri));
        }
        if (ringtoneTitle == null) ringtoneTitle = "?";
        if (ringtoneTitle.isEmpty()) ringtoneTitle = "?";
        ((Button) findViewById(R.id.ringtoneBtn)).
                setText(ringtoneTitle);
        // The stored volume is shown as a percentage of the music stream maximum using integer
        // division; for example, 7 of 15 gives 700 / 15 = 46 %.
        final int curVolume = Integer.parseInt(settings.getAsString(getApplicationContext().getResources().
                getString(R.string.reminderVolume)));
        AudioManager am = (AudioManager)activity.getApplicationContext().getSystemService(AUDIO_SERVICE);
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((Button) findViewById(R.id.volumeBtn)).
                setText(((curVolume * 100) / maxVol) + " %");

        // Default is 10 s when the setting is missing or not a number, which intervalLabelRes maps
        // to interval____3.
        int rtime = 10 * 1000; 	//default = 10 s
        try {
            rtime = Integer.parseInt(
                    SettingsDatabase.findSetting(
                            activity, activity.
                                    getString(R.string.stopAlarmInterval)
                    )
            );
        } catch (Exception e) {
        }
        int labelRes0 = intervalLabelRes(rtime);
        Button b2 = findViewById(R.id.intervalBtn);
        b2.setText(activity.getString(labelRes0));

        // The stored dismiss word is loaded only into an empty field, so text the user has typed
        // but not saved survives another onStart.
        if (((EditText) findViewById(R.id.razorMsgTxt)).getText().
                toString() == null || ((EditText) findViewById(R.id.razorMsgTxt)).
                        getText().toString().isEmpty()) {
            ((EditText) findViewById(R.id.razorMsgTxt)).setText(
                    settings.getAsString(activity.getString(R.string.dismissWord)));
        }
        highlightFirstWord();

		// dbVersion holds epoch milliseconds. Values of four or more characters are shown as day,
		// abbreviated month, year and 24-hour time.
		String s2 = settings.getAsString(getApplicationContext().getResources().
                getString(R.string.dbVersion));
		if (s2 != null && s2.trim().length() > 3) {
			long stamp = Long.parseLong(s2);
			TextView tv = (TextView) findViewById(R.id.dbVerTxt);
			Calendar c0 = Calendar.getInstance();
			c0.setTimeInMillis(stamp);
			tv.setText(String.format(Locale.getDefault(), "%te-%tb-%tY %tR", c0,c0,c0,c0));
		}
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Acts by the id of the view passed in. The folder button starts the folder pick. The sync
     * button backs up when a folder is ready and otherwise asks for one. The restore button first
     * asks for permission code 1, returning true while the request is pending, and then exports to
     * the saved backup URI or to null when none is ready.
     */
    public boolean runFileAction(View v, String s) {
        if (v.getId() == R.id.selectFolderBtn) {
            BackupHelper b = new BackupHelper();
            b.startBackup(activity);
            return false;
        }
        if (v.getId() == R.id.synchBtn) {
            BackupHelper b = new BackupHelper();
            if (true == b.isReady(activity)) {
                new BackupRestoreTask(
                        TASK_BACKUP,
                        getResources().getString(R.string.compatBackingUp)
                ).execute();
            } else {
                b.requestFolder(activity);
            }
        } else if (v.getId() == R.id.restoreBtn) {
            final int fileMode = Context.MODE_PRIVATE;
            SharedPreferences prefs = getSharedPreferences(getPackageName(), fileMode);

            if (true == CameraPermissionHelper.requestPermission(
                    this, new Handler(),
                    1
            )) {
                return true;
            }
            BackupHelper b = new BackupHelper();
            if (!b.isReady(activity)) {
                b.exportTo(activity, null);
            } else {
                b.exportTo(activity, b.getBackupUri(activity));
            }
            return true;

        }
        return true;
    }

    /**
     * Finds the backup file named by the last path segment of backupResultPath in the backup tree
     * and shows a popup naming it, with a button to share it. If a name was recorded but no such
     * file exists, no popup appears.
     */
    public void showFileBackupResultDlg(View v) {
        String basename = "";

        if (backupResultPath != null && backupResultPath.contains(File.separator)) {
            int startIndex = backupResultPath.lastIndexOf(File.separator) + 1;
            basename = backupResultPath.substring(startIndex);
        }

        BackupHelper bh = new BackupHelper();
        Uri uriBackup = bh.getBackupUri(activity);
        if (uriBackup == null) return;
        DocumentFile docBackup = DocumentFile.fromTreeUri(activity, uriBackup);
        DocumentFile doc = docBackup.findFile(basename);
        if (doc == null && backupResultPath != null && !backupResultPath.isEmpty()) return;
        Uri resultUri = doc != null ? doc.getUri() : uriBackup;

        String title;
        // A path without a colon gets the exported title. Otherwise the part after the last colon
        // becomes the shown name and the part before the first colon is the location:
        // "/document/primary:Backups/a.bk" gives location "/document/primary" and name
        // "/Backups/a.bk".
        if (!resultUri.getPath().contains(":")) {
            title = getString(R.string.clipboardExported);
        } else {
            basename = File.separator + resultUri.getPath().substring(
                    resultUri.getPath().lastIndexOf(":") + 1
            );
            String locationName = resultUri.getPath().substring(
                    0, resultUri.getPath().indexOf(":")
            );
            if (locationName.contains(getString(R.string.transferCloud))) {
                title = getString(R.string.clipboardExported);
            }
            else {
                title = getString(R.string.saveAs);
            }
        }

        PopupBuilder pb = new PopupBuilder();
        pb.inflate(activity,
                R.layout.popup_picture_dialog);
        final View view = pb.getContentView();

        final PopupWindow popupAlert = pb.getPopupWindow();

        // With no recorded result, the popup shows a warning icon and the empty-folder text, and
        // hides the send button.
        if (backupResultPath == null || backupResultPath.isEmpty()) {
            title = " !";
            pb.setTitle(title);
            ((TextView) view.findViewById(R.id.popup_picture_text)).
                    setTextColor(ThemeUtils.resolveColor(activity,
                            R.attr.colorHint));
            ((TextView) view.findViewById(R.id.popup_picture_text)).
                    setText(getString(R.string.selectedFolderEmpty));

            ((ImageButton) view.findViewById(R.id.saveSettingsBtn)).
                    setImageResource(R.drawable.ic_warning);
            view.findViewById(R.id.popup_picture_send_btn).setVisibility(View.GONE);
        } else {
            pb.setTitle(title);

            ((TextView) view.findViewById(R.id.popup_picture_text)).
                    setMaxLines(6);
            ((TextView) view.findViewById(R.id.popup_picture_text)).
                    setText(basename);
        }
        view.findViewById(R.id.popup_picture_send_btn).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupAlert.dismiss();
                        // Shares the file as a binary stream with read permission granted to the
                        // receiving app; the subject carries the app name, the backup type and the
                        // current date and time.
                        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String type = "application/x-binary";
                        emailIntent.setDataAndType(resultUri, type);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.app_name) + " - " +
                                        getString(R.string.backup_type_comp_txt) + "  " +
                                        DateFormatUtil.formatDateTime(getApplicationContext(),
                                                Calendar.getInstance()));
                        startActivity(
                                Intent.createChooser(
                                        emailIntent,
                                        getResources().getText(R.string.backupFileSent))
                        );
                    }
                });
        view.findViewById(R.id.saveSettingsBtn).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupAlert.dismiss();
                    }
                });

        pb.show(activity, v, ThemeUtils.getThemeIndex(activity));
    }

    /**
     * Writes each setting as an UPDATE on its row in the settings table, matched by the key
     * column, so the rows must already exist; an UPDATE creates none. It then reschedules
     * reminders if the mode changed, sets the result and finishes. Any view other than save or
     * cancel still finishes, without setting a result.
     */
    public boolean saveSettings(View v) {
        AutoCompleteTextView acTextView = (AutoCompleteTextView)
				findViewById(R.id.destinationAddressTxt);
        if (v.getId() == R.id.saveSettingsBtn) {
			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
            String tblname = getApplicationContext().getResources().
			        getString(R.string.tbsettings);
			ContentValues cv = new ContentValues();

            final int entireDay = getApplicationContext().
                    getResources().
                    getInteger(R.integer.entire_day_value_code);
			final int halfDay = getApplicationContext().getResources().
                    getInteger(R.integer.half_day_value_code);
            // The mode is stored as the entire-day or half-day integer code, which onCreate and
            // onStart compare against entire_day_value_code.
            int fieldVal = (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) ? entireDay : halfDay;
			cv.clear();
			cv.put(getApplicationContext().getResources()
							.getString(R.string.settvaluecol),
                    fieldVal);
			String whereClause = getApplicationContext().
                    getResources().
					getString(R.string.settkeycol) + " = ?";
			String[] whereArgs = new String[] {
                    getApplicationContext().getResources().
							getString(2131886244)
			};
			dbHelper.getWritableDatabase().
					update(tblname, cv,
                            whereClause,
							whereArgs);
			cv.clear();
            // A days value never loaded or chosen is saved as the default of 14.
            if (reminderDays == -1) reminderDays = 14;
            cv.clear();
            cv.put(getApplicationContext().getResources()
                            .getString(R.string.settvaluecol),
                    reminderDays);
            whereClause = getApplicationContext().
                    getResources().
                    getString(R.string.settkeycol) + " = ?";
            whereArgs = new String[] {
                    getApplicationContext().getResources().
                            getString(R.string.reminderDays)
            };
            dbHelper.getWritableDatabase().
                    update(tblname, cv,
                            whereClause,
                            whereArgs);
            // The chosen reservation is stored through ApptLookup, not as a row in the settings
            // table.
            ApptLookup.setSelectedId(activity, dbHelper, reservationId);
            cv.clear();
            cv.put(getApplicationContext().getResources()
                            .getString(R.string.settvaluecol),
                    frequencyMode);
            whereClause = getApplicationContext().
                    getResources().
                    getString(R.string.settkeycol) + " = ?";
            whereArgs = new String[] {
                    getApplicationContext().getResources().
                            getString(R.string.frequency)
            };
            dbHelper.getWritableDatabase().
                    update(tblname, cv,
                            whereClause,
                            whereArgs);
            cv.clear();
            cv.put(getApplicationContext().getResources()
                            .getString(R.string.settvaluecol),
                    refreshMode);
            whereClause = getApplicationContext().
                    getResources().
                    getString(R.string.settkeycol) + " = ?";
            whereArgs = new String[] {
                    getApplicationContext().getResources().
                            getString(R.string.refreshEvery)
            };
            dbHelper.getWritableDatabase().
                    update(tblname, cv,
                            whereClause,
                            whereArgs);
			// The auto-reply flag is written only on devices with SMS or voice, the same condition
			// under which onStart sets the box.
			if (PhoneActions.isSmsCapable(activity) || PhoneActions.isVoiceCapable(activity)) {
				cv.clear();
				if (((CheckBox) findViewById(R.id.cbxAutoResponder)).isChecked()) {
                    cv.put(getResources().
                                    getString(R.string.settvaluecol),
                            "Y");
				} else {
					cv.put(getResources().
							getString(R.string.settvaluecol),
                            "N");
                }
				whereClause = getResources().
						getString(R.string.settkeycol) + " = ?";
				whereArgs = new String[] { getResources().
						getString(R.string.autoReplyMode) };
				dbHelper.getWritableDatabase().
						update(tblname, cv,
                                whereClause,
								whereArgs);
			}
				// The close-day flags are written as "1" or "0" through settingsStore, matching
				// what onCreate compares against.
				if (((CheckBox) findViewById(R.id.cbxCloseEntireDayRsrv)).isChecked()) {
					settingsStore.setSetting(activity.
                            getString(R.string.closeEntireDayReservation),
                            "1");
				} else {
					settingsStore.setSetting(activity.
                            getString(R.string.closeEntireDayReservation),
                            "0");
				}
				if (((CheckBox) findViewById(R.id.cbxClosePartialDayRsrv)).isChecked()) {
					settingsStore.setSetting(activity.
                            getString(R.string.closePartialDayReservation),
                            "1");
				} else {
					settingsStore.setSetting(activity.
                            getString(R.string.closePartialDayReservation),
                            "0");
                }
            cv.clear();
			cv.put(getResources().
                    getString(R.string.settvaluecol),
                    ringtoneTitle);
			whereClause = getApplicationContext().
                    getResources().
					getString(R.string.settkeycol) + " = ?";
			whereArgs = new String[] {
                    getResources().
                            getString(R.string.reminderTone)
			};
			dbHelper.getWritableDatabase().
					update(tblname, cv,
                            whereClause,
							whereArgs);
            cv.clear();
            cv.put(getResources().
                            getString(R.string.settvaluecol),
                    ringtoneUri);
            whereClause = getApplicationContext().
                    getResources().
                    getString(R.string.settkeycol) + " = ?";
            whereArgs = new String[] {
                    getResources().
                            getString(R.string.reminderToneUri)
            };
            dbHelper.getWritableDatabase().
                    update(tblname, cv,
                            whereClause,
                            whereArgs);
            // An empty dismiss-word field keeps the stored word; a non-empty one is stored
            // trimmed.
            if (((EditText) findViewById(R.id.razorMsgTxt)).
                    getText().toString() != null &&
                    !((EditText) findViewById(R.id.razorMsgTxt)).
                    getText().toString().isEmpty()) {
                cv.clear();
                cv.put(getResources().
                                getString(R.string.settvaluecol),
                        ((EditText) findViewById(R.id.razorMsgTxt)).
                                getText().toString().trim()
                );
                whereClause = getApplicationContext().
                        getResources().
                        getString(R.string.settkeycol) + " = ?";
                whereArgs = new String[] {
                        getResources().
                                getString(R.string.dismissWord)
                };
                dbHelper.getWritableDatabase().
                        update(tblname, cv,
                                whereClause,
                                whereArgs);
            }
        }
        if (v.getId() == R.id.saveSettingsBtn) {
            // A change of reservation mode since onCreate reschedules reminders starting from the
            // current time.
            if (initialMode != null && initialMode != reservMode) {
                new ReminderScheduler().schedule(
                        activity, System.currentTimeMillis(), 1
                );
            }
			setResult(RESULT_OK);
		} else if (v.getId() == R.id.cancelBtn) {
			setResult(RESULT_CANCELED);
		}
        finish();
        return false;
    }

    /**
     * Persists the volume right away as a decimal string, reloads the settings snapshot so the
     * volume dialog reads the new value, and updates the percentage label.
     */
    public void saveVolume(int newVolume) {
        String tblname = activity.
                getString(R.string.tbsettings);
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(activity.getString(R.string.settvaluecol),
                "" + newVolume);
        String whereClause = activity.getString(R.string.settkeycol) + " = ?";
        String[] whereArgs = new String[]{
                activity.getString(R.string.reminderVolume)
        };
        dbHelper.getWritableDatabase().
                update(tblname, cv,
                        whereClause,
                        whereArgs);

        settings = SettingsDatabase.loadAllSettings(getApplicationContext());
        AudioManager am = (AudioManager)activity.getApplicationContext().getSystemService(AUDIO_SERVICE);
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        ((Button) findViewById(R.id.volumeBtn)).
                setText(((newVolume * 100) / maxVol) + " %");
    }

	/**
	 * Runs one backup or restore: onPreExecute shows the loading overlay on the main thread,
	 * doInBackground does the file work, and onPostExecute hides the overlay and reports the
	 * result. The task uses the activity's fields directly: backupPath, backupUri,
	 * backupResultPath and dbHelper.
	 */
	class BackupRestoreTask extends AsyncTask<Void, Void, Integer> {
		String message;
		int taskType;
	    boolean restored = false;

        public BackupRestoreTask(int taskType, String message) {
			this.message = message;
			this.taskType = taskType;
		}

		@Override
		protected void onPreExecute() {
            // Sets the screen orientation through OrientationLock before the loading overlay
            // appears.
            OrientationLock.applyAutoRotation(activity);
            ((TextView) findViewById(R.id.loadingInfoText)).setText(message);
			findViewById(R.id.loadingLayoutWrapper).setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void ... voids) {
			if (taskType == TASK_BACKUP) {
                // Set on the background thread; onTaskDone reads it on the main thread only after
                // this method has returned, through showFileBackupResultDlg.
                backupResultPath = BackupFileCreator.createBackup(
                        backupPath,
                        activity,
                        dbHelper,
                        true
                );
				final SharedPreferences prefs = getSharedPreferences(getPackageName(),
				        MODE_PRIVATE);
                // The local auto-backup is scheduled only when ntbcp is off; any exception while
                // scheduling is ignored.
                final boolean ntbcp = prefs.getBoolean("ntbcp", false);
                if (false == ntbcp) try {
                    AutoBackupService.scheduleBackup(
                            activity, dbHelper, false
                    );
                } catch (Exception ok) {
				}
            } else if (taskType == TASK_RESTORE) {
                // restored records whether the restore from backupUri succeeded; onTaskDone
                // chooses between relaunching and showing an error from it.
                final int FILE_TYPE_A = FileTransferConstants.FILE_TYPE;
                restored = BackupFileCreator.restoreBackup(
                        false,
                        FILE_TYPE_A,
                        backupUri,
                        activity,
                        dbHelper
                );
			}
            // The returned value carries no outcome; results travel in restored and
            // backupResultPath.
            return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onTaskDone(result);
		}

		private void onTaskDone(Integer result) {
			if (activity == null) return;
			findViewById(R.id.loadingLayoutWrapper).setVisibility(View.GONE);

			if (taskType == TASK_RESTORE) {
				// After a successful restore the activity waits 400 ms, then finishes and
				// relaunches with rst=1 so the new instance reads the restored data. A failed
				// restore shows the empty-folder message instead.
				if (restored == true) {
					((TextView) findViewById(R.id.loadingInfoText)).
							setText(getResources().
									getString(R.string.restoreCompleted));
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
                            activity.setResult(RESULT_OK);
                            activity.finish();

                            Intent intent = new Intent(activity, activity.getClass())
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("rst", 1);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }, 400);
                } else {
					ThemeUtils.showMessage(activity,
                            activity.getString(R.string.selectedFolderEmpty));
                }
            } else if (taskType == TASK_BACKUP) {
				// The backup result popup is anchored at the sync button, which started the
				// backup.
				findViewById(R.id.loadingLayoutWrapper).setVisibility(View.GONE);
                View rootLayout = findViewById(R.id.synchBtn);
                showFileBackupResultDlg(rootLayout);
            }
        }
    }
}
