package bratania.android.fad7.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Helper methods for {@link View}.
 */
public final class Views {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Views() {}

    /**
     * Convenient method to show soft input for {@link View}.<br>
     * {@code View}, in this case, should be {@link EditText}.
     * 
     * @param context
     *            context to get {@link InputMethodManager}.
     * @param viewHasFocus
     *            a {@link View} that has focus.
     */
    public static void showSoftInput(Context context, View viewHasFocus) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(viewHasFocus,
                                                                                                    0);
    }

    /**
     * Convenient method to hide soft input for {@link View}.
     * 
     * @param context
     *            context to get {@link InputMethodManager}.
     * @param viewHasFocus
     *            a {@link View} that has focus.
     */
    public static void hideSoftInput(Context context, View viewHasFocus) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(viewHasFocus.getWindowToken(),
                                                                                                              0);
    }

    /**
     * Type-safety shortcut of {@link View#findViewById(int)}&nbsp;({@link View}).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View view, int id) {
        // The cast is unchecked: a wrong T fails with ClassCastException where the result is
        // assigned, not here. A missing id gives null.
        return (T) view.findViewById(id);
    }

    /**
     * Type-safety shortcut of {@link View#findViewById(int)}&nbsp;
     * ({@link Activity}).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity activity, int id) {
        // Same unchecked cast as the View overload; null when the id is not found.
        return (T) activity.findViewById(id);
    }

    /**
     * Type-safety shortcut of {@link View#findViewById(int)}&nbsp;({@link Dialog}).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Dialog dialog, int id) {
        // Same unchecked cast as the View overload; null when the id is not found.
        return (T) dialog.findViewById(id);
    }

    /**
     * Type-safety shortcut of {@link View#findViewById(int)}&nbsp;({@link Window}).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Window window, int id) {
        // Same unchecked cast as the View overload; null when the id is not found.
        return (T) window.findViewById(id);
    }

}
