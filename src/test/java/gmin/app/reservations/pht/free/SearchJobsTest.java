/*
 * Drives the search screens opened from the main menu against the seeded grid. rows() runs the
 * looper and lays out the RecyclerView at a fixed size so its adapter count and child rows can be
 * read. One test searches by text and hands a date back to the grid; the other filters by a picked
 * room, by a customer handed back from CustomersActivity, and by text that matches nothing.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search reservations from the main menu and hand the found date back to the grid. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /** By text: the found stay's date chip answers RESULT_OK with "y","m","d"; the grid reads blank keys and stays. */
    @Test
    public void textSearchFindsAStayAndReturnsItsDateWhichTheGridReadsUnderBlankKeys() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        MainGridJobsTest.copyOf(grid, 2, 10, 1); // "Needs daily medication", as the seed's stay 2
        MainGridJobsTest.copyOf(grid, 2, 40, 1); // after the searched month

        Activity search = open(grid, 2131297318);
        ((EditText) search.findViewById(R.id.scr_query)).setText("MEDICATION");
        RecyclerView list = rows(search);
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping the second row's outer group expands it; rows() is called again so the chip that
        // then shows is laid out before it is tapped.
        list.getChildAt(1).findViewById(R.id.main_appsitem_row_outer_group).performClick();
        rows(search).getChildAt(1).findViewById(R.id.chip_contain).performClick();
        assertTrue(search.isFinishing());
        Intent date = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The date handed back is that of the copy placed 10 days on, in the form
        // MainGridJobsTest.date gives.
        assertEquals(MainGridJobsTest.date(10), date.getIntExtra("y", -1) + "-" + date.getIntExtra("m", -1) + "-" + date.getIntExtra("d", -1));

        MainGridJobsTest.takeAnswer(grid, search);
        assertTrue(MainGridJobsTest.header(grid).endsWith(MainGridJobsTest.day(0)));
    }

    /** A picked room or customer filters the list; a text nobody wrote finds nothing. */
    @Test
    public void pickedRoomOrCustomerFiltersTheListAndUnknownTextFindsNothing() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        Activity search = open(grid, 2131297317);
        assertEquals(3, rows(search).getAdapter().getItemCount());
        search.findViewById(R.id.scr_pick).performClick();
        for (Button room : MainGridJobsTest.views(MainGridJobsTest.popup(), Button.class)) {
            if (room.getText().toString().equals("Room 2")) room.performClick();
        }
        AppLauncher.idle();
        assertEquals("Room 2", ((Button) search.findViewById(R.id.scr_pick)).getText().toString());
        assertEquals(1, rows(search).getAdapter().getItemCount());
        assertTrue(MainGridJobsTest.texts(rows(search).getChildAt(0), TextView.class).contains("Room 2"));

        search = open(grid, 2131297316);
        search.findViewById(R.id.scr_pick).performClick();
        Intent customers = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(CustomersActivity.class.getName(), customers.getComponent().getClassName());
        // The customer screen's answer is supplied by hand with pid 2, which the search shows as
        // Peter Novak.
        shadowOf(search).receiveResult(customers, Activity.RESULT_OK, new Intent().putExtra("pid", 2L));
        assertEquals(1, rows(search).getAdapter().getItemCount());
        assertEquals("Peter Novak", ((Button) search.findViewById(R.id.scr_pick)).getText().toString());
        assertTrue(MainGridJobsTest.texts(rows(search).getChildAt(0), TextView.class).contains("C-3"));

        search = open(grid, 2131297318);
        ((EditText) search.findViewById(R.id.scr_query)).setText("nobody wrote this");
        assertEquals(0, rows(search).getAdapter().getItemCount());
    }

    static Activity open(CsAppMl24Activity grid, int searchEntry) {
        // Opens the grid's menu; the search entry is then tapped in the popup it shows.
        MainGridJobsTest.menu(grid, 2131296387);
        AppLauncher.clickInPopup(searchEntry);
        return AppLauncher.follow(grid);
    }

    static RecyclerView rows(Activity search) {
        AppLauncher.idle();
        RecyclerView list = search.findViewById(R.id.scr_list);
        // Measuring and then laying the list out at 720 by 4000 pixels lets it bind and attach its
        // rows, so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        return list;
    }
}
