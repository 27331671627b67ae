/*
 * A test content provider that acts as the document tree a user picks, backed by a temporary
 * directory made each time the provider is set up. Tests call pick or answer to register it and
 * return its tree URI as the result of the screen's pending picker request. The app then creates
 * documents through call, looks them up or lists them through query, and reads or writes them
 * through openFile. Each of these maps a document id to the file of that name in dir. read lets a
 * test check what the app wrote.
 */
package gmin.app.reservations.pht.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The folder a user picks in the system's folder picker: a document tree over a new temporary folder. */
public class PickedFolder extends ContentProvider {
    /**
     * Tree URI with authority picked.folder and root document id "root"; documents built under it
     * use their file name as their id.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri("picked.folder", "root");
    /**
     * Static so the test helpers can reach the folder; replaced whenever a new provider instance
     * runs onCreate, that is on each register.
     */
    static File dir;

    static void register() {
        Robolectric.setupContentProvider(PickedFolder.class, "picked.folder");
    }

    /** Answers the picker the screen started last for a result, after checking its action and request code. */
    static void answer(Activity screen, String action, int requestCode, Uri picked) {
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, ask.intent.getAction());
        assertEquals(requestCode, ask.requestCode);
        // The result carries the picked URI with read and write grants, as a real picker's answer
        // does.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Lets the screen's handling of the result run before the test goes on.
        AppLauncher.idle();
    }

    /** Registers the folder and hands it to the screen that asked for one with request code 17032. */
    static void pick(Activity screen) {
        register();
        answer(screen, Intent.ACTION_OPEN_DOCUMENT_TREE, 17032, TREE);
    }

    /** The text of the one file whose name starts with prefix. */
    static String read(String prefix) throws IOException {
        // Matches names by prefix in dir; exactly one file must match, so no report or two reports
        // both fail the test.
        File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
        assertEquals(1, files.length);
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean onCreate() {
        try {
            // A fresh temporary directory per provider instance; an IOException is turned into an
            // AssertionError so the test stops at setup.
            dir = Files.createTempDirectory("folder").toFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Answers document creation: whatever the method, the new document's URI is built from the
        // display name in extras, so its id equals the file name, and no file is made here.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE,
                extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
        return out;
    }

    /** The document itself, or each file of the folder for its children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every column of each row holds the name, so the id, the display name and any other
        // requested column all read back as the file name.
        MatrixCursor cursor = new MatrixCursor(projection);
        // A URI ending in /children yields one row per file in dir; any other URI yields one row
        // for its own document id.
        for (String name : uri.getPath().endsWith("/children") ? dir.list() : new String[] {DocumentsContract.getDocumentId(uri)}) {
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
