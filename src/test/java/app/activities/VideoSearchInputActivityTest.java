/*
 * Exercises video search end to end in an AppHost: the query box, the results screen and its list,
 * playing a result, clearing results on back, and suggesting a past query. SearchableSearchManager
 * supplies the searchable info that SearchView needs for suggestions. openSearch and searchView
 * reach the SearchView from home's menu or from a started screen, and tests drive it with
 * setQuery. A query of spaces only must start nothing.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.AppHost;
import app.R;
import app.fragments.RecyclerFragment;
import app.providers.VideoProvider;

import bratania.android.simpleprovider.SimpleContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Installs the shadow below in place of SearchManager for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoSearchInputActivityTest.SearchableSearchManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows are visible, as the search box's suggestions need
public class VideoSearchInputActivityTest {

    /** The system's part Robolectric leaves out: an activity's searchable info, read from its meta-data. */
    @Implements(SearchManager.class)
    public static class SearchableSearchManager {
        /**
         * Gets the activity's searchable XML resource id from its android.app.searchable
         * meta-data, then passes that parsed XML to SearchableInfo's static getActivityMetaData
         * through reflection and returns what it builds.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            final Context context = RuntimeEnvironment.getApplication();
            // Needs the activity to declare this meta-data. Without any, metaData is null, and a
            // missing key yields 0, which is not a loadable XML resource.
            final int xml = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA)
                    .metaData.getInt("android.app.searchable");
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(XmlPullParser.class, context.getResources().getXml(xml)),
                    ClassParameter.from(ComponentName.class, component));
        }
    }

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Clicks home's search menu item, starts the intent that produced, and returns that screen's
     * SearchView.
     */
    private SearchView openSearch(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action__search);
        return searchView(host.start(shadowOf(main).getNextStartedActivity()));
    }

    private SearchView searchView(Activity input) throws Exception {
        // pump runs pending work so the screen's views exist before the search text field is
        // looked up by id.
        host.pump();
        View view = input.findViewById(R.id.search_src_text);
        while (!(view instanceof SearchView)) view = (View) view.getParent();
        return (SearchView) view;
    }

    @Test
    public void resultsOfAQueryPlayAndBackClearsThemAndTheQueryIsSuggestedNextTime() throws Exception {
        final MainActivity main = (MainActivity) host.startLauncher();
        host.start(shadowOf(main).getNextStartedActivity()).finish(); // the first-run guide
        openSearch(main).setQuery("starlight lullaby", true);

        final VideoSearchResultsActivity results = (VideoSearchResultsActivity) host.start(shadowOf(main).getNextStartedActivity());
        // The results screen's title is the query wrapped in double quotes.
        assertEquals("\"starlight lullaby\"", results.getTitle().toString());
        final RecyclerView list = results.findViewById(R.id.fragment__recycler__recycler);
        // Waits, up to a limit of 60, until the adapter holds the eight matches for this query.
        // pump then lets the list lay out its rows before they are read.
        host.runUntil("the results", 60, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8);
        host.pump();
        final Cursor cursor = ((RecyclerFragment.BaseCursorAdapter<?>) list.getAdapter()).getCursor();
        cursor.moveToFirst();
        // The first result's youtube_id is read from the adapter's cursor at position 0, so it can
        // be matched against the id the clicked row starts playing.
        final String first = cursor.getString(cursor.getColumnIndex("youtube_id"));
        assertTrue(AppHost.texts(list).get(0).startsWith("Starlight Lullaby "));

        list.getChildAt(0).performClick();
        final Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(first, play.getStringExtra(YouTubeVideoPlayerActivity.EXTRA_VIDEO_YOUTUBE_ID));
        final YouTubeVideoPlayerActivity player = (YouTubeVideoPlayerActivity) host.start(play);
        host.pump();
        // The player's fragment shows a text view as its first child, and its text must begin with
        // that id followed by a space.
        assertTrue(((TextView) ((ViewGroup) player.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment)
                .getView()).getChildAt(0)).getText().toString().startsWith(first + " "));
        player.finish();

        // Back on the results screen must empty the SearchVideos table. The provider is polled
        // until it returns no rows, up to a limit of 10.
        results.onBackPressed();
        host.runUntil("the results cleared", 10, () -> {
            try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                    VideoProvider.class, VideoProvider.SearchVideos.class), null, null, null, null)) {
                return c.getCount() == 0;
            }
        });

        final SearchView search = openSearch(main);
        // Typing without submitting asks for suggestions, and "star" must match exactly one, the
        // query submitted earlier.
        search.setQuery("star", false);
        host.runUntil("a suggestion", 10, () -> search.getSuggestionsAdapter().getCursor() != null
                && search.getSuggestionsAdapter().getCursor().getCount() == 1);
        ((AutoCompleteTextView) search.findViewById(R.id.search_src_text)).getOnItemClickListener()
                .onItemClick(null, null, 0, 0);
        // Choosing suggestion 0 through the field's item listener must start results for the full
        // earlier query, not the typed prefix.
        assertEquals("starlight lullaby", shadowOf(main).getNextStartedActivity()
                .getCharSequenceExtra(VideoSearchResultsActivity.EXTRA_SEARCH_QUERY).toString());
    }

    @Test
    public void anEmptyQueryOpensNothing() throws Exception {
        final Activity input = host.start(new VideoSearchInputActivity.IntentBuilder(host.app).getIntent());
        // A query of only spaces is submitted. After pending work runs, the screen must still be
        // open and must have started nothing.
        searchView(input).setQuery("  ", true);
        host.pump();
        assertFalse(input.isFinishing());
        assertNull(shadowOf(input).getNextStartedActivity());
    }
}
