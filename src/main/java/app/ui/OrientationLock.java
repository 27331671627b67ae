/*
 * Locks an activity to whichever of the four screen orientations it currently shows, and later
 * releases that lock. applyAutoRotation works out whether the device's unrotated display is
 * portrait or landscape from the configuration and display rotation. It then maps the rotation to
 * the matching fixed orientation. unlockOrientation hands the choice back to the system, and both
 * methods swallow any exception, leaving the orientation as it was.
 */
package app.ui;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public abstract class OrientationLock {

    public static void applyAutoRotation(Activity activity) {
        try {
            //lock in Portrait or Landscape
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Configuration config = activity.getResources().getConfiguration();
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270,
            // means the unrotated display is landscape. A device reporting portrait at ROTATION_90
            // therefore takes this branch.
            if ( ((config.orientation == Configuration.ORIENTATION_LANDSCAPE) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                    ((config.orientation == Configuration.ORIENTATION_PORTRAIT) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                // natural orientation is landscape

                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                // On a portrait-natural device, rotation 90 maps to landscape and 270 to reverse
                // landscape. The landscape branch above pairs them differently: 90 with reverse
                // portrait and 270 with portrait.
                switch (rotation) { // natural orientation is portrait
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        } catch (Exception me) {
            //can't write locked mode
        }
    }
    /**
     * Setting SCREEN_ORIENTATION_UNSPECIFIED lets the system choose the orientation again, ending
     * a lock set by applyAutoRotation.
     */
    public static void unlockOrientation(Activity activity) {

        try {
            activity.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception me) {
        }
    }

}
