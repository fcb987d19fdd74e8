/*
 * Shows a toast from a string resource, either at once or by starting this service with the
 * resource ID and duration. The direct path shows the toast on the calling thread when that is the
 * main thread, and otherwise posts it to the main looper. The service path builds an intent with
 * ACTION_SHOW_TOAST and both extras, then starts this service. onStartCommand hands the toast to
 * postToUiThread, which counts it as a running command, so the base service does not stop itself
 * before the toast is shown.
 */
package bratania.android.wake_lock_service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts: now, or through this service so that the toast outlives its caller.
 */
public class ToastsService extends WakeLockService {

    /* CONSTANTS */
    //==========================================================================

    private static final String CLASSNAME = ToastsService.class.getName();

    /**
     * The only action onStartCommand handles itself; the full class name in front of it sets it
     * apart from other services' actions.
     */
    public static final String ACTION_SHOW_TOAST = CLASSNAME + ".SHOW_TOAST";

    /** The string resource ID of the text. */
    public static final String EXTRA_RES_ID = CLASSNAME + ".RES_ID";
    /** {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}. */
    public static final String EXTRA_DURATION = CLASSNAME + ".DURATION";

    /* STATIC METHODS */
    //==========================================================================

    public static void toastShort(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_SHORT);
    }//toastShort()

    public static void toastLong(Context context, int resId) {
        toast(context, resId, Toast.LENGTH_LONG);
    }//toastLong()

    public static void startToShowShortToast(Context context, int resId) {
        startToShowToast(context, resId, Toast.LENGTH_SHORT);
    }//startToShowShortToast()

    public static void startToShowLongToast(Context context, int resId) {
        startToShowToast(context, resId, Toast.LENGTH_LONG);
    }//startToShowLongToast()

    /**
     * The parameters are final so that the anonymous Runnable can capture them; comparing the
     * current looper with the main looper tells whether the toast can be made right here.
     */
    private static void toast(final Context context, final int resId, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(context, resId, duration).show();
        else
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, resId, duration).show();
                }
            });
    }//toast()

    /**
     * The null URI only matters for buildPendingIntent, which is not used here; start() passes the
     * intent to startService.
     */
    private static void startToShowToast(Context context, int resId, int duration) {
        final IntentBuilder builder = new IntentBuilder(context, ToastsService.class, ACTION_SHOW_TOAST, null);
        builder.getIntent().putExtra(EXTRA_RES_ID, resId).putExtra(EXTRA_DURATION, duration);
        builder.start();
    }//startToShowToast()

    /* OVERRIDDEN METHODS */
    //==========================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base onStartCommand stops the service when no command is running.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_SHOW_TOAST.equals(intent.getAction())) {
            // A missing resource ID reads as 0, and a missing duration reads as LENGTH_SHORT.
            final int resId = intent.getIntExtra(EXTRA_RES_ID, 0);
            final int duration = intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT);
            // postToUiThread raises the command count before posting and lowers it after the
            // runnable runs; at zero the base class releases the wake lock and stops the service.
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), resId, duration).show();
                }
            });
            // The system does not recreate the service to deliver this intent again if the process
            // is killed.
            return START_NOT_STICKY;
        }

        // Any other action goes to the base handling, which stops the service when it is idle.
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

}
