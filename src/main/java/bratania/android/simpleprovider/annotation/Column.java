package bratania.android.simpleprovider.annotation;

import bratania.android.simpleprovider.database.BaseEmptyTable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a column: put it on a {@code String} constant of a {@link Table} interface; the
 * constant's value is the column's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    Type type();

    boolean notNull() default false;

    boolean unique() default false;

    boolean hasDefaultValue() default false;

    /**
     * The default value, used if {@link #hasDefaultValue()} is {@code true}.
     */
    long defaultValueAsLong() default 0;

    boolean foreignKey() default false;

    /**
     * The referenced table, used if {@link #foreignKey()} is {@code true}.
     */
    Class<? extends BaseEmptyTable> foreignKeyReferenceTable() default BaseEmptyTable.class;

    /**
     * The referenced column, used if {@link #foreignKey()} is {@code true}.
     */
    String foreignKeyReferenceColumn() default "";

    /**
     * SQLite column types.
     */
    enum Type {
        INTEGER, TEXT
    }
}
