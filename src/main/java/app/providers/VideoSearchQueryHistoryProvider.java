/*
 * Stores the user's recent video search queries for search suggestions through the platform
 * SearchRecentSuggestionsProvider in queries-only mode. Its authority is looked up with
 * SimpleProvider.getAuthorities when the provider is created.
 */
package app.providers;

import android.content.SearchRecentSuggestionsProvider;

import bratania.android.simpleprovider.SimpleProvider;

public class VideoSearchQueryHistoryProvider extends SearchRecentSuggestionsProvider {

    public final static int DATABASE_MODE = DATABASE_MODE_QUERIES;

    @Override
    public boolean onCreate() {
        setupSuggestions(SimpleProvider.getAuthorities(getContext(), VideoSearchQueryHistoryProvider.class), DATABASE_MODE);
        return super.onCreate();
    }//onCreate()

}//class VideoSearchQueryHistoryProvider
