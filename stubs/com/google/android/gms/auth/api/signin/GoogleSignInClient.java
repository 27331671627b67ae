// Stand-in for Google sign-in (a sign-in service isn't rebuilt here): starts the sign-in screen,
// which the stand-in doesn't have; its answer is read by GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
