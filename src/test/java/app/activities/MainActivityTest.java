/*
 * Runs the whole app in an AppHost from the launcher and checks the home screen. It covers the
 * seeded profiles and the first profile's lists, where each menu item leads, switching to another
 * profile, and the two paths that make home start itself again. setUp leaves each test on a
 * settled home with videos loaded after the first-run guide has been finished, and tearDown stops
 * the host. Tests read started intents through Robolectric shadows and start them with host.start
 * only when the next screen itself must be checked.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.AppHost;
import app.R;
import app.fragments.SettingsFragment;
import app.providers.ProfileProvider;
import app.utils.AppSettings;

import bratania.android.simpleprovider.SimpleContract;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fixes the screen at 411 by 731 dp, so the views laid out, and the texts read from them, do not
 * depend on the default device size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MainActivityTest {
    private AppHost host;
    /**
     * The activity the launcher started, rebuilt in every setUp and used by every test as the
     * screen to click on and read from.
     */
    private Activity home;

    /** Starts the app from the launcher on its first run, runs the guide it opens, and waits for the videos. */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        home = host.startLauncher();
        // On a first run the launcher's activity starts the guide. The test checks that intent's
        // component, then finishes the guide at once, which is enough for home to carry on.
        final Intent guide = shadowOf(home).getNextStartedActivity();
        assertEquals(FirstTimeGuideActivity.class.getName(), guide.getComponent().getClassName());
        host.start(guide).finish();
        // Waits, up to a limit of 60, for the Play all label that shows videos have loaded. settle
        // then drains the remaining work so tests read a stable screen.
        host.runUntil("videos", 60, () -> AppHost.texts(home).contains("Play all"));
        host.settle();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstRunSeedsProfilesAndShowsProfile0Playlists() {
        try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                ProfileProvider.class, ProfileProvider.Profiles.class), null, null, null, null)) {
            // A first run must leave exactly four rows in the profile provider's Profiles table.
            assertEquals(4, c.getCount());
        }
        final List<String> texts = AppHost.texts(home);
        // The first six texts, in on-screen order, must equal this list exactly, so renaming or
        // reordering the tabs breaks this assertion.
        assertEquals(Arrays.asList("Toddle", "Search videos", "Shows", "Music", "Learning", "My YouTube"),
                texts.subList(0, 6));
        assertTrue(texts.toString(), texts.contains("Starlight Lullaby 1"));
        assertFalse(AppSettings.isFirstTime(home));
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        // Only settings is actually started, to check the fragment its screen hosts. The other
        // items are checked by the component or guide extra of the intent they started.
        assertEquals(SettingsFragment.class, fragmentOf(clickMenu(R.id.action__settings)).getClass());
        assertEquals(VideoSearchInputActivity.class.getName(), clickMenu(R.id.action__search).getComponent().getClassName());
        assertEquals(FirstTimeGuideActivity.NETFLIX_GUIDE, clickMenu(R.id.action__netflix_guide)
                .getIntExtra(FirstTimeGuideActivity.EXTRA_GUIDE, -1));
        assertEquals(FirstTimeGuideActivity.FIRST_TIME_GUIDE, clickMenu(R.id.action__quick_guide)
                .getIntExtra(FirstTimeGuideActivity.EXTRA_GUIDE, -1));
        assertEquals(ProFeaturesDetailsActivity.class.getName(),
                clickMenu(R.id.action__upgrade_to_pro).getComponent().getClassName());
    }

    @Test
    public void anotherProfileShowsItsLists() throws Exception {
        // The profiles screen fills its list asynchronously, so the test waits for the wanted name
        // before searching the rows.
        final FragmentActivity profiles = (FragmentActivity) host.start(clickMenu(R.id.action__profiles));
        host.runUntil("profiles", 10, () -> AppHost.texts(profiles).contains("Child girl"));
        final RecyclerView list = fragmentOf(profiles).getView().findViewById(R.id.fragment__recycler__recycler);
        // Only rows currently laid out as children of the RecyclerView are searched, so the
        // profile must be among the rows shown for the click to happen.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHost.texts(list.getChildAt(i)).contains("Child girl")) list.getChildAt(i).performClick();

        // Picking a profile starts a new home. It must load its own videos and start nothing
        // further after settling, so the first-run guide is not shown again.
        final Activity restarted = host.start(shadowOf(profiles).getNextStartedActivity());
        host.runUntil("videos", 60, () -> AppHost.texts(restarted).contains("Play all"));
        host.settle();
        assertNull(shadowOf(restarted).getNextStartedActivity());
        final List<String> texts = AppHost.texts(restarted);
        assertTrue(texts.toString(), texts.contains("Colors with Blocks 5"));
        // A title from profile 0's lists must be gone, which shows the restarted home reads the
        // chosen profile.
        assertFalse(texts.contains("Starlight Lullaby 1"));
    }

    @Test
    public void proPurchaseReloadsHome() {
        MainActivity.startProVersionPurchaseFlow(home);
        final Intent pro = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ProFeaturesDetailsActivity.class.getName(), pro.getComponent().getClassName());

        // Delivering RESULT_OK for the pro screen's request must make home start itself again,
        // with the first-time guide extra false and a cleared task.
        shadowOf(home).receiveResult(pro, Activity.RESULT_OK, null);
        final Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(restart.getBooleanExtra(MainActivity.EXTRA_SHOW_FIRST_TIME_GUIDE, true));
        // Masking the flags with FLAG_ACTIVITY_CLEAR_TASK checks only that bit, so any other flags
        // on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void profileChangedElsewhereReloadsHomeOnReturn() {
        // notifyProfileChanged is followed by a pause and a resume of home, the path of leaving
        // and returning, after which home must have started itself again.
        MainActivity.notifyProfileChanged(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Asserts that the menu item was handled, then returns the intent it started, or null when
     * nothing was started.
     */
    private Intent clickMenu(int id) {
        assertTrue(shadowOf(home).clickMenuItem(id));
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Starts the intent in the host, then returns the fragment its screen holds in the main
     * container.
     */
    private Fragment fragmentOf(Intent intent) throws Exception {
        return fragmentOf((FragmentActivity) host.start(intent));
    }

    private static Fragment fragmentOf(FragmentActivity activity) {
        // Looks up the fragment in the container with id fad7_f5f48ccd__fragment, where the
        // screens under test place their content.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
    }
}
