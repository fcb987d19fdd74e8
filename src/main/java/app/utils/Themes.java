package app.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;

import app.R;

import bratania.android.res.Ru;

/**
 * Helper methods for themes.
 */
public class Themes {

    private Themes() {
    }

    /**
     * Creates new {@link ContextThemeWrapper} with specific style. This method will be very useful when you dynamically
     * switch theme for your application.
     *
     * @param context original context.
     * @param style   the style. The style will not be checked.
     * @return the context wrapper.
     */
    public static Context newContextThemeWrapper(Context context, int style) {
        ContextThemeWrapper result = new ContextThemeWrapper(context, style);
        // The style resolved from R.attr.themeResources is applied on top of the given style;
        // force is true, so its values override the ones already set.
        result.getTheme().applyStyle(Ru.resolveResourceId(result, R.attr.themeResources), true);
        return result;
    }

    /**
     * This method will call {@link #newContextThemeWrapper(Context, int)} with current theme retrieved from
     * {@link AppSettings#getTheme(Context)}.
     *
     * @param context the original context to initialize {@link ContextThemeWrapper}.
     * @return new context wrapper.
     */
    public static Context newContextThemeWrapper(Context context) {
        // The theme is read from AppSettings on every call, so each new wrapper follows the
        // current setting.
        return newContextThemeWrapper(context, AppSettings.getTheme(context));
    }
}
