/*
 * Forwards window focus changes of this RelativeLayout to a single optional callback. The override
 * runs the framework's own handling first, then passes the same flag to whatever listener was set
 * last. Setting a new listener replaces the old one, and setting null stops the forwarding.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * An extension of {@link RelativeLayout} supports {@link #onWindowFocusChanged(boolean)} callback.
 */
public class LockScreenLayout extends RelativeLayout {

    public interface OnWindowFocusChanged {
        void onWindowFocusChanged(boolean hasFocus);
    }

    private OnWindowFocusChanged mListener;

    public LockScreenLayout(Context context) {
        this(context, null);
    }

    public LockScreenLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockScreenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The super call comes first, so the layout has done its normal focus handling before the
     * listener is told.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mListener != null)
            mListener.onWindowFocusChanged(hasFocus);
    }

    public void setOnWindowFocusChanged(OnWindowFocusChanged l) {
        mListener = l;
    }
}
