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
        final String page = "<html><body><a href=\"mailto:help@example.com\">Help</a></body></html>";
        final Bundle args = new Bundle();
        args.putCharSequence(WebViewFragment.EXTRA_TARGET, page);
        final Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(),
                ActivityWithFragments.class).setFragment(WebViewFragment.class, args).getIntent();
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class, intent)
                .setup().get();
        final WebView webView = ((WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment)).getWebView();

        assertEquals(page, shadowOf(webView).getLastLoadData().data);

        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        final Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:help@example.com", email.getDataString());
    }
}
