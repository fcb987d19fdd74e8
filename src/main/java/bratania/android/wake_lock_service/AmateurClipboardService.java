package bratania.android.wake_lock_service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * A service that copies text, URIs or {@link ClipData} to the clipboard.
 * <p/>
 * It uses {@link ClipboardManager} in API levels 11+, and
 * {@link android.text.ClipboardManager} in API levels &lt; 11.
 */
public class AmateurClipboardService extends WakeLockService {

    /* CONSTANTS */
    //==========================================================================

    private static final String CLASSNAME = AmateurClipboardService.class.getName();

    public static final String ACTION_COPY_TO_CLIPBOARD = CLASSNAME + ".COPY_TO_CLIPBOARD";

    /**
     * Label for clipboard. Used with <b>EXTRA_TEXT</b> or <b>EXTRA_URI</b>
     * (not used for <b>EXTRA_CLIP_DATA</b>).
     */
    public static final String EXTRA_LABEL = CLASSNAME + ".LABEL";
    /** A {@link CharSequence} or {@code String} to be copied to clipboard. */
    public static final String EXTRA_TEXT = CLASSNAME + ".TEXT";
    /** Used directly for {@link ClipboardManager#setPrimaryClip(ClipData)}. */
    public static final String EXTRA_CLIP_DATA = CLASSNAME + ".CLIP_DATA";
    /** Copy the URI to clipboard. */
    public static final String EXTRA_URI = CLASSNAME + ".URI";

    /* OVERRIDDEN METHODS */
    //==========================================================================

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent is passed when the system restarts the service, and the superclass handles
        // that case.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Only the copy action is handled here. Any other action goes to the superclass.
        if (ACTION_COPY_TO_CLIPBOARD.equals(intent.getAction())) {
            // The copy itself runs later through postToUiThread, so this method returns before the
            // clipboard changes.
            postToUiThread(new ClipboardSetter(intent));
        } else
            return super.onStartCommand(intent, flags, startId);

        // If the process is killed, the system does not recreate the service to replay a pending
        // copy.
        return START_NOT_STICKY;
    }//onStartCommand()

    /* NESTED CLASSES */
    //==========================================================================

    /**
     * An {@link android.content.Intent} builder with specific purpose for
     * {@link AmateurClipboardService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Create a builder.
         *
         * @param context the context.
         */
        public IntentBuilder(Context context) {
            super(context, AmateurClipboardService.class, ACTION_COPY_TO_CLIPBOARD, null);
            setAutoBuildUriForPendingIntent(true);
        }//IntentBuilder()

        /**
         * @param label the label for text that will be copied to clipboard.
         * @return self.
         * @see #EXTRA_LABEL
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setLabel(CharSequence label) {
            // A null label removes an earlier label, so the builder can clear a value it set
            // before.
            if (label != null)
                getIntent().putExtra(EXTRA_LABEL, label);
            else
                getIntent().removeExtra(EXTRA_LABEL);

            return (T) this;
        }//setLabel()

        /**
         * @param text the text to be copied to clipboard.
         * @return self.
         * @see #EXTRA_TEXT
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setText(CharSequence text) {
            // A null value removes the extra, like the other setters.
            if (text != null)
                getIntent().putExtra(EXTRA_TEXT, text);
            else
                getIntent().removeExtra(EXTRA_TEXT);

            return (T) this;
        }//setText()

        /**
         * @param clipData {@link android.content.ClipData}
         * @return self
         * @see #EXTRA_CLIP_DATA
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setClipData(ClipData clipData) {
            // A null value removes the extra, like the other setters.
            if (clipData != null)
                getIntent().putExtra(EXTRA_CLIP_DATA, clipData);
            else
                getIntent().removeExtra(EXTRA_CLIP_DATA);

            return (T) this;
        }//setClipData()

        /**
         * @param uri the URI
         * @return self.
         * @see #EXTRA_URI
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setUri(Uri uri) {
            // A null value removes the extra, like the other setters.
            if (uri != null)
                getIntent().putExtra(EXTRA_URI, uri);
            else
                getIntent().removeExtra(EXTRA_URI);

            return (T) this;
        }//setUri()

    }//IntentBuilder

    //==========================================================================
    //==========================================================================

    /**
     * The job that will do copy-to-clipboard works.
     * <p/>
     * Priority of extra data:
     * 1. {@link #EXTRA_CLIP_DATA}
     * 2. {@link #EXTRA_URI}
     * 3. {@link #EXTRA_TEXT}
     */
    protected class ClipboardSetter implements Runnable {

        private final Intent intent;

        /**
         * Creates a {@code ClipboardSetter}.
         *
         * @param intent the intent passed from {@link #onStartCommand(Intent,
         *               int, int)}.
         */
        public ClipboardSetter(Intent intent) {
            this.intent = intent;
        }//ClipboardSetter()

        @SuppressWarnings("deprecation")
        public void run() {
            // Below API 11, EXTRA_CLIP_DATA and EXTRA_LABEL are ignored, and a URI is copied as
            // its string form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final android.text.ClipboardManager cm =
                        (android.text.ClipboardManager)
                                getSystemService(CLIPBOARD_SERVICE);
                if (intent.hasExtra(EXTRA_URI))
                    cm.setText(intent.getParcelableExtra(EXTRA_URI).toString());
                else if (intent.hasExtra(EXTRA_TEXT))
                    cm.setText(intent.getCharSequenceExtra(EXTRA_TEXT));
            } else {
                final ClipboardManager cm = (ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                // The checks run in priority order, and the first extra found wins. If none is
                // present, the clipboard is left unchanged.
                if (intent.hasExtra(EXTRA_CLIP_DATA))
                    cm.setPrimaryClip((ClipData) intent.getParcelableExtra(
                            EXTRA_CLIP_DATA));
                else if (intent.hasExtra(EXTRA_URI))
                    cm.setPrimaryClip(ClipData.newUri(
                            getContentResolver(),
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            (Uri) intent.getParcelableExtra(EXTRA_URI)));
                else if (intent.hasExtra(EXTRA_TEXT))
                    cm.setPrimaryClip(ClipData.newPlainText(
                            intent.getCharSequenceExtra(EXTRA_LABEL),
                            intent.getCharSequenceExtra(EXTRA_TEXT)));
            }

            // This runs after every branch, including when nothing was copied.
            sendPostPendingIntents(intent);
        }//run()

    }//ClipboardSetter

}
