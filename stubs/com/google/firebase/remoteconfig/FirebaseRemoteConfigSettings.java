// Stand-in for Firebase Remote Config (not served here; a service that isn't rebuilt): its
// settings. The stand-in never fetches, so it keeps none of them.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
