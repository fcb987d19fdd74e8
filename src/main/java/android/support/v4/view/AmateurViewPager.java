package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's {@link ViewPager}.
 */
public class AmateurViewPager extends ViewPager {

    public AmateurViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
