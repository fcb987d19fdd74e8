package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A {@link BaseTable} whose rows keep their creation and modification times, in milliseconds.
 * The provider fills them on insert and update.
 */
public interface BaseTimingTable extends BaseTable {
    @Column(type = Column.Type.INTEGER)
    String _DATE_CREATED = "_date_created";

    @Column(type = Column.Type.INTEGER)
    String _DATE_MODIFIED = "_date_modified";
}
