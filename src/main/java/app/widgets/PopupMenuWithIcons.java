package app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import app.R;

import bratania.android.res.Ru;

import java.lang.reflect.Field;

/**
 * A {@link PopupMenu} with icon.
 */
public class PopupMenuWithIcons extends PopupMenu {
  private Context context;

  /**
   * @param context
   * @param anchor
   * @see PopupMenu#PopupMenu(Context, View)
   */
  public PopupMenuWithIcons(Context context, View anchor) {
    super(context, anchor);
    init(context);
  }

  /**
   * @param context
   * @param anchor
   * @param gravity
   * @see PopupMenu#PopupMenu(Context, View, int)
   */
  public PopupMenuWithIcons(Context context, View anchor, int gravity) {
    super(context, anchor, gravity);
    init(context);
  }

  /**
   * @param context
   * @param anchor
   * @param gravity
   * @param popupStyleAttr
   * @param popupStyleRes
   * @see PopupMenu#PopupMenu(Context, View, int, int, int)
   */
  public PopupMenuWithIcons(Context context, View anchor, int gravity, int popupStyleAttr,
      int popupStyleRes) {
    super(context, anchor, gravity, popupStyleAttr, popupStyleRes);
    init(context);
  }

  private final void init(Context context) {
    this.context = context;
    // PopupMenu hides item icons by default. Reflection finds its MenuPopupHelper field and forces
    // icons to be shown.
    Field[] fields = PopupMenu.class.getDeclaredFields();
    if (fields != null)
      for (Field field : fields) {
        if (field.getType() != MenuPopupHelper.class) continue;

        field.setAccessible(true);
        try {
          Object menuPopupHelper = field.get(this);
          if (menuPopupHelper != null) ((MenuPopupHelper) menuPopupHelper).setForceShowIcon(true);
        } catch (IllegalAccessException e) {
          // If access fails, the menu still works but shows no icons.
          Log.e("TODDLE_CCCAC522_118", e.getMessage(), e);
        }// try...catch

        // Only the first field of that type is used.
        break;
      }// for
  }// init()

  /**
   * Update icon's color by reading the styleable parameter in attribute
   * {@code R.attr.popupMenuStyle}. If that style has no icon color,
   * {@code R.attr.colorAccent} is used. If there's no such style, icons are
   * left as they are.
   */
  @Override
  public void inflate(int menuRes) {
    super.inflate(menuRes);

    // A value of 0 means the theme defines no popup menu style, so icons keep their own colors.
    final int popupMenuStyleResId = Ru.resolveResourceId(context, R.attr.popupMenuStyle);
    if (popupMenuStyleResId != 0) {
      final TypedArray a =
          context.obtainStyledAttributes(popupMenuStyleResId, R.styleable.AppTheme_PopupMenuStyle);
      tintIcons(Ru.resolveColor(context, a, R.styleable.AppTheme_PopupMenuStyle_iconColor,
          Ru.getAttrColor(context, R.attr.colorAccent, 0)));
      a.recycle();
    }
  }

  /**
   * Tints all icons of the inflated menu.
   * 
   * @param color
   *          the color to tint the icons.
   */
  public PopupMenuWithIcons tintIcons(int color) {
    final Menu menu = getMenu();
    // Returns this so that calls can be chained.
    if (menu == null) return this;

    for (int i = 0; i < menu.size(); i++) {
      final Drawable icon = menu.getItem(i).getIcon();
      // SRC_IN keeps each icon's shape and alpha while replacing its color.
      if (icon != null) icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    return this;
  }
}
