/*
 * Robolectric tests of BackActivity's ad consent dialog and its startup interstitial. start builds
 * the activity through its IntentBuilder with BaseFragment as the content, runs it to resumed, and
 * idles the main looper. pressConsent opens the GDPR request and clicks one button on the Fad7
 * dialog fragment. The first test checks that the positive and negative answers are stored in
 * AppSettings. It also checks that the neutral button opens the privacy URL and leaves the stored
 * choice unchanged. The second test checks that an interstitial requested at startup is shown and
 * its time is recorded, while a pro account gets neither.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import app.fragments.BaseFragment;
import app.utils.AppSettings;

import bratania.android.fad7.Fad7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseAdsActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private static BackActivity start(boolean interstitial) {
        final BackActivity activity = Robolectric.buildActivity(BackActivity.class,
                new BackActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                        .setShowInterstitialAdAtStartup(interstitial)
                        .setFragment(BaseFragment.class).getIntent()).setup().get();
        // Idling runs work the activity posted during startup, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void pressConsent(BackActivity activity, int button) {
        activity.showGDPRrequest();
        // The dialog fragment is committed asynchronously, so the looper must run before the
        // fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Only Fad7 fragments that return a button for this ID are clicked.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof Fad7 && ((Fad7) f).getButton(button) != null)
                ((Fad7) f).getButton(button).performClick();
        // Lets the click handler and any follow-up transactions finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theConsentDialogStoresTheChoiceAndLinksThePrivacyPolicy() {
        final BackActivity activity = start(false);
        pressConsent(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppSettings.isConsentPersonalized(activity));
        pressConsent(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppSettings.isConsentPersonalized(activity));

        // The neutral button is pressed after the negative one, so the expected stored value is
        // still false.
        pressConsent(activity, DialogInterface.BUTTON_NEUTRAL);
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent must carry AppSettings.PRIVACY_URL as its data.
        assertEquals(AppSettings.PRIVACY_URL, browser.getDataString());
        assertFalse(AppSettings.isConsentPersonalized(activity));
    }

    @Test
    public void anInterstitialAskedForAtStartupIsShownAndRecordedButNotToProUsers() {
        start(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppSettings.getInterstitialAdLastShow(RuntimeEnvironment.getApplication()) > 0);

        // Clearing the dialog record and the last-show time means the second run's assertions only
        // see what that run did.
        ShadowDialog.reset();
        AppSettings.setInterstitialAdLastShow(RuntimeEnvironment.getApplication(), 0);
        // With the pro flag set, starting with an interstitial must show no dialog and leave the
        // last-show time at 0.
        AppSettings.setProAccount(RuntimeEnvironment.getApplication(), true);
        start(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, AppSettings.getInterstitialAdLastShow(RuntimeEnvironment.getApplication()));
    }
}
