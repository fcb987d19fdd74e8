// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (SignInHubActivity
// holds the implementation).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    /**
     * Returns nothing here; the real revokeAccess returns a PendingResult<Status>.
     */
    void revokeAccess(GoogleApiClient client);
}
