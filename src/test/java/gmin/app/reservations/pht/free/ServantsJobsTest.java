/*
 * Robolectric tests that drive the reservation form's servant button, the servant editor and the
 * settings screen's default servant, then read back what the saved reservation stored. The helpers
 * build on each other. servantLabel reads the form's button text, and editServant runs the editor
 * as a result-returning screen through AppLauncher.follow and returnResult. fillBooking completes
 * the other fields through ReservationFormJobsTest.choose, and savedServant resolves the stored
 * servant id through the database. Each test starts the app fresh, opens a new form through
 * ServicesJobsTest.newReservationForm and fills the booking before saving.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.ReservationFormJobsTest.bookingsOf;
import static gmin.app.reservations.pht.free.ReservationFormJobsTest.choose;
import static gmin.app.reservations.pht.free.ReservationFormJobsTest.popup;
import static gmin.app.reservations.pht.free.ReservationFormJobsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import app.ui.ApptLookup;
import app.ui.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The servants (caretakers) as the reservation form shows, picks and edits them. */
@RunWith(RobolectricTestRunner.class)
public class ServantsJobsTest {

    /**
     * The form shows its current servant as the text of btn_pet_person, so the tests compare this
     * text with the names they pick or type.
     */
    static String servantLabel(Activity form) {
        return ((TextView) form.findViewById(R.id.btn_pet_person)).getText().toString();
    }

    /** Opens the servant editor from the form for the servant shown, lets the change run, saves and returns. */
    static void editServant(Activity form, String name, boolean shown) {
        // The editor is started for a result. follow builds it from the started intent, and
        // returnResult after the save click hands its outcome back to the form, which is what the
        // label checks afterwards read.
        form.findViewById(R.id.et_change_servant).performClick();
        Activity editor = AppLauncher.follow(form);
        ((EditText) editor.findViewById(R.id.scr_name)).setText(name);
        // scr_shown is clicked only to switch offering off, so this relies on the editor opening
        // with it on; passing false is how the third test withdraws a servant.
        if (!shown) editor.findViewById(R.id.scr_shown).performClick();
        editor.findViewById(R.id.scr_save).performClick();
        AppLauncher.returnResult(editor, form);
    }

    /** Types the customer, adds the pet and the room, as a user fills the rest of the form. */
    static void fillBooking(Activity form) {
        ((TextView) form.findViewById(R.id.et_servant_name)).setText("Anna Miller");
        // Each button opens a popup and choose taps the entry with that text, so the pet and room
        // names must exist in the seeded data.
        form.findViewById(R.id.bt_svc_choice).performClick();
        choose("Bella");
        form.findViewById(R.id.rl_service_selector).performClick();
        choose("Room 3");
    }

    /** The name of the servant stored with the reservation the form booked in Room 3. */
    static String savedServant(CsAppMl24Activity grid) {
        DatabaseHelper db = new DatabaseHelper(grid);
        // Takes the first reservation found in Room 3, reads its servant id under at_servant and
        // resolves it to the servant's record, whose name is read under a string resource given by
        // number; get(0) assumes the test's booking is found first.
        long servant = ReservationDb.getRecordValues(bookingsOf(grid, "Room 3").get(0).getId(), grid, db)
                .getAsLong(grid.getString(R.string.at_servant));
        return ApptLookup.getServant(servant, grid, db).getAsString(grid.getString(2131886701));
    }

    @Test
    public void editTheServantShownOnTheReservationForm() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity form = ServicesJobsTest.newReservationForm(grid);
        // The seeded form starts with Boarding. After the edit, both the label and the stored
        // reservation carry the new name, so the edit applies to the servant the form already
        // holds.
        assertEquals("Boarding", servantLabel(form));
        editServant(form, "Overnight stay", true);
        assertEquals("Overnight stay", servantLabel(form));
        fillBooking(form);
        save(form);
        assertEquals("Overnight stay", savedServant(grid));
    }

    @Test
    public void theDefaultServantFromSettingsAndAChosenOne() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // A default servant picked and saved in settings becomes the starting label of the next
        // new form, and a pick on the form itself then replaces it for the booking being saved.
        Activity settings = AppLauncher.openFromMenu(grid, 2131296388);
        settings.findViewById(R.id.reservationBtn).performClick();
        choose("Walking");
        settings.findViewById(R.id.saveSettingsBtn).performClick();

        Activity form = ServicesJobsTest.newReservationForm(grid);
        assertEquals("Walking", servantLabel(form));
        form.findViewById(R.id.btn_pet_person).performClick();
        choose("Grooming");
        assertEquals("Grooming", servantLabel(form));
        fillBooking(form);
        save(form);
        assertEquals("Grooming", savedServant(grid));
    }

    @Test
    public void aServantNoLongerOfferedIsRefused() {
        Activity form = ServicesJobsTest.newReservationForm(AppLauncher.startApp());
        fillBooking(form);
        // The servant shown is withdrawn from offer after the form is filled, so save meets a
        // servant no longer offered: it shows the warning_servant toast and the form does not
        // finish.
        editServant(form, "Boarding", false);
        save(form);
        assertEquals(form.getString(R.string.warning_servant), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Nor is it offered any more.
        form.findViewById(R.id.btn_pet_person).performClick();
        assertNull(ReservationFormJobsTest.find(popup().getContentView(), "Boarding"));
    }
}
