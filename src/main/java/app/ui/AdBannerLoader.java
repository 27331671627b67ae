/*
 * Builds an anchored adaptive banner ad that fills the width of the current screen and puts it
 * into a given layout. The two public entry points differ only in the consent flag they pass to
 * loadAd: showBanner passes null and showNonPersonalizedBanner passes false. Each one starts SDK
 * initialization, clears the container, adds a new AdView, and then sizes and loads it.
 */
package app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdBannerLoader {

    /**
     * Converts the screen width from pixels to density-independent units, because the adaptive
     * size call takes dp. For example, 1080 px at density 2.75 gives 392.7, which the cast
     * truncates to 392.
     */
    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private void loadAd(Activity activity, AdView adView, Boolean should_consent) {
        AdRequestBuilder builder = new AdRequestBuilder();
        adView.setAdSize(getAdSize(activity));
        // A null flag selects the plain request. Any Boolean, true or false, goes to the consent
        // request along with that value.
        if (should_consent == null) {
            adView.loadAd(builder.buildAdRequest(activity));
        } else {
            adView.loadAd(builder.buildConsentAdRequest(activity, should_consent));
        }
    }

    public void showBanner(Activity activity, LinearLayout container) {
        // The listener is empty, so the loading below does not wait for initialization to finish.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Clearing old views first stops repeated calls from stacking banners in the container.
        container.removeAllViews();
        AdView adView = new AdView(activity);
        container.addView(adView);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        loadAd(activity, adView, null);
    }

    public void showNonPersonalizedBanner(Activity activity, LinearLayout container) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        container.removeAllViews();
        AdView adView = new AdView(activity);
        container.addView(adView);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        loadAd(activity, adView, false);
    }
}
