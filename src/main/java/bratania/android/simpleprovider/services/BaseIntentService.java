package bratania.android.simpleprovider.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

/**
 * {@code BaseIntentService} provides abstract functions:
 * <ul>
 * <li>A {@link PowerManager.WakeLock} is used to prevent the service not to be
 * killed suddenly. If you don't want it, set meta-data
 * {@value #METADATA_SHOULD_USE_WAKE_LOCK} to {@code false} for your
 * {@code BaseIntentService}'s subclass in the application's manifest.</li>
 * <li>Get status if the service is destroyed: {@link #onDestroy()}, and
 * {@link #isDestroyed()}.</li>
 * </ul>
 */
public abstract class BaseIntentService extends IntentService {
    /**
     * Meta-data name to decide to should use wake lock or not. Default value:
     * {@code true}.
     */
    public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

    private static final String CLASSNAME = BaseIntentService.class.getName();

    private PowerManager.WakeLock wakeLock;

    private boolean destroyed = false;

    /**
     * Constructor.
     * 
     * @param name
     *            the name of the worker thread.
     */
    public BaseIntentService(String name) {
        super(name);
    }

    /***
     * This is helpful when the phone is going to sleep.
     * 
     * @return {@code true} if you should use wake lock (see
     *         {@link PowerManager.WakeLock}).
     */
    protected boolean shouldUseWakeLock() {
        // Check meta-data.
        try {
            // Flag MUST be PackageManager.GET_META_DATA
            ServiceInfo service = getPackageManager().getServiceInfo(
                    new ComponentName(this, getClass()),
                    PackageManager.GET_META_DATA);
            // With no meta-data bundle the method falls through to true. With a bundle, a missing
            // key also gives true.
            if (service.metaData != null)
                return service.metaData.getBoolean(
                        METADATA_SHOULD_USE_WAKE_LOCK, true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SP_EAFFE9CF_25.1.0", e.getMessage(), e);
        }
        // This is reached when the service has no meta-data or its lookup fails, so the wake lock
        // is used by default.
        return true;
    }

    /**
     * Use super's implementation, or make sure your {@code onCreate()} call its
     * super's.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Reset here because only onDestroy ever sets the flag.
        destroyed = false;
        // The wake lock needs both the meta-data switch and the WAKE_LOCK permission. Without
        // either one, wakeLock stays null and onDestroy skips the release.
        if (shouldUseWakeLock()
                && checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off. The class
            // name serves as the lock's tag.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
            wakeLock.acquire();
        }
    }

    /**
     * Use super's implementation, or make sure your {@code onDestroy()} call
     * its super's.
     */
    @Override
    public void onDestroy() {
        try {
            // isHeld avoids releasing a lock that was never acquired or was already released. Any
            // error here is logged, so destroyed is still set and super.onDestroy still runs.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Throwable e) {
            Log.e("SP_EAFFE9CF_25.1.0", e.getMessage(), e);
        }
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Use this method to check if your service is being destroyed.
     * 
     * @return {@code true} if {@link #onDestroy()} has been called, and your
     *         service is destroyed.
     */
    protected boolean isDestroyed() {
        return destroyed;
    }
}
