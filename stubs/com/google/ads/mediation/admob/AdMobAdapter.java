// Stand-in for Google Mobile Ads (not served here; no ad is ever served): the key under which
// a request carries the AdMob extras ("npa" for non-personalised ads).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
