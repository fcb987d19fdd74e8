// Stand-in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.SignInHubActivity)
// and the GoogleSignInApi behind Auth.GoogleSignInApi. Signing in picks one of the "com.google" accounts in
// AccountManager (a dialog when there are several) and remembers it for silentSignIn; revokeAccess forgets it.
// With no account the picker ends cancelled with no result intent, which reads as no result (null).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class SignInHubActivity extends Activity {
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String EXTRA_ACCOUNT = SignInHubActivity.class.getName() + ".ACCOUNT";
    private static final String KEY_EMAIL = "email";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            finish();
        } else if (accounts.length == 1) {
            pick(accounts[0]);
        } else {
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
            new AlertDialog.Builder(this)
                    .setTitle("Choose an account")
                    .setItems(names, (dialog, which) -> pick(accounts[which]))
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    private void pick(Account account) {
        prefs(this).edit().putString(KEY_EMAIL, account.name).apply();
        // The display name is always null here, whereas the real account carries the profile name
        // when the default sign-in options ask for it.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, new GoogleSignInAccount(account.name, null)));
        finish();
    }

    public static final class SignInApi implements GoogleSignInApi {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return data == null ? null : new GoogleSignInResult(data.<GoogleSignInAccount>getParcelableExtra(EXTRA_ACCOUNT));
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            Context context = client.getContext();
            String email = prefs(context).getString(KEY_EMAIL, null);
            GoogleSignInAccount account = null;
            for (Account a : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE))
                if (a.name.equals(email)) account = new GoogleSignInAccount(email, null);
            // The result is fixed before returning and rests only on the remembered e-mail still
            // being an account on the device; the real call may first have to reach the server.
            return new OptionalPendingResult<>(client, new GoogleSignInResult(account));
        }

        @Override
        public void revokeAccess(GoogleApiClient client) {
            prefs(client.getContext()).edit().remove(KEY_EMAIL).apply();
        }
    }
}
