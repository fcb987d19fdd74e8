/*
 * Tests the home screen's video lists and the player through an AppHost, which starts activities
 * and services and polls until a condition holds. Each test starts the launcher, finishes the
 * first-run guide, then calls shownPage to wait for the visible PlaylistVideosFragment to list a
 * given number of videos. The first test covers thumbnails and the image cache, pull-to-refresh
 * after the playlist rows are deleted, loading more by scrolling, switching tabs, rebuilding the
 * view, and listener removal. The second test taps list items and the play-all and shuffle-all
 * buttons, then reads the played ids through watch.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppHost;
import app.R;
import app.activities.MainActivity;
import app.providers.ImageCacheProvider;
import app.providers.VideoProvider;
import app.services.YouTubeServices;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.temp_file_provider.TempFileProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideosFragmentTest {
    /**
     * Created fresh in setUp and stopped in tearDown, so no test reuses another's started
     * components.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ShadowView.setUseRealDrawTraversals(true); // so that the animation ending a pull runs to its end
    }

    @After
    public void tearDown() {
        // The draw-traversal flag is static on the shadow, so it is reset here or later tests in
        // the same run would keep it.
        ShadowView.setUseRealDrawTraversals(false);
        host.stop();
    }

    /** @return the page shown on the home screen, once it lists {@code count} videos. */
    private PlaylistVideosFragment shownPage(MainActivity activity, int count) throws InterruptedException {
        // A one-element array lets the polling lambda store the page it finds, because a lambda
        // can only capture effectively final locals.
        final PlaylistVideosFragment[] page = new PlaylistVideosFragment[1];
        host.runUntil(count + " videos listed", 60, () -> {
            // Re-scans the home fragment's child pages on every poll, so a page that becomes
            // visible after a tab change or refresh is picked up; page[0] keeps the last visible
            // PlaylistVideosFragment found.
            for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment)
                    .getChildFragmentManager().getFragments())
                if (f.getUserVisibleHint() && f instanceof PlaylistVideosFragment) page[0] = (PlaylistVideosFragment) f;
            // Ready only on an exact count match, so shownPage(activity, 0) waits until the
            // deleted videos have left the list.
            return page[0] != null && page[0].getRecyclerView().getAdapter().getItemCount() == count;
        });
        return page[0];
    }

    @Test
    public void aTabListsItsVideosWithThumbnailsAndRefreshesAndLoadsMoreOnDemand() throws Exception {
        final MainActivity activity = (MainActivity) host.startLauncher();
        // Starting the launcher opens the first-run guide; finishing it returns to the home screen
        // before the list is checked.
        host.start(shadowOf(activity).getNextStartedActivity()).finish(); // the first-run guide
        PlaylistVideosFragment page = shownPage(activity, 50);
        final TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(0, tabs.getSelectedTabPosition()); // Shows
        // The list's items share one time, so its first item is whichever the database gives first.
        final RecyclerView list = page.getRecyclerView();
        // Thumbnails arrive after the rows do, so this polls until the first row's image view is
        // visible.
        host.runUntil("a thumbnail", 30, () -> list.getChildAt(0).findViewById(
                R.id.fragment__playlist_videos__list_item__image__thumbnail).getVisibility() == View.VISIBLE);
        // The title is compared against the adapter's own cursor, not a fixed name, because the
        // database decides which row comes first.
        final Cursor shown = ((RecyclerFragment.BaseCursorAdapter<?>) list.getAdapter()).getCursor();
        shown.moveToFirst();
        assertEquals(shown.getString(shown.getColumnIndex("display_name")), ((TextView) list.getChildAt(0).findViewById(
                R.id.fragment__playlist_videos__list_item__text__title)).getText().toString());
        host.settle(); // once the first start settles, one image-cache row and one file per listed video
        // One row is expected in ImageCacheProvider's temp-file table for each of the 50 listed
        // videos.
        try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                ImageCacheProvider.class, TempFileProvider.TempFiles.class), null, null, null, null)) {
            assertEquals(50, c.getCount());
        }
        // The same 50 is expected as files in the temp-files directory, so rows and files match
        // one for one.
        assertEquals(50, host.app.getDir(TempFileProvider.DIR_TEMP_FILES, 0).list().length);

        // With its videos gone, the list asks to be pulled down; pulling it down fetches them again.
        host.app.getContentResolver().delete(SimpleContract.getContentUri(host.app, VideoProvider.class,
                VideoProvider.PlaylistVideos.class), "playlist_id = 0", null);
        // The same page instance is kept, so its view can be checked for the empty-list text once
        // the count reaches 0.
        shownPage(activity, 0);
        assertTrue(AppHost.texts(page.getView()).contains(activity.getString(R.string.text__no_videos_pull_down_to_refresh)));
        final View swipe = page.getView().findViewById(R.id.swipe_refresh);
        // Every event shares one timestamp: a press at y=10, thirteen moves from 40 to 400 in
        // steps of 30, and a release at 400, so the drag is 390 pixels long.
        final long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 400; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        // Reassigned to whichever page is visible after the refresh, because the scroll below acts
        // on that page.
        page = shownPage(activity, 50);

        // Scrolling to the end of a full page loads the next one.
        page.getRecyclerView().scrollToPosition(49);
        shownPage(activity, 60);

        tabs.getTabAt(1).select(); // Music
        shownPage(activity, 6);

        // Its view built again (detached, then attached), the home screen shows its tabs again.
        final FragmentManager fm = activity.getSupportFragmentManager();
        final Fragment videos = fm.findFragmentById(R.id.fad7_f5f48ccd__fragment);
        // commitNow runs each transaction at once, so the attach acts on a fragment that is
        // already detached.
        fm.beginTransaction().detach(videos).commitNow();
        fm.beginTransaction().attach(videos).commitNow();
        // The tab layout is looked up again, not read from tabs, because rebuilding the view
        // creates new views.
        host.runUntil("the tabs again", 10,
                () -> ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount() > 0);

        // Once the pages are gone, the service they listened to holds none of them.
        fm.beginTransaction().remove(videos).commitNow();
        // Reads the private eventListeners list of the bound YouTubeServices by reflection; a size
        // of 0 means every page unregistered itself when it was removed.
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(host.service(new Intent(host.app,
                YouTubeServices.class)), "eventListeners")).size());
    }

    /** @return the ids of the first {@code count} videos the player started by {@code intent} plays, one a minute. */
    static List<String> watch(AppHost host, Intent intent, int count) throws Exception {
        final FragmentActivity player = (FragmentActivity) host.start(intent);
        // Expects the player fragment's first child to be a TextView whose text starts with the
        // playing video's id, followed by a space.
        final TextView screen = (TextView) ((ViewGroup) player.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment).getView()).getChildAt(0);
        host.runUntil("a video playing", 10, () -> screen.getText().length() > 0);
        final List<String> ids = new ArrayList<>();
        // A 30-second head start puts each sample in the middle of a one-minute video, at 30 s, 90
        // s, 150 s and so on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        for (int i = 0; i < count; i++) {
            // The first space-separated word of the screen text is taken as the video id.
            ids.add(screen.getText().toString().split(" ")[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }
        // Finishing the player lets the next watch call start its own player.
        player.finish();
        return ids;
    }

    @Test
    public void aTappedVideoPlaysOnThroughItsListAndPlayAllAndShuffleAllPlayTheWholeList() throws Exception {
        final MainActivity activity = (MainActivity) host.startLauncher();
        host.start(shadowOf(activity).getNextStartedActivity()).finish(); // the first-run guide
        final PlaylistVideosFragment page = shownPage(activity, 50);
        final List<String> listed = new ArrayList<>();
        final Cursor cursor = ((RecyclerFragment.BaseCursorAdapter<?>) page.getRecyclerView().getAdapter()).getCursor();
        // Collects the youtube_id of every row in the order the list shows them.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            listed.add(cursor.getString(cursor.getColumnIndex("youtube_id")));

        // Tapping the item at index 1 should play listed[1], then listed[2].
        page.getRecyclerView().getChildAt(1).performClick();
        assertEquals(listed.subList(1, 3), watch(host, shadowOf(activity).getNextStartedActivity(), 2));

        // Play all starts from the first item, so listed[0] and listed[1] are expected.
        page.getView().findViewById(R.id.cmd_view__play_all).performClick();
        assertEquals(listed.subList(0, 2), watch(host, shadowOf(activity).getNextStartedActivity(), 2));

        page.getView().findViewById(R.id.cmd_view__shuffle_all).performClick();
        final List<String> shuffled = watch(host, shadowOf(activity).getNextStartedActivity(), 50);
        assertNotEquals(listed, shuffled);
        // Sets ignore order and collapse duplicates, so this checks that the shuffle played the
        // same distinct ids as the list.
        assertEquals(new TreeSet<>(listed), new TreeSet<>(shuffled));
    }
}
