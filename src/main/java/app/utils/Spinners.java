package app.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Some helper methods for {@link android.widget.Spinner}.
 */
public class Spinners {

    /**
     * Static helpers only; never instantiated.
     */
    private Spinners() {
    }

    /**
     * Creates a simple {@link ArrayAdapter} with the default spinner item and drop-down layouts.
     *
     * @param context the context, which is used on creating.
     * @param array   the elements. Will use {@code toString()} to convert elements.
     * @param <T>     the element type.
     * @return the array adapter.
     */
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context, T[] array) {
        // The first layout draws the closed spinner, the drop-down layout draws each row of the
        // open list.
        ArrayAdapter<T> result = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, array);
        result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return result;
    }

    /**
     * See {@link #newSimpleArrayAdapter(android.content.Context, Object[])}.
     *
     * @return the array adapter.
     */
    public static <T> ArrayAdapter<T> newSimpleArrayAdapter(Context context,
                                                            Collection<T> collection,
                                                            Class<T> elementClass) {
        // A typed array is built from elementClass because T is erased at runtime; it is sized to
        // the collection, so three elements give a T[3], and an empty collection gives an empty
        // adapter.
        return newSimpleArrayAdapter(
                context,
                collection.toArray((T[]) Array.newInstance(elementClass, collection.size())));
    }
}
