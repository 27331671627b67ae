// Stand-in for Google Mobile Ads (not served here; no ad is ever served): a banner size. The
// stand-in has no ad to measure and no caller reads a size back, so it keeps none.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
