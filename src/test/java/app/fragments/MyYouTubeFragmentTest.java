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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.AppHost;
import app.R;
import app.activities.MainActivity;
import app.providers.VideoProvider;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;

import com.google.android.gms.common.SignInButton;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyYouTubeFragmentTest {

    @Test
    public void signingInListsSubscriptionsAndAChannelsVideosAndSettingsSignsOut() throws Exception {
        final AppHost host = new AppHost();
        try {
            shadowOf(AccountManager.get(host.app)).addAccount(new Account("parent@example.com", "com.google"));
            final MainActivity home = (MainActivity) host.startLauncher();
            host.start(shadowOf(home).getNextStartedActivity()).finish(); // the first-run guide
            host.runUntil("the tabs", 30, () -> tab(home, "My YouTube") != null);
            select(host, home, "My YouTube");
            final View root = home.getWindow().getDecorView();
            final Predicate<View> signInButton = v -> v instanceof SignInButton && v.isShown();
            host.runUntil("the sign-in button", 10, () -> find(root, signInButton) != null);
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
        } finally {
            host.stop();
        }
    }
}
