package app.fragments;

import static app.fragments.PlaylistManagerFragmentTest.find;
import static app.fragments.PlaylistManagerFragmentTest.select;
import static app.fragments.PlaylistManagerFragmentTest.tab;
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

import com.google.android.gms.common.SignInButton;

import java.util.Arrays;
import java.util.List;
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

    @Test
    public void signingInListsSubscriptionsAndAChannelsVideosAndSettingsSignsOut() throws Exception {
        final AppHost host = new AppHost();
        try {
            final MainActivity home = (MainActivity) host.startLauncher();
            host.start(shadowOf(home).getNextStartedActivity()).finish(); // the first-run guide
            host.runUntil("the tabs", 30, () -> tab(home, "My YouTube") != null);
            select(host, home, "My YouTube");
            final View root = home.getWindow().getDecorView();
            final Predicate<View> signInButton = v -> v instanceof SignInButton && v.isShown();
            host.runUntil("the sign-in button", 10, () -> find(root, signInButton) != null);
            find(root, signInButton).performClick();
            // With no account on the device the picker ends with no result.
            final Intent none = shadowOf(home).getNextStartedActivityForResult().intent;
            shadowOf(home).receiveResult(none, Activity.RESULT_CANCELED, null);
            shadowOf(AccountManager.get(host.app)).addAccount(new Account("parent@example.com", "com.google"));
            find(root, signInButton).performClick();
            final Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
            final Activity picker = host.start(signIn);
            assertTrue(picker.isFinishing());
            shadowOf(home).receiveResult(signIn, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

            final List<String> channels = Arrays.asList("Dino Discovery", "Moonbeam Lullabies", "Sunny Playhouse");
            host.runUntil("the subscriptions", 60, () -> AppHost.texts(home).containsAll(channels));
            final RecyclerView list = (RecyclerView) find(root,
                    v -> v instanceof RecyclerView && AppHost.texts(v).containsAll(channels));
            for (int i = 0; i < list.getChildCount(); i++)
                if (AppHost.texts(list.getChildAt(i)).contains("Moonbeam Lullabies")) list.getChildAt(i).performClick();
            host.runUntil("the channel's videos", 60, () -> AppHost.texts(home).containsAll(
                    Arrays.asList("Moonbeam Lullabies", "Starlight Lullaby 5", "Starlight Lullaby 7")));
            // A refresh, as a changed account brings, clears the channel opened from the list.
            MyYouTubeFragment myYouTube = null;
            for (Fragment f : home.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment)
                    .getChildFragmentManager().getFragments())
                if (f instanceof MyYouTubeFragment) myYouTube = (MyYouTubeFragment) f;
            assertEquals(1, myYouTube.getChildFragmentManager().getBackStackEntryCount());
            MyYouTubeFragment.refreshContent(home, this);
            host.settle();
            assertEquals(0, myYouTube.getChildFragmentManager().getBackStackEntryCount());
            assertTrue(AppHost.texts(home).containsAll(channels));

            shadowOf(home).clickMenuItem(R.id.action__settings);
            final Activity settings = host.start(shadowOf(home).getNextStartedActivity());
            final TextView account = settings.findViewById(R.id.text__description__log_out_of_youtube);
            host.runUntil("the account in Settings", 10, () -> account.isShown());
            assertEquals("parent@example.com", account.getText().toString());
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
                fm.beginTransaction().remove(fm.findFragmentById(R.id.fad7_f5f48ccd__fragment)).commitNow();
            }
            assertEquals(0, ((List<?>) ReflectionHelpers.getField(host.service(new Intent(host.app,
                    YouTubeServices.class)), "eventListeners")).size());
        } finally {
            host.stop();
        }
    }
}
