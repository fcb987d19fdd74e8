package bratania.android.simpleprovider;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;

/**
 * URIs and query parameters of {@link SimpleProvider}s.
 */
public final class SimpleContract {
    private SimpleContract() {
    }

    public static final String TRUE_AS_STRING = Boolean.toString(true);
    public static final String FALSE_AS_STRING = Boolean.toString(false);

    /**
     * Query parameter: if {@link #TRUE_AS_STRING}, a query runs its selection as a whole SQL
     * statement, with its selection arguments; projection and sort order are ignored.
     */
    public static final String PARAM_USE_RAW_SQL = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";
    /**
     * Query parameter: if {@link #TRUE_AS_STRING}, an insert replaces the rows its values
     * conflict with.
     */
    public static final String PARAM_REPLACE = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace";

    /**
     * Builds {@code content://<authority>/<table>}, with the provider's first authority.
     */
    public static Uri getContentUri(Context context, Class<? extends SimpleProvider> providerClass,
            Class<? extends BaseEmptyTable> tableClass) {
        return new Uri.Builder().scheme("content")
                .authority(SimpleProvider.getAuthorities(context, providerClass).split(";")[0])
                .appendPath(tableClass.getAnnotation(Table.class).value()).build();
    }

    /**
     * Builds {@code content://<authority>/<table>/<id>}.
     */
    public static Uri getContentItemUri(Context context, Class<? extends SimpleProvider> providerClass,
            Class<? extends BaseEmptyTable> tableClass, long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, tableClass), id);
    }
}
