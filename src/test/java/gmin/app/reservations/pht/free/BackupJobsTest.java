package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.ui.ContactStore;
import app.ui.DatabaseHelper;
import app.ui.EntryTable;
import app.ui.FileTransferConstants;
import app.ui.ItemTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /** The folder a user picks in the system's folder picker: a document tree over a temporary folder. */
    public static class PickedFolder extends ContentProvider {
        static final Uri TREE = DocumentsContract.buildTreeDocumentUri("picked.folder", "root");
        static File dir;

        @Override
        public boolean onCreate() {
            dir = new File(getContext().getCacheDir(), "picked");
            return dir.mkdirs();
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            try {
                new File(dir, name).createNewFile();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            for (String name : uri.getPath().endsWith("/children") ? dir.list() : new String[]{id}) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = name;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The settings screen, opened from the main grid's menu. */
    static AppConfigActivity openSettings() {
        return (AppConfigActivity) AppLauncher.openFromMenu(AppLauncher.startApp(), 2131296388);
    }

    /** Answers the folder or file picker the settings screen opened last, with the given document. */
    private static void pick(AppConfigActivity settings, String action, int requestCode, Uri picked) {
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppLauncher.idle();
    }

    /** The written backup file, as the result popup names it. */
    private static String backupShown() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) popup.getContentView().findViewById(R.id.popup_picture_text)).getText().toString();
    }

    /** Every row the backup holds, in the tables' own export format. */
    static List<Object> rows(Activity activity) {
        DatabaseHelper db = new DatabaseHelper(activity);
        List<Object> rows = Arrays.asList(ReservationDb.exportToStrings(activity, db), EntryTable.exportAll(activity, db),
                ItemTable.listAsText(activity, db), ContactStore.getAll(activity, db));
        db.close();
        return rows;
    }

    /** Robolectric keeps statics from test to test: WorkManager starts afresh on this test's application. */
    static void freshWorkManager() {
        App app = (App) RuntimeEnvironment.getApplication();
        Configuration configuration = app.getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @Before
    public void pickableFolder() {
        freshWorkManager();
        Robolectric.setupContentProvider(PickedFolder.class, "picked.folder");
    }

    @Test
    public void chosenFolderReceivesTheBackupWhichIsSharedAndTheDailyBackupRuns() throws Exception {
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.selectFolderBtn).performClick();
        pick(settings, Intent.ACTION_OPEN_DOCUMENT_TREE, 17032, PickedFolder.TREE);

        settings.findViewById(R.id.synchBtn).performClick();
        AppLauncher.idle();
        assertEquals(Arrays.asList(backupShown()), Arrays.asList(PickedFolder.dir.list()));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_picture_send_btn).performClick();
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        InputStream sent = settings.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new String(sent.readAllBytes()).startsWith(FileTransferConstants.FILE_TYPE + "\n"));

        // The daily backup is armed and runs at once, into the app's files folder.
        assertEquals(1, WorkManager.getInstance(settings).getWorkInfosForUniqueWork("auto_backup").get().size());
        for (int i = 0; i < 100 && settings.getFilesDir().list().length == 0; i++) {
            Thread.sleep(50);
            AppLauncher.idle();
        }
        assertTrue(settings.getFilesDir().list()[0].matches("bcp-\\d{8}-\\d{4}\\.bcp"));
    }

    @Test
    public void restoredBackupGivesBackTheRowsOfAnEmptiedDatabase() {
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.selectFolderBtn).performClick();
        pick(settings, Intent.ACTION_OPEN_DOCUMENT_TREE, 17032, PickedFolder.TREE);
        settings.findViewById(R.id.synchBtn).performClick();
        AppLauncher.idle();
        List<Object> before = rows(settings);
        DatabaseHelper db = new DatabaseHelper(settings);
        ReservationDb.deleteAll(settings, db);
        EntryTable.deleteAll(settings, db);
        ItemTable.deleteAll(settings, db);
        ContactStore.deleteAll(settings, db);
        assertNotEquals(before, rows(settings));

        settings.findViewById(R.id.restoreBtn).performClick();
        // The restore asks for its permissions first and goes on once they are granted.
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        settings.onRequestPermissionsResult(1, asked, new int[asked.length]);
        pick(settings, Intent.ACTION_OPEN_DOCUMENT, 17034, DocumentsContract.buildDocumentUriUsingTree(PickedFolder.TREE, backupShown()));
        assertEquals(before, rows(settings));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(settings.isFinishing());
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getIntExtra("rst", 0));
    }

    @Test
    public void backupWithoutAFolderAsksForOneAndArmsNoDailyBackupWhileDriveBackupIsOn() throws Exception {
        AppConfigActivity settings = openSettings();
        settings.getSharedPreferences(settings.getPackageName(), 0).edit().putBoolean("ntbcp", true).commit();
        settings.findViewById(R.id.synchBtn).performClick();
        pick(settings, Intent.ACTION_OPEN_DOCUMENT_TREE, 17033, PickedFolder.TREE);
        assertEquals(Arrays.asList(backupShown()), Arrays.asList(PickedFolder.dir.list()));
        assertEquals(0, WorkManager.getInstance(settings).getWorkInfosForUniqueWork("auto_backup").get().size());
    }

    @Test
    public void fileThatIsNoBackupRestoresNothing() throws Exception {
        AppConfigActivity settings = openSettings();
        List<Object> before = rows(settings);
        Files.write(new File(PickedFolder.dir, "notes.txt").toPath(), "not a backup".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        settings.findViewById(R.id.restoreBtn).performClick();
        pick(settings, Intent.ACTION_OPEN_DOCUMENT, 17034, DocumentsContract.buildDocumentUriUsingTree(PickedFolder.TREE, "notes.txt"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(settings.getString(R.string.selectedFolderEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows(settings));
        assertFalse(settings.isFinishing());
    }
}
