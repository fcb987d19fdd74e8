package bratania.android.res;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Static helpers for resources and theme attributes; never instantiated.
 */
public final class Ru {
  public static final String DIR_ANIM         = "anim";
  public static final String DIR_ANIMATOR     = "animator";
  public static final String DIR_COLOR        = "color";
  public static final String DIR_DRAWABLE     = "drawable";
  public static final String DIR_INTERPOLATOR = "interpolator";
  public static final String DIR_LAYOUT       = "layout";
  public static final String DIR_MENU         = "menu";
  public static final String DIR_MIPMAP       = "mipmap";
  public static final String DIR_RAW          = "raw";
  public static final String DIR_TRANSITION   = "transition";
  public static final String DIR_VALUES       = "values";
  public static final String DIR_XML          = "xml";

  private Ru() { /* Unused. */}

  public static int resolveResourceId(Context context, int attrs_id) {
    return resolveResourceId(context, attrs_id, 0);
  }/* resolveResourceId(Context, int). */

  /**
   * The theme resolves the attribute, following references. If resolution fails, if_failed is
   * returned instead of a resource ID.
   */
  public static int resolveResourceId(Context context, int attrs_id, int if_failed) {
    final TypedValue tv = new TypedValue();
    if (context.getTheme().resolveAttribute(attrs_id, tv, true))
      return tv.resourceId;
    else
      return if_failed;
  }/* resolveResourceId(Context, int, int). */

  /**
   * There are three cases. An absent index returns if_failed. A plain value or resource reference
   * is read by getColor. A theme-attribute reference is resolved against the context's theme.
   */
  public static int resolveColor(Context context, TypedArray attrs, int index, int if_failed) {
    final TypedValue tv = attrs.peekValue(index);
    if (tv == null)
      return if_failed;
    else if (tv.type != TypedValue.TYPE_ATTRIBUTE)
      return attrs.getColor(index, if_failed);
    else {
      TypedValue resolved = new TypedValue();
      // For TYPE_ATTRIBUTE, tv.data holds the ID of the referenced attribute, not a color.
      if (context.getTheme().resolveAttribute(tv.data, resolved, true))
        return resolved.data;
      else
        return if_failed;
    }/* if .. else. */
  }/* resolveColor(Context, TypedArray, int, int). */

  @TargetApi(Build.VERSION_CODES.M)
  public static int getColor(Context context, int resId) {
    // Context.getColor exists from API 23; older versions fall back to Resources.getColor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return context.getColor(resId);
    else
      return context.getResources().getColor(resId);
  }/* getColor(Context, int). */

  /**
   * Gets color from theme.
   *
   * @param context context to retrieve theme.
   * @param attr resId of the attribute to get color. Must be a color, not id of another attribute.
   * @param defaultColor return this value if failed to get color from {@code context}.
   * @return color from theme, or {@code defaultColor}.
   */
  public static int getAttrColor(Context context, int attr, int defaultColor) {
    final int _resId = resolveResourceId(context, attr);
    // 0 means the attribute did not resolve, because the two-argument resolveResourceId uses 0 as
    // its fallback.
    return _resId != 0 ? getColor(context, _resId) : defaultColor;
  }/* getAttrColor(Context, int, int). */

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static Drawable getDrawable(Context context, int resId) {
    // Context.getDrawable exists from API 21; older versions fall back to Resources.getDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return context.getDrawable(resId);
    else
      return context.getResources().getDrawable(resId);
  }/* getDrawable(Context, int). */

  /**
   * Gets image from theme.
   *
   * @param context context to retrieve theme.
   * @param attr resId of the attribute to get image/drawable. Must be a drawable, not image/drawable
   *        of another attribute.
   * @param defaultResId use this resource ID if failed to get image from {@code context}.
   * @return image/drawable from theme, or the one of {@code defaultResId}, or {@code null} if that
   *         is {@code 0}.
   */
  public static Drawable getAttrDrawable(Context context, int attr,
                                         int defaultResId) {
    // defaultResId is the fallback when resolution fails. If the result is 0, null is returned
    // instead of loading a drawable.
    final int _resId = resolveResourceId(context, attr, defaultResId);
    return _resId == 0 ? null : getDrawable(context, _resId);
  }/* getAttrDrawable(Context, int, int). */

  public static Drawable getAttrDrawable(Context context, int attr) {
    return getAttrDrawable(context, attr, 0);
  }/* getAttrDrawable(Context, int). */

  public static Uri getDrawableUri(Context context, int resId) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)//
                            .authority(context.getPackageName()) //
                            .appendPath(DIR_DRAWABLE)//
                            .appendPath(context.getResources().getResourceEntryName(resId)) //
                            .build();
  }/* getDrawableUri(Context, int). */

  public static float applyDimensionDip(Context context, float value) {
    return applyDimensionDip(context.getResources(), value);
  }/* applyDimensionDip(Context, float). */

  public static float applyDimensionDip(Resources res, float value) {
    return applyDimensionDip(res.getDisplayMetrics(), value);
  }/* applyDimensionDip(Resources, float). */

  public static float applyDimensionDip(DisplayMetrics dm, float value) {
    // Converts dip to pixels using the display density; for example, 16 dip at density 2.0 gives
    // 32.0 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
  }/* applyDimensionDip(DisplayMetrics, float). */

  public static float applyDimensionSp(Context context, float value) {
    return applyDimensionSp(context.getResources(), value);
  }/* applyDimensionSp(Context, float). */

  public static float applyDimensionSp(Resources res, float value) {
    return applyDimensionSp(res.getDisplayMetrics(), value);
  }/* applyDimensionSp(Resources, float). */

  public static float applyDimensionSp(DisplayMetrics dm, float value) {
    // Unlike dip, sp also follows the user's font scale.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, dm);
  }/* applyDimensionSp(DisplayMetrics, float). */
}
