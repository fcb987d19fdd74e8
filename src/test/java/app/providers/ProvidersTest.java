/*
 * Tests ProfileProvider and VideoProvider through the application's ContentResolver, using
 * SimpleContract URIs for the profile, playlist and profile-playlist tables. Helpers insert
 * profiles and user-defined playlists and read one column of a cursor as strings. The tests cover
 * setting up predefined profiles, rebuilding predefined playlists, the raw-SQL and replace query
 * parameters, and item-URI updates that move _date_modified forward.
 */
package app.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.R;
import app.providers.ProfileProvider.Profiles;
import app.providers.VideoProvider.Playlists;
import app.providers.VideoProvider.ProfilesPlaylists;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.StartedServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri profiles = SimpleContract.getContentUri(app, ProfileProvider.class, Profiles.class);
    private final Uri playlists = SimpleContract.getContentUri(app, VideoProvider.class, Playlists.class);

    /**
     * Reads from the cursor's current position to the end, so a freshly queried cursor yields
     * every row, and closes the cursor so callers can pass a query inline.
     */
    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
            values.add(cursor.getString(index));
        cursor.close();
        return values;
    }

    private Uri insertProfile(String name) {
        ContentValues values = new ContentValues();
        values.put(Profiles.COLUMN_DISPLAY_NAME, name);
        // Each profile inserted here has all three player controls switched on.
        values.put(Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE, 1);
        values.put(Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT, 1);
        values.put(Profiles.COLUMN_PLAYER_CONTROL_TIMELINE, 1);
        return resolver.insert(profiles, values);
    }

    private Uri insertPlaylist(String name, long dateModified) {
        ContentValues values = new ContentValues();
        values.put(Playlists.COLUMN_TYPE, Playlists.TYPE_USER_DEFINED);
        values.put(Playlists.COLUMN_DISPLAY_NAME, name);
        // The caller sets _date_modified, so a test can later tell whether the provider changed
        // it.
        values.put(Playlists._DATE_MODIFIED, dateModified);
        return resolver.insert(playlists, values);
    }

    @Test
    public void setupPredefinedProfilesReplacesAllProfilesWithTheFourPredefinedOnes() {
        // "Before" is inserted ahead of the setup so the result can show that the setup deletes
        // it.
        insertProfile("Before");
        ProfileProvider.setupPredefinedProfiles(app);
        insertProfile("After");

        // The default order puts user-defined profiles (type 0) before predefined ones (type 999).
        assertEquals(List.of("After", app.getString(R.string.text__toddler_girl), app.getString(R.string.text__toddler_boy),
                        app.getString(R.string.text__child_girl), app.getString(R.string.text__child_boy)),
                column(resolver.query(profiles, new String[]{Profiles.COLUMN_DISPLAY_NAME}, null, null, null), 0));
    }

    @Test
    public void buildPredefinedPlaylistsAsyncRebuildsThePredefinedPlaylistsAndKeepsUserOnes() throws Exception {
        ContentValues values = new ContentValues();
        // The explicit _id of 100 keeps the user playlist clear of the ids the predefined
        // playlists use.
        values.put(Playlists._ID, 100);
        values.put(Playlists.COLUMN_TYPE, Playlists.TYPE_USER_DEFINED);
        values.put(Playlists.COLUMN_DISPLAY_NAME, "Mine");
        resolver.insert(playlists, values);
        // Called twice before the queued services run, yet the result lists each predefined
        // playlist only once.
        VideoProvider.buildPredefinedPlaylistsAsync(app);
        VideoProvider.buildPredefinedPlaylistsAsync(app);
        StartedServices.runAll();

        // ifnull falls back to _id when display_name is null, so the expected list means ten
        // unnamed rows with ids 0 to 9, then "Mine".
        assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "Mine"),
                column(resolver.query(playlists, new String[]{"ifnull(display_name, _id)"}, null, null, null), 0));
    }

    @Test
    public void useRawSqlRunsTheSelectionAsAStatementAndWatchesTheTableUri() {
        insertPlaylist("A", 0);
        insertPlaylist("B", 0);
        // With PARAM_USE_RAW_SQL the provider runs the selection as a whole SQL statement, binding
        // the selection arguments into it.
        Uri raw = playlists.buildUpon().appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, SimpleContract.TRUE_AS_STRING).build();

        Cursor cursor = resolver.query(raw, null, "SELECT count(*), max(display_name) FROM playlists WHERE type=?",
                new String[]{String.valueOf(Playlists.TYPE_USER_DEFINED)}, null);
        assertTrue(cursor.moveToFirst());
        // Two user-defined playlists were inserted, and the larger of their names "A" and "B" is
        // "B".
        assertEquals(2, cursor.getInt(0));
        assertEquals("B", cursor.getString(1));
        // The cursor watches the playlists table URI, so changes to that table reach anyone
        // observing it.
        assertEquals(playlists, cursor.getNotificationUri());
        cursor.close();
    }

    @Test
    public void insertWithReplaceReplacesTheRowBreakingAUniqueConstraintAndAPlainOneIsRefused() {
        Uri uri = SimpleContract.getContentUri(app, VideoProvider.class, ProfilesPlaylists.class);
        ContentValues values = new ContentValues();
        values.put(ProfilesPlaylists.COLUMN_PROFILE_ID, 1);
        values.put(ProfilesPlaylists.COLUMN_PLAYLIST_ID, 2);
        assertNotNull(resolver.insert(uri, values));

        values.put(ProfilesPlaylists.COLUMN_PLAYLIST_VISIBLE, 0);
        // A second insert of the same profile and playlist pair returns null, so a plain insert is
        // refused.
        assertNull(resolver.insert(uri, values));
        // Adding PARAM_REPLACE to the URI makes the same insert succeed by replacing the existing
        // row.
        assertNotNull(resolver.insert(uri.buildUpon().appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build(), values));

        // Only one row remains and it holds the new visibility of 0, so the row was replaced
        // rather than a second one added.
        assertEquals(List.of("0"), column(resolver.query(uri, new String[]{ProfilesPlaylists.COLUMN_PLAYLIST_VISIBLE}, null, null, null), 0));
    }

    @Test
    public void anItemUriUpdatesOnlyItsRowAndBumpsItsDateModified() {
        Uri first = insertPlaylist("A", 1);
        insertPlaylist("B", 1);
        ContentValues values = new ContentValues();
        values.put(Playlists.COLUMN_DISPLAY_NAME, "C");
        assertEquals(1, resolver.update(first, values, null, null));

        // Ordered by _id, so the playlist inserted first, the one updated, is read first.
        Cursor cursor = resolver.query(playlists, new String[]{"_id", Playlists.COLUMN_DISPLAY_NAME, Playlists._DATE_MODIFIED},
                null, null, "_id");
        assertTrue(cursor.moveToFirst());
        assertEquals(ContentUris.parseId(first), cursor.getLong(0));
        assertEquals("C", cursor.getString(1));
        // A value above the 1 that was inserted shows the provider wrote a new date on update.
        assertTrue(cursor.getLong(2) > 1);
        assertTrue(cursor.moveToNext());
        // The other row keeps its name "B" and its date of 1, so the item URI touched only its own
        // row.
        assertArrayEquals(new Object[]{"B", 1L}, new Object[]{cursor.getString(1), cursor.getLong(2)});
        cursor.close();
    }
}
