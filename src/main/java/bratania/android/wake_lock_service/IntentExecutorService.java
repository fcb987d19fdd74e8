package bratania.android.wake_lock_service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A {@link WakeLockService} to start any {@link android.content.BroadcastReceiver
 * BroadcastReceiver}, {@link android.app.Service} or {@link android.app.Activity} in
 * background.
 */
public class IntentExecutorService extends WakeLockService {

    /* CONSTANTS */
    //==========================================================================

    private static final String CLASSNAME = IntentExecutorService.class.getName();

    public static final String ACTION_EXECUTE_INTENT = CLASSNAME + ".EXECUTE_INTENT";

    /** The {@link Intent} to execute. */
    public static final String EXTRA_TARGET_INTENT = CLASSNAME + ".TARGET_INTENT";
    /** The type of {@link #EXTRA_TARGET_INTENT}. */
    public static final String EXTRA_INTENT_TYPE = CLASSNAME + ".INTENT_TYPE";

    /**
     * An extra to differ this Intent from others.
     * It is used in {@link IntentBuilder#setSignature(Object)}.
     */
    private static final String EXTRA_SIGNATURE = CLASSNAME + ".SIGNATURE";

    /* OVERRIDDEN METHODS */
    //==========================================================================

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Only this action is handled. Everything else, including a null intent, goes to the
        // superclass.
        if (ACTION_EXECUTE_INTENT.equals(intent.getAction())) {
            // A missing type reaches IntentExecutor as null. Its switch then throws, and run()
            // catches and logs that.
            executeCommand(new IntentExecutor((Intent) intent.getParcelableExtra(EXTRA_TARGET_INTENT),
                                              (IntentType) intent.getSerializableExtra(EXTRA_INTENT_TYPE)));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /* NESTED CLASSES */
    //==========================================================================

    /**
     * An {@link android.content.Intent} builder with specific purpose for
     * {@link IntentExecutorService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Creates a builder.
         *
         * @param context   the context.
         * @param signature to differ Intent from others.
         *                  See {@link IntentExecutorService#EXTRA_SIGNATURE}
         */
        public IntentBuilder(Context context, Object signature) {
            super(context, IntentExecutorService.class, ACTION_EXECUTE_INTENT, null);
            setAutoBuildUriForPendingIntent(true);
            // The signature is required. A null value throws when setSignature calls toString().
            setSignature(signature);
        }//IntentBuilder()

        /**
         * @param intent the
         *               {@link android.content.Intent} to execute.
         * @return self.
         * @see #EXTRA_TARGET_INTENT
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setTargetIntent(Intent intent) {
            getIntent().putExtra(EXTRA_TARGET_INTENT, intent);
            return (T) this;
        }//setTargetIntent()

        /**
         * @param intentType type of the target intent.
         * @return self.
         * @see #EXTRA_INTENT_TYPE
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setIntentType(IntentType intentType) {
            getIntent().putExtra(EXTRA_INTENT_TYPE, intentType);
            return (T) this;
        }//setIntentType()

        /**
         * @param intent     the {@link Intent} to execute.
         * @param intentType type of the target intent.
         * @return self.
         * @see #setTargetIntent(android.content.Intent)
         * @see #setIntentType(IntentExecutorService.IntentType)
         */
        public <T extends IntentBuilder> T setTargetIntent(Intent intent, IntentType intentType) {
            // Both setters return the builder, so they can be chained.
            return setTargetIntent(intent).setIntentType(intentType);
        }//setTargetIntent()

        /**
         * @param signature not {@code null}: to differ this Intent from others.
         * @return self.
         */
        @SuppressWarnings("unchecked")
        public final <T extends IntentBuilder> T setSignature(Object signature) {
            // It is stored as a string, so only toString() of the signature matters.
            getIntent().putExtra(EXTRA_SIGNATURE, signature.toString());
            return (T) this;
        }//setSignature()

    }//IntentBuilder

    //==========================================================================
    //==========================================================================

    /**
     * Types of the inner {@link android.content.Intent Intent} in {@link IntentExecutorService}.
     */
    public enum IntentType {

        /** the inner {@link android.content.Intent Intent} is for {@link android.app.Activity}. */
        ACTIVITY,
        /**
         * the inner {@link android.content.Intent Intent} is for {@link android.content.BroadcastReceiver}.
         */
        BROADCAST,
        /** the inner {@link android.content.Intent Intent} is for {@link android.app.Service}. */
        SERVICE

    }//IntentType

    /**
     * The worker that executes the target intent.
     */
    private class IntentExecutor implements Runnable {

        private final Intent       targetIntent;
        private final IntentType   intentType;

        public IntentExecutor(Intent targetIntent,
                              IntentType intentType) {
            this.targetIntent = targetIntent;
            this.intentType = intentType;
        }//IntentExecutor()

        public void run() {
            try {
                switch (intentType) {
                    case ACTIVITY:
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK. addFlags changes targetIntent itself.
                        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case BROADCAST:
                        sendBroadcast(targetIntent);
                        break;
                    case SERVICE:
                        startService(targetIntent);
                        break;
                }
            } catch (Throwable e) {// yes, everything
                Log.e("WLS_AA65E7A2_7.0.9", e.getMessage(), e);
            }
        }//run()

    }//IntentExecutor

}
