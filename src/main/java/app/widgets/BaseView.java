/*
 * Gives drawn views an anti-aliased paint and a measuring rule. Subclasses override
 * measureMinWidth and measureMinHeight, which by default count only padding. onMeasure takes the
 * larger of that and the view's suggested minimum and lets the parent's measure spec settle the
 * final size.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's drawn widgets: a shared {@link Paint} and a minimum size that subclasses build on.
 */
public abstract class BaseView extends View {

    protected Paint paint;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The paint is created on first use and reset on every call, so settings left from an earlier
     * draw never carry over; only anti-aliasing is turned back on.
     */
    protected void resetPaint() {
        if (paint == null) paint = new Paint();
        paint.reset();
        paint.setAntiAlias(true);
    }

    protected int measureMinWidth() {
        return getPaddingLeft() + getPaddingRight();
    }

    protected int measureMinHeight() {
        return getPaddingTop() + getPaddingBottom();
    }

    /**
     * resolveSize keeps the wanted size under UNSPECIFIED, caps it under AT_MOST and takes the
     * given size under EXACTLY; e.g. padding 8+8, no minimum width and AT_MOST 100 give 16.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(Math.max(measureMinWidth(), getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(measureMinHeight(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }
}
