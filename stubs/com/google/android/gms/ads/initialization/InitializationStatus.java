// Stand-in for Google Mobile Ads (not served here; no ad is ever served): the SDK's start-up state.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
