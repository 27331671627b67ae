/*
 * One Robolectric test walks a customer's journal through its whole life: opening it from the
 * customers list, adding an entry, editing it, narrowing the list by search text and date range,
 * and deleting the entry. finishEdit and entry are the shared steps. The first presses an editor
 * button, lets the main looper run and hands the editor's result back to the journal. The second
 * runs pending layout so the RecyclerView has a view holder for the asked position. Views are
 * found by their generated id names as they stand.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.CustomerFormJobsTest.type;
import static gmin.app.reservations.pht.free.CustomersJobsTest.openCustomers;
import static gmin.app.reservations.pht.free.CustomersJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.timeline.ActTimeLine;
import gmin.app.reservations.pht.free.timeline.ActTimeLineEntryEdit;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A customer's journal: entries added, edited, found and deleted. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /** Taps the editor's button and hands its result back to the journal. */
    static void finishEdit(ActTimeLine journal, ActTimeLineEntryEdit edit, int button) {
        edit.findViewById(button).performClick();
        // Idling first lets the click's posted work run, so isFinishing reflects the save or
        // delete before the result is handed back.
        AppLauncher.idle();
        assertTrue(edit.isFinishing());
        AppLauncher.returnResult(edit, journal);
    }

    /** The list's row at the position, laid out. */
    static TextView entry(RecyclerView list, int position) {
        AppLauncher.idle();
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // without the idle above, reading itemView would throw NullPointerException.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void journalEntryIsAddedEditedFoundAndDeleted() {
        CustomersActivity customers = openCustomers();
        tapRow(customers, "Lucia Garcia").findViewById(R.id.menu_book_contact).performClick();
        ActTimeLine journal = (ActTimeLine) AppLauncher.follow(customers);
        // The journal's heading shows the name of the customer whose row was tapped.
        assertEquals("Lucia Garcia", ((TextView) journal.findViewById(R.id.id_7f090226)).getText().toString());
        RecyclerView list = journal.findViewById(R.id.id_7f0903d9);

        journal.findViewById(R.id.id_7f090060).performClick();
        ActTimeLineEntryEdit edit = (ActTimeLineEntryEdit) AppLauncher.follow(journal);
        // An entry with neither title nor text is refused.
        edit.findViewById(R.id.id_7f090314).performClick();
        assertFalse(edit.isFinishing());
        assertEquals("?", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.id_7f0904b2, "Vet call");
        type(edit, R.id.id_7f09030b, "Asked about vaccination");
        finishEdit(journal, edit, R.id.id_7f090314);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row ends with the title and the text on two lines, so endsWith ignores whatever the
        // row puts before them.
        assertTrue(entry(list, 0).getText().toString().endsWith("Vet call\nAsked about vaccination"));

        entry(list, 0).performClick();
        edit = (ActTimeLineEntryEdit) AppLauncher.follow(journal);
        assertEquals("Vet call", ((TextView) edit.findViewById(R.id.id_7f0904b2)).getText().toString());
        type(edit, R.id.id_7f09030b, "Booster due in May");
        // Typed text survives the editor being left and shown again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(edit);
        finishEdit(journal, edit, R.id.id_7f090314);
        assertTrue(entry(list, 0).getText().toString().endsWith("Booster due in May"));

        // The search field narrows the list as text is typed: "grooming" matches nothing, while
        // "booster" matches the edited text.
        type(journal, R.id.id_7f0901c3, "grooming");
        assertEquals(0, list.getAdapter().getItemCount());
        type(journal, R.id.id_7f0901c3, "booster");
        assertEquals(1, list.getAdapter().getItemCount());

        // The range picked from tomorrow on leaves today's entry out.
        journal.findViewById(R.id.id_7f09021c).performClick();
        Intent request = shadowOf(journal).getNextStartedActivity();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date picker's answer is built by hand. It echoes the request's svi value and gives
        // tomorrow's year, zero-based month as in Calendar.MONTH, and day.
        shadowOf(journal).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("svi", request.getIntExtra("svi", 0))
                .putExtra("y", tomorrow.get(Calendar.YEAR)).putExtra("m", tomorrow.get(Calendar.MONTH)).putExtra("d", tomorrow.get(Calendar.DAY_OF_MONTH)));
        assertEquals(0, list.getAdapter().getItemCount());
        // A start of 1 January 2000 (month 0) brings today's entry back before it is deleted.
        shadowOf(journal).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("svi", request.getIntExtra("svi", 0))
                .putExtra("y", 2000).putExtra("m", 0).putExtra("d", 1));

        entry(list, 0).performClick();
        edit = (ActTimeLineEntryEdit) AppLauncher.follow(journal);
        edit.findViewById(R.id.id_7f090161).performClick();
        // Delete asks for confirmation in a dialog. After ok, the editor finishes, and its
        // returned result leaves the list with no items.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertTrue(edit.isFinishing());
        AppLauncher.returnResult(edit, journal);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
