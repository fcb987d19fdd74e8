/*
 * Defines the schema of a profiles table for a content provider and holds fixed lookup data for
 * the four predefined profiles. The nested Profiles interface declares the table name, default
 * sort order and column names, and annotations carry each column's SQL type, nullability and
 * default. setupPredefinedProfiles sends one batch through the ContentResolver that first deletes
 * rows and then inserts the predefined profiles with fixed IDs 0 to 3, so rerunning it resets
 * them. A static map, filled once when the class loads, pairs a predefined profile ID and a
 * playlist ID with a playlist identifier string, and getYouTubePlaylistId reads that map using
 * ProfilePlaylist as the key type.
 */
package app.providers;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.R;

import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.CPOBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The class body adds only static helpers, a private key type and the database file name;
 * everything else about the provider is inherited from SimpleProvider.
 */
public class ProfileProvider extends SimpleProvider {
    /**
     * This interface contains information on profiles.
     *
     * @see Table
     */
    @Table(value = "profiles", defaultSortOrder = Profiles.COLUMN_TYPE + ","
            + Profiles.COLUMN_SORT_ORDER + "," + Profiles.COLUMN_DISPLAY_NAME
            + " COLLATE NOCASE")
    public static interface Profiles extends BaseTimingTable {
        /**
         * Default profile ID.
         */
        static final long DEFAULT_PROFILE_ID = Profiles.ID_PROFILE_TODDLER_GIRL;

        /**
         * This is the type of predefined profiles.
         */
        static final int TYPE_PREDEFINED = 999;
        /**
         * We need this constant for user-defined profiles.
         */
        static final int TYPE_USER_DEFINED = 0;
        /**
         * "Unknown" type.
         */
        static final int TYPE_UNKNOWN = -1;

        /**
         * The name of the column that holds {@code type} value.
         */
        @bratania.android.simpleprovider.annotation.Column(
                defaultValueAsLong = TYPE_USER_DEFINED,
                hasDefaultValue = true,
                notNull = true,
                type = Column.Type.INTEGER)
        static final String COLUMN_TYPE = "type";

        /**
         * The name of the column that holds {@code sort_order} value.
         */
        @Column(
                defaultValueAsLong = Profiles.USER_DEFINED_DEFAULT_SORT_ORDER,
                hasDefaultValue = true,
                notNull = true,
                type = Column.Type.INTEGER)
        static final String COLUMN_SORT_ORDER = "sort_order";
        /**
         * This is the default sort order for user-defined profiles.
         */
        static final int USER_DEFINED_DEFAULT_SORT_ORDER = TYPE_PREDEFINED;

        /**
         * The name of the column that holds {@code display_name} value.
         */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_DISPLAY_NAME = "display_name";

        /**
         * The name of the column that holds {@code description} value.
         */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_DESCRIPTION = "description";

        /**
         * The name of the column that holds {@code image_uri} value.
         */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_IMAGE_URI = "image_uri";

        /**
         * The name of the column that holds {@code pin} value. It contains PIN
         * code to authenticate.
         */
        @Column(type = bratania.android.simpleprovider.annotation.Column.Type.TEXT)
        static final String COLUMN_PIN = "pin";

        /**
         * The name of the column that holds {@code pin_enabled} value. It
         * indicates weather pin should be used or not. Value is {@code 1} means
         * <em>pin enabled</em>, otherwise, <em>pin disabled</em>. 0 (zero) is
         * the default value.
         */
        @Column(
                defaultValueAsLong = Profiles.DEFAULT_PIN_ENABLED,
                hasDefaultValue = true,
                type = Column.Type.INTEGER)
        static final String COLUMN_PIN_ENABLED = "pin_enabled";
        /**
         * Zero is the pin_enabled default declared in the annotation above. The inserts in
         * setupPredefinedProfiles never set this column or the pin column, so predefined profiles
         * get whatever default those columns declare.
         */
        static final int DEFAULT_PIN_ENABLED = 0;

        /**
         * The name of the column that holds {@code player_control__play_pause}
         * value. It indicates weather the profile could "pause" and "resume"
         * player.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        static final String COLUMN_PLAYER_CONTROL_PLAY_PAUSE = "player_control__play_pause";

        /**
         * The name of the column that holds {@code player_control__prev_next}
         * value. It indicates weather the profile could play "next" and "prev"
         * media.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        static final String COLUMN_PLAYER_CONTROL_PREV_NEXT = "player_control__prev_next";

        /**
         * The name of the column that holds {@code player_control__timeline}
         * value. It indicates weather the profile could move player to a
         * beginning or end of a media.
         */
        @Column(notNull = true, type = Column.Type.INTEGER)
        static final String COLUMN_PLAYER_CONTROL_TIMELINE = "player_control__timeline";

        /**
         * The name of the column that holds {@code reference_profile_id} value.
         * Default value of this column is -1 (minus one).
         */
        @Column(
                defaultValueAsLong = -1,
                hasDefaultValue = true,
                type = Column.Type.INTEGER)
        static final String COLUMN_REFERENCE_PROFILE_ID = "reference_profile_id";

        //
        // Values below are predefined data.
        //

        /**
         * Id of toddler girl profile.
         */
        static final long ID_PROFILE_TODDLER_GIRL = 0;
        /**
         * Predefined IDs run consecutively from 0 for toddler girl up to 3, the value
         * MAX_PREDEFINED_PROFILE_ID takes, and setupPredefinedProfiles writes these exact values
         * into _ID.
         */
        static final long ID_PROFILE_TODDLER_BOY = 1;
        /**
         * Child profiles get 1 in all three player-control columns, while toddler profiles get 0.
         */
        static final long ID_PROFILE_CHILD_GIRL = 2;
        /**
         * Highest predefined ID. Adding another predefined profile would also mean updating
         * MAX_PREDEFINED_PROFILE_ID, adding an insert in setupPredefinedProfiles and adding its
         * map entries.
         */
        static final long ID_PROFILE_CHILD_BOY = 3;

        /**
         * Max id of predefined profiles.
         */
        static final long MAX_PREDEFINED_PROFILE_ID = ID_PROFILE_CHILD_BOY;
    }

    /**
     * Store YouTube playlist identities of each profiles.
     */
    private static final Map<ProfilePlaylist, String> MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS = new HashMap<>();

    static {
        // Each profile gets nine entries, one per playlist constant, in the same playlist order
        // for all four profiles, giving 36 keys in total. Several keys share the same value
        // string, which is allowed because only keys must be unique. A put with a key equal to an
        // earlier one would replace that value silently, since HashMap keeps one value per equal
        // key.
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_SHOWS), "PLkSw7py7jLNG2W7mQu4cxu9rWmWGQGQ6-");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_MUSIC), "PLkSw7py7jLNEgnyD0TP1JulLYP5yx5ajz");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_LEARNING), "PLkSw7py7jLNFjB_amatZRb8MD35yVCS59");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_PUPPETS), "PLkSw7py7jLNErsYGwY12h1yaTenY8WNgn");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_LULLABIES), "PLkSw7py7jLNHw4aw-QhFzLsQNIJnJbxP6");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC), "PLkSw7py7jLNHzRC_KUu8YkiLESCohaSis");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_TOYS_BOY), "PLkSw7py7jLNH66YJmA3L4oEF7UZLJrWAU");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_TOYS_GIRL), "PLkSw7py7jLNF-uqrju8goaNmRcUUQfapp");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_GIRL, VideoProvider.Playlists.ID_PLAYLIST_KIDS_GAMING), "PLkSw7py7jLNHa1cuDN_s8_O9vEl-5CndD");
        // The toddler boy block repeats the toddler girl values except for the shows playlist,
        // which has its own string.
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_SHOWS), "PLkSw7py7jLNHyGaQsaKjWUxrasr-jyMUj");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_MUSIC), "PLkSw7py7jLNEgnyD0TP1JulLYP5yx5ajz");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_LEARNING), "PLkSw7py7jLNFjB_amatZRb8MD35yVCS59");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_PUPPETS), "PLkSw7py7jLNErsYGwY12h1yaTenY8WNgn");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_LULLABIES), "PLkSw7py7jLNHw4aw-QhFzLsQNIJnJbxP6");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC), "PLkSw7py7jLNHzRC_KUu8YkiLESCohaSis");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_TOYS_BOY), "PLkSw7py7jLNH66YJmA3L4oEF7UZLJrWAU");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_TOYS_GIRL), "PLkSw7py7jLNF-uqrju8goaNmRcUUQfapp");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_TODDLER_BOY, VideoProvider.Playlists.ID_PLAYLIST_KIDS_GAMING), "PLkSw7py7jLNHa1cuDN_s8_O9vEl-5CndD");
        // In the child girl block, shows, music and learning differ from the toddler values, while
        // the other six match them.
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_SHOWS), "PLkSw7py7jLNFkNBMDsSToOkFFE2wrpKm2");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_MUSIC), "PLkSw7py7jLNEqJmkqhkk5H3DByMtsG5q4");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_LEARNING), "PLkSw7py7jLNEDNnlkF4HRGAl4BCYoWcXA");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_PUPPETS), "PLkSw7py7jLNErsYGwY12h1yaTenY8WNgn");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_LULLABIES), "PLkSw7py7jLNHw4aw-QhFzLsQNIJnJbxP6");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC), "PLkSw7py7jLNHzRC_KUu8YkiLESCohaSis");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_TOYS_BOY), "PLkSw7py7jLNH66YJmA3L4oEF7UZLJrWAU");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_TOYS_GIRL), "PLkSw7py7jLNF-uqrju8goaNmRcUUQfapp");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_GIRL, VideoProvider.Playlists.ID_PLAYLIST_KIDS_GAMING), "PLkSw7py7jLNHa1cuDN_s8_O9vEl-5CndD");
        // In the child boy block, learning matches child girl, shows and music have their own
        // strings, and the remaining six match every other profile.
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_SHOWS), "PLkSw7py7jLNEXRZ8eCLQuz5x45wpiuNvw");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_MUSIC), "PLkSw7py7jLNGu4_r__JWg_Yao76nwFpTI");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_LEARNING), "PLkSw7py7jLNEDNnlkF4HRGAl4BCYoWcXA");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_PUPPETS), "PLkSw7py7jLNErsYGwY12h1yaTenY8WNgn");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_LULLABIES), "PLkSw7py7jLNHw4aw-QhFzLsQNIJnJbxP6");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_ANIMATED_FILM_MUSIC), "PLkSw7py7jLNHzRC_KUu8YkiLESCohaSis");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_TOYS_BOY), "PLkSw7py7jLNH66YJmA3L4oEF7UZLJrWAU");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_TOYS_GIRL), "PLkSw7py7jLNF-uqrju8goaNmRcUUQfapp");
        MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.put(new ProfilePlaylist(Profiles.ID_PROFILE_CHILD_BOY, VideoProvider.Playlists.ID_PLAYLIST_KIDS_GAMING), "PLkSw7py7jLNHa1cuDN_s8_O9vEl-5CndD");
    }

    /**
     * Deletes all profiles, then inserts the predefined ones.
     *
     * @param context
     *            this is to get strings.
     */
    public static void setupPredefinedProfiles(final Context context) {
        // Builds the content URI for the profiles table of this provider. Its authority is reused
        // below to address applyBatch.
        final Uri URI = SimpleContract.getContentUri(context, ProfileProvider.class, Profiles.class);

        // Collects all five operations so they reach the provider in a single applyBatch call, in
        // list order.
        ArrayList<ContentProviderOperation> operations = CPOBuilder.newOperations();
        // The delete comes first and carries no selection. Inserting the fixed _ID values 0 to 3
        // after it keeps them from meeting rows that a previous run left behind.
        operations.add(CPOBuilder.newDelete(URI).build());
        // Type 999 and sort order 0 place toddler girl first among predefined profiles under the
        // table's default order, after any user-defined rows of type 0. The three player-control
        // columns are notNull with no default, so every insert here has to set them.
        operations.add(CPOBuilder.newInsert(URI)
                .withValue(Profiles._ID, Profiles.ID_PROFILE_TODDLER_GIRL)
                .withValue(Profiles.COLUMN_TYPE, Profiles.TYPE_PREDEFINED)
                .withValue(Profiles.COLUMN_DISPLAY_NAME, context.getString(R.string.text__toddler_girl))
                .withValue(Profiles.COLUMN_DESCRIPTION, context.getString(R.string.text__toddler_profile__description))
                .withValue(Profiles.COLUMN_IMAGE_URI, Ru.getDrawableUri(context, R.drawable.ic__profile__toddler_girl__white__56dp).toString())
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE, 0)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT, 0)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_TIMELINE, 0)
                .withValue(Profiles.COLUMN_SORT_ORDER, 0)
                .build());
        // Toddler boy uses the same description string as toddler girl and sort order 1, and its
        // player controls stay at 0.
        operations.add(CPOBuilder.newInsert(URI)
                .withValue(Profiles._ID, Profiles.ID_PROFILE_TODDLER_BOY)
                .withValue(Profiles.COLUMN_TYPE, Profiles.TYPE_PREDEFINED)
                .withValue(Profiles.COLUMN_DISPLAY_NAME, context.getString(R.string.text__toddler_boy))
                .withValue(Profiles.COLUMN_DESCRIPTION, context.getString(R.string.text__toddler_profile__description))
                .withValue(Profiles.COLUMN_IMAGE_URI, Ru.getDrawableUri(context, R.drawable.ic__profile__toddler_boy__white__56dp).toString())
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE, 0)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT, 0)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_TIMELINE, 0)
                .withValue(Profiles.COLUMN_SORT_ORDER, 1)
                .build());
        // Child girl switches all three player controls to 1 and uses sort order 2.
        operations.add(CPOBuilder.newInsert(URI)
                .withValue(Profiles._ID, Profiles.ID_PROFILE_CHILD_GIRL)
                .withValue(Profiles.COLUMN_TYPE, Profiles.TYPE_PREDEFINED)
                .withValue(Profiles.COLUMN_DISPLAY_NAME, context.getString(R.string.text__child_girl))
                .withValue(Profiles.COLUMN_DESCRIPTION, context.getString(R.string.text__child_profile__description))
                .withValue(Profiles.COLUMN_IMAGE_URI, Ru.getDrawableUri(context, R.drawable.ic__profile__child_girl__white__56dp).toString())
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE, 1)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT, 1)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_TIMELINE, 1)
                .withValue(Profiles.COLUMN_SORT_ORDER, 2)
                .build());
        // Child boy uses sort order 3 and matches child girl except for its name and icon. Its ID
        // equals MAX_PREDEFINED_PROFILE_ID.
        operations.add(CPOBuilder.newInsert(URI)
                .withValue(Profiles._ID, Profiles.ID_PROFILE_CHILD_BOY)
                .withValue(Profiles.COLUMN_TYPE, Profiles.TYPE_PREDEFINED)
                .withValue(Profiles.COLUMN_DISPLAY_NAME, context.getString(R.string.text__child_boy))
                .withValue(Profiles.COLUMN_DESCRIPTION, context.getString(R.string.text__child_profile__description))
                .withValue(Profiles.COLUMN_IMAGE_URI, Ru.getDrawableUri(context, R.drawable.ic__profile__child_boy__white__56dp).toString())
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE, 1)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT, 1)
                .withValue(Profiles.COLUMN_PLAYER_CONTROL_TIMELINE, 1)
                .withValue(Profiles.COLUMN_SORT_ORDER, 3)
                .build());
        // ContentResolver.applyBatch declares RemoteException and OperationApplicationException.
        // Catching Throwable also covers runtime errors raised by the provider.
        try {
            // Operations are applied in list order, so the delete runs before the four inserts.
            context.getContentResolver().applyBatch(URI.getAuthority(), operations);
        } catch (Throwable t) {
            // A failure is only logged, with the throwable attached so its stack trace is kept.
            // The method then returns normally, so callers get no signal that the reset failed.
            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
        }
    }

    /**
     * Get playlist identity of a profile.
     *
     * @param profileId  refer {@link Profiles#_ID}.
     * @param playlistId the predefined playlist ID.
     * @return playlist identity of a profile. {@code null} if playlist identity
     * not found.
     */
    public static String getYouTubePlaylistId(long profileId, long playlistId) {
        // A new key is built on each call, and the lookup works because ProfilePlaylist compares
        // by value. Any pair not put in the static block, such as a profile ID above 3, returns
        // null.
        return MAP_PROFILE_PLAYLISTS_YOUTUBE_IDS.get(new ProfilePlaylist(profileId, playlistId));
    }

    @Override
    protected String getDatabaseFileName() {
        // This file name differs from the image-cache.sqlite name that the image cache provider in
        // the same package returns.
        return "profiles.sqlite";
    }

    /**
     * An immutable pair used only as a map key. equals and hashCode both read exactly the two
     * final fields, which keeps them consistent with each other.
     */
    private static class ProfilePlaylist {
        public final long predefinedProfileId;
        public final long predefinedPlaylistId;

        public ProfilePlaylist(long predefinedProfileId, long predefinedPlaylistId) {
            this.predefinedProfileId = predefinedProfileId;
            this.predefinedPlaylistId = predefinedPlaylistId;
        }

        @Override
        public boolean equals(Object o) {
            // Null returns false before the class check, which would otherwise call getClass on
            // null.
            if (o == null)
                return false;
            if (this == o)
                return true;
            // This requires the exact same runtime class, so an instance of a subclass never
            // equals a ProfilePlaylist.
            if (getClass() != o.getClass())
                return false;
            ProfilePlaylist pp = (ProfilePlaylist) o;
            // Both IDs must match. For example, keys (0, x) and (1, x) stay distinct even when
            // they map to the same value string.
            return pp.predefinedProfileId == predefinedProfileId && pp.predefinedPlaylistId == predefinedPlaylistId;
        }

        @Override
        public int hashCode() {
            // Combines the two IDs linearly, then uses Long's hash to fold the sum to an int. For
            // profile 2 and playlist 5 the sum is 6 + 35 = 41, and its Long hash is 41. Different
            // pairs can share a hash, for example (7, 0) and (0, 3) both give 21, and equals then
            // tells them apart.
            return Long.valueOf(3 * predefinedProfileId + 7 * predefinedPlaylistId).hashCode();
        }
    }
}
