/*
 * Drives the customer form, the pet form and the pet form's type, breed and vet pickers through
 * their views, then checks what reached the database through the app.ui stores. Static helpers
 * find the latest popup window, type into fields, flatten a view's texts and answer choice and
 * edit popups. Because popup() returns whatever popup window was shown last, each helper that uses
 * it must run right after the click that opens the popup it expects. Each test instance opens its
 * own DatabaseHelper and closes it after the test, and the tests rely on seeded rows such as
 * customer 1 and pet 1. The pick, popup, texts and type helpers are also used by the pet-records
 * tests.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ui.BreedStore;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ItemLinkDb;
import app.ui.OwnerRepository;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A customer's pets, their types and breeds, and their vet / custodian contact. */
@RunWith(RobolectricTestRunner.class)
public class PetJobsTest {

    static PopupWindow popup() {
        // Reads the last popup window seen by the application's shadow; if none has been shown,
        // this is null and the caller's getContentView fails.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The texts a view shows, joined by spaces. */
    static String texts(View view) {
        // A TextView (including buttons and edit fields) gives its trimmed text; views that are
        // neither a TextView nor a group give an empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString().trim();
        StringBuilder all = new StringBuilder();
        // Children are joined with one space each, even when a child's text is empty, so an empty
        // value after "Health:" gives "Health:  Owner:" with two spaces, as the summary assertion
        // expects.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(all.length() > 0 ? " " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * JUnit builds a new instance for each test method, so each test gets its own helper, which
     * closeDb closes afterwards.
     */
    final DatabaseHelper db = new DatabaseHelper(AppLauncher.context());

    @After
    public void closeDb() {
        db.close();
    }

    ContentValues pet(long id) {
        // Returns null for a pet that is no longer stored, which the delete tests assert.
        return ItemLinkDb.get(id, AppLauncher.context(), db);
    }

    /** The customer form of a saved customer, opened as CustomersActivity's edit entry opens it. */
    static CreateUserActivity customerForm(long customerId) {
        // The "user_db_id" extra carries the customer's database id, and the form then edits that
        // saved customer.
        Intent edit = new Intent(AppLauncher.context(), CreateUserActivity.class).putExtra("user_db_id", customerId);
        return (CreateUserActivity) AppLauncher.start(edit);
    }

    /** Taps the customer form's pet row and answers the edit / delete chooser with the given button. */
    static void petRowAction(CreateUserActivity form, int row, int button) {
        ((LinearLayout) form.findViewById(R.id.pht_create_user_pet_summary_rows)).getChildAt(row).performClick();
        // The edit / delete chooser must be the latest popup, so it is read right after the row
        // click.
        popup().getContentView().findViewById(button).performClick();
        AppLauncher.idle();
    }

    @Test
    public void addPetToNewCustomer() {
        Activity customers = AppLauncher.openFromMenu(AppLauncher.startApp(), R.id.gridalphafull);
        customers.findViewById(R.id.menu_new).performClick();
        // The customers screen's new-customer button starts an empty customer form.
        CreateUserActivity form = (CreateUserActivity) AppLauncher.follow(customers);

        form.findViewById(R.id.pht_create_user_add_pet).performClick();
        Activity petForm = AppLauncher.follow(form);
        type(petForm, R.id.add_edit_pet_name, "Rex");
        type(petForm, R.id.add_edit_pet_pettype, "Dog");
        type(petForm, R.id.add_edit_pet_owner, "Beagle");
        petForm.findViewById(R.id.add_edit_pet_yearofbirthbutton).performClick();
        // The year-of-birth button's choice list offers "Male", and the gender button offers
        // "Neutered"; the stored columns are checked later in that order.
        pick("Male");
        petForm.findViewById(R.id.add_edit_pet_genderbutton).performClick();
        pick("Neutered");
        petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();
        // Handing the pet form's result back to the customer form is what adds the pet's summary
        // row there.
        AppLauncher.returnResult(petForm, form);
        // Health and Owner are empty because those fields were never filled.
        assertEquals("Pet: Rex Type: Dog Breed: Beagle Health:  Owner: ", texts(form.findViewById(R.id.pht_create_user_pet_summary_rows)));

        type(form, R.id.pht_create_user_edittext_surname, "Miller");
        form.findViewById(R.id.pht_toolbar_button_save).performClick();
        // Saving the customer returns its new id in "user_db_id"; -1 is the default if the extra
        // is missing.
        long customerId = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        ArrayList<EntryRow> pets = ItemLinkDb.listForOwner(customerId, form, db);
        assertEquals(1, pets.size());
        ContentValues rex = pets.get(0).getValues();
        assertEquals("Rex", rex.getAsString(form.getString(R.string.linker_bd_name)));
        assertEquals("Male Neutered", rex.getAsString(form.getString(R.string.database_contacts_listedpets_column_yearofbirth))
                + " " + rex.getAsString(form.getString(R.string.database_contacts_listedpets_column_gender)));
        // The pet's spec column holds the breed's id, and BreedStore's pets_bd_type column holds
        // the breed name.
        assertEquals("Beagle", BreedStore.get(rex.getAsLong(form.getString(R.string.linker_bd_spec)), form, db)
                .getAsString(form.getString(R.string.pets_bd_type)));
    }

    @Test
    public void editAndDeletePetFromCustomerForm() {
        AppLauncher.startApp();
        CreateUserActivity form = customerForm(1);
        LinearLayout rows = form.findViewById(R.id.pht_create_user_pet_summary_rows);
        // Seeded customer 1 has two pets.
        assertEquals(2, rows.getChildCount());

        petRowAction(form, 0, R.id.pht_menu_popup_edit);
        Activity petForm = AppLauncher.follow(form);
        assertEquals("Bella", texts(petForm.findViewById(R.id.add_edit_pet_name)));
        type(petForm, R.id.add_edit_pet_name, "Bella Rose");
        petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();
        AppLauncher.returnResult(petForm, form);
        assertTrue(texts(rows).startsWith("Pet: Bella Rose Type: Dog Breed: Labrador"));

        // The row's id is read before deletion because the row view is removed afterwards.
        long max = ((views.ItemSummaryRow) rows.getChildAt(1)).rowId;
        petRowAction(form, 1, R.id.pht_toolbar_button_delete);
        // Deleting asks for confirmation; the pet is removed only after the OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertNull(pet(max));
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void deletePetFromItsFormOnlyAfterOk() {
        AppLauncher.startApp();
        // Both "pd" and "pod" are 1, which opens the seeded pet 1 for editing.
        Intent edit = new Intent(AppLauncher.context(), AddEditPetActivity.class).putExtra("pd", 1L).putExtra("pod", 1L);
        Activity petForm = AppLauncher.start(edit);

        petForm.findViewById(R.id.add_edit_pet_optionsbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppLauncher.idle();
        // Cancelling the confirmation keeps the pet stored and the form open.
        assertTrue(pet(1) != null && !petForm.isFinishing());

        petForm.findViewById(R.id.add_edit_pet_optionsbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertNull(pet(1));
        // After the delete, the form's result carries "pd" set to -1.
        assertEquals(-1L, shadowOf(petForm).getResultIntent().getLongExtra("pd", 0));
    }

    /** The new-pet form as the customer form's "add pet" opens it for a saved customer. */
    static Activity newPetForm() {
        // Without a "pd" extra, the form starts as a new pet for customer 1.
        return AppLauncher.start(new Intent(AppLauncher.context(), AddEditPetActivity.class).putExtra("pod", 1L));
    }

    /** Taps a list's edit button and answers the text popup it opens with the given text. */
    static void editEntry(Activity petForm, int editButton, String text) {
        // The edit button opens a text popup; it is read as the latest popup, filled and confirmed
        // with its done button.
        petForm.findViewById(editButton).performClick();
        View content = popup().getContentView();
        ((EditText) content.findViewById(R.id.edit_text)).setText(text);
        content.findViewById(R.id.editPopUpDone).performClick();
        AppLauncher.idle();
    }

    static void pick(String choice) {
        // Clicks every entry whose flattened text equals the choice; if none matches, nothing is
        // picked.
        ViewGroup choices = popup().getContentView().findViewById(R.id.choice_list);
        for (int i = 0; i < choices.getChildCount(); i++)
            if (texts(choices.getChildAt(i)).equals(choice)) choices.getChildAt(i).performClick();
        AppLauncher.idle();
    }

    @Test
    public void maintainPetTypeAndBreedLists() {
        AppLauncher.startApp();
        Activity petForm = newPetForm();
        type(petForm, R.id.add_edit_pet_pettype, "Parrot");
        // Typing a name and confirming the same name in the edit popup adds it as a new type; in
        // the seeded data it is the third entry returned by getAll.
        editEntry(petForm, R.id.add_edit_pet_pettypeeditbutton, "Parrot");
        type(petForm, R.id.add_edit_pet_owner, "Macaw");
        editEntry(petForm, R.id.add_edit_pet_ownereditbutton, "Macaw");
        EntryRow parrot = OwnerRepository.getAll(petForm, db).get(2);
        assertEquals("Parrot", parrot.getValues().getAsString(petForm.getString(R.string.category_bd_name)));
        assertEquals("Macaw", BreedStore.getByPetType(parrot.getId(), petForm, db).get(0).getValues()
                .getAsString(petForm.getString(R.string.pets_bd_type)));

        // A chosen type is renamed in place; the breed field empties and is chosen again from the list.
        editEntry(petForm, R.id.add_edit_pet_pettypeeditbutton, "Parrots");
        // The list still holds four types after the rename, so renaming changes the entry in place
        // rather than adding one.
        assertEquals(4, OwnerRepository.getAll(petForm, db).size());
        assertEquals("Parrots", OwnerRepository.get(parrot.getId(), petForm, db).getAsString(petForm.getString(R.string.category_bd_name)));
        // Renaming the chosen type empties the breed field.
        assertEquals("", texts(petForm.findViewById(R.id.add_edit_pet_owner)));
        petForm.findViewById(R.id.add_edit_pet_ownereditbutton).performClick();
        // The breed list still offers the breed added under the type before its rename.
        pick("Macaw");

        type(petForm, R.id.add_edit_pet_name, "Polly");
        petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();
        ContentValues polly = pet(shadowOf(petForm).getResultIntent().getLongExtra("pd", -1));
        // The saved pet's category column points at the renamed type's original id.
        assertEquals(parrot.getId(), (long) polly.getAsLong(petForm.getString(R.string.linker_bd_category)));
        assertEquals("Macaw", texts(petForm.findViewById(R.id.add_edit_pet_owner)));
    }

    @Test
    public void assignVetFromContactPersonsOrAsNewPerson() {
        AppLauncher.startApp();
        Activity petForm = newPetForm();
        petForm.findViewById(R.id.add_edit_pet_contacteditbutton).performClick();
        Activity persons = AppLauncher.follow(petForm);
        // The vet button opens the person list with the "m" extra set to 1.
        assertEquals(1, persons.getIntent().getIntExtra("m", 0));
        ((LinearLayout) persons.findViewById(R.id.main_list)).getChildAt(0).performClick();
        // Returning the list's result fills the contact field with the first listed person's name.
        AppLauncher.returnResult(persons, petForm);
        assertEquals("Tom Brown", texts(petForm.findViewById(R.id.add_edit_pet_contact)));

        // A name that is no contact yet opens the person form with it; the saved person becomes the vet.
        type(petForm, R.id.add_edit_pet_contact, "Hart");
        // With a name that matches no contact, the same button opens a person form and passes the
        // typed text in "sn".
        petForm.findViewById(R.id.add_edit_pet_contacteditbutton).performClick();
        Activity person = AppLauncher.follow(petForm);
        assertEquals("Hart", person.getIntent().getStringExtra("sn"));
        person.findViewById(R.id.pe_save).performClick();
        AppLauncher.returnResult(person, petForm);
        // The saved person's id comes back in "pi"; a value above 0 shows a row was stored.
        long vet = shadowOf(person).getResultIntent().getLongExtra("pi", -1);
        assertTrue(vet > 0);

        type(petForm, R.id.add_edit_pet_name, "Rex");
        type(petForm, R.id.add_edit_pet_pettype, "Dog");
        type(petForm, R.id.add_edit_pet_owner, "Poodle");
        petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();
        ContentValues rex = pet(shadowOf(petForm).getResultIntent().getLongExtra("pd", -1));
        // The pet stores the vet's id in its defaultvetdetailsid column.
        assertEquals(vet, (long) rex.getAsLong(petForm.getString(R.string.database_contacts_listedpets_column_defaultvetdetailsid)));
    }

    @Test
    public void petSaveRefusedUntilNameTypeAndKnownBreed() {
        AppLauncher.startApp();
        Activity petForm = newPetForm();
        // Each round clicks save, expects the toast for the first missing field, then fills that
        // field; "Husky" is refused with the same breed message, so the breed must be one already
        // known, and "Poodle" is accepted.
        int[] missing = {R.string.question_name_missing, R.string.question_pettype_missing, R.string.question_owner_missing,
                R.string.question_owner_missing};
        int[] field = {R.id.add_edit_pet_name, R.id.add_edit_pet_pettype, R.id.add_edit_pet_owner, R.id.add_edit_pet_owner};
        String[] value = {"Rex", "Dog", "Husky", "Poodle"};
        for (int i = 0; i < missing.length; i++) {
            petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();
            // The toast is the question string with ":" replaced by " !", so a string "Name:"
            // would appear as "Name !".
            assertEquals(petForm.getString(missing[i]).replace(":", " !"), ShadowToast.getTextOfLatestToast());
            assertTrue(!petForm.isFinishing());
            type(petForm, field[i], value[i]);
        }
        petForm.findViewById(R.id.add_edit_pet_savebutton).performClick();
        // Only after all four rounds does save finish the form.
        assertTrue(petForm.isFinishing());
    }
}
