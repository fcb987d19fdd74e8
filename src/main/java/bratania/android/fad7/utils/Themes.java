package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.fad7.R;

/**
 * Helper methods for {@link Theme}.
 */
public final class Themes {

    /* ************** */
    /* STATIC METHODS */
    /* ************** */

    /**
     * Inflate {@link Toolbar} layout.
     * 
     * @param context
     *            the {@link Context} to inflate from. <b>The {@link Theme} will not be applied, unless you pass
     *            {@code "applyTheme"}</b>.
     * @param layoutResId
     *            layout-res-id of the {@link Toolbar}.
     * @param toolbarResId
     *            view-id of the {@link Toolbar} in {@code "layoutResId"}.
     * @param applyTheme
     *            apply the {@link Theme} {@code "R.styleable.AppCompatTheme_actionBarTheme"}.
     * @return an array of views: the first view is the inflated {@code "layoutResId"}. The second one is
     *         {@code "toolbarResId"}.
     * @see R.styleable#AppCompatTheme_actionBarTheme
     */
    public static View[] inflateToolbar(final Context context,
                                        final int layoutResId,
                                        final int toolbarResId,
                                        boolean applyTheme) {
        final View[] result = new View[2];
        Context _context = context;
        if (applyTheme) {
            // Reads actionBarTheme from the context's current theme; the null attribute set means
            // only theme values apply.
            TypedArray _typedArray =
                _context.obtainStyledAttributes(null,
                                                R.styleable.AppCompatTheme,
                                                R.attr.theme,
                                                0);
            // The finally block recycles the TypedArray even when reading it throws.
            try {
                int _themeId =
                    _typedArray.getResourceId(R.styleable.AppCompatTheme_actionBarTheme,
                                              0);
                // 0 means the theme defines no actionBarTheme, so the original context is kept.
                if (_themeId != 0)
                    _context = new ContextThemeWrapper(_context, _themeId);
            } finally {
                _typedArray.recycle();
            }
        }

        // Inflated with no parent, so the caller must attach result[0] itself.
        result[0] = LayoutInflater.from(_context).inflate(layoutResId, null);
        final Toolbar _toolbar = Views.findViewById(result[0], toolbarResId);
        result[1] = _toolbar;
        // getResourceName throws its own NotFoundException when toolbarResId is not a resource at
        // all.
        if (result[1] == null)
            throw new IllegalArgumentException(String.format("Cannot find '%s' from your toolbar layout",
                                                             _context.getResources()
                                                                     .getResourceName(toolbarResId)));
        // This must use the wrapped context, so that actionBarStyle is read from the action-bar
        // theme.
        if (applyTheme)
            applyActionBarTheme(_context, _toolbar);

        return result;
    }

    /**
     * Apply many properties to a {@link Toolbar}.
     * 
     * @param context
     *            the {@link Context} to apply {@link R.styleable#ActionBar} from. <b>The {@link Theme} will not be
     *            applied</b>.
     * @param toolbar
     *            the {@link Toolbar} that will be get changed.
     * @return the given {@link Toolbar}.
     * @see R.styleable#ActionBar_background
     * @see R.styleable#ActionBar_titleTextStyle
     * @see R.styleable#ActionBar_subtitleTextStyle
     */
    public static Toolbar applyActionBarTheme(Context context, Toolbar toolbar) {
        // Each attribute resolving to 0 is unset and is skipped, leaving the toolbar's current
        // value.
        TypedArray _typedArray =
            context.obtainStyledAttributes(null,
                                           R.styleable.ActionBar,
                                           R.attr.actionBarStyle,
                                           0);
        try {
            int _ruResId = _typedArray.getResourceId(R.styleable.ActionBar_background, 0);
            if (_ruResId != 0)
                toolbar.setBackgroundResource(_ruResId);

            _ruResId =
                _typedArray.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (_ruResId != 0)
                toolbar.setTitleTextAppearance(context, _ruResId);

            _ruResId =
                _typedArray.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (_ruResId != 0)
                toolbar.setSubtitleTextAppearance(context, _ruResId);

            _ruResId = _typedArray.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (_ruResId != 0)
                toolbar.setPopupTheme(_ruResId);
        } finally {
            _typedArray.recycle();
        }

        return toolbar;
    }

    /* **************** */
    /* PRIVATE THINGS */
    /* **************** */

    private Themes() {}

}
