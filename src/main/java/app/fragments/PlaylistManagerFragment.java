/*
 * Shows the current profile's playlists in a list with a visibility check box on each row, a
 * spinner that picks the reference profile for the predefined playlists, and title rows for
 * creating a playlist and for signing in to reach YouTube playlists. Two loaders feed the adapter:
 * one runs a raw SQL join of playlists with this profile's visibility rows, the other reads the
 * profile row. In live mode each change is written to the providers at once. Otherwise changes are
 * staged in a settings Bundle under this class name, and the static commitSettings writes them or
 * cancelSettings drops them. New playlist names come back from an InputDialog through the
 * Messenger that getMessenger returns.
 */
package app.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.R;
import app.activities.MainActivity;
import app.providers.ProfileProvider;
import app.providers.VideoProvider;
import app.services.YouTubeServices;
import app.utils.AppSettings;
import app.utils.Spinners;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.fragments.InputDialog;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

import java.util.HashMap;

/**
 * Serves as loader callbacks for the playlist and profile loaders, and as the Messenger provider
 * that the create-playlist dialog reports its buttons to.
 */
public class PlaylistManagerFragment extends GoogleSignInAccountBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<Fad7> {

    /**
     * Set as the dialog's task id when the "Create new playlist" title is clicked, so
     * handleMessage can tell that a result belongs to playlist creation.
     */
    private static final int TASK_ID_NEW_PLAYLIST = 0;

    private static final String CLASSNAME = PlaylistManagerFragment.class.getName();
    /**
     * The staged value is a HashMap<Long, Boolean> mapping a playlist id to its chosen visibility.
     */
    private static final String KEY_PLAYLIST_VISIBILITIES = CLASSNAME + ".PLAYLIST_VISIBILITIES";
    /**
     * The staged value is a long profile id. Readers treat a missing key as -1.
     */
    private static final String KEY_REFERENCE_PROFILE_ID = CLASSNAME + ".REFERENCE_PROFILE_ID";

    /**
     * An argument key read by isLive. When it is absent, the fragment is not live.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_LIVE = CLASSNAME + ".LIVE";

    /**
     * These two loader ids are both started in onActivityCreated. onCreateLoader, onLoadFinished
     * and onLoaderReset tell the loaders apart by these values.
     */
    private final int idLoaderPlaylists = 0;
    private final int idLoaderProfile = 1;

    private RecyclerView recyclerView;
    private View progressBar;

    private PlaylistAdapter playlistAdapter;

    /**
     * Owned by this fragment: changeCursorProfile closes the previous cursor when a different one
     * arrives.
     */
    private Cursor cursorProfile;

    /**
     * Commits all changes made to settings to database.
     */
    public static void commitSettings(@NonNull Activity activity) {
        // With no staged bundle there is nothing to commit, so the method returns at once.
        Bundle settings = getSettings(activity, CLASSNAME);
        if (settings == null) return;

        // The profile id is read at commit time, so staged visibilities are written for whichever
        // profile is current when this runs.
        long profileId = AppSettings.getProfileId(activity);

        @SuppressWarnings("unchecked")
        HashMap<Long, Boolean> playlistVisibilities
                = (HashMap<Long, Boolean>) settings.getSerializable(KEY_PLAYLIST_VISIBILITIES);
        if (playlistVisibilities != null) {
            // An empty map writes nothing, but the key is still removed below.
            if (!playlistVisibilities.isEmpty()) {
                // Carries the same replace flag that the live check box path uses, so both paths
                // write visibility rows the same way.
                Uri uriProfilesPlaylists = SimpleContract.getContentUri(activity,
                        VideoProvider.class, VideoProvider.ProfilesPlaylists.class).buildUpon()
                        .appendQueryParameter(SimpleContract.PARAM_REPLACE,
                                SimpleContract.TRUE_AS_STRING)
                        .build();
                // The notification URI is the Playlists URI, not the ProfilesPlaylists URI being
                // written, so observers of the Playlists URI, such as the playlist loader, learn
                // of the change.
                CPOExecutor.IntentBuilder builder = CPOExecutor.IntentBuilder.newBatchOperations(activity, null,
                        uriProfilesPlaylists.getAuthority())
                        .addNotificationUris(SimpleContract.getContentUri(activity,
                                VideoProvider.class, VideoProvider.Playlists.class));
                // Adds one insert per staged playlist, storing true as 1 and false as 0. For
                // example, {5=true, 9=false} becomes two inserts for the current profile.
                for (Long playlistId : playlistVisibilities.keySet())
                    builder.addOperations(CPOBuilder.newInsert(uriProfilesPlaylists)
                            .withValue("playlist_id", playlistId)
                            .withValue("profile_id", profileId)
                            .withValue("playlist_visible",
                                    playlistVisibilities.get(playlistId) ? 1 : 0)
                            .build());
                builder.start();
            }
            // Removing the key after the batch is queued keeps a second commit from sending the
            // same changes again.
            settings.remove(KEY_PLAYLIST_VISIBILITIES);
        }

        if (settings.containsKey(KEY_REFERENCE_PROFILE_ID)) {
            // The reference change goes through updateReferenceProfile, which does nothing when
            // the stored reference already matches.
            updateReferenceProfile(activity, settings.getLong(KEY_REFERENCE_PROFILE_ID));

            settings.remove(KEY_REFERENCE_PROFILE_ID);
        }
    }

    /**
     * Writes the current profile's reference profile at once, as ProfileSettingsFragment's spinner
     * does, so that the resync after the reset of the predefined playlists reads the new reference.
     * An unchanged reference updates no row and resets nothing.
     */
    private static void updateReferenceProfile(@NonNull Context context, long referenceProfileId) {
        // Updates the current profile's row only.
        long profileId = AppSettings.getProfileId(context);
        ContentValues values = new ContentValues();
        values.put("reference_profile_id", referenceProfileId);
        // The selection matches only when the stored reference differs. The row count is therefore
        // 0 when nothing changed, and the reset and resync below are skipped. For example, storing
        // 7 over 7 updates 0 rows.
        if (context.getContentResolver().update(SimpleContract.getContentItemUri(context,
                ProfileProvider.class, ProfileProvider.Profiles.class, profileId), values,
                "reference_profile_id != ?", new String[] {String.valueOf(referenceProfileId)}) > 0) {
            AppSettings.updateProfilePredefinedPlaylists(context, profileId);
            // Pages already open do not sync again by themselves.
            for (long playlistId : VideoProvider.Playlists.PREDEFINED_PLAYLIST_IDS)
                YouTubeServices.IntentBuilder.newPlaylistVideosSynchronizer(context, playlistId).start();
        }
    }

    /**
     * Cancels all changes made to settings.
     */
    public static void cancelSettings(@NonNull Activity activity) {
        // Only the two keys this class stages are removed, and nothing is written to the
        // providers.
        Bundle savedSettings = getSettings(activity, CLASSNAME);
        if (savedSettings != null) {
            for (String s : new String[] {KEY_PLAYLIST_VISIBILITIES, KEY_REFERENCE_PROFILE_ID})
                savedSettings.remove(s);
        }
    }

    /**
     * Sets this fragment is live or not. In live-mode, all changes will be directly saved to
     * database, so you don't need to call {@link #commitSettings(Activity)} to commit the changes.
     *
     * @return this instance
     */
    @SuppressWarnings("unused")
    public <T extends PlaylistManagerFragment> T setLive(boolean live) {
        // Needs arguments to be set on the fragment beforehand, because the flag is stored in
        // them. The unchecked cast to T lets callers chain setters of subclasses.
        getArguments().putBoolean(EXTRA_LIVE, live);
        return (T) this;
    }

    /**
     * Checks if this fragment is live or not. See {@link #setLive(boolean)} for more details.
     *
     * @return {@code true} if this fragment in live-mode
     */
    public boolean isLive() {
        // Read on every check-box change, spinner choice and title click, so toggling the argument
        // changes behaviour from then on.
        return getArguments().getBoolean(EXTRA_LIVE, false);
    }

    /**
     * This is the same id that the static commitSettings and cancelSettings pass to getSettings,
     * so the instance and static methods work on the same bundle.
     */
    @Override
    protected Object getSettingsId() {
        return CLASSNAME;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once recyclerView has been set, a later call returns null and inflates nothing.
        if (recyclerView != null) return null;

        View fragmentView = inflater.inflate(R.layout.fragment__playlist_manager, container, false);

        recyclerView = Views.findViewById(fragmentView, R.id.recycler);
        progressBar = fragmentView.findViewById(R.id.progress_bar);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setHasStableIds has to be called before setAdapter, because RecyclerView rejects the
        // change once the adapter has observers. The stable ids are the negative title ids and the
        // playlist _id values from getItemId.
        playlistAdapter = new PlaylistAdapter(getContext());
        playlistAdapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(playlistAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here because onCreateLoader changes the visibility of recyclerView and
        // progressBar, which exist only after the view has been created.
        for (int loaderId : new int[] {idLoaderPlaylists, idLoaderProfile})
            getLoaderManager().initLoader(loaderId, null, this);
    }// onActivityCreated()

    /**
     * Handles results from dialogs that received this fragment as a Messenger provider.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {

        @Override
        public void handleMessage(Fad7 fad, int taskId, Message msg) {
            super.handleMessage(fad, taskId, msg);

            switch (taskId) {
                case TASK_ID_NEW_PLAYLIST:
                    // Only messages with what == MSG_POSITIVE_BUTTON create a playlist; this task
                    // ignores any other message, and blank names too.
                    if (msg.what == Fad7.MSG_POSITIVE_BUTTON) {
                        // Value 0 is the text that the InputDialog collected.
                        CharSequence playlistName = fad.getCharSequenceValue(0);
                        if (!TextUtils.isEmpty(playlistName)) {
                            // When signed in, the playlist is created through the YouTube service
                            // under the account's email. The dialog check box, which onClick shows
                            // checked only for signed-in users, decides whether the playlist is
                            // private.
                            GoogleSignInAccount account = getGoogleSignInAccount();
                            if (account != null)
                                YouTubeServices.IntentBuilder
                                        .newPlaylistCreator(getContext(),
                                                account.getEmail(), playlistName)
                                        .setPlaylistIsPrivate(((InputDialog) fad)
                                                .isCheckboxChecked())
                                        .start();
                            else {
                                // Without an account, the playlist is stored only as a local
                                // user-defined row.
                                ContentValues values = new ContentValues();
                                values.put("type", VideoProvider.Playlists.TYPE_USER_DEFINED);
                                values.put("display_name", playlistName.toString());
                                Uri newUri = getContext().getContentResolver()
                                        .insert(SimpleContract.getContentUri(getContext(),
                                                VideoProvider.class, VideoProvider.Playlists.class),
                                                values);
                                // The broadcast carries the new row id parsed from the returned
                                // URI and is sent only when the insert returned a URI.
                                if (newUri != null)
                                    Gi3.sendBroadcast(getContext(),
                                            new Intent(YouTubeServices.BROADCAST_ACTION_PLAYLIST_CREATED)
                                            .putExtra(YouTubeServices.EXTRA_PLAYLIST_ID,
                                                    ContentUris.parseId(newUri)));
                            }//if
                        }//if
                    }//if
                    break;
            }//switch
        }//handleMessage
    });

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        return fad7Messenger;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle loaderArgs) {
        // The profile id is fixed into the playlist query text when the loader is created.
        long profileId = AppSettings.getProfileId(getContext());

        if (id == idLoaderPlaylists) {
            // The list stays hidden behind the progress bar until onLoadFinished hands the
            // playlist cursor to the adapter.
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The LEFT OUTER JOIN keeps playlists that have no row for this profile, and
            // playlist_visible is NULL for them. Because profile_id is in the ON clause, rows of
            // other profiles are excluded without dropping any playlist. The "My YouTube" playlist
            // is excluded. Rows are sorted by sort_order, then by display name ignoring case.
            String rawQuery = Strings.join("SELECT", "DISTINCT",
                    Strings.joinWith('.', "playlists", "_id"), ',',
                    Strings.joinWith('.', "playlists", "type"), ',',
                    Strings.joinWith('.', "playlists", "display_name"), ',',
                    Strings.joinWith('.', "profiles_playlists", "playlist_visible"),

                    "FROM", "playlists",

                    "LEFT", "OUTER", "JOIN", "profiles_playlists",
                    "ON", Strings.joinWith('.', "playlists", "_id"), '=',
                        Strings.joinWith('.', "profiles_playlists", "playlist_id"),
                    "AND", Strings.joinWith('.', "profiles_playlists", "profile_id"), '=', profileId,

                    "WHERE",
                    Strings.joinWith('.', "playlists", "_id"), "!=",
                        VideoProvider.Playlists.ID_PLAYLIST_MY_YOUTUBE,

                    "ORDER", "BY",
                    Strings.joinWith('.', "playlists", "sort_order"), ',',
                    Strings.joinWith('.', "playlists", "display_name"),
                    "COLLATE", "NOCASE");

            // The whole SQL statement is passed in the selection slot, and the PARAM_USE_RAW_SQL
            // flag on the URI tells the provider to use it as raw SQL.
            return new CursorLoader(getContext(),
                    SimpleContract.getContentUri(getContext(), VideoProvider.class, VideoProvider.Playlists.class)
                            .buildUpon()
                            .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                                    SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null, rawQuery, null, null);
        } else if (id == idLoaderProfile) {
            // Loads the single row of the current profile with all its columns.
            return new CursorLoader(getContext(),
                    SimpleContract.getContentItemUri(getContext(),
                            ProfileProvider.class, ProfileProvider.Profiles.class, profileId),
                    null, null, null, null);
        }

        // An unknown loader id gets no loader.
        return null;
    }//onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (id == idLoaderPlaylists) {
            // The adapter computes its title positions from this cursor before the list is shown
            // again.
            playlistAdapter.changeCursor(data);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (id == idLoaderProfile) {
            changeCursorProfile(data);
        }
    }//onLoadFinished()

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        // A null cursor makes the adapter place both titles right after the Toddle title, and the
        // profile values fall back to -1.
        if (id == idLoaderPlaylists)
            playlistAdapter.changeCursor(null);
        else if (id == idLoaderProfile)
            changeCursorProfile(null);
    }//onLoaderReset()

    private void changeCursorProfile(Cursor newCursor) {
        // The previous cursor is closed only when a different object replaces it. Passing the same
        // cursor again keeps it open.
        if (cursorProfile != null && cursorProfile != newCursor)
            cursorProfile.close();

        cursorProfile = newCursor;

        // Only the first row is read, for its type and reference_profile_id. A null cursor or one
        // with no rows sends (-1, -1).
        if (cursorProfile != null && cursorProfile.moveToFirst())
            playlistAdapter.updateToddlePlaylists(cursorProfile.getInt(
                    cursorProfile.getColumnIndex("type")),
                    cursorProfile.getLong(cursorProfile.getColumnIndex(
                            "reference_profile_id")));
        else
            playlistAdapter.updateToddlePlaylists(-1, -1);
    }//changeCursorProfile()

    /**
     * The list layout is: the Toddle title at position 0, the cursor rows before the split, the
     * "Create new playlist" title, the "My YouTube playlists" title, then the remaining rows. For
     * example, cursor types PREDEFINED, PREDEFINED, PREDEFINED_PRO, USER_DEFINED, YOUTUBE_ACCOUNT
     * put the titles at positions 4 and 5. Cursor rows 0–2 sit at positions 1–3, and rows 3–4 at
     * positions 6–7, giving 8 items.
     */
    private class PlaylistAdapter extends RecyclerFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {

        /**
         * A fake item ID of the Toddle playlists title item. We have:
         * <p>{@link #toddlePlaylistsTitleItemId} > {@link #createNewPlaylistTitleItemId} > {@link #myYouTubePlaylistsTitleItemId}.</p>
         */
        private final long toddlePlaylistsTitleItemId = -1;
        /**
         * A fake item ID of the Create new playlist title item.
         */
        private final long createNewPlaylistTitleItemId = -2;
        /**
         * A fake item ID of the My YouTube playlists title item.
         */
        private final long myYouTubePlaylistsTitleItemId = -3;

        /**
         * Each view type is a layout resource id, so onCreateViewHolder can inflate the viewType
         * value directly.
         */
        private final int itemViewTypeToddlePlaylistsTitle
                = R.layout.fragment__playlist_manager__list_item__toddle_playlists;
        private final int itemViewTypeTitle
                = R.layout.fragment__playlist_manager__list_item__title;
        private final int itemViewTypePlaylist
                = R.layout.fragment__playlist_manager__list_item__playlist;

        /**
         * The Toddle title always occupies the first position.
         */
        private final int toddlePlaylistsTitleIndex = 0;

        /**
         * Set by changeCursor to where the split falls. The "My YouTube" title always follows one
         * position later.
         */
        private int createNewPlaylistTitleIndex = -1;
        private int myYouTubePlaylistsTitleIndex = -1;

        /**
         * Refreshed on each changeCursor and used only to show the Pro badge. The check-box
         * listener reads the account state afresh.
         */
        private boolean isProAccount = false;

        /**
         * Starts at -1, so the first profile type that arrives counts as a change.
         */
        private int currentProfileType = -1;

        private final int tintColor;

        /**
         * Cached in changeCursor from the playlist cursor, and read by getItemId and the playlist
         * bind.
         */
        private int colId, colType, colDisplayName, colPlaylistVisible;

        /**
         * Holds the title text and the spinner that picks the reference profile.
         */
        public class ToddlePlaylistsViewHolder extends RecyclerView.ViewHolder {

            public final TextView textTitle;
            public final Spinner spinnerToddlePlaylists;

            public ToddlePlaylistsViewHolder(View itemView) {
                super(itemView);
                textTitle = Views.findViewById(itemView, R.id.text__title);
                spinnerToddlePlaylists = Views.findViewById(itemView,
                        R.id.spinner__toddle_playlists);
            }
        }

        public class TitleViewHolder extends RecyclerView.ViewHolder {

            public final TextView textTitle;

            public TitleViewHolder(View itemView) {
                super(itemView);
                textTitle = Views.findViewById(itemView, R.id.text__title);
            }
        }

        /**
         * Holds the name, the Pro badge and the visibility check box of one playlist row.
         */
        public class PlaylistViewHolder extends RecyclerView.ViewHolder {

            public final TextView textDisplayName;
            public final TextView textPro;
            public final CompoundButton checkBoxVisibility;

            public PlaylistViewHolder(View itemView) {
                super(itemView);
                textDisplayName = Views.findViewById(itemView, R.id.text__display_name);
                textPro = Views.findViewById(itemView, R.id.text__pro);
                checkBoxVisibility = Views.findViewById(itemView,
                        R.id.check_box__visibility);
            }
        }

        public PlaylistAdapter(Context ctx) {
            super(ctx);
            // The colour comes from the theme's colorPrimary attribute, with 0 if it cannot be
            // resolved. It tints the create icon and the predefined playlist icons.
            tintColor = Ru.getAttrColor(ctx, R.attr.colorPrimary, 0);
        }

        @Override
        public int getItemCount() {
            return super.getItemCount()
                    // 3 is for 3 title items: Toddle playlists, Create a new playlist
                    //                         and My YouTube playlists.
                    + 3;
        }

        @Override
        public synchronized void changeCursor(Cursor newCursor) {
            // Read here so that each reload of the list picks up a change of account state for the
            // badge.
            isProAccount = AppSettings.isProAccount(getContext());

            if (newCursor != null) {
                // Indexes are only updated when a cursor arrives. With null, the previous indexes
                // are kept.
                colId = newCursor.getColumnIndex("_id");
                colType = newCursor.getColumnIndex("type");
                colDisplayName = newCursor.getColumnIndex("display_name");
                colPlaylistVisible = newCursor.getColumnIndex("playlist_visible");
            }

            // An empty or null cursor puts both titles right after the Toddle title, as
            // getItemCount() counts them.
            if (newCursor == null || !newCursor.moveToFirst()) {
                createNewPlaylistTitleIndex = 1;
                myYouTubePlaylistsTitleIndex = 2;
            } else {
                int playlistType;
                boolean isFound = false;
                int previousType = -1;
                // Walks the rows looking for the first place where a predefined row is followed by
                // a user-defined or YouTube-account row.
                do {
                    playlistType = newCursor.getInt(colType);

                    // Title items are placed where playlists of type 0 or 1 are followed by type 2 or 3
                    if ((previousType == VideoProvider.Playlists.TYPE_PREDEFINED
                            || previousType == VideoProvider.Playlists.TYPE_PREDEFINED_PRO)
                            && (playlistType == VideoProvider.Playlists.TYPE_USER_DEFINED
                            || playlistType == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT)) {
                        isFound = true;
                        // The Toddle title at position 0 shifts every row by one, so the title
                        // goes at the split row's cursor position + 1. With a split at cursor row
                        // 3, it goes at position 4, and "My YouTube" at position 5.
                        createNewPlaylistTitleIndex = newCursor.getPosition() + 1;
                        myYouTubePlaylistsTitleIndex = createNewPlaylistTitleIndex + 1;
                        break;
                    }

                    previousType = playlistType;
                } while (newCursor.moveToNext());

                if (!isFound) {
                    // With no split found, both titles go after all rows. For example, 4 rows
                    // place them at positions 5 and 6 out of 7 items.
                    createNewPlaylistTitleIndex = newCursor.getCount() + 1;
                    myYouTubePlaylistsTitleIndex = createNewPlaylistTitleIndex + 1;
                }
            }

            // The title positions are computed before the base adapter receives the cursor, so
            // they are already current when the list rebinds.
            super.changeCursor(newCursor);
        }// changeCursor()

        /**
         * <p>
         *     Updates toddle playlists title item in case:
         *     <ul>
         *         <li>The current Toddler's profile type is changed.</li>
         *     </ul>
         * </p>
         */
        public synchronized void updateToddlePlaylists(int playingProfileType,
                                                       long referenceProfileId) {
            // Nothing changes when the profile type is the same as last time. A new type is shown
            // even when the stored reference already equals the new one. A profile cursor with no
            // row arrives here as (-1, -1).
            if (currentProfileType == playingProfileType)
                return;

            // The profile type is saved and the list rebound before the reference is staged. The
            // Toddle row's bind reads the staged reference when it runs.
            currentProfileType = playingProfileType;
            notifyDataSetChanged();

            // Stages the reference loaded from the database, unless an equal value is already
            // staged. For example, a staged value of 3 against a loaded value of 3 returns here
            // without saving.
            Bundle settings = getSettings();
            if (settings.getLong(KEY_REFERENCE_PROFILE_ID, -1)
                    == referenceProfileId)
                return;

            settings.putLong(KEY_REFERENCE_PROFILE_ID, referenceProfileId);
            saveSettings(settings);
        }// updateToddlePlaylists()

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the Toddle title, the two split positions are plain titles, and every
            // other position is a playlist row.
            if (position == toddlePlaylistsTitleIndex)
                return itemViewTypeToddlePlaylistsTitle;
            if (position == createNewPlaylistTitleIndex
                    || position == myYouTubePlaylistsTitleIndex)
                return itemViewTypeTitle;
            return itemViewTypePlaylist;
        }

        @Override
        public long getItemId(int position) {
            // The three title positions return fixed negative ids, so they can never match a
            // cursor row id.
            if (position == toddlePlaylistsTitleIndex)
                return toddlePlaylistsTitleItemId;
            if (position == createNewPlaylistTitleIndex)
                return createNewPlaylistTitleItemId;
            if (position == myYouTubePlaylistsTitleIndex)
                return myYouTubePlaylistsTitleItemId;

            // Also moves the shared cursor to the row for this position, and the playlist bind
            // relies on that. Positions before the split subtract 1, for the Toddle title.
            // Positions after it subtract 3, for all three titles. With the split at 4, position 2
            // reads row 1 and position 6 reads row 3.
            if (position < createNewPlaylistTitleIndex)
                // Before title item "Create playlist"
                getCursor().moveToPosition(position - 1);
            else
                // After title item "My YouTube's playlists"
                getCursor().moveToPosition(position - 3);

            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the layout id itself, so the inflated layout always matches the
            // holder created below.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);

            switch (viewType) {
                case itemViewTypeToddlePlaylistsTitle:
                    return new ToddlePlaylistsViewHolder(itemView);

                case itemViewTypeTitle:
                    return new TitleViewHolder(itemView);

                case itemViewTypePlaylist:
                    return new PlaylistViewHolder(itemView);

                // An unknown view type gets no holder.
                default: return null;
            }//switch
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Chooses the bind method by holder class, so each view type is bound by its own
            // method.
            if (holder instanceof ToddlePlaylistsViewHolder) {
                onBindToddlePlaylistsViewHolder((ToddlePlaylistsViewHolder) holder, position);

            } else if (holder instanceof TitleViewHolder) {
                onBindTitleViewHolder((TitleViewHolder) holder, position);

            } else if (holder instanceof PlaylistViewHolder) {
                onBindPlaylistViewHolder((PlaylistViewHolder) holder, position);
            }
        }

        protected void onBindToddlePlaylistsViewHolder(final ToddlePlaylistsViewHolder holder, int position) {
            // The title is a formatted string that contains the app name.
            holder.textTitle.setText(getString(R.string.ptext__x_playlists, getString(R.string.app_name)));

            // The old listener is removed before the adapter and selection change, so filling the
            // spinner cannot stage a reference.
            holder.spinnerToddlePlaylists.setOnItemSelectedListener(null);
            long referenceProfileId = getSettings()
                    .getLong(KEY_REFERENCE_PROFILE_ID, -1);
            // The spinner is hidden for predefined or unknown profile types, and when no reference
            // is staged (-1).
            if (currentProfileType == ProfileProvider.Profiles.TYPE_PREDEFINED
                    || currentProfileType == ProfileProvider.Profiles.TYPE_UNKNOWN
                    || referenceProfileId == -1) {
                holder.spinnerToddlePlaylists.setAdapter(null);
                holder.spinnerToddlePlaylists.setVisibility(View.GONE);

            } else {
                // The title and profile id arrays of ProfileSettingsFragment are used side by
                // side. The selection is the last index whose profile id equals the staged
                // reference, or 0 when none matches.
                String[] toddlePlaylistsTitles
                        = new String[ProfileSettingsFragment.SPINNER_TODDLE_PLAYLISTS_TITLE_IDS.length];
                int selIndex = 0;
                for (int i = 0; i < toddlePlaylistsTitles.length; i++) {
                    toddlePlaylistsTitles[i] = getContext()
                            .getString(ProfileSettingsFragment.SPINNER_TODDLE_PLAYLISTS_TITLE_IDS[i]);
                    if (ProfileSettingsFragment.SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS[i] == referenceProfileId) {
                        selIndex = i;
                    }
                }

                holder.spinnerToddlePlaylists.setAdapter(
                        Spinners.newSimpleArrayAdapter(getContext(), toddlePlaylistsTitles));
                holder.spinnerToddlePlaylists.setSelection(selIndex);
                holder.spinnerToddlePlaylists.setVisibility(View.VISIBLE);
                // Attaching the listener later through post keeps the selection just set from
                // being handled as a user's choice.
                holder.spinnerToddlePlaylists.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.spinnerToddlePlaylists.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent,
                                                               View view,
                                                               int position,
                                                               long id) {
                                        // Stages the chosen profile id by the spinner position,
                                        // since the two arrays share indexes. When the page is not
                                        // live, the choice waits for commitSettings.
                                        Bundle settings = getSettings();
                                        settings.putLong(KEY_REFERENCE_PROFILE_ID,
                                                ProfileSettingsFragment.SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS[position]);
                                        saveSettings(settings);
                                        // The live page writes the change at once, as its check
                                        // boxes do.
                                        if (isLive())
                                            updateReferenceProfile(getContext(),
                                                    ProfileSettingsFragment.SPINNER_TODDLE_PLAYLISTS_PROFILE_IDS[position]);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        // Do nothing
                                    }
                                });
                    }// run()
                });// post
            }//if
        }// onBindToddlePlaylistsViewHolder()

        protected void onBindTitleViewHolder(TitleViewHolder holder, int position) {
            // The create title shows a tinted add icon, and a click on it opens the name dialog.
            if (position == createNewPlaylistTitleIndex) {
                holder.textTitle.setText(R.string.text__create_new_playlist);
                Drawable addIcon = Ru.getDrawable(getContext(), R.drawable.ic__tab__favorite__white);
                addIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(addIcon, null, null, null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputDialog dialog = new InputDialog()
                                .setHint(R.string.hint__playlist_name)
                                .setMaxLines(1);
                        // Only signed-in users get the private check box, checked by default.
                        // Without an account, handleMessage inserts a local playlist and ignores
                        // the box.
                        if (getGoogleSignInAccount() != null)
                            dialog.setCheckboxChecked(true)
                                    .setCheckboxTitle(R.string.text__private);

                        // Registering this fragment as Messenger provider with
                        // TASK_ID_NEW_PLAYLIST routes the positive button result to handleMessage.
                        dialog.setTitle(R.string.text__add_new_playlist)
                                .addMessengerProviders(PlaylistManagerFragment.this)
                                .setTaskId(TASK_ID_NEW_PLAYLIST)
                                .setPositiveButton(R.string.save)
                                .setNegativeButton(android.R.string.cancel)
                                .show(getFragmentManager());
                    }
                });

            } else if (position == myYouTubePlaylistsTitleIndex) {
                holder.textTitle.setText(R.string.text__my_youtube_playlists);
                // The title view may be recycled from the create title, so any icon is cleared.
                holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking does nothing once signed in. Otherwise a page that is not live
                        // is dismissed before the sign-in flow starts.
                        if (getGoogleSignInAccount() != null)
                            return;

                        if (!isLive())
                            dismiss();
                        MainActivity.startGoogleSignInFlow(getContext());
                    }// onClick()
                });
            }
        }// onBindTitleViewHolder()

        protected void onBindPlaylistViewHolder(final PlaylistViewHolder holder, final int position) {
            // Staged values are read only when the page is not live. A live page shows the
            // database state alone.
            final HashMap<Long, Boolean> playlistVisibilities
                    = (HashMap<Long, Boolean>)
                    (isLive() ? null : getSettings().getSerializable(KEY_PLAYLIST_VISIBILITIES));

            // getItemId moves the cursor to this row, and the column reads that follow depend on
            // that.
            final long id = getItemId(position);
            final int type = getCursor().getInt(colType);
            String displayName = getCursor().getString(colDisplayName);
            // A staged value wins, then the stored playlist_visible (1 means visible). With no
            // stored row, the value is NULL and the fallback expression makes the playlist visible
            // unless its type is TYPE_PREDEFINED_PRO.
            boolean playlistVisible;
            if (playlistVisibilities != null && playlistVisibilities.containsKey(id))
                playlistVisible = playlistVisibilities.get(id);
            else
                playlistVisible = !getCursor().isNull(colPlaylistVisible)
                        ? getCursor().getInt(colPlaylistVisible) == 1
                        : type == VideoProvider.Playlists.TYPE_PREDEFINED
                        || type != VideoProvider.Playlists.TYPE_PREDEFINED_PRO;

            // Predefined playlists take their name and icon from VideoProvider by id rather than
            // from display_name.
            if (type == VideoProvider.Playlists.TYPE_PREDEFINED
                    || type == VideoProvider.Playlists.TYPE_PREDEFINED_PRO) {
                holder.textDisplayName.setText(VideoProvider
                        .getPredefinedPlaylistDisplayName(getContext(), id));
                Drawable icon = Ru.getDrawable(getContext(),
                        VideoProvider.Playlists.MAP_PLAYLIST_IDS_ICON_IDS.get(id));
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                holder.textDisplayName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                holder.textDisplayName.setText(displayName);
                holder.textDisplayName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // The Pro badge appears on type 1 rows only when the account, as cached at the last
            // cursor load, is not Pro.
            holder.textPro.setVisibility(!isProAccount && type == 1
                    ? View.VISIBLE : View.GONE);

            // The old listener is removed before setChecked, so a recycled holder cannot report
            // the new row's state as a change to the row it showed before.
            holder.checkBoxVisibility.setOnCheckedChangeListener(null);
            holder.checkBoxVisibility.setChecked(playlistVisible);
            holder.checkBoxVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final boolean live = isLive();

                    // Account state is read afresh here rather than from isProAccount, so a
                    // purchase made since the last load is honoured. A type 1 row cannot change
                    // state without it, and the purchase flow starts.
                    if (type == 1 && !AppSettings.isProAccount(getContext())) {
                        if (live) {
                            // Revert the change without calling this listener again.
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.toggle();
                            buttonView.setOnCheckedChangeListener(this);
                        } else {
                            // A page that is not live is dismissed instead of being reverted,
                            // which leaves the tick in the box unstaged.
                            dismiss();
                        }
                        MainActivity.startProVersionPurchaseFlow(getContext());

                    } else {
                        // A live page writes one replace insert for the current profile at once.
                        // Notifying the Playlists URI lets the playlist loader see the change.
                        if (live) {
                            Uri uriProfilesPlaylists = SimpleContract.getContentUri(getContext(),
                                    VideoProvider.class,
                                    VideoProvider.ProfilesPlaylists.class)
                                    .buildUpon()
                                    .appendQueryParameter(SimpleContract.PARAM_REPLACE,
                                            SimpleContract.TRUE_AS_STRING)
                                    .build();
                            CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                                    uriProfilesPlaylists.getAuthority())
                                    .addOperations(CPOBuilder.newInsert(uriProfilesPlaylists)
                                            .withValue("playlist_id", id)
                                            .withValue("profile_id",
                                                    AppSettings.getProfileId(getContext()))
                                            .withValue("playlist_visible", isChecked ? 1 : 0)
                                            .build())
                                    .addNotificationUris(SimpleContract.getContentUri(getContext(),
                                            VideoProvider.class, VideoProvider.Playlists.class))
                                    .start();

                        } else {
                            Bundle settings = getSettings();
                            HashMap<Long, Boolean> playlistVisibilities = (HashMap<Long, Boolean>)
                                    settings.getSerializable(KEY_PLAYLIST_VISIBILITIES);
                            // The map is created on the first change and put into the bundle, and
                            // later changes update that same map before saving. Toggling a row
                            // twice leaves an entry that commitSettings still writes.
                            if (playlistVisibilities == null) {
                                playlistVisibilities = new HashMap<>();
                                settings.putSerializable(KEY_PLAYLIST_VISIBILITIES, playlistVisibilities);
                            }
                            playlistVisibilities.put(id, isChecked);
                            saveSettings(settings);
                        }
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row click toggles the box, which runs the check-box listener above, so
                    // clicking the row and clicking the box take the same path.
                    holder.checkBoxVisibility.toggle();
                }
            });
        }// onBindPlaylistViewHolder()
    }// PlaylistAdapter
}
