/*
 * Reads the width from the display metrics of the activity's resources.
 */
package display;

import android.app.Activity;

public class DisplayUtils {

    /**
     * In pixels.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
