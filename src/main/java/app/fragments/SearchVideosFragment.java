/*
 * Shows the videos found by a search as a list, reusing the parent fragment's list handling but
 * reading from the SearchVideos table through a hand-built SQL join. The account email and an
 * optional extra SQL condition are kept in the fragment arguments, and chainable setters write
 * them before the fragment is shown. The toolbar search action opens the search input screen for
 * the same account. Pressing back deletes the stored search results before the parent handles the
 * press. Action mode and swipe-to-refresh are turned off for this list.
 */
package app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.R;
import app.activities.VideoSearchInputActivity;
import app.providers.VideoProvider;
import app.services.YouTubeServices;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.utils.Strings;

public class SearchVideosFragment extends PlaylistVideosFragment {

    private static final String CLASSNAME = SearchVideosFragment.class.getName();

    public static final String EXTRA_ACCOUNT_EMAIL = CLASSNAME + ".ACCOUNT_EMAIL";
    public static final String EXTRA_SQL_SELECTION = CLASSNAME + ".SQL_SELECTION";

    /**
     * Stores the email in the arguments bundle, so arguments must already be set; the unchecked
     * cast returns this typed as the caller's subclass so calls can be chained.
     */
    @SuppressWarnings("unchecked")
    public <T extends SearchVideosFragment> T setAccountEmail(String accountEmail) {
        getArguments().putString(EXTRA_ACCOUNT_EMAIL, accountEmail);
        return (T) this;
    }

    public String getAccountEmail() {
        return getArguments().getString(EXTRA_ACCOUNT_EMAIL);
    }

    /**
     * When this is set, buildRawQuery appends the text to the join condition as an AND term, so it
     * must be a valid SQL condition over the videos and search_videos columns.
     */
    @SuppressWarnings("unchecked")
    public <T extends SearchVideosFragment> T setSqlSelection(String sqlSelection) {
        getArguments().putString(EXTRA_SQL_SELECTION, sqlSelection);
        return (T) this;
    }

    public String getSqlSelection() {
        return getArguments().getString(EXTRA_SQL_SELECTION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment__search_videos, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search action is handled here, and it passes the stored account email to the
        // search input screen.
        if (item.getItemId() != R.id.action__search) return super.onOptionsItemSelected(item);
        new VideoSearchInputActivity.IntentBuilder(getContext())
                .setAccountEmail(getAccountEmail())
                .start();
        return true;
    }

    @Override
    protected Class<? extends BaseEmptyTable> getPlaylistVideosTableClass() {
        return VideoProvider.SearchVideos.class;
    }

    @Override
    protected String buildRawQuery(String sortOrder) {
        // Joins each search_videos row to its video by YouTube id; with a selection such as a
        // title filter, the condition reads as this join followed by AND and that filter.
        final StringBuilder whereClause = new StringBuilder(Strings.join(
                Strings.joinWith('.', "videos", "youtube_id"),
                '=',
                Strings.joinWith('.', "search_videos", "video_youtube_id")));
        if (getArguments().containsKey(EXTRA_SQL_SELECTION))
            whereClause.append(Strings.join(" ", "AND", getSqlSelection()));
        // The ordering is fixed on videos._date_created.
        return Strings.join(
                "SELECT",
                Strings.joinWith(',',
                        Strings.joinWith('.', "videos", "_id"),
                        "display_name",
                        "description",
                        "thumbnail_file",
                        "youtube_id"),
                "FROM",
                "videos",
                "INNER",
                "JOIN",
                "search_videos",
                "ON",
                whereClause,
                "ORDER",
                "BY",
                Strings.joinWith('.', "videos", "_date_created"));
    }

    @Override
    protected Uri getUriForRawQuery() {
        // The raw-SQL query parameter, set to the SimpleContract true string, marks this
        // SearchVideos URI so the provider runs raw SQL for it.
        return SimpleContract.getContentUri(getContext(), VideoProvider.class,
                VideoProvider.SearchVideos.class)
                .buildUpon()
                .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, SimpleContract.TRUE_AS_STRING)
                .build();
    }

    @Override
    public boolean onBackPressed() {
        // Search results are deleted before the parent decides whether back is consumed, so they
        // are cleared on each back press here.
        YouTubeServices.deleteSearchVideos(getContext());
        return super.onBackPressed();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__recycler;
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
    protected boolean shouldAllowSwipeToRefresh() {
        return false;
    }

}
