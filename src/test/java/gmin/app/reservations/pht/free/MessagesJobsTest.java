/*
 * Exercises the mass-message screen and the message-template screens through Robolectric, driving
 * them only through their views as a user would. Small static helpers open the screens, pick a
 * list mode, tick rows and read back row text and the recipient count. The tests then assert on
 * the SMS intent that the send button starts, on toasts, and on template values read back through
 * SettingsDatabase. Each test begins with AppLauncher.startApp through one of the open helpers and
 * relies on the seeded data it finds, so the expected row counts, names and phone numbers depend
 * on that seed.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.ui.SettingsDatabase;
import gmin.app.reservations.pht.free.msgtpl.ActMsgTemplates;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    /** The mass message screen, opened from the main grid's menu on a phone that can send SMS. */
    static MassMessageActivity2 openMassMessage() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // SMS capability is set on the grid's telephony service before the menu opens the screen,
        // so the send path sees a phone that can send; sendingNeedsTelephonyRecipientsAndText
        // turns it off later to reach the refusal path.
        shadowOf((TelephonyManager) grid.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        // The cast throws ClassCastException if this menu item ever opens a different screen,
        // which makes a wrong menu wiring fail here rather than later.
        return (MassMessageActivity2) AppLauncher.openFromMenu(grid, R.id.gridnumberfull);
    }

    /** Picks a list mode from the mode button's popup. */
    static void mode(MassMessageActivity2 screen, int mode) {
        // The mode popup has to be showing before clickInPopup searches it for the mode id, so the
        // button click must come first.
        screen.findViewById(R.id.activity_mass_message_btn_mode_id).performClick();
        AppLauncher.clickInPopup(mode);
    }

    /** Ticks the check box beside each given row. */
    static void tick(MassMessageActivity2 screen, int... rows) {
        LinearLayout boxes = screen.findViewById(R.id.activity_mass_message_linlay_buttons_id);
        // Each child of the buttons column is a row group whose first child is the check box; an
        // index past the last row makes getChildAt return null and the cast or click fail.
        for (int row : rows) ((ViewGroup) boxes.getChildAt(row)).getChildAt(0).performClick();
    }

    /**
     * Appends the text of each direct TextView child of the row, each followed by '|', so labels
     * "A" and "B" give "A|B|"; other children are skipped and nested groups are not searched.
     */
    static String row(MassMessageActivity2 screen, int row) {
        ViewGroup line = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.activity_mass_message_linlay_rows_id)).getChildAt(row);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < line.getChildCount(); i++) if (line.getChildAt(i) instanceof TextView) text.append(((TextView) line.getChildAt(i)).getText()).append('|');
        return text.toString();
    }

    static int rows(MassMessageActivity2 screen) {
        // Counts row views in the list, not recipients; one customer can appear on several rows.
        return ((ViewGroup) screen.findViewById(R.id.activity_mass_message_linlay_rows_id)).getChildCount();
    }

    static String recipients(MassMessageActivity2 screen) {
        // The recipient count is read as displayed text, so the tests compare it with strings such
        // as "2".
        return ((TextView) screen.findViewById(R.id.recipients_number_id)).getText().toString();
    }

    @Test
    public void massSmsGoesToTheCustomersOfTheTickedReservations() {
        MassMessageActivity2 screen = openMassMessage();
        mode(screen, R.id.withPHP);
        // The withPHP mode lists three reservations in the seeded data.
        assertEquals(3, rows(screen));
        assertTrue(row(screen, 0).contains("Anna Miller"));
        assertTrue(row(screen, 1).contains("Peter Novak"));
        tick(screen, 0, 1, 2);
        // Three ticked rows give two recipients, so the count is not one per row; the smsto
        // address below lists the two numbers.
        assertEquals("2", recipients(screen));
        ((EditText) screen.findViewById(R.id.activity_mass_message_edt_message_id)).setText(" Closed on Monday ");
        // The message was typed with a leading and a trailing space, and the sms_body assertion
        // shows the send path trims it.
        screen.findViewById(R.id.activity_mass_message_btn_send_id).performClick();

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients' numbers follow "smsto:" joined by commas with no spaces.
        assertEquals("smsto:+41601601601,+42602602602", sms.getData().toString());
        assertEquals("Closed on Monday", sms.getStringExtra("sms_body"));
    }

    @Test
    public void eachModeChoosesItsRecipients() {
        MassMessageActivity2 screen = openMassMessage();
        // All customers: ticking a servant selects the customers kept under it.
        tick(screen, 0);
        // Ticking row 0 in the default all-customers mode gives one recipient; select-all then
        // raises it to three.
        assertEquals("1", recipients(screen));
        ((CheckBox) screen.findViewById(R.id.activity_mass_message_chk_selall_id)).performClick();
        assertEquals("3", recipients(screen));

        // Upcoming: the customers with a reservation of a ticked servant in the date range.
        mode(screen, R.id.saveAndOpen);
        // After switching to the upcoming mode, ticking row 1 alone gives one recipient.
        tick(screen, 1);
        assertEquals("1", recipients(screen));

        // Same room: the reservations of the room picked with the room button.
        mode(screen, R.id.withEquation);
        // Same-room mode shows the room chooser, preselects the first room and lists no rows until
        // a room is picked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_mass_message_entry_entry_id).getVisibility());
        assertEquals("Room 1", ((Button) screen.findViewById(R.id.activity_mass_message_btn_entries_id)).getText().toString());
        assertEquals(0, rows(screen));
        screen.findViewById(R.id.activity_mass_message_btn_entries_id).performClick();
        ViewGroup rooms = ToDoJobsTest.popup().getContentView().findViewById(R.id.choice_list);
        // Clicks every button in the room list whose label is "C-3"; if none matches, nothing is
        // clicked and the row count below stays 0.
        for (int i = 0; i < rooms.getChildCount(); i++) if (((Button) rooms.getChildAt(i)).getText().toString().equals("C-3")) rooms.getChildAt(i).performClick();
        // Lets the work posted by the room click run before rows are counted.
        AppLauncher.idle();
        assertEquals(1, rows(screen));
        assertTrue(row(screen, 0).contains("Peter Novak"));

        // Reservations of the range: an end date of today leaves out tomorrow's check-in.
        mode(screen, R.id.withPHP);
        screen.findViewById(R.id.activity_mass_message_btn_end_datetime_id).performClick();
        // The end-date button starts a separate picker activity, and its result is delivered by
        // hand with y, m and d extras.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so today's month goes in unchanged, as the picker's result
        // would carry it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("y", today.get(Calendar.YEAR))
                .putExtra("m", today.get(Calendar.MONTH)).putExtra("d", today.get(Calendar.DAY_OF_MONTH)));
        AppLauncher.idle();
        // With the end date set to today the list drops from three rows to two, because one seeded
        // reservation checks in tomorrow.
        assertEquals(2, rows(screen));
    }

    @Test
    public void sendingNeedsTelephonyRecipientsAndText() {
        MassMessageActivity2 screen = openMassMessage();
        mode(screen, R.id.withPHP);
        screen.findViewById(R.id.activity_mass_message_btn_send_id).performClick();
        // With no row ticked, the send button only shows the nothing-selected toast.
        assertEquals(screen.getString(R.string.nothing_selected_), ShadowToast.getTextOfLatestToast());

        tick(screen, 0);
        ((EditText) screen.findViewById(R.id.activity_mass_message_edt_message_id)).setText("  ");
        // A message of spaces only is refused even with a recipient ticked: no activity is
        // started.
        screen.findViewById(R.id.activity_mass_message_btn_send_id).performClick();
        // getNextStartedActivity consumes what it returns, so null means nothing was started since
        // the last call.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Capability is switched off after the screen has opened, so the send click must check it
        // at click time for the toast below to appear.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(false);
        ((EditText) screen.findViewById(R.id.activity_mass_message_edt_message_id)).setText("Hello");
        screen.findViewById(R.id.activity_mass_message_btn_send_id).performClick();
        assertEquals(screen.getString(R.string.telephone_not_available_), ShadowToast.getTextOfLatestToast());
        // Even with a recipient and text, no SMS intent is started while telephony is unavailable.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The template list, opened from the settings screen's templates button. */
    static ActMsgTemplates openTemplates() {
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), 2131296388);
        settings.findViewById(R.id.templatesBtn).performClick();
        return (ActMsgTemplates) AppLauncher.follow(settings);
    }

    /**
     * Template buttons are the children of scr_items in order; index md picks the same template as
     * keys[md] in the test below.
     */
    static Button template(ActMsgTemplates list, int md) {
        return (Button) ((ViewGroup) list.findViewById(R.id.scr_items)).getChildAt(md);
    }

    @Test
    public void eachTemplateIsSavedAndReadBack() {
        ActMsgTemplates list = openTemplates();
        // The preference keys are listed in the same order as the template buttons 0 to 4.
        int[] keys = {R.string.pref_guest_followup_template_key, R.string.pref_guest_reservation_template_key,
                R.string.pref_guest_inquiry_template_key, R.string.pref_guest_rejection_template_key,
                R.string.pref_guest_cancellation_template_key};
        for (int md = 0; md < 5; md++) {
            template(list, md).performClick();
            Activity edit = AppLauncher.follow(list);
            ((EditText) edit.findViewById(R.id.edtTemplate)).setText("Hello");
            ((EditText) edit.findViewById(R.id.edtTemplate)).setSelection(5);
            // With the cursor at the end of "Hello", the first-name button inserts the placeholder
            // there, giving "Hello [FIRSTNAME]".
            edit.findViewById(R.id.bFirstName).performClick();
            edit.findViewById(R.id.ibTSave).performClick();
            // A successful save finishes the editor, and the value is already stored when the
            // assertion reads it.
            assertTrue(edit.isFinishing());
            assertEquals("Hello [FIRSTNAME]", new SettingsDatabase(list).getSetting(list.getString(keys[md])));
        }
        // Restarting the list from its own intent rebuilds the buttons from stored values; each
        // label ends with a newline followed by the template text.
        list = (ActMsgTemplates) AppLauncher.start(list.getIntent());
        for (int md = 0; md < 5; md++) assertTrue(template(list, md).getText().toString().endsWith("\nHello [FIRSTNAME]"));

        template(list, 1).performClick();
        Activity edit = AppLauncher.follow(list);
        // Reopening template 1 loads the stored text back into the editor.
        assertEquals("Hello [FIRSTNAME]", ((EditText) edit.findViewById(R.id.edtTemplate)).getText().toString());
    }

    @Test
    public void emptyTemplateIsNotSavedCancelKeepsTheOldOneAndFollowUpHasNoDates() {
        ActMsgTemplates list = openTemplates();
        String key = list.getString(R.string.pref_guest_followup_template_key);
        String old = new SettingsDatabase(list).getSetting(key);
        template(list, 0).performClick();
        Activity edit = AppLauncher.follow(list);
        // The follow-up template (button 0) hides the due-date row.
        assertEquals(View.GONE, edit.findViewById(R.id.rowDueDate).getVisibility());
        ((EditText) edit.findViewById(R.id.edtTemplate)).setText("");
        edit.findViewById(R.id.bStartDate).performClick();
        // The start-date button inserts nothing while the field is empty, so the save below still
        // sees empty text.
        assertEquals("", ((EditText) edit.findViewById(R.id.edtTemplate)).getText().toString());
        edit.findViewById(R.id.ibTSave).performClick();
        // An empty template is not saved and the editor stays open.
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.edtTemplate)).setText("Changed");
        edit.findViewById(R.id.ibTCancel).performClick();
        assertTrue(edit.isFinishing());
        // Cancel finishes the editor without storing "Changed", so the setting still equals its
        // value from before the edit.
        assertEquals(old, new SettingsDatabase(list).getSetting(key));
    }
}
