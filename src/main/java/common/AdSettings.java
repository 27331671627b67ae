package common;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

/**
 * The ads SDK's state: initialize starts it, getStatus tells whether it has started.
 */
public class AdSettings {

    public static void initialize(Activity activity) {
        MobileAds.initialize(activity, null);
    }

    /**
     * 1 once the ads SDK has started (it is started here if nothing has yet), 0 while it has not.
     */
    public static int getStatus(Activity activity) {
        if (MobileAds.getInitializationStatus() == null) initialize(activity);
        return MobileAds.getInitializationStatus() == null ? 0 : 1;
    }
}
