/*
 * Runs background jobs that call the YouTube Data API and mirror the results into the
 * VideoProvider tables: videos, playlists, playlist_videos, channels, channel_videos and
 * search_videos. Callers build an Intent with the nested IntentBuilder. onStartCommand wraps each
 * known action in a Job, whose run method picks the job method by action and then sends the
 * intent's post pending intents. The job methods share helpers: newYouTube builds a client per
 * call, upsertVideo writes video rows one caller at a time, and applyBatch commits grouped
 * provider operations. Jobs that add rows end by queuing thumbnail downloads; jobs that remove
 * rows end with deleteUnusedVideos.
 */
package app.services;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.R;
import app.providers.ImageCacheProvider;
import app.providers.ProfileProvider;
import app.providers.VideoProvider;
import app.utils.AppSettings;
import app.utils.YouTubeApis;
import app.utils.YouTubeUtils;

import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.temp_file_provider.TempFilesCleanerService;
import bratania.android.wake_lock_service.ToastsService;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequestInitializer;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs that talk to the YouTube Data API v3 and keep {@link VideoProvider} in step with it: video search, playlist
 * and playlist item changes, and the playlist, channel and subscription synchronizers. While a synchronizer runs,
 * its boolean state ({@code <SYNCHRONIZER>.<id>}) is true on the {@link bratania.android.wake_lock_service.IWakeLockService}
 * binder, and each change is followed by one of the {@code MSG_*} messages.
 */
public class YouTubeServices extends BaseService {

    /**
     * Prefix for every action, extra and setting key, and the name of the shared preferences file
     * read by getApiRootUrl.
     */
    private static final String CLASSNAME = YouTubeServices.class.getName();

    /**
     * Each action here must also appear in the array in onStartCommand, or its intents go to
     * BaseService instead of a Job.
     */
    public static final String ACTION_SEARCH_VIDEOS = CLASSNAME + ".SEARCH_VIDEOS";
    public static final String ACTION_DELETE_SEARCH_VIDEOS = CLASSNAME + ".DELETE_SEARCH_VIDEOS";
    public static final String ACTION_CREATE_PLAYLIST = CLASSNAME + ".CREATE_PLAYLIST";
    public static final String ACTION_DELETE_PLAYLIST = CLASSNAME + ".DELETE_PLAYLIST";
    public static final String ACTION_CREATE_PLAYLIST_ITEM = CLASSNAME + ".CREATE_PLAYLIST_ITEM";
    public static final String ACTION_REMOVE_PLAYLIST_ITEMS = CLASSNAME + ".REMOVE_PLAYLIST_ITEMS";
    public static final String ACTION_UPDATE_PLAYLIST_VIDEOS = CLASSNAME + ".UPDATE_PLAYLIST_VIDEOS";
    public static final String ACTION_UPDATE_LAST_SUBSCRIBED_CHANNEL = CLASSNAME + ".UPDATE_LAST_SUBSCRIBED_CHANNEL";
    public static final String ACTION_UPDATE_SUBSCRIPTIONS = CLASSNAME + ".UPDATE_SUBSCRIPTIONS";
    public static final String ACTION_DELETE_UNUSED_VIDEOS = CLASSNAME + ".DELETE_UNUSED_VIDEOS";
    public static final String ACTION_SIGN_OUT = CLASSNAME + ".SIGN_OUT";

    /** Sent through {@link Gi3} when a playlist was created; {@link #EXTRA_PLAYLIST_ID} is its local id. */
    public static final String BROADCAST_ACTION_PLAYLIST_CREATED = CLASSNAME + ".PLAYLIST_CREATED";

    /** The local {@code playlists._id} (long). */
    public static final String EXTRA_PLAYLIST_ID = CLASSNAME + ".PLAYLIST_ID";

    /**
     * Private extras, filled only by IntentBuilder and deleteSearchVideos, so callers go through
     * those methods.
     */
    private static final String EXTRA_ACCOUNT_EMAIL = CLASSNAME + ".ACCOUNT_EMAIL";
    private static final String EXTRA_SEARCH_QUERY = CLASSNAME + ".SEARCH_QUERY";
    private static final String EXTRA_PLAYLIST_DISPLAY_NAME = CLASSNAME + ".PLAYLIST_DISPLAY_NAME";
    private static final String EXTRA_PLAYLIST_IS_PRIVATE = CLASSNAME + ".PLAYLIST_IS_PRIVATE";
    private static final String EXTRA_VIDEO_YOUTUBE_ID = CLASSNAME + ".VIDEO_YOUTUBE_ID";
    private static final String EXTRA_VIDEO_YOUTUBE_IDS = CLASSNAME + ".VIDEO_YOUTUBE_IDS";
    private static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";
    private static final String EXTRA_LOAD_NEXT_PAGE = CLASSNAME + ".LOAD_NEXT_PAGE";
    /**
     * Cutoff in milliseconds: search rows whose _date_created is at or before it are deleted.
     */
    private static final String EXTRA_TIME = CLASSNAME + ".TIME";

    /**
     * Each synchronizer sends its value twice, once from startSynchronizer and once from
     * stopSynchronizer, so listeners read the running state again on every message.
     */
    public static final int MSG_SUBSCRIPTIONS_SYNCHRONIZER_STATE_CHANGED = FIRST_MSG + 1;
    public static final int MSG_PLAYLIST_VIDEOS_SYNCHRONIZER_STATE_CHANGED = FIRST_MSG + 2;
    public static final int MSG_SUBSCRIBED_CHANNEL_SYNCHRONIZER_STATE_CHANGED = FIRST_MSG + 3;

    /**
     * Setting (in the shared preferences named after this class) with the root URL of the YouTube Data API server;
     * defaults to {@link YouTube#DEFAULT_ROOT_URL}.
     */
    public static final String SETTING_API_ROOT_URL = CLASSNAME + ".API_ROOT_URL";

    /** Key of calls made without an account (the same placeholder as the player's). */
    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * The part that channels.list must return so synchronizeChannelVideos can reach the channel's
     * uploads playlist id.
     */
    private static final String PART_CONTENT_DETAILS = "contentDetails";
    /**
     * The single category passed to ImageDownloaderService for every download this service queues.
     */
    private static final String THUMBNAILS_CATEGORY = CLASSNAME + ".THUMBNAILS";

    /**
     * A video row is unused when its youtube_id is in none of the three link tables.
     * deleteUnusedVideos runs this selection once to collect thumbnail files and once to delete,
     * so both runs must match. Because youtube_id is not unique, every row with an unused id goes.
     */
    private static final String SELECTION_UNUSED_VIDEOS =
            "youtube_id NOT IN (SELECT video_youtube_id FROM playlist_videos)"
                    + " AND youtube_id NOT IN (SELECT video_youtube_id FROM channel_videos)"
                    + " AND youtube_id NOT IN (SELECT video_youtube_id FROM search_videos)";

    /** State keys of the synchronizers that run now. */
    private final Set<String> runningSynchronizers = new HashSet<>();

    /**
     * Read each time newYouTube runs, so a new root URL applies to the next client built and never
     * to one already in use.
     */
    private static String getApiRootUrl(Context context) {
        return context.getSharedPreferences(CLASSNAME, MODE_PRIVATE).getString(SETTING_API_ROOT_URL, YouTube.DEFAULT_ROOT_URL);
    }

    /**
     * commit writes synchronously, so a job started after this call already sees the new root URL.
     */
    public static void setApiRootUrl(Context context, String rootUrl) {
        context.getSharedPreferences(CLASSNAME, MODE_PRIVATE).edit().putString(SETTING_API_ROOT_URL, rootUrl).commit();
    }

    /**
     * Deletes the search results stored up to now, then the videos no list uses. Calling it again does no harm.
     */
    public static void deleteSearchVideos(Context context) {
        // The time is taken when the request is made, not when the job runs. Search rows inserted
        // after this moment, for example by a search started later, have a greater _date_created
        // and survive the delete.
        final IntentBuilder builder = new IntentBuilder(context, ACTION_DELETE_SEARCH_VIDEOS, null);
        builder.getIntent().putExtra(EXTRA_TIME, System.currentTimeMillis());
        builder.start();
    }//deleteSearchVideos()

    /**
     * Intents are handled here only when their action is one of this service's own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to match, so it goes straight to BaseService.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        // Any action not in this array passes to BaseService.onStartCommand unchanged.
        for (String a : new String[]{ACTION_SEARCH_VIDEOS, ACTION_DELETE_SEARCH_VIDEOS, ACTION_CREATE_PLAYLIST,
                ACTION_DELETE_PLAYLIST, ACTION_CREATE_PLAYLIST_ITEM, ACTION_REMOVE_PLAYLIST_ITEMS,
                ACTION_UPDATE_PLAYLIST_VIDEOS, ACTION_UPDATE_LAST_SUBSCRIBED_CHANNEL, ACTION_UPDATE_SUBSCRIPTIONS,
                ACTION_DELETE_UNUSED_VIDEOS, ACTION_SIGN_OUT}) {
            if (a.equals(action)) {
                // executeCommand belongs to BaseService. Jobs can run at the same time as each
                // other, which is why upsertVideo and the synchronizer set are guarded.
                executeCommand(new Job(intent));
                // START_NOT_STICKY: if the process is killed, the system does not redeliver the
                // intent, so an interrupted job is not retried.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /** {@inheritDoc} Do not use wake lock. */
    @Override
    protected boolean shouldUseWakeLock() {
        // Returning false means BaseService takes no wake lock around these jobs.
        return false;
    }

    /**
     * Holds one start intent; run reads the extras for its action and calls the matching job
     * method of the outer service.
     */
    private class Job implements Runnable {

        private final Intent intent;

        Job(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Read before the try block so the catch can still tell a user edit from a
            // synchronizer.
            final String action = intent.getAction();
            try {
                if (ACTION_SEARCH_VIDEOS.equals(action))
                    searchVideos(intent.getStringExtra(EXTRA_SEARCH_QUERY), intent.getStringExtra(EXTRA_ACCOUNT_EMAIL));
                else if (ACTION_DELETE_SEARCH_VIDEOS.equals(action)) {
                    // When EXTRA_TIME is missing, the current time becomes the cutoff, so every
                    // existing search row goes. For example, a cutoff of 1000 deletes rows created
                    // at 900 or 1000 and keeps a row created at 1001.
                    getContentResolver().delete(uri(VideoProvider.SearchVideos.class), "_date_created <= ?",
                            new String[]{Long.toString(intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis()))});
                    // Drops the videos that were used only by the deleted search rows.
                    deleteUnusedVideos();
                }
                else if (ACTION_CREATE_PLAYLIST.equals(action))
                    createPlaylist();
                else if (ACTION_DELETE_PLAYLIST.equals(action))
                    deletePlaylist(intent.getLongExtra(EXTRA_PLAYLIST_ID, -1));
                else if (ACTION_CREATE_PLAYLIST_ITEM.equals(action))
                    createPlaylistItem(intent.getLongExtra(EXTRA_PLAYLIST_ID, -1), intent.getStringExtra(EXTRA_VIDEO_YOUTUBE_ID));
                else if (ACTION_REMOVE_PLAYLIST_ITEMS.equals(action))
                    removePlaylistItems(intent.getLongExtra(EXTRA_PLAYLIST_ID, -1),
                            intent.getStringArrayListExtra(EXTRA_VIDEO_YOUTUBE_IDS));
                else if (ACTION_UPDATE_PLAYLIST_VIDEOS.equals(action))
                    synchronizePlaylistVideos(intent.getLongExtra(EXTRA_PLAYLIST_ID, -1),
                            intent.getBooleanExtra(EXTRA_LOAD_NEXT_PAGE, false));
                else if (ACTION_UPDATE_LAST_SUBSCRIBED_CHANNEL.equals(action))
                    synchronizeChannelVideos(intent.getLongExtra(EXTRA_CHANNEL_ID, -1),
                            intent.getBooleanExtra(EXTRA_LOAD_NEXT_PAGE, false));
                else if (ACTION_UPDATE_SUBSCRIPTIONS.equals(action))
                    synchronizeSubscriptions(intent.getStringExtra(EXTRA_ACCOUNT_EMAIL));
                else if (ACTION_DELETE_UNUSED_VIDEOS.equals(action))
                    deleteUnusedVideos();
                else if (ACTION_SIGN_OUT.equals(action))
                    signOut(intent.getStringExtra(EXTRA_ACCOUNT_EMAIL));
                // Post pending intents are sent only after the job returns normally; after an
                // exception they are never sent.
                sendPostPendingIntents(intent);
            } catch (Throwable t) {
                Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
                // Changes the user asked for are reported; synchronizers fail quietly.
                if (ACTION_CREATE_PLAYLIST.equals(action) || ACTION_DELETE_PLAYLIST.equals(action)
                        || ACTION_CREATE_PLAYLIST_ITEM.equals(action) || ACTION_REMOVE_PLAYLIST_ITEMS.equals(action))
                    ToastsService.startToShowShortToast(getContext(), R.string.text__unknown_error_try_again);
            }
        }// run()

        /**
         * Creates the playlist on YouTube first, then stores the local row from the returned
         * resource, so the row holds the server's id, title, channel id and description. A missing
         * privacy extra counts as private.
         */
        private void createPlaylist() throws Exception {
            final String email = intent.getStringExtra(EXTRA_ACCOUNT_EMAIL);
            com.google.api.services.youtube.model.Playlist playlist = new com.google.api.services.youtube.model.Playlist()
                    .setSnippet(new PlaylistSnippet().setTitle(String.valueOf(intent.getCharSequenceExtra(EXTRA_PLAYLIST_DISPLAY_NAME))))
                    .setStatus(new PlaylistStatus().setPrivacyStatus(
                            intent.getBooleanExtra(EXTRA_PLAYLIST_IS_PRIVATE, true) ? "private" : "public"));
            // The requested parts, snippet and status, match the two parts set above.
            playlist = newYouTube(email).playlists()
                    .insert(YouTubeApis.Parts.SNIPPET + "," + YouTubeApis.Parts.STATUS, playlist).execute();

            final ContentValues values = new ContentValues();
            values.put(VideoProvider.Playlists.COLUMN_TYPE, VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT);
            values.put(VideoProvider.Playlists.COLUMN_DISPLAY_NAME, playlist.getSnippet().getTitle());
            values.put(VideoProvider.Playlists.COLUMN_YOUTUBE_ID, playlist.getId());
            values.put(VideoProvider.Playlists.COLUMN_ACCOUNT_EMAIL, email);
            values.put(VideoProvider.Playlists.COLUMN_ACCOUNT_ID, playlist.getSnippet().getChannelId());
            values.put(VideoProvider.Playlists.COLUMN_DESCRIPTION, playlist.getSnippet().getDescription());
            // A null URI throws, so the user sees the error toast; the playlist already created on
            // YouTube stays there.
            final Uri newPlaylistUri = getContentResolver().insert(uri(VideoProvider.Playlists.class), values);
            if (newPlaylistUri == null)
                throw new IllegalStateException("Cannot insert playlist " + playlist.getId());
            // parseId reads the numeric last path segment of the URI returned for the new row.
            final long playlistId = ContentUris.parseId(newPlaylistUri);

            // An optional first video. createPlaylistItem re-reads the new row, sees the account
            // type, and so also adds the item on YouTube.
            final String videoYouTubeId = intent.getStringExtra(EXTRA_VIDEO_YOUTUBE_ID);
            if (!TextUtils.isEmpty(videoYouTubeId))
                createPlaylistItem(playlistId, videoYouTubeId);

            // Broadcast only after the optional video is added, so receivers already see it in the
            // playlist.
            Gi3.sendBroadcast(getContext(),
                    new Intent(BROADCAST_ACTION_PLAYLIST_CREATED).putExtra(EXTRA_PLAYLIST_ID, playlistId));
        }// createPlaylist()
    }// Job

    //========== JOBS

    private void searchVideos(String query, String accountEmail) throws Exception {
        // An empty account email gives a client that calls with the API key. MAX_RESULTS caps this
        // single call, and no further pages are requested.
        final List<SearchResult> results = newYouTube(accountEmail).search().list(YouTubeApis.Parts.SNIPPET)
                .setQ(query)
                .setType("video")
                .setMaxResults((long) YouTubeApis.Searches.MAX_RESULTS)
                .setSafeSearch(YouTubeApis.Searches.SAFE_SEARCH_STRICT)
                .execute().getItems();

        // Used as the notification URI for thumbnail downloads, so lists of search results
        // refresh.
        final Uri searchVideosUri = uri(VideoProvider.SearchVideos.class);
        // Link rows go through the PARAM_REPLACE flag, so a row that conflicts with an existing
        // one is replaced instead of failing the batch.
        final Uri replaceUri = searchVideosUri.buildUpon()
                .appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build();
        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        if (results != null) {
            for (SearchResult result : results) {
                // Skips results with no id or whose kind is not a video, such as channel or
                // playlist results that the type filter still lets through.
                if (result.getId() == null || !YouTubeApis.Resources.YOUTUBE_VIDEO.equals(result.getId().getKind()))
                    continue;
                final String videoId = result.getId().getVideoId();
                // upsertVideo writes at once, outside the batch, so each video row exists before
                // its search link is committed.
                upsertVideo(videoId, result.getSnippet().getTitle(), result.getSnippet().getDescription(),
                        result.getSnippet().getPublishedAt(), result.getSnippet().getThumbnails());
                operations.add(CPOBuilder.newInsert(replaceUri)
                        .withValue(VideoProvider.SearchVideos.COLUMN_VIDEO_YOUTUBE_ID, videoId).build());
            }
        }
        // All search links commit in one batch after the loop; a failure here leaves the video
        // rows already written.
        applyBatch(operations);
        // Queues downloads only for video rows whose thumbnail_file is still null.
        downloadVideoThumbnails(searchVideosUri);
    }// searchVideos()

    /**
     * Removes a user playlist: on YouTube first when it is an account playlist, then locally with
     * its links.
     */
    private void deletePlaylist(long playlistId) throws Exception {
        final ContentValues playlist = queryPlaylist(playlistId);
        // An unknown id does nothing and raises no error.
        if (playlist == null)
            return;
        // Predefined playlists are never deleted, either remotely or locally.
        final int type = playlist.getAsInteger(VideoProvider.Playlists.COLUMN_TYPE);
        if (type == VideoProvider.Playlists.TYPE_PREDEFINED || type == VideoProvider.Playlists.TYPE_PREDEFINED_PRO)
            return;

        final String youTubeId = playlist.getAsString(VideoProvider.Playlists.COLUMN_YOUTUBE_ID);
        // Only account playlists with a YouTube id cause a network call; local-only playlists skip
        // straight to the local delete. A remote failure other than 404 throws before any local
        // row is touched.
        if (type == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT && !TextUtils.isEmpty(youTubeId)) {
            try {
                newYouTube(playlist.getAsString(VideoProvider.Playlists.COLUMN_ACCOUNT_EMAIL)).playlists()
                        .delete(youTubeId).execute();
            } catch (GoogleJsonResponseException e) {
                // Already gone there
                if (e.getStatusCode() != 404)
                    throw e;
            }
        }

        // The same single argument serves both link-table deletes.
        final String[] args = {Long.toString(playlistId)};
        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        // Link rows go in the same batch as the playlist row, so no playlist_videos or
        // profiles_playlists row is left pointing at a deleted id.
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.PlaylistVideos.class)).withSelection("playlist_id = ?", args).build());
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.ProfilesPlaylists.class)).withSelection("playlist_id = ?", args).build());
        operations.add(CPOBuilder.newDelete(itemUri(VideoProvider.Playlists.class, playlistId)).build());
        applyBatch(operations);
        // Resets the playlist's last-update time to 0, so an id used again later starts with no
        // history.
        AppSettings.setLastPlaylistVideosUpdated(this, playlistId, 0);
        // Cleans up videos that were used only by this playlist.
        deleteUnusedVideos();
    }// deletePlaylist()

    /**
     * Adds one video to a playlist, on YouTube too for account playlists.
     */
    private void createPlaylistItem(long playlistId, String videoYouTubeId) throws Exception {
        final ContentValues playlist = queryPlaylist(playlistId);
        // A missing playlist or a video already in it ends the job at once, with no network call.
        if (playlist == null || exists(VideoProvider.PlaylistVideos.class, "playlist_id = ? AND video_youtube_id = ?",
                Long.toString(playlistId), videoYouTubeId))
            return;

        // Non-account playlists have a null email, so this client uses the API key; it is then
        // used only for videos.list.
        final YouTube youTube = newYouTube(playlist.getAsString(VideoProvider.Playlists.COLUMN_ACCOUNT_EMAIL));
        // Fetches the video's details only when no local row has this id yet; an existing row is
        // left unchanged.
        if (!exists(VideoProvider.Videos.class, "youtube_id = ?", videoYouTubeId)) {
            final List<Video> videos = youTube.videos().list(YouTubeApis.Parts.SNIPPET).setId(videoYouTubeId)
                    .execute().getItems();
            if (videos != null) {
                for (Video video : videos)
                    upsertVideo(video.getId(), video.getSnippet().getTitle(), video.getSnippet().getDescription(),
                            video.getSnippet().getPublishedAt(), video.getSnippet().getThumbnails());
            }
        }

        String itemId = null;
        // Only account playlists get a remote item; for the others itemId stays null.
        if (playlist.getAsInteger(VideoProvider.Playlists.COLUMN_TYPE) == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT) {
            final PlaylistItem item = new PlaylistItem().setSnippet(new PlaylistItemSnippet()
                    .setPlaylistId(playlist.getAsString(VideoProvider.Playlists.COLUMN_YOUTUBE_ID))
                    .setResourceId(new ResourceId().setKind(YouTubeApis.Resources.YOUTUBE_VIDEO).setVideoId(videoYouTubeId)));
            // The returned item id is stored with the link, so removePlaylistItems can delete it
            // without a lookup.
            itemId = youTube.playlistItems().insert(YouTubeApis.Parts.SNIPPET, item).execute().getId();
        }

        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        operations.add(newPlaylistVideoInsert(playlistId, videoYouTubeId, itemId));
        applyBatch(operations);
        // The playlist_videos URI is notified as thumbnails arrive, so the playlist view
        // refreshes.
        downloadVideoThumbnails(uri(VideoProvider.PlaylistVideos.class));
    }// createPlaylistItem()

    /**
     * Removes the given videos from a playlist: remote items first for account playlists, then the
     * local links in one delete.
     */
    private void removePlaylistItems(long playlistId, ArrayList<String> videoYouTubeIds) throws Exception {
        final ContentValues playlist = queryPlaylist(playlistId);
        // A null or empty id list does nothing, matching IntentBuilder, which turns a null
        // collection into an empty list.
        if (playlist == null || videoYouTubeIds == null || videoYouTubeIds.isEmpty())
            return;

        if (playlist.getAsInteger(VideoProvider.Playlists.COLUMN_TYPE) == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT) {
            final YouTube youTube = newYouTube(playlist.getAsString(VideoProvider.Playlists.COLUMN_ACCOUNT_EMAIL));
            for (String videoYouTubeId : videoYouTubeIds) {
                // A stored item id is used when present. Otherwise the playlist is searched for
                // the video, which can return several items when the video was added more than
                // once, and all of them are deleted.
                final ContentValues row = queryRow(uri(VideoProvider.PlaylistVideos.class),
                        new String[]{VideoProvider.PlaylistVideos.COLUMN_VIDEO_PLAYLIST_YOUTUBE_ID},
                        "playlist_id = ? AND video_youtube_id = ?", Long.toString(playlistId), videoYouTubeId);
                final List<String> itemIds = new ArrayList<>();
                if (row != null && row.getAsString(VideoProvider.PlaylistVideos.COLUMN_VIDEO_PLAYLIST_YOUTUBE_ID) != null)
                    itemIds.add(row.getAsString(VideoProvider.PlaylistVideos.COLUMN_VIDEO_PLAYLIST_YOUTUBE_ID));
                else {
                    final List<PlaylistItem> items = youTube.playlistItems().list(YouTubeApis.Parts.SNIPPET)
                            .setPlaylistId(playlist.getAsString(VideoProvider.Playlists.COLUMN_YOUTUBE_ID))
                            .setVideoId(videoYouTubeId)
                            .execute().getItems();
                    if (items != null)
                        for (PlaylistItem item : items)
                            itemIds.add(item.getId());
                }
                // One remote delete per item. An exception stops the job before the local delete
                // below, so every local link stays in place.
                for (String itemId : itemIds)
                    youTube.playlistItems().delete(itemId).execute();
            }
        }

        // Argument layout: the playlist id first, then one argument per video. For example,
        // playlist 7 with videos a and b gives {"7", "a", "b"} and the clause IN (?,?).
        final String[] args = new String[videoYouTubeIds.size() + 1];
        args[0] = Long.toString(playlistId);
        for (int i = 0; i < videoYouTubeIds.size(); i++)
            args[i + 1] = videoYouTubeIds.get(i);
        getContentResolver().delete(uri(VideoProvider.PlaylistVideos.class),
                "playlist_id = ? AND video_youtube_id IN (" + placeholders(videoYouTubeIds.size()) + ")", args);
        // Removes videos that no other list still uses.
        deleteUnusedVideos();
    }// removePlaylistItems()

    /**
     * Loads one page of a playlist's items into playlist_videos: the first page by default, or the
     * stored next page when loadNextPage is true.
     */
    private void synchronizePlaylistVideos(long playlistId, boolean loadNextPage) throws Exception {
        // The key is the synchronizer name, a dot and the id, for example
        // PLAYLIST_VIDEOS_SYNCHRONIZER.5. It names both the running entry and the boolean state.
        final String key = Strings.joinWith('.', "PLAYLIST_VIDEOS_SYNCHRONIZER", playlistId);
        // A second request for the same playlist while one runs returns at once; it is not queued.
        if (!startSynchronizer(key, MSG_PLAYLIST_VIDEOS_SYNCHRONIZER_STATE_CHANGED))
            return;
        // The finally block always stops the synchronizer, including on the early returns below
        // and on exceptions.
        try {
            final ContentValues playlist = queryPlaylist(playlistId);
            if (playlist == null)
                return;
            final int type = playlist.getAsInteger(VideoProvider.Playlists.COLUMN_TYPE);
            final String youTubeId;
            String accountEmail = null;
            // The YouTube id of a predefined playlist depends on the profile, and accountEmail
            // stays null, so the API key is used.
            if (type == VideoProvider.Playlists.TYPE_PREDEFINED || type == VideoProvider.Playlists.TYPE_PREDEFINED_PRO)
                youTubeId = getPredefinedYouTubePlaylistId(playlistId);
            else if (type == VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT) {
                youTubeId = playlist.getAsString(VideoProvider.Playlists.COLUMN_YOUTUBE_ID);
                accountEmail = playlist.getAsString(VideoProvider.Playlists.COLUMN_ACCOUNT_EMAIL);
            }
            else
                youTubeId = null;
            // Local-only playlists, and profiles with no mapped id, have nothing to load.
            if (TextUtils.isEmpty(youTubeId))
                return;

            final String pageToken = playlist.getAsString(VideoProvider.Playlists.COLUMN_NEXT_PAGE_TOKEN);
            // A next-page request stops when there is no stored token or when the playlist already
            // holds MAX_RESULTS links, which caps how far paging goes.
            if (loadNextPage && (TextUtils.isEmpty(pageToken) || count(VideoProvider.PlaylistVideos.class,
                    "playlist_id = ?", Long.toString(playlistId)) >= YouTubeApis.Playlists.MAX_RESULTS))
                return;

            // Without loadNextPage the token is null and the first page loads. Earlier links are
            // not deleted, so items that left the playlist on YouTube stay locally.
            final PlaylistItemListResponse response = newYouTube(accountEmail).playlistItems()
                    .list(YouTubeApis.Parts.SNIPPET)
                    .setPlaylistId(youTubeId)
                    .setMaxResults(YouTubeApis.Playlists.MAX_RESULTS_PER_QUERY)
                    .setPageToken(loadNextPage ? pageToken : null)
                    .execute();

            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
            // Only items that passed the filter in upsertPlaylistItemVideos get a link, and each
            // link carries the item id.
            for (PlaylistItem item : upsertPlaylistItemVideos(response))
                operations.add(newPlaylistVideoInsert(playlistId, item.getSnippet().getResourceId().getVideoId(), item.getId()));
            // The token is stored even when it is null, which clears it after the last page, so a
            // later next-page request stops at the check above.
            operations.add(CPOBuilder.newUpdate(itemUri(VideoProvider.Playlists.class, playlistId))
                    .withValue(VideoProvider.Playlists.COLUMN_NEXT_PAGE_TOKEN, response.getNextPageToken()).build());
            applyBatch(operations);
            // Stored only after the batch succeeds, so a failed load keeps the old time.
            AppSettings.setLastPlaylistVideosUpdated(this, playlistId, System.currentTimeMillis());
            downloadVideoThumbnails(uri(VideoProvider.PlaylistVideos.class));
        } finally {
            stopSynchronizer(key, MSG_PLAYLIST_VIDEOS_SYNCHRONIZER_STATE_CHANGED);
        }
    }// synchronizePlaylistVideos()

    /**
     * Loads one page of a subscribed channel's uploads into channel_videos, with the same paging
     * rules as synchronizePlaylistVideos but without the row-count cap.
     */
    private void synchronizeChannelVideos(long channelId, boolean loadNextPage) throws Exception {
        final String key = Strings.joinWith('.', "SUBSCRIBED_CHANNELS_SYNCHRONIZER", channelId);
        if (!startSynchronizer(key, MSG_SUBSCRIBED_CHANNEL_SYNCHRONIZER_STATE_CHANGED))
            return;
        try {
            // The null selection reads the single row addressed by the item URI.
            final ContentValues channel = queryRow(itemUri(VideoProvider.Channels.class, channelId),
                    new String[]{VideoProvider.Channels.COLUMN_YOUTUBE_ID, VideoProvider.Channels.COLUMN_ACCOUNT_EMAIL,
                            VideoProvider.Channels.COLUMN_NEXT_PAGE_TOKEN}, null);
            if (channel == null)
                return;
            final String pageToken = channel.getAsString(VideoProvider.Channels.COLUMN_NEXT_PAGE_TOKEN);
            // With no stored token there is no next page to load, so the job ends.
            if (loadNextPage && TextUtils.isEmpty(pageToken))
                return;

            final YouTube youTube = newYouTube(channel.getAsString(VideoProvider.Channels.COLUMN_ACCOUNT_EMAIL));
            // The channel resource itself holds no videos; its contentDetails gives the uploads
            // playlist id that is listed below.
            final List<com.google.api.services.youtube.model.Channel> channels = youTube.channels().list(PART_CONTENT_DETAILS)
                    .setId(channel.getAsString(VideoProvider.Channels.COLUMN_YOUTUBE_ID)).execute().getItems();
            // A channel that no longer exists on YouTube ends the job without changing local rows.
            if (channels == null || channels.isEmpty())
                return;
            // Only the first returned channel is used, since the request asks for a single id.
            final PlaylistItemListResponse response = youTube.playlistItems().list(YouTubeApis.Parts.SNIPPET)
                    .setPlaylistId(channels.get(0).getContentDetails().getRelatedPlaylists().getUploads())
                    .setMaxResults(YouTubeApis.Playlists.MAX_RESULTS_PER_QUERY)
                    .setPageToken(loadNextPage ? pageToken : null)
                    .execute();

            // The replace flag lets a repeated load of the same page overwrite links instead of
            // failing the batch.
            final Uri replaceUri = uri(VideoProvider.ChannelVideos.class).buildUpon()
                    .appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build();
            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
            for (PlaylistItem item : upsertPlaylistItemVideos(response))
                operations.add(CPOBuilder.newInsert(replaceUri)
                        .withValue(VideoProvider.ChannelVideos.COLUMN_CHANNEL_ID, channelId)
                        .withValue(VideoProvider.ChannelVideos.COLUMN_VIDEO_YOUTUBE_ID, item.getSnippet().getResourceId().getVideoId())
                        .build());
            // A null next token clears the stored one after the last page.
            operations.add(CPOBuilder.newUpdate(itemUri(VideoProvider.Channels.class, channelId))
                    .withValue(VideoProvider.Channels.COLUMN_NEXT_PAGE_TOKEN, response.getNextPageToken()).build());
            applyBatch(operations);
            // Recorded under the channel id after the batch commits.
            AppSettings.setLastSubscribedChannelUpdated(this, channelId, System.currentTimeMillis());
            // Notifies the channel_videos URI while thumbnails download.
            downloadVideoThumbnails(uri(VideoProvider.ChannelVideos.class));
        } finally {
            stopSynchronizer(key, MSG_SUBSCRIBED_CHANNEL_SYNCHRONIZER_STATE_CHANGED);
        }
    }// synchronizeChannelVideos()

    /**
     * Mirrors the account's subscriptions into channels and removes the account's channels that
     * are no longer subscribed.
     */
    private void synchronizeSubscriptions(String accountEmail) throws Exception {
        // Keyed by account email, so different accounts can synchronize at the same time.
        final String key = Strings.joinWith('.', "SUBSCRIPTIONS_SYNCHRONIZER", accountEmail);
        if (!startSynchronizer(key, MSG_SUBSCRIPTIONS_SYNCHRONIZER_STATE_CHANGED))
            return;
        try {
            // All pages share one client, so one credential serves the whole loop.
            final YouTube youTube = newYouTube(accountEmail);
            final List<Subscription> subscriptions = new ArrayList<>();
            String pageToken = null;
            // Pages load until there is no next token or MAX_RESULTS is reached. The check runs
            // after a whole page is added, so the total can pass the cap by up to one page: for
            // example, pages of 50 and a cap of 120 load 150.
            do {
                final SubscriptionListResponse response = youTube.subscriptions().list(YouTubeApis.Parts.SNIPPET)
                        .setMine(true)
                        .setMaxResults(YouTubeApis.Playlists.MAX_RESULTS_PER_QUERY)
                        .setPageToken(pageToken)
                        .execute();
                if (response.getItems() != null)
                    subscriptions.addAll(response.getItems());
                pageToken = response.getNextPageToken();
            } while (!TextUtils.isEmpty(pageToken) && subscriptions.size() < YouTubeApis.Playlists.MAX_RESULTS);

            final Uri channelsUri = uri(VideoProvider.Channels.class);
            // Argument layout: the email first, then one channel id per subscription. Both deletes
            // below use this same array.
            final String[] args = new String[subscriptions.size() + 1];
            args[0] = accountEmail;
            for (int i = 0; i < subscriptions.size(); i++) {
                final Subscription subscription = subscriptions.get(i);
                final String channelYouTubeId = subscription.getSnippet().getResourceId().getChannelId();
                args[i + 1] = channelYouTubeId;

                final ContentValues values = new ContentValues();
                values.put(VideoProvider.Channels.COLUMN_DISPLAY_NAME, subscription.getSnippet().getTitle());
                values.put(VideoProvider.Channels.COLUMN_THUMBNAIL_URI, getThumbnailUrl(subscription.getSnippet().getThumbnails()));
                values.put(VideoProvider.Channels.COLUMN_PUBLISHED_TIME, toMillis(subscription.getSnippet().getPublishedAt()));
                values.put(VideoProvider.Channels.COLUMN_ACCOUNT_EMAIL, accountEmail);
                // Updates every row with this YouTube id, whatever its current account, and sets
                // it to this account. Only when no row matches is a new row inserted with the id
                // added.
                if (getContentResolver().update(channelsUri, values, "youtube_id = ?", new String[]{channelYouTubeId}) == 0) {
                    values.put(VideoProvider.Channels.COLUMN_YOUTUBE_ID, channelYouTubeId);
                    getContentResolver().insert(channelsUri, values);
                }
            }

            // The account's channels that are no longer subscribed, with their videos lists
            final String goneChannels = "account_email = ? AND youtube_id NOT IN (" + placeholders(subscriptions.size()) + ")";
            // The channel_videos delete comes first because its subquery finds channel ids through
            // the channels rows that the second delete removes.
            final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
            operations.add(CPOBuilder.newDelete(uri(VideoProvider.ChannelVideos.class))
                    .withSelection("channel_id IN (SELECT _id FROM channels WHERE " + goneChannels + ")", args).build());
            operations.add(CPOBuilder.newDelete(channelsUri).withSelection(goneChannels, args).build());
            // Both deletes commit in one batch.
            applyBatch(operations);
            // Recorded only after the local tables are in step.
            AppSettings.setLastSubscriptionsUpdated(this, accountEmail, System.currentTimeMillis());
            // Drops videos that were used only by the removed channels.
            deleteUnusedVideos();
            // Downloads channel thumbnails into the channels table, under the channels temp-file
            // tag.
            downloadThumbnails(VideoProvider.Channels.class, VideoProvider.Channels.COLUMN_THUMBNAIL_URI,
                    VideoProvider.Channels.THUMBNAIL_TEMP_FILE_TAG, channelsUri);
        } finally {
            stopSynchronizer(key, MSG_SUBSCRIPTIONS_SYNCHRONIZER_STATE_CHANGED);
        }
    }// synchronizeSubscriptions()

    /**
     * Deletes everything tied to the account locally, with no network call.
     */
    private void signOut(String accountEmail) throws Exception {
        // The same two arguments, type then email, serve the subquery and the direct playlist
        // delete.
        final String[] playlistArgs = {Integer.toString(VideoProvider.Playlists.TYPE_YOUTUBE_ACCOUNT), accountEmail};
        final String accountPlaylists = "SELECT _id FROM playlists WHERE type = ? AND account_email = ?";
        final String[] channelArgs = {accountEmail};
        final ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        // Link rows are deleted before the playlist rows, because both subqueries read the
        // playlists table.
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.PlaylistVideos.class))
                .withSelection("playlist_id IN (" + accountPlaylists + ")", playlistArgs).build());
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.ProfilesPlaylists.class))
                .withSelection("playlist_id IN (" + accountPlaylists + ")", playlistArgs).build());
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.Playlists.class))
                .withSelection("type = ? AND account_email = ?", playlistArgs).build());
        // Channel links go before channels for the same reason.
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.ChannelVideos.class))
                .withSelection("channel_id IN (SELECT _id FROM channels WHERE account_email = ?)", channelArgs).build());
        operations.add(CPOBuilder.newDelete(uri(VideoProvider.Channels.class))
                .withSelection("account_email = ?", channelArgs).build());
        applyBatch(operations);
        // Resets the last subscriptions update to 0, so signing in again starts a full
        // synchronization.
        AppSettings.setLastSubscriptionsUpdated(this, accountEmail, 0);
        // Drops the videos that only this account's lists used.
        deleteUnusedVideos();
    }// signOut()

    /** Deletes the videos that no playlist, channel or search uses, and their thumbnail files. */
    private void deleteUnusedVideos() {
        // Thumbnail file paths are collected before the delete, since the rows that hold them are
        // gone afterwards.
        final Uri videosUri = uri(VideoProvider.Videos.class);
        final List<String> files = new ArrayList<>();
        final Cursor c = getContentResolver().query(videosUri, new String[]{VideoProvider.Videos.COLUMN_THUMBNAIL_FILE},
                SELECTION_UNUSED_VIDEOS, null, null);
        if (c != null) {
            try {
                // Rows whose thumbnail was never downloaded have a null file and are skipped.
                while (c.moveToNext())
                    if (!c.isNull(0)) files.add(c.getString(0));
            } finally {
                c.close();
            }
        }
        getContentResolver().delete(videosUri, SELECTION_UNUSED_VIDEOS, null);
        // The cleaner service runs only when there are files to remove.
        if (!files.isEmpty()) {
            // The files are marked as belonging to ImageCacheProvider, the same provider that
            // downloadThumbnails uses.
            final TempFilesCleanerService.IntentBuilder cleaner = TempFilesCleanerService.IntentBuilder
                    .newCleaner(getContext()).setTempFileProviderClass(ImageCacheProvider.class);
            cleaner.addTempFilePaths(files.toArray(new String[files.size()]));
            cleaner.start();
        }
    }// deleteUnusedVideos()

    //========== HELPERS

    private YouTube newYouTube(String accountEmail) {
        // Builds a new client on each call, reading the current root URL setting.
        GoogleAccountCredential credential = null;
        // A null or empty email gives no credential; the client then calls with API_KEY.
        if (!TextUtils.isEmpty(accountEmail)) {
            credential = GoogleAccountCredential.usingOAuth2(getContext(), YouTubeUtils.getScopesAsCollection());
            // com.google is the Android account type for Google accounts; the OAuth scopes come
            // from YouTubeUtils.
            credential.setSelectedAccount(new Account(accountEmail, "com.google"));
        }
        final YouTube.Builder builder = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_name))
                .setRootUrl(getApiRootUrl(getContext()));
        // The API key is added only when no credential was built, so account calls carry only the
        // OAuth token.
        if (credential == null)
            builder.setYouTubeRequestInitializer(new YouTubeRequestInitializer(API_KEY));
        return builder.build();
    }// newYouTube()

    /** Marks the synchronizer as running; false if it runs already. */
    private boolean startSynchronizer(String key, int what) {
        // Only the set is locked; Set.add returns false when the key is already present, and that
        // refusal is atomic.
        synchronized (runningSynchronizers) {
            if (!runningSynchronizers.add(key))
                return false;
        }
        // The boolean state is set and the message sent outside the lock, after the key is
        // recorded.
        setBooleanValue(key, true);
        sendMessageToEventListeners(Message.obtain(null, what));
        return true;
    }

    /**
     * Runs from the finally blocks of the synchronizers, so the key is released even when a job
     * fails.
     */
    private void stopSynchronizer(String key, int what) {
        synchronized (runningSynchronizers) {
            runningSynchronizers.remove(key);
        }
        setBooleanValue(key, false);
        sendMessageToEventListeners(Message.obtain(null, what));
    }

    /**
     * The YouTube id of a predefined playlist for the current profile, or for its reference profile when the current
     * one is not predefined.
     */
    private String getPredefinedYouTubePlaylistId(long playlistId) {
        // Profile ids up to MAX_PREDEFINED_PROFILE_ID are predefined and used as they are. For a
        // higher id, the profile's reference is used when it lies in 0..MAX, otherwise
        // DEFAULT_PROFILE_ID. For example, with a max of 3, profile 12 referencing 2 uses 2, and
        // referencing 9 or nothing uses the default.
        long profileId = AppSettings.getProfileId(this);
        if (profileId > ProfileProvider.Profiles.MAX_PREDEFINED_PROFILE_ID) {
            final ContentValues profile = queryRow(
                    SimpleContract.getContentItemUri(this, ProfileProvider.class, ProfileProvider.Profiles.class, profileId),
                    new String[]{ProfileProvider.Profiles.COLUMN_REFERENCE_PROFILE_ID}, null);
            final Long referenceProfileId = profile == null
                    ? null : profile.getAsLong(ProfileProvider.Profiles.COLUMN_REFERENCE_PROFILE_ID);
            profileId = referenceProfileId != null && referenceProfileId >= 0
                    && referenceProfileId <= ProfileProvider.Profiles.MAX_PREDEFINED_PROFILE_ID
                    ? referenceProfileId : ProfileProvider.Profiles.DEFAULT_PROFILE_ID;
        }
        // The result can be null or empty, and synchronizePlaylistVideos then returns without a
        // request.
        return ProfileProvider.getYouTubePlaylistId(profileId, playlistId);
    }

    /** Upserts the videos of the playlist items worth showing, and returns those items. */
    private List<PlaylistItem> upsertPlaylistItemVideos(PlaylistItemListResponse response) {
        // Skips items that are not videos, items with no usable thumbnail, and items titled
        // exactly Private video or Deleted video. Each kept item's video is upserted, and the kept
        // items are returned so callers add links only for them.
        final List<PlaylistItem> result = new ArrayList<>();
        // A response with no items gives an empty list, so callers still update the page token.
        if (response.getItems() == null)
            return result;
        for (PlaylistItem item : response.getItems()) {
            final PlaylistItemSnippet snippet = item.getSnippet();
            if (snippet == null || snippet.getResourceId() == null
                    || !YouTubeApis.Resources.YOUTUBE_VIDEO.equals(snippet.getResourceId().getKind())
                    || getThumbnailUrl(snippet.getThumbnails()) == null
                    || "Private video".equals(snippet.getTitle()) || "Deleted video".equals(snippet.getTitle()))
                continue;
            upsertVideo(snippet.getResourceId().getVideoId(), snippet.getTitle(), snippet.getDescription(),
                    snippet.getPublishedAt(), snippet.getThumbnails());
            result.add(item);
        }
        return result;
    }

    /**
     * {@code videos.youtube_id} is not unique: updates the rows with the id, or inserts one. Jobs run at the same
     * time, so one at a time does this, or two could both insert the same video.
     */
    private synchronized void upsertVideo(String youTubeId, String title, String description,
                                          DateTime publishedAt, ThumbnailDetails thumbnails) {
        // The service monitor makes the update-or-insert step one unit, so two jobs cannot both
        // find zero rows and insert the same id.
        final Uri videosUri = uri(VideoProvider.Videos.class);
        final ContentValues values = new ContentValues();
        values.put(VideoProvider.Videos.COLUMN_DISPLAY_NAME, title);
        values.put(VideoProvider.Videos.COLUMN_DESCRIPTION, description);
        // A null publish time is stored as 0.
        values.put(VideoProvider.Videos.COLUMN_PUBLISHED_TIME, toMillis(publishedAt));
        values.put(VideoProvider.Videos.COLUMN_THUMBNAIL_URL, getThumbnailUrl(thumbnails));
        // update returns how many rows matched. youtube_id is added to the values only for the
        // insert, since the update already selects by it.
        if (getContentResolver().update(videosUri, values, "youtube_id = ?", new String[]{youTubeId}) == 0) {
            values.put(VideoProvider.Videos.COLUMN_YOUTUBE_ID, youTubeId);
            getContentResolver().insert(videosUri, values);
        }
    }

    /**
     * Replace-insert of one playlist link. itemId is null for non-account playlists and for rows
     * from a predefined playlist.
     */
    private ContentProviderOperation newPlaylistVideoInsert(long playlistId, String videoYouTubeId, String itemId) {
        return CPOBuilder.newInsert(uri(VideoProvider.PlaylistVideos.class).buildUpon()
                .appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build())
                .withValue(VideoProvider.PlaylistVideos.COLUMN_PLAYLIST_ID, playlistId)
                .withValue(VideoProvider.PlaylistVideos.COLUMN_VIDEO_YOUTUBE_ID, videoYouTubeId)
                .withValue(VideoProvider.PlaylistVideos.COLUMN_VIDEO_PLAYLIST_YOUTUBE_ID, itemId)
                .build();
    }

    /**
     * Downloads video thumbnails and notifies the given URI, so only the list that changed is
     * refreshed.
     */
    private void downloadVideoThumbnails(Uri notificationUri) {
        downloadThumbnails(VideoProvider.Videos.class, VideoProvider.Videos.COLUMN_THUMBNAIL_URL,
                VideoProvider.Videos.THUMBNAIL_TEMP_FILE_TAG, notificationUri);
    }

    /**
     * Downloads images for rows of the given table whose thumbnail_file is null, writes the file
     * path into that column and touches _date_modified. Both the videos and channels tables must
     * have those two columns.
     */
    private void downloadThumbnails(Class<? extends BaseEmptyTable> tableClass, String columnImageUri, String tag,
                                    Uri notificationUri) {
        ImageDownloaderService.IntentBuilder.newImageDownloader(getContext(), new String[]{THUMBNAILS_CATEGORY})
                .setSimpleProviderClass(VideoProvider.class)
                .setTableClass(tableClass)
                .setColumnImageUri(columnImageUri)
                .setColumnImageFile("thumbnail_file")
                .setColumnLastUpdate("_date_modified")
                .setTempFileProviderClass(ImageCacheProvider.class)
                .setTempFileTag(tag)
                .setQuerySelection("thumbnail_file IS NULL")
                .setNotificationUri(notificationUri)
                .start();
    }

    /**
     * Tries medium, then high, then default, and returns the first URL that is not empty. A null
     * result makes upsertPlaylistItemVideos drop the item.
     */
    private static String getThumbnailUrl(ThumbnailDetails thumbnails) {
        if (thumbnails == null)
            return null;
        for (Thumbnail thumbnail : new Thumbnail[]{thumbnails.getMedium(), thumbnails.getHigh(), thumbnails.getDefault()})
            if (thumbnail != null && !TextUtils.isEmpty(thumbnail.getUrl()))
                return thumbnail.getUrl();
        return null;
    }

    /**
     * DateTime.getValue is milliseconds since the epoch; null maps to 0.
     */
    private static long toMillis(DateTime dateTime) {
        return dateTime == null ? 0 : dateTime.getValue();
    }

    /**
     * Gives one ? per value, for example 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return Strings.joinWith(',', Collections.nCopies(count, "?").toArray());
    }

    private Uri uri(Class<? extends BaseEmptyTable> tableClass) {
        return SimpleContract.getContentUri(this, VideoProvider.class, tableClass);
    }

    private Uri itemUri(Class<? extends BaseEmptyTable> tableClass, long id) {
        return SimpleContract.getContentItemUri(this, VideoProvider.class, tableClass, id);
    }

    /**
     * Reads only the four columns the callers use: type, YouTube id, account email and next page
     * token.
     */
    private ContentValues queryPlaylist(long playlistId) {
        return queryRow(itemUri(VideoProvider.Playlists.class, playlistId), new String[]{
                VideoProvider.Playlists.COLUMN_TYPE, VideoProvider.Playlists.COLUMN_YOUTUBE_ID,
                VideoProvider.Playlists.COLUMN_ACCOUNT_EMAIL, VideoProvider.Playlists.COLUMN_NEXT_PAGE_TOKEN}, null);
    }

    /** @return the first row that matches, or null. */
    private ContentValues queryRow(Uri uri, String[] projection, String selection, String... selectionArgs) {
        // The query URI, selection and arguments come from the caller; only the first row is read.
        final Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (c == null)
            return null;
        try {
            // An empty result gives null, just like a null cursor.
            if (!c.moveToFirst())
                return null;
            final ContentValues result = new ContentValues();
            // cursorRowToContentValues copies each projected column of the current row.
            DatabaseUtils.cursorRowToContentValues(c, result);
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Counts by loading the _id of every matching row; a null cursor counts as 0.
     */
    private int count(Class<? extends BaseEmptyTable> tableClass, String selection, String... selectionArgs) {
        final Cursor c = getContentResolver().query(uri(tableClass), new String[]{"_id"}, selection, selectionArgs, null);
        if (c == null)
            return 0;
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private boolean exists(Class<? extends BaseEmptyTable> tableClass, String selection, String... selectionArgs) {
        return count(tableClass, selection, selectionArgs) > 0;
    }

    /**
     * Every table belongs to VideoProvider, so the Videos URI's authority serves all batches. An
     * empty list is skipped, and exceptions pass up to Job.run.
     */
    private void applyBatch(ArrayList<ContentProviderOperation> operations) throws Exception {
        if (!operations.isEmpty())
            getContentResolver().applyBatch(uri(VideoProvider.Videos.class).getAuthority(), operations);
    }

    //========== INTENT BUILDER

    /** Intent builder to work with {@link YouTubeServices}. */
    public static class IntentBuilder extends BaseService.IntentBuilder {

        /**
         * Without setAccountEmail the search runs with the API key.
         */
        public static IntentBuilder newVideoSearch(Context context, String query) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_SEARCH_VIDEOS, null);
            result.getIntent().putExtra(EXTRA_SEARCH_QUERY, query);
            return result;
        }

        /**
         * Starts out private; setPlaylistIsPrivate(false) makes it public, and setVideoYouTubeId
         * adds a first video.
         */
        public static IntentBuilder newPlaylistCreator(Context context, String accountEmail, CharSequence displayName) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_CREATE_PLAYLIST, null);
            result.getIntent()
                    .putExtra(EXTRA_ACCOUNT_EMAIL, accountEmail)
                    .putExtra(EXTRA_PLAYLIST_DISPLAY_NAME, displayName)
                    .putExtra(EXTRA_PLAYLIST_IS_PRIVATE, true);
            return result;
        }

        /**
         * Predefined playlists are ignored by the job.
         */
        public static IntentBuilder newPlaylistDeleter(Context context, long playlistId) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_DELETE_PLAYLIST, null);
            result.getIntent().putExtra(EXTRA_PLAYLIST_ID, playlistId);
            return result;
        }

        /**
         * If the video is already in the playlist, the job does nothing.
         */
        public static IntentBuilder newPlaylistItemCreator(Context context, long playlistId, String videoYouTubeId) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_CREATE_PLAYLIST_ITEM, null);
            result.getIntent().putExtra(EXTRA_PLAYLIST_ID, playlistId).putExtra(EXTRA_VIDEO_YOUTUBE_ID, videoYouTubeId);
            return result;
        }

        /** A null collection means no video. */
        public static IntentBuilder newPlaylistItemsRemover(Context context, long playlistId,
                                                            Collection<String> videoYouTubeIds) {
            // The ids are copied into an ArrayList because the intent extra takes only that type.
            final IntentBuilder result = new IntentBuilder(context, ACTION_REMOVE_PLAYLIST_ITEMS, null);
            result.getIntent()
                    .putExtra(EXTRA_PLAYLIST_ID, playlistId)
                    .putStringArrayListExtra(EXTRA_VIDEO_YOUTUBE_IDS, videoYouTubeIds == null
                            ? new ArrayList<String>() : new ArrayList<>(videoYouTubeIds));
            return result;
        }

        /**
         * The first page loads by default; setLoadNextPage(true) asks for the stored next page
         * instead.
         */
        public static IntentBuilder newPlaylistVideosSynchronizer(Context context, long playlistId) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_UPDATE_PLAYLIST_VIDEOS, null);
            result.getIntent().putExtra(EXTRA_PLAYLIST_ID, playlistId);
            return result;
        }

        /**
         * Pairs with setLoadNextPage, as for playlists.
         */
        public static IntentBuilder newChannelVideosSynchronizer(Context context, long channelId) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_UPDATE_LAST_SUBSCRIBED_CHANNEL, null);
            result.getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            return result;
        }

        /**
         * The email also names the synchronizer key, so each account runs separately.
         */
        public static IntentBuilder newSubscriptionsSynchronizer(Context context, String accountEmail) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_UPDATE_SUBSCRIPTIONS, null);
            result.getIntent().putExtra(EXTRA_ACCOUNT_EMAIL, accountEmail);
            return result;
        }

        /**
         * Needs no extras.
         */
        public static IntentBuilder newUnusedVideosDeleteJob(Context context) {
            return new IntentBuilder(context, ACTION_DELETE_UNUSED_VIDEOS, null);
        }

        /**
         * Removes only local data; nothing is sent to YouTube.
         */
        public static IntentBuilder newSignOutJob(Context context, String accountEmail) {
            final IntentBuilder result = new IntentBuilder(context, ACTION_SIGN_OUT, null);
            result.getIntent().putExtra(EXTRA_ACCOUNT_EMAIL, accountEmail);
            return result;
        }

        /**
         * Private, so every intent comes from one of the factory methods above with a known
         * action.
         */
        private IntentBuilder(Context context, String action, Uri data) {
            super(context, YouTubeServices.class, action, data);
            setAutoBuildUriForPendingIntent(true);
        }// IntentBuilder()

        /**
         * Returns this builder cast to the caller's type, so calls can chain.
         */
        public <T extends IntentBuilder> T setAccountEmail(String accountEmail) {
            getIntent().putExtra(EXTRA_ACCOUNT_EMAIL, accountEmail);
            return (T) this;
        }

        public <T extends IntentBuilder> T setPlaylistIsPrivate(boolean isPrivate) {
            getIntent().putExtra(EXTRA_PLAYLIST_IS_PRIVATE, isPrivate);
            return (T) this;
        }

        public <T extends IntentBuilder> T setVideoYouTubeId(String videoYouTubeId) {
            getIntent().putExtra(EXTRA_VIDEO_YOUTUBE_ID, videoYouTubeId);
            return (T) this;
        }

        public <T extends IntentBuilder> T setLoadNextPage(boolean loadNextPage) {
            getIntent().putExtra(EXTRA_LOAD_NEXT_PAGE, loadNextPage);
            return (T) this;
        }
    }// IntentBuilder
}
