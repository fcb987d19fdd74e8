// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException, as google-api-client-android's
// GoogleAccountCredential uses it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
