/*
 * Opens every entry of the grid's menu and of its search sub-menu, and checks the class of the
 * screen each one starts and that it stays open. Menu ids and expected classes sit in parallel
 * arrays. The search loop also compares the int extra under the empty key with the mode each
 * screen expects.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.pht.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.pht.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.pht.free.srch2.SearchRsv_v2;
import gmin.app.reservations.pht.free.tdl.ToDoTasksActivity;

/** The main grid's menu (GridPopup) and its search sub-menu: each entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    @Test
    public void eachMenuEntryOpensItsScreen() {
        CsAppMl24Activity grid = AppLauncher.startApp();
        // Index i of entries must open the class at index i of screens.
        int[] entries = {2131296382, 2131296383, 2131296384, 2131296386, 2131296388, 2131296389};
        Class<?>[] screens = {CustomersActivity.class, FMVListActivity.class, MassMessageActivity2.class,
                SelRsvItems4rptDlg.class, AppConfigActivity.class, ToDoTasksActivity.class};
        for (int i = 0; i < entries.length; i++) {
            Activity screen = AppLauncher.openFromMenu(grid, entries[i]);
            assertEquals(screens[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }

        // Search: by resource (blank-key 0), by group (1), by customer (none), by text (searchType).
        int[] searches = {2131297317, 2131297315, 2131297316, 2131297318};
        Class<?>[] searchScreens = {SearchResourceRsv_v2.class, SearchResourceRsv_v2.class, SearchRsv_v2.class, SearchRsv_v2.class};
        // -1 is getIntExtra's default here, so it means the intent carries no int under the empty
        // key.
        int[] modes = {0, 1, -1, SearchReservationActivity.searchType};
        for (int i = 0; i < searches.length; i++) {
            Activity screen = SearchJobsTest.open(grid, searches[i]);
            assertEquals(searchScreens[i], screen.getClass());
            assertEquals(modes[i], screen.getIntent().getIntExtra("", -1));
            assertFalse(screen.isFinishing());
        }
    }
}
