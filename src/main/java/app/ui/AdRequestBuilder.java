package app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds the ad requests for the banners and the interstitial.
 */
public class AdRequestBuilder {

    public AdRequest buildAdRequest(Activity activity) {
        return new AdRequest.Builder().build();
    }

    /**
     * should_consent false asks for non-personalised ads ("npa" = "1" in the AdMob extras); true
     * gives the plain request.
     */
    public AdRequest buildConsentAdRequest(Activity activity, Boolean should_consent) {
        if (should_consent) return buildAdRequest(activity);
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
}
