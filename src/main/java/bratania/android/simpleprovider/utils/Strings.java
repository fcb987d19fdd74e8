package bratania.android.simpleprovider.utils;

/**
 * String helpers.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * Joins the items with a single space.
     */
    public static String join(Object... items) {
        return joinWith(' ', items);
    }

    /**
     * Joins the items with the given separator.
     */
    public static String joinWith(char separator, Object... items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                builder.append(separator);
            builder.append(items[i]);
        }
        return builder.toString();
    }
}
