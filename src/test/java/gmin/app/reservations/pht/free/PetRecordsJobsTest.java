/*
 * Checks the pet form's food, medication and vaccination record lists: adding records through the
 * record forms and their catalogue pickers, editing and deleting them, and attaching records to a
 * pet that is saved only afterwards. The tests reuse PetJobsTest's popup, texts and type helpers,
 * so popups must be read right after the click that opens them. Screens are chained with
 * AppLauncher.follow and returnResult: a click starts a child screen, the test works in it, and
 * its result is handed back to the parent before the parent or the database is checked. Stored
 * rows are read back through the app.ui record and detail stores with one DatabaseHelper per test,
 * closed after each.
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
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.LinearLayout;

import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.FoodDetailStore;
import app.ui.FoodRecordStore;
import app.ui.MedicationDetailStore;
import app.ui.MedicationRecordStore;
import app.ui.VaccinationDetailStore;
import app.ui.VaccinationRecordStore;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A pet's food, medication and vaccination records, kept from the pet's form. */
@RunWith(RobolectricTestRunner.class)
public class PetRecordsJobsTest {

    final DatabaseHelper db = new DatabaseHelper(AppLauncher.context());

    @After
    public void closeDb() {
        db.close();
    }

    /** The pet form of the seeded pet 1 (Bella), as the customer form's edit entry opens it. */
    static Activity bellasForm() {
        // The app is launched first, as in the other tests, and then the pet form is started
        // directly by intent rather than through the customer form.
        AppLauncher.startApp();
        return AppLauncher.start(new Intent(AppLauncher.context(), AddEditPetActivity.class).putExtra("pd", 1L).putExtra("pod", 1L));
    }

    /** Opens the catalogue from a record form's side button and picks its first entry. */
    static long pickFirstFromCatalogue(Activity recordForm, int sideButton) {
        // The side button opens the catalogue, its first entry is clicked, and the catalogue's
        // result goes back to the record form; the picked id is read from the "pid" extra, with -1
        // if it is missing.
        recordForm.findViewById(sideButton).performClick();
        Activity catalogue = AppLauncher.follow(recordForm);
        ((LinearLayout) catalogue.findViewById(R.id.swabd_options_container)).getChildAt(0).performClick();
        AppLauncher.returnResult(catalogue, recordForm);
        return shadowOf(catalogue).getResultIntent().getLongExtra("pid", -1);
    }

    @Test
    public void recordFoodPickedFromTheCatalogue() {
        Activity petForm = bellasForm();
        // The record count before adding gives the index at which the new record is expected, for
        // example index 1 if pet 1 already has one record.
        int before = FoodRecordStore.getForPet(1, petForm, db).size();
        petForm.findViewById(R.id.add_edit_pet_addfoodbutton).performClick();
        Activity foodForm = AppLauncher.follow(petForm);
        long food = pickFirstFromCatalogue(foodForm, R.id.selectFoodImageView);
        String name = FoodDetailStore.get(food, petForm, db).getAsString(petForm.getString(R.string.food_name_column_name));
        // Picking from the catalogue fills the record form's name field with the catalogue entry's
        // name.
        assertEquals(name, texts(foodForm.findViewById(R.id.nameEditText)));
        type(foodForm, R.id.foodAmountEditText, "2 cups");
        // The duration field holds the how-often text, which the list later shows under "How
        // often:".
        type(foodForm, R.id.durationEditText, "8:00, 18:00");
        type(foodForm, R.id.noteEditText, "no fish");
        foodForm.findViewById(R.id.confirmButton).performClick();
        AppLauncher.returnResult(foodForm, petForm);

        ArrayList<EntryRow> records = FoodRecordStore.getForPet(1, petForm, db);
        assertEquals(before + 1, records.size());
        ContentValues record = records.get(before).getValues();
        assertEquals(food, (long) record.getAsLong(petForm.getString(R.string.food_linker_food_food_id_column_name)));
        assertEquals("2 cups", record.getAsString(petForm.getString(R.string.food_linker_food_amount_column_name)));
        String shown = texts(((LinearLayout) petForm.findViewById(R.id.add_edit_pet_foodlist)).getChildAt(before));
        // The regex skips whatever the row shows between the name and "Amount:"; the message
        // argument shows the actual text if the match fails.
        assertTrue(shown, shown.matches("Name: " + name + " .*Amount: 2 cups How often: 8:00, 18:00 Notes: no fish"));
    }

    /** Taps the first row of a record list and answers the edit / delete chooser with the given button. */
    static void recordAction(Activity petForm, int list, int button) {
        ((LinearLayout) petForm.findViewById(list)).getChildAt(0).performClick();
        popup().getContentView().findViewById(button).performClick();
        AppLauncher.idle();
    }

    @Test
    public void editAndDeleteFoodRecord() {
        Activity petForm = bellasForm();
        long record = FoodRecordStore.getForPet(1, petForm, db).get(0).getId();
        recordAction(petForm, R.id.add_edit_pet_foodlist, R.id.pht_menu_popup_edit);
        Activity foodForm = AppLauncher.follow(petForm);
        // The edit form receives the record's id in the "rd" extra.
        assertEquals(record, foodForm.getIntent().getLongExtra("rd", -1));
        type(foodForm, R.id.foodAmountEditText, "1 cup");
        // Another food picked from the catalogue replaces the stored one.
        long stored = FoodRecordStore.getRecord(record, petForm, db).getAsLong(petForm.getString(R.string.food_linker_food_food_id_column_name));
        // The name field is cleared before another food is picked from the catalogue.
        type(foodForm, R.id.nameEditText, "");
        long food = pickFirstFromCatalogue(foodForm, R.id.selectFoodImageView);
        // In the seeded data, the first catalogue entry is not the food already stored on this
        // record.
        assertTrue(food != stored);
        foodForm.findViewById(R.id.confirmButton).performClick();
        AppLauncher.returnResult(foodForm, petForm);
        ContentValues values = FoodRecordStore.getRecord(record, petForm, db);
        assertEquals("1 cup", values.getAsString(petForm.getString(R.string.food_linker_food_amount_column_name)));
        assertEquals(food, (long) values.getAsLong(petForm.getString(R.string.food_linker_food_food_id_column_name)));

        recordAction(petForm, R.id.add_edit_pet_foodlist, R.id.pht_toolbar_button_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertNull(FoodRecordStore.getRecord(record, petForm, db));
        // Pet 1 has a single food record, so deleting it empties the list.
        assertEquals(0, ((LinearLayout) petForm.findViewById(R.id.add_edit_pet_foodlist)).getChildCount());
    }

    @Test
    public void recordMedicationWithANewCatalogueItem() {
        Activity petForm = bellasForm();
        petForm.findViewById(R.id.add_edit_pet_addmedicationbutton).performClick();
        Activity medForm = AppLauncher.follow(petForm);
        type(medForm, R.id.itemName, "Drontal");
        // On the medication form, clearButton opens a new catalogue item form prefilled with the
        // typed name.
        medForm.findViewById(R.id.clearButton).performClick();
        Activity item = AppLauncher.follow(medForm);
        assertEquals("Drontal", texts(item.findViewById(R.id.nameEditText)));
        type(item, R.id.amountEditText, "1 tablet");
        item.findViewById(R.id.confirmButton).performClick();
        AppLauncher.returnResult(item, medForm);
        type(medForm, R.id.details, "half a tablet");
        type(medForm, R.id.description, "monthly");
        type(medForm, R.id.notes, "with food");
        medForm.findViewById(R.id.saveButton).performClick();
        AppLauncher.returnResult(medForm, petForm);

        // The new catalogue item's id comes back in the "id" extra of the item form's result.
        long medication = shadowOf(item).getResultIntent().getLongExtra("id", -1);
        assertEquals("1 tablet", MedicationDetailStore.getRecord(medication, petForm, db).getAsString(petForm.getString(R.string.medication_amount_column_name)));
        ArrayList<EntryRow> records = MedicationRecordStore.getForPet(1, petForm, db);
        // The newest record is expected last in the pet's list.
        ContentValues record = records.get(records.size() - 1).getValues();
        assertEquals(medication, (long) record.getAsLong(petForm.getString(R.string.key_rel_pet_med_record_medication_id)));
        LinearLayout list = petForm.findViewById(R.id.add_edit_pet_medlist);
        assertTrue(texts(list.getChildAt(list.getChildCount() - 1)).contains("Drontal"));
        // Each field comes back under the label its hint names.
        assertTrue(texts(list.getChildAt(list.getChildCount() - 1)).contains("Amount: half a tablet How often: monthly Notes: with food"));
    }

    @Test
    public void recordVaccinationOnAChosenDate() {
        Activity petForm = bellasForm();
        petForm.findViewById(R.id.add_edit_pet_addvaccinationbutton).performClick();
        Activity vaccForm = AppLauncher.follow(petForm);
        // On the vaccination form, clearButton opens the vaccine catalogue.
        long vaccine = pickFirstFromCatalogue(vaccForm, R.id.clearButton);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 30);
        vaccForm.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog's month argument is zero-based like Calendar.MONTH, so the values go in
        // unchanged.
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the date-set callback run before saving.
        AppLauncher.idle();
        vaccForm.findViewById(R.id.saveButton).performClick();
        AppLauncher.returnResult(vaccForm, petForm);

        ArrayList<EntryRow> records = VaccinationRecordStore.getForPet(1, petForm, db);
        ContentValues record = records.get(records.size() - 1).getValues();
        assertEquals(vaccine, (long) record.getAsLong(petForm.getString(R.string.key_rel_pet_vacc_record_vaccination_id)));
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(record.getAsLong(petForm.getString(R.string.key_rel_pet_vacc_record_date)));
        // Only the day of the year is compared, so the time of day stored with the date does not
        // matter.
        assertEquals(due.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
        String name = VaccinationDetailStore.getRecord(vaccine, petForm, db).getAsString(petForm.getString(R.string.vaccination_name_column_name));
        LinearLayout list = petForm.findViewById(R.id.add_edit_pet_vlist);
        assertTrue(texts(list.getChildAt(list.getChildCount() - 1)).contains(name));
    }

    @Test
    public void foodRecordedBeforeThePetIsSavedFollowsThePet() {
        AppLauncher.startApp();
        // Without a "pd" extra this is a new, unsaved pet for customer 1.
        Activity petForm = AppLauncher.start(new Intent(AppLauncher.context(), AddEditPetActivity.class).putExtra("pod", 1L));
        petForm.findViewById(R.id.add_edit_pet_addfoodbutton).performClick();
        Activity foodForm = AppLauncher.follow(petForm);
        long food = pickFirstFromCatalogue(foodForm, R.id.selectFoodImageView);
        // The food record is confirmed while the pet has no id yet.
        foodForm.findViewById(R.id.confirmButton).performClick();
        AppLauncher.returnResult(foodForm, petForm);
        type(petForm, R.id.add_edit_pet_name, "Rex");
        type(petForm, R.id.add_edit_pet_pettype, "Dog");
        type(petForm, R.id.add_edit_pet_owner, "Poodle");
        petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();

        // The saved pet's new id comes back in "pd".
        long rex = shadowOf(petForm).getResultIntent().getLongExtra("pd", -1);
        ArrayList<EntryRow> records = FoodRecordStore.getForPet(rex, petForm, db);
        // The food recorded before the save now belongs to the new pet.
        assertEquals(1, records.size());
        assertEquals(food, (long) records.get(0).getValues().getAsLong(petForm.getString(R.string.food_linker_food_food_id_column_name)));
        // Nothing waits for a pet any more; unknown ids give an empty list or null.
        assertEquals(0, FoodRecordStore.getForPet(-1, petForm, db).size());
        assertNull(FoodRecordStore.getRecord(-1, petForm, db));
        assertNull(FoodDetailStore.get(-1, petForm, db));
    }
}
