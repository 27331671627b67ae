// Stand-in for Google Mobile Ads (not served here; no ad is ever served): an ad error. No caller
// reads its code, message or domain, so it keeps none.
package com.google.android.gms.ads;

public class AdError {
}
