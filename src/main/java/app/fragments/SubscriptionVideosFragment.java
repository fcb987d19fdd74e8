/*
 * Shows the videos of one subscribed channel in a grid, feeding the inherited video list from a
 * raw SQL join of videos and channel_videos filtered by the playlist id. A second loader fetches
 * that channel's row, and changeChannelCursor puts its display name on a tab that it creates or
 * reuses and then selects. On screens without the large_screen flag, a Subscriptions tab comes
 * first, and selecting it pops the back stack to return to the channel list. onViewCreated sets up
 * the tab strip before onActivityCreated starts the channel loader, because the loader's tab
 * positions count from that start.
 */
package app.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.providers.VideoProvider;

import bratania.android.fad7.utils.Views;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Strings;

public class SubscriptionVideosFragment extends PlaylistVideosFragment {
    // Fixed, so that a re-created page takes over its loader; below 0, so that it never equals the videos loader's id,
    // which Ids.newUid() counts up from 0.
    private final int idLoaderChannel = -1;
    private TabLayout tabLayout;
    private Cursor channelCursor;
    private final TabLayout.OnTabSelectedListener tabLayoutOnTabSelectedListener =
            new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {}

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Only on small screens, and only when the channel tab already exists, does
                    // tapping the first tab act: it undoes the back-stack entry added when the
                    // channel was opened from the list.
                    if (!getResources().getBoolean(R.bool.large_screen) && tabLayout.getTabCount() >= 2 && tab.getPosition
                            () ==
                            0) {
                        FragmentManager fm = getFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
                    }
                }
            };

    @Override
    protected Class<? extends BaseEmptyTable> getPlaylistVideosTableClass() {
        // Points the inherited video queries at the channel-videos table.
        return VideoProvider.ChannelVideos.class;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from resources, so it can differ for each screen configuration.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer
                .fragment__subscription_videos__columns));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__subscription_videos;
    }

    @Override
    protected int getVideoAdapterItemLayout() {
        return R.layout.fragment__subscription_videos__list_item;
    }

    @Override
    protected boolean shouldAllowActionModeForVideoAdapter() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        tabLayout = Views.findViewById(root, R.id.fragment__subscription_videos__tab_layout);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting from an empty strip keeps the Subscriptions tab at index 0 on small screens and
        // puts the channel tab where changeChannelCursor expects it.
        tabLayout.removeAllTabs();
        if (!getResources().getBoolean(R.bool.large_screen)) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.subscriptions));
            tabLayout.setOnTabSelectedListener(tabLayoutOnTabSelectedListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs alongside the inherited videos loader; both report to this fragment, and the
        // callbacks below route results by loader id.
        getLoaderManager().initLoader(idLoaderChannel, null, this);
    }

    @Override
    protected String buildRawQuery(String orderByClause) {
        // Example: for playlist id 42, this selects the five listed video columns for rows whose
        // youtube_id appears in channel_videos with channel_id = 42, sorted by the given clause
        // and capped at getQueryLimit() rows.
        return Strings.join("SELECT",
                Strings.joinWith(',', Strings.joinWith('.', "videos", "_id"),
                        "display_name", "description", "thumbnail_file", "youtube_id"),
                "FROM", "videos",
                "INNER", "JOIN", "channel_videos",
                "ON", Strings.joinWith('.', "videos", "youtube_id"), '=',
                Strings.joinWith('.', "channel_videos", "video_youtube_id"),
                "AND", Strings.joinWith('.', "channel_videos", "channel_id"), '=',
                getPlaylistId(),
                "ORDER", "BY", orderByClause,
                "LIMIT", getQueryLimit()
        );
    }

    @Override
    protected Uri getUriForRawQuery() {
        // The raw-SQL parameter, set to true, pairs this channel-videos URI with the statement
        // built by buildRawQuery.
        return SimpleContract.getContentUri(getContext(), VideoProvider.class, VideoProvider.ChannelVideos.class)
                .buildUpon()
                .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, SimpleContract.TRUE_AS_STRING)
                .build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The channel loader reads the single Channels row whose id is the playlist id; any other
        // id belongs to the superclass.
        if (id == idLoaderChannel)
            //@formatter:off
            return new CursorLoader(getContext(),
                    SimpleContract.getContentItemUri(getContext(),
                            VideoProvider.class, VideoProvider.Channels.class, getPlaylistId()),
                    null, null, null, null);
            //@formatter:on

        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == idLoaderChannel)
            changeChannelCursor(cursor);
        else super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == idLoaderChannel)
            changeChannelCursor(null);
        else super.onLoaderReset(loader);
    }

    private void changeChannelCursor(Cursor cursor) {
        // Closes the previous cursor unless the loader handed back the same one, which would
        // otherwise be closed while still in use.
        if (channelCursor != null && channelCursor != cursor)
            channelCursor.close();

        channelCursor = cursor;

        // This is the 1-based slot for the channel tab: 2 after the Subscriptions tab on small
        // screens, 1 on large screens. On a small screen with one tab, 1 < 2, so a tab is
        // appended; later loads reuse the tab at index 1.
        final int tabPosition = getResources().getBoolean(R.bool.large_screen) ? 1 : 2;
        TabLayout.Tab tab;
        if (tabLayout.getTabCount() < tabPosition) {
            tab = tabLayout.newTab();
            tabLayout.addTab(tab);
        } else tab = tabLayout.getTabAt(tabPosition - 1);

        // A null or empty cursor, as after a reset, leaves the tab without text.
        if (cursor != null && cursor.moveToFirst())
            tab.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        else tab.setText(null);
        // Selecting the channel tab moves selection off the Subscriptions tab on small screens, so
        // tapping that tab later fires onTabSelected.
        tab.select();
    }
}
