package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Runtime permissions by type: 1 contacts (request code 1), 3 camera (3893), 6 notifications
 * (3894, Android 13 and later).
 */
public class CameraPermissionHelper {

    private static String[] permissionsFor(int type) {
        switch (type) {
        case 1: return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        case 3: return new String[]{Manifest.permission.CAMERA};
        case 6: return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        default: return new String[0];
        }
    }

    /**
     * Returns true when a request was started, so the caller stops and continues from
     * onRequestPermissionsResult; false when everything is granted already.
     */
    public static boolean requestPermission(Activity activity, Handler handler, int type) {
        if (Build.VERSION.SDK_INT < 23 || (type == 6 && Build.VERSION.SDK_INT < 33)) return false;
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissionsFor(type)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return false;
        activity.requestPermissions(missing.toArray(new String[0]), type == 1 ? 1 : type == 3 ? 3893 : 3894);
        return true;
    }

    /**
     * 0 when every requested permission was granted, 1 otherwise (a message says so).
     */
    public static int handleResult(final Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) return 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.ui_permission_denied, Toast.LENGTH_LONG).show();
            }
        });
        return 1;
    }
}
