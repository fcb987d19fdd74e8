/*
 * Passes an HTML string as the target of a WebViewFragment shown in ActivityWithFragments. It
 * checks that exactly that string is loaded through loadDataWithBaseURL, and that the same WebView
 * is attached again after the fragment's view is rebuilt. It also checks that a mailto link is
 * handed to an ACTION_SENDTO activity instead of being loaded.
 */
package bratania.android.fad7.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void loadsALocalPageAndSendsMailtoLinksToAnEmailApp() {
        // The page contains '#' and '%', so comparing the loaded data with the original shows that
        // the string reached the WebView unaltered.
        final String page = "<html><body><a href=\"mailto:help@example.com\">Help #1, 100%</a></body></html>";
        final Bundle args = new Bundle();
        args.putCharSequence(WebViewFragment.EXTRA_TARGET, page);
        final Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(),
                ActivityWithFragments.class).setFragment(WebViewFragment.class, args).getIntent();
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent)
                .setup().get();
        final WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment);
        final WebView webView = fragment.getWebView();

        assertEquals(page, shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Its view built again (detached, then attached), the fragment shows its web view again.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // The WebView obtained before detaching is the one checked, so the fragment must reuse the
        // same instance.
        assertTrue(webView.isAttachedToWindow());

        // Returning true means the client handled the mailto URL itself, and the activity it
        // started is captured by the shadow activity.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        final Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:help@example.com", email.getDataString());
    }
}
