/*
 * Robolectric tests that drive the photo flow through the app's screens. petFormWithPhoto grants
 * the camera permission when asked and plays the camera app's part by writing a small JPEG into
 * the file named by the capture intent. It then returns the pet form with the new photo row. The
 * tests open that row's photo screen and full-screen view, add a description, share to an
 * installed viewer package and delete, checking each step against the database through EntryDao.
 * The FileProvider path cache is cleared before each test so paths are rebuilt for that test's
 * folders.
 */
package gmin.app.reservations.pht.free;

import static gmin.app.reservations.pht.free.PetJobsTest.texts;
import static gmin.app.reservations.pht.free.PetJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.DatabaseHelper;
import app.ui.EntryDao;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A pet's photos, taken with the camera and kept in the pet's record list. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /**
     * Opened on the launcher's context for each test instance and used only to read records for
     * assertions; closeDb releases it after every test.
     */
    final DatabaseHelper db = new DatabaseHelper(AppLauncher.context());

    /** FileProvider keeps the folders of the first test in a static cache; each test has new ones. */
    @Before
    public void forgetFileProviderFolders() {
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void closeDb() {
        db.close();
    }

    /** Takes a photo from Bella's form: the camera app writes a picture to the file it was handed. */
    static Activity petFormWithPhoto() throws Exception {
        Activity petForm = PetRecordsJobsTest.bellasForm();
        // Declares a camera on the device so the photo button has one to use.
        shadowOf(petForm.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        petForm.findViewById(R.id.add_edit_pet_photobutton).performClick();
        // The first tap asks for the camera; granting it taps the button again.
        ShadowActivity.PermissionsRequest asked = shadowOf(petForm).getLastRequestedPermission();
        // Only the first requested permission is checked; the request code and names are passed
        // back unchanged so the form matches the answer to its own request.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        petForm.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(petForm).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes in the app's external pictures folder, named by the last path segment of
        // the content URI the form put in EXTRA_OUTPUT.
        File shot = new File(petForm.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 40 by 30 bitmap compressed as JPEG at quality 90 gives a real, decodable picture,
            // so the later screens that decode it have pixels to show.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, as camera apps answer when given an output URI: the form
        // has to find the picture through the URI it handed out.
        shadowOf(petForm).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Lets the work the result queued on the main looper finish before the form is returned.
        AppLauncher.idle();
        return petForm;
    }

    static long photoId(Activity photoView) {
        // The photo screen is opened with its record id as the long "id" extra; -1 comes back if
        // the extra is missing.
        return photoView.getIntent().getLongExtra("id", -1);
    }

    /** Taps the first photo row of the pet's form and shows the photo screen it opens. */
    static Activity openPhoto(Activity petForm) {
        ((LinearLayout) petForm.findViewById(R.id.add_edit_pet_recordslist)).getChildAt(0).performClick();
        // The photo screen is whichever activity the click started from the form, brought up by
        // AppLauncher.follow.
        return AppLauncher.follow(petForm);
    }

    @Test
    public void takeAndViewAPhoto() throws Exception {
        Activity petForm = petFormWithPhoto();
        LinearLayout photos = petForm.findViewById(R.id.add_edit_pet_recordslist);
        String file = texts(photos);
        // The row's whole text is the file name and must match photo-<anything>.jpg; the assertion
        // message shows the actual text when it does not.
        assertTrue(file, file.matches("photo-.*\\.jpg"));
        // The saved picture is looked for in the folder stored under the storage path setting.
        String folder = app.ui.SettingsDatabase.findSetting(petForm, petForm.getString(R.string.field_settings_add_storage_path));
        assertTrue(new File(folder, file).isFile());

        Activity photoView = openPhoto(petForm);
        // Cross-checks the screen's record: the database row for its id holds the same file name
        // under the fn_db column.
        assertEquals(file, EntryDao.getPhoto(photoId(photoView), petForm, db).getAsString(petForm.getString(R.string.fn_db)));
        assertTrue(texts(photoView.findViewById(R.id.tv_phdir)).endsWith("/" + file));
        // No viewer package is installed in this test and the share button is hidden; the other
        // test installs one before sharing.
        assertEquals(View.GONE, photoView.findViewById(R.id.btn_share).getVisibility());

        ((LinearLayout) photos.getChildAt(0)).getChildAt(0).performClick();
        // Tapping the row's first child opens the full-screen view, whose top text is the file
        // name.
        Activity fullScreen = AppLauncher.follow(petForm);
        assertEquals(file, texts(fullScreen.findViewById(R.id.tv_text_top)));
        // Picasso decodes on its own threads and hands the picture back to the main looper 200 ms later.
        for (int i = 0; i < 250 && fullScreen.findViewById(R.id.progressbar_layout).getVisibility() != View.GONE; i++) {
            // Each round sleeps 20 ms of real time for the decoding threads, then moves the main
            // looper on 100 ms; at most 250 rounds, about 5 seconds of waiting, ending as soon as
            // the progress layout is GONE.
            Thread.sleep(20);
            shadowOf(fullScreen.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The image view only holds a drawable once the decoded picture has been delivered to it.
        assertNotNull(((ImageView) fullScreen.findViewById(R.id.photo_image_view)).getDrawable());
    }

    @Test
    public void describeShareAndDeleteAPhoto() throws Exception {
        Activity petForm = petFormWithPhoto();
        PackageInfo viewer = new PackageInfo();
        // Installs a package under the name in pname_posit; the share check below expects the send
        // intent to be aimed at that package.
        viewer.packageName = petForm.getString(R.string.pname_posit);
        shadowOf(petForm.getPackageManager()).installPackage(viewer);
        Activity photoView = openPhoto(petForm);
        long photo = photoId(photoView);

        photoView.findViewById(R.id.btn_memo).performClick();
        Activity describe = AppLauncher.follow(photoView);
        type(describe, R.id.DescrId, "On the beach");
        type(describe, R.id.TxtId, "Bella's first swim");
        // Typed text survives the screen being left and shown again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(describe);
        describe.findViewById(R.id.ibTSave).performClick();
        // Saving writes the second field to the dcn_db column of the photo's record; the first
        // field becomes the photo screen's top text.
        assertEquals("Bella's first swim", EntryDao.getPhoto(photo, petForm, db).getAsString(petForm.getString(R.string.dcn_db)));
        // Calls onResume by hand, standing for the return from the describe screen, so the photo
        // screen shows the saved description.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(photoView);
        assertEquals("On the beach", texts(photoView.findViewById(R.id.tv_text_top)));

        photoView.findViewById(R.id.btn_share).performClick();
        // The share click starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(photoView).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(viewer.packageName, send.getPackage());
        // The data URI comes from the app's FileProvider authority, and the same URI is passed
        // again as EXTRA_STREAM for the receiving app.
        assertEquals("gmin.app.reservations.pht.free.provider", send.getData().getAuthority());
        assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        photoView.findViewById(R.id.btn_delete).performClick();
        // Confirms with the dialog's ok button; idling lets the deletion finish before the
        // database is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppLauncher.idle();
        assertNull(EntryDao.getPhoto(photo, petForm, db));
        // Hands the photo screen's result back to the form so it rebuilds its list, which must now
        // have no rows.
        AppLauncher.returnResult(photoView, petForm);
        assertEquals(0, ((LinearLayout) petForm.findViewById(R.id.add_edit_pet_recordslist)).getChildCount());
    }
}
