/*
 * Chooses which child fragments to show from the Google sign-in state. A GoogleApiClient is built
 * in onCreate, connected in onStart and disconnected in onStop; once connected, a silent sign-in
 * is tried and its result, given at once or later through onResult, flows into
 * refreshContentFragment. That method puts in the subscriptions list when there is an account and
 * the signing-in screen when there is not, using separate panes on large screens and the single
 * content pane otherwise. A refresh broadcast rebuilds the client and starts this cycle again.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.utils.YouTubeUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;

/**
 * The core fragment to handle everything about YouTube.
 * <p />
 * On small screen, the content pane is replaced repeatedly. But on large screen,
 * there are 2 panes: left contains subscription list, right contains content of
 * selected subscription. The right pane content will be removed if left pane
 * gets removed.
 * <p />
 * The hierarchy tree of this fragment is: <br>
 * - {@link YouTubeSigningInFragment}: If user has not logged in to their YouTube
 * account.<br>
 * - {@link YouTubeSubscriptionsFragment}: List of subscriptions of current
 * signed in user.
 *
 */
public class MyYouTubeFragment extends GoogleSignInAccountBaseFragment
        implements GoogleApiClient.ConnectionCallbacks, ResultCallback<GoogleSignInResult> {

    private static final String CLASSNAME = MyYouTubeFragment.class.getName();

    /**
     * Action sent by refreshContent and matched in onReceiveGi3Broadcast; the class-qualified name
     * keeps it apart from other actions.
     */
    private static final String INTERNAL_ACTION_REFRESH_CONTENT = CLASSNAME + ".INTERNAL.REFRESH_CONTENT";

    private static final String EXTRA_SENDER = CLASSNAME + ".SENDER";

    /**
     * Sends a broadcast asking {@link MyYouTubeFragment} to refresh its
     * content.
     *
     * @param sender
     *            just a message to debug only.
     */
    public static void refreshContent(Context context, Object sender) {
        // The sender must not be null, because toString is called on it for the log extra.
        Gi3.sendBroadcast(context,
                new Intent(INTERNAL_ACTION_REFRESH_CONTENT).putExtra(EXTRA_SENDER, sender.toString()));
    }

    /**
     * Replaced by resetGoogleApiClient on each refresh, so other methods must read the field each
     * time and not keep a copy.
     */
    private GoogleApiClient googleApiClient;

    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetGoogleApiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View retval = inflater.inflate(R.layout.fragment__my_youtube, container, false);
        progressBar = Views.findViewById(retval, R.id.progress_bar);
        return retval;
    }

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.registerConnectionCallbacks(this);
        // Connecting only when the client is neither connected nor connecting avoids restarting a
        // connection that is already under way.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting())
            googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        googleApiClient.unregisterConnectionCallbacks(this);
        // The callbacks are removed before disconnecting, so this fragment gets no connection
        // events while stopped; onStart registers them again.
        googleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A silent sign-in needs no user interaction; when it has a cached answer the result is
        // ready at once, otherwise it arrives later through onResult.
        final OptionalPendingResult<GoogleSignInResult> optionalPendingResult = Auth.GoogleSignInApi
                .silentSignIn(googleApiClient);
        if (optionalPendingResult.isDone()) {
            final GoogleSignInResult signInResult = optionalPendingResult.get();
            // A failed sign-in passes null, which makes refreshContentFragment show the signing-in
            // screen.
            refreshContentFragment(signInResult.isSuccess() ? signInResult.getSignInAccount() : null);
        } else {
            optionalPendingResult.setResultCallback(this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onResult(GoogleSignInResult result) {
        refreshContentFragment(result.isSuccess() ? result.getSignInAccount() : null);
    }

    @Override
    protected IntentFilter shouldUseGi3() {
        // Registers the refresh action so that refreshContent broadcasts reach
        // onReceiveGi3Broadcast.
        return Gi3.newIntentFilter(null, INTERNAL_ACTION_REFRESH_CONTENT);
    }

    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Context context, Intent intent,
                                         String category, String action, Uri data) {
        super.onReceiveGi3Broadcast(receiver, context, intent, category, action, data);
        if (INTERNAL_ACTION_REFRESH_CONTENT.equals(action)) {
            Log.d("TODDLE_CCCAC522_118", CLASSNAME + " refreshing from >> "
                    + intent.getStringExtra(EXTRA_SENDER));

            // The broadcast is dropped entirely unless the fragment is added, attached and
            // resumed.
            if (googleApiClient == null || !isAdded()
                    || isDetached()
                    || !isResumed())
                return;

            // With the new client connecting, refreshContentFragment(null) takes its isConnecting
            // branch: it removes every child fragment and leaves the progress bar visible until
            // onConnected reports the sign-in result.
            resetGoogleApiClient();
            googleApiClient.connect();
            refreshContentFragment(null);
        }
    }

    /**
     * The old client is disconnected and loses its callbacks first, so it cannot call back into
     * this fragment after it is replaced.
     */
    private void resetGoogleApiClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient.unregisterConnectionCallbacks(this);
        }
        googleApiClient = YouTubeUtils.newGoogleApiClient(getContext());
        googleApiClient.registerConnectionCallbacks(this);
    }

    /**
     * This function does NOT do the big task so no need to run this on a
     * separated thread.
     */
    private void refreshContentFragment(GoogleSignInAccount googleSignInAccount) {
        // Refreshes that arrive while the fragment is not resumed are ignored, so no transaction
        // is built or committed then.
        if (googleApiClient == null
                || !isAdded()
                || isDetached()
                || !isResumed())
            return;

        final FragmentManager childFragmentManager = getChildFragmentManager();
        final FragmentTransaction childFragmentTransaction = childFragmentManager
                .beginTransaction();
        boolean hideProgressBar = false;
        // Resource flag that selects the two-pane layout on large screens and the single content
        // pane otherwise.
        final boolean largeScreen = getResources().getBoolean(R.bool.large_screen);
        // Looks up the fragment now held by each of the three containers; an entry is null when
        // that container is empty or is not in the inflated layout.
        final int[] fragmentIds = new int[]{R.id.fragment__my_youtube__content,
                R.id.fragment__my_youtube__subscriptions,
                R.id.fragment__my_youtube__subscription_videos};
        final Fragment[] fragments = new Fragment[fragmentIds.length];
        for (int i = 0; i < fragmentIds.length; i++)
            fragments[i] = childFragmentManager.findFragmentById(fragmentIds[i]);

        if (googleSignInAccount != null) {
            // When the subscriptions or videos fragment is already shown in any container, nothing
            // changes: the progress bar is hidden and the transaction is dropped without being
            // committed.
            for (Fragment fragment : fragments) {
                if (fragment instanceof YouTubeSubscriptionsFragment
                        || fragment instanceof SubscriptionVideosFragment) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }
            }

            final Fragment addingFragment = new YouTubeSubscriptionsFragment()
                    .setGoogleSignInAccount(googleSignInAccount);
            // Large screen: whatever sits in the content pane is removed and the list goes into
            // the subscriptions pane, while the videos pane is left as it is.
            if (largeScreen) {
                for (Fragment fragment : fragments)
                    if (fragment != null
                            && fragment.getId() == R.id.fragment__my_youtube__content)
                        childFragmentTransaction.remove(fragment);
                childFragmentTransaction.replace(R.id.fragment__my_youtube__subscriptions,
                        addingFragment);
            } else {
                // Small screen: the list takes over the single content pane.
                childFragmentTransaction.replace(R.id.fragment__my_youtube__content, addingFragment);
            }
            hideProgressBar = true;
        } else {
            /*
             * User not signed in. Show login form on the content fragment view.
             * Clear the back stack if any.
             */
            if (childFragmentManager.getBackStackEntryCount() > 0)
                childFragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

            /*
             * Connection has not finished? Remove all the fragments. No need to
             * replace anything.
             */
            if (googleApiClient.isConnecting()) {
                // While the client is still connecting, every container is cleared and
                // hideProgressBar stays false, so the spinner shows.
                for (Fragment fragment : fragments)
                    if (fragment != null)
                        childFragmentTransaction.remove(fragment);
            } else {
                // When the signing-in screen is already up, it is kept and only the spinner is
                // hidden.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof YouTubeSigningInFragment) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                }

                final Fragment addingFragment = new YouTubeSigningInFragment();
                // Large screen: both subscription panes are emptied so only the signing-in screen
                // remains; the two cases share one remove.
                if (largeScreen) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null)
                            switch (fragment.getId()) {
                                case R.id.fragment__my_youtube__subscriptions:
                                case R.id.fragment__my_youtube__subscription_videos:
                                    childFragmentTransaction.remove(fragment);
                            }
                    }
                }
                // The signing-in screen always goes into the content pane, on both screen sizes.
                childFragmentTransaction.replace(R.id.fragment__my_youtube__content, addingFragment);
                hideProgressBar = true;
            }
        }

        // The commit runs only when some change was queued; any Throwable it raises is logged and
        // not rethrown, so the progress bar below is still updated.
        if (!childFragmentTransaction.isEmpty())
            try {
                childFragmentTransaction.commit();
            } catch (Throwable t) {
                Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
            }

        progressBar.setVisibility(hideProgressBar ? View.GONE : View.VISIBLE);
    }

}
