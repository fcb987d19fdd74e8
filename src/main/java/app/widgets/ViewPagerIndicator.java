package app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import app.R;

import bratania.android.res.Ru;

/**
 * Just a ViewPagerIndicator.
 * <p>
 * Some default params:
 * </p>
 * <ul>
 * <li>{@link #CIRCLE_RADIUS_DIP}</li>
 * <li>{@link #CIRCLE_BORDER_SIZE_DIP}</li>
 * <li>{@link #DIVIDER_SIZE_DIP}</li>
 * </ul>
 */
public class ViewPagerIndicator extends BaseView implements ViewPager.OnPageChangeListener {

  public static final float CIRCLE_RADIUS_DIP = 6.25f;
  public static final float CIRCLE_BORDER_SIZE_DIP = 1.25f;
  public static final float DIVIDER_SIZE_DIP = 12.5f;
  public static final int CIRCLE_SOLID_COLOR = 0xFFFFFFFF;
  public static final int CIRCLE_BORDER_COLOR = 0xFFFFFFFF;

  private ViewPager viewPager;

  private float circleBorderSize;
  private float circleRadius;
  private float dividerSize;

  private int circleBorderColor = CIRCLE_BORDER_COLOR;
  private int circleSolidColor = CIRCLE_SOLID_COLOR;

  /**
   * The value -1 means that no page is selected yet. It is a float because, during a scroll, it
   * holds the position plus the offset, e.g. 1.3.
   */
  private float selectedPage = -1f;

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }// END OF CONSTRUCTOR

  public ViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }// END OF CONSTRUCTOR

  public ViewPagerIndicator(Context context) {
    super(context);
    init(context, null);
  }// END OF CONSTRUCTOR

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private final void init(Context context, AttributeSet attrs) {
    circleBorderSize = Ru.applyDimensionDip(context, CIRCLE_BORDER_SIZE_DIP);
    circleRadius = Ru.applyDimensionDip(context, CIRCLE_RADIUS_DIP);
    dividerSize = Ru.applyDimensionDip(context, DIVIDER_SIZE_DIP);
    if (attrs != null) {
      final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
      circleBorderColor = a.getColor(R.styleable.ViewPagerIndicator_vpi_circleBorderColor, circleBorderColor);
      circleSolidColor = a
          .getColor(R.styleable.ViewPagerIndicator_vpi_circleSolidColor, circleSolidColor);
      circleBorderSize = a
          .getDimension(R.styleable.ViewPagerIndicator_vpi_circleBorderSize, circleBorderSize);
      circleRadius = a.getDimension(R.styleable.ViewPagerIndicator_vpi_circleRadius, circleRadius);
      dividerSize = a.getDimension(R.styleable.ViewPagerIndicator_vpi_dividerSize, dividerSize);
      a.recycle();
    }// END IF
  }// END OF METHOD

  /**
   * To measure the {@code minWidth} for view.
   * 
   * @return preferred {@code minWidth}
   */
  @Override
  protected int measureMinWidth() {
    final int count = getPageCount();
    if (count == 0) return super.measureMinWidth();
    // Circles plus the gaps between them; e.g. 3 pages with radius 6 px and divider 12 px need 36
    // + 24 = 60 px over the base. The cast truncates.
    return (int) (count * circleRadius * 2 + (count - 1) * dividerSize + super.measureMinWidth());
  }// END OF METHOD

  /**
   * To measure the {@code minHeight} for view.
   * 
   * @return preferred {@code minHeight}
   */
  @Override
  protected int measureMinHeight() {
    if (getPageCount() == 0) return super.measureMinHeight();
    // One circle diameter over the base minimum, only when there are pages.
    return (int) (circleRadius * 2 + super.measureMinHeight());
  }// END OF METHOD

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int count = getPageCount();
    final float currentViewPagerPos = getSelectedPage();
    // The first centre is one radius in from the start edge; on API 17 and later, the larger of
    // left and start padding is used.
    float centerX = circleRadius
        + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Math.max(getPaddingLeft(), getPaddingStart())
            : getPaddingLeft());
    float centerY = circleRadius + getPaddingTop();

    resetPaint();
    paint.setStrokeWidth(circleBorderSize);

    for (int i = 0; i < count; ++i) {
      // An exact match is drawn fully filled.
      if (currentViewPagerPos == i) {
        paint.setColor(circleSolidColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, circleRadius, paint);
      } else if (Math.abs(currentViewPagerPos - i) < 1f) {
        final float diff = Math.abs(currentViewPagerPos - i);
        paint.setColor(circleSolidColor);
        paint.setAlpha((int) (Color.alpha(circleSolidColor) * (1f - diff)));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, circleRadius, paint);

        paint.setColor(circleBorderColor);
        paint.setAlpha((int) (Color.alpha(circleBorderColor) * diff));
        paint.setStyle(Paint.Style.STROKE);
        // The border radius is pulled in by the full border size so the stroke stays inside the
        // filled circle's bounds.
        canvas.drawCircle(centerX, centerY, circleRadius - circleBorderSize, paint);
      } else {
        paint.setColor(circleBorderColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, circleRadius - circleBorderSize, paint);
      }
      // Advances by one diameter plus the divider.
      centerX += circleRadius * 2 + dividerSize;
    }// END FOR
  }// END OF METHOD

  /**
   * Gets number of pages. If {@code viewPager} is {@code null}, this method
   * will return {@code 0}. Otherwise, it will forcefully call
   * {@link PagerAdapter#getCount()} and return the result.
   * 
   * @return number of pages
   */
  public int getPageCount() {
    // Returns 0 when there is no pager or the pager has no adapter.
    return viewPager == null ? 0 : viewPager.getAdapter() == null ? 0 : viewPager.getAdapter()
        .getCount();
  }// END OF METHOD

  /**
   * Sets selected page, in range {@code [0 ; pageCount-1]}. Calling this method
   * will cause invalidation.
   * 
   * @param selectedPage
   */
  public void setSelectedPage(float selectedPage) {
    if (this.selectedPage == selectedPage) return;
    // Out-of-range values are ignored, so with zero pages the selection stays at -1.
    if (selectedPage < 0 || selectedPage >= getPageCount()) return;
    this.selectedPage = selectedPage;
    invalidate();
  }// END OF METHOD

  /**
   * Gets selected page.
   * 
   * @return selected page
   */
  public float getSelectedPage() {
    return selectedPage;
  }// END OF METHOD

  /**
   * Sets circle radius. Calling this method will cause re-layout.
   * 
   * @param circleRadius
   */
  public void setCircleRadius(float circleRadius) {
    if (this.circleRadius == circleRadius) return;
    this.circleRadius = circleRadius;
    // The radius changes the measured size, so layout must run again as well as drawing.
    requestLayout();
    invalidate();
  }// END OF METHOD

  /**
   * Gets circle radius.
   * 
   * @return circle radius
   */
  public float getCircleRadius() {
    return circleRadius;
  }// END OF METHOD

  /**
   * Sets circle border size. Calling this method will cause re-layout.
   * 
   * @param circleBorderSize
   */
  public void setCircleBorderSize(float circleBorderSize) {
    if (this.circleBorderSize == circleBorderSize) return;
    this.circleBorderSize = circleBorderSize;
    requestLayout();
    invalidate();
  }// END OF METHOD

  /**
   * Gets circle border size.
   * 
   * @return circle border size
   */
  public float getCircleBorderSize() {
    return circleBorderSize;
  }// END OF METHOD

  /**
   * Sets solid color of circles.
   * 
   * @param circleSolidColor
   */
  public void setCircleSolidColor(int circleSolidColor) {
    if (this.circleSolidColor == circleSolidColor) return;
    this.circleSolidColor = circleSolidColor;
    invalidate();
  }// END OF METHOD

  /**
   * Gets solid color of circles.
   * 
   * @return solid color of circles
   */
  public int getCircleSolidColor() {
    return circleSolidColor;
  }// END OF METHOD

  /**
   * Sets border color of circles.
   * 
   * @param circleBorderColor
   */
  public void setCircleBorderColor(int circleBorderColor) {
    if (this.circleBorderColor == circleBorderColor) return;
    this.circleBorderColor = circleBorderColor;
    invalidate();
  }// END OF METHOD

  /**
   * Gets border color of circles.
   * 
   * @return border color of circles
   */
  public int getCircleBorderColor() {
    return circleBorderColor;
  }// END OF METHOD

  /**
   * Sets the {@link ViewPager} that this indicator will observe its status.
   * Calling this method will cause invalidation.
   * 
   * @param viewPager
   */
  public void setViewPager(ViewPager viewPager) {
    // Detaches from the previous pager so that its page events no longer move this indicator.
    if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
    this.viewPager = viewPager;
    if (this.viewPager != null) {
      this.viewPager.addOnPageChangeListener(this);
      // Syncs with the pager's current page; this is ignored if the pager has no pages yet.
      setSelectedPage(this.viewPager.getCurrentItem());
    }
    // Invalidates in every case, since the page count may have changed.
    invalidate();
  }// END OF METHOD

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Passes the fractional position so that the dots crossfade while the page is dragged.
    setSelectedPage(position + positionOffset);
  }

  @Override
  public void onPageSelected(int position) {
    setSelectedPage(position);
  }
}// END OF CLASS
