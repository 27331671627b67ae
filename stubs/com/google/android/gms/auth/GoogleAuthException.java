// Stand-in for play-services-auth-base (a sign-in service isn't rebuilt here), linked by the real
// GoogleAccountCredential.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
