/*
 * Refreshes the utilities notification when started with the update action, showing or cancelling
 * it to match the current status-bar setting. onStartCommand hands that work to executeCommand,
 * and every other intent goes to the WakeLockService superclass. The service takes no wake lock
 * for this work. IntentBuilder offers one factory that builds the start intent for the update
 * action.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.utils.AppSettings;

import bratania.android.wake_lock_service.WakeLockService;

public class HandlerService extends WakeLockService
{
    private static final String CLASSNAME = HandlerService.class.getName();

    public static final String ACTION_UPDATE_UTILS_NOTIFICATION =
            CLASSNAME + ".UPDATE_UTILS_NOTIFICATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        // The setting is read inside the runnable, so the notification follows its value at the
        // time the command runs.
        if (ACTION_UPDATE_UTILS_NOTIFICATION.equals(action)) {
            executeCommand(new Runnable() {
                @Override
                public void run()
                {
                    if (AppSettings.shouldShowStatusBarNotification(getContext()))
                        LockScreenService.showUtilsNotification(getContext(), false);
                    else
                        LockScreenService.cancelUtilsNotification(getContext());
                }
            });
            // The command is fully handled here, so the service is not restarted with this intent.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected boolean shouldUseWakeLock()
    { return false; }

    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {
        public static IntentBuilder newUtilsNotificationUpdater(Context context)
        {
            // Passes no URI for the pending intent.
            return new IntentBuilder(context, ACTION_UPDATE_UTILS_NOTIFICATION, null);
        }

        private IntentBuilder(Context context, String action, Uri uriForPendingIntent)
        {
            super(context, HandlerService.class, action, uriForPendingIntent);
            setAutoBuildUriForPendingIntent(true);
        }
    }
}
