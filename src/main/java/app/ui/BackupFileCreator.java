package app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backup.BackupHelper;
import gmin.app.reservations.pht.free.ReservationDb;

/**
 * The backup file: the tables' own text exports (ReservationDb, EntryTable, ItemTable,
 * ContactStore). The first line is FileTransferConstants.FILE_TYPE; every other line is one
 * exported record, encoded, after a letter naming its table. Restore replaces those tables by the
 * file's records, through the tables' own importers, or leaves them as they were.
 */
public abstract class BackupFileCreator {
    private static final String SECTIONS = "REIC";

    /** Field-open and field-close tags of each section's export format. */
    private static int[][] fieldTags() {
        return new int[][]{{2131886361, 2131886473}, {R.string.TXT_FILE_ENTRY_FIELD, R.string.TXT_FILE_ENTRY_FIELD_SUFFIX},
                {R.string.xml_field_start, R.string.xml_row_start}, {R.string.TAG_SKIN_ID_PREFIX, R.string.TAG_SKIN_ID_SUFFIX}};
    }

    /**
     * Writes the backup file and returns its path, or null on failure. With toBackupFolder the
     * file goes to the folder of BackupHelper, else to folderPath (the app's files folder when
     * null or empty); the name is bcp-yyyyMMdd-HHmm plus the backup extension.
     */
    public static String createBackupFile(String folderPath, Context context, DatabaseHelper db, boolean toBackupFolder) {
        String name = String.format(Locale.US, "bcp-%1$tY%1$tm%1$td-%1$tH%1$tM", Calendar.getInstance())
                + context.getString(R.string.bcp_extension);
        OutputStream out = null;
        try {
            if (toBackupFolder) {
                Uri tree = new BackupHelper().getBackupUri(context);
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                out = context.getContentResolver().openOutputStream(
                        DocumentsContract.createDocument(context.getContentResolver(), folder, "application/octet-stream", name));
            } else {
                File file = new File(folderPath == null || folderPath.isEmpty() ? context.getFilesDir().getPath() : folderPath, name);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                folderPath = file.getParent();
            }
            StringBuilder text = new StringBuilder().append(FileTransferConstants.FILE_TYPE).append('\n');
            ArrayList[] exports = {ReservationDb.exportToStrings(context, db), EntryTable.exportAll(context, db),
                    ItemTable.listAsText(context, db), ContactStore.getAll(context, db)};
            for (int s = 0; s < exports.length; s++) {
                if (exports[s] == null) continue;
                for (Object record : exports[s]) {
                    text.append(SECTIONS.charAt(s)).append(' ').append(FileTransferConstants.encode((String) record)).append('\n');
                }
            }
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
            return folderPath + File.separator + name;
        } catch (Exception e) {
            if (out != null) try { out.close(); } catch (Exception ignored) { }
            return null;
        }
    }

    public static String createBackup(String folderPath, Activity activity, DatabaseHelper db, boolean toBackupFolder) {
        return createBackupFile(folderPath, activity, db, toBackupFolder);
    }

    /** Replaces the tables by the records of the file at uri; false when it can't be read. */
    public static boolean restoreBackup(boolean update, int fileType, Uri uri, Activity activity, DatabaseHelper db) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) lines.add(line);
            in.close();
        } catch (Exception e) {
            if (in != null) try { in.close(); } catch (Exception ignored) { }
            return false;
        }
        if (fileType != FileTransferConstants.FILE_TYPE || lines.isEmpty() || !lines.get(0).equals("" + fileType)) return false;
        int[][] tags = fieldTags();
        db.getWritableDatabase().beginTransaction();
        try {
            ReservationDb.deleteAll(activity, db);
            EntryTable.deleteAll(activity, db);
            ItemTable.deleteAll(activity, db);
            ContactStore.deleteAll(activity, db);
            for (String line : lines.subList(1, lines.size())) {
                int s = SECTIONS.indexOf(line.charAt(0));
                String record = FileTransferConstants.decode(line.substring(2));
                String open = activity.getString(tags[s][0]), close = activity.getString(tags[s][1]);
                String[] parts = record.split(Pattern.quote(open));
                Matcher id = Pattern.compile("(-?\\d+)\\D*$").matcher(parts[0]);
                if (!id.find()) continue;
                // One line per field, from its opening tag up to its closing tag.
                String[] fields = new String[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    int end = parts[i].indexOf(close);
                    fields[i - 1] = open + (end < 0 ? parts[i] : parts[i].substring(0, end));
                }
                long key = Long.parseLong(id.group(1));
                if (s == 0) ReservationDb.importFromStrings(activity, db, key, fields, update);
                else if (s == 1) EntryTable.importEntries(activity, db, key, fields);
                else if (s == 2) ItemTable.importRow(activity, db, key, fields, update);
                else ContactStore.saveFromStrings(activity, db, key, fields);
            }
            db.getWritableDatabase().setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.getWritableDatabase().endTransaction();
        }
    }
}
