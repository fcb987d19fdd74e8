package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.R;
import app.activities.SpecialPermissionsRequestActivity;
import app.providers.ProfileProvider;
import app.utils.AppSettings;
import app.utils.Notifications;
import app.utils.Themes;
import app.utils.Vibrator;
import app.widgets.CircularCountdownView;
import app.widgets.LockScreenLayout;
import app.widgets.MediaPlayerControl;
import app.widgets.PinView;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wake_lock_service.WakeLockService;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locks the screen with a full-screen overlay, relays its media player control to the registered
 * handlers, and posts the app's notifications.
 */
public class LockScreenService extends WakeLockService
{

    private static final String CLASSNAME = LockScreenService.class.getName();

    public static final String ACTION_LOCK_SCREEN = CLASSNAME + ".LOCK_SCREEN";
    public static final String ACTION_UNLOCK_SCREEN = CLASSNAME + ".UNLOCK_SCREEN";
    public static final String ACTION_UPDATE_MEDIA_PLAYER_CONTROL = CLASSNAME + ".UPDATE_MEDIA_PLAYER_CONTROL";

    /** State key of {@link LockScreenBinder#getBooleanValue(String)}, true while locked. */
    public static final String EXTRA_SCREEN_LOCKED = CLASSNAME + ".SCREEN_LOCKED";
    public static final String EXTRA_SCREEN_ORIENTATION = CLASSNAME + ".SCREEN_ORIENTATION";
    /** Set on the lock that the accessibility request sends back. */
    public static final String EXTRA_ACCESSIBILITY_SERVICE_OFFERED = CLASSNAME + ".ACCESSIBILITY_SERVICE_OFFERED";
    public static final String EXTRA_SHOW_MEDIA_PLAYER_CONTROL = CLASSNAME + ".SHOW_MEDIA_PLAYER_CONTROL";
    public static final String EXTRA_DURATION = CLASSNAME + ".DURATION";
    public static final String EXTRA_PLAYING = CLASSNAME + ".PLAYING";
    public static final String EXTRA_TIMELINE_VALUE = CLASSNAME + ".TIMELINE_VALUE";
    public static final String EXTRA_HAS_NEXT = CLASSNAME + ".HAS_NEXT";
    public static final String EXTRA_HAS_PREVIOUS = CLASSNAME + ".HAS_PREVIOUS";

    /** Messages to the handlers; YouTubeVideoPlayerActivity reads them. */
    public static final int MSG_PLAY_PAUSE_CLICK = 0;
    public static final int MSG_SKIP_NEXT_CLICK = 1;
    public static final int MSG_SKIP_PREVIOUS_CLICK = 2;
    public static final int MSG_TIMELINE_CLICK = 3;
    public static final int MSG_SCREEN_UNLOCKED = 4;
    public static final int MSG_PROFILE_CHANGED = 5;

    /** Taps further apart than this start the count again. */
    private static final long TAPS_TIMEOUT = 1000;

    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private LockScreenBinder binder;

    private LockScreenLayout lockScreenLayout;
    private CircularCountdownView countdownView;
    private MediaPlayerControl mediaPlayerControl;
    private PinView pinView;
    private int taps;

    private boolean controlPlayPauseVisible, controlPrevNextVisible, controlTimelineVisible, pinEnabled;
    private String pin;

    private PhoneStateListener phoneStateListener;

    private final Runnable tapsResetter = new Runnable()
    {
        @Override
        public void run()
        {
            taps = 0;
            countdownView.setVisibility(View.GONE);
        }
    };

    private final ContentObserver profileObserver = new ContentObserver(uiHandler)
    {
        @Override
        public void onChange(boolean selfChange)
        {
            readProfile();
            applyProfileToMediaPlayerControl();
            sendMessageToHandlers(MSG_PROFILE_CHANGED, 0);
        }
    };

    public static void showUtilsNotification(Context context, boolean videoPlayerActive)
    {
        final NotificationCompat.Builder builder = newNotificationBuilder(context);
        if (videoPlayerActive)
            builder.setContentText(context.getString(R.string.text__playing_videos));
        final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                .notify(Notifications.NOTIFICATION_ID__LOCK_SCREEN_SERVICE__UTILS, builder.build());
    }

    public static void cancelUtilsNotification(Context context)
    {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                .cancel(Notifications.NOTIFICATION_ID__LOCK_SCREEN_SERVICE__UTILS);
    }

    /**
     * Creates the notification channel first (API 26+).
     */
    private static NotificationCompat.Builder newNotificationBuilder(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(Notifications.NOTIFICATION_CHANNEL_ID__LOCK_SCREEN_SERVICE,
                            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(context, Notifications.NOTIFICATION_CHANNEL_ID__LOCK_SCREEN_SERVICE)
                .setSmallIcon(R.drawable.ic__tab__tv__white)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (binder == null)
            binder = new LockScreenBinder();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_LOCK_SCREEN.equals(action))
            lockScreen(intent);
        else if (ACTION_UNLOCK_SCREEN.equals(action))
            unlockScreen();
        else if (ACTION_UPDATE_MEDIA_PLAYER_CONTROL.equals(action))
            updateMediaPlayerControl(intent);
        else
            return super.onStartCommand(intent, flags, startId);

        // Nothing keeps the service started while the screen is unlocked.
        if (lockScreenLayout == null)
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (lockScreenLayout != null)
            unlockScreen();
        super.onDestroy();
    }

    private void lockScreen(Intent intent)
    {
        if (lockScreenLayout != null)
            return;

        final int orientation = intent.getIntExtra(EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // The request screen sends the same lock again once the permission is granted.
            SpecialPermissionsRequestActivity.IntentBuilder.newSystemAlertWindowPermissionRequest(this)
                    .setMessage(R.string.msg__system_alert_window_permission__explanation)
                    .setScreenOrientation(orientation)
                    .setPendingIntent(PendingIntent.getService(this, 0, new Intent(intent),
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .start();
            return;
        }
        if (!intent.getBooleanExtra(EXTRA_ACCESSIBILITY_SERVICE_OFFERED, false)
                && AccessibilityServiceEx.shouldOperate() && !AccessibilityServiceEx.canOperate(this)) {
            // The request screen sends the lock again whatever the user chose there; that lock is not offered twice.
            SpecialPermissionsRequestActivity.IntentBuilder.newAccessibilityServiceExPermissionRequest(this)
                    .setMessage(R.string.msg__accessibility_service_ex__description)
                    .setScreenOrientation(orientation)
                    .setPendingIntent(PendingIntent.getService(this, 0,
                            new Intent(intent).putExtra(EXTRA_ACCESSIBILITY_SERVICE_OFFERED, true),
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .start();
            return;
        }

        readProfile();
        final Context context = Themes.newContextThemeWrapper(this);
        lockScreenLayout = new LockScreenLayout(context);
        lockScreenLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onTap();
            }
        });
        lockScreenLayout.setOnWindowFocusChanged(new LockScreenLayout.OnWindowFocusChanged()
        {
            @Override
            public void onWindowFocusChanged(boolean hasFocus)
            {
                // Keeps the notification shade and other system dialogs from staying over the lock.
                if (!hasFocus)
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        });

        if (intent.getBooleanExtra(EXTRA_SHOW_MEDIA_PLAYER_CONTROL, false)) {
            mediaPlayerControl = new MediaPlayerControl(context);
            mediaPlayerControl.setEventListener(mediaPlayerControlEventListener);
            mediaPlayerControl.setBackgroundResource(R.color.translucent_white);
            applyProfileToMediaPlayerControl();
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(AppSettings.getPlayerControlsPosition(this) == AppSettings.PLAYER_CONTROLS_POSITION_BOTTOM
                    ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_IN_PARENT);
            lockScreenLayout.addView(mediaPlayerControl, lp);
        }

        countdownView = new CircularCountdownView(context);
        countdownView.setVisibility(View.GONE);
        lockScreenLayout.addView(countdownView, newCenteredLayoutParams());

        pinView = new PinView(context);
        pinView.setVisibility(View.GONE);
        pinView.setBackgroundColor(Color.WHITE);
        pinView.setOnEventListener(pinViewEventListener);
        lockScreenLayout.addView(pinView, newCenteredLayoutParams());

        final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        wlp.screenOrientation = orientation;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(lockScreenLayout, wlp);

        getContentResolver().registerContentObserver(
                SimpleContract.getContentUri(this, ProfileProvider.class, ProfileProvider.Profiles.class),
                true, profileObserver);
        if (AppSettings.shouldAutoUnlockForIncomingCalls(this)) {
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String phoneNumber)
                {
                    if (state == TelephonyManager.CALL_STATE_RINGING && lockScreenLayout != null)
                        unlockScreen();
                }
            };
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        setBooleanValue(EXTRA_SCREEN_LOCKED, true);
        final Notification notification = newNotificationBuilder(this)
                .setContentText(getString(R.string.text__screen_locked)).build();
        startForeground(Notifications.NOTIFICATION_ID__LOCK_SCREEN_SERVICE__LOCKED_STATE, notification);
    }

    private void unlockScreen()
    {
        if (lockScreenLayout == null)
            return;

        uiHandler.removeCallbacks(tapsResetter);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(lockScreenLayout);
        lockScreenLayout = null;
        mediaPlayerControl = null;
        getContentResolver().unregisterContentObserver(profileObserver);
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        setBooleanValue(EXTRA_SCREEN_LOCKED, false);
        sendMessageToHandlers(MSG_SCREEN_UNLOCKED, 0);
        stopForeground(true);
        stopSelf();
    }

    private void onTap()
    {
        if (pinView.getVisibility() == View.VISIBLE)
            return;

        Vibrator.makeShortVibration(this);
        final int tapsToUnlock = AppSettings.getNumberOfTapsToUnlock(this);
        uiHandler.removeCallbacks(tapsResetter);
        if (++taps < tapsToUnlock) {
            countdownView.setMaxValue(tapsToUnlock);
            countdownView.setValue(taps);
            countdownView.setText(Integer.toString(tapsToUnlock - taps));
            countdownView.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(tapsResetter, TAPS_TIMEOUT);
            return;
        }

        tapsResetter.run();
        if (pinEnabled && !TextUtils.isEmpty(pin)) {
            pinView.setPin(null);
            pinView.setVisibility(View.VISIBLE);
        } else
            unlockScreen();
    }

    private void updateMediaPlayerControl(Intent intent)
    {
        // Updates arrive every 500 ms from the player, also when nothing is locked.
        if (mediaPlayerControl == null)
            return;

        if (intent.getBooleanExtra(EXTRA_PLAYING, false))
            mediaPlayerControl.setPlayPauseButtonPause();
        else
            mediaPlayerControl.setPlayPauseButtonPlay();
        mediaPlayerControl.setDuration(intent.getIntExtra(EXTRA_DURATION, 0))
                .setTimeline(intent.getIntExtra(EXTRA_TIMELINE_VALUE, 0))
                .setSkippingNextEnabled(intent.getBooleanExtra(EXTRA_HAS_NEXT, false))
                .setSkippingPreviousEnabled(intent.getBooleanExtra(EXTRA_HAS_PREVIOUS, false));
    }

    /**
     * Reads the current profile's player control flags and PIN; without a row, all controls show.
     */
    private void readProfile()
    {
        controlPlayPauseVisible = controlPrevNextVisible = controlTimelineVisible = true;
        pinEnabled = false;
        pin = null;
        final Cursor cursor = getContentResolver().query(SimpleContract.getContentItemUri(this, ProfileProvider.class,
                ProfileProvider.Profiles.class, AppSettings.getProfileId(this)), null, null, null, null);
        if (cursor == null)
            return;
        try {
            if (cursor.moveToFirst()) {
                controlPlayPauseVisible = cursor.getInt(cursor.getColumnIndex(
                        ProfileProvider.Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE)) == 1;
                controlPrevNextVisible = cursor.getInt(cursor.getColumnIndex(
                        ProfileProvider.Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT)) == 1;
                controlTimelineVisible = cursor.getInt(cursor.getColumnIndex(
                        ProfileProvider.Profiles.COLUMN_PLAYER_CONTROL_TIMELINE)) == 1;
                pinEnabled = cursor.getInt(cursor.getColumnIndex(ProfileProvider.Profiles.COLUMN_PIN_ENABLED)) == 1;
                pin = cursor.getString(cursor.getColumnIndex(ProfileProvider.Profiles.COLUMN_PIN));
            }
        } finally {
            cursor.close();
        }
    }

    private void applyProfileToMediaPlayerControl()
    {
        if (mediaPlayerControl == null)
            return;

        mediaPlayerControl.setPlayPauseVisible(controlPlayPauseVisible)
                .setSkippingVisible(controlPrevNextVisible)
                .setTimelineVisible(controlTimelineVisible)
                .setVisibility(controlPlayPauseVisible || controlPrevNextVisible || controlTimelineVisible
                        ? View.VISIBLE : View.GONE);
    }

    private void sendMessageToHandlers(int what, int arg1)
    {
        for (Handler handler : handlers)
            handler.sendMessage(Message.obtain(handler, what, arg1, 0));
    }

    private static RelativeLayout.LayoutParams newCenteredLayoutParams()
    {
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }

    private final MediaPlayerControl.EventListener mediaPlayerControlEventListener = new MediaPlayerControl.EventListener()
    {
        @Override
        public void onSkipPreviousClick(MediaPlayerControl mediaControl)
        {
            sendMessageToHandlers(MSG_SKIP_PREVIOUS_CLICK, 0);
        }

        @Override
        public void onPlayPauseClick(MediaPlayerControl mediaControl)
        {
            sendMessageToHandlers(MSG_PLAY_PAUSE_CLICK, 0);
        }

        @Override
        public void onSkipNextClick(MediaPlayerControl mediaControl)
        {
            sendMessageToHandlers(MSG_SKIP_NEXT_CLICK, 0);
        }

        @Override
        public void onTimelineClick(MediaPlayerControl mediaControl, int millis)
        {
            sendMessageToHandlers(MSG_TIMELINE_CLICK, millis);
        }
    };

    private final PinView.OnEventListener pinViewEventListener = new PinView.OnEventListener()
    {
        @Override
        public void onCancelling()
        {
            pinView.setVisibility(View.GONE);
        }

        @Override
        public void onPinChanged(String newPin)
        {
            if (pinView.getVisibility() == View.VISIBLE && TextUtils.equals(pin, newPin))
                unlockScreen();
        }
    };

    /**
     * The {@link bratania.android.wake_lock_service.IWakeLockService} binder, with the handlers that
     * get the overlay's messages.
     */
    public class LockScreenBinder extends WakeLockServiceBinder
    {
        public void addHandler(Handler handler)
        {
            handlers.addIfAbsent(handler);
        }

        public void removeHandler(Handler handler)
        {
            handlers.remove(handler);
        }
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {
        public static IntentBuilder newScreenLocker(Context context)
        {
            return new IntentBuilder(context, ACTION_LOCK_SCREEN, null);
        }

        /**
         * Harmless when nothing is locked.
         */
        public static IntentBuilder newScreenUnlocker(Context context)
        {
            return new IntentBuilder(context, ACTION_UNLOCK_SCREEN, null);
        }

        /**
         * Ignored when nothing is locked.
         */
        public static IntentBuilder newMediaPlayerControlUpdater(Context context)
        {
            return new IntentBuilder(context, ACTION_UPDATE_MEDIA_PLAYER_CONTROL, null);
        }

        private IntentBuilder(Context context, String action, Uri uriForPendingIntent)
        {
            super(context, LockScreenService.class, action, uriForPendingIntent);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * @param orientation one of {@link ActivityInfo}'s {@code SCREEN_ORIENTATION_*}.
         */
        public <T extends IntentBuilder> T setScreenOrientation(int orientation)
        {
            getIntent().putExtra(EXTRA_SCREEN_ORIENTATION, orientation);
            return (T) this;
        }

        public <T extends IntentBuilder> T setShowMediaPlayerControl(boolean show)
        {
            getIntent().putExtra(EXTRA_SHOW_MEDIA_PLAYER_CONTROL, show);
            return (T) this;
        }

        public <T extends IntentBuilder> T setDuration(int millis)
        {
            getIntent().putExtra(EXTRA_DURATION, millis);
            return (T) this;
        }

        public <T extends IntentBuilder> T setPlaying(boolean playing)
        {
            getIntent().putExtra(EXTRA_PLAYING, playing);
            return (T) this;
        }

        public <T extends IntentBuilder> T setTimelineValue(int millis)
        {
            getIntent().putExtra(EXTRA_TIMELINE_VALUE, millis);
            return (T) this;
        }

        public <T extends IntentBuilder> T setHasNext(boolean hasNext)
        {
            getIntent().putExtra(EXTRA_HAS_NEXT, hasNext);
            return (T) this;
        }

        public <T extends IntentBuilder> T setHasPrevious(boolean hasPrevious)
        {
            getIntent().putExtra(EXTRA_HAS_PREVIOUS, hasPrevious);
            return (T) this;
        }
    }
}
