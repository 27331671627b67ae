/*
 * Tests the resource list reached from the settings screen: adding separators and rooms, editing
 * them and turning them off, then checking what the database and the main grid show. The helpers
 * open the list through AppLauncher, add entries through the add button's popup, find rows by the
 * name in their second column, and read stored resources back through EntryQuery by their res_name
 * value. Room 1, Room 2 and Kennels are rows the started app already holds.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui.DatabaseHelper;
import app.ui.EntryQuery;
import app.ui.EntryRow;
import app.ui.ItemQuery;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rooms and separators, from the settings screen's resource list. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesJobsTest {

    private static ResourcesListAct openResources() {
        // Goes from the grid's menu to the settings screen, where the resource types text opens
        // the list.
        Activity settings = AppLauncher.openFromMenu(AppLauncher.startApp(), 2131296388);
        settings.findViewById(R.id.resTypesDescTxt).performClick();
        return (ResourcesListAct) AppLauncher.follow(settings);
    }

    private static Activity add(ResourcesListAct list, int entry) {
        list.findViewById(R.id.add_resource_btn).performClick();
        // entry picks the popup's item, which is either a separator or a room; the screen it
        // starts is returned.
        AppLauncher.clickInPopup(entry);
        return AppLauncher.follow(list);
    }

    /** The list's row whose name is the given one. */
    private static TableRow row(ResourcesListAct list, String name) {
        TableLayout table = list.findViewById(R.id.category_tbl);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Column 1 of each row holds the name; the tests use column 0 as the active checkbox
            // and column 2 as the note.
            if (((TextView) row.getChildAt(1)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static ContentValues stored(String name) {
        DatabaseHelper db = new DatabaseHelper(AppLauncher.context());
        for (EntryRow entry : EntryQuery.getAll(AppLauncher.context(), db)) {
            if (entry.getValues().getAsString("res_name").equals(name)) {
                // The entry's id is put into its values under "_id" so a caller can look up the
                // room's prices from the one object returned.
                entry.getValues().put("_id", entry.getId());
                return entry.getValues();
            }
        }
        // null means no stored resource has that name.
        return null;
    }

    /**
     * True when this view or any view below it is a TextView showing exactly the text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void typeIn(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addedSeparatorAndDisabledRoomShowOnTheGrid() {
        ResourcesListAct list = openResources();
        Activity separator = add(list, R.id.addSeparatorBtn);
        typeIn(separator, R.id.separatorNameEdd, "Upstairs");
        typeIn(separator, R.id.separatorNoteEdd, "First floor");
        typeIn(separator, R.id.separatorRepEdd, "2");
        separator.findViewById(R.id.dialogOKbtn).performClick();
        AppLauncher.returnResult(separator, list);
        assertEquals("First floor", ((TextView) row(list, "Upstairs").getChildAt(2)).getText().toString());
        // A new separator is stored with res_type 1.
        assertEquals(1, (int) stored("Upstairs").getAsInteger("res_type"));

        ((CheckBox) row(list, "Room 2").getChildAt(0)).setChecked(false);
        // Unticking the checkbox writes at once: res_active is already 0 before OK is pressed.
        assertEquals(0, (int) stored("Room 2").getAsInteger("res_active"));
        list.findViewById(R.id.dialogOKbtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // Starting the app again rebuilds the grid, which shows the separator and the active rooms
        // but not the disabled one.
        View grid = AppLauncher.startApp().getWindow().getDecorView();
        assertTrue(shows(grid, "Upstairs"));
        assertTrue(shows(grid, "Room 1"));
        assertFalse(shows(grid, "Room 2"));
    }

    @Test
    public void newRoomKeepsNameValueImportanceColourAndPrices() {
        ResourcesListAct list = openResources();
        Activity room = add(list, R.id.addResourceBtn);
        typeIn(room, R.id.resname, "Garden suite");
        typeIn(room, R.id.editText, "Blankets, bowl");
        typeIn(room, R.id.editTextImportance, "3");
        room.findViewById(R.id.buttonColor).performClick();
        AppLauncher.clickInPopup(R.id.tcolpick);
        Activity picker = AppLauncher.follow(room);
        // The first child of the picker's content view holds the colour choices; the fifth is
        // tapped and its value comes back under "cb".
        ViewGroup colours = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        colours.getChildAt(4).performClick();
        int colour = shadowOf(picker).getResultIntent().getIntExtra("cb", -1);
        // The room form is shown again before it gets the picked colour; what was typed stays.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(room);
        AppLauncher.returnResult(picker, room);
        room.findViewById(R.id.buttonMore).performClick();
        // This popup item adds a price row, which is then found at index 0 of the price table.
        AppLauncher.clickInPopup(R.id.takPlus);
        TableRow price = (TableRow) ((TableLayout) room.findViewById(R.id.preisliste)).getChildAt(0);
        ((EditText) price.getChildAt(0)).setText("Night");
        ((EditText) price.getChildAt(1)).setText("12,5");
        room.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());

        ContentValues saved = stored("Garden suite");
        assertEquals("Blankets, bowl", saved.getAsString("res_descr"));
        // The importance typed as "3" is stored under res_int_658.
        assertEquals(3, (int) saved.getAsInteger("res_int_658"));
        assertEquals(colour, (int) saved.getAsInteger("res_color"));
        ArrayList<EntryRow> prices = ItemQuery.getItems(saved.getAsLong("_id"), list, new DatabaseHelper(list));
        assertEquals(1, prices.size());
        assertEquals("Night", prices.get(0).getValues().getAsString("rp_label"));
        assertEquals(12.5, prices.get(0).getValues().getAsDouble("rp_amount"), 0);
        AppLauncher.returnResult(room, list);
        // row throws if the saved room is missing from the list once the result comes back.
        row(list, "Garden suite");
    }

    @Test
    public void pricesCopiedFromAnotherRoomAndAnIncompleteRowIsSkipped() {
        ResourcesListAct list = openResources();
        Activity room = add(list, R.id.addResourceBtn);
        typeIn(room, R.id.resname, "Copy room");
        room.findViewById(R.id.buttonMore).performClick();
        // This item lists the other rooms in a popup; tapping Room 1 copies its four price rows
        // into the table.
        AppLauncher.clickInPopup(R.id.tactemplate);
        ViewGroup rooms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.choice_list);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            if (((TextView) rooms.getChildAt(i)).getText().toString().equals("Room 1")) rooms.getChildAt(i).performClick();
        }
        AppLauncher.idle();
        TableLayout prices = room.findViewById(R.id.preisliste);
        assertEquals(4, prices.getChildCount());
        room.findViewById(R.id.buttonMore).performClick();
        AppLauncher.clickInPopup(R.id.takPlus);
        ((EditText) ((TableRow) prices.getChildAt(4)).getChildAt(0)).setText("No price");
        room.findViewById(R.id.buttonSave).performClick();

        long id = stored("Copy room").getAsLong("_id");
        ArrayList<EntryRow> copied = ItemQuery.getItems(id, list, new DatabaseHelper(list));
        assertEquals(4, copied.size());
        // The first copied label equals Room 1's first label, so the copy keeps the rows' order.
        assertEquals(ItemQuery.getItems(stored("Room 1").getAsLong("_id"), list, new DatabaseHelper(list)).get(0)
                .getValues().getAsString("rp_label"), copied.get(0).getValues().getAsString("rp_label"));
    }

    @Test
    public void aSeparatorRowOpensItsSeparatorButARoomRowOpensANewRoom() {
        ResourcesListAct list = openResources();
        row(list, "Kennels").performClick();
        Activity separator = AppLauncher.follow(list);
        assertEquals("Kennels", ((EditText) separator.findViewById(R.id.separatorNameEdd)).getText().toString());
        typeIn(separator, R.id.separatorNameEdd, "Kennel block");
        // Typed text survives the screen being left and shown again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(separator);
        separator.findViewById(R.id.dialogOKbtn).performClick();
        // Only the name was changed, so the note keeps its stored value "Group 2".
        assertEquals("Group 2", stored("Kennel block").getAsString("res_descr"));

        // The list hands the row's id over under a blank key; the room editor reads "sid".
        row(list, "Room 1").performClick();
        Activity room = AppLauncher.follow(list);
        // The title, the empty name field and the hidden delete button are those of a new room.
        assertEquals(room.getString(R.string.addeit), ((TextView) room.findViewById(R.id.eitdetailtitle)).getText().toString());
        assertEquals("", ((EditText) room.findViewById(R.id.resname)).getText().toString());
        assertEquals(View.GONE, room.findViewById(R.id.delbutton).getVisibility());
    }

    @Test
    public void aSeparatorWithoutANameIsRefused() {
        ResourcesListAct list = openResources();
        // The count before the attempt, compared after the refusal to show that nothing was
        // stored.
        int count = EntryQuery.getAll(list, new DatabaseHelper(list)).size();
        Activity separator = add(list, R.id.addSeparatorBtn);
        typeIn(separator, R.id.separatorNoteEdd, "no name");
        separator.findViewById(R.id.dialogOKbtn).performClick();
        assertEquals(separator.getString(R.string.invResourceName), ShadowToast.getTextOfLatestToast());
        assertFalse(separator.isFinishing());
        assertEquals(count, EntryQuery.getAll(list, new DatabaseHelper(list)).size());
    }
}
