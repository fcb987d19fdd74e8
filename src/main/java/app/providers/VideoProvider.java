/*
 * Declares the schema of the app's video database as annotated interfaces that SimpleProvider
 * turns into tables, and serves them from videos.sqlite. Videos holds per-video metadata keyed by
 * a YouTube id, and the search, channel and playlist link tables refer to a video through
 * video_youtube_id. Channel and playlist links also point at the local _id of a Channels or
 * Playlists row. Predefined playlists use fixed _id values 0 to 9: a static block maps those ids
 * to icon and string resources, buildPredefinedPlaylistsAsync rewrites the predefined rows as one
 * batch, and getPredefinedPlaylistDisplayName reads the name map. ProfilesPlaylists records
 * whether each profile sees each playlist.
 */
package app.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.util.LongSparseArray;

import app.R;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;

@SuppressWarnings({ "UnusedDeclaration", "WeakerAccess" })
public class VideoProvider extends SimpleProvider {

    // Rows come back most recently modified first by default. _date_modified is not declared here,
    // so it must come from the BaseTimingTable base.
    @Table(defaultSortOrder = "_date_modified DESC", value = Videos.TABLE_NAME)
    public interface Videos extends BaseTimingTable {

        String TABLE_NAME = "videos";

        /**
         * Every video must have this value. SearchVideos, ChannelVideos and PlaylistVideos join on
         * this column rather than on _id.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        String COLUMN_YOUTUBE_ID = "youtube_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DESCRIPTION = "description";

        @Column(hasDefaultValue = true, type = Column.Type.INTEGER)
        String COLUMN_PUBLISHED_TIME = "published_time";

        @Column(type = Column.Type.TEXT)
        String COLUMN_THUMBNAIL_URL = "thumbnail_url";

        /**
         * Defaults to 0, so a video whose length was never written reads as zero rather than null.
         */
        @Column(hasDefaultValue = true, defaultValueAsLong = 0, type = Column.Type.INTEGER)
        String COLUMN_DURATION = "duration";

        String THUMBNAIL_TEMP_FILE_TAG = "17184844-afa5-487b-b1b6-9a2d34d207f6";
        @Column(type = Column.Type.TEXT)
        String COLUMN_THUMBNAIL_FILE = "thumbnail_file";

    }//class Videos

    @Table(value = SearchVideos.TABLE_NAME)
    public interface SearchVideos extends BaseTimingTable {

        String TABLE_NAME = "search_videos";

        /**
         * This column is unique as well as a foreign key, so a video can appear at most once in
         * the search table. A second row with the same YouTube id violates the constraint.
         */
        @Column(type = Column.Type.TEXT, foreignKey = true, foreignKeyReferenceTable = Videos.class, foreignKeyReferenceColumn = Videos.COLUMN_YOUTUBE_ID, notNull = true, unique = true)
        String COLUMN_VIDEO_YOUTUBE_ID = "video_youtube_id";

    }//class SearchVideos

    @Table(value = Channels.TABLE_NAME)
    public interface Channels extends BaseTimingTable {

        String TABLE_NAME = "channels";

        /**
         * Unlike Videos.COLUMN_YOUTUBE_ID this column is unique, so each YouTube channel is stored
         * once. ChannelVideos links to the channel's _id, not to this value.
         */
        @Column(type = Column.Type.TEXT, notNull = true, unique = true)
        String COLUMN_YOUTUBE_ID = "youtube_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * Defaults to 0 when a channel is inserted without it.
         */
        @Column(hasDefaultValue = true, defaultValueAsLong = 0, type = Column.Type.INTEGER)
        String COLUMN_YOUTUBE_VERIFIED = "youtube_verified";

        String THUMBNAIL_TEMP_FILE_TAG = "fe237755-1836-4fd7-859d-d9a210ef6e26";
        @Column(type = Column.Type.TEXT)
        String COLUMN_THUMBNAIL_FILE = "thumbnail_file";

        /**
         * This column is an URI version of {@link #COLUMN_THUMBNAIL_FILE}.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_THUMBNAIL_URI = "thumbnail_uri";

        @Column(hasDefaultValue = true, defaultValueAsLong = 0, type = Column.Type.INTEGER)
        String COLUMN_PUBLISHED_TIME = "published_time";

        @Column(type = Column.Type.TEXT)
        String COLUMN_NEXT_PAGE_TOKEN = "next_page_token";

        @Column(type = Column.Type.TEXT)
        String COLUMN_ACCOUNT_EMAIL = "account_email";

    }//class Channels

    // The videos of a subscribed channel; channel_id is the Channels row's _id.
    @Table(value = ChannelVideos.TABLE_NAME, columnsExtraStatements = {"UNIQUE(" + ChannelVideos.COLUMN_CHANNEL_ID + "," + ChannelVideos.COLUMN_VIDEO_YOUTUBE_ID + ")"})
    public interface ChannelVideos extends BaseTimingTable {

        String TABLE_NAME = "channel_videos";

        // Points at the Channels row's _id, not at the YouTube channel id. The UNIQUE(channel_id,
        // video_youtube_id) clause lets one video belong to several channels, but only once to
        // each.
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true, foreignKeyReferenceTable = Channels.class, foreignKeyReferenceColumn = BaseColumns._ID)
        String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT, notNull = true, foreignKey = true, foreignKeyReferenceTable = Videos.class, foreignKeyReferenceColumn = Videos.COLUMN_YOUTUBE_ID)
        String COLUMN_VIDEO_YOUTUBE_ID = "video_youtube_id";

    }//class ChannelVideos

    // The composite UNIQUE clause lets the same video sit in many playlists but at most once in
    // any one of them. A repeated (playlist, video) pair violates it.
    @Table(value = PlaylistVideos.TABLE_NAME, columnsExtraStatements = {"UNIQUE(" + PlaylistVideos.COLUMN_PLAYLIST_ID + "," + PlaylistVideos.COLUMN_VIDEO_YOUTUBE_ID + ")"})
    public interface PlaylistVideos extends BaseTimingTable {

        String TABLE_NAME = "playlist_videos";

        // References Playlists._id. For predefined playlists that is one of the fixed
        // ID_PLAYLIST_* values 0 to 9.
        @Column(type = Column.Type.INTEGER, notNull = true, foreignKey = true, foreignKeyReferenceTable = Playlists.class, foreignKeyReferenceColumn = BaseColumns._ID)
        String COLUMN_PLAYLIST_ID = "playlist_id";

        @Column(type = Column.Type.TEXT, notNull = true, foreignKey = true, foreignKeyReferenceTable = Videos.class, foreignKeyReferenceColumn = Videos.COLUMN_YOUTUBE_ID)
        String COLUMN_VIDEO_YOUTUBE_ID = "video_youtube_id";

        // Kept beside the video's own YouTube id. Unlike the two columns above it, it is neither
        // required nor part of the unique pair.
        @Column(type = Column.Type.TEXT)
        String COLUMN_VIDEO_PLAYLIST_YOUTUBE_ID = "video_playlist_youtube_id";

    }//class PlaylistVideos

    // Orders by sort_order first and breaks ties by display name, ignoring case. Predefined rows
    // are written with sort orders 0 to 9, all distinct, so ties can only arise among other rows.
    @Table(value = Playlists.TABLE_NAME, defaultSortOrder = Playlists.COLUMN_SORT_ORDER + "," + Playlists.COLUMN_DISPLAY_NAME + " COLLATE NOCASE")
    public interface Playlists extends BaseTimingTable {

        String TABLE_NAME = "playlists";

        /**
         * These are the values stored in COLUMN_TYPE. buildPredefinedPlaylistsAsync deletes and
         * reinserts only TYPE_PREDEFINED and TYPE_PREDEFINED_PRO rows, so rows of the other types
         * survive a rebuild.
         */
        int TYPE_PREDEFINED = 0;
        int TYPE_PREDEFINED_PRO = 1;
        int TYPE_USER_DEFINED = 2;
        int TYPE_YOUTUBE_ACCOUNT = 3;
        int TYPE_UNKNOWN = -1;

        /**
         * Each id is the previous one plus one, giving SHOWS = 0 up to MY_YOUTUBE = 9. These
         * values are written straight into _id. Changing one moves that row's key, detaches it
         * from its icon and name entries, and leaves existing PlaylistVideos rows pointing at the
         * old key.
         */
        long ID_PLAYLIST_SHOWS = 0;
        long ID_PLAYLIST_MUSIC = ID_PLAYLIST_SHOWS + 1;
        long ID_PLAYLIST_LEARNING = ID_PLAYLIST_MUSIC + 1;
        long ID_PLAYLIST_PUPPETS = ID_PLAYLIST_LEARNING + 1;
        long ID_PLAYLIST_LULLABIES = ID_PLAYLIST_PUPPETS + 1;
        long ID_PLAYLIST_ANIMATED_FILM_MUSIC = ID_PLAYLIST_LULLABIES + 1;
        long ID_PLAYLIST_TOYS_BOY = ID_PLAYLIST_ANIMATED_FILM_MUSIC + 1;
        long ID_PLAYLIST_TOYS_GIRL = ID_PLAYLIST_TOYS_BOY + 1;
        long ID_PLAYLIST_KIDS_GAMING = ID_PLAYLIST_TOYS_GIRL + 1;
        long ID_PLAYLIST_MY_YOUTUBE = ID_PLAYLIST_KIDS_GAMING + 1;
        /**
         * Holds the nine ids SHOWS through KIDS_GAMING, which are 0 to 8. ID_PLAYLIST_MY_YOUTUBE
         * (9) is not in this array, although it has an icon and a name and
         * buildPredefinedPlaylistsAsync inserts it.
         */
        long[] PREDEFINED_PLAYLIST_IDS = new long[]{
                ID_PLAYLIST_SHOWS,
                ID_PLAYLIST_MUSIC,
                ID_PLAYLIST_LEARNING,
                ID_PLAYLIST_PUPPETS,
                ID_PLAYLIST_LULLABIES,
                ID_PLAYLIST_ANIMATED_FILM_MUSIC,
                ID_PLAYLIST_TOYS_BOY,
                ID_PLAYLIST_TOYS_GIRL,
                ID_PLAYLIST_KIDS_GAMING
        };
        /**
         * Interface fields cannot be assigned later, but these maps are mutable and are filled by
         * VideoProvider's static block, not by Playlists itself. Java initializes a nested
         * interface separately from its enclosing class, so code that reads these maps before
         * VideoProvider has been initialized sees them empty.
         */
        LongSparseArray<Integer> MAP_PLAYLIST_IDS_ICON_IDS = new LongSparseArray<>();

        /**
         * Keyed like the icon map, but holds string resource ids; getPredefinedPlaylistDisplayName
         * reads it.
         */
        LongSparseArray<Integer> MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS = new LongSparseArray<>();

        /**
         * Plain predefined playlists default to visible (1) and the pro ones to hidden (0).
         * ProfilesPlaylists.COLUMN_PLAYLIST_VISIBLE itself defaults to 1.
         */
        int PREDEFINED_PLAYLISTS_DEFAULT_VISIBILITY = 1;
        int PREDEFINED_PRO_PLAYLISTS_DEFAULT_VISIBILITY = 0;

        /**
         * One of the {@code TYPE_*} values.
         */
        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_TYPE = "type";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_NEXT_PAGE_TOKEN = "next_page_token";

        /**
         * Unique, but can be null.
         */
        @Column(type = Column.Type.TEXT, unique = true)
        String COLUMN_YOUTUBE_ID = "youtube_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_ACCOUNT_EMAIL = "account_email";

        @Column(type = Column.Type.TEXT)
        String COLUMN_ACCOUNT_ID = "account_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DESCRIPTION = "description";

        /**
         * 0x7f is 127, well above the 0 to 9 written for predefined rows. A playlist inserted
         * without a sort order therefore falls after them in the default ordering.
         */
        @Column(hasDefaultValue = true, defaultValueAsLong = 0x7f, notNull = true, type = Column.Type.INTEGER)
        String COLUMN_SORT_ORDER = "sort_order";

    }//class Playlists

    static {
        //========== Playlists

        //--- Icon
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_SHOWS, R.drawable.ic__tab__tv__white);
        // All ten ids get an icon, MY_YOUTUBE included. LongSparseArray.put replaces any earlier
        // value for a key, so a repeated id here would keep only the last drawable.
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_MUSIC, R.drawable.ic__tab__music__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_LEARNING, R.drawable.ic__tab__book__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_PUPPETS, R.drawable.ic__tab__puppets__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_LULLABIES, R.drawable.ic__tab__lullabies__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC, R.drawable.ic__tab__animated_film_music__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_TOYS_BOY, R.drawable.ic__tab__toys_boy__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_TOYS_GIRL, R.drawable.ic__tab__toys_girl__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_KIDS_GAMING, R.drawable.ic__tab__kids_gaming__white);
        Playlists.MAP_PLAYLIST_IDS_ICON_IDS.put(Playlists.ID_PLAYLIST_MY_YOUTUBE, R.drawable.ic__tab__youtube__white);

        //---Name
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_SHOWS, R.string.shows);
        // Covers the same ten ids as the icon map. An id left out here makes
        // getPredefinedPlaylistDisplayName return null for it.
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_MUSIC, R.string.music);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_LEARNING, R.string.learning);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_PUPPETS, R.string.puppets);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_LULLABIES, R.string.lullabies);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC, R.string.text__animated_film_music);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_TOYS_BOY, R.string.text__toys_boy);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_TOYS_GIRL, R.string.text__toys_girl);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_KIDS_GAMING, R.string.text__kids_gaming);
        Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.put(Playlists.ID_PLAYLIST_MY_YOUTUBE, R.string.text__my_youtube);
    }//static

    /**
     * Helper method helps building predefined playlists.
     * <p>
     * Note that this method first deletes all the old predefined playlists, then inserts them
     * again.
     *
     * @param context Context
     */
    public static void buildPredefinedPlaylistsAsync(final Context context) {
        // Resolves the content URI of this provider's Playlists table. Its authority also
        // addresses the batch built below.
        final Uri uriPlaylists =
                SimpleContract.getContentUri(context, VideoProvider.class, Playlists.class);

        // The delete and inserts added below are collected on this builder and handed off together
        // by start() at the end.
        final CPOExecutor.IntentBuilder builder =
                CPOExecutor.IntentBuilder.newBatchOperations(context, null, uriPlaylists.getAuthority());

        //--- Clean up the old data
        builder.addOperations(
                CPOBuilder
                        .newDelete(uriPlaylists)
                        .withSelection(Strings.join(Playlists.COLUMN_TYPE, "IN", '(', Playlists.TYPE_PREDEFINED, ',', Playlists.TYPE_PREDEFINED_PRO, ')'), null)
                        .build());

        //========== Insert
        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_SHOWS)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 0)
                        .build());

        // Each insert sets _id explicitly to its fixed ID_PLAYLIST_* value, which keeps the rows
        // aligned with the icon and name maps. The delete added before the inserts removes rows of
        // both predefined types first, so those keys are free again when the inserts run.
        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_MUSIC)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 1)
                        .build());

        // None of the inserts writes display_name. Predefined rows rely on
        // getPredefinedPlaylistDisplayName for their titles.
        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_LEARNING)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 2)
                        .build());

        // From PUPPETS through KIDS_GAMING the rows are TYPE_PREDEFINED_PRO. Only SHOWS, MUSIC,
        // LEARNING and MY_YOUTUBE are TYPE_PREDEFINED.
        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_PUPPETS)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED_PRO)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 3)
                        .build());

        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_LULLABIES)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED_PRO)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 4)
                        .build());

        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED_PRO)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 5)
                        .build());

        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_TOYS_BOY)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED_PRO)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 6)
                        .build());

        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_TOYS_GIRL)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED_PRO)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 7)
                        .build());

        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_KIDS_GAMING)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED_PRO)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 8)
                        .build());

        // MY_YOUTUBE is inserted as TYPE_PREDEFINED with sort order 9, the last of the ten
        // predefined rows.
        builder.addOperations(
                CPOBuilder
                        .newInsert(uriPlaylists)
                        .withValue(BaseColumns._ID, Playlists.ID_PLAYLIST_MY_YOUTUBE)
                        .withValue(Playlists.COLUMN_TYPE, Playlists.TYPE_PREDEFINED)
                        .withValue(Playlists.COLUMN_SORT_ORDER, 9)
                        .build());

        // Submits the batch: one delete followed by ten inserts, in the order they were added.
        builder.start();
    }//buildPredefinedPlaylistsAsync()

    // Looks up a localized title for a playlist id in the name map. For example, 9 maps to
    // R.string.text__my_youtube and returns that string. An id not in the map, such as 42, gets
    // the default 0, which is never a valid resource id, so the method returns null without
    // calling getString. Calling this static method initializes VideoProvider, so its static block
    // has already filled the map.
    public static String getPredefinedPlaylistDisplayName(Context context, long playlistId) {
        final int resId = Playlists.MAP_PLAYLIST_IDS_DISPLAY_NAME_IDS.get(playlistId, 0);
        return resId == 0 ? null : context.getString(resId);
    }//getPredefinedPlaylistDisplayName()

    // Declares no foreign keys: profile_id and playlist_id are plain required integers. The
    // composite UNIQUE clause allows one row per profile and playlist pair. This table extends
    // BaseTable rather than BaseTimingTable, unlike the others here.
    @Table(value = ProfilesPlaylists.TABLE_NAME, columnsExtraStatements = {"UNIQUE(" + ProfilesPlaylists.COLUMN_PROFILE_ID + "," + ProfilesPlaylists.COLUMN_PLAYLIST_ID + ")"})
    public interface ProfilesPlaylists extends BaseTable {

        String TABLE_NAME = "profiles_playlists";

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_PROFILE_ID = "profile_id";

        @Column(type = Column.Type.INTEGER, notNull = true)
        String COLUMN_PLAYLIST_ID = "playlist_id";

        /**
         * Whether the playlist is visible for the profile.
         */
        @Column(hasDefaultValue = true, defaultValueAsLong = 1, notNull = true, type = Column.Type.INTEGER)
        String COLUMN_PLAYLIST_VISIBLE = "playlist_visible";

    }//class ProfilesPlaylists

    @Override
    protected String getDatabaseFileName() {
        // Names the single SQLite file that holds all the tables above. Changing it points the
        // provider at a different file.
        return "videos.sqlite";
    }//getDatabaseFileName()

}//class VideoProvider
