package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a table: put it on an interface nested in a
 * {@link bratania.android.simpleprovider.SimpleProvider}, whose {@link Column} fields are the
 * table's columns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * The table's SQL name.
     */
    String value();

    /**
     * Sort order used by queries that give none.
     */
    String defaultSortOrder() default "";

    /**
     * Extra clauses inside the table definition, after the columns, such as
     * {@code UNIQUE(a,b)}.
     */
    String[] columnsExtraStatements() default {};
}
