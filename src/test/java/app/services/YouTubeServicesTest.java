/*
 * Exercises the YouTube playlist services end to end against a local YouTube Data API server, then
 * reads the video provider's tables to check what each service wrote. setUp starts the server and
 * points the services at its root URL. It registers a Google account on the shadow AccountManager,
 * asks for the predefined playlists and drains the started-service queue; tearDown stops the
 * server. Each service is only queued by its IntentBuilder, so every start is followed by
 * StartedServices.runAll before any result is read. The uri, column and count helpers read rows
 * back through the content resolver.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import app.providers.VideoProvider;
import app.providers.VideoProvider.PlaylistVideos;
import app.providers.VideoProvider.Playlists;
import app.providers.VideoProvider.Videos;
import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.services.StartedServices;
import bratania.android.wake_lock_service.IWakeLockService;
import bratania.android.wake_lock_service.IWakeLockServiceEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import youtubedataapi.YouTubeDataApiServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeServicesTest {
    /**
     * The same account name is registered in setUp and passed to the playlist creator in the first
     * test.
     */
    private static final String EMAIL = "parent@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private YouTubeDataApiServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server is started for every test, so no server state carries over from one test
        // to the next.
        server = YouTubeDataApiServer.start();
        YouTubeServices.setApiRootUrl(app, server.getRootUrl());
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        VideoProvider.buildPredefinedPlaylistsAsync(app);
        StartedServices.runAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Uri uri(Class<? extends BaseEmptyTable> table) {
        return SimpleContract.getContentUri(app, VideoProvider.class, table);
    }

    /**
     * Returns one column as strings, ordered by that same column, so the list assertions do not
     * depend on insertion order; a null selection reads every row, and no match gives an empty
     * list.
     */
    private List<String> column(Class<? extends BaseEmptyTable> table, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri(table), new String[]{column}, selection, args, column)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }

    /**
     * Counts matching rows by reading their _id values, so a null selection counts the whole
     * table.
     */
    private int count(Class<? extends BaseEmptyTable> table, String selection, String... args) {
        return column(table, "_id", selection, args).size();
    }

    @Test
    public void accountPlaylistIsCreatedFilledEmptiedAndDeleted() throws Exception {
        final List<Long> created = new ArrayList<>();
        // Collects the id carried by each playlist-created broadcast; -1 is recorded if the extra
        // is missing.
        Gi3.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                created.add(intent.getLongExtra(YouTubeServices.EXTRA_PLAYLIST_ID, -1));
            }
        }, Gi3.newIntentFilter(null, YouTubeServices.BROADCAST_ACTION_PLAYLIST_CREATED));

        YouTubeServices.IntentBuilder.newPlaylistCreator(app, EMAIL, "Car trips").setPlaylistIsPrivate(true)
                .setVideoYouTubeId("vid00000009").start();
        StartedServices.runAll();
        // Broadcast delivery is posted to the main looper, so it must be idled before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, created.size());
        String id = Long.toString(created.get(0));
        // The new playlist is stored locally under the broadcast id with its title, and the video
        // given at creation is already linked to it.
        assertEquals(Arrays.asList("Car trips"), column(Playlists.class, "display_name", "_id = ? AND type = 3", id));
        assertEquals(Arrays.asList("vid00000009"), column(PlaylistVideos.class, "video_youtube_id", "playlist_id = ?", id));

        // Adding one item and removing the first is not checked directly; the local items are
        // wiped below, so the later assertion only reflects what the server now holds.
        YouTubeServices.IntentBuilder.newPlaylistItemCreator(app, created.get(0), "vid00000010").start();
        StartedServices.runAll();
        YouTubeServices.IntentBuilder.newPlaylistItemsRemover(app, created.get(0), Arrays.asList("vid00000009")).start();
        StartedServices.runAll();
        // A fresh sync shows what the server holds now.
        app.getContentResolver().delete(uri(PlaylistVideos.class), null, null);
        YouTubeServices.IntentBuilder.newPlaylistVideosSynchronizer(app, created.get(0)).start();
        StartedServices.runAll();
        assertEquals(Arrays.asList("vid00000010"), column(PlaylistVideos.class, "video_youtube_id", "playlist_id = ?", id));

        // Deleting the playlist is expected to remove its row, every PlaylistVideos row and every
        // Videos row, because the null selections count the whole tables.
        YouTubeServices.IntentBuilder.newPlaylistDeleter(app, created.get(0)).start();
        StartedServices.runAll();
        assertEquals(0, count(Playlists.class, "_id = ?", id));
        assertEquals(0, count(PlaylistVideos.class, null));
        assertEquals(0, count(Videos.class, null));
    }

    @Test
    public void unusedVideosJobKeepsOnlyVideosAList() throws Exception {
        // Two videos are stored, but only "used" is linked to a playlist, so the job should delete
        // "unused" alone.
        for (String videoId : new String[]{"used", "unused"}) {
            ContentValues values = new ContentValues();
            values.put(Videos.COLUMN_YOUTUBE_ID, videoId);
            app.getContentResolver().insert(uri(Videos.class), values);
        }
        ContentValues item = new ContentValues();
        item.put(PlaylistVideos.COLUMN_PLAYLIST_ID, Playlists.ID_PLAYLIST_MUSIC);
        item.put(PlaylistVideos.COLUMN_VIDEO_YOUTUBE_ID, "used");
        app.getContentResolver().insert(uri(PlaylistVideos.class), item);

        YouTubeServices.IntentBuilder.newUnusedVideosDeleteJob(app).start();
        StartedServices.runAll();
        assertEquals(Arrays.asList("used"), column(Videos.class, Videos.COLUMN_YOUTUBE_ID, null));
    }

    @Test
    public void syncWithServerStoppedClearsItsFlagAndWritesNothing() throws Exception {
        server.stop();
        // getIntent is used instead of start so the service can be built directly and its binder
        // reached before the command runs.
        Intent intent = YouTubeServices.IntentBuilder.newPlaylistVideosSynchronizer(app, Playlists.ID_PLAYLIST_SHOWS).getIntent();
        ServiceController<YouTubeServices> controller = Robolectric.buildService(YouTubeServices.class, intent).create();
        // The service's binder is wrapped as the wake-lock service interface, which exposes the
        // named state values and the event listener.
        final IWakeLockService binder = IWakeLockService.Stub.asInterface(controller.get().onBind(intent));
        final List<Boolean> states = new ArrayList<>();
        binder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int version) {
            }

            @Override
            public void onMessage(Message msg) throws android.os.RemoteException {
                // On each synchronizer state-change message, the current value of the
                // "PLAYLIST_VIDEOS_SYNCHRONIZER.0" flag is recorded.
                if (msg.what == YouTubeServices.MSG_PLAYLIST_VIDEOS_SYNCHRONIZER_STATE_CHANGED)
                    states.add(binder.getBooleanValue("PLAYLIST_VIDEOS_SYNCHRONIZER.0"));
            }
        });
        controller.startCommand(0, 1);
        // Polls up to 500 times with 10 ms sleeps (about five seconds), idling the main looper so
        // posted messages are delivered, until the service stops itself.
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The flag must go true and then false: it is set when the sync starts and cleared even
        // though the server cannot be reached, and no rows are written.
        assertEquals(Arrays.asList(true, false), states);
        assertFalse(binder.getBooleanValue("PLAYLIST_VIDEOS_SYNCHRONIZER.0"));
        assertEquals(0, count(PlaylistVideos.class, null));
        assertEquals(0, count(Videos.class, null));
    }
}
