package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.R;

import bratania.android.res.Ru;

/**
 * A powerful {@link ImageView} supports adding border and accent color in circle form.
 */
public class CircleAccentImageView extends ImageView {

    /**
     * Used to avoid inflate it every time.
     */
    private static final Xfermode CLEAR_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    /**
     * If {@code true}, accent effect will be applied on this image. Default value is {@code true}.
     */
    private boolean effectEnabled;

    /**
     * Color in circle border.
     */
    private int circleBorderColor;

    /**
     * The size of circle border.
     */
    private float circleBorderWidth;

    private Paint paint;

    private Path path;

    private Integer circleBgrColor;

    public CircleAccentImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleAccentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleAccentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public CircleAccentImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Initialize view from given set of attributes.
     *
     * @param context your context.
     * @param attrs   the set of attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);

        // Software layer: clipPath is not supported on hardware-accelerated canvases before API
        // 18, and the CLEAR stroke then erases only this view's own layer.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) setLayerType(LAYER_TYPE_SOFTWARE, null);

        effectEnabled = true;
        circleBorderColor = Color.TRANSPARENT;
        circleBorderWidth = context.getResources().getDimension(R.dimen.circle_accent_image_view__default_circle_border_width);

        if (attrs != null) {
            TypedArray a = context.getResources().obtainAttributes(attrs, R.styleable.CircleAccentImageView);

            effectEnabled = a.getBoolean(R.styleable.CircleAccentImageView_caiv_effectEnabled, effectEnabled);
            circleBorderColor = Ru.resolveColor(context, a, R.styleable.CircleAccentImageView_caiv_circleBorderColor, circleBorderColor);
            circleBorderWidth = a.getDimension(R.styleable.CircleAccentImageView_caiv_circleBorderWidth, circleBorderWidth);

            /* Optional color filter, applied only if it is not fully transparent. */
            int filterColor = Ru.resolveColor(context, a, R.styleable.CircleAccentImageView_caiv_filterColor, 0);
            if (Color.alpha(filterColor) != 0) setColorFilter(filterColor);

            // Recycled only after the last attribute read.
            a.recycle();
        }
    }

    /**
     * Paint and path are reused across draws to avoid allocating in onDraw; reset drops state from
     * the previous draw.
     */
    protected void resetPaint() {
        if (paint == null) paint = new Paint();
        paint.reset();
        paint.setAntiAlias(true);
    }

    protected void resetPath() {
        if (path == null) path = new Path();
        path.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth  = getWidth();
        int viewHeight = getHeight();

        // When disabled or not laid out yet, it draws as a plain ImageView.
        if (!effectEnabled || viewWidth == 0 || viewHeight == 0) {
            super.onDraw(canvas);
            return;
        }

        final int minSize = Math.min(viewWidth, viewHeight);

        // The accent color is resolved once, on the first draw, and cached; later theme changes do
        // not update it.
        if (circleBgrColor == null)
            circleBgrColor = Ru.getAttrColor(getContext(), R.attr.colorAccent, Color.TRANSPARENT);

        /* We will draw circle with accent color. There's a gap between the accent circle and
         * the image content. */
        resetPath();
        // Example: a 100x80 view with a 10 px border gives minSize 80 and a clip radius of 40 - 8
        // = 32.
        path.addCircle(
                (float) viewWidth / 2,
                (float) viewHeight / 2,
                (float) minSize / 2 - circleBorderWidth * .8f,
                Path.Direction.CW);
        // Saved so restore() drops the clip before the border is drawn; otherwise the ring outside
        // the clip circle would be cut away.
        canvas.save();

        /* Clip the path for drawing later. */
        canvas.clipPath(path);

        resetPaint();
        paint.setColor(circleBgrColor);
        // Background alpha follows the image alpha, so both fade together.
        paint.setAlpha(getImageAlpha());
        paint.setStyle(Paint.Style.FILL);
        // drawPaint fills only the clipped circle, giving an accent disc behind the image.
        canvas.drawPaint(paint);

        /* Draw the content. */
        super.onDraw(canvas);

        canvas.restore();

        /* Draw the border. */
        resetPaint();
        // CLEAR erases pixels under the stroke to transparent instead of painting a color. Same
        // 100x80 example: stroke radius (80 - 10) / 2 = 35, so the ring spans 30 to 40.
        paint.setXfermode(CLEAR_XFERMODE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(circleBorderColor);
        paint.setAlpha(getImageAlpha());
        paint.setStrokeWidth(circleBorderWidth);
        canvas.drawCircle(
                (float) viewWidth / 2,
                (float) viewHeight / 2,
                (minSize - circleBorderWidth) / 2,
                paint);
    }

    /**
     * Enable/disable effect.
     *
     * @param enabled {@code true} to apply effect.
     */
    public void setEffectEnabled(boolean enabled) {
        // Same value: no redraw.
        if (effectEnabled == enabled) return;

        effectEnabled = enabled;
        invalidate();
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    /**
     * Alpha is stored here only before API 16, where getImageAlpha is unavailable.
     */
    private int viewAlpha = 255;

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    @Override
    protected boolean onSetAlpha(int alpha) {
        // Returning true tells the framework this view applies the alpha itself, through
        // getImageAlpha during onDraw.
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) return super.onSetAlpha(alpha);
        viewAlpha = alpha;
        return true;
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN)
    @Override
    public int getImageAlpha() {
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) return super.getImageAlpha();
        return viewAlpha;
    }
}
