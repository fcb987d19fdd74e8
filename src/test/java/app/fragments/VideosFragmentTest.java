package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.AppHost;
import app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void browseTab() throws Exception {
        final Activity activity = host.startLauncher();
        final TabLayout tabs = activity.findViewById(R.id.tab_layout);
        host.runUntil("tabs", 30, () -> tabs.getTabCount() > 0);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("TAB " + i + " " + ((TextView) tabs.getTabAt(i).getCustomView()
                    .findViewById(R.id.fragment__videos__tab_view__text__title)).getText() + " sel=" + tabs.getTabAt(i).isSelected());
        for (int i = 0; i < 300; i++) host.pump();
        android.database.Cursor c = host.app.getContentResolver().query(bratania.android.simpleprovider.SimpleContract.getContentUri(host.app, app.providers.VideoProvider.class, app.providers.VideoProvider.PlaylistVideos.class), null, null, null, null);
        System.out.println("PV count " + c.getCount() + " last=" + app.utils.AppSettings.getLastPlaylistVideosUpdated(host.app, 0));
        System.out.println("FRAGS " + ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments());
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) System.out.println(" child " + f.getChildFragmentManager().getFragments());
        host.runUntil("videos", 20, () -> AppHost.texts(activity).size() > 20);
        for (int i = 0; i < 100; i++) host.pump();
        System.out.println(AppHost.texts(activity));
    }
}
