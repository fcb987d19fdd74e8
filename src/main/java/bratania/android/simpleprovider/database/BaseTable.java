package bratania.android.simpleprovider.database;

import android.provider.BaseColumns;

/**
 * A table with the automatic primary key {@link #_ID}.
 */
public interface BaseTable extends BaseEmptyTable, BaseColumns {
}
