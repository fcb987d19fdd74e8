package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import app.AppHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchInputActivityTest {

    private AppHost host;
    private Activity input;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        input = host.start(new VideoSearchInputActivity.IntentBuilder(host.app).getIntent());
        host.pump();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final SearchView result = searchView(((ViewGroup) view).getChildAt(i));
                if (result != null) return result;
            }
        return null;
    }

    @Test
    public void aSubmittedQueryIsSavedAndOpensResultsListingTheServersMatchingVideos() throws Exception {
        searchView(input.getWindow().getDecorView()).setQuery(" starlight lullaby ", true);
        assertTrue(input.isFinishing());
        try (Cursor c = host.app.getContentResolver().query(Uri.parse(
                "content://com.example.toddle.VideoSearchQueryHistoryProvider/suggestions"),
                new String[]{"query"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("starlight lullaby", c.getString(0));
        }

        final Activity results = host.start(shadowOf(input).getNextStartedActivity());
        assertTrue(results instanceof VideoSearchResultsActivity);
        assertEquals("\"starlight lullaby\"", results.getTitle().toString());
        host.runUntil("the search results", 30, () -> AppHost.texts(results).contains("Starlight Lullaby 1"));
        final List<String> texts = AppHost.texts(results);
        for (String text : texts)
            assertFalse(text, text.matches("Lullaby \\d+"));
    }

    @Test
    public void anEmptyQueryOpensNothing() throws Exception {
        searchView(input.getWindow().getDecorView()).setQuery("  ", true);
        host.pump();
        assertFalse(input.isFinishing());
        assertNull(shadowOf(input).getNextStartedActivity());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
