/*
 * Tests LockScreenService and its helpers. lock() starts the service with a screen-locker intent
 * that shows media controls, binds to it directly to register a Handler that records message
 * codes, and keeps an IWakeLockService view of the same binder for reading the lock state.
 * Overlays are read from the shadow window manager, and tap clicks the first one. The tests cover
 * back-key swallowing by AccessibilityServiceEx, the play/pause message, tap counts, PIN unlock,
 * requests for the overlay permission and the accessibility service, and the utils notification
 * shown or cancelled directly and through HandlerService.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.RuntimeEnvironment;

import app.R;
import app.activities.SpecialPermissionsRequestActivity;
import app.providers.ProfileProvider;
import app.utils.AppSettings;
import app.utils.Notifications;
import app.widgets.LockScreenLayout;
import app.widgets.PinView;

import bratania.android.fad7.Fad7;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wake_lock_service.IWakeLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds the what code of each message the service sends, in the order they arrive.
     */
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Records only the code; the tests assert on codes such as 0 for play/pause and 4 for
            // unlock.
            messages.add(msg.what);
        }
    };
    private ServiceController<LockScreenService> controller;
    private IWakeLockService binder;

    private void lock() {
        // Overlay permission is granted first, because without it the service starts the request
        // screen and adds no overlay.
        ShadowSettings.setCanDrawOverlays(true);
        final Intent intent = LockScreenService.IntentBuilder.newScreenLocker(context)
                .setShowMediaPlayerControl(true).getIntent();
        controller = Robolectric.buildService(LockScreenService.class, intent).create();
        // onBind is called before startCommand so the handler is registered before the service can
        // send anything; the cast reaches addHandler.
        final LockScreenService.LockScreenBinder b = (LockScreenService.LockScreenBinder) controller.get().onBind(intent);
        b.addHandler(handler);
        binder = IWakeLockService.Stub.asInterface(b);
        controller.startCommand(0, 1);
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Clicks the first overlay the given number of times, then idles the main looper once so
     * posted work runs.
     */
    private void tap(int times) {
        for (int i = 0; i < times; i++)
            overlays().get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean locked() throws Exception {
        return binder.getBooleanValue(LockScreenService.EXTRA_SCREEN_LOCKED);
    }

    @Test
    public void lockAddsOverlayAndAccessibilityServiceSwallowsBackWhileLocked() throws Exception {
        lock();
        assertTrue(overlays().get(0) instanceof LockScreenLayout);
        assertTrue(locked());

        // Makes a bindService call for LockScreenService return this binder, so the accessibility
        // service talks to the same locked instance.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, LockScreenService.class), (android.os.IBinder) binder);
        final AccessibilityServiceEx accessibility = Robolectric.setupService(AccessibilityServiceEx.class);
        accessibility.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // true means the back key was consumed while the screen is locked.
        assertTrue(accessibility.onKeyEvent(back));

        // The unlocker intent goes to the same controller, with start id 2.
        controller.withIntent(LockScreenService.IntentBuilder.newScreenUnlocker(context).getIntent()).startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        assertFalse(accessibility.onKeyEvent(back));
    }

    @Test
    public void playPauseOnOverlayReachesHandler() {
        lock();
        overlays().get(0).findViewById(R.id.widget__media_player_control__image__play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) messages.get(0));
    }

    @Test
    public void configuredTapsUnlockAndFewerDoNot() throws Exception {
        // Set before lock() so the service uses three taps.
        AppSettings.setNumberOfTapsToUnlock(context, 3);
        lock();
        // Two taps are below the three needed, so the lock stays on and no message is sent.
        tap(2);
        assertTrue(locked());
        assertTrue(messages.isEmpty());
        tap(1);
        assertFalse(locked());
        assertTrue(overlays().isEmpty());
        // Unlocking sends code 4 as the first message.
        assertEquals(4, (int) messages.get(0));
    }

    @Test
    public void pinEnabledProfileUnlocksOnlyWithRightPin() throws Exception {
        final ContentValues values = new ContentValues();
        // The row uses the current profile's id, so the locked service sees PIN 1-2-3-4 enabled
        // for it.
        values.put(ProfileProvider.Profiles._ID, AppSettings.getProfileId(context));
        values.put(ProfileProvider.Profiles.COLUMN_PIN, PinView.rawPinToPin(new int[]{1, 2, 3, 4}));
        values.put(ProfileProvider.Profiles.COLUMN_PIN_ENABLED, 1);
        values.put(ProfileProvider.Profiles.COLUMN_PLAYER_CONTROL_PLAY_PAUSE, 1);
        values.put(ProfileProvider.Profiles.COLUMN_PLAYER_CONTROL_PREV_NEXT, 1);
        values.put(ProfileProvider.Profiles.COLUMN_PLAYER_CONTROL_TIMELINE, 1);
        context.getContentResolver().insert(
                SimpleContract.getContentUri(context, ProfileProvider.class, ProfileProvider.Profiles.class), values);
        lock();
        // Reaching the tap count shows the PinView instead of unlocking.
        tap(AppSettings.getNumberOfTapsToUnlock(context));
        final PinView pinView = findPinView((LockScreenLayout) overlays().get(0));
        assertEquals(View.VISIBLE, pinView.getVisibility());

        // A wrong PIN keeps the screen locked.
        pinView.setPin(PinView.rawPinToPin(new int[]{4, 3, 2, 1}));
        assertTrue(locked());
        pinView.setPin(PinView.rawPinToPin(new int[]{1, 2, 3, 4}));
        assertFalse(locked());
        assertTrue(overlays().isEmpty());
    }

    /**
     * Searches only the layout's direct children and returns null when none is a PinView.
     */
    private static PinView findPinView(LockScreenLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof PinView)
                return (PinView) layout.getChildAt(i);
        return null;
    }

    @Test
    public void withoutOverlayPermissionTheRequestScreenStarts() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(LockScreenService.class,
                LockScreenService.IntentBuilder.newScreenLocker(context).getIntent()).create().startCommand(0, 1);
        final Intent started = shadowOf(context).getNextStartedActivity();
        // The request carries a PendingIntent under EXTRA_PENDING_INTENT, and no overlay is added.
        assertEquals(SpecialPermissionsRequestActivity.ACTION_REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION, started.getAction());
        assertNotNull(started.getParcelableExtra(SpecialPermissionsRequestActivity.EXTRA_PENDING_INTENT));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void keysServiceOffIsOfferedOnceThenTheLockGoesOn() {
        final InputManager input = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // A device with a BACK key; -1 is the id that KeyCharacterMap.deviceHasKey asks about.
        ReflectionHelpers.callInstanceMethod(shadowOf(input), "addDeviceKeys", ReflectionHelpers.ClassParameter.from(
                int.class, -1), ReflectionHelpers.ClassParameter.from(int[].class, new int[]{KeyEvent.KEYCODE_BACK}));
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(LockScreenService.class,
                LockScreenService.IntentBuilder.newScreenLocker(context).getIntent()).create().startCommand(0, 1);
        // With a BACK key present and the accessibility service off, the first lock asks for the
        // service instead of locking.
        final Intent request = shadowOf(context).getNextStartedActivity();
        assertEquals(SpecialPermissionsRequestActivity.ACTION_REQUEST_ACCESSIBILITY_SERVICE_EX_PERMISSION,
                request.getAction());
        assertEquals(R.string.msg__accessibility_service_ex__description,
                request.getIntExtra(SpecialPermissionsRequestActivity.EXTRA_MESSAGE, 0));
        assertTrue(overlays().isEmpty());

        // OK, then back from the accessibility settings without turning the service on.
        final SpecialPermissionsRequestActivity screen =
                Robolectric.buildActivity(SpecialPermissionsRequestActivity.class, request).setup().get();
        // Presses the positive button on each Fad7 dialog on the screen that has one.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof Fad7 && ((Fad7) f).getButton(DialogInterface.BUTTON_POSITIVE) != null)
                ((Fad7) f).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
        // Sends RESULT_CANCELED back to the screen, as if the user left the accessibility settings
        // without turning the service on.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // The request screen then starts LockScreenService again; running that intent locks
        // without asking a second time.
        Robolectric.buildService(LockScreenService.class, shadowOf(context).getNextStartedService()).create()
                .startCommand(0, 2);
        assertNull(shadowOf(context).getNextStartedActivity());
        // The new LockScreenLayout is expected last in the overlay list.
        assertTrue(overlays().get(overlays().size() - 1) instanceof LockScreenLayout);

        // With the service on, a lock asks nothing.
        final AccessibilityServiceInfo on = new AccessibilityServiceInfo();
        final ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.resolvePackageName = context.getPackageName();
        // mResolveInfo is set by reflection so the enabled service reports this app's package
        // name.
        ReflectionHelpers.setField(on, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(on));
        // The overlay count before the lock, so the single overlay it adds can be counted.
        final int shown = overlays().size();
        Robolectric.buildService(LockScreenService.class,
                LockScreenService.IntentBuilder.newScreenLocker(context).getIntent()).create().startCommand(0, 1);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(shown + 1, overlays().size());
    }

    @Test
    public void utilsNotificationFollowsHandlerServiceAndSetting() throws Exception {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int id = Notifications.NOTIFICATION_ID__LOCK_SCREEN_SERVICE__UTILS;
        // The notification is posted and cancelled directly, with no service involved.
        LockScreenService.showUtilsNotification(context, false);
        assertNotNull(shadowOf(nm).getNotification(id));
        LockScreenService.cancelUtilsNotification(context);
        assertNull(shadowOf(nm).getNotification(id));

        // The same updater intent is used twice; waitFor polls instead of asserting at once after
        // startCommand.
        final Intent update = HandlerService.IntentBuilder.newUtilsNotificationUpdater(context).getIntent();
        Robolectric.buildService(HandlerService.class, update).create().startCommand(0, 1);
        waitFor(nm, id, true);
        // With the status-bar setting off, the same updater removes the notification.
        AppSettings.setShowStatusBarNotification(context, false);
        Robolectric.buildService(HandlerService.class, update).create().startCommand(0, 1);
        waitFor(nm, id, false);
    }

    private static void waitFor(NotificationManager nm, int id, boolean shown) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms for the shown state, then asserts, so a timeout fails
        // with the state it ended in.
        for (int i = 0; i < 500 && (shadowOf(nm).getNotification(id) != null) != shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(shown, shadowOf(nm).getNotification(id) != null);
    }
}
