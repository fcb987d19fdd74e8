/*
 * Swallows the Back, Home and App Switch keys while a bound lock-screen service reports the screen
 * as locked, and passes every other key to the default handling. Once the accessibility framework
 * connects, the service binds to LockScreenService, and the binder callbacks store or clear an
 * IWakeLockService proxy that onKeyEvent queries on each key. Until that binding completes, or
 * after it drops or a query fails, the screen counts as unlocked and no key is swallowed. Two
 * static checks let callers test whether the platform and the device allow this service to run.
 */
package app.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import bratania.android.wake_lock_service.IWakeLockService;

import java.util.List;

/**
 * Accessibility service which swallows the managed keys while the screen is locked.
 *
 */
public class AccessibilityServiceEx extends AccessibilityService implements ServiceConnection
{

    /** Managed key codes. */
    private static final int[] MANAGED_KEY_CODES = new int[]{
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH
    };

    /** Lock screen service. */
    private IWakeLockService lockScreenService;

    /**
     * For low-level API checks.
     *
     * @param context
     *         the context.
     * @return {@code true} if this service is enabled appropriately.
     */
    public static boolean canOperate(Context context)
    {
        // Below API 14 the accessibility service list query used next is not available, so the
        // check fails early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return false;

        final AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only services enabled with generic feedback are returned, and an entry matches when it
        // resolves to the fixed package name, either through its resolve package name or through
        // its service info.
        final List<AccessibilityServiceInfo> enabledServiceList =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        if (enabledServiceList != null) {
            for (AccessibilityServiceInfo serviceInfo : enabledServiceList) {
                final ResolveInfo resolveInfo = serviceInfo.getResolveInfo();
                if (resolveInfo != null
                        && ("com.example.toddle".equals(resolveInfo.resolvePackageName)
                        || (resolveInfo.serviceInfo != null
                        && "com.example.toddle".equals(resolveInfo.serviceInfo.packageName)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For low-level API checks.
     *
     * @return {@code true} if there is at least one managed key code returned by {@link
     * KeyCharacterMap#deviceHasKey(int)}. In other cases, it returns {@code false}.
     * @see #MANAGED_KEY_CODES
     */
    public static boolean shouldOperate()
    {
        // Key event filtering by accessibility services needs API 18, so older versions report
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;

        // Returns true as soon as any one managed key exists, so a device with only a hardware
        // Back key still qualifies.
        for (final int keyCode : MANAGED_KEY_CODES) {
            if (KeyCharacterMap.deviceHasKey(keyCode))
                return true;
        }
        return false;
    }// shouldOperate()

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();

        // Binding here ties the lock-screen connection to the point where the accessibility
        // framework has connected, and the proxy arrives later through
        // onServiceConnected(ComponentName, IBinder).
        bindService(new Intent(this, LockScreenService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event)
    {
        // Starts as unlocked so that a missing binding or a failed remote call lets keys through
        // instead of trapping them.
        boolean isScreenLocked = false;

        try {
            if (lockScreenService != null)
                isScreenLocked = lockScreenService.getBooleanValue(LockScreenService.EXTRA_SCREEN_LOCKED);
        } catch (Throwable t) {
            // A remote error is only logged, and the key is then handled as if the screen were
            // unlocked.
            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
        }

        if (!isScreenLocked)
            return super.onKeyEvent(event);

        final int keyCode = event.getKeyCode();
        // Returning true consumes the event so the system never acts on it, while any unmanaged
        // key falls through to the default.
        for (final int managedKeyCode : MANAGED_KEY_CODES) {
            if (managedKeyCode == keyCode)
                return true;// Intercept
        }

        return super.onKeyEvent(event);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        try {
            // An error from unbinding, such as when the bind never took effect, is logged so that
            // the superclass unbind still runs.
            unbindService(this);
        } catch (Throwable t) {
            Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
        }

        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
    }

    @Override
    public void onInterrupt()
    {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // From here on onKeyEvent can query the lock state through this proxy.
        lockScreenService = IWakeLockService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Clearing the proxy makes onKeyEvent treat the screen as unlocked until the service
        // reconnects.
        lockScreenService = null;
    }
}
