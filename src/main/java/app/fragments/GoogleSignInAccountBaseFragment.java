/*
 * Keeps the signed-in Google account in the fragment's arguments bundle under a class-qualified
 * key, so it survives recreation; the setter returns the fragment as the caller's own subtype for
 * chaining.
 */
package app.fragments;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleSignInAccountBaseFragment extends BaseDatabaseFragment {

    private static final String CLASSNAME = GoogleSignInAccountBaseFragment.class.getName();

    public static final String EXTRA_GOOGLE_SIGN_IN_ACCOUNT = CLASSNAME
            + ".GOOGLE_SIGN_IN_ACCOUNT";

    /**
     * The arguments bundle must already be set, since it is used directly.
     */
    public <T extends GoogleSignInAccountBaseFragment> T setGoogleSignInAccount(
            GoogleSignInAccount account) {
        getArguments().putParcelable(EXTRA_GOOGLE_SIGN_IN_ACCOUNT, account);
        return (T) this;
    }

    public GoogleSignInAccount getGoogleSignInAccount() {
        return getArguments().getParcelable(EXTRA_GOOGLE_SIGN_IN_ACCOUNT);
    }
}
