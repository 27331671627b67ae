package backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * The backup folder, picked through the Storage Access Framework and kept with a persisted
 * permission. Request 17032 picks the folder, 17033 picks it and then backs up, 17034 picks a
 * backup file to restore.
 */
public class BackupHelper {
    private static final String KEY = "backup_folder_uri";

    /** Keeps the folder a 17032 or 17033 request returned. */
    public void readResult(Activity activity, Intent data) {
        if (data == null || data.getData() == null) return;
        activity.getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(KEY, data.getData().toString()).apply();
    }

    public void handleResult(Activity activity, Intent data) { readResult(activity, data); }

    public void processIntent(Activity activity, Intent data) { readResult(activity, data); }

    /** The kept folder, or null when none is kept or its permission is gone. */
    public Uri getBackupUri(Context context) {
        String folder = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(KEY, null);
        if (folder == null) return null;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(folder) && permission.isWritePermission()) return permission.getUri();
        }
        return null;
    }

    public boolean isReady(Context context) { return getBackupUri(context) != null; }

    public boolean hasPermission(Context context) { return isReady(context); }

    public boolean isEnabled(Context context) { return isReady(context); }

    public void requestFolder(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 17033);
    }

    public void startBackup(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 17032);
    }

    public void requestPermission(Activity activity) { startBackup(activity); }

    public void requestAccess(Activity activity) { startBackup(activity); }

    /** Lets the user pick a backup file, starting in the given folder when there is one. */
    public void exportTo(Activity activity, Uri initialFolder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        if (initialFolder != null && Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFolder);
        }
        activity.startActivityForResult(intent, 17034);
    }

    public Uri getResultUri(Activity activity, Intent data) {
        return data == null ? null : data.getData();
    }

    public void grantPermission(Context context, Uri uri) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
        }
    }
}
