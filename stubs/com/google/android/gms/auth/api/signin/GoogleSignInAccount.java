// Stand-in for Google sign-in (a sign-in service isn't rebuilt here): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public String getEmail() {
        return account.name;
    }

    /** The stand-in knows no person's name. */
    public String getDisplayName() {
        return null;
    }
}
