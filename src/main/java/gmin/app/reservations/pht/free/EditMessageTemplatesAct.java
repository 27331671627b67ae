/*
 * Edits one of five stored message templates, chosen by the md extra: 0 follow-up, 1 reservation,
 * 2 inquiry, 3 rejection and 4 cancellation. onCreate sets the title for that type and wires the
 * save and cancel buttons. It also wires a set of buttons that insert placeholder tags at the
 * cursor, then loads the current template from the settings store into the editor. Saving writes
 * the trimmed text back under the same key and finishes. The follow-up type hides some rows and
 * leaves the date and self check-in buttons without listeners.
 */
package gmin.app.reservations.pht.free;

import app.ui.UiUtils;
import app.ui.SlideAnimator;
import app.ui.SettingsDatabase;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * Activity to edit message templates
 */
public class EditMessageTemplatesAct extends ComponentActivity {

	private SlideAnimator adHelper;
	/**
	 * Selects which template key is read and written; -1 when md is missing.
	 */
	private int templateType;
	private SettingsDatabase templateStore;
	ComponentActivity activity = this;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		UiUtils.applyTheme(activity, R.id.activityRoot); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_message_templates);
		UiUtils.applyTheme(activity, R.id.activityRoot);

		templateType = getIntent().getIntExtra("md", -1);
		// Without md the layout is shown but no button is wired and no template is loaded, and
		// templateStore stays null.
		if (templateType == -1) {
			return;
		}

		templateStore = new SettingsDatabase(activity);

		ImageButton iButton = (ImageButton) findViewById(R.id.ibTSave);
		iButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is ignored and the screen stays open. The check runs on the
				// trimmed text, so whitespace-only input is ignored as well.
				if (((EditText) findViewById(R.id.edtTemplate)).getText().toString() == null) {
					return;
				} else if (((EditText) findViewById(R.id.edtTemplate)).getText().toString().trim().isEmpty()) {
					return;
				}
				// RESULT_OK is set before the type check, so a type outside 0 to 4 leaves the
				// screen open with nothing saved.
				setResult(RESULT_OK);
				// Each branch stores under the same key whose value is loaded into the editor at
				// the end of onCreate.
				if (templateType  == 2) {
					templateStore.setSetting(activity.getString(R.string.pref_guest_inquiry_template_key),
							((EditText) findViewById(R.id.edtTemplate)).getText().toString().trim());
					finish();
				} else if (templateType  == 0) {
					templateStore.setSetting(activity.getString(R.string.pref_guest_followup_template_key),
							((EditText) findViewById(R.id.edtTemplate)).getText().toString().trim());
					finish();
				} else if (templateType  == 1) {
					templateStore.setSetting(activity.getString(R.string.pref_guest_reservation_template_key),
							((EditText) findViewById(R.id.edtTemplate)).getText().toString().trim());
					finish();
				} else if (templateType  == 3) {
					templateStore.setSetting(activity.getString(R.string.pref_guest_rejection_template_key),
							((EditText) findViewById(R.id.edtTemplate)).getText().toString().trim());
					finish();
				} else if (templateType  == 4) {
					templateStore.setSetting(activity.getString(R.string.pref_guest_cancellation_template_key),
							((EditText) findViewById(R.id.edtTemplate)).getText().toString().trim());
					finish();
				}
			}
		});
		iButton = (ImageButton) findViewById(R.id.ibTCancel);
		iButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves the stored template unchanged.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		if (templateType == 2) {
			TextView tv = (TextView) findViewById(R.id.tDescrTxtName);
			tv.setText(activity.getString(R.string.inquiryTemplate));
		} else if (templateType  == 0) {
			TextView tv = (TextView) findViewById(R.id.tDescrTxtName);
			tv.setText(activity.getString(R.string.followupTemplate));
			// For follow-up, layout2 and the due-date and price rows are hidden.
			TableRow tableRow = (TableRow) findViewById(R.id.layout2);
			tableRow.setVisibility(View.GONE);
			tableRow = (TableRow) findViewById(R.id.rowDueDate);
			tableRow.setVisibility(View.GONE);
			tableRow = (TableRow) findViewById(R.id.rowPrice);
			tableRow.setVisibility(View.GONE);
		} else if (templateType  == 1) {
			TextView tv = (TextView) findViewById(R.id.tDescrTxtName);
			tv.setText(activity.getString(R.string.reservationTemplate));
		} else if (templateType  == 3) {
			TextView tv = (TextView) findViewById(R.id.tDescrTxtName);
			tv.setText(activity.getString(R.string.rejectionTemplate));
		} else if (templateType  == 4) {
			TextView tv = (TextView) findViewById(R.id.tDescrTxtName);
			tv.setText(activity.getString(R.string.cancelationTemplate));
		}
		// Each tag button inserts its tag, with a space on each side, at the start of the current
		// selection, so the tag stays apart from the surrounding words.
		Button button = (Button) findViewById(R.id.bFirstName);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((EditText) findViewById(R.id.edtTemplate)).getText().insert(
					((EditText) findViewById(R.id.edtTemplate)).getSelectionStart(), 
					" " + activity.getString(R.string.templateFirstNameTag) + " ");
			}
		});
		button = (Button) findViewById(R.id.bSurname);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((EditText) findViewById(R.id.edtTemplate)).getText().insert(
					((EditText) findViewById(R.id.edtTemplate)).getSelectionStart(), 
					" " + activity.getString(R.string.templateLastNameTag) + " ");
			}
		});

		// Start date, end date and self check-in tags are wired only outside follow-up; for type 0
		// these buttons get no listener.
		if (templateType != 0) {
			button = (Button) findViewById(R.id.bStartDate);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((EditText) findViewById(R.id.edtTemplate)).getText().insert(
						((EditText) findViewById(R.id.edtTemplate)).getSelectionStart(), 
						" " + activity.getString(R.string.templateStartDateTag) + " ");
				}
			});
			button = (Button) findViewById(R.id.bEndDate);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((EditText) findViewById(R.id.edtTemplate)).getText().insert(
						((EditText) findViewById(R.id.edtTemplate)).getSelectionStart(), 
						" " + activity.getString(R.string.templateEndDateTag) + " ");
				}
			});
			button = (Button) findViewById(R.id.bSelfCheckin);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((EditText) findViewById(R.id.edtTemplate)).getText().insert(
						((EditText) findViewById(R.id.edtTemplate)).getSelectionStart(), 
						" " + activity.getString(R.string.templateSelfCheckinTag) + " ");
				}
			});
		}
		button = (Button) findViewById(R.id.bWelcomeMessage);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((EditText) findViewById(R.id.edtTemplate)).getText().insert(
					((EditText) findViewById(R.id.edtTemplate)).getSelectionStart(), 
					" " + activity.getString(R.string.templateWelcomeMessageTag) + " ");
			}
		});
		// Starts empty, so an unknown type shows an empty editor; each known type shows the value
		// stored under its key.
		String templateContent = "";
		if (templateType == 2) {
			templateContent = templateStore.getSetting(activity.getString(R.string.pref_guest_inquiry_template_key));
		} else if (templateType  == 0) {
			templateContent = templateStore.getSetting(activity.getString(R.string.pref_guest_followup_template_key));
		} else if (templateType  == 1) {
			templateContent = templateStore.getSetting(activity.getString(R.string.pref_guest_reservation_template_key));
		} else if (templateType  == 3) {
			templateContent = templateStore.getSetting(activity.getString(R.string.pref_guest_rejection_template_key));
		} else if (templateType  == 4) {
			templateContent = templateStore.getSetting(activity.getString(R.string.pref_guest_cancellation_template_key));
		}
		((EditText) findViewById(R.id.edtTemplate)).setText(templateContent);
		adHelper = new SlideAnimator();
		adHelper.setupToggle(activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
