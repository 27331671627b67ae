// Stand-in for Google Mobile Ads (not served here; no ad is ever served): a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
