/*
 * Shows the user's playlists as a row of tabs over a ViewPager with one page per visible playlist,
 * plus a last page for editing the lists. The loader started in onActivityCreated runs a raw SQL
 * query through the content provider, and each result goes to changeCursorPlaylists. That method
 * takes a CRC32 of the visible rows and rebuilds the tabs only when the value changes, then hands
 * the cursor and checksum to PlaylistsAdapter. The adapter keeps the ordered page ids under each
 * checksum, and getItemPosition compares them to decide which existing pages keep their place. The
 * selected playlist id lives in this fragment's arguments: it is saved to AppSettings on pause,
 * replaced by broadcasts and tab taps, and applied to pager and tabs by updateSelectedPage.
 * Confirmation and editing dialogs report back through fad7Messenger, which tells their results
 * apart by task id.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TabLayout;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.activities.MainActivity;
import app.providers.VideoProvider;
import app.services.YouTubeServices;
import app.utils.AppSettings;
import app.utils.InternalBroadcasts;
import app.widgets.PopupMenuWithIcons;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class VideosFragment extends GoogleSignInAccountBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MessengerProvider<Fad7> {

    public static final String GOOGLE_ANALYTICS_LABEL = "Videos";

    private static final String CLASSNAME = VideosFragment.class.getName();

    /**
     * Key for the selected playlist id inside this fragment's own arguments bundle, so the value
     * is kept with the arguments when the fragment is recreated.
     */
    private static final String EXTRA_SELECTED_PLAYLIST_ID = CLASSNAME + ".SELECTED_PLAYLIST_ID";
    /**
     * Key for the playlist id put into the arguments of the delete confirmation; the handler reads
     * it back under the same key.
     */
    private static final String EXTRA_PLAYLIST_ID = CLASSNAME + ".PLAYLIST_ID";

    /**
     * Key stored in each page fragment's arguments: the checksum of the playlist list that was
     * current when that page was made. getItemPosition uses it to find the id list the page was
     * placed by.
     */
    private static final String EXTRA_CURSOR_CRC32 = CLASSNAME + ".CURSOR_CRC32";

    /**
     * Task ids given to the dialogs so the shared handler can tell which one sent a message.
     */
    private static final int TASK_ID_DELETE_PLAYLIST = 0;
    private static final int TASK_ID_MANAGE_PLAYLISTS = 1;

    /**
     * Pseudo playlist id for the trailing edit page; -1 already means that no playlist is
     * selected, so this value stays apart from it.
     */
    private static final long PLAYLIST_MANAGER_FRAGMENT_ID = -2L;

    /**
     * Fixed tag for the edit page, so getItem can find an existing instance with findFragmentByTag
     * after recreation instead of relying on the adapter's position-based default tag.
     */
    private static final String PLAYLIST_MANAGER_FRAGMENT_TAG =
            CLASSNAME + ":" + PlaylistManagerFragment.class + ":47ac7ee3-0762-482d-9b8f-20ac30bbbe1a";

    /**
     * Id of the single loader; onCreateLoader, onLoadFinished and onLoaderReset act only for this
     * id.
     */
    private final int idLoaderPlaylists = 0;
    /**
     * Messenger returned by getMessenger for every Fad7; its handler dispatches first on the task
     * id, then on the message's what.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            super.handleMessage(fad7, taskId, msg);

            switch (taskId) {
                case TASK_ID_DELETE_PLAYLIST: {
                    switch (msg.what) {
                        // Only the positive button message starts the deletion. All other messages
                        // for this task are ignored.
                        case Fad7.MSG_POSITIVE_BUTTON: {
                            // Falls back to -1 when the dialog's arguments hold no id under
                            // EXTRA_PLAYLIST_ID.
                            final long playlistId = fad7.getArguments().getLong(EXTRA_PLAYLIST_ID, -1);
                            YouTubeServices.IntentBuilder.newPlaylistDeleter(getContext(), playlistId)
                                    .start();
                            break;
                        }// case
                    }// switch
                    break;
                }// case

                case TASK_ID_MANAGE_PLAYLISTS: {
                    switch (msg.what) {
                        // Only the positive button message commits the settings.
                        // showPlaylistManagerFragment cancels pending settings before opening the
                        // dialog.
                        case Fad7.MSG_POSITIVE_BUTTON: {
                            PlaylistManagerFragment.commitSettings(getActivity());
                            break;
                        }// case
                    }// switch
                    break;
                }
            }// switch
        }// handleMessage()

    });

    /**
     * Set to true when a tab of type TYPE_YOUTUBE_ACCOUNT is built; reset at the start of a
     * rebuild, but only when the cursor has rows.
     */
    private boolean hasYouTubePlaylists = false;
    private ViewPager pager;

    private PlaylistsAdapter playlistsAdapter;
    private TabLayout tabLayout;
    /**
     * Kept so the same listener can be removed before the tabs are rebuilt and added back
     * afterwards, leaving it registered once.
     */
    private TabLayout.OnTabSelectedListener tabLayoutOnTabSelectedListener;

    /**
     * Cache this value to save some resources. This is the CRC32 of the cursor
     * when {@link #onLoadFinished(Loader, Cursor)} is called.
     */
    private Long playlistCursorCrc32;

    @Override
    protected IntentFilter shouldUseGi3() {
        // Subscribes this fragment to two actions: account changes and newly created playlists;
        // both are handled in onReceiveGi3Broadcast.
        return Gi3.newIntentFilter(
                null,
                InternalBroadcasts.ACTION_GOOGLE_SIGN_IN_ACCOUNT_CHANGED,
                YouTubeServices.BROADCAST_ACTION_PLAYLIST_CREATED);
    }// shouldUseGi3()

    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver,
                                         Context context,
                                         Intent intent,
                                         String broadcastId,
                                         String action,
                                         Uri uri) {
        super.onReceiveGi3Broadcast(receiver, context, intent, broadcastId, action, uri);

        if (InternalBroadcasts.ACTION_GOOGLE_SIGN_IN_ACCOUNT_CHANGED.equals(action)) {
            // A changed account is passed straight to the base class setter.
            setGoogleSignInAccount((GoogleSignInAccount) intent.getParcelableExtra(
                    InternalBroadcasts.EXTRA_GOOGLE_SIGN_IN_ACCOUNT));
        } else if (YouTubeServices.BROADCAST_ACTION_PLAYLIST_CREATED.equals(action)) {
            // The new playlist becomes the selection even when the fragment is not in front, so a
            // later updateSelectedPage, such as the one after the next tab rebuild, moves to it.
            setSelectedPlaylistId(intent.getLongExtra(YouTubeServices.EXTRA_PLAYLIST_ID, -1L));
            // The page is changed right away only while the fragment is added and resumed; posting
            // to the pager runs the change after messages already queued on its thread.
            if (isAdded() && isResumed() && !isDetached() && !isRemoving()) {
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSelectedPage();
                    }// run()
                });
            }
        }
    }// onReceiveGi3Broadcast()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment__videos, container, false);

        // Views are kept in fields because the loader callbacks and listeners use them later.
        tabLayout = Views.findViewById(view, R.id.tab_layout);
        pager = Views.findViewById(view, R.id.pager);

        return view;
    }// onCreateView()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only on first creation is the last viewed playlist read back from settings; on
        // recreation the id already stored in the arguments is kept.
        if (savedInstanceState == null)
            setSelectedPlaylistId(AppSettings.getLastViewedPlaylistId(getContext()));

        // Each new view gets its own adapter bound to the new pager and the child fragment
        // manager.
        playlistsAdapter = new PlaylistsAdapter(getChildFragmentManager(), pager);
        pager.setAdapter(playlistsAdapter);
        // A new view has an empty tab strip and a new pager, so the next load builds the tabs again.
        playlistCursorCrc32 = null;
        // Clearing the listener as well makes changeCursorPlaylists create a new
        // ViewPagerOnTabSelectedListener for the new pager instead of reusing one bound to the old
        // view.
        tabLayoutOnTabSelectedListener = null;

        // Swipes on the pager move the tab highlight, while tab taps move the pager through the
        // listener made in changeCursorPlaylists.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                playlistsAdapter.getItemId(position);
            }// onPageSelected()
        });
    }// onViewCreated()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after the views exist, because the callbacks write into tabLayout and
        // pager; initLoader reuses an existing loader with this id and can deliver its last result
        // right away.
        getLoaderManager().initLoader(idLoaderPlaylists, null, this);
    }// onActivityCreated()

    @Override
    public void onPause() {
        // Saved on every pause; onViewCreated reads it back the next time the fragment is created
        // without saved state.
        AppSettings.setLastViewedPlaylistId(getContext(), getSelectedPlaylistId());
        super.onPause();
    }// onPause()

    @Override
    public boolean onBackPressed() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        // Back first pops pages pushed on the child back stack; only when that stack is empty does
        // the base class handle it.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }// current fragment
        return super.onBackPressed();
    }// onBackPressed()

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any loader id other than idLoaderPlaylists.
        Loader<Cursor> ret = null;

        if (id == idLoaderPlaylists) {
            // The current profile id goes into the join, so playlist_visible comes from this
            // profile's row only.
            final long profileId = AppSettings.getProfileId(getContext());
            final String where;
            // Pro accounts get no extra condition; for others a playlists.type != 1 term is built
            // and appended, with AND, after the join's ON terms.
            if (AppSettings.isProAccount(getContext()))
                where = null;
            else
                where = Strings.join(Strings.joinWith('.',
                        "playlists",
                        "type"), "!=", 1);

            // The LEFT OUTER JOIN keeps playlist rows that have no row for this profile; for them
            // playlist_visible is NULL, which the visibility rule in changeCursorPlaylists
            // handles. Rows are ordered by sort_order, then by display_name ignoring case.
            final String rawSql = Strings.join(
                    "SELECT",
                    "DISTINCT", Strings.joinWith('.',
                            "playlists",
                            "_id"),
                    ',', Strings.joinWith('.',
                            "playlists",
                            "type"),
                    ',', Strings.joinWith('.',
                            "playlists",
                            "display_name"),
                    ',', Strings.joinWith('.',
                            "profiles_playlists",
                            "playlist_visible"),
                    "FROM", "playlists",
                    "LEFT", "OUTER", "JOIN", "profiles_playlists",
                    "ON", Strings.joinWith('.',
                            "playlists",
                            "_id"),
                    '=', Strings.joinWith('.',
                            "profiles_playlists",
                            "playlist_id"),
                    "AND",
                    Strings.joinWith('.',
                            "profiles_playlists",
                            "profile_id"),
                    '=', profileId,
                    TextUtils.isEmpty(where) ? "" : Strings.join("AND", where),
                    "ORDER", "BY", Strings.joinWith('.',
                    "playlists",
                    "sort_order"),
                    ',', Strings.joinWith('.',
                    "playlists",
                    "display_name"),
                    "COLLATE", "NOCASE");
            // The whole statement is passed as the selection, and the URI carries
            // PARAM_USE_RAW_SQL set to TRUE_AS_STRING; projection, arguments and sort order are
            // null because the SQL already holds them.
            ret = new CursorLoader(
                    getContext(),
                    SimpleContract.getContentUri(getContext(), VideoProvider.class, VideoProvider.Playlists.class)
                            .buildUpon()
                            .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                                    SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null,
                    rawSql, null, null);
        }// id

    /* RETURN */

        return ret;
    }// onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == idLoaderPlaylists)
            changeCursorPlaylists(data);
    }// onLoadFinished()

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null lets the adapter drop its cursor; the checksum of a null cursor is 0, so
        // only the edit page id is left.
        if (loader.getId() == idLoaderPlaylists)
            changeCursorPlaylists(null);
    }// onLoaderReset()

    private void changeCursorPlaylists(Cursor cursor) {
        final FragmentActivity context = getActivity();
        // Nothing is touched once the activity is finishing or the fragment is not attached, since
        // tabs, pager and context may be unusable then.
        if (context == null
                || context.isFinishing()
                || !isAdded() || isDetached() || isRemoving())
            return;

    /* PREPARE VARIABLES */

        final long cursorCrc32 = calcCursorPlaylistsCrc32(cursor);
        // Tabs are rebuilt on the first delivery after a new view (checksum reset to null) or when
        // the checksum changes. Example: if the loader delivers the same rows again, the checksums
        // match, the tabs stay, and only the adapter's cursor is swapped below.
        final boolean needsUpdatePager = playlistCursorCrc32 == null
                || playlistCursorCrc32 != cursorCrc32;

        if (needsUpdatePager) {
            playlistCursorCrc32 = cursorCrc32;
            // One tint for every tab icon, from the theme's action bar foreground color, with
            // white as the fallback.
            final int iconColor = Ru.getAttrColor(getContext(),
                    R.attr.actionBarForegroundColor, Color.WHITE);

        /* SETUP TAB LAYOUT */

            if (tabLayoutOnTabSelectedListener != null)
                tabLayout.removeOnTabSelectedListener(tabLayoutOnTabSelectedListener);
            // TabLayout selects the first tab added to an empty strip; with the listener detached
            // above, that and the clearing do not overwrite the stored selection. For a null or
            // empty cursor no tabs are added at all, not even the edit tab.
            tabLayout.removeAllTabs();

            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up once by the names selected in the SQL query.
                final int columnIndex_ID = cursor.getColumnIndex("_id");
                final int columnIndex_TYPE = cursor.getColumnIndex("type");
                final int columnIndex_DISPLAY_NAME = cursor.getColumnIndex("display_name");
                final int columnIndex_PLAYLIST_VISIBLE = cursor.getColumnIndex("playlist_visible");

                hasYouTubePlaylists = false;
                do {
                /* READ DATA FROM ROWS */
                    final int playlistType = cursor.getInt(columnIndex_TYPE);
                    final boolean isPlaylistVisible;
                    // Visibility rule: with no profile row (NULL), a playlist is visible unless
                    // its type is 1; otherwise only a stored 1 means visible. Examples: type 1 and
                    // NULL gives hidden, type 2 and NULL gives visible, any type with 0 gives
                    // hidden. calcCursorPlaylistsCrc32 and PlaylistsAdapter.changeCursor use the
                    // same rule, and all three must match, or the tab positions and the page
                    // positions drift apart.
                    if (cursor.isNull(columnIndex_PLAYLIST_VISIBLE))
                        isPlaylistVisible = playlistType == 0
                                || playlistType != 1;
                    else
                        isPlaylistVisible = cursor.getInt(columnIndex_PLAYLIST_VISIBLE) == 1;

                    if (isPlaylistVisible) {
                    /* PREPARE NEW TAB */
                        final long playlistId = cursor.getLong(columnIndex_ID);
                        final String playlistDisplayName = cursor.getString(columnIndex_DISPLAY_NAME);

                        // If nothing is selected yet, the first visible playlist becomes the
                        // selection.
                        if (getSelectedPlaylistId() == -1L)
                            setSelectedPlaylistId(playlistId);

                        final TabLayout.Tab tab = tabLayout.newTab();
                        tab.setCustomView(R.layout.fragment__videos__tab_view);

                        final ImageView imageViewIcon = Views.findViewById(tab.getCustomView(),
                                R.id.fragment__videos__tab_view__image__icon);
                        final TextView textViewTitle = Views.findViewById(tab.getCustomView(),
                                R.id.fragment__videos__tab_view__text__title);

                        imageViewIcon.setColorFilter(iconColor);
                        switch (playlistType) {
                            case VideoProvider.Playlists.TYPE_PREDEFINED:
                            // Predefined playlists take their title from VideoProvider by id, not
                            // from display_name, and their icon from the map keyed by playlist id.
                            case VideoProvider.Playlists.TYPE_PREDEFINED_PRO: {
                            /* PREDEFINED TAB */
                                textViewTitle.setText(VideoProvider.getPredefinedPlaylistDisplayName(
                                        getContext(), playlistId));
                                imageViewIcon.setImageResource(
                                        VideoProvider.Playlists.MAP_PLAYLIST_IDS_ICON_IDS.get(playlistId));
                                break;
                            }// case

                            case VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT: {
                                textViewTitle.setText(playlistDisplayName);
                                hasYouTubePlaylists = true;
                                imageViewIcon.setImageResource(R.drawable.ic__tab__favorite_youtube__white);
                                break;
                            }// case

                            default: {
                                textViewTitle.setText(playlistDisplayName);
                                imageViewIcon.setImageResource(R.drawable.ic__tab__favorite__white);
                                break;
                            }// case
                        }// switch

                        // Long-click menus are wired before the tab is added;
                        // setupPopupMenuForPlaylists skips any tab whose custom view has no View
                        // parent.
                        setupPopupMenuForPlaylists(tab, playlistId, playlistType, playlistDisplayName);

                        tabLayout.addTab(tab);
                    }// isPlaylistVisible
                } while (cursor.moveToNext());
            /* FOR MANAGER */
                final TabLayout.Tab tab = tabLayout.newTab();
                tab.setCustomView(R.layout.fragment__videos__tab_view);
                final ImageView imageViewIcon = Views.findViewById(tab.getCustomView(),
                        R.id.fragment__videos__tab_view__image__icon);
                final TextView textViewTitle = Views.findViewById(tab.getCustomView(),
                        R.id.fragment__videos__tab_view__text__title);

                imageViewIcon.setColorFilter(iconColor);
                imageViewIcon.setImageResource(R.drawable.ic__tab__edit__white);

                textViewTitle.setText(R.string.text__edit_lists);

                tabLayout.addTab(tab);
            }

            // Created once per view and reused on later rebuilds; the superclass moves the pager
            // to the tapped tab's position.
            if (tabLayoutOnTabSelectedListener == null)
                tabLayoutOnTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(pager) {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        super.onTabSelected(tab);
                        final Context context = getContext();
                        if (context != null)
                            MainActivity.finishSupportActionMode(context);

                        // The tab position is turned into a playlist id through the adapter, which
                        // works only because tab and page positions line up.
                        setSelectedPlaylistId(playlistsAdapter.getItemId(tab.getPosition()));
                    }// onTabSelected()
                };
            tabLayout.addOnTabSelectedListener(tabLayoutOnTabSelectedListener);
        }// needsUpdatePager

    /* UPDATE MAIN ADAPTER */

        playlistsAdapter.changeCursor(cursor, cursorCrc32);

        // The adapter above gets every delivered cursor, even when the tabs are unchanged; the
        // page is reselected only after a rebuild, posted so it runs after the pager has taken in
        // the data change.
        if (needsUpdatePager) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    updateSelectedPage();
                }// run()
            });
        }// needsUpdatePager
    }// changeCursorPlaylists()

    /**
     * Returns a CRC32 over the id, type and trimmed display name of each visible row, in cursor
     * order, so a changed order, name or visibility gives a new value, while a name differing only
     * in outer spaces does not. A null or empty cursor returns 0. The cursor is left after its
     * last row, so callers move it back with moveToFirst.
     */
    private long calcCursorPlaylistsCrc32(Cursor cursor) {
    /* PREPARE VARIABLES */

        boolean result = false;
        final CRC32 crc32 = new CRC32();

    /* .... */

        if (cursor != null && cursor.moveToFirst()) {
            final int columnIndex_ID = cursor.getColumnIndex("_id");
            final int columnIndex_TYPE = cursor.getColumnIndex("type");
            final int columnIndex_DISPLAY_NAME = cursor.getColumnIndex("display_name");
            final int columnIndex_PLAYLIST_VISIBLE = cursor.getColumnIndex("playlist_visible");

            do {
                final int playlistType = cursor.getInt(columnIndex_TYPE);
                final boolean isPlaylistVisible;
                if (cursor.isNull(columnIndex_PLAYLIST_VISIBLE))
                    isPlaylistVisible = playlistType == 0
                            || playlistType != 1;
                else isPlaylistVisible = cursor.getInt(columnIndex_PLAYLIST_VISIBLE) == 1;
            /* .... */
                if (isPlaylistVisible) {
                    final long id = cursor.getLong(columnIndex_ID);
                    // Numbers are fed as their decimal text; getBytes uses the platform default
                    // charset.
                    crc32.update(Long.toString(id).getBytes());
                    crc32.update(Integer.toString(playlistType).getBytes());
                    String s = cursor.getString(columnIndex_DISPLAY_NAME);
                    if (s != null)
                        crc32.update(s.trim().getBytes());
                }// isPlaylistVisible
            } while (cursor.moveToNext());
            result = true;
        }// cursor

    /* RETURN */

        return result ? crc32.getValue() : 0L;
    }// calcCursorPlaylistsCrc32()

    /**
     * Gives a playlist tab a long-click menu with "remove" and "edit lists"; the playlist values
     * are captured for use when an item is picked.
     */
    private void setupPopupMenuForPlaylists(TabLayout.Tab tab,
                                            final long playlistId,
                                            final int playlistType,
                                            final String display_name) {
        final ViewParent parent = tab.getCustomView().getParent();
        // The listener goes on the custom view's parent; if there is no View parent, the tab
        // simply gets no menu.
        if (!(parent instanceof View))
            return;

    /* SETUP POPUP MENU FOR USER PLAYLISTS */

        ((View) parent).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

            /* FINISH SUPPORT ACTION MODE AS SOON AS POSSIBLE */

                MainActivity.finishSupportActionMode(getContext());

            /* POPULATE POPUP MENU */

                final PopupMenuWithIcons popupMenu = new PopupMenuWithIcons(getContext(), v);
                // A new menu is inflated on each long click, so the visibility set below always
                // matches this tab.
                popupMenu.inflate(R.menu.fragment__videos__popup__user_playlists);

                // Predefined playlists of either type cannot be removed, so the remove item is
                // hidden for them.
                popupMenu.getMenu().findItem(R.id.action__remove_playlist)
                        .setVisible(
                                playlistType != VideoProvider.Playlists.TYPE_PREDEFINED &&
                                        playlistType != VideoProvider.Playlists.TYPE_PREDEFINED_PRO);

            /* SHOW POPUP MENU */

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // The playlist id is put into the arguments of the dialog returned by
                            // show, and the handler reads it back.
                            case R.id.action__remove_playlist:
                            /* SHOW CONFIRMATION DIALOG */
                                new Fad7(TASK_ID_DELETE_PLAYLIST, VideosFragment.this)
                                        .setMessage(getString(R.string.pmsg__confirm_removing_playlist_x, display_name))
                                        .setPositiveButton(android.R.string.ok)
                                        .setNegativeButton(android.R.string.cancel)
                                        .show(getFragmentManager())
                                        .getArguments().putLong(EXTRA_PLAYLIST_ID, playlistId);
                                return true;

                            // Opens the editing dialog; its result arrives in fad7Messenger under
                            // TASK_ID_MANAGE_PLAYLISTS.
                            case R.id.action__edit_playlists:
                            /* SHOW EDIT PLAYLISTS FRAGMENT */
                                showPlaylistManagerFragment();
                                return true;
                        }

                    /* RETURN */

                        return false;
                    }
                });

                popupMenu.show();
                // Returning true consumes the long click.
                return true;
            }// onLongClick()
        });
    }// setupPopupMenuForPlaylists()

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // Every Fad7 gets the same messenger; the task id given when the dialog is built decides
        // how its messages are handled.
        return fad7Messenger;
    }// getMessenger()

    /* SETTERS */

    private long getSelectedPlaylistId() {
        // Requires the fragment to have an arguments bundle; -1 means nothing is selected.
        return getArguments().getLong(EXTRA_SELECTED_PLAYLIST_ID, -1);
    }// getSelectedPlaylistId()

    private void setSelectedPlaylistId(long value) {
        getArguments().putLong(EXTRA_SELECTED_PLAYLIST_ID, value);
    }// setSelectedPlaylistId()

    /* SUB-ROUTINES */

    private void updateSelectedPage() {
        final long selectedPlaylistId = getSelectedPlaylistId();
        // With no selection, pager and tabs are left as they are.
        if (selectedPlaylistId == -1)
            return;

        // Looks for the page whose id equals the selection; if the playlist is no longer visible,
        // no page matches and nothing changes.
        for (int i = 0; i < playlistsAdapter.getCount(); ++i)
            if (playlistsAdapter.getItemId(i) == selectedPlaylistId) {
                final int pageIndex = i;
                // Posted again so the change runs after the pager has handled its pending updates;
                // the fragment's state is checked again when it runs.
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || !isResumed() || isDetached() || isRemoving())
                            return;
                        // The jump is not animated. The tab is selected only when the index
                        // exists, because the strip can hold fewer tabs than the pager has pages,
                        // for example after an empty cursor.
                        pager.setCurrentItem(pageIndex, false);
                        if (pageIndex < tabLayout.getTabCount())
                            tabLayout.getTabAt(pageIndex).select();
                        // The edit page is last, so the tab strip is scrolled to its right end,
                        // posted so the scroll comes after the tab selection.
                        if (selectedPlaylistId == PLAYLIST_MANAGER_FRAGMENT_ID) {
                            tabLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    tabLayout.fullScroll(View.FOCUS_RIGHT);
                                }// run()
                            });
                        }// selectedPlaylistId
                    }// run()
                });
                break;
            }// loop
    }// updateSelectedPage()

    private void showPlaylistManagerFragment() {
        // Pending edits are discarded before a new dialog opens; they are committed only when the
        // positive button message reaches fad7Messenger.
        PlaylistManagerFragment.cancelSettings(getActivity());
        new PlaylistManagerFragment()
                .setGoogleSignInAccount(getGoogleSignInAccount())
                .addMessengerProviders(VideosFragment.this)
                .setTaskId(TASK_ID_MANAGE_PLAYLISTS)
                .setPositiveButton(R.string.save)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }// showPlaylistManagerFragment()

    /* INNER CLASSES */

    private class PlaylistsAdapter extends AmateurFragmentStatePagerAdapter {

        /**
         * The pager this adapter feeds; changeCursor writes its current index field by reflection.
         */
        private final ViewPager container;
        /**
         * Ordered page ids, edit page last, keyed by the checksum of the list they were built
         * from. After pruning in changeCursor only the previous and the new key remain, so pages
         * made from the previous list can still be placed.
         */
        private final LongSparseArray<Long[]> mapCursorIdsIds
                = new LongSparseArray<>();
        /**
         * Playlist types in the same order as the current ids, with -1 for the edit page; getItem
         * reads it by position.
         */
        private final List<Integer> types = new ArrayList<>();
        private Cursor cursor;
        /**
         * Null until the first changeCursor, so getCount returns 0 until then.
         */
        private Long cursorCrc32;
        /**
         * Cached so the same edit page instance is returned each time its position is requested.
         */
        private PlaylistManagerFragment playlistManagerFragment;

        public PlaylistsAdapter(FragmentManager fm, ViewPager container) {
            super(fm);
            this.container = container;
        }// constructor

        @Override
        public int getItemPosition(Object object) {
            // Pages created without a stored checksum read 0.
            final long cursorCrc32 = ((Fragment) object)
                    .getArguments()
                    .getLong(EXTRA_CURSOR_CRC32, 0L);
            // Looks up the id list the page was created from, not the current one; if that list
            // was pruned, the page is recreated.
            final Long[] ids = mapCursorIdsIds.get(cursorCrc32);

            if (ids == null || ids.length == 0)
                return POSITION_NONE;

            final long objectId;
            // MyYouTubeFragment pages use ID_PLAYLIST_MY_YOUTUBE, matching the branch in getItem.
            if (object instanceof MyYouTubeFragment)
                objectId = VideoProvider.Playlists.ID_PLAYLIST_MY_YOUTUBE;
            else if (object instanceof PlaylistManagerFragment)
                objectId = PLAYLIST_MANAGER_FRAGMENT_ID;
            else if (object instanceof PlaylistVideosFragment)
                objectId = ((PlaylistVideosFragment) object).getPlaylistId();
            else return POSITION_NONE;

            // Index of the page's id in the list it was created from.
            int newPosition = -1;
            for (int i = 0; i < ids.length; ++i)
                if (objectId == ids[i]) {
                    newPosition = i;
                    break;
                }// check ID

            if (newPosition < 0)
                return POSITION_NONE;

            // When the page was created from the current list, its index there is its position.
            if (cursorCrc32 == this.cursorCrc32)
                return newPosition;

        /* UPDATE NEW POSITION IF FRAGMENT IS PERMANENT */

            int oldPosition = -1;
            // The page's index in the current list, to compare with its index in its own list.
            // Example: a page for id 7 created from [3, 7, -2] has index 1; in the current list
            // [3, 9, 7, -2] it has index 2, so it gets POSITION_NONE and is recreated, while the
            // page for id 3 has index 0 in both and stays.
            final Long[] oldIds = mapCursorIdsIds.get(this.cursorCrc32);

            if (oldIds == null || oldIds.length == 0)
                return POSITION_NONE;

            for (int i = 0; i < oldIds.length; ++i)
                if (objectId == oldIds[i]) {
                    oldPosition = i;
                    break;
                }// check ID

            // Only an unchanged index keeps the existing page; any move makes the pager rebuild
            // it.
            return newPosition == oldPosition ? POSITION_UNCHANGED : POSITION_NONE;
        }// getItemPosition()

        @Override
        public String getFragmentTag(Fragment fragment, int position) {
            // The edit page always uses the fixed tag, so getItem can find it again.
            if (fragment instanceof PlaylistManagerFragment)
                return PLAYLIST_MANAGER_FRAGMENT_TAG;
            return super.getFragmentTag(fragment, position);
        }// getFragmentTag()

        @Override
        public boolean isPermanentFragment(Fragment fragment) {
            // The edit page is reported as permanent to the base adapter; other pages follow the
            // base rule.
            if (fragment instanceof PlaylistManagerFragment)
                return true;
            return super.isPermanentFragment(fragment);
        }// isPermanentFragment()

        @Override
        public Fragment getItem(int position) {
            final Fragment ret;
            // The page type is picked from the id at this position of the current list.
            final long playlistId = getItemId(position);
            if (playlistId == PLAYLIST_MANAGER_FRAGMENT_ID) {
                if (playlistManagerFragment == null) {
                    // The cached instance is used first, then one already in the fragment manager
                    // under the fixed tag, and only then a new one.
                    playlistManagerFragment = (PlaylistManagerFragment)
                            getFragmentManager().findFragmentByTag(PLAYLIST_MANAGER_FRAGMENT_TAG);
                    if (playlistManagerFragment == null)
                        playlistManagerFragment = (PlaylistManagerFragment) new PlaylistManagerFragment()
                                .setLive(true)
                                .setGoogleSignInAccount(getGoogleSignInAccount());
                }// null
                ret = playlistManagerFragment;
            } else if (playlistId == VideoProvider.Playlists.ID_PLAYLIST_MY_YOUTUBE) {
                // The MyYouTube playlist gets its own fragment type; getItemPosition maps it back
                // to ID_PLAYLIST_MY_YOUTUBE.
                ret = new MyYouTubeFragment();
            } else {
                ret = new PlaylistVideosFragment()
                        .setPlaylistId(playlistId)
                        .setPlaylistType(types.get(position))
                        .setPlayPlaylistWhenTappedOnSingleVideo(true);
            }
            // Each page, the reused edit page included, is stamped with the current checksum so
            // getItemPosition can find its list later.
            ret.getArguments().putLong(EXTRA_CURSOR_CRC32, cursorCrc32);
            return ret;
        }// getItem()

        @Override
        public int getCount() {
            // The count includes the edit page, so once any cursor, even a null one, has been set,
            // there is at least one page.
            return cursorCrc32 == null ? 0 : mapCursorIdsIds.get(cursorCrc32).length;
        }// getCount()

        public long getItemId(int position) {
            // Reads from the current list; the position must be below getCount.
            return mapCursorIdsIds.get(cursorCrc32)[position];
        }// getItemId()

        /**
         * Takes a new cursor and its checksum. A previous, different cursor is closed. For an
         * unchanged checksum only the cursor is swapped. Otherwise the id lists are pruned, the
         * current ids and types are rebuilt with the same visibility rule as the tabs, the edit
         * page is appended, and the pager is notified.
         */
        public synchronized void changeCursor(Cursor cursor, long cursorCrc32) {
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;

        /* CHECK IF NEED UPDATE ID LIST WHEN CURSOR MOVE */

            if (this.cursorCrc32 != null && this.cursorCrc32 == cursorCrc32)
                return;

        /* UPDATE mapCursorIdsIds */

            for (int i = mapCursorIdsIds.size() - 1; i >= 0; --i) {
                // Keeps only the previous and the new key. Example: keys {A, B}, previous B, new
                // C: A is removed, B stays for pages created from it, and C is added below.
                final long key = mapCursorIdsIds.keyAt(i);
                if ((this.cursorCrc32 == null || key != this.cursorCrc32)
                        && cursorCrc32 != key)
                    mapCursorIdsIds.removeAt(i);
            }// loop
            this.cursorCrc32 = cursorCrc32;

            final List<Long> ids = new ArrayList<>();

            // Types are rebuilt in step with ids so types.get(position) matches
            // getItemId(position).
            types.clear();
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex_ID = cursor.getColumnIndex("_id");
                final int columnIndex_TYPE = cursor.getColumnIndex("type");
                final int columnIndex_PLAYLIST_VISIBLE = cursor.getColumnIndex("playlist_visible");

                do {
                /* READ DATA FROM ROWS */
                    final int playlistType = cursor.getInt(columnIndex_TYPE);
                    final boolean isPlaylistVisible;
                    if (cursor.isNull(columnIndex_PLAYLIST_VISIBLE))
                        isPlaylistVisible = playlistType == 0
                                || playlistType != 1;
                    else
                        isPlaylistVisible = cursor.getInt(columnIndex_PLAYLIST_VISIBLE) == 1;

                    if (isPlaylistVisible) {
                    /* PREPARE NEW PAGE */
                        final long playlistId = cursor.getLong(columnIndex_ID);
                        ids.add(playlistId);
                        types.add(playlistType);
                    }// isPlaylistVisible
                } while (cursor.moveToNext());
            }// moveToFirst()

        /* FOR PLAYLIST MANAGE */
            ids.add(PLAYLIST_MANAGER_FRAGMENT_ID);
            // A placeholder type keeps types as long as ids; getItem never reads it, because that
            // position gives the edit page.
            types.add(-1);

        /* UPDATE TO mapCursorIdsIds */

            mapCursorIdsIds.put(this.cursorCrc32, ids.toArray(new Long[ids.size()]));
            try {
                // When the edit page is the selection but the pager shows another page, the
                // pager's current index is set to the last position before notifyDataSetChanged,
                // so the edit page stays in front while pages are repositioned.
                if (getSelectedPlaylistId() == PLAYLIST_MANAGER_FRAGMENT_ID
                        && container.getCurrentItem() != getCount() - 1) {
                /* HACK TO UPDATE POSITION BETWEEN notifyDataSetChanged() AND INSTANTIATE IS
                   CALLED. */
                    try {
                        // getDeclaredField looks only at the exact runtime class; if the pager is
                        // a subclass, it throws, and the error is logged without changing the
                        // index.
                        final Field fieldMCurItem = container.getClass().getDeclaredField("mCurItem");
                        if (fieldMCurItem != null) {
                            fieldMCurItem.setAccessible(true);
                            // The value is written only when the field is an int.
                            if (fieldMCurItem.getType() == int.class)
                                fieldMCurItem.setInt(container, getCount() - 1);
                        }// fieldMCurItem
                    } catch (Throwable t) {
                        Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
                    }
                }
                // Makes the pager call getItemPosition for each existing page and getItem for new
                // positions.
                notifyDataSetChanged();
            } catch (Throwable t) {
                Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
            }
        }// changeCursor()

    }// PlaylistsAdapter

}
