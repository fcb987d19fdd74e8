package bratania.android.simpleprovider.database;

/**
 * Base of every table: a table with no automatic column.
 */
public interface BaseEmptyTable {
}
