package app.activities;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import app.R;
import app.fragments.LoadingFragment;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.wake_lock_service.ToastsService;

/**
 * Requests some special permissions.
 */
public class SpecialPermissionsRequestActivity extends BackActivity {

    private static final String LOG_TAG = "TODDLE_CCCAC522_118";

    private static final String CLASSNAME = SpecialPermissionsRequestActivity.class.getName();

    public static final String ACTION_REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION = CLASSNAME
            + ".REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION";

    public static final String ACTION_REQUEST_PACKAGE_USAGE_STATS_PERMISSION = CLASSNAME
            + ".REQUEST_PACKAGE_USAGE_STATS_PERMISSION";

    public static final String ACTION_REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION = CLASSNAME
            + ".REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION";

    public static final String EXTRA_PENDING_INTENT = CLASSNAME + ".PENDING_INTENT";
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";
    public static final String EXTRA_SCREEN_ORIENTATION = CLASSNAME + ".SCREEN_ORIENTATION";

    /**
     * Request codes for startActivityForResult. onActivityResult tells the settings screens apart
     * by these values. TASK_SHOW_INITIAL_MESSAGE also uses 99, but that is a dialog task ID and is
     * matched in a different place, so the two do not clash.
     */
    private static final int REQ_SYSTEM_ALERT_WINDOW_PERMISSION = 99;
    private static final int REQ_PACKAGE_USAGE_STATS_PERMISSION = 100;
    private static final int REQ_ACCESSIBILITY_SERVICE_EX_PERMISSION = 101;

    /**
     * Task ID of the initial dialog. getMessenger and the handler both switch on it, so the value
     * must match in both places.
     */
    private static final int TASK_SHOW_INITIAL_MESSAGE = 99;

    /**
     * Special acitivy intent builder. This will make Intent that will be used to start this Activity.
     *
     * @see #newSystemAlertWindowPermissionRequest(Context)
     * @see #newPackageUsageStatsPermissionRequest(Context)
     * @see #newAccessibilityServiceExPermissionRequest(Context)
     */
    public static class IntentBuilder extends BackActivity.IntentBuilder {

        /**
         * Returns a new {@link IntentBuilder} with action {@link #ACTION_REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION}.
         *
         * @param context the context to create this Intent.
         * @return a new {@link IntentBuilder}.
         */
        public static IntentBuilder newSystemAlertWindowPermissionRequest(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION);
        }

        /**
         * Returns a new {@link IntentBuilder} with action {@link #ACTION_REQUEST_PACKAGE_USAGE_STATS_PERMISSION}.
         *
         * @param context the context to create this Intent.
         * @return a new {@link IntentBuilder}.
         */
        public static IntentBuilder newPackageUsageStatsPermissionRequest(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_REQUEST_PACKAGE_USAGE_STATS_PERMISSION);
        }

        /**
         * Returns a new {@link IntentBuilder} with action {@link #ACTION_REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION}.
         *
         * @param context the context to create this Intent.
         * @return a new {@link IntentBuilder}.
         */
        public static IntentBuilder newAccessibilityServiceExPermissionRequest(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION);
        }

        /**
         * Default constructor.
         *
         * @param context the context to create this Intent.
         * @param action  the action of the Intent.
         */
        protected IntentBuilder(@NonNull Context context, @NonNull String action) {
            // The action picked by the factory method decides which settings screen is opened.
            // onCreate finishes at once for any other action.
            super(context, new Intent(action, null, context, SpecialPermissionsRequestActivity.class));
        }

        /**
         * Sets a {@link PendingIntent}.
         *
         * @param pendingIntent a {@link PendingIntent}.
         * @param <T>           sub-type of {@code IntentBuilder}.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setPendingIntent(PendingIntent pendingIntent) {
            getIntent().putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            //noinspection unchecked
            return (T) this;
        }

        /**
         * Sets the message to display to user.
         *
         * @param message the message string.
         * @param <T>     sub-type of {@code IntentBuilder}.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setMessage(CharSequence message) {
            getIntent().putExtra(EXTRA_MESSAGE, message);
            //noinspection unchecked
            return (T) this;
        }

        /**
         * Sets the message to display to user.
         *
         * @param messageResId the resource ID to get the message to display.
         * @param <T>          sub-type of {@code IntentBuilder}.
         * @return this builder.
         */
        public <T extends IntentBuilder> T setMessage(int messageResId) {
            // Stored as an int extra. onCreate resolves it with getString, while a CharSequence
            // extra is used as is.
            getIntent().putExtra(EXTRA_MESSAGE, messageResId);
            //noinspection unchecked
            return (T) this;
        }

        /**
         * Sets the requested screen orientation (see {@link android.content.pm.ActivityInfo ActivityInfo}).
         *
         * @param orientation an orientation.
         */
        public <T extends IntentBuilder> T setScreenOrientation(int orientation) {
            // If this is not set, onCreate falls back to SCREEN_ORIENTATION_SENSOR.
            getIntent().putExtra(EXTRA_SCREEN_ORIENTATION, orientation);
            //noinspection unchecked
            return (T) this;
        }
    }

    /**
     * Receives the initial dialog's button press. Only the positive button is acted on, and the
     * dialog cannot be cancelled, so pressing it is the only way forward.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message message) {
            super.handleMessage(fad7, taskId, message);
            switch (taskId) {
                case TASK_SHOW_INITIAL_MESSAGE:
                    if (message.what == Fad7.MSG_POSITIVE_BUTTON) {
                        String action = getIntent().getAction();
                        if (ACTION_REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION.equals(action)) {
                            // Any failure to open the settings screen, such as no activity
                            // handling the action, is logged. A generic error is then shown and
                            // the activity closes, so the user is not left on the loading screen.
                            try {
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:com.example.toddle")), REQ_SYSTEM_ALERT_WINDOW_PERMISSION);
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, t.getMessage(), t);
                                ToastsService.toastLong(getContext(), R.string.text__unknown_error_try_again);
                                finish();
                            }

                        } else if (ACTION_REQUEST_PACKAGE_USAGE_STATS_PERMISSION.equals(action)) {
                            try {
                                startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                                        REQ_PACKAGE_USAGE_STATS_PERMISSION);
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, t.getMessage(), t);
                                ToastsService.toastLong(getContext(), R.string.text__unknown_error_try_again);
                                finish();
                            }

                        } else if (ACTION_REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION.equals(action)) {
                            try {
                                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                                        REQ_ACCESSIBILITY_SERVICE_EX_PERMISSION);
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, t.getMessage(), t);
                                ToastsService.toastLong(getContext(), R.string.text__unknown_error_try_again);
                                finish();
                            }
                        }
                    }
                    break;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder()
                .setUseToolbarAsActionBar(false)
                .setFragment(LoadingFragment.class);
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // A missing or unknown action closes the activity before any orientation or dialog is set.
        if (!ACTION_REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION.equals(action)
                && !ACTION_REQUEST_PACKAGE_USAGE_STATS_PERMISSION.equals(action)
                && !ACTION_REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION.equals(action)) {
            finish();
            return;
        }
        setRequestedOrientation(getIntent()
                .getIntExtra(EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR));

        // EXTRA_MESSAGE holds either a resource ID or a CharSequence, depending on which
        // setMessage overload filled it.
        Object oMessage = getIntent().getExtras().get(EXTRA_MESSAGE);
        if (oMessage instanceof Integer) oMessage = getString((int) oMessage);
        // The dialog uses the activity title and cannot be cancelled. Its OK press is delivered to
        // fad7Messenger through getMessenger. A re-created activity keeps its restored dialog.
        if (savedInstanceState == null)
        new Fad7(TASK_SHOW_INITIAL_MESSAGE, new MessengerProvider[]{this})
                .setUseToolbarAsActionBar()
                .setTitle(getTitle())
                .setMessage((CharSequence) oMessage)
                .setPositiveButton(android.R.string.ok)
                .setCancellable(false)
                .show(getSupportFragmentManager());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used. Each case checks the permission state directly, then always
        // finishes, whether or not the PendingIntent was sent.
        switch (requestCode) {
            case REQ_SYSTEM_ALERT_WINDOW_PERMISSION:
                // Settings.canDrawOverlays exists only from API 23, so below that level the
                // PendingIntent is never sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        sendPendingIntent();
                    }
                }
                finish();
                break;
            case REQ_PACKAGE_USAGE_STATS_PERMISSION:
                // Usage access is read through AppOpsManager, available from API 21. Only
                // MODE_ALLOWED counts as granted. Any error is logged and treated as not granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                        if (AppOpsManager.MODE_ALLOWED == appOpsManager.checkOp(
                                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "com.example.toddle")) {
                            sendPendingIntent();
                        }
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.getMessage(), t);
                    }
                }
                finish();
                break;
            case REQ_ACCESSIBILITY_SERVICE_EX_PERMISSION:
                // The PendingIntent is sent every time this settings screen returns, whatever the
                // user chose there.
                sendPendingIntent();
                finish();
                break;
        }
    }

    /**
     * Returns true only if the PendingIntent was sent. Returns false when none was supplied or
     * when it has already been cancelled.
     */
    protected boolean sendPendingIntent() {
        PendingIntent pendingIntent = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT);
        if (pendingIntent == null) return false;
        try {
            pendingIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Sends the initial dialog's replies to fad7Messenger. All other tasks go to the base class.
     */
    @Override
    public Messenger getMessenger(Fad7 fad7) {
        switch (fad7.getTaskId()) {
            case TASK_SHOW_INITIAL_MESSAGE:
                return fad7Messenger;
            default:
                return super.getMessenger(fad7);
        }
    }
}
