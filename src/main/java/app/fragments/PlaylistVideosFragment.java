/*
 * Lists the videos of one playlist or channel in a grid. The rows come from a content provider
 * through a raw SQL join run by a CursorLoader, and the grid supports paging, thumbnails,
 * selection and playlist editing. The arguments bundle holds the shared state: playlist id,
 * playlist type, tap behaviour and the current row limit. The query, sync and adapter code all
 * read that state. onActivityCreated binds the sync service, may start a sync and starts the
 * loader, and onLoadFinished hands each cursor to VideoAdapter. Dialog button results return
 * through one Messenger and are routed by task id. Service state events drive the pull-to-refresh
 * spinner.
 */
package app.fragments;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.activities.YouTubeVideoPlayerActivity;
import app.providers.VideoProvider;
import app.services.YouTubeServices;
import app.utils.AppSettings;
import app.utils.BitmapCache;
import app.utils.InternalBroadcasts;
import app.utils.Vibrator;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.fragments.InputDialog;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Ids;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;
import bratania.android.wake_lock_service.ToastsService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Shows a list of the videos from a playlist.
 * <p/>
 * Subclass can use {@link #setPlaylistId(long)} to specify which playlist to load videos.
 */
public class PlaylistVideosFragment extends RecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   ServiceConnection,
                   MessengerProvider<Fad7> {

    /**
     * Sort clause on the videos table's published_time column, descending. It is used by the
     * loader, by play-all and by the playlist player started from a single tap.
     */
    public static final String DEFAULT_SORT_ORDER = Strings.join(Strings.joinWith('.',
                                                                                  "videos",
                                                                                  "published_time"),
                                                                 "DESC");

    /**
     * Prefixing argument keys with the class name keeps them apart from keys that other classes
     * put in the same bundle.
     */
    private static final String CLASSNAME = PlaylistVideosFragment.class.getName();

    public static final String EXTRA_PLAYLIST_ID = CLASSNAME + ".PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_TYPE = CLASSNAME + ".PLAYLIST_TYPE";

    /**
     * Clicking on a video will start {@link YouTubeVideoPlayerActivity} with only the video ID. However, if you set
     * this to {@code true}, the playlist will be passed to {@link YouTubeVideoPlayerActivity} so user can choose to
     * play all if they want.
     */
    public static final String EXTRA_PLAY_PLAYLIST_WHEN_TAPPED_ON_SINGLE_VIDEO =
            CLASSNAME + ".PLAY_PLAYLIST_WHEN_TAPPED_ON_SINGLE_VIDEO";

    /**
     * Carries the tapped video's YouTube id inside the new-playlist dialog's own arguments, so the
     * TASK_ID_NEW_PLAYLIST branch can read it back when the save button comes in.
     */
    private static final String EXTRA_VIDEO_YOUTUBE_ID = CLASSNAME + ".VIDEO_YOUTUBE_ID";

    /**
     * Query limit. The default is {@link #QUERY_LIMIT}, and the maximum is four times of it.
     */
    private static final String EXTRA_QUERY_LIMIT = CLASSNAME + ".QUERY_LIMIT";

    /**
     * Task ids are given to each dialog and come back with its button message, so fad7Messenger
     * can tell which dialog answered.
     */
    private static final int TASK_ID_ADD_VIDEO_TO_PLAYLISTS = 0;
    private static final int TASK_ID_NEW_PLAYLIST = 1;
    private static final int TASK_ID_REMOVE_SELECTED_VIDEOS_FROM_PLAYLIST = 2;

    /**
     * Initial row limit and the step added per page. The limit is capped at four steps, i.e. 200
     * rows.
     */
    private static final int QUERY_LIMIT = 50;

    /**
     * Loader id for the video cursor. Every loader callback compares against it and ignores other
     * ids.
     */
    private final int idLoaderVideos = Ids.newUid();

    /**
     * Created in onViewCreated and fed by the loader callbacks. Its selection state also decides
     * whether the remove dialog has anything to act on.
     */
    private VideoAdapter videoAdapter;

    /**
     * May stay null when the layout has no view with the swipe_refresh id; the code that touches
     * it mostly checks for that first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Binder proxy to the sync service. It is null until onServiceConnected runs and again after
     * onServiceDisconnected.
     */
    private IWakeLockService youTubeServices;

    /**
     * Receives button results from every dialog this fragment opens, since getMessenger returns
     * this one instance. The switch routes on the task id each dialog was given.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad, int taskId, Message msg) {
            super.handleMessage(fad, taskId, msg);

            switch (taskId) {
                case TASK_ID_ADD_VIDEO_TO_PLAYLISTS: {
                    // This task id is only set on the PlaylistItemCreatorFragment opened by a
                    // row's add-to-playlist button, which makes the cast hold.
                    final PlaylistItemCreatorFragment playlistItemCreator = (PlaylistItemCreatorFragment) fad;
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            // The positive button writes the playlist choices made in the dialog
                            // for this video.
                            PlaylistItemCreatorFragment.commitChanges(getActivity(),
                                                                      playlistItemCreator.getVideoYouTubeId());
                            break;

                        // The negative button of the add-to-playlist dialog opens a second dialog
                        // asking for a new playlist name. It does not simply cancel.
                        case Fad7.MSG_NEGATIVE_BUTTON:
                            final InputDialog dialogNewPlaylistName = new InputDialog();
                            // The video id is copied into the new dialog's arguments because the
                            // first dialog's state is not reachable when the name comes back.
                            dialogNewPlaylistName.getArguments().putString(EXTRA_VIDEO_YOUTUBE_ID,
                                                                           playlistItemCreator.getVideoYouTubeId());
                            // The privacy checkbox is shown, pre-checked, only for YouTube account
                            // playlists.
                            if (getPlaylistType() == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT)
                                dialogNewPlaylistName.setCheckboxChecked(true).setCheckboxTitle(R.string.text__private);
                            // The name dialog reports back through this fragment under
                            // TASK_ID_NEW_PLAYLIST, which leads to the next case of this switch.
                            dialogNewPlaylistName.setHint(R.string.hint__playlist_name)
                                                 .setMaxLines(1)
                                                 .setTitle(R.string.text__add_new_playlist)
                                                 .addMessengerProviders(PlaylistVideosFragment.this)
                                                 .setTaskId(TASK_ID_NEW_PLAYLIST)
                                                 .setPositiveButton(R.string.save)
                                                 .setNegativeButton(android.R.string.cancel)
                                                 .show(getFragmentManager());
                            break;
                    }
                    break;
                }

                case TASK_ID_NEW_PLAYLIST: {
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE_BUTTON:
                            // Value index 0 is the text typed into the single input field.
                            CharSequence playlistName = fad.getCharSequenceValue(0);
                            // An empty or null name does nothing; no playlist is created and no
                            // message is shown.
                            if (!TextUtils.isEmpty(playlistName)) {
                                final String videoYouTubeId = fad.getArguments().getString(EXTRA_VIDEO_YOUTUBE_ID);
                                // With a signed-in Google account the playlist is created on
                                // YouTube through the service, with the checkbox as the privacy
                                // flag. Without one, a local user-defined playlist row is inserted
                                // instead.
                                final GoogleSignInAccount googleSignInAccount = getGoogleSignInAccount();
                                if (googleSignInAccount != null) {
                                    final InputDialog inputDialog = (InputDialog) fad;
                                    //noinspection ConstantConditions,ConstantConditions
                                    YouTubeServices.IntentBuilder
                                            .newPlaylistCreator(getContext(),
                                                                googleSignInAccount.getEmail(),
                                                                playlistName)
                                            .setPlaylistIsPrivate(inputDialog.isCheckboxChecked())
                                            .setVideoYouTubeId(videoYouTubeId)
                                            .start();
                                }
                                else {
                                    // Only type and display_name are supplied; the provider
                                    // assigns the row id.
                                    final ContentValues values = new ContentValues();
                                    values.put("type", VideoProvider.Playlists.TYPE_USER_DEFINED);
                                    values.put("display_name", playlistName.toString());
                                    //noinspection ConstantConditions
                                    final Uri newPlaylistUri = getContext().getContentResolver()
                                                                           .insert(SimpleContract.getContentUri(getContext(),
                                                                                                                VideoProvider.class,
                                                                                                                VideoProvider.Playlists.class),
                                                                                   values);
                                    // The returned URI ends in the new row id. For a URI ending in
                                    // 12, parseId yields 12, and the service is asked to add the
                                    // video to playlist 12.
                                    if (newPlaylistUri != null) {
                                        YouTubeServices.IntentBuilder
                                                .newPlaylistItemCreator(getContext(),
                                                                        ContentUris.parseId(newPlaylistUri),
                                                                        videoYouTubeId)
                                                .start();
                                    }
                                    else {
                                        // A null insert result means no playlist exists to add the
                                        // video to, so only an error toast is shown.
                                        ToastsService.startToShowShortToast(getContext(),
                                                                            R.string.text__unknown_error_try_again);
                                    }
                                }
                            }
                            break;
                    }
                    break;
                }

                case TASK_ID_REMOVE_SELECTED_VIDEOS_FROM_PLAYLIST: {
                    switch (msg.what) {
                        // The selection must be read before finishActionMode. Finishing runs
                        // onDestroyActionMode, which sets the selected-id set back to null.
                        case Fad7.MSG_POSITIVE_BUTTON:
                            //noinspection ConstantConditions,ConstantConditions
                            YouTubeServices.IntentBuilder.newPlaylistItemsRemover(getContext(),
                                                                                  getPlaylistId(),
                                                                                  videoAdapter
                                                                                          .getSelectedYouTubeVideoIds())
                                                         .start();
                            videoAdapter.finishActionMode();
                            break;

                        // Cancelling the confirmation also leaves selection mode, dropping the
                        // current selection.
                        case Fad7.MSG_NEGATIVE_BUTTON:
                            videoAdapter.finishActionMode();
                            break;
                    }
                    break;
                }
            }
        }
    });

    /**
     * Registered with the service in onServiceConnected and unregistered in onDestroy. Each
     * callback goes through updateSwipeRefreshLayout, which posts the view work onto the spinner's
     * own thread.
     */
    private final IWakeLockServiceEventListener youTubeServicesEventListener =
            new IWakeLockServiceEventListener.Stub() {
                @Override
                public void onStateChanged(int version) throws RemoteException {
                    // Any state change of the service re-reads the sync flag, as the playlist and
                    // channel synchronizer state messages do.
                    updateSwipeRefreshLayout();
                }

                @Override
                public void onMessage(Message msg) throws RemoteException {
                    // Other service messages are ignored here.
                    switch (msg.what) {
                        case YouTubeServices.MSG_PLAYLIST_VIDEOS_SYNCHRONIZER_STATE_CHANGED:
                        case YouTubeServices.MSG_SUBSCRIBED_CHANNEL_SYNCHRONIZER_STATE_CHANGED: {
                            updateSwipeRefreshLayout();
                            break;
                        }
                    }
                }
            };

    /**
     * One listener serves both the play-all and shuffle-all views and dispatches on the view id.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cmd_view__play_all: {
                    // The player gets the provider URI and the same raw SQL the list uses. It
                    // therefore plays what the list shows, up to the current row limit.
                    YouTubeVideoPlayerActivity.IntentBuilder
                            .newPlaylistPlayer(getContext(),
                                               getUriForRawQuery(),
                                               buildRawQuery(DEFAULT_SORT_ORDER))
                            .start();
                    break;
                }

                case R.id.cmd_view__shuffle_all: {
                    // Ordering by RANDOM() with the LIMIT still applied makes SQLite return up to
                    // the limit of rows picked in random order from the whole joined set.
                    YouTubeVideoPlayerActivity.IntentBuilder
                            .newPlaylistPlayer(getContext(),
                                               getUriForRawQuery(),
                                               buildRawQuery("RANDOM()"))
                            .start();
                    break;
                }
            }
        }
    };

    /**
     * Sets playlist ID, {@link #EXTRA_PLAYLIST_ID}.
     */
    public <T extends PlaylistVideosFragment> T setPlaylistId(long playlistId) {
        // Setters write into the arguments bundle and return this, cast to the caller's subclass
        // type, so calls can be chained.
        getArguments().putLong(EXTRA_PLAYLIST_ID, playlistId);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Gets value of {@link #EXTRA_PLAYLIST_ID}.
     */
    public long getPlaylistId() {
        // Returns -1 when no id was stored. That value then reaches the SQL, the sync requests and
        // the sync-state keys unchanged.
        return getArguments().getLong(EXTRA_PLAYLIST_ID, -1);
    }

    /**
     * Sets playlist type, {@link #EXTRA_PLAYLIST_TYPE}.
     */
    public <T extends PlaylistVideosFragment> T setPlaylistType(int playlistType) {
        getArguments().putInt(EXTRA_PLAYLIST_TYPE, playlistType);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Gets value of {@link #EXTRA_PLAYLIST_TYPE}.
     */
    public int getPlaylistType() {
        // Returns -1 when unset. This value is neither of the two types that allow selection mode
        // or the privacy checkbox.
        return getArguments().getInt(EXTRA_PLAYLIST_TYPE, -1);
    }

    /**
     * Sets value of {@link #EXTRA_PLAY_PLAYLIST_WHEN_TAPPED_ON_SINGLE_VIDEO}.
     */
    public <T extends PlaylistVideosFragment> T setPlayPlaylistWhenTappedOnSingleVideo(boolean flag) {
        getArguments().putBoolean(EXTRA_PLAY_PLAYLIST_WHEN_TAPPED_ON_SINGLE_VIDEO, flag);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Gets value of {@link #EXTRA_PLAY_PLAYLIST_WHEN_TAPPED_ON_SINGLE_VIDEO}.
     */
    public boolean shouldPlayPlaylistWhenTappedOnSingleVideo() {
        // Defaults to false, so a tap plays just that one video.
        return getArguments().getBoolean(EXTRA_PLAY_PLAYLIST_WHEN_TAPPED_ON_SINGLE_VIDEO, false);
    }

    /**
     * Gets query limit.
     */
    protected int getQueryLimit() {
        // No default is passed, so a missing key would read as 0. onCreate stores QUERY_LIMIT
        // first to avoid that.
        return getArguments().getInt(EXTRA_QUERY_LIMIT);
    }

    /**
     * Tries to increase {@link #getQueryLimit()} if a threshold is not exceeded.
     *
     * @return {@code true} if the query limit is increased successfully, or {@code false} otherwise
     */
    protected boolean increaseQueryLimitIfPossible() {
        // The limit grows by one step: 50 to 100, 150, then 200. From 200 the sum would be 250,
        // which is over the cap, so it returns false and nothing changes.
        final int newQueryLimit = getQueryLimit() + QUERY_LIMIT;
        if (newQueryLimit <= QUERY_LIMIT * 4) {
            // The grown limit is kept in the arguments so it survives fragment re-creation along
            // with the bundle.
            getArguments().putInt(EXTRA_QUERY_LIMIT, newQueryLimit);
            // Restarting the loader re-runs buildRawQuery, which picks up the new LIMIT.
            getLoaderManager().restartLoader(idLoaderVideos, null, this);
            return true;
        }
        return false;
    }

    /**
     * Decides which sync request and which sync-state key are used. The raw query in this class
     * joins playlist_videos whatever this returns.
     */
    protected Class<? extends BaseEmptyTable> getPlaylistVideosTableClass() {
        return VideoProvider.PlaylistVideos.class;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__playlist_videos__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing limit is kept, so a limit raised by paging is not reset when the fragment is
        // re-created.
        if (!getArguments().containsKey(EXTRA_QUERY_LIMIT))
            getArguments().putInt(EXTRA_QUERY_LIMIT, QUERY_LIMIT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The swipe view is optional; everything that touches it here is guarded by the null check
        // below.
        swipeRefreshLayout = Views.findViewById(view, R.id.swipe_refresh);
        setEmptyText(R.string.text__no_videos_pull_down_to_refresh);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(shouldAllowSwipeToRefresh());
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is turned off first because checkToSyncVideos returns early
                    // while it is refreshing. Its later state comes from the service through
                    // updateSwipeRefreshLayout.
                    swipeRefreshLayout.setRefreshing(false);
                    // A forced sync of the first page, with the last-update age ignored.
                    checkToSyncVideos(true, false);
                }
            });
        }

        // Either command view may be absent from a subclass layout, so each lookup is
        // null-checked.
        for (int id : new int[]{R.id.cmd_view__play_all,
                                R.id.cmd_view__shuffle_all}) {
            final View v = view.findViewById(id);
            if (v != null)
                v.setOnClickListener(commandViewsOnClickListener);
        }

        // Stable ids come from the videos._id column read in getItemId.
        videoAdapter = new VideoAdapter(getContext());
        videoAdapter.setHasStableIds(true);
        setAdapter(videoAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //noinspection ConstantConditions,ConstantConditions
        getContext().bindService(new Intent(getContext(), YouTubeServices.class), this, Context.BIND_AUTO_CREATE);

        // Not forced: a sync starts only if the playlist or channel data is older than the minimum
        // update period.
        checkToSyncVideos(false, false);

        final LoaderManager loaderManager = getLoaderManager();
        // An existing loader, e.g. after a configuration change, is reused; a new one is only
        // created when none exists for this id.
        if (loaderManager.<Cursor>getLoader(idLoaderVideos) == null)
            loaderManager.initLoader(idLoaderVideos, null, this);
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinding and unregistering share one try block, so a failure in either is logged
            // and does not stop the rest of onDestroy.
            getContext().unbindService(this);
            // The service outlives this fragment, so it must not keep the listener.
            if (youTubeServices != null)
                youTubeServices.unregisterEventListener(youTubeServicesEventListener);
        }
        catch (Throwable e) {
            Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
        }

        // Cancels pending thumbnail decodes and empties the bitmap cache before the fragment goes
        // away.
        videoAdapter.cleanUpCache();

        super.onDestroy();
    }

    /**
     * forceReload bypasses the age check; goToNextPage asks the synchronizer for the next page of
     * results. Nothing is requested while the spinner shows a refresh in progress.
     */
    private void checkToSyncVideos(boolean forceReload, boolean goToNextPage) {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
            return;

        final Class<? extends BaseEmptyTable> tableClass = getPlaylistVideosTableClass();
        if (tableClass == VideoProvider.PlaylistVideos.class) {
            // A sync starts when forced, or when at least MIN_UPDATE_PERIOD (30 minutes) has
            // passed since the last update of this playlist or channel. Other table classes never
            // sync here.
            if (forceReload || System.currentTimeMillis() - AppSettings.getLastPlaylistVideosUpdated(getContext(),
                                                                                                     getPlaylistId())
                    >= AppSettings.MIN_UPDATE_PERIOD) {
                //noinspection ConstantConditions,ConstantConditions
                YouTubeServices.IntentBuilder.newPlaylistVideosSynchronizer(getContext(), getPlaylistId())
                                             .setLoadNextPage(goToNextPage)
                                             .start();
            }
        }
        else if (tableClass == VideoProvider.ChannelVideos.class) {
            // Same age rule as above, but using the subscribed channel's last-update time, with
            // the playlist id argument passed as the key.
            if (forceReload || System.currentTimeMillis() - AppSettings.getLastSubscribedChannelUpdated(getContext(),
                                                                                                        getPlaylistId())
                    >= AppSettings.MIN_UPDATE_PERIOD) {
                //noinspection ConstantConditions,ConstantConditions
                YouTubeServices.IntentBuilder.newChannelVideosSynchronizer(getContext(), getPlaylistId())
                                             .setLoadNextPage(goToNextPage)
                                             .start();
            }
        }
    }

    @Override
    protected String buildRawQuery(String sortOrder) {
        // Builds a SELECT of five columns from videos, inner-joined to playlist_videos on the
        // YouTube id and restricted to the current playlist id. It is then ordered by sortOrder
        // and capped with LIMIT. For playlist 7 and limit 50 the pieces are the column list, the
        // join on videos.youtube_id and playlist_videos.video_youtube_id, playlist_id 7, the sort
        // clause, then LIMIT 50.
        return Strings.join("SELECT",
                            Strings.joinWith(',',
                                             Strings.joinWith('.', "videos", "_id"),
                                             "display_name",
                                             "description",
                                             "thumbnail_file",
                                             "youtube_id"),
                            "FROM",
                            "videos",
                            "INNER",
                            "JOIN",
                            "playlist_videos",
                            "ON",
                            Strings.joinWith('.', "videos", "youtube_id"),
                            '=',
                            Strings.joinWith('.', "playlist_videos", "video_youtube_id"),
                            "AND",
                            Strings.joinWith('.', "playlist_videos", "playlist_id"),
                            '=',
                            getPlaylistId(),
                            "ORDER",
                            "BY",
                            sortOrder,
                            "LIMIT",
                            getQueryLimit()
        );
    }

    /**
     * The raw-SQL query parameter marks the request so the provider takes the selection argument
     * as a full SQL statement. That is why the loader passes buildRawQuery in the selection slot.
     */
    protected Uri getUriForRawQuery() {
        //noinspection ConstantConditions,ConstantConditions
        return SimpleContract.getContentUri(getContext(), VideoProvider.class, VideoProvider.PlaylistVideos.class)
                             .buildUpon()
                             .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                                                   SimpleContract.TRUE_AS_STRING)
                             .build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the video loader id is handled; any other id gets null.
        if (id == idLoaderVideos)
            return new CursorLoader(getContext(),
                                    getUriForRawQuery(),
                                    null,
                                    buildRawQuery(DEFAULT_SORT_ORDER),
                                    null,
                                    null);

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter reads its column indexes from each new cursor in changeCursor.
        if (loader.getId() == idLoaderVideos)
            videoAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null empties the list when the loader's data is released.
        if (loader.getId() == idLoaderVideos)
            videoAdapter.changeCursor(null);
    }

    @Override
    public Messenger getMessenger(Fad7 fad) {
        // All dialogs share this one messenger; the task id in each message tells them apart.
        return fad7Messenger;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL proxy so the sync state can be queried and listeners
        // registered.
        youTubeServices = IWakeLockService.Stub.asInterface(service);
        try {
            // If registration fails, the error is only logged and the spinner gets no updates from
            // service events.
            youTubeServices.registerEventListener(youTubeServicesEventListener);
        }
        catch (RemoteException e) {
            Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; the spinner keeps whatever state it last had.
        youTubeServices = null;
    }

    @Override
    protected IntentFilter shouldUseGi3() {
        // Subscribes this fragment to the internal trim-memory broadcast so the thumbnail cache
        // can be freed on demand.
        return Gi3.newIntentFilter(null, InternalBroadcasts.ACTION_TRIM_MEMORY);
    }

    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver,
                                         Context context,
                                         Intent intent,
                                         String category,
                                         String action,
                                         Uri data) {
        super.onReceiveGi3Broadcast(receiver, context, intent, category, action, data);

        // On memory pressure, pending decodes are cancelled and cached thumbnails evicted. Evicted
        // thumbnails are decoded again when their rows are bound.
        if (InternalBroadcasts.ACTION_TRIM_MEMORY.equals(action)) {
            if (videoAdapter != null)
                videoAdapter.cleanUpCache();
        }
    }

    /**
     * Updates state of {@link #swipeRefreshLayout} from the synchronizing state in the services. This is called when
     * some particular messages are received in {@link #youTubeServicesEventListener}.
     */
    private void updateSwipeRefreshLayout() {
        // Posting to the view moves the work onto its thread, since service callbacks can arrive
        // on another thread.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // The sync-state key is the synchronizer name plus the id, joined by a dot. For
                // playlist 7 that is PLAYLIST_VIDEOS_SYNCHRONIZER.7, and for channels the
                // SUBSCRIBED_CHANNELS_SYNCHRONIZER prefix is used instead. Other table classes
                // leave the spinner untouched.
                final Class<? extends BaseEmptyTable> tableClass = getPlaylistVideosTableClass();
                final boolean isSyncingPlaylistVideos;
                try {
                    if (tableClass == VideoProvider.PlaylistVideos.class)
                        isSyncingPlaylistVideos = youTubeServices.getBooleanValue(Strings.joinWith('.',
                                                                                                   "PLAYLIST_VIDEOS_SYNCHRONIZER",
                                                                                                   getPlaylistId()));
                    else if (tableClass == VideoProvider.ChannelVideos.class)
                        isSyncingPlaylistVideos = youTubeServices.getBooleanValue(Strings.joinWith('.',
                                                                                                   "SUBSCRIBED_CHANNELS_SYNCHRONIZER",
                                                                                                   getPlaylistId()));
                    else
                        return;
                    // The spinner mirrors the service flag, showing only while the synchronizer
                    // for this id is running.
                    swipeRefreshLayout.setRefreshing(isSyncingPlaylistVideos);
                }
                catch (Throwable e) {
                    // Any failure while querying the service is logged and leaves the spinner as
                    // it was.
                    Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Override this to allow the {@link app.fragments.PlaylistVideosFragment.VideoAdapter} to show its action mode.
     *
     * @return {@code true} to allow showing action mode for {@link app.fragments.PlaylistVideosFragment.VideoAdapter},
     * or {@code false} otherwise
     */
    protected boolean shouldAllowActionModeForVideoAdapter() {
        final int playlistType = getPlaylistType();
        // Only user-defined and YouTube account playlists allow selecting and removing videos.
        return playlistType == VideoProvider.Playlists.TYPE_USER_DEFINED
                || playlistType == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT;
    }

    @Override
    protected int getLayoutResourceId() {
        // Subclasses can override this to use a different fragment layout.
        return R.layout.fragment__playlist_videos;
    }

    protected int getVideoAdapterItemLayout() {
        // Subclasses can supply another row layout; ViewHolder copes with a missing progress bar
        // lookup or add-to-playlist button.
        return R.layout.fragment__playlist_videos__list_item;
    }

    protected boolean shouldAllowSwipeToRefresh() {
        // Read once in onViewCreated to enable or disable the swipe gesture.
        return true;
    }

    /**
     * Decodes one thumbnail file from the path given as the first parameter, off the main thread.
     * The adapter subclasses it per row to handle the result.
     */
    private class BitmapDecoder extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                // Any decode error, including running out of memory, is logged and yields no
                // bitmap.
                bitmap = BitmapFactory.decodeFile(params[0]);
            }
            catch (Throwable e) {
                Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
                return null;
            }

            // A cancelled task's onPostExecute never runs, so a bitmap decoded after cancellation
            // would go unused; it is recycled here instead.
            if (isCancelled()) {
                if (bitmap != null)
                    bitmap.recycle();
                return null;
            }

            return bitmap;
        }
    }

    /**
     * Adapter for the videos, which decodes and caches their thumbnails, and supports an action mode for selecting
     * videos.
     */
    protected class VideoAdapter extends BaseCursorAdapter<VideoAdapter.ViewHolder> {

        /**
         * Tints the add-to-playlist button background with the theme's accent colour, falling back
         * to black when the attribute is missing.
         */
        private final ColorFilter buttonAddToPlaylistFilterColor;

        /**
         * Thumbnails are cached by the video row id, the same key as the stable item id.
         */
        private final BitmapCache<Long> bitmapCache;

        /**
         * Decoders still running, keyed by video row id. A row whose id is present is not given a
         * second decoder.
         */
        private final LongSparseArray<BitmapDecoder> bitmapDecoders = new LongSparseArray<>();

        /**
         * Column indexes are looked up once per cursor in changeCursor rather than on every bind.
         */
        private int colId;
        private int colDisplayName;
        private int colDescription;
        private int colThumbnailFile;
        private int colYouTubeId;

        /**
         * Non-null only while selection mode is showing; onDestroyActionMode clears it.
         */
        private ActionMode actionMode;
        /**
         * Non-null exactly while selection mode is on. Binding, tapping and the remove action all
         * use its nullness to tell whether selection mode is active.
         */
        private Set<String> selectedYouTubeVideoIds;

        public VideoAdapter(Context context) {
            super(context);
            buttonAddToPlaylistFilterColor =
                    new PorterDuffColorFilter(Ru.getAttrColor(context, R.attr.colorAccent, Color.BLACK),
                                              PorterDuff.Mode.SRC_IN);

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The cache budget is a tenth of the app's memory class in bytes. A memory class of 64
            // gives 1024 × 1024 × 64 / 10 = 6,710,886.
            bitmapCache = new BitmapCache<>(1024 * 1024 * activityManager.getMemoryClass() / 10);
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // Indexes are only refreshed for a cursor with rows; with a null or empty cursor
            // nothing is bound, so the old values are never read.
            if (cursor != null && cursor.getCount() > 0) {
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colDescription = cursor.getColumnIndex("description");
                colThumbnailFile = cursor.getColumnIndex("thumbnail_file");
                colYouTubeId = cursor.getColumnIndex("youtube_id");
            }
            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to the position and reads videos._id, giving RecyclerView a
            // stable id per video.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                                                .inflate(getVideoAdapterItemLayout(), parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The cursor is shared by all positions, so it must be moved before the reads below.
            getCursor().moveToPosition(position);

            final long id = getCursor().getLong(colId);
            final String videoTitle = getCursor().getString(colDisplayName);
            final String description = getCursor().getString(colDescription);
            final String thumbnailFile = getCursor().getString(colThumbnailFile);
            final String videoYouTubeId = getCursor().getString(colYouTubeId);

            holder.textTitle.setText(videoTitle);
            holder.textDescription.setText(description);

            // A cache hit shows the thumbnail at once and hides the progress bar.
            final Bitmap cachedBitmap = bitmapCache.get(id);
            if (cachedBitmap != null) {
                holder.progressBar.setVisibility(View.GONE);
                holder.imageThumbnail.setImageBitmap(cachedBitmap);
                holder.imageThumbnail.setVisibility(View.VISIBLE);
            }
            else {
                // The holder may be showing another video's thumbnail, so it is cleared while this
                // one loads.
                holder.imageThumbnail.setImageBitmap(null);
                holder.imageThumbnail.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // A decoder starts only when there is a file path and none is already running for
                // this video id.
                if (!TextUtils.isEmpty(thumbnailFile) && bitmapDecoders.indexOfKey(id) < 0) {
                    final BitmapDecoder bitmapDecoder = new BitmapDecoder() {
                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            // Only clears the tag if the holder still belongs to this decoder, so
                            // a newer decoder's tag is not wiped.
                            if (holder.imageThumbnail.getTag() == this)
                                holder.imageThumbnail.setTag(null);
                            bitmapDecoders.remove(id);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            try {
                                // The tag check discards the result when the holder has been
                                // rebound or recycled since the decode started. In that case the
                                // bitmap is neither shown nor cached.
                                if (holder.imageThumbnail.getTag() == this) {
                                    holder.imageThumbnail.setImageBitmap(bitmap);
                                    holder.imageThumbnail.setTag(null);
                                    // A null result leaves the image empty and the progress bar
                                    // visible.
                                    if (bitmap != null) {
                                        bitmapCache.put(id, bitmap);
                                        holder.progressBar.setVisibility(View.GONE);
                                        holder.imageThumbnail.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            finally {
                                // The map entry is removed even if updating the views throws, so a
                                // later bind can start a new decode for this id.
                                bitmapDecoders.remove(id);
                            }
                        }
                    };

                    // The decoder is tagged on the image view before it starts, so both callbacks
                    // can compare the tag with themselves.
                    bitmapDecoders.put(id, bitmapDecoder);
                    holder.imageThumbnail.setTag(bitmapDecoder);
                    bitmapDecoder.execute(thumbnailFile);
                }
            }

            // In selection mode each row shows a checkbox reflecting whether its YouTube id is in
            // the selected set.
            if (selectedYouTubeVideoIds != null) {
                holder.checkBoxSelection.setVisibility(View.VISIBLE);
                // The listener is removed before setChecked so restoring a reused holder's state
                // does not add or remove ids for the wrong video.
                holder.checkBoxSelection.setOnCheckedChangeListener(null);
                holder.checkBoxSelection.setChecked(selectedYouTubeVideoIds.contains(videoYouTubeId));
                holder.checkBoxSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            selectedYouTubeVideoIds.add(videoYouTubeId);
                        else
                            selectedYouTubeVideoIds.remove(videoYouTubeId);

                        // The action mode title is refreshed to show the new count after each
                        // change.
                        updateActionModeTitles();
                    }
                });
            }
            else {
                holder.checkBoxSelection.setVisibility(View.GONE);
            }

            // In selection mode a tap toggles the checkbox, which updates the set through the
            // listener above. Otherwise it starts the player.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedYouTubeVideoIds != null) {
                        holder.checkBoxSelection.toggle();
                    }
                    else {
                        // With the flag set, the player gets the whole playlist query and starts
                        // at the tapped video. Otherwise only that one video is played.
                        final YouTubeVideoPlayerActivity.IntentBuilder startPlayer =
                                shouldPlayPlaylistWhenTappedOnSingleVideo() ?
                                YouTubeVideoPlayerActivity.IntentBuilder
                                        .newPlaylistPlayer(getContext(),
                                                           getUriForRawQuery(),
                                                           buildRawQuery(DEFAULT_SORT_ORDER))
                                        .setVideoYouTubeId(videoYouTubeId) :
                                YouTubeVideoPlayerActivity.IntentBuilder
                                        .newVideoPlayer(getContext(), videoYouTubeId);
                        startPlayer.start();
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // When selection is not allowed for this playlist type, the long press is
                    // still consumed, so no other long-click handling runs.
                    if (!shouldAllowActionModeForVideoAdapter())
                        //noinspection RedundantIfStatement
                        return true;

                    Vibrator.makeShortVibration(getContext());

                    // A long press while selection mode is on ends it instead of starting a new
                    // one.
                    if (actionMode != null) {
                        actionMode.finish();
                        return true;
                    }

                    actionMode = getAwf().startSupportActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater()
                                .inflate(R.menu.fragment__playlist_videos__action_mode, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false reports that the menu was not changed on prepare.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action__remove: {
                                    // With nothing selected, the remove action does nothing but is
                                    // still reported as handled.
                                    int numberOfSelectedVideos =
                                            selectedYouTubeVideoIds != null ? selectedYouTubeVideoIds.size() : 0;
                                    if (numberOfSelectedVideos > 0) {
                                        // The confirmation dialog reports to fad7Messenger under
                                        // TASK_ID_REMOVE_SELECTED_VIDEOS_FROM_PLAYLIST. It is
                                        // added with a random tag and commitAllowingStateLoss.
                                        final Fad7 confirmDialog = new Fad7(TASK_ID_REMOVE_SELECTED_VIDEOS_FROM_PLAYLIST,
                                                                            PlaylistVideosFragment.this)
                                                .setMessage(getResources()
                                                                    .getQuantityString(R.plurals.msg__remove_selected_videos_from_playlist,
                                                                                       numberOfSelectedVideos))
                                                .setPositiveButton(android.R.string.yes)
                                                .setNegativeButton(android.R.string.cancel);

                                        //noinspection ConstantConditions,ConstantConditions
                                        getFragmentManager().beginTransaction()
                                                            .add(confirmDialog, UUID.randomUUID().toString())
                                                            .commitAllowingStateLoss();
                                    }
                                    return true;
                                }

                                default:
                                    return false;
                            }
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Clearing both fields and rebinding every row hides all checkboxes
                            // again.
                            actionMode = null;

                            if (selectedYouTubeVideoIds != null) {
                                selectedYouTubeVideoIds = null;
                            }

                            notifyDataSetChanged();
                        }
                    });

                    // The row that was long-pressed starts out selected.
                    selectedYouTubeVideoIds = new HashSet<>();
                    selectedYouTubeVideoIds.add(videoYouTubeId);
                    // actionMode has been assigned by now, so the title shows one selected video.
                    updateActionModeTitles();
                    notifyDataSetChanged();
                    return true;
                }
            });

            // The add-to-playlist button is optional in the row layout.
            if (holder.buttonAddToPlaylist != null) {
                Drawable background = holder.buttonAddToPlaylist.getBackground();
                if (background != null)
                    background.setColorFilter(buttonAddToPlaylistFilterColor);

                holder.buttonAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog reports back under TASK_ID_ADD_VIDEO_TO_PLAYLISTS, whose
                        // negative button leads on to creating a new playlist.
                        new PlaylistItemCreatorFragment().setVideoYouTubeId(videoYouTubeId)
                                                         .addMessengerProviders(PlaylistVideosFragment.this)
                                                         .setTaskId(TASK_ID_ADD_VIDEO_TO_PLAYLISTS)
                                                         .show(getFragmentManager());
                    }
                });
            }

            //
            // Check to load more videos.
            //
            final int itemCount = getItemCount();
            // Paging happens when the last row is bound and the row count equals the limit,
            // meaning the page was full. For example, with limit 50 and 50 rows, binding position
            // 49 raises the limit to 100 and forces a next-page sync. With 30 rows, or once the
            // limit is at 200, nothing happens.
            if (holder.getAdapterPosition() == itemCount - 1)
                //
                // The last video is reached.
                // Check to load more videos.
                //
                if (itemCount == getQueryLimit() && increaseQueryLimitIfPossible())
                    checkToSyncVideos(true, true);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            holder.imageThumbnail.setImageBitmap(null); // Prevent recycling problem.

            // Cancel the pending decoder, if any.
            final BitmapDecoder bitmapDecoder = (BitmapDecoder) holder.imageThumbnail.getTag();
            // The tag is cleared before cancelling, so the cancelled decoder's onCancelled finds a
            // different tag and leaves the view alone.
            holder.imageThumbnail.setTag(null);
            if (bitmapDecoder != null)
                bitmapDecoder.cancel(true);
        }

        /**
         * Calls this to update title(s) when there is a change in selected videos.
         */
        private void updateActionModeTitles() {
            // Nothing to update outside selection mode.
            if (actionMode == null)
                return;

            int numberOfSelectedVideos = selectedYouTubeVideoIds != null ? selectedYouTubeVideoIds.size() : 0;
            // The count is both the plural selector and the format argument, e.g. 3 selects the
            // plural form and fills in 3.
            actionMode.setTitle(
                    getResources().getQuantityString(R.plurals.pmsg__x_videos_selected,
                                                     numberOfSelectedVideos, numberOfSelectedVideos));
        }

        /**
         * Explicitly finishes current action mode (if any).
         */
        public void finishActionMode() {
            // Finishing triggers onDestroyActionMode, which clears the selection and rebinds the
            // rows.
            if (actionMode != null)
                actionMode.finish();
        }

        /**
         * Gets list of selected video IDs. If {@code null}, then current state is not action mode.
         */
        public Collection<String> getSelectedYouTubeVideoIds() {
            // Returns the live set itself, which becomes null once selection mode ends.
            return selectedYouTubeVideoIds;
        }

        /**
         * Calls this (e.g. in {@link Activity#onDestroy()} or before changing cursor) so that we can clean up some
         * caches: all decoding operations are cancelled, then {@link BitmapCache#evictAll()} is called.
         */
        public void cleanUpCache() {
            // Each running decoder is cancelled. Their onCancelled callbacks remove the map
            // entries afterwards, so the indexes stay valid while this loop runs.
            synchronized (bitmapDecoders) {
                for (int i = 0; i < bitmapDecoders.size(); i++)
                    bitmapDecoders.valueAt(i).cancel(true);
            }

            // The size before eviction is kept only for the debug log that compares it with the
            // size after.
            final int prevSize = bitmapCache.size();
            bitmapCache.evictAll();

            Log.d("TODDLE_CCCAC522_118", getClass().getName() + "#cleanUpCache() >> " + prevSize + " >> "
                    + bitmapCache.size());

            // A garbage collection is requested after dropping the cached bitmaps.
            System.gc();
        }

        /**
         * Looks up each row's views once so binding does not search the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageThumbnail;
            public final View progressBar;
            public final CompoundButton checkBoxSelection;
            public final TextView textTitle;
            public final TextView textDescription;
            public final View buttonAddToPlaylist;

            public ViewHolder(View itemView) {
                super(itemView);

                imageThumbnail = Views.findViewById(itemView,
                                                                R.id.fragment__playlist_videos__list_item__image__thumbnail);
                // The progress bar is shown while a thumbnail decodes and hidden once it is on
                // screen.
                progressBar = itemView.findViewById(R.id.fragment__playlist_videos__list_item__progress_bar);
                checkBoxSelection = Views.findViewById(itemView,
                                                                        R.id.fragment__playlist_videos__list_item__check_box__selection);
                textTitle = Views.findViewById(itemView, R.id.fragment__playlist_videos__list_item__text__title);
                textDescription = Views.findViewById(itemView,
                                                                R.id.fragment__playlist_videos__list_item__text__description);
                // May be null when the row layout has no add-to-playlist button; onBindViewHolder
                // checks for that.
                buttonAddToPlaylist = itemView.findViewById(R.id.fragment__playlist_videos__list_item__button__add_to_playlist);
            }
        }
    }
}
