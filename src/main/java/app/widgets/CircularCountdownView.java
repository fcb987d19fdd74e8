package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import app.R;

import bratania.android.res.Ru;

/**
 * A view that displays a number or something semantically similar in circle-form.
 * <p/>
 * Text styles support {@link #TEXT_STYLE_NORMAL}, {@link #TEXT_STYLE_BOLD}, {@link #TEXT_STYLE_ITALIC}. You can
 * combine them: {@code TEXT_STYLE_BOLD|TEXT_STYLE_ITALIC}
 */
public class CircularCountdownView extends BaseView {

    /**
     * Style for {@link #textStyle} and {@link #subTextStyle}: no style.
     */
    public static final int TEXT_STYLE_NORMAL = 0;

    /**
     * Bold style.
     */
    public static final int TEXT_STYLE_BOLD = 1;

    /**
     * Italic style.
     */
    public static final int TEXT_STYLE_ITALIC = 1 << 1;

    /**
     * Size of this view.
     */
    private int size;

    /**
     * The size of border.
     */
    private float borderSize;

    /**
     * Filled part value.
     */
    private int value;

    /**
     * Max value.
     */
    private int maxValue;

    /**
     * Color of the filled part in circle.
     */
    private int fillColor;

    /**
     * Color of the empty part in circle.
     */
    private int emptyColor;

    /**
     * Color of text and sub-text.
     */
    private int textColor;

    /**
     * Text displayed.
     */
    private CharSequence text;

    /**
     * The size of text.
     */
    private float textSize;

    /**
     * {@link Typeface} for {@link #text}.
     */
    private int textStyle;

    /**
     * Sub-text displayed.
     */
    private CharSequence subText;

    /**
     * The size of sub-text.
     */
    private float subTextSize;

    /**
     * {@link Typeface} for {@link #subText}.
     */
    private int subTextStyle;

    private RectF rectF;

    private Rect rect;

    public CircularCountdownView(Context context) {
        super(context);
        init(context, null);
    }

    public CircularCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircularCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircularCountdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Initialize variables.
     *
     * @param context your context.
     * @param attrs   set of attributes. {@code null} if not exist.
     */
    private void init(Context context, AttributeSet attrs) {
        // Defaults first; attributes below override them. size is in whole pixels.
        size = context.getResources().getDimensionPixelSize(R.dimen.circular_countdown_view__default_size);
        borderSize = context.getResources().getDimension(R.dimen.circular_countdown_view__default_border_size);
        value = 0;
        maxValue = 10;
        fillColor = Color.WHITE;
        emptyColor = Color.argb(25, 255, 255, 255);
        textColor = Color.WHITE;
        textSize = context.getResources().getDimension(R.dimen.circular_countdown_view__default_text_size);
        subTextSize = context.getResources().getDimension(R.dimen.circular_countdown_view__default_sub_text_size);
        textStyle = TEXT_STYLE_BOLD;
        subTextStyle = TEXT_STYLE_NORMAL;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularCountdownView);

            size = a.getDimensionPixelSize(R.styleable.CircularCountdownView_ccv_size, size);
            borderSize = a.getDimension(R.styleable.CircularCountdownView_ccv_borderSize, borderSize);
            // maxValue is read before value so value can be clamped to it. Example: max 5, value 8
            // gives 5; value -3 gives 0.
            maxValue = Math.max(0, a.getInteger(R.styleable.CircularCountdownView_android_max, maxValue));
            value = Math.max(0, a.getInteger(R.styleable.CircularCountdownView_ccv_value, value));
            value = Math.min(maxValue, value);
            fillColor = Ru.resolveColor(context, a, R.styleable.CircularCountdownView_ccv_fillColor, fillColor);
            emptyColor = Ru.resolveColor(context, a, R.styleable.CircularCountdownView_ccv_emptyColor, emptyColor);
            textColor = Ru.resolveColor(context, a, R.styleable.CircularCountdownView_android_textColor, textColor);
            text = a.getText(R.styleable.CircularCountdownView_android_text);
            textSize = a.getDimension(R.styleable.CircularCountdownView_android_textSize, textSize);
            // A flag combination: 3 means bold and italic.
            textStyle = a.getInteger(R.styleable.CircularCountdownView_ccv_textStyle, textStyle);
            subText = a.getText(R.styleable.CircularCountdownView_ccv_subText);
            subTextSize = a.getDimension(R.styleable.CircularCountdownView_ccv_subTextSize, subTextSize);
            subTextStyle = a.getInteger(R.styleable.CircularCountdownView_ccv_subTextStyle, subTextStyle);

            a.recycle();
        }
    }

    @Override
    protected int measureMinWidth() {
        // The configured circle size is added to the base class's minimum, in both directions.
        return super.measureMinWidth() + size;
    }

    @Override
    protected int measureMinHeight() {
        return super.measureMinHeight() + size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width   = getWidth();
        int height  = getHeight();
        float hW    = (float) width / 2;
        float hH    = (float) height / 2;
        // Half of the shorter side. Example: 200x150 gives radius 75.
        float radius = Math.min(hW, hH);
        float hBorder = borderSize / 2;

        /* Draw outline. */
        resetPaint();

        /* Draw empty area. */
        paint.setColor(emptyColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);
        // A stroke is centered on its path, so the radius is inset by half the border to keep the
        // ring inside the view. Border 10, radius 75: circle at 70, ring spans 65 to 75.
        canvas.drawCircle(hW, hH, radius - borderSize / 2, paint);

        /* Draw filled area. */
        float fillPercent = maxValue <= 0 ? 0 : ((float) value / maxValue);
        paint.setColor(fillColor);
        if (rectF == null) rectF = new RectF();
        // The same inset as the empty ring, so the filled arc lies exactly over it.
        rectF.set(hW - radius + hBorder, hH - radius + hBorder, hW + radius - hBorder, hH + radius - hBorder);
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise. maxValue 0 gives no arc; value
        // 3 of 10 sweeps 108 degrees.
        canvas.drawArc(rectF, -90, fillPercent * 360, false, paint);

        // Text is filled; a stroke style would only outline the glyphs.
        paint.setStyle(Paint.Style.FILL);

        /* Measure the text and sub-text. */
        if (rect == null) rect = new Rect();
        // Zero width means there is nothing to draw; that is checked below.
        float textWidth = 0, textHeight = 0;
        if (!TextUtils.isEmpty(text)) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), toTypefaceStyle(textStyle)));
            paint.setTextSize(textSize);
            textWidth = paint.measureText(text, 0, text.length());
            // Height comes from the bounds of the actual glyphs, not from font metrics, so it
            // depends on the characters in the text.
            paint.getTextBounds(text.toString(), 0, text.length(), rect);
            textHeight = rect.height();
        }
        float subTextWidth = 0, subTextHeight = 0;
        if (!TextUtils.isEmpty(subText)) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), toTypefaceStyle(subTextStyle)));
            paint.setTextSize(subTextSize);
            subTextWidth = paint.measureText(subText, 0, subText.length());
            paint.getTextBounds(subText.toString(), 0, subText.length(), rect);
            subTextHeight = rect.height();
        }

        // With CENTER alignment, x = hW is the horizontal middle of the text.
        paint.setTextAlign(Paint.Align.CENTER);

        /* Draw text and sub-text. */
        if (textWidth > 0) {
            // Typeface and size are set again because measuring the sub-text left the paint set up
            // for the sub-text.
            paint.setTypeface(Typeface.create(paint.getTypeface(), toTypefaceStyle(textStyle)));
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            // Baseline example: hH 75, textHeight 20, subTextHeight 10 gives 75 - 10 + 10 = 75.
            // Without sub-text, the text is centered vertically.
            canvas.drawText(text, 0, text.length(), hW, hH - subTextHeight + textHeight / 2, paint);
        }
        if (subTextWidth > 0) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), toTypefaceStyle(subTextStyle)));
            paint.setTextSize(subTextSize);
            paint.setColor(textColor);
            // Baseline example with the same numbers: 20 + 75 + 5 = 100.
            canvas.drawText(subText, 0, subText.length(), hW, textHeight + hH + subTextHeight / 2, paint);
        }
    }

    /**
     * Sets max value.
     *
     * @param maxValue max value.
     */
    public void setMaxValue(int maxValue) {
        // Negative or unchanged values are ignored; lowering the max clamps the current value to
        // it.
        if (this.maxValue != maxValue && maxValue >= 0) {
            this.maxValue = maxValue;
            if (value > maxValue) value = maxValue;
            invalidate();
        }
    }

    /**
     * @return max value. Default is {@code 10}.
     * @see #setMaxValue(int)
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Sets value. Nothing will happen if specified value is {@code < 0} or {@code > max value}.
     *
     * @param value value.
     */
    public void setValue(int value) {
        // Out-of-range values are ignored, not clamped, unlike setMaxValue.
        if (this.value != value && value >= 0 && value <= maxValue) {
            this.value = value;
            invalidate();
        }
    }

    /**
     * @return value. Default is {@code 0}.
     * @see #setValue(int)
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets text. The text will be displayed above sub-text.
     *
     * @param text text.
     */
    public void setText(CharSequence text) {
        // Content comparison that also handles null; equal text causes no redraw.
        if (TextUtils.equals(this.text, text)) return;
        this.text = text;
        invalidate();
    }

    /**
     * Calls {@link #setText(CharSequence)} with string retrieved from given resource ID.
     *
     * @param resId string resource ID.
     */
    public void setText(int resId) {
        // Context.getText keeps any styling defined in the string resource.
        setText(getContext().getText(resId));
    }

    /**
     * @return text.
     */
    public CharSequence getText() {
        return text;
    }

    /**
     * Sets sub-text. The sub-text will be displayed below text.
     *
     * @param subText sub-text.
     */
    public void setSubText(CharSequence subText) {
        if (TextUtils.equals(this.subText, subText)) return;
        this.subText = subText;
        invalidate();
    }

    /**
     * Calls {@link #setSubText(CharSequence)} with string retrieved from given resource ID.
     *
     * @param resId string resource ID.
     */
    public void setSubText(int resId) {
        setSubText(getContext().getText(resId));
    }

    /**
     * @return sub-text.
     */
    public CharSequence getSubText() {
        return subText;
    }

    /**
     * Converts from {@link #TEXT_STYLE_BOLD}, {@link #TEXT_STYLE_ITALIC} to {@link Typeface} style.
     *
     * @param textStyle text style, can combine with flags
     * @return typeface style. e.g. {@link Typeface#NORMAL}, {@link Typeface#BOLD}, etc.
     */
    public static int toTypefaceStyle(int textStyle) {
        // Bits other than bold and italic are ignored. Example: 3 gives BOLD_ITALIC.
        final boolean isBold   = (textStyle & TEXT_STYLE_BOLD) == TEXT_STYLE_BOLD;
        final boolean isItalic = (textStyle & TEXT_STYLE_ITALIC) == TEXT_STYLE_ITALIC;
        if (isBold && isItalic)
            return Typeface.BOLD_ITALIC;

        if (isBold) return Typeface.BOLD;

        if (isItalic) return Typeface.ITALIC;

        return Typeface.NORMAL;
    }
}
