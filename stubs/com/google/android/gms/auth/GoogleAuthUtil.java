// Stand-in for Google sign-in's token source (play-services-auth-base; a sign-in service isn't
// rebuilt here), which the real GoogleAccountCredential calls: a token is handed only to the
// account signed in through GoogleSignIn.setSignedInAccountForTest, and stays until cleared.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName))
            throw new GoogleAuthException("Account not signed in: " + accountName);
        return tokens.computeIfAbsent(accountName, name -> UUID.randomUUID().toString());
    }

    public static synchronized void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        tokens.values().remove(token);
    }
}
