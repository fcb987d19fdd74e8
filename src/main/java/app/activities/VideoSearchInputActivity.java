/*
 * Takes a video search query, records it in the recent-query history, starts the video search
 * service and opens the results screen, then closes itself. The SearchView is built and wired in
 * onCreateOptionsMenu. A typed submit and a tapped suggestion both end in onQueryTextSubmit, so
 * both take the same save-and-search path. The account email extra is passed unchanged to both the
 * service and the results screen.
 */
package app.activities;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import app.R;
import app.providers.VideoSearchQueryHistoryProvider;
import app.services.YouTubeServices;

import bratania.android.simpleprovider.SimpleProvider;

public class VideoSearchInputActivity extends BackActivity {

    private static final String CLASSNAME = VideoSearchInputActivity.class.getName();

    /** Email of the account. */
    public static final String EXTRA_ACCOUNT_EMAIL = CLASSNAME + ".ACCOUNT_EMAIL";

    /**
     * Assigned only in onCreateOptionsMenu; the suggestion listener reads it, which works because
     * that listener is attached to this same view.
     */
    private SearchView searchView;

    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // A null or whitespace-only query is consumed by returning true without saving or
            // searching, so the activity stays open.
            if (query != null) query = query.trim();
            if (TextUtils.isEmpty(query)) return true;

            final SearchRecentSuggestions searchRecentSuggestions = new SearchRecentSuggestions(getContext(),
                    SimpleProvider.getAuthorities(getContext(), VideoSearchQueryHistoryProvider.class),
                    VideoSearchQueryHistoryProvider.DATABASE_MODE);
            searchRecentSuggestions.saveRecentQuery(query, null);

            // Captured before the service starts because the results screen shows only rows whose
            // creation time is at or after this value. For example, with a start of 5000, a row
            // created at 5000 or later is shown and one from 4999 is not.
            final long start = System.currentTimeMillis();

            String accountEmail = getIntent().getStringExtra(EXTRA_ACCOUNT_EMAIL);

            YouTubeServices.IntentBuilder.newVideoSearch(getContext(), query)
                    .setAccountEmail(accountEmail)
                    .start();

            // newTop adds FLAG_ACTIVITY_CLEAR_TOP, so if a results screen is already in the task,
            // the activities above it are cleared.
            VideoSearchResultsActivity.IntentBuilder.newTop(getContext())
                    .setAccountEmail(accountEmail)
                    .setSearchQuery(query)
                    .setStartTime(start)
                    .start();

            // Finishing keeps the input screen off the back stack once results open.
            finish();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves the SearchView's default handling of text changes in place.
            return false;
        }
    };

    private final SearchView.OnSuggestionListener searchViewOnSuggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            CursorAdapter adapter = searchView.getSuggestionsAdapter();
            // A missing adapter, a null cursor or a position the cursor cannot reach consumes the
            // click and does nothing.
            if (adapter == null) return true;

            Cursor cursor = adapter.getCursor();
            if (cursor == null || !cursor.moveToPosition(position)) return true;

            // The suggestion text is treated as a fresh submission, so it is trimmed and saved to
            // history again.
            String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            return searchViewOnQueryTextListener.onQueryTextSubmit(query);
        }
    };

    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a click on the root view itself closes the screen; child views that handle
            // their own clicks keep them.
            if (v == getRootView()) finish();
        }
    };

    public static class IntentBuilder extends BackActivity.IntentBuilder {

        /**
         * Default constructor.
         *
         * @param context any context.
         */
        public IntentBuilder(@NonNull Context context) {
            super(context, VideoSearchInputActivity.class);
        }

        /**
         * Sets account email.
         *
         * @param accountEmail account email.
         * @param <T>          sub-type of {@code IntentBuilder}.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setAccountEmail(String accountEmail) {
            getIntent().putExtra(EXTRA_ACCOUNT_EMAIL, accountEmail);
            //noinspection unchecked
            return (T) this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder()
                .setLayoutId(R.layout.activity__video_search_input)
                .addAttrStyles(R.attr.videoSearchInputActivityTheme);
        super.onCreate(savedInstanceState);

        int pd16dp = getResources().getDimensionPixelSize(R.dimen.fragment__content_padding);
        getRootView().setPadding(0, pd16dp, 0, 0);

        getRootView().setOnClickListener(commandViewsOnClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__video_search_input, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action__search));
        // Searchable info is looked up for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryRefinementEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnSuggestionListener(searchViewOnSuggestionListener);
        // Focus is requested after a post because the action view has only just been inflated.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.requestFocus();
            }
        });
        return true;
    }
}
