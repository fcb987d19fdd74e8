/*
 * Edits one profile row of ProfileProvider, or gathers the settings for a new profile before its
 * row exists. The mode depends on the EXTRA_PROFILE_ID argument: while it is absent,
 * getProfileId() returns -1 and the checkbox states, PIN, reference profile id and picked bitmap
 * are parked in the fragment arguments until saveProfile() inserts a row, stores the new id and
 * clears those keys. Once an id exists, each change is sent straight to the provider as a
 * CPOExecutor batch. A CursorLoader on the profile item URI feeds changeCursorProfile(), which
 * refills the views and keeps cursorProfile for later reads. The confirmation and editor dialogs
 * reply through the single fad7Messenger, and each reply is routed by the task id the dialog was
 * opened with.
 */
package app.fragments;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.R;
import app.activities.MainActivity;
import app.providers.ProfileProvider;
import app.providers.VideoProvider;
import app.utils.AppSettings;
import app.utils.Spinners;
import app.widgets.CircleAccentImageView;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.temp_file_provider.TempFileProvider;
import bratania.android.temp_file_provider.TempFilesCleanerService;
import bratania.android.wake_lock_service.ToastsService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Settings for profile.
 */
public class ProfileSettingsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                    MessengerProvider<Fad7> {

    /**
     * Prefix for the argument keys below, so they stay distinct from the plain column-named keys
     * that this fragment also stores in the same arguments Bundle.
     */
    private static final String CLASSNAME = ProfileSettingsFragment.class.getName();

    /**
     * Argument key for the profile row id. getProfileId() reads it with -1 as the default, and
     * saveProfile() writes it after a successful insert, which moves the fragment from "new
     * profile" mode to "existing profile" mode.
     */
    public static final String EXTRA_PROFILE_ID = CLASSNAME + ".PROFILE_ID";
    /**
     * Holds a bitmap picked before the profile exists, as a Parcelable in the arguments, until
     * saveProfile() writes it to a temp PNG file or the editor dialog is reopened with it.
     */
    private static final String EXTRA_PROFILE_BITMAP = CLASSNAME + ".PROFILE_BITMAP";

    /** REFERENCE profile ID. */
    private static final String EXTRA_REFERENCE_PROFILE_ID = CLASSNAME + ".REFERENCE_PROFILE_ID";
    /**
     * To tell if {@link MainActivity} should be re-started.
     */
    private static final String EXTRA_SHOULD_RESTART_MAIN_ACTIVITY = CLASSNAME + ".SHOULD_RESTART_MAIN_ACTIVITY";

    /**
     * Task ids handed to each dialog and returned with its messages, so the handler in
     * fad7Messenger can tell which dialog is replying; each must be unique among the four.
     */
    private static final int TASK_EDIT_DISPLAY_NAME = 0;
    private static final int TASK_CONFIRM_SAVE_PROFILE_AND_FINISH = 1;
    private static final int TASK_DELETE_PROFILE = 2;
    private static final int TASK_SET_PIN = 3;

    /**
     * Used only by invalidateOptionsMenu() to post the menu refresh to the next pass of the
     * handler's message queue.
     */
    private final Fad7Handler uiHandler = new Fad7Handler();
    /**
     * The single loader id. It is compared in every loader callback, so a callback for any other
     * id is ignored.
     */
    private final int idLoaderData = 0;

    /**
     * Spinner titles, parallel by index to SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS: choosing position
     * i means reference profile id [i], so both arrays must keep the same length and order.
     */
    public static final int[] SPINNER_TODDLE_PLAYLISTS_TITLE_IDS = { R.string.text__toddler_girl,
                                                                      R.string.text__toddler_boy,
                                                                      R.string.text__child_girl,
                                                                      R.string.text__child_boy };
    /**
     * Reference ids that the spinner positions map to. For example, position 2 selects
     * ID_PROFILE_CHILD_GIRL. changeCursorProfile() searches this array to turn a stored id back
     * into a position.
     */
    public static final long[] SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS = { ProfileProvider.Profiles.ID_PROFILE_TODDLER_GIRL,
                                                                      ProfileProvider.Profiles.ID_PROFILE_TODDLER_BOY,
                                                                      ProfileProvider.Profiles.ID_PROFILE_CHILD_GIRL,
                                                                      ProfileProvider.Profiles.ID_PROFILE_CHILD_BOY };

    /**
     * Latest cursor from the loader. changeCursorProfile() closes the previous one when it is
     * replaced. The spinner listener, the PIN row click and
     * getPendingIntentToDeleteProfileImageFile() read it, each after calling moveToFirst(), and
     * they treat null or no row as "nothing loaded".
     */
    private Cursor cursorProfile;

    private CircleAccentImageView imageProfileImage;
    private CompoundButton checkBoxRequirePinToUnlock, checkBoxEnablePlayPause, checkBoxEnableSkip,
            checkBoxTimelineControl;
    private TextView textDisplayName, textDescription, textToddlePlaylists;
    private View viewGroupToddlePlaylists;
    private Spinner spinnerToddlePlaylists;

    /**
     * Receives every dialog reply. It switches first on the task id and then on which button was
     * pressed; a reply with an unlisted button does nothing, except in the display-name task.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(final Fad7 dialog, final int taskId, final Message message) {
            super.handleMessage(dialog, taskId, message);
            switch (taskId) {
                case TASK_EDIT_DISPLAY_NAME:
                    final ProfileDisplayNameEditorFragment fragment = (ProfileDisplayNameEditorFragment) dialog;
                    switch (message.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            final Bitmap profileBitmap = fragment.getProfileBitmap();
                            // A null bitmap skips updateProfileBitmap() through the short-circuit.
                            // Otherwise the new image must be stored before the name and
                            // description are applied. If it fails, the else branch runs with a
                            // non-null bitmap, shows a toast and recycles it.
                            if (profileBitmap == null || updateProfileBitmap(profileBitmap)) {
                                final CharSequence newDisplayName = fragment.getDisplayName();
                                final CharSequence newDescription = fragment.getDescription();
                                //
                                textDisplayName.setText(newDisplayName);
                                textDescription.setText(newDescription);
                                //
                                final long profileId = getProfileId();
                                // Only an existing row gets a database update here. For a new
                                // profile the text waits in the views until saveProfile().
                                if (profileId != -1) {
                                    final Uri profileUri = SimpleContract.getContentItemUri(getContext(),
                                                                                            ProfileProvider.class,
                                                                                            ProfileProvider.Profiles.class,
                                                                                            profileId);
                                    // Each CharSequence is stored as a String, or as null when the
                                    // dialog returned null, so the column receives a plain string
                                    // value.
                                    final ContentProviderOperation cpo = CPOBuilder.newUpdate(profileUri)
                                                                                   .withValue(
                                                                                           "display_name",
                                                                                           newDisplayName == null ? null
                                                                                                   : newDisplayName
                                                                                                           .toString())
                                                                                   .withValue(
                                                                                           "description",
                                                                                           newDescription == null ? null
                                                                                                   : newDescription
                                                                                                           .toString()
                                                                                   ).build();
                                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                                                                                 profileUri.getAuthority())
                                                             .addOperations(cpo).start();
                                }
                            } else {
                                ToastsService.toastShort(getContext(), R.string.text__unknown_error_try_again);
                                profileBitmap.recycle();
                            }
                            break;
                        default:
                            // Any reply other than the positive button only requests a garbage
                            // collection; nothing is stored.
                            System.gc();
                            break;
                    }// switch (message.what)
                    break;
                case TASK_CONFIRM_SAVE_PROFILE_AND_FINISH:
                    switch (message.what) {
                        // On the positive button the profile is saved, and the activity closes
                        // only if the save succeeds. On the negative button it closes without
                        // saving. Any other value keeps the screen open.
                        case Fad7.MSG_POSITIVE_BUTTON:
                            if (saveProfile()) {
                                finishActivity();
                            }
                            break;
                        case Fad7.MSG_NEGATIVE_BUTTON:
                            finishActivity();
                            break;
                    }
                    break;
                case TASK_DELETE_PROFILE:
                    switch (message.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            // The delete menu item is shown only for ids above
                            // MAX_PREDEFINED_PROFILE_ID, yet the -1 check still guards the writes.
                            // The activity finishes on the positive button in either case.
                            final long profileId = getProfileId();
                            if (profileId != -1) {
                                // Switches the active profile to the default one before deleting it, when it is this one.
                                if (AppSettings.getProfileId(getContext()) == profileId)
                                    AppSettings.setProfileId(getContext(), ProfileProvider.Profiles.DEFAULT_PROFILE_ID);

                                /* Profile. */
                                Uri uri = SimpleContract.getContentItemUri(getContext(),
                                                                           ProfileProvider.class,
                                                                           ProfileProvider.Profiles.class,
                                                                           profileId);
                                // The profile row is deleted with a result PendingIntent that
                                // removes its image file. That intent is built from cursorProfile,
                                // which still holds the row being deleted, so the image_uri it
                                // reads belongs to this profile. It is null when the image is not
                                // a "file" URI.
                                CPOExecutor.IntentBuilder.newBatchOperations(getContext(),
                                                                             null,
                                                                             uri.getAuthority())
                                                         .addOperations(CPOBuilder.newDelete(uri).build())
                                                         .setPendingIntentResult(
                                                                 getPendingIntentToDeleteProfileImageFile())
                                                         .start();

                                /* Profile playlists. */
                                uri = SimpleContract.getContentUri(getContext(),
                                                                   VideoProvider.class,
                                                                   VideoProvider.ProfilesPlaylists.class);
                                CPOExecutor.IntentBuilder.newBatchOperations(getContext(),
                                                                             null,
                                                                             uri.getAuthority())
                                                         .addOperations(CPOBuilder.newDelete(uri)
                                                                                  .withSelection(Strings
                                                                                                         .join("profile_id",
                                                                                                               '=',
                                                                                                               profileId),
                                                                                                 null).build())
                                                         .start();

                                //
                                MainActivity.notifyProfileChanged(getContext());
                            }
                            finishActivity();
                            break;
                    }
                    break;
                case TASK_SET_PIN:
                    switch (message.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            // A new profile keeps the PIN under the "pin" argument key, where
                            // saveProfile() and the PIN row click read it. An existing profile
                            // gets its "pin" column updated at once. Any other button leaves the
                            // PIN unchanged.
                            final String pin = ((PinEditorFragment) dialog).getPin();
                            final long profileId = getProfileId();
                            if (profileId == -1) {
                                getArguments().putString("pin", pin);
                            } else {
                                final Uri profileUri = SimpleContract.getContentItemUri(getContext(),
                                                                                        ProfileProvider.class,
                                                                                        ProfileProvider.Profiles.class,
                                                                                        profileId);
                                final ContentProviderOperation cpo = CPOBuilder.newUpdate(profileUri)
                                                                               .withValue("pin",
                                                                                          pin).build();
                                CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                                                                             profileUri.getAuthority())
                                                         .addOperations(cpo).start();
                            }
                            break;
                    }
                    break;
            }// switch (taskId)
        }
    });

    /**
     * Shared by the four checkboxes. A new profile records the state as a boolean argument under
     * the column name, which saveProfile() later converts to 1 or 0. An existing profile gets that
     * column updated to 1 or 0 in a one-operation batch. The setChecked() calls in
     * changeCursorProfile() also reach this listener whenever they change a box's state, and this
     * writes the loaded value back.
     */
    private final CompoundButton.OnCheckedChangeListener checkBoxesOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            Uri profileUri = null;
            CPOExecutor.IntentBuilder requestIntentBuilder = null;
            Bundle bundle = null;
            final long profileId = getProfileId();
            // With no row yet there is no URI or batch builder, so the switch below falls into the
            // Bundle branches; with a row, bundle stays null and the CPO branches run.
            if (profileId == -1) {
                bundle = getArguments();
            } else {
                profileUri = SimpleContract.getContentItemUri(getContext(),
                                                              ProfileProvider.class,
                                                              ProfileProvider.Profiles.class,
                                                              profileId);
                requestIntentBuilder = CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                                                                                    profileUri.getAuthority());
            }
            ContentProviderOperation cpo;
            switch (buttonView.getId()) {
                case R.id.check_box__require_pin_to_unlock:
                    if (bundle != null) {
                        bundle.putBoolean("pin_enabled", isChecked);
                    } else {
                        cpo = CPOBuilder.newUpdate(profileUri)
                                        .withValue("pin_enabled", isChecked ? 1 : 0).build();
                        requestIntentBuilder.addOperations(cpo);
                    }
                    break;
                case R.id.check_box__enable_play_pause:
                    if (bundle != null) {
                        bundle.putBoolean("player_control__play_pause", isChecked);
                    } else {
                        cpo = CPOBuilder.newUpdate(profileUri)
                                        .withValue("player_control__play_pause",
                                                   isChecked ? 1 : 0).build();
                        requestIntentBuilder.addOperations(cpo);
                    }
                    break;
                case R.id.check_box__enable_skip_prev_next:
                    if (bundle != null) {
                        bundle.putBoolean("player_control__prev_next", isChecked);
                    } else {
                        cpo = CPOBuilder.newUpdate(profileUri)
                                        .withValue("player_control__prev_next",
                                                   isChecked ? 1 : 0).build();
                        requestIntentBuilder.addOperations(cpo);
                    }
                    break;
                case R.id.check_box__timeline_control:
                    if (bundle != null) {
                        bundle.putBoolean("player_control__timeline", isChecked);
                    } else {
                        cpo = CPOBuilder.newUpdate(profileUri)
                                        .withValue("player_control__timeline",
                                                   isChecked ? 1 : 0).build();
                        requestIntentBuilder.addOperations(cpo);
                    }
                    break;
            }
            // The builder exists only for an existing profile, so in new-profile mode nothing is
            // sent to the provider.
            if (requestIntentBuilder != null) {
                requestIntentBuilder.start();
            }
        }// onCheckedChanged()
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu() is never called, and the save and delete items
        // would not appear.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment__profile_settings, menu);

        final long profileId = getProfileId();
        // Saving is offered only before the profile exists. Deleting is offered only for ids above
        // MAX_PREDEFINED_PROFILE_ID, so profiles 0 to 3, which are the spinner's reference ids, can
        // never be deleted here.
        menu.findItem(R.id.action__save_profile).setVisible(profileId == -1);
        // For example, MAX_PREDEFINED_PROFILE_ID might be 3; then an id of 3 hides the item and 4
        // shows it. The -1 test is also covered by the comparison when that constant is not
        // negative.
        menu.findItem(R.id.action__delete_profile).setVisible(profileId != -1 && profileId > ProfileProvider.Profiles.MAX_PREDEFINED_PROFILE_ID);
    }// onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action__save_profile:
                // The activity closes only when the insert succeeded. On failure saveProfile() has
                // already shown a toast, and the screen stays open.
                if (saveProfile()) {
                    finishActivity();
                }
                return true;
            case R.id.action__delete_profile:
                // This only asks for confirmation. The deletion itself runs in fad7Messenger under
                // TASK_DELETE_PROFILE when the positive button is pressed.
                new Fad7(TASK_DELETE_PROFILE, ProfileSettingsFragment.this).setTitle(R.string.confirm)
                                                                           .setMessage(R.string.msg__delete_profile)
                                                                           .setPositiveButton(android.R.string.ok)
                                                                           .setNegativeButton(android.R.string.cancel)
                                                                           .show(getFragmentManager());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }// onOptionsItemSelected()

    @Override
    public boolean onBackPressed() {
        // A new profile always gets the yes/no/cancel dialog and consumes the back press; what
        // follows is decided in TASK_CONFIRM_SAVE_PROFILE_AND_FINISH. An existing profile whose
        // reference playlists changed while it was active relaunches MainActivity as a restart
        // task instead of going back. Otherwise the base class handles the press.
        if (getProfileId() == -1) {
            new Fad7(TASK_CONFIRM_SAVE_PROFILE_AND_FINISH,
                     ProfileSettingsFragment.this).setMessage(R.string.msg__save_profile)
                                                  .setPositiveButton(R.string.yes)
                                                  .setNegativeButton(R.string.no)
                                                  .setNeutralButton(android.R.string.cancel)
                                                  .show(getFragmentManager());
        } else if (getArguments().getBoolean(EXTRA_SHOULD_RESTART_MAIN_ACTIVITY, false)) {
            MainActivity.IntentBuilder.newLauncher(getContext()).makeRestartTask().start();
        } else {
            return super.onBackPressed();
        }

        return true;
    }// onBackPressed()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and stores view references. Listeners and initial values are
        // applied in onViewCreated(), and database values are applied when the loader delivers.
        final View view = inflater.inflate(R.layout.fragment__profile_settings, container, false);

        imageProfileImage = Views.findViewById(view, R.id.image__profile_image);

        checkBoxRequirePinToUnlock = Views.findViewById(view, R.id.check_box__require_pin_to_unlock);
        checkBoxEnablePlayPause = Views.findViewById(view, R.id.check_box__enable_play_pause);
        checkBoxEnableSkip = Views.findViewById(view, R.id.check_box__enable_skip_prev_next);
        checkBoxTimelineControl = Views.findViewById(view, R.id.check_box__timeline_control);

        textDisplayName = Views.findViewById(view, R.id.text__display_name);
        textDescription = Views.findViewById(view, R.id.text__description);
        textToddlePlaylists = Views.findViewById(view, R.id.text__toddle_playlists);

        viewGroupToddlePlaylists = view.findViewById(R.id.view_group__toddle_playlists);
        spinnerToddlePlaylists = Views.findViewById(view, R.id.spinner__toddle_playlists);

        return view;
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ((ImageView) Views.findViewById(v, R.id.image__edit)).setColorFilter(Ru.getAttrColor(getContext(),
                                                                                             R.attr.colorPrimary, 0));

        // These defaults come from the caller's arguments or from earlier toggles in new-profile
        // mode, which also survive fragment re-creation because arguments are kept. Only keys that
        // are present are applied; missing keys leave the layout's initial state.
        final Bundle args = getArguments();

        /* Default values. */
        if (args.containsKey("pin_enabled")) {
            checkBoxRequirePinToUnlock.setChecked(args.getBoolean("pin_enabled"));
        }
        if (args.containsKey("player_control__play_pause")) {
            checkBoxEnablePlayPause.setChecked(args.getBoolean("player_control__play_pause"));
        }
        if (args.containsKey("player_control__prev_next")) {
            checkBoxEnableSkip.setChecked(args.getBoolean("player_control__prev_next"));
        }
        if (args.containsKey("player_control__timeline")) {
            checkBoxTimelineControl.setChecked(args.getBoolean("player_control__timeline"));
        }

        // The listener is attached only after the defaults above are set, so applying the defaults
        // does not trigger writes.
        for (final CompoundButton cb : new CompoundButton[] {checkBoxRequirePinToUnlock,
                                                             checkBoxEnablePlayPause, checkBoxEnableSkip,
                                                             checkBoxTimelineControl }) {
            cb.setOnCheckedChangeListener(checkBoxesOnCheckedChangeListener);
        }

        // Fills the label by formatting the app name into the ptext__x_playlists string.
        textToddlePlaylists.setText(getString(R.string.ptext__x_playlists, getString(R.string.app_name)));
        setupSpinnerToddlePlaylists();

        // Each row forwards its click to commandViewsOnClickListener. For the four checkbox rows
        // this toggles the box, which then persists through checkBoxesOnCheckedChangeListener.
        for (final int id : new int[] {R.id.image__edit, R.id.view_group__require_pin_to_unlock,
                                       R.id.view_group__set_pin,
                                       R.id.view_group__enable_play_pause,
                                       R.id.view_group__enable_skip_prev_next,
                                       R.id.view_group__timeline_control }) {
            v.findViewById(id).setOnClickListener(commandViewsOnClickListener);
        }
    }// onViewCreated()

    /**
     * Builds the adapter from the title resources and then installs the selection listener inside
     * a posted Runnable. The listener is cleared first, so it is not attached while the new
     * adapter is being set.
     */
    private void setupSpinnerToddlePlaylists() {
        final String[] titles = new String[SPINNER_TODDLE_PLAYLISTS_TITLE_IDS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SPINNER_TODDLE_PLAYLISTS_TITLE_IDS[i]);
        }
        spinnerToddlePlaylists.setOnItemSelectedListener(null);
        spinnerToddlePlaylists.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), titles));
        spinnerToddlePlaylists.post(new Runnable() {
            @Override
            public void run() {
                spinnerToddlePlaylists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // In new-profile mode the choice is only remembered in the arguments for
                        // saveProfile(). For an existing row, a write happens only when the cursor
                        // is loaded and the chosen id differs from its reference_profile_id.
                        // Because of that check, the setSelection() in changeCursorProfile() does
                        // not write back the value it just read.
                        final long profileId = getProfileId();
                        final long referenceId = SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS[position];

                        if (profileId == -1) {
                            getArguments().putLong(EXTRA_REFERENCE_PROFILE_ID, referenceId);
                        } else if (cursorProfile != null && cursorProfile.moveToFirst()
                                   && referenceId != cursorProfile
                                .getLong(cursorProfile.getColumnIndex("reference_profile_id"))) {
                            final ContentValues values = new ContentValues();
                            values.put("reference_profile_id", referenceId);

                            // The update runs synchronously through the ContentResolver, so its
                            // row count is known here. Playlists are refreshed and a MainActivity
                            // restart is flagged only when a row changed and this profile is the
                            // active one in AppSettings; onBackPressed() then acts on the flag.
                            if (getContext().getContentResolver()
                                            .update(SimpleContract.getContentItemUri(getContext(),
                                                                                     ProfileProvider.class,
                                                                                     ProfileProvider.Profiles.class,
                                                                                     profileId), values, null,
                                                    null) > 0
                                && AppSettings.getProfileId(getContext()) == profileId) {

                                AppSettings.updateProfilePredefinedPlaylists(getContext(), profileId);
                                getArguments().putBoolean(EXTRA_SHOULD_RESTART_MAIN_ACTIVITY, true);
                            }
                        }
                    }// onItemSelected()

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                        // Does nothing here.
                    }
                });// with a listener
            }
        });// with a poster
    }// setupSpinnerToddlePlaylists()

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.text__profile_settings);
        // Starts the single profile loader. For a new profile the item URI is built with -1, and a
        // null or empty result falls into changeCursorProfile()'s no-row branch.
        getLoaderManager().initLoader(idLoaderData, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only idLoaderData is served; any other id gets null.
        if (id == idLoaderData) {
            Uri uri = SimpleContract.getContentItemUri(getContext(),
                                                       ProfileProvider.class,
                                                       ProfileProvider.Profiles.class,
                                                       getProfileId());
            return new CursorLoader(getContext(), uri, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == idLoaderData) {
            // The delivered cursor replaces the previous one, and a menu refresh is posted so the
            // save and delete items match getProfileId() again.
            changeCursorProfile(data);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == idLoaderData) {
            // Clears cursorProfile and resets the views to the no-row state; the same method
            // handles closing the previous cursor.
            changeCursorProfile(null);
        }
    }

    /**
     * Installs a new cursor and refreshes every view from its first row. A previous cursor that is
     * a different object is closed first, so passing the same cursor again does not close it.
     * refProfileId starts at ID_PROFILE_TODDLER_BOY, so with no row the spinner moves to that
     * entry, which is index 1.
     */
    private void changeCursorProfile(Cursor value) {
        if (cursorProfile != null && cursorProfile != value) {
            cursorProfile.close();
        }

        cursorProfile = value;
        long refProfileId = ProfileProvider.Profiles.ID_PROFILE_TODDLER_BOY;
        // No row covers both a null cursor and an empty one. The views are reset and the playlists
        // group is shown, so a new profile can pick its reference.
        if (value == null || !value.moveToFirst()) {
            imageProfileImage.setImageResource(R.drawable.ic__profile__default__white__56dp);
            System.gc();
            textDisplayName.setText(null);
            textDescription.setText(null);
            viewGroupToddlePlaylists.setVisibility(View.VISIBLE);
        } else {
            final int type = value.getInt(value.getColumnIndex("type"));
            final String displayName = value
                    .getString(value.getColumnIndex("display_name"));
            final String description = value
                    .getString(value.getColumnIndex("description"));
            final String imageUri = value
                    .getString(value.getColumnIndex("image_uri"));
            refProfileId = value
                    .getLong(value.getColumnIndex("reference_profile_id"));
            // Each flag column counts as true only when it is exactly 1; 0 or any other value
            // unchecks the box.
            final boolean pinRequired = value
                    .getInt(value.getColumnIndex("pin_enabled")) == 1;
            final boolean playPauseEnabled = value
                    .getInt(value.getColumnIndex("player_control__play_pause")) == 1;
            final boolean prevNextEnabled = value
                    .getInt(value.getColumnIndex("player_control__prev_next")) == 1;
            final boolean timelineEnabled = value
                    .getInt(value.getColumnIndex("player_control__timeline")) == 1;

            // A null or empty image_uri shows the default drawable; otherwise the stored URI
            // string is parsed and loaded directly into the view.
            if (TextUtils.isEmpty(imageUri)) {
                imageProfileImage.setImageResource(R.drawable.ic__profile__default__white__56dp);
            } else {
                imageProfileImage.setImageURI(Uri.parse(imageUri));
            }
            textDisplayName.setText(displayName);
            textDescription.setText(description);
            checkBoxRequirePinToUnlock.setChecked(pinRequired);
            checkBoxEnablePlayPause.setChecked(playPauseEnabled);
            checkBoxEnableSkip.setChecked(prevNextEnabled);
            checkBoxTimelineControl.setChecked(timelineEnabled);

            // Only user-defined rows show the playlists choice; saveProfile() always inserts that
            // type.
            viewGroupToddlePlaylists.setVisibility(
                    type == ProfileProvider.Profiles.TYPE_USER_DEFINED ? View.VISIBLE : View.GONE);
        }// if (not valid data)

        //
        if (refProfileId != -1) {
            for (int i = 0; i < SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS.length; i++) {
                if (SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS[i] == refProfileId) {
                    spinnerToddlePlaylists.setSelection(i);
                    break;
                }
            }// for (i...)
        }
    }// changeCursorProfile()

    /**
     * Inserts a new TYPE_USER_DEFINED row from the views and the parked arguments, and returns
     * whether it worked. A parked bitmap is written to a temp PNG first; if that throws, a toast
     * is shown and false is returned before anything is inserted. Missing flag keys read as false
     * and are stored as 0.
     */
    private boolean saveProfile() {
        String[] keys = {"pin_enabled",
                         "player_control__play_pause",
                         "player_control__prev_next",
                         "player_control__timeline" };
        final Bitmap bitmap = getArguments().getParcelable(EXTRA_PROFILE_BITMAP);
        File imageFile = null;
        if (bitmap != null) {
            imageFile = TempFileProvider.newTempFile(getContext(), Long.MAX_VALUE);

            try {
                final FileOutputStream outputStream = new FileOutputStream(imageFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }// try
                finally {
                    outputStream.close();
                }// finally
            }// try
            catch (Throwable e) {
                Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
                ToastsService.toastLong(getContext(),
                                        R.string.text__unknown_error_try_again);
                return false;
            }// catch (Exception)
        }// if

        ContentValues values = new ContentValues();
        values.put("type", ProfileProvider.Profiles.TYPE_USER_DEFINED);
        values.put("display_name", textDisplayName.getText().toString());
        values.put("description", textDescription.getText().toString());
        // The reference id comes from an explicit spinner choice stored in the arguments when
        // there is one. Otherwise it is the id at the spinner's current position, which
        // changeCursorProfile() sets to toddler boy when there is no row.
        if (getArguments().containsKey(EXTRA_REFERENCE_PROFILE_ID)) {
            values.put("reference_profile_id",
                       getArguments().getLong(EXTRA_REFERENCE_PROFILE_ID));
        } else {
            values.put("reference_profile_id",
                       SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS[spinnerToddlePlaylists.getSelectedItemPosition()]);
        }
        // The PIN column is set only when a PIN was entered through the editor; otherwise the
        // insert leaves it out.
        if (getArguments().containsKey("pin")) {
            values.put("pin", getArguments().getString("pin"));
        }
        if (imageFile != null) {
            values.put("image_uri", Uri.fromFile(imageFile).toString());
        }

        for (final String k : keys) {
            values.put(k, getArguments().getBoolean(k) ? 1 : 0);
        }

        Uri uri = getContext().getContentResolver()
                              .insert(SimpleContract.getContentUri(getContext(),
                                                                   ProfileProvider.class,
                                                                   ProfileProvider.Profiles.class), values);
        // After the insert succeeds, the parked keys are removed and the new id is stored, so
        // getProfileId() stops returning -1. For example, a returned URI ending in /12 makes the
        // id 12.
        if (uri != null) {
            for (final String k : keys) {
                getArguments().remove(k);
            }
            getArguments().remove("pin");
            getArguments().putLong(EXTRA_PROFILE_ID, ContentUris.parseId(uri));
            getArguments().remove(EXTRA_PROFILE_BITMAP);
            System.gc();

            return true;
        } else {
            // After a failed insert the temp image would be referenced by nothing, so it is
            // deleted before the toast.
            if (imageFile != null) {
                TempFileProvider.deleteTempFile(getContext(), imageFile);
            }
            ToastsService.toastLong(getContext(),
                                    R.string.text__unknown_error_try_again);
        }

        return false;
    }

    @Override
    public Messenger getMessenger(final Fad7 fad7) {
        // Every dialog opened by this fragment gets the same messenger, and the task id is the
        // only thing that tells the replies apart.
        return fad7Messenger;
    }// getMessenger()

    /**
     * Posts the refresh instead of running it at once, and checks getActivity() when the task
     * runs, because the fragment may be detached by then.
     */
    private void invalidateOptionsMenu() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
            }
        };
        uiHandler.post(task);
    }

    public long getProfileId() {
        return getArguments().getLong(EXTRA_PROFILE_ID, -1);
    }

    /**
     * Returns a PendingIntent for TempFilesCleanerService that deletes the current row's image
     * file, but only when image_uri has the "file" scheme. No loaded row, an empty URI, any other
     * scheme or any thrown error yields null. Callers attach it as a batch result, so the file is
     * cleaned after the batch that replaces or deletes the row.
     */
    private PendingIntent getPendingIntentToDeleteProfileImageFile() {
        try {
            if (cursorProfile != null && cursorProfile.moveToFirst()) {
                final String profileImageFile
                        = cursorProfile.getString(cursorProfile.getColumnIndex("image_uri"));
                if (!TextUtils.isEmpty(profileImageFile)) {

                    final Uri profileImageUri = Uri.parse(profileImageFile);

                    if ("file".equals(profileImageUri.getScheme())) {
                        return TempFilesCleanerService.IntentBuilder
                                .newCleaner(getContext(), profileImageFile)
                                .setTempFilePaths(profileImageFile)
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    }// if has schema as 'file'
                }
            }
        }// try
        catch (final Throwable t) {
            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
        }// catch

        return null;
    }// getPendingIntentToDeleteProfileImageFile()

    /**
     * Updates with new bitmap.  If profile has been created, the file of this bitmap will be put to
     * the database immediately, or update soon after creating the profile.
     *
     * @param bitmap used bitmap.
     */
    private boolean updateProfileBitmap(final Bitmap bitmap) {
        // For a new profile the bitmap is parked in the arguments for saveProfile(). For an
        // existing profile it is written to a new temp PNG and image_uri is updated to point at
        // it. In both cases the preview shows the bitmap, and any failure is logged and returns
        // false, so the caller shows a toast and recycles the bitmap.
        if (bitmap == null)
            return false;

        try {
            final long profileId = getProfileId();
            if (profileId == -1) {
                getArguments().putParcelable(EXTRA_PROFILE_BITMAP, bitmap);
                System.gc();
            } else {
                final File profileImageFile = TempFileProvider.newTempFile(getContext(), Long.MAX_VALUE);
                final FileOutputStream outputStream = new FileOutputStream(profileImageFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }// try writes to output stream
                finally {
                    outputStream.close();
                }// finally close the output stream

                final Uri profileUri = SimpleContract.getContentItemUri(getContext(),
                                                                        ProfileProvider.class,
                                                                        ProfileProvider.Profiles.class,
                                                                        profileId);
                // The cleanup intent is built before the loader reloads, so cursorProfile still
                // holds the old image_uri, and the batch result removes the previous file rather
                // than the new one.
                CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                                                             profileUri.getAuthority())
                                         .addOperations(
                                                 CPOBuilder.newUpdate(profileUri)
                                                           .withValue("image_uri",
                                                                      Uri.fromFile(profileImageFile).toString())
                                                           .build())
                                         .setPendingIntentResult(
                                                 getPendingIntentToDeleteProfileImageFile())
                                         .start();
            }// if (profile hasn't been created)

            imageProfileImage.setImageBitmap(bitmap);
            return true;
        }// try
        catch (final Throwable t) {
            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
            return false;
        }// catch
    }// updateProfileBitmap()

    /** View click listener for views that issue <b>commands</b>. */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_group__require_pin_to_unlock:
                    checkBoxRequirePinToUnlock.toggle();
                    break;
                case R.id.view_group__enable_play_pause:
                    checkBoxEnablePlayPause.toggle();
                    break;
                case R.id.view_group__enable_skip_prev_next:
                    checkBoxEnableSkip.toggle();
                    break;
                case R.id.view_group__timeline_control:
                    checkBoxTimelineControl.toggle();
                    break;
                case R.id.view_group__set_pin:
                    String pin = null;
                    // For an existing profile with a loaded row, the stored PIN seeds the editor.
                    // Otherwise the PIN parked in the arguments is used, which is null when none
                    // has been entered yet.
                    if (getProfileId() != -1 && cursorProfile != null && cursorProfile.moveToFirst()) {
                        pin = cursorProfile.getString(cursorProfile.getColumnIndex("pin"));
                    } else {
                        pin = getArguments().getString("pin");
                    }// if (profile doesn't exist)

                    new PinEditorFragment().setPin(pin)
                                           .addMessengerProviders(ProfileSettingsFragment.this)
                                           .setTaskId(TASK_SET_PIN)
                                           .show(getFragmentManager());
                    break;
                case R.id.image__edit:
                    // Seeds the editor with the current id and the text from the views. A bitmap
                    // parked for a new profile is passed along too, so reopening the dialog keeps
                    // the earlier pick. The result is handled under TASK_EDIT_DISPLAY_NAME.
                    final ProfileDisplayNameEditorFragment fragment =
                            (ProfileDisplayNameEditorFragment) new ProfileDisplayNameEditorFragment()
                                    .setProfileId(getProfileId())
                                    .setDisplayName(textDisplayName.getText())
                                    .setDescription(textDescription.getText())
                                    .addMessengerProviders(ProfileSettingsFragment.this)
                                    .setTaskId(TASK_EDIT_DISPLAY_NAME);
                    if (getArguments().containsKey(EXTRA_PROFILE_BITMAP)) {
                        fragment.setProfileBitmap((Bitmap) getArguments().getParcelable(EXTRA_PROFILE_BITMAP));
                    }
                    fragment.show(getFragmentManager());
                    break;
            }
        }
    };
}
