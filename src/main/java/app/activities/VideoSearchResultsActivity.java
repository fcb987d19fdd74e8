package app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import app.fragments.SearchVideosFragment;
import app.services.YouTubeServices;

import bratania.android.simpleprovider.utils.Strings;

/**
 * Search result activity. This activity shows video search results in
 * {@link SearchVideosFragment}.
 */
public class VideoSearchResultsActivity extends BackActivity {

    private static final String CLASSNAME = VideoSearchResultsActivity.class.getName();

    /**
     * Email of the account.
     */
    public static final String EXTRA_ACCOUNT_EMAIL = CLASSNAME + ".ACCOUNT_EMAIL";

    /** Search query. */
    public static final String EXTRA_SEARCH_QUERY = CLASSNAME + ".SEARCH_QUERY";

    /** Start time of the query. */
    public static final String EXTRA_START_TIME = CLASSNAME + ".START_TIME";

    public static class IntentBuilder extends BackActivity.IntentBuilder {

        /**
         * Prepares to open top activity.
         *
         * @param context any context.
         * @return a new {@link IntentBuilder}.
         */
        public static IntentBuilder newTop(@NonNull Context context) {
            // Removes any activities above an existing instance of this activity, so repeated
            // searches do not stack results screens.
            IntentBuilder builder = new IntentBuilder(context);
            builder.getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return builder;
        }

        /**
         * Default constructor.
         *
         * @param context any context.
         */
        public IntentBuilder(@NonNull Context context) {
            super(context, VideoSearchResultsActivity.class);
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

        /**
         * Sets search query.
         *
         * @param searchQuery search query.
         * @param <T>         sub-type of {@code IntentBuilder}.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setSearchQuery(CharSequence searchQuery) {
            getIntent().putExtra(EXTRA_SEARCH_QUERY, searchQuery);
            //noinspection unchecked
            return (T) this;
        }

        /**
         * Sets query start time.
         *
         * @param startTime start time.
         * @param <T>       sub-type of {@code IntentBuilder}.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setStartTime(long startTime) {
            getIntent().putExtra(EXTRA_START_TIME, startTime);
            //noinspection unchecked
            return (T) this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragment arguments and title are set only on first creation, not when restoring from
        // saved state.
        if (savedInstanceState == null) {
            // The selection compares search_videos._date_created with the start time. For example,
            // a start of 5000 keeps rows created at 5000 or later. Without the extra, the current
            // time is used, so only rows created from now on appear.
            Bundle fArgs = new Bundle();
            fArgs.putString(SearchVideosFragment.EXTRA_ACCOUNT_EMAIL,
                    getIntent().getStringExtra(EXTRA_ACCOUNT_EMAIL));
            // Only show results created since the search started
            fArgs.putString(SearchVideosFragment.EXTRA_SQL_SELECTION,
                    Strings.join(Strings.joinWith('.', "search_videos", "_date_created"),
                            ">=", getIntent().getLongExtra(EXTRA_START_TIME, System.currentTimeMillis())));

            // The title is the query in double quotes, so a query of cats shows as "cats".
            assignIntentBuilder()
                    .setFragment(SearchVideosFragment.class, fArgs)
                    .setTitle(String.format("\"%s\"", getIntent().getCharSequenceExtra(EXTRA_SEARCH_QUERY)));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens this app's input screen with the same account instead of the system
        // search dialog. Returning false reports that no system search was started.
        new VideoSearchInputActivity.IntentBuilder(getContext())
                .setAccountEmail(getIntent().getStringExtra(EXTRA_ACCOUNT_EMAIL))
                .start();
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stored search results are deleted when the user leaves by Back, after the base class has
        // handled the press.
        YouTubeServices.deleteSearchVideos(getContext());
    }
}
