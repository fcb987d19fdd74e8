package bratania.android.wake_lock_service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link Service} that runs its commands off the main thread, holding a partial
 * {@link PowerManager.WakeLock} while any command runs, and stops itself when all are done.
 */
public class WakeLockService extends Service {

    private static final String CLASSNAME = WakeLockService.class.getName();

    /** The value is a {@code Parcelable[]} of {@link PendingIntent}s. */
    private static final String EXTRA_POST_PENDING_INTENTS = CLASSNAME + ".POST_PENDING_INTENTS";

    /** Base of the data URIs built for PendingIntents, see {@link IntentBuilder#buildPendingIntent(int, int)}. */
    private static final Uri DUMMY_URI =
            new Uri.Builder().authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
                             .appendPath(CLASSNAME)
                             .build();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Boolean> booleanValues = new ConcurrentHashMap<>();
    private final AtomicInteger stateVersion = new AtomicInteger();
    private final CopyOnWriteArrayList<IWakeLockServiceEventListener> eventListeners =
            new CopyOnWriteArrayList<>();

    private ExecutorService executor;
    private PowerManager.WakeLock wakeLock;
    private int commandCount = 0;
    private final IBinder binder = new WakeLockServiceBinder();

    private final Runnable commandFinisher = new Runnable() {
        @Override
        public void run() {
            onCommandFinished();
        }
    };

    /**
     * Acquires a partial wake lock that is released automatically after {@code wakeUpAfter}.
     *
     * @param context     the context.
     * @param signature   the signature, appended to the wake lock's tag.
     * @param wakeUpAfter the time in milliseconds to hold the wake lock.
     */
    public static void acquirePartialWakeLock(Context context, Object signature, long wakeUpAfter) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME + signature).acquire(wakeUpAfter);
    }//acquirePartialWakeLock()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            if (commandCount == 0)
                stopSelf(startId);
        }
        return START_NOT_STICKY;
    }//onStartCommand()

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }//onBind()

    @Override
    public void onDestroy() {
        synchronized (this) {
            releaseWakeLock();
            if (executor != null)
                executor.shutdown();
        }
        super.onDestroy();
    }//onDestroy()

    /**
     * @return {@code true} to hold a partial wake lock while commands run (it also needs the
     * WAKE_LOCK permission).
     */
    protected boolean shouldUseWakeLock() {
        return true;
    }//shouldUseWakeLock()

    public Context getContext() {
        return this;
    }//getContext()

    /**
     * Runs the command on a worker thread. The service stops itself when no command is left.
     *
     * @param command the command.
     */
    protected void executeCommand(final Runnable command) {
        final ExecutorService executor = onCommandStarted();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable e) {// yes, everything
                    Log.e("WLS_AA65E7A2_7.0.9", e.getMessage(), e);
                } finally {
                    uiHandler.post(commandFinisher);
                }
            }
        });
    }//executeCommand()

    /**
     * Runs the runnable on the main thread, counted like a command.
     *
     * @param runnable the runnable.
     */
    protected void postToUiThread(final Runnable runnable) {
        onCommandStarted();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    onCommandFinished();
                }
            }
        });
    }//postToUiThread()

    /**
     * Sends the {@link PendingIntent}s that the intent carries, see
     * {@link IntentBuilder#addPostPendingIntents(PendingIntent...)}.
     *
     * @param intent the intent the service was started with.
     */
    protected void sendPostPendingIntents(Intent intent) {
        final Parcelable[] pendingIntents = intent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents == null)
            return;

        for (Parcelable pendingIntent : pendingIntents) {
            try {
                ((PendingIntent) pendingIntent).send();
            } catch (PendingIntent.CanceledException e) {
                Log.e("WLS_AA65E7A2_7.0.9", e.getMessage(), e);
            }
        }
    }//sendPostPendingIntents()

    /**
     * Stores the value, then notifies the event listeners with
     * {@link IWakeLockServiceEventListener#onStateChanged(int)}.
     */
    protected void setBooleanValue(String key, boolean value) {
        booleanValues.put(key, value);
        final int version = stateVersion.incrementAndGet();
        for (IWakeLockServiceEventListener listener : eventListeners) {
            try {
                listener.onStateChanged(version);
            } catch (Throwable e) {
                Log.e("WLS_AA65E7A2_7.0.9", e.getMessage(), e);
                eventListeners.remove(listener);
            }
        }
    }//setBooleanValue()

    /**
     * Sends the message to {@link IWakeLockServiceEventListener#onMessage(Message)} of the event
     * listeners.
     */
    protected void sendMessageToEventListeners(Message msg) {
        for (IWakeLockServiceEventListener listener : eventListeners) {
            try {
                listener.onMessage(msg);
            } catch (Throwable e) {
                Log.e("WLS_AA65E7A2_7.0.9", e.getMessage(), e);
                eventListeners.remove(listener);
            }
        }
    }//sendMessageToEventListeners()

    private synchronized ExecutorService onCommandStarted() {
        if (commandCount++ == 0 && wakeLock == null && shouldUseWakeLock()
            && checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
            wakeLock.acquire();
        }
        if (executor == null)
            executor = Executors.newCachedThreadPool();
        return executor;
    }//onCommandStarted()

    private synchronized void onCommandFinished() {
        if (--commandCount == 0) {
            releaseWakeLock();
            stopSelf();
        }
    }//onCommandFinished()

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }//releaseWakeLock()

    /* NESTED CLASSES */
    //==========================================================================

    /**
     * The binder returned by {@link #onBind(Intent)}.
     */
    public class WakeLockServiceBinder extends IWakeLockService.Stub {

        @Override
        public boolean getBooleanValue(String key) {
            return Boolean.TRUE.equals(booleanValues.get(key));
        }//getBooleanValue()

        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) {
            if (listener != null)
                eventListeners.addIfAbsent(listener);
        }//registerEventListener()

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener listener) {
            eventListeners.remove(listener);
        }//unregisterEventListener()

    }//WakeLockServiceBinder

    /**
     * An {@link Intent} builder for a {@link Service}.
     */
    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;
        private final Uri uriForPendingIntent;
        private boolean autoBuildUriForPendingIntent;

        /**
         * @param context             the context.
         * @param serviceClass        the service class.
         * @param action              the action.
         * @param uriForPendingIntent the data URI for {@link #buildPendingIntent(int, int)}, can be
         *                            {@code null}.
         */
        public IntentBuilder(Context context, Class<? extends Service> serviceClass, String action,
                             Uri uriForPendingIntent) {
            this.context = context;
            this.intent = new Intent(context, serviceClass).setAction(action);
            this.uriForPendingIntent = uriForPendingIntent;
        }//IntentBuilder()

        public Intent getIntent() {
            return intent;
        }//getIntent()

        /**
         * @param auto {@code true} to give PendingIntents without a given URI a data URI built from
         *             the action and extras, so that PendingIntents differing only in extras stay apart.
         * @return self.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setAutoBuildUriForPendingIntent(boolean auto) {
            autoBuildUriForPendingIntent = auto;
            return (T) this;
        }//setAutoBuildUriForPendingIntent()

        /**
         * @param pendingIntents sent by the service when the command completes.
         * @return self.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addPostPendingIntents(PendingIntent... pendingIntents) {
            final Parcelable[] old = intent.getParcelableArrayExtra(EXTRA_POST_PENDING_INTENTS);
            final int oldLength = old == null ? 0 : old.length;
            final Parcelable[] all = new Parcelable[oldLength + pendingIntents.length];
            if (old != null)
                System.arraycopy(old, 0, all, 0, oldLength);
            System.arraycopy(pendingIntents, 0, all, oldLength, pendingIntents.length);
            intent.putExtra(EXTRA_POST_PENDING_INTENTS, all);
            return (T) this;
        }//addPostPendingIntents()

        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            final Intent result = new Intent(intent);
            if (uriForPendingIntent != null)
                result.setData(uriForPendingIntent);
            else if (autoBuildUriForPendingIntent)
                result.setData(buildUri());
            return PendingIntent.getService(context, requestCode, result, flags);
        }//buildPendingIntent()

        public ComponentName start() {
            return context.startService(intent);
        }//start()

        private Uri buildUri() {
            final Uri.Builder builder = DUMMY_URI.buildUpon()
                                                 .appendPath(intent.getComponent().getClassName())
                                                 .appendPath(String.valueOf(intent.getAction()));
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : new TreeSet<>(extras.keySet())) {
                    final Object value = extras.get(key);
                    builder.appendQueryParameter(key, value instanceof Object[]
                                                      ? Arrays.deepToString((Object[]) value)
                                                      : String.valueOf(value));
                }
            }
            return builder.build();
        }//buildUri()

    }//IntentBuilder

}
