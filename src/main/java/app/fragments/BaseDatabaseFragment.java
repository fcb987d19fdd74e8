package app.fragments;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

/**
 * This base fragment works with database.
 * With this fragment, you can register a {@link ContentObserver} if you need.
 * 
 */
public class BaseDatabaseFragment extends BaseFragment {

    /**
     * The {@link ContentObserver} to observe all URIs that you want to
     * observe.
     */
    private ContentObserver contentObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri[] uris = getObservableUris();
        if (uris != null && uris.length > 0) {
            // A null handler makes onChange run on a binder thread rather than the main thread, so
            // overrides of onContentUrisChange must not touch views directly.
            contentObserver = new ContentObserver(null) {

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    onContentUrisChange(selfChange);
                }
            };
            ContentResolver contentResolver = getContext().getContentResolver();
            // One observer is registered for every URI, including descendant URIs, so the single
            // unregister call in onDestroy releases all of them.
            for (Uri uri : uris)
                contentResolver.registerContentObserver(uri, true, contentObserver);
        }
    }

    @Override
    public void onDestroy() {
        // Null when getObservableUris returned null or an empty array; nothing was registered
        // then.
        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    protected void onContentUrisChange(boolean selfChange) {
        // Do nothing
    }

    /**
     * @return the URI(s) that contain the URIs that you want to receive
     *         notifications of changes.
     */
    protected Uri[] getObservableUris() {
        return null;
    }

    protected String buildRawQuery(String queryString) {
        return null;
    }

}
