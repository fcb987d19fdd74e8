package app.utils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

public class GoogleAccountUtils {
  private GoogleAccountUtils() {}

  /**
   * Gets Sign In account from {@link GoogleSignInResult}. If the sign in result is not ready, the given callback
   * will be set to the pending result, so the calling thread is not blocked.
   * @param pendingResult pending result.
   * @param resultListener listener.
   * @return Google Sign In account, or null if result is not ready or not successful.
   */
  public static GoogleSignInAccount getGoogleSignInAccount(
          OptionalPendingResult<GoogleSignInResult> pendingResult,
          ResultCallback<GoogleSignInResult> resultListener) {
    if (pendingResult == null)
      return null;

    if (pendingResult.isDone()) {
      GoogleSignInResult result = pendingResult.get();
      // A finished but failed sign-in also gives null, so the return value alone does not tell
      // failure apart from pending.
      return (result != null && result.isSuccess()) ? result.getSignInAccount() : null;
    }

    // Not done yet: any given callback receives the result later, and this call returns null
    // without blocking.
    if (resultListener != null)
      pendingResult.setResultCallback(resultListener);

    return null;
  }
}
