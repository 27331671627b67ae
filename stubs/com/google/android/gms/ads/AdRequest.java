// Stand-in for Google Mobile Ads (not served here; no ad is ever served): an ad request.
// Nothing is sent anywhere, so the request keeps none of what it is built from.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
