/*
 * Draws one circle centred in the view: an outline when not filled, a solid disc when filled. Its
 * sizes come from dimension resources, and XML attributes read in init can override them. Every
 * constructor calls init after super. The minimum size is the circle diameter plus the inset on
 * both sides. setFilled triggers a redraw only when the state actually changes.
 */
package app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.R;

import bratania.android.res.Ru;

/**
 * A PIN Dot view.
 */
public class PinDotView extends BaseView {

  private float circleWidth;
  private float circleBorderWidth;

  private float inset;

  private int circleColor;

  private boolean filled = false;

  public PinDotView(Context context) {
    super(context);
    init(context, null);
  }

  public PinDotView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public PinDotView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  public PinDotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private final void init(Context context, AttributeSet attrs) {
    // Clears the no-draw flag so the framework calls onDraw for this view.
    setWillNotDraw(false);

    circleWidth = context.getResources().getDimension(R.dimen.pin_dot_view__default_circle_width);
    circleBorderWidth = context.getResources().getDimension(
        R.dimen.pin_dot_view__default_circle_border_width);
    inset = context.getResources().getDimension(R.dimen.pin_dot_view__default_inset);

    // Reads the theme's pinColor attribute, passing Color.WHITE as the fallback.
    circleColor = Ru.getAttrColor(context, R.attr.pinColor, Color.WHITE);

    // attrs is null when the view is built in code, so the resource defaults stay in effect.
    if (attrs != null) {
      final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinDotView);
      circleWidth = a.getDimension(R.styleable.PinDotView_pdv_circleWidth, circleWidth);
      circleBorderWidth =
          a.getDimension(R.styleable.PinDotView_pdv_circleBorderWidth, circleBorderWidth);
      inset = a.getDimension(R.styleable.PinDotView_pdv_inset, inset);
      a.recycle();
    }
  }

  @Override
  protected int measureMinWidth() {
    // Example: a base of 0, circleWidth 12 and inset 4 give round(0 + 12 + 8) = 20 pixels.
    return Math.round(super.measureMinWidth() + circleWidth + inset * 2f);
  }

  @Override
  protected int measureMinHeight() {
    return Math.round(super.measureMinHeight() + circleWidth + inset * 2f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    final float centerX = getWidth() / 2f;
    final float centerY = getHeight() / 2f;

    resetPaint();
    paint.setColor(circleColor);
    paint.setStyle(!filled ? Paint.Style.STROKE : Paint.Style.FILL);
    if (!filled) paint.setStrokeWidth(circleBorderWidth);

    // A stroke straddles its path, so an outline drawn at radius (width - border) / 2 has its
    // outer edge at width / 2. Example: width 20 and border 2 give radius 9, painted from 8 to 10.
    canvas.drawCircle(centerX, centerY, !filled ? circleWidth / 2f - circleBorderWidth / 2f
        : circleWidth / 2f, paint);
  }

  public void setFilled(boolean filled) {
    // Skipping equal values avoids redundant redraws when the dot adapter rebinds.
    if (this.filled == filled) return;
    this.filled = filled;
    invalidate();
  }

}
