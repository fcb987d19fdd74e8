package bratania.android.simpleprovider.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Applies a batch of {@link ContentProviderOperation}s on an authority in background, like
 * {@link android.content.AsyncQueryHandler}, then notifies the given URIs and sends the result
 * {@link PendingIntent}. Use {@link IntentBuilder}.
 */
public class CPOExecutor extends BaseIntentService {
    private static final String CLASSNAME = CPOExecutor.class.getName();

    public static final String ACTION_BATCH_OPERATIONS = CLASSNAME + ".BATCH_OPERATIONS";

    private static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";
    private static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";
    private static final String EXTRA_NOTIFICATION_URIS = CLASSNAME + ".NOTIFICATION_URIS";
    private static final String EXTRA_PENDING_INTENT_RESULT = CLASSNAME + ".PENDING_INTENT_RESULT";

    public CPOExecutor() {
        super(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        try {
            getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);
        } catch (Throwable t) {
            // Nothing was changed: no notification, and the result is not sent.
            Log.e("SP_EAFFE9CF_25.1.0", t.getMessage(), t);
            return;
        }

        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
        for (Uri uri : uris)
            getContentResolver().notifyChange(uri, null);

        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e("SP_EAFFE9CF_25.1.0", e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the {@link Intent} of a batch.
     */
    public static class IntentBuilder {
        private final Context context;
        private final Intent intent;
        private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        private final ArrayList<Uri> notificationUris = new ArrayList<Uri>();

        private IntentBuilder(Context context, Class<? extends CPOExecutor> executorClass, String authority) {
            this.context = context;
            intent = new Intent(context, executorClass != null ? executorClass : CPOExecutor.class)
                    .setAction(ACTION_BATCH_OPERATIONS).putExtra(EXTRA_AUTHORITY, authority);
        }

        /**
         * @param executorClass the executor, {@code null} for {@link CPOExecutor}.
         * @param authority     the authority the operations are applied on.
         */
        public static IntentBuilder newBatchOperations(Context context, Class<? extends CPOExecutor> executorClass,
                String authority) {
            return new IntentBuilder(context, executorClass, authority);
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addOperations(ContentProviderOperation... operations) {
            this.operations.addAll(Arrays.asList(operations));
            return (T) this;
        }

        /**
         * @param uris URIs to notify after the batch is applied.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T addNotificationUris(Uri... uris) {
            notificationUris.addAll(Arrays.asList(uris));
            return (T) this;
        }

        /**
         * @param pendingIntent sent after the batch is applied; {@code null} for none.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setPendingIntentResult(PendingIntent pendingIntent) {
            intent.putExtra(EXTRA_PENDING_INTENT_RESULT, pendingIntent);
            return (T) this;
        }

        public ComponentName start() {
            return context.startService(new Intent(intent)
                    .putParcelableArrayListExtra(EXTRA_OPERATIONS, operations)
                    .putParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS, notificationUris));
        }
    }
}
