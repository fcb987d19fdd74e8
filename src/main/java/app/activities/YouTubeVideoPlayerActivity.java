/*
 * Plays either one YouTube video or a playlist of YouTube ids inside a chromeless player fragment.
 * The player is driven from an on-screen MediaPlayerControl bar and, when the activity is bound
 * below Android P, from messages sent by LockScreenService. The launching intent doubles as state
 * storage: its action picks single-video or playlist mode, and its extras hold the requested id,
 * the playlist query, a set-up flag and the id list built from the playlist cursor. Two cursor
 * loaders feed the screen: the profile row decides which control groups are shown, and the
 * playlist rows, loaded only after a fresh player initialization, are handed to loadVideos. While
 * the activity is resumed, a 500 ms loop pushes player state to both the control bar and the
 * lock-screen service.
 */
package app.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.R;
import app.providers.ProfileProvider;
import app.services.LockScreenService;
import app.utils.AppSettings;
import app.widgets.MediaPlayerControl;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wake_lock_service.ToastsService;

import java.util.ArrayList;

public class YouTubeVideoPlayerActivity extends BaseAdsActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ServiceConnection {

    private static final String TAG = "TODDLE_CCCAC522_118";
    private static final String CLASSNAME = YouTubeVideoPlayerActivity.class.getName();
    public static final String ACTION_PLAY_VIDEO = CLASSNAME + ".PLAY_VIDEO";
    public static final String ACTION_PLAY_PLAYLIST = CLASSNAME + ".PLAY_PLAYLIST";
    public static final String EXTRA_VIDEO_YOUTUBE_ID = CLASSNAME + ".VIDEO_YOUTUBE_ID";
    public static final String EXTRA_PLAYLIST_CONTENT_URI = CLASSNAME + ".PLAYLIST_CONTENT_URI";
    public static final String EXTRA_PLAYLIST_RAW_QUERY = CLASSNAME + ".PLAYLIST_RAW_QUERY";
    /**
     * Set in this activity's own intent once fragment.initialize() has been called without
     * throwing. onCreate() removes it, so each new instance initializes its own fragment.
     */
    private static final String EXTRA_SETUP_YOUTUBE_PLAYER_SUPPORT_FRAGMENT_ALREADY = CLASSNAME + "" +
            ".SETUP_YOUTUBE_PLAYER_SUPPORT_FRAGMENT_ALREADY";
    /**
     * Holds the ids read from the playlist cursor. Each cursor change clears this list, refills it
     * and stores it back.
     */
    private static final String EXTRA_VIDEO_YOUTUBE_ID_LIST = CLASSNAME + ".VIDEO_YOUTUBE_ID_LIST";
    /**
     * Posts the control-updater ticks. It is created with the activity, so it runs on the thread
     * that constructs the activity.
     */
    private final Handler uiHandler = new Handler();
    private YouTubePlayer youTubePlayer;
    private final MediaPlayerControlsUpdater mediaPlayerControlsUpdater = new MediaPlayerControlsUpdater();
    private MediaPlayerControl mediaPlayerControl;
    /**
     * Both loaders share the callbacks below, which pick their branch by comparing the loader id
     * with these two values.
     */
    private final int idLoaderPlaylist = 0, idLoaderProfile = 1;
    private Cursor playlistVideosCursor;
    private Cursor profileCursor;
    private LockScreenService.LockScreenBinder lockScreenBinder;
    /**
     * Registered with the lock-screen binder in onServiceConnected(). Each message is re-run on
     * the UI thread because player and view calls are made there.
     */
    private final Handler lockScreenServiceEventListener = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For a timeline click, arg1 carries the seek target in milliseconds.
                    switch (msg.what) {
                        case LockScreenService.MSG_PLAY_PAUSE_CLICK:
                            playOrPauseYouTubePlayer();
                            break;
                        case LockScreenService.MSG_SKIP_NEXT_CLICK:
                            playNextVideoOfYouTubePlayer();
                            break;
                        case LockScreenService.MSG_SKIP_PREVIOUS_CLICK:
                            playPreviousVideoOfYouTubePlayer();
                            break;
                        case LockScreenService.MSG_TIMELINE_CLICK:
                            seekYouTubePlayer(msg.arg1);
                            break;
                        case LockScreenService.MSG_SCREEN_UNLOCKED:
                            // The null check covers a message that arrives before onCreate() has
                            // looked up the bar.
                            if (mediaPlayerControl != null) mediaPlayerControl.setVisibility(View.GONE);
                            break;
                        case LockScreenService.MSG_PROFILE_CHANGED:
                            // Passing the current cursor skips the close-and-replace branch and
                            // only re-reads the visibility flags. If that cursor is closed or
                            // empty, all three control groups are shown.
                            changeProfileCursor(profileCursor);
                            break;
                    }/* switch (msg.what) */
                }
                /* run() */

            });
        }
        /* handleMessage() */

    };
    /**
     * Passed to fragment.initialize(); exactly one of its two callbacks reports the result.
     */
    private final YouTubePlayer.OnInitializedListener youTubePlayerOnInitializedListener = new YouTubePlayer.OnInitializedListener() {

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
            // Until this runs, getOrBuildYouTubePlayer() and the updater see null and do nothing.
            YouTubeVideoPlayerActivity.this.youTubePlayer = youTubePlayer;
            // Chromeless hides the player's own controls, so the control bar and the lock screen
            // are the only ways to steer playback.
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            /*
             * When activity is re-created, do nothing, because we already
             * played video before.
             */
            if (restored) return;

            String action = getIntent().getAction();

            if (ACTION_PLAY_VIDEO.equals(action)) {
                youTubePlayer.loadVideo(getIntent().getStringExtra(EXTRA_VIDEO_YOUTUBE_ID));
            } else if (ACTION_PLAY_PLAYLIST.equals(action)) {
                // Restarting, rather than initLoader(), runs the playlist query again. Its cursor
                // therefore arrives after the player field is set, and
                // changePlaylistVideosCursor() can load it.
                getSupportLoaderManager().restartLoader(idLoaderPlaylist, null,
                        YouTubeVideoPlayerActivity.this);/* callback: onLoadFinished() */
            }/* if */
        }
        /* onInitializationSuccess() */

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            // No retry is made: a failed initialization shows a long toast and closes the
            // activity.
            ToastsService.startToShowLongToast(getContext(), R.string.text__unknown_error_try_again);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configured before super.onCreate(). The fragment class given here is the type that
        // setupYouTubePlayerSupportFragment() later casts to.
        assignIntentBuilder()
                .setUseToolbarAsActionBar(false)
                .setLayoutId(R.layout.activity__youtube_video_player)
                .setFragment(YouTubePlayerSupportFragment.class)
                .setTheme(Ru.resolveResourceId(this, R.attr.youTubeVideoPlayerTheme));

        super.onCreate(savedInstanceState);

        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A re-created activity keeps its intent but has a new player fragment to set up.
        getIntent().removeExtra(EXTRA_SETUP_YOUTUBE_PLAYER_SUPPORT_FRAGMENT_ALREADY);
        // This is the first of two set-up calls at launch. When onStart() calls again, the flag is
        // already set, so that call only schedules the 2 s play check.
        setupYouTubePlayerSupportFragment();

        // Below P the service is bound and its messages reach the handler. On P and later there is
        // no binding, lockScreenBinder stays null, and the unbindService() call in onDestroy()
        // throws and is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            bindService(new Intent(this, LockScreenService.class), this, BIND_AUTO_CREATE);
        }/* if */

        // onDestroy() hides this notification again under the same setting.
        if (AppSettings.shouldShowStatusBarNotification(getContext()))
            LockScreenService.showUtilsNotification(this, true);

        // The bar must be found here, before any profile cursor is delivered, because
        // changeProfileCursor() uses mediaPlayerControl without a null check.
        mediaPlayerControl = Views.findViewById(this, R.id.media_player_control);
        mediaPlayerControl.setEventListener(mediaPlayerControlEventListener);

        // initLoader() reuses an existing profile loader and its last result when one is present.
        getSupportLoaderManager().initLoader(idLoaderProfile, null, this);
    }
    /* onCreate() */

    @Override
    protected void onStart() {
        super.onStart();
        // After onCreate() has set the flag, this call only schedules the delayed play check. That
        // check runs on every later start, for example when the activity returns from the
        // background.
        setupYouTubePlayerSupportFragment();
    }
    /* onStart() */

    @Override
    protected void onResume() {
        super.onResume();
        // Control updates run only between onResume() and onPause().
        mediaPlayerControlsUpdater.start(uiHandler);
    }
    /* onResume() */

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag ends the loop: the tick already posted runs once more, sees the flag
        // cleared and does not repost.
        mediaPlayerControlsUpdater.stop();
    }
    /* onPause() */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The screen unlocker is started only when the back press actually finishes the activity.
        if (isFinishing()) {
            LockScreenService.IntentBuilder.newScreenUnlocker(this).start();
        }/* if */
    }
    /* onBackPressed() */

    @Override
    protected void onDestroy() {
        // Release errors are logged. The field is nulled in the finally block either way, so
        // delayed runnables and updater ticks that run after this see no player.
        if (youTubePlayer != null)
            try {
                youTubePlayer.release();
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            } finally {
                youTubePlayer = null;
            }
        // The service outlives this activity, so it must not keep the handler.
        if (lockScreenBinder != null)
            lockScreenBinder.removeHandler(lockScreenServiceEventListener);
        // Wrapped in try because the connection is never bound on P and later.
        try {
            unbindService(this);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }

        if (AppSettings.shouldShowStatusBarNotification(getContext()))
            LockScreenService.showUtilsNotification(this, false);

        super.onDestroy();
    }
    /* onDestroy() */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The EXTRA_PLAYLIST_RAW_QUERY string is passed as the selection argument, with null
        // projection, selection args and sort order.
        if (id == idLoaderPlaylist)
            return new CursorLoader(getContext(),
                    getIntent().<Uri>getParcelableExtra(EXTRA_PLAYLIST_CONTENT_URI),
                    null,
                    getIntent().getStringExtra(EXTRA_PLAYLIST_RAW_QUERY),
                    null, null);
            /* callback: onLoadFinished() */
        if (id == idLoaderProfile)
            return new CursorLoader(getContext(), SimpleContract.getContentItemUri(getContext(), ProfileProvider.class,
                    ProfileProvider.Profiles.class, AppSettings.getProfileId(getContext())),
                    null, null, null, null);
        /* callback: onLoadFinished() */
        return null;
    }
    /* onCreateLoader() */

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if (id == idLoaderPlaylist) {
            // A loaded playlist cursor replaces the old one and is handed to the player.
            changePlaylistVideosCursor(cursor);
        } else if (id == idLoaderProfile) {
            changeProfileCursor(cursor);
        }
        /* if */
    }
    /* onLoadFinished() */

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id == idLoaderPlaylist) {
            // A reset passes null. That closes the held cursor, clears the stored id list and
            // loads nothing, because the list is empty.
            changePlaylistVideosCursor(null);
        } else if (id == idLoaderProfile) {
            changeProfileCursor(null);
        }
        /* if */
    }
    /* onLoaderReset() */

    private synchronized void changePlaylistVideosCursor(Cursor newCursor) {
        /**
         * Must check `if`, because this case also can be by onLoaderReset(), and it will close
         * the same cursor more than once.
         */
        if (playlistVideosCursor != null && playlistVideosCursor != newCursor) {
            // The identity check also keeps a cursor that is delivered again from being closed
            // while it stays in use.
            playlistVideosCursor.close();
        }/* if */
        playlistVideosCursor = newCursor;
        // The list stored in the intent is reused: it is cleared, then filled from the new cursor.
        ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_VIDEO_YOUTUBE_ID_LIST);
        if (list != null) list.clear();
        else list = new ArrayList<String>();
        String currentVideo = getIntent().getStringExtra(EXTRA_VIDEO_YOUTUBE_ID);
        // Stays -1 unless the requested id is found. For example, with id "b" and rows a, b, c,
        // the list is [a, b, c] and playback starts at index 1 at 0 ms. If the id is absent,
        // playback starts at the first item. If the id appears twice, the later row wins.
        int indexToStart = -1;
        if (newCursor != null && newCursor.moveToFirst()) {
            String youTubeId;
            do {
                // Every playlist row is read through its youtube_id column.
                youTubeId = newCursor.getString(newCursor.getColumnIndex("youtube_id"));
                list.add(youTubeId);
                if (!TextUtils.isEmpty(currentVideo)
                        && TextUtils.equals(currentVideo, youTubeId))
                    indexToStart = newCursor.getPosition();
            } while (newCursor.moveToNext());
        }/* if */

        // The list is stored back so the intent keeps the ids of the latest cursor.
        getIntent().putStringArrayListExtra(EXTRA_VIDEO_YOUTUBE_ID_LIST, list);

        // Returns null until onInitializationSuccess() has run. If it returns null here, these ids
        // are not loaded by this call.
        YouTubePlayer youTubePlayer = getOrBuildYouTubePlayer();

        // Loading is skipped when the activity is finishing, no player exists or the cursor gave
        // no rows. Errors from loadVideos are logged.
        if (!isFinishing()
                && youTubePlayer != null
                && !list.isEmpty())
            try {
                if (indexToStart >= 0) {
                    youTubePlayer.loadVideos(list, indexToStart, 0);
                } else {
                    youTubePlayer.loadVideos(list);
                }
                /* if */
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }/* try .. catch */
    }
    /* changePlaylistVideosCursor() */

    private synchronized void changeProfileCursor(Cursor newCursor) {
        /**
         * Must check `if`, because this case also can be by onLoaderReset(), and it will close
         * the same cursor more than once.
         */
        if (profileCursor != newCursor) {
            if (profileCursor != null)
                profileCursor.close();
            profileCursor = newCursor;
        }/* if */

        // These defaults mean that a null, closed or empty cursor shows every control.
        boolean
                controlPlayPauseVisible = true,
                controlPrevNextVisible = true,
                controlTimelineVisible = true;
        if (newCursor != null && !newCursor.isClosed() && newCursor.moveToFirst()) {
            // Each group is shown only when its column equals 1. For example, values 0, 1 and 1
            // hide play/pause and show the skip buttons and the timeline.
            controlPlayPauseVisible = newCursor.getInt(newCursor.getColumnIndex("player_control__play_pause")) == 1;
            controlPrevNextVisible = newCursor.getInt(newCursor.getColumnIndex("player_control__prev_next")) == 1;
            controlTimelineVisible = newCursor.getInt(newCursor.getColumnIndex("player_control__timeline")) == 1;
        }
        /* if */
        mediaPlayerControl
                .setPlayPauseVisible(controlPlayPauseVisible)
                .setSkippingVisible(controlPrevNextVisible)
                .setTimelineVisible(controlTimelineVisible);
        // The bar is hidden entirely when no group is left to show.
        if (!controlPlayPauseVisible && !controlPrevNextVisible && !controlTimelineVisible) {
            mediaPlayerControl.setVisibility(View.GONE);
        } else {
            mediaPlayerControl.setVisibility(View.VISIBLE);
        }/* if */
    }
    /* changeProfileCursor() */

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder of another type is ignored, but the screen locker below is still started.
        if (service instanceof LockScreenService.LockScreenBinder) {
            lockScreenBinder = (LockScreenService.LockScreenBinder) service;
            lockScreenBinder.addHandler(lockScreenServiceEventListener);
        }/* if */
        // Each connection asks the service for a sensor-landscape lock screen that shows the media
        // control.
        LockScreenService.IntentBuilder
                .newScreenLocker(getContext())
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setShowMediaPlayerControl(true)
                .start();
    }
    /* onServiceConnected() */

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Mirrors onDestroy(): the handler is removed so the service stops delivering messages to
        // this activity.
        if (lockScreenBinder != null)
            lockScreenBinder.removeHandler(lockScreenServiceEventListener);
        lockScreenBinder = null;
    }
    /* onServiceDisconnected() */

    private void setupYouTubePlayerSupportFragment() {
        // The "already set up" flag lives in the activity's own intent, cleared by onCreate(), so
        // onCreate() followed by onStart() initializes each instance's fragment once. Every later
        // call only schedules a check, 2 s out, that resumes playback if a player exists and is
        // not playing.
        if (getIntent().getBooleanExtra(EXTRA_SETUP_YOUTUBE_PLAYER_SUPPORT_FRAGMENT_ALREADY, false)) {
            /**
             * Player was set up already: make sure it plays after a short delay.
             */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The player is null before initialization and after onDestroy() has released
                    // it.
                    if (youTubePlayer == null) return;
                    if (youTubePlayer.isPlaying()) return;
                    youTubePlayer.play();
                }
            }, 2000L);
            return;
        }

        // Looks up the fragment from the layout. If it is null, nothing is initialized and the
        // flag stays unset, so the next call tries again.
        YouTubePlayerSupportFragment fragment = (YouTubePlayerSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
        if (fragment != null) {
            try {
                // Initialization completes asynchronously and reports through
                // youTubePlayerOnInitializedListener. The flag is set only if this call returns
                // without throwing.
                fragment.initialize(
                        "YOUR_YOUTUBE_API_KEY",
                        youTubePlayerOnInitializedListener);
                getIntent().putExtra(EXTRA_SETUP_YOUTUBE_PLAYER_SUPPORT_FRAGMENT_ALREADY, true);
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }/* try .. catch */
        }/* if */
    }
    /* setupYouTubePlayerSupportFragment() */

    private YouTubePlayer getOrBuildYouTubePlayer() {
        // Set-up never yields a player right away, because the player arrives only through the
        // listener. A call that triggers set-up therefore still returns null.
        if (youTubePlayer == null)
            setupYouTubePlayerSupportFragment();
        return youTubePlayer;
    }
    /* getOrBuildYouTubePlayer() */

    private void playOrPauseYouTubePlayer() {
        try {
            YouTubePlayer youTubePlayer = getOrBuildYouTubePlayer();
            if (youTubePlayer == null) return;
            // The same call toggles playback according to the player's current state.
            if (youTubePlayer.isPlaying()) {
                youTubePlayer.pause();
            } else {
                youTubePlayer.play();
            }/* if */
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }/* try .. catch */
    }
    /* playOrPauseYouTubePlayer() */

    private void playNextVideoOfYouTubePlayer() {
        try {
            YouTubePlayer youTubePlayer = getOrBuildYouTubePlayer();
            if (youTubePlayer == null) return;
            // A single loaded video has no next item, so nothing happens.
            if (youTubePlayer.hasNext()) {
                youTubePlayer.next();
            }/* if */
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }/* try .. catch */
    }
    /* playNextVideoOfYouTubePlayer() */

    private void playPreviousVideoOfYouTubePlayer() {
        try {
            YouTubePlayer youTubePlayer = getOrBuildYouTubePlayer();
            if (youTubePlayer == null) return;
            // The previous item is played only when the player reports one exists.
            if (youTubePlayer.hasPrevious()) {
                youTubePlayer.previous();
            }/* if */
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }/* try .. catch */
    }
    /* playPreviousVideoOfYouTubePlayer() */

    private void seekYouTubePlayer(int timeInMillis) {
        try {
            YouTubePlayer youTubePlayer = getOrBuildYouTubePlayer();
            if (youTubePlayer == null) return;
            // Seeks only within the duration. With a 60000 ms video, a request for 75000 ms is
            // ignored.
            if (youTubePlayer.getDurationMillis() >= timeInMillis) {
                youTubePlayer.seekToMillis(timeInMillis);
            }/* if */
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }/* try .. catch */
    }
    /* seekYouTubePlayer() */

    private final MediaPlayerControl.EventListener mediaPlayerControlEventListener = new MediaPlayerControl.EventListener() {

        @Override
        public void onPlayPauseClick(MediaPlayerControl source) {
            playOrPauseYouTubePlayer();
        }

        @Override
        public void onSkipNextClick(MediaPlayerControl source) {
            playNextVideoOfYouTubePlayer();
        }

        @Override
        public void onSkipPreviousClick(MediaPlayerControl source) {
            playPreviousVideoOfYouTubePlayer();
        }

        @Override
        public void onTimelineClick(MediaPlayerControl source, int timeInMillis) {
            seekYouTubePlayer(timeInMillis);
        }

    };

    /**
     * A self-reposting Runnable that mirrors player state to the bar and the lock-screen service
     * while the activity is resumed.
     */
    private class MediaPlayerControlsUpdater implements Runnable {

        private boolean working = false;
        private Handler h;

        @Override
        public void run() {
            // Once stopped, this returns without reposting, which ends the chain.
            if (!working) return;

            // Without a player, the bar shows zero duration, zero position, paused, and skips
            // disabled.
            int duration = youTubePlayer != null ? youTubePlayer.getDurationMillis() : 0;
            boolean playing = youTubePlayer != null ? youTubePlayer.isPlaying() : false;
            int timeline = youTubePlayer != null ? youTubePlayer.getCurrentTimeMillis() : 0;
            boolean hasNext = youTubePlayer != null ? youTubePlayer.hasNext() : false,
                    hasPrevious = youTubePlayer != null ? youTubePlayer.hasPrevious() : false;

            // A state update is sent to LockScreenService on every tick, whether or not the
            // service is bound.
            LockScreenService.IntentBuilder.newMediaPlayerControlUpdater(getContext())
                    .setDuration(duration)
                    .setPlaying(playing)
                    .setTimelineValue(timeline)
                    .setHasNext(hasNext)
                    .setHasPrevious(hasPrevious)
                    .start();
            // Shows the pause icon while playing and the play icon otherwise.
            if (playing) {
                mediaPlayerControl.setPlayPauseButtonPause();
            } else {
                mediaPlayerControl.setPlayPauseButtonPlay();
            }/* if */

            mediaPlayerControl.setDuration(duration)
                    .setTimeline(timeline)
                    .setSkippingNextEnabled(hasNext)
                    .setSkippingPreviousEnabled(hasPrevious);

            // Each tick schedules the next one 500 ms later through the handler that start()
            // received.
            h.postDelayed(this, 500);
        }
        /* run() */

        public synchronized void start(Handler h) {
            // Ignored while the loop is already running.
            if (working) return;
            working = true;
            this.h = h;
            h.post(this);
        }
        /* start() */

        public void stop() {
            working = false;
        }
        /* stop() */

    }
    /* class MediaPlayerControlsUpdater */

    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        /**
         * Builds an explicit single-video intent with no data URI. onInitializationSuccess() loads
         * its video id.
         */
        public static IntentBuilder newVideoPlayer(Context context, String videoYouTubeId) {
            return new IntentBuilder(context, ACTION_PLAY_VIDEO, null).setVideoYouTubeId(videoYouTubeId);
        }
        /* newVideoPlayer() */

        public static IntentBuilder newPlaylistPlayer(Context context, Uri playlistContentUri, String
                playlistRawQuery) {
            // Builds a playlist intent. The content URI and selection string become the playlist
            // loader's query.
            return new IntentBuilder(context, ACTION_PLAY_PLAYLIST, null)
                    .setPlaylistContentUri(playlistContentUri)
                    .setPlaylistRawQuery(playlistRawQuery);
        }
        /* newPlaylistPlayer() */

        private IntentBuilder(Context context, String action, Uri data) {
            // The intent targets this activity explicitly and carries the given action and data.
            super(context, new Intent(action, data, context, YouTubeVideoPlayerActivity.class));
        }
        /* constructor */

        public <T extends IntentBuilder> T setVideoYouTubeId(String videoYouTubeId) {
            // The return type is chosen by the caller through an unchecked cast, so the setters
            // can be chained.
            getIntent().putExtra(EXTRA_VIDEO_YOUTUBE_ID, videoYouTubeId);
            return (T) this;
        }
        /* setVideoYouTubeId() */

        public <T extends IntentBuilder> T setPlaylistContentUri(Uri playlistVideosContentUri) {
            // Read by onCreateLoader() as the URI of the playlist query.
            getIntent().putExtra(EXTRA_PLAYLIST_CONTENT_URI, playlistVideosContentUri);
            return (T) this;
        }
        /* setPlaylistContentUri() */

        public <T extends IntentBuilder> T setPlaylistRawQuery(String playlistRawQuery) {
            // Read by onCreateLoader() as the selection of the playlist query.
            getIntent().putExtra(EXTRA_PLAYLIST_RAW_QUERY, playlistRawQuery);
            return (T) this;
        }
        /* setPlaylistRawQuery() */

    }
    /* class IntentBuilder */

}
