/*
 * Static shortcuts for building ContentProviderOperations, plus a fresh list to collect them in;
 * each builder is returned for the caller to finish with values and build.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shortcuts for {@link ContentProviderOperation}s.
 */
public final class CPOBuilder {
    private CPOBuilder() {
    }

    public static ArrayList<ContentProviderOperation> newOperations() {
        return new ArrayList<ContentProviderOperation>();
    }

    public static ContentProviderOperation.Builder newInsert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder newUpdate(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    /**
     * No selection arguments are bound, so any value the selection compares against must be
     * written into the string itself and not as a ? marker.
     */
    public static ContentProviderOperation.Builder newUpdate(Uri uri, String selection) {
        return newUpdate(uri).withSelection(selection, null);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    /**
     * The same rule as the update form: the selection is given no arguments.
     */
    public static ContentProviderOperation.Builder newDelete(Uri uri, String selection) {
        return newDelete(uri).withSelection(selection, null);
    }
}
