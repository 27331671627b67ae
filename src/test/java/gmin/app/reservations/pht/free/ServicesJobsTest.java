/*
 * Robolectric tests for the extras catalogue opened from the reservation form: adding and editing
 * services, ticking them, their totals and the pick handed back to the form. newReservationForm
 * opens the form from the grid and is shared with the other test classes. edit and tick locate a
 * catalogue row through ReservationFormJobsTest.find by its displayed text, then walk up the view
 * tree to the row's clickable parent or to its check box. Every screen change goes through
 * AppLauncher.follow to enter a started screen, then returnResult to hand its result back, in that
 * order.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.ReservationFormJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The extras catalogue, reached from the reservation form's services button. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

    /** The new-reservation form, as the main grid's add button opens it. */
    static Activity newReservationForm(CsAppMl24Activity grid) {
        // Clicking stdMenuFaderLayout starts the form, and follow then builds the activity from
        // the intent the grid started.
        grid.findViewById(R.id.stdMenuFaderLayout).performClick();
        return AppLauncher.follow(grid);
    }

    /** Opens the editor from the catalogue (a row, or "new" when row is null), types and saves. */
    static Activity edit(Activity services, String row, String name, String price) {
        // find returns the text view holding the name, and its parent is the row that opens the
        // editor. Names are matched as the catalogue shows them, with two trailing spaces, for
        // example "Grooming  ".
        View opener = row == null ? services.findViewById(R.id.svs_newB) : (View) find(services.findViewById(R.id.svs_list_table_2), row).getParent();
        opener.performClick();
        Activity editor = AppLauncher.follow(services);
        ((EditText) editor.findViewById(R.id.scr_name)).setText(name);
        ((EditText) editor.findViewById(R.id.scr_price)).setText(price);
        editor.findViewById(R.id.scr_save).performClick();
        AppLauncher.returnResult(editor, services);
        // The editor is returned even after returnResult, so callers can check whether it refused
        // to close, as it does for a blank name.
        return editor;
    }

    /** Ticks the service's box in the catalogue. */
    static void tick(Activity services, String row) {
        ((ViewGroup) find(services.findViewById(R.id.svs_list_table_2), row).getParent().getParent()).getChildAt(0).performClick();
    }

    @Test
    public void maintainTheCatalogueAndReturnThePickedExtras() {
        Activity form = newReservationForm(AppLauncher.startApp());
        form.findViewById(R.id.bt_editservicedetails).performClick();
        Activity services = AppLauncher.follow(form);

        // Creates Grooming with a comma decimal price, then edits the same row to 14. The price
        // cell, the row's third child, then reads "  14" with leading spaces.
        edit(services, null, "Grooming", "12,5");
        edit(services, "Grooming  ", "Grooming", "14");
        View price = ((ViewGroup) find(services.findViewById(R.id.svs_list_table_2), "Grooming  ").getParent()).getChildAt(2);
        assertEquals("  14", ((TextView) price).getText().toString());

        // Ticking Grooming and pressing svs_do returns the pick to the form, which lists its name
        // first in recipeview and puts 14 into et_subtotal.
        tick(services, "Grooming  ");
        services.findViewById(R.id.svs_do).performClick();
        AppLauncher.returnResult(services, form);
        ViewGroup receipt = form.findViewById(R.id.recipeview);
        assertEquals("Grooming", ((TextView) receipt.getChildAt(0)).getText().toString());
        assertEquals("14", ((TextView) form.findViewById(R.id.et_subtotal)).getText().toString());
    }

    @Test
    public void catalogueRulesNameQuantityAndHiddenServices() {
        Activity form = newReservationForm(AppLauncher.startApp());
        form.findViewById(R.id.bt_editservicedetails).performClick();
        Activity services = AppLauncher.follow(form);

        // A service without a name is refused and the editor stays open.
        Activity editor = edit(services, null, " ", "3");
        // A name of only a space counts as none: a "?" toast appears and the editor is not
        // finishing.
        assertEquals("?", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // "Bath" is charged per item: the typed quantity times its price.
        tick(services, "Bath  ");
        ((EditText) ((ViewGroup) find(services.findViewById(R.id.svs_list_table_2), "Bath  ").getParent()).getChildAt(0)).setText("3");
        // With Bath ticked and 3 typed into the row's first child, the total reads "45 $", so Bath
        // is priced at 15 each: 3 × 15 = 45.
        assertEquals("45 $", ((TextView) services.findViewById(R.id.svs_svis)).getText().toString());

        // A service no longer offered is shown disabled and unticked.
        ((View) find(services.findViewById(R.id.svs_list_table_2), "Bath  ").getParent()).performClick();
        editor = AppLauncher.follow(services);
        // Clicking scr_shown withdraws Bath. Once the editor's result is back, Bath's check box is
        // disabled and the total is cleared to an empty string rather than "0 $".
        editor.findViewById(R.id.scr_shown).performClick();
        editor.findViewById(R.id.scr_save).performClick();
        AppLauncher.returnResult(editor, services);
        View box = ((ViewGroup) find(services.findViewById(R.id.svs_list_table_2), "Bath  ").getParent().getParent()).getChildAt(0);
        assertFalse(box.isEnabled());
        assertEquals("", ((TextView) services.findViewById(R.id.svs_svis)).getText().toString());
    }
}
