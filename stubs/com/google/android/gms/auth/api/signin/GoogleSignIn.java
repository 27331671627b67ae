// Stand-in for Google sign-in (play-services-auth; a sign-in service isn't rebuilt here): nobody
// is signed in unless a test signs an account in with setSignedInAccountForTest.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedIn;

    /** For tests only: signs this Google account in (null signs out). */
    public static void setSignedInAccountForTest(Account account) {
        signedIn = account == null ? null : new GoogleSignInAccount(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /** The answer of the sign-in screen: the signed-in account, or a failure when there is none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (signedIn == null) return Tasks.forException(new Exception("12501: sign-in cancelled"));
        return Tasks.forResult(signedIn);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
