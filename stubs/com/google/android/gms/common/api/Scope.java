// Stand-in for Google sign-in (a sign-in service isn't rebuilt here): an OAuth 2.0 scope.
// The stand-in grants no scopes, so it keeps none.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
