/*
 * Tests the catalogue screen opened from the main menu: adding, editing, filtering and deleting a
 * food, and switching to medications to add one. Each change goes through the item form, whose
 * result is passed back to the catalogue so its list refreshes. Stored records are checked through
 * the detail stores, using a helper opened per test and closed after it.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.PetJobsTest.popup;
import static gmin.app.reservations.pht.free.PetJobsTest.texts;
import static gmin.app.reservations.pht.free.PetJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;

import app.ui.DatabaseHelper;
import app.ui.FoodDetailStore;
import app.ui.MedicationDetailStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The food / medication / vaccine catalogue, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    final DatabaseHelper db = new DatabaseHelper(AppLauncher.context());

    @After
    public void closeDb() {
        db.close();
    }

    static Activity catalogueFromMainMenu() {
        // Taps the grid menu's gridalpabasic entry and returns the screen it starts.
        return AppLauncher.openFromMenu(AppLauncher.startApp(), R.id.gridalpabasic);
    }

    static String rows(Activity catalogue) {
        return texts(catalogue.findViewById(R.id.swabd_options_container));
    }

    /** Fills the catalogue item form that the catalogue opened and saves it. */
    static Activity saveItem(Activity catalogue, String name, String kind, String amount) {
        // The form is the activity the catalogue started last, so the add button or row click must
        // come first.
        Activity item = AppLauncher.follow(catalogue);
        type(item, R.id.nameEditText, name);
        type(item, R.id.typeEditText, kind);
        type(item, R.id.amountEditText, amount);
        item.findViewById(R.id.confirmButton).performClick();
        // The catalogue receives the form's result as it would after a real return.
        AppLauncher.returnResult(item, catalogue);
        return item;
    }

    @Test
    public void addEditAndDeleteAFood() {
        Activity catalogue = catalogueFromMainMenu();
        catalogue.findViewById(R.id.bAddNewThing).performClick();
        // The saved record's id comes back as the "id" extra of the form's result, or -1 if
        // absent.
        long food = shadowOf(saveItem(catalogue, "Kibble", "dry", "10 kg")).getResultIntent().getLongExtra("id", -1);
        assertTrue(rows(catalogue).contains("Kibble / dry / 10 kg"));

        type(catalogue, R.id.searcher, "kibb");
        // The filter "kibb" leaves exactly the Kibble row.
        assertEquals("Kibble / dry / 10 kg", rows(catalogue));
        ((LinearLayout) catalogue.findViewById(R.id.swabd_options_container)).getChildAt(0).performClick();
        // Saving the opened row with 15 kg edits that record; the check below reads it under the
        // same id.
        saveItem(catalogue, "Kibble", "dry", "15 kg");
        type(catalogue, R.id.searcher, "");
        assertTrue(rows(catalogue).contains("Kibble / dry / 15 kg"));
        assertEquals("15 kg", FoodDetailStore.getRecord(food, catalogue, db).getAsString(catalogue.getString(R.string.food_amount_column_name)));

        type(catalogue, R.id.searcher, "kibb");
        ((LinearLayout) catalogue.findViewById(R.id.swabd_options_container)).getChildAt(0).performClick();
        Activity item = AppLauncher.follow(catalogue);
        item.findViewById(R.id.deleteButton).performClick();
        // Cancelling the confirmation keeps both the record and the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppLauncher.idle();
        assertTrue(FoodDetailStore.getRecord(food, catalogue, db) != null && !item.isFinishing());
        item.findViewById(R.id.deleteButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        AppLauncher.returnResult(item, catalogue);
        assertNull(FoodDetailStore.getRecord(food, catalogue, db));
        // After deletion the seeded rows remain, starting with "Cat food 1".
        assertTrue(rows(catalogue).startsWith("Cat food 1") && !rows(catalogue).contains("Kibble"));
    }

    @Test
    public void switchToMedicationsAndAddOne() {
        Activity catalogue = catalogueFromMainMenu();
        // bRight opens a popup whose toBin entry switches the catalogue to medications, as the
        // bfilter label shows.
        catalogue.findViewById(R.id.bRight).performClick();
        AppLauncher.idle();
        popup().getContentView().findViewById(R.id.toBin).performClick();
        AppLauncher.idle();
        assertEquals(catalogue.getString(R.string.stainFormString), texts(catalogue.findViewById(R.id.bfilter)));
        // A snapshot of the seeded medication rows, so the new row must make the list longer.
        String seeded = rows(catalogue);

        catalogue.findViewById(R.id.bAddNewThing).performClick();
        long medication = shadowOf(saveItem(catalogue, "Drontal", "tablet", "1")).getResultIntent().getLongExtra("id", -1);
        assertEquals("Drontal", MedicationDetailStore.getRecord(medication, catalogue, db).getAsString(catalogue.getString(R.string.medication_name_column_name)));
        assertTrue(rows(catalogue).contains("Drontal / tablet / 1") && rows(catalogue).length() > seeded.length());
    }
}
