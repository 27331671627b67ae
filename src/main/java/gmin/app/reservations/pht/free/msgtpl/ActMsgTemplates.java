/*
 * Builds a button for each message template from two parallel arrays, titles and setting keys,
 * showing the title over the start of the stored text. A tap starts EditMessageTemplatesAct with
 * the button's index as "md", so the array order must match the order that screen expects. The
 * list is rebuilt in onStart, which reads every template fresh from SettingsDatabase.
 */
package gmin.app.reservations.pht.free.msgtpl;

import app.ui.SettingsDatabase;
import app.ui.ThemeUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.pht.free.EditMessageTemplatesAct;
import gmin.app.reservations.pht.free.R;

/**
 * Lists the five message templates with the start of each; a tap edits one in
 * EditMessageTemplatesAct ("md" 0 to 4).
 */
public class ActMsgTemplates extends ComponentActivity {

    /** Titles and setting keys in "md" order: follow-up, reservation, inquiry, rejection, cancellation. */
    private static final int[] titles = {R.string.followupTemplate, R.string.reservationTemplate,
            R.string.inquiryTemplate, R.string.rejectionTemplate, R.string.cancelationTemplate};
    /**
     * Must keep the same length and order as titles, because the loop indexes both with the same
     * i.
     */
    private static final int[] keys = {R.string.pref_guest_followup_template_key, R.string.pref_guest_reservation_template_key,
            R.string.pref_guest_inquiry_template_key, R.string.pref_guest_rejection_template_key,
            R.string.pref_guest_cancellation_template_key};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scr_list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every return, so an edited template shows at once.
        SettingsDatabase settings = new SettingsDatabase(this);
        LinearLayout list = findViewById(R.id.scr_items);
        list.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            String text = settings.getSetting(getString(keys[i]));
            // An unset template shows as its title over an empty line.
            if (text == null) text = "";
            // A 100-character text shows its first 40 characters followed by " ...", while a text
            // of exactly 40 characters is shown whole.
            if (text.length() > 40) text = text.substring(0, 40) + " ...";
            // The listener cannot capture the changing loop variable, so its value is copied into
            // a final.
            final int md = i;
            Button row = new Button(this);
            row.setText(getString(titles[i]) + "\n" + text);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ActMsgTemplates.this, EditMessageTemplatesAct.class);
                    intent.putExtra("md", md);
                    startActivity(intent);
                }
            });
            list.addView(row);
        }
    }
}
