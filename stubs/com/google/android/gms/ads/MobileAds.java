// Stand-in for Google Mobile Ads (not served here; no ad is ever served): SDK start-up.
// Initialisation completes at once: there are no mediation adapters to wait for.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static InitializationStatus status;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (status == null) status = new InitializationStatus() {};
        if (listener != null) listener.onInitializationComplete(status);
    }

    /** null until initialize has been called. */
    public static InitializationStatus getInitializationStatus() {
        return status;
    }
}
