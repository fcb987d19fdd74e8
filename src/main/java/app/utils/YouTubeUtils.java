package app.utils;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helper methods to use YouTube APIs and other stuff.
 */
public class YouTubeUtils {
    /**
     * Scopes of YouTube APIs that we need to authorize.
     */
    public static final Scope[] SCOPES = {
            new Scope("https://www.googleapis.com/auth/youtube")
    };

    private YouTubeUtils() {
    }

    /**
     * Returns the {@link #SCOPES} as a {@link Collection}.
     *
     * @return the collection of {@link #SCOPES}.
     */
    public static Collection<String> getScopesAsCollection() {
        // A new list on each call, so callers may change it without affecting SCOPES. Each entry
        // is the string form of one Scope.
        List<String> result = new ArrayList<>();
        for (Scope scope : SCOPES)
            result.add(scope.toString());
        return result;
    }

    /**
     * Creates new {@link GoogleApiClient} with {@link #SCOPES} and default
     * {@link GoogleSignInOptions#DEFAULT_SIGN_IN}.
     *
     * @param context the context will be used to init that {@link GoogleApiClient}.
     * @return the newly created {@link GoogleApiClient}.
     */
    public static GoogleApiClient newGoogleApiClient(Context context) {
        // Starts from the default sign-in options, then adds every entry of SCOPES so the sign-in
        // asks the user for YouTube access as well.
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        for (Scope scope : SCOPES) {
            gsoBuilder.requestScopes(scope);
        }
        // The email address is also requested.
        gsoBuilder.requestEmail();
        // The client is only built here, not connected; callers connect it themselves.
        return new GoogleApiClient
                .Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gsoBuilder.build())
                .build();
    }
}
