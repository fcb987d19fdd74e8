/*
 * Signs in on the My YouTube tab through the device's account picker and checks what follows. The
 * subscriptions are listed, a channel's videos open and play, a refresh closes an opened channel,
 * and signing out in Settings empties the channel tables. Once the pages are removed, the service
 * must hold no listeners. Shared helpers from PlaylistManagerFragmentTest and VideosFragmentTest
 * find views, rows and tabs and drive tab changes and playback. Each test owns its AppHost and
 * stops it in finally, so a failed assertion still tears the host down.
 */
package app.fragments;

import static app.fragments.PlaylistManagerFragmentTest.find;
import static app.fragments.PlaylistManagerFragmentTest.row;
import static app.fragments.PlaylistManagerFragmentTest.select;
import static app.fragments.PlaylistManagerFragmentTest.tab;
import static app.fragments.PlaylistManagerFragmentTest.toggleLists;
import static app.fragments.VideosFragmentTest.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.AppHost;
import app.R;
import app.activities.MainActivity;
import app.providers.VideoProvider;
import app.services.YouTubeServices;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Ids;

import com.google.android.gms.common.SignInButton;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the list shows downloaded thumbnails once it is built again
@Config(qualifiers = "w411dp-h731dp")
public class MyYouTubeFragmentTest {
    /**
     * Names of the three subscribed channels the signed-in account must show. Both the wait in
     * signIn and the search for the list need all three.
     */
    private static final List<String> CHANNELS = Arrays.asList("Dino Discovery", "Moonbeam Lullabies", "Sunny Playhouse");
    /**
     * Matches only a sign-in button that is shown, so a hidden one elsewhere in the view tree is
     * passed over.
     */
    private static final Predicate<View> SIGN_IN_BUTTON = v -> v instanceof SignInButton && v.isShown();

    /** Signs in on My YouTube's page with an account on the device; @return the list once it shows the subscriptions. */
    private static RecyclerView signIn(AppHost host, Activity home) throws Exception {
        final View root = home.getWindow().getDecorView();
        // An account of type com.google is added first, so the picker has one to choose and
        // returns a result.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("parent@example.com", "com.google"));
        host.runUntil("the sign-in button", 10, () -> find(root, SIGN_IN_BUTTON) != null);
        find(root, SIGN_IN_BUTTON).performClick();
        final Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
        // Started in the host, the picker must finish at once. Its result code and data are then
        // fed back to home as the answer to the sign-in request.
        final Activity picker = host.start(signIn);
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(signIn, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.runUntil("the subscriptions", 60, () -> AppHost.texts(home).containsAll(CHANNELS));
        // Returns the RecyclerView that holds all three channel names, not some other list on the
        // same page.
        return (RecyclerView) find(root, v -> v instanceof RecyclerView && AppHost.texts(v).containsAll(CHANNELS));
    }

    @Test
    public void aChannelOpenedAsTheFirstPageOfVideosInANewProcessListsItsVideosAndPlaysOne() throws Exception {
        final AppHost host = new AppHost();
        try {
            final FragmentActivity first = PlaylistManagerFragmentTest.startHome(host);
            // After these toggles the Shows and Learning tabs must disappear, which the wait below
            // checks, leaving My YouTube to be selected later.
            toggleLists(host, first, "Shows", "Shows", "Music", "Learning");
            host.runUntil("only My YouTube", 10, () -> tab(first, "Shows") == null && tab(first, "Learning") == null);
            first.finish();
            // Started afresh: page ids count from their start value again, as in a new process.
            ((AtomicInteger) ReflectionHelpers.getStaticField(Ids.class, "UID")).set(0);
            final MainActivity home = (MainActivity) host.startLauncher();
            host.runUntil("the tabs", 30, () -> tab(home, "My YouTube") != null);
            select(host, home, "My YouTube");
            // The channel row is clicked in the list signIn returns, and its videos must appear
            // within a limit of 60.
            row(signIn(host, home), "Dino Discovery").performClick();
            host.runUntil("the channel's videos", 60, () -> AppHost.texts(home).containsAll(
                    Arrays.asList("Dinosaur Walk 7", "Dinosaur Walk 2")));

            // The video row is searched for in whichever RecyclerView holds its title, because the
            // channel page is a different list from the subscriptions.
            final View video = row((RecyclerView) find(home.getWindow().getDecorView(), v -> v instanceof RecyclerView
                    && AppHost.texts(v).contains("Dinosaur Walk 2")), "Dinosaur Walk 2");
            video.performClick();
            // Given the started intent and 1, watch must report exactly this one video id.
            assertEquals(Arrays.asList("vid00000023"), watch(host, shadowOf(home).getNextStartedActivity(), 1));
        } finally {
            host.stop();
        }
    }

    @Test
    public void signingInListsSubscriptionsAndAChannelsVideosAndSettingsSignsOut() throws Exception {
        final AppHost host = new AppHost();
        try {
            final MainActivity home = (MainActivity) host.startLauncher();
            host.start(shadowOf(home).getNextStartedActivity()).finish(); // the first-run guide
            host.runUntil("the tabs", 30, () -> tab(home, "My YouTube") != null);
            select(host, home, "My YouTube");
            final View root = home.getWindow().getDecorView();
            host.runUntil("the sign-in button", 10, () -> find(root, SIGN_IN_BUTTON) != null);
            find(root, SIGN_IN_BUTTON).performClick();
            // With no account on the device the picker ends with no result.
            final Intent none = shadowOf(home).getNextStartedActivityForResult().intent;
            // Cancelling this first request must leave the tab able to start sign-in again, which
            // signIn below does with an account present.
            shadowOf(home).receiveResult(none, Activity.RESULT_CANCELED, null);
            final RecyclerView list = signIn(host, home);
            // Clicks every laid-out row whose texts include the channel name.
            for (int i = 0; i < list.getChildCount(); i++)
                if (AppHost.texts(list.getChildAt(i)).contains("Moonbeam Lullabies")) list.getChildAt(i).performClick();
            host.runUntil("the channel's videos", 60, () -> AppHost.texts(home).containsAll(
                    Arrays.asList("Moonbeam Lullabies", "Starlight Lullaby 5", "Starlight Lullaby 7")));
            // A refresh, as a changed account brings, clears the channel opened from the list.
            MyYouTubeFragment myYouTube = null;
            // MyYouTubeFragment is a child of the fragment in home's main container, so it is
            // looked up among that fragment's child fragments. The last match is the one kept.
            for (Fragment f : home.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment)
                    .getChildFragmentManager().getFragments())
                if (f instanceof MyYouTubeFragment) myYouTube = (MyYouTubeFragment) f;
            // The opened channel is one back-stack entry in My YouTube's child manager. After
            // refreshContent and settle there must be none, and the subscriptions must show again.
            assertEquals(1, myYouTube.getChildFragmentManager().getBackStackEntryCount());
            MyYouTubeFragment.refreshContent(home, this);
            host.settle();
            assertEquals(0, myYouTube.getChildFragmentManager().getBackStackEntryCount());
            assertTrue(AppHost.texts(home).containsAll(CHANNELS));

            shadowOf(home).clickMenuItem(R.id.action__settings);
            final Activity settings = host.start(shadowOf(home).getNextStartedActivity());
            final TextView account = settings.findViewById(R.id.text__description__log_out_of_youtube);
            // Settings fills in the account line asynchronously, so the test waits until it is
            // shown before reading its text.
            host.runUntil("the account in Settings", 10, () -> account.isShown());
            assertEquals("parent@example.com", account.getText().toString());
            // Clicking the signing row must start a new screen. Once it settles, that screen must
            // show the sign-in button, and both channel tables must be empty.
            settings.findViewById(R.id.view_group__youtube_signing).performClick();
            final Activity restarted = host.start(shadowOf(settings).getNextStartedActivity());
            host.settle();
            assertTrue(restarted.findViewById(R.id.button__youtube_sign_in).isShown());
            for (Class<? extends BaseEmptyTable> table : Arrays.asList(VideoProvider.Channels.class,
                    VideoProvider.ChannelVideos.class))
                try (Cursor c = host.app.getContentResolver().query(SimpleContract.getContentUri(host.app,
                        VideoProvider.class, table), null, null, null, null)) {
                    assertEquals(0, c.getCount());
                }

            // Once the screens' pages are gone, the service they listened to holds none of them.
            for (FragmentActivity a : Arrays.asList(home, (FragmentActivity) restarted)) {
                final FragmentManager fm = a.getSupportFragmentManager();
                // commitNow removes each screen's main fragment synchronously, so both are gone
                // before the listener list is read.
                fm.beginTransaction().remove(fm.findFragmentById(R.id.fad7_f5f48ccd__fragment)).commitNow();
            }
            // The running YouTubeServices instance is fetched from the host, and its
            // eventListeners list, read by reflection, must be empty.
            assertEquals(0, ((List<?>) ReflectionHelpers.getField(host.service(new Intent(host.app,
                    YouTubeServices.class)), "eventListeners")).size());
        } finally {
            host.stop();
        }
    }
}
