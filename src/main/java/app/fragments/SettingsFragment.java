/*
 * Builds the settings screen, where four check boxes and several clickable rows read and write
 * AppSettings. Two single-choice Fad7 dialogs pick the number of taps to unlock and the player
 * controls position, and a section handles YouTube sign-in and sign-out. A GoogleApiClient created
 * in onCreate is connected in onStart and disconnected in onStop; once connected it tries a silent
 * sign-in. The resulting account is stored through setGoogleSignInAccount, and
 * updateViewGroupYouTubeSigning then shows the sign-in button, a progress bar or the signed-in
 * row. Dialog answers come back through the Messenger returned by getMessenger, keyed by task
 * request codes, and permission-gated actions retry from a handler's approval callback.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.R;
import app.activities.BackActivity;
import app.activities.BaseAdsActivity;
import app.activities.MainActivity;
import app.services.LockScreenService;
import app.services.YouTubeServices;
import app.utils.AppSettings;
import app.utils.YouTubeUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;

/**
 * Let users change settings for the app.
 */
public class SettingsFragment
        extends GoogleSignInAccountBaseFragment
        implements GoogleApiClient.ConnectionCallbacks, ResultCallback<GoogleSignInResult>, MessengerProvider<Fad7> {

    private static final String CLASSNAME = SettingsFragment.class.getName();

    /**
     * Request code shared by the interactive sign-in activity and the Play Services error dialog;
     * onActivityResult reads a sign-in result for it.
     */
    private static final int REQ_YOUTUBE_SIGN_IN = 0;

    /**
     * Replaced by resetGoogleApiClient and connected only between onStart and onStop, so the
     * sign-out action checks isConnected first.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client has to exist before onStart registers and connects it.
        resetGoogleApiClient();
    }

    /**
     * Found in onCreateView and read by the listeners and update methods below.
     */
    private CompoundButton checkBoxAutoUnlockForIncomingCalls;
    private CompoundButton checkBoxShowStatusBarIcon;
    private CompoundButton checkBoxShowGuideAtStartup;
    private CompoundButton checkBoxShowSearchBar;
    private TextView textDescriptionPlayerControlsPosition;
    private TextView textDescriptionNumberOfTapsToUnlock;
    private TextView textDescriptionLogoutOfYouTube;
    private View viewGroupYouTubeSigningOut;
    private SignInButton buttonYouTubeSignIn;
    private View progressBarYouTubeSigning;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment__settings, container, false);
        checkBoxAutoUnlockForIncomingCalls = Views.findViewById(result,
                R.id.check_box__auto_unlock_for_incoming_calls);
        checkBoxShowStatusBarIcon = Views.findViewById(result, R.id.check_box__show_status_bar_icon);
        checkBoxShowGuideAtStartup = Views.findViewById(result, R.id.check_box__show_guide_at_startup);
        checkBoxShowSearchBar = Views.findViewById(result, R.id.check_box__show_search_bar);
        textDescriptionPlayerControlsPosition = Views.findViewById(result,
                R.id.text__description__player_controls_position);
        textDescriptionNumberOfTapsToUnlock = Views.findViewById(result,
                R.id.text__description__number_of_taps_to_unlock);
        textDescriptionLogoutOfYouTube = Views.findViewById(result,
            R.id.text__description__log_out_of_youtube);
        viewGroupYouTubeSigningOut = result.findViewById(R.id.view_group__youtube_signing_out);
        buttonYouTubeSignIn = Views.findViewById(result, R.id.button__youtube_sign_in);
        progressBarYouTubeSigning = result.findViewById(R.id.progress_bar__youtube_signing);

        // The consent row is hidden when isProAccount is true or isUnderEEA is false, so it shows
        // only for a non-pro account with isUnderEEA true.
        if (AppSettings.isProAccount(getContext())
                || !AppSettings.isUnderEEA(getContext())) {
            result.findViewById(R.id.view_group__change_consent).setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checks are set from stored settings before any listener is attached, so these first
        // values are not written back or acted on.
        checkBoxAutoUnlockForIncomingCalls.setChecked(
                AppSettings.shouldAutoUnlockForIncomingCalls(getContext()));
        checkBoxShowStatusBarIcon.setChecked(
                AppSettings.shouldShowStatusBarNotification(getContext()));
        checkBoxShowGuideAtStartup.setChecked(
                AppSettings.shouldShowQuickGuideAtStartup(getContext()));
        checkBoxShowSearchBar.setChecked(AppSettings.shouldShowSearchBar(getContext()));

        final CompoundButton[] checkBoxes = {checkBoxAutoUnlockForIncomingCalls,
                checkBoxShowStatusBarIcon, checkBoxShowGuideAtStartup, checkBoxShowSearchBar};
        for (final CompoundButton checkBox : checkBoxes)
            checkBox.setOnCheckedChangeListener(checkBoxesOnCheckedChangeListener);

        // Each row sends taps to one shared listener that switches on the view id; rows for check
        // boxes toggle the box, which then reaches the check box listener.
        final int[] commandViewIds = {
            R.id.view_group__number_of_taps_to_unlock,
            R.id.view_group__auto_unlock_for_incoming_calls,
            R.id.view_group__player_controls_position,
            R.id.view_group__show_status_bar_icon,
            R.id.view_group__show_guide_at_startup,
            R.id.view_group__show_search_bar,
            R.id.view_group__youtube_signing,
            R.id.view_group__change_consent
        };
        for (final int id : commandViewIds)
            view.findViewById(id).setOnClickListener(commandViewsOnClickListener);

        // The sign-in button uses the same click listener, keyed by its own id.
        buttonYouTubeSignIn.setScopes(YouTubeUtils.SCOPES);
        buttonYouTubeSignIn.setOnClickListener(commandViewsOnClickListener);

        // Fills the two summary texts from stored settings; the sign-in section is filled later,
        // once the client reports a result.
        updateDescriptionOfNumberOfTapsToUnlock();
        updateDescriptionOfPlayerControlsPosition();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the activity title to the settings string once the activity exists.
        getActivity().setTitle(R.string.settings);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_YOUTUBE_SIGN_IN:
                final GoogleSignInResult result
                        = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A failed or cancelled sign-in, or a return with no result, clears the account to
                // null.
                setGoogleSignInAccount(result != null && result.isSuccess() ? result.getSignInAccount() : null);
                updateViewGroupYouTubeSigning();
                break;
        }// switch (requestCode)
    }

    @Override
    public boolean onBackPressed() {
        // When this activity is the task's root, back restarts the main launcher screen as a new
        // task and finishes this activity.
        if (getActivity().isTaskRoot()) {
            MainActivity.IntentBuilder.newLauncher(getContext())
                    .makeRestartTask()
                    .start();
            finishActivity();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Callbacks are registered again on each start because onStop removes them; onConnected
        // then runs the silent sign-in.
        googleApiClient.registerConnectionCallbacks(this);
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart, so no connection callback reaches this fragment while it is stopped.
        googleApiClient.unregisterConnectionCallbacks(this);
        googleApiClient.disconnect();
    }

    /**
     * Disconnects the current {@link GoogleApiClient}, if any, and replaces it with a new one
     * that has this fragment registered as its connection callbacks.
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
     * Stored tap counts 2, 3 and 4 map to indices 0, 1 and 2 by subtracting the delta; for
     * example, 3 taps gives index 1, the triple-tap text.
     */
    private void updateDescriptionOfNumberOfTapsToUnlock() {
        final int numberOfTapsToUnlock = AppSettings.getNumberOfTapsToUnlock(getContext());
        final int[] ids = {R.string.text__double_tap_to_unlock, R.string.text__triple_tap_to_unlock,
                R.string.text__quadruple_tap_to_unlock};
        textDescriptionNumberOfTapsToUnlock.setText(getString(ids[numberOfTapsToUnlock
                - NUMBER_OF_TAPS_TO_UNLOCK_STRING_REPRESENTATION_DELTA]));
    }

    private void updateDescriptionOfPlayerControlsPosition() {
        final int playerControlsPosition = AppSettings.getPlayerControlsPosition(getContext());
        final int[] ids = {R.string.text__screen_center, R.string.text__bottom_of_screen};
        // Center shows as screen center, and any other stored value shows as bottom of screen.
        textDescriptionPlayerControlsPosition.setText(getString(ids[playerControlsPosition
                == AppSettings.PLAYER_CONTROLS_POSITION_CENTER ? 0 : 1]));
    }

    /**
     * Request codes that tell the two Fad7 dialogs apart in the messenger handler; the delta
     * converts between a stored tap count and its list index.
     */
    private static final int TASK_PICK_NUMBER_OF_TAPS_TO_UNLOCK = 0;
    private static final int NUMBER_OF_TAPS_TO_UNLOCK_STRING_REPRESENTATION_DELTA = 2;
    private static final int TASK_PICK_PLAYER_CONTROLS_POSITION = TASK_PICK_NUMBER_OF_TAPS_TO_UNLOCK
            + 1;

    /**
     * Receives the messages of Fad7 dialogs built with this fragment as provider, and reads the
     * chosen index from the dialog's own arguments.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int requestCode, Message message) {
            super.handleMessage(fad7, requestCode, message);
            // Messages are routed by the request code the dialog was built with.
            switch (requestCode) {
                case TASK_PICK_NUMBER_OF_TAPS_TO_UNLOCK:
                    // Only the positive button message saves the choice. Any other message leaves
                    // the setting unchanged.
                    if (message.what == Fad7.MSG_POSITIVE_BUTTON) {
                        final int checkedItem = fad7.getArguments().getInt(Fad7
                                .EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1);
                        // The index plus the delta gives the stored count, so index 2 saves 4
                        // taps.
                        AppSettings.setNumberOfTapsToUnlock(getContext(),
                                checkedItem + NUMBER_OF_TAPS_TO_UNLOCK_STRING_REPRESENTATION_DELTA);
                        updateDescriptionOfNumberOfTapsToUnlock();
                    }
                    break;
                case TASK_PICK_PLAYER_CONTROLS_POSITION:
                    if (message.what == Fad7.MSG_POSITIVE_BUTTON) {
                        final int checkedItem = fad7.getArguments().getInt
                                (Fad7.EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1);
                        // Index 0 is saved as center, and any other index is saved as bottom.
                        AppSettings.setPlayerControlsPosition(getContext(), checkedItem == 0
                                ? AppSettings.PLAYER_CONTROLS_POSITION_CENTER : AppSettings.PLAYER_CONTROLS_POSITION_BOTTOM);
                        updateDescriptionOfPlayerControlsPosition();
                    }
            }// switch (requestCode)
        }
    });

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // Each Fad7 gets the same messenger, and the handler tells the dialogs apart by request
        // code.
        return fad7Messenger;
    }

    /**
     * One listener saves each check box to its own setting, dispatching on the box's id.
     */
    private final CompoundButton.OnCheckedChangeListener checkBoxesOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton checkBox, boolean isChecked) {
            switch (checkBox.getId()) {
                case R.id.check_box__auto_unlock_for_incoming_calls:
                    // Turning the option on first goes through the permission handler; when that
                    // returns true, the option is saved as off and the box is unchecked, and
                    // approval later checks the box, which runs this listener again.
                    if (isChecked && getAwf().handlePermissionsHandler(new AppSettings.DefaultPermissionsHandler(
                            getContext()) {
                        @Override
                        public void onPermissionsApproved() {
                            super.onPermissionsApproved();
                            checkBox.setChecked(true);
                        }
                    })) isChecked = false;

                    // The setting records the final state, which is off when permission handling
                    // took over.
                    AppSettings.setAutoUnlockForIncomingCalls(getContext(), isChecked);
                    if (!isChecked) checkBox.setChecked(false);
                    break;
                case R.id.check_box__show_status_bar_icon:
                    AppSettings.setShowStatusBarNotification(getContext(), isChecked);
                    // The notification is shown or cancelled right away to match the new setting.
                    if (isChecked) LockScreenService.showUtilsNotification(getContext(), false);
                    else LockScreenService.cancelUtilsNotification(getContext());
                    break;
                case R.id.check_box__show_guide_at_startup:
                    AppSettings.setShowQuickGuideAtStartup(getContext(), isChecked);
                    break;
                case R.id.check_box__show_search_bar:
                    AppSettings.setShowSearchBar(getContext(), isChecked);
                    break;
            }// switch (checkBox.getId())
        }
    };

    /**
     * One listener serves every clickable row and the sign-in button, dispatching on the view id.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.button__youtube_sign_in:
                    // When handlePermissionsHandler returns true, sign-in waits for the approval
                    // callback; otherwise it starts at once.
                    if (getAwf().handlePermissionsHandler(new AppSettings.DefaultPermissionsHandler(
                            getContext()) {
                        @Override
                        public void onPermissionsApproved() {
                            super.onPermissionsApproved();
                            invokeGoogleAccountSignInActivity();
                        }
                    })) break;
                    invokeGoogleAccountSignInActivity();
                    break;
                case R.id.view_group__auto_unlock_for_incoming_calls:
                    if (getAwf().handlePermissionsHandler(new AppSettings.DefaultPermissionsHandler(
                            getContext()) {
                        @Override
                        public void onPermissionsApproved() {
                            super.onPermissionsApproved();
                            // Approval repeats this row's click, so the permission check runs
                            // again before the box is toggled.
                            view.performClick();
                        }
                    })) break;
                    // Toggling the box reaches the check box listener, which runs the permission
                    // check for turning it on.
                    checkBoxAutoUnlockForIncomingCalls.toggle();
                    break;
                case R.id.view_group__number_of_taps_to_unlock:
                    final String[] items = {
                            getString(R.string.text__double_tap_to_unlock),
                            getString(R.string.text__triple_tap_to_unlock),
                            getString(R.string.text__quadruple_tap_to_unlock)};
                    // The current tap count becomes the preselected index, and the answer arrives
                    // in fad7Messenger under TASK_PICK_NUMBER_OF_TAPS_TO_UNLOCK.
                    final int checkedItem = AppSettings.getNumberOfTapsToUnlock(getContext())
                            - NUMBER_OF_TAPS_TO_UNLOCK_STRING_REPRESENTATION_DELTA;
                    new Fad7(
                            TASK_PICK_NUMBER_OF_TAPS_TO_UNLOCK,
                            new MessengerProvider[]{SettingsFragment.this})
                            .setTitle(R.string.text__number_of_taps_to_unlock)
                            .setSingleChoiceItems(items, checkedItem, null)
                            .setPositiveButton(R.string.save)
                            .setNegativeButton(android.R.string.cancel)
                            .show(getFragmentManager());
                    break;
                case R.id.view_group__player_controls_position:
                    // Center preselects the first entry and any other stored position the second,
                    // matching the mapping the handler uses when saving.
                    final int playerControlsPosition = AppSettings
                            .getPlayerControlsPosition(getContext());
                    new Fad7(TASK_PICK_PLAYER_CONTROLS_POSITION,
                            new MessengerProvider[]{SettingsFragment.this})
                            .setTitle(R.string.text__player_controls_position)
                            .setSingleChoiceItems(
                                    new String[]{getString(R.string.text__screen_center),
                                            getString(R.string.text__bottom_of_screen)},
                                    playerControlsPosition == AppSettings.PLAYER_CONTROLS_POSITION_CENTER ? 0 : 1,
                                    null)
                            .setPositiveButton(R.string.save)
                            .setNegativeButton(android.R.string.cancel)
                            .show(getFragmentManager());
                    break;
                case R.id.view_group__show_status_bar_icon:
                    // Row taps toggle the check box, and the saving happens in the check box
                    // listener.
                    checkBoxShowStatusBarIcon.toggle();
                    break;
                case R.id.view_group__show_guide_at_startup:
                    checkBoxShowGuideAtStartup.toggle();
                    break;
                case R.id.view_group__show_search_bar:
                    checkBoxShowSearchBar.toggle();
                    break;
                case R.id.view_group__youtube_signing:
                    // Sign-out runs only while the client is connected and the signed-in row is
                    // shown.
                    if (googleApiClient.isConnected()
                            && viewGroupYouTubeSigningOut.getVisibility() == View.VISIBLE) {
                        // The account is copied before it is cleared, because its email is still
                        // needed for the sign-out job.
                        final GoogleSignInAccount googleSignInAccountCopy
                                = getGoogleSignInAccount();
                        setGoogleSignInAccount(null);
                        if (googleSignInAccountCopy != null) {
                            // Access is revoked through the connected client, and a sign-out job
                            // is started with the saved email.
                            Auth.GoogleSignInApi.revokeAccess(googleApiClient);

                            YouTubeServices.IntentBuilder
                                    .newSignOutJob(getContext(),
                                            googleSignInAccountCopy.getEmail()).start();

                            updateViewGroupYouTubeSigning();
                        }
                        // Settings is then reopened as a fresh task whether or not an account was
                        // present.
                        new BackActivity.IntentBuilder(getContext())
                                .setFragment(SettingsFragment.class)
                                .makeRestartTask().start();
                    }
                    break;
                case R.id.view_group__change_consent:
                    ((BaseAdsActivity) getActivity()).showGDPRrequest();
                    break;
            }// switch (view.getId())
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        // A cached sign-in can complete at once; otherwise the result arrives later in onResult.
        final OptionalPendingResult<GoogleSignInResult>
                result = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (result.isDone()) {
            final GoogleSignInResult signInResult = result.get();
            // A failed result clears the account, so the sign-in button is shown again.
            setGoogleSignInAccount(signInResult.isSuccess() ? signInResult.getSignInAccount()
                    : null);
            updateViewGroupYouTubeSigning();
        } else {
            result.setResultCallback(this);
            // The account is cleared until that result arrives; since the client is connected
            // rather than connecting, this shows the sign-in button.
            setGoogleSignInAccount(null);
            updateViewGroupYouTubeSigning();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onResult(GoogleSignInResult googleSignInResult) {
        if (!isAdded() && isDetached() && !isResumed()) return;

        // A failed silent sign-in clears the stored account.
        setGoogleSignInAccount(googleSignInResult.isSuccess()
                ? googleSignInResult.getSignInAccount() : null);
        updateViewGroupYouTubeSigning();
    }

    /**
     * Updates {@link #viewGroupYouTubeSigningOut} or {@link #buttonYouTubeSignIn}.
     */
    private void updateViewGroupYouTubeSigning() {
        // With an account, only the signed-in row shows, holding its name and email; with no
        // account, only the progress bar shows while the client is connecting, and otherwise only
        // the sign-in button.
        final GoogleSignInAccount googleSignInAccount = getGoogleSignInAccount();
        if (googleSignInAccount != null) {
            progressBarYouTubeSigning.setVisibility(View.GONE);
            buttonYouTubeSignIn.setVisibility(View.GONE);
            final String displayName = googleSignInAccount.getDisplayName();
            final String email = googleSignInAccount.getEmail();
            // With no display name, only the email is shown; otherwise the text is the name
            // followed by the email in parentheses.
            if (TextUtils.isEmpty(displayName)) textDescriptionLogoutOfYouTube.setText(email);
            else textDescriptionLogoutOfYouTube.setText(String.format("%s (%s)", displayName, email));

            viewGroupYouTubeSigningOut.setVisibility(View.VISIBLE);
        } else {
            if (googleApiClient.isConnecting()) {
                viewGroupYouTubeSigningOut.setVisibility(View.GONE);
                buttonYouTubeSignIn.setVisibility(View.GONE);
                progressBarYouTubeSigning.setVisibility(View.VISIBLE);
            } else {
                progressBarYouTubeSigning.setVisibility(View.GONE);
                viewGroupYouTubeSigningOut.setVisibility(View.GONE);
                buttonYouTubeSignIn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false without starting sign-in when Play Services is unavailable, after showing the
     * resolution dialog if the user can fix the error; a started sign-in returns its result to
     * onActivityResult under REQ_YOUTUBE_SIGN_IN.
     */
    private boolean invokeGoogleAccountSignInActivity() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result))
                googleAPI.getErrorDialog(getActivity(), result, REQ_YOUTUBE_SIGN_IN).show();
            return false;
        }
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient),
                REQ_YOUTUBE_SIGN_IN);
        return true;
    }

}
