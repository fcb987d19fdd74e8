// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, as google-api-client-android's
// GoogleAccountCredential calls it. The token of a "com.google" account in AccountManager is the account's name,
// so the YouTube Data API stand-in server sees whose data is asked for ("Authorization: Bearer <e-mail>").
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String TAG = "GoogleAuthUtil";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName)) {
                Log.d(TAG, "token for " + accountName + ", " + scope);
                return accountName;
            }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        Log.d(TAG, "invalidated token " + token);
    }
}
