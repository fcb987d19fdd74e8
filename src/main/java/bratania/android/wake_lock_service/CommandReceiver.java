package bratania.android.wake_lock_service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * A {@link BroadcastReceiver} that represents a
 * command that can optionally hold {@link android.os.PowerManager.WakeLock}.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommandReceiver.class.getName();

    /**
     * The URI serves only as Intent data, so PendingIntents built with different signatures do not
     * match each other.
     */
    private static final Uri DUMMY_URI =
            new Uri.Builder().authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
                             .appendPath(CLASSNAME)
                             .build();

    private static final String ACTION_RUN_COMMAND = CLASSNAME + ".RUN_COMMAND";
    /** The value is a {@link PendingIntent}. */
    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";
    private static final String EXTRA_WAKEUP_TIME = CLASSNAME + ".WAKEUP_TIME";

    /**
     * Gets a
     * {@link PendingIntent} to schedule a command for this {@link BroadcastReceiver}.
     *
     * @param context     the context.
     * @param command     the command.
     * @param signature   not {@code null}: signature to differ this PendingIntent from others.
     * @param wakeUpAfter for how long {@link android.app.Service} or {@link BroadcastReceiver} can
     *                    hold the {@link android.os.PowerManager.WakeLock}; see parameter {@code
     *                    wakeUpAfter} in {@link WakeLockService#acquirePartialWakeLock(Context,
     *                    Object, long)}
     * @return the
     * {@link PendingIntent}.
     * @see #scheduleCommand(Context, PendingIntent, Object, long, long)
     */
    public static PendingIntent getPendingIntentForCommand(Context context,
                                                           PendingIntent command,
                                                           Object signature,
                                                           long wakeUpAfter) {
        // PendingIntent matching compares action, data and component, not extras. The signature in
        // the query therefore keeps commands apart, and FLAG_UPDATE_CURRENT replaces the extras of
        // an existing match. signature must not be null.
        return PendingIntent.getBroadcast(context,
                                          0x00,
                                          new Intent(ACTION_RUN_COMMAND,
                                                     DUMMY_URI.buildUpon()
                                                              .appendPath(ACTION_RUN_COMMAND)
                                                              .appendQueryParameter(
                                                                      EXTRA_COMMAND,
                                                                      signature.toString())
                                                              .build(),
                                                     context,
                                                     CommandReceiver.class)
                                          .putExtra(EXTRA_COMMAND, command)
                                          .putExtra(EXTRA_WAKEUP_TIME, wakeUpAfter),
                                          PendingIntent.FLAG_UPDATE_CURRENT);
    }//getPendingIntentForCommand()

    /**
     * Schedules a command for this {@link BroadcastReceiver}.
     *
     * @param context     the context.
     * @param command     the command.
     * @param signature   not {@code null}: signature to differ the intent from others.
     * @param runCommandAt the time in milliseconds to execute the command.
     * @param wakeUpAfter for how long {@link android.app.Service} or {@link BroadcastReceiver} can
     *                    hold the {@link android.os.PowerManager.WakeLock}; see parameter {@code
     *                    wakeUpAfter} in {@link WakeLockService#acquirePartialWakeLock(Context,
     *                    Object, long)}
     * @see #getPendingIntentForCommand(Context, PendingIntent, Object, long)
     */
    public static void scheduleCommand(Context context,
                                       PendingIntent command,
                                       Object signature,
                                       long runCommandAt,
                                       long wakeUpAfter) {
        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set() may be delayed, so setExact() keeps the requested time. A negative
        // wakeUpAfter uses RTC, which does not wake the device. Zero or more uses RTC_WAKEUP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            alarmManager.set(wakeUpAfter < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP,
                             runCommandAt,
                             getPendingIntentForCommand(context,
                                                        command,
                                                        signature,
                                                        wakeUpAfter));
        else
            alarmManager.setExact(wakeUpAfter < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP,
                                  runCommandAt,
                                  getPendingIntentForCommand(context,
                                                             command,
                                                             signature,
                                                             wakeUpAfter));
    }//scheduleCommand()

    /**
     * Cancels the scheduled command. Sure nothing happens if the command is not scheduled.
     *
     * @param context   the context.
     * @param command   the command.
     * @param signature the string to differ the command from others.
     */
    public static void cancelScheduleForCommand(Context context,
                                                PendingIntent command,
                                                Object signature) {
        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wakeUpAfter value does not matter here, because extras play no part in matching.
        // Only the command and signature have to equal those used when scheduling.
        alarmManager.cancel(getPendingIntentForCommand(context, command, signature, 0));
    }//cancelScheduleForCommand()

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (ACTION_RUN_COMMAND.equals(intent.getAction())) {
            final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
            // The wake lock is taken only when WAKE_LOCK is granted and wakeUpAfter is positive.
            // Otherwise the command still runs, just without a wake lock.
            if (PackageManager.PERMISSION_GRANTED ==
                context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK)) {
                final long wakeUpAfter = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                if (wakeUpAfter > 0) {
                    String signature =
                            intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                    Log.i("WLS_AA65E7A2_7.0.9",
                          CLASSNAME + "#onReceive() >> acquiring partial wake lock in "
                          + wakeUpAfter + "ms, for " + signature);

                    // The wake lock is acquired before send(), so the device stays awake while the
                    // command is delivered.
                    WakeLockService.acquirePartialWakeLock(context, signature, wakeUpAfter);
                }
            }

            try {
                // A cancelled command is logged and skipped, not rethrown.
                command.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e("WLS_AA65E7A2_7.0.9", e.getMessage(), e);
            }
        }
    }//onReceive()

}
