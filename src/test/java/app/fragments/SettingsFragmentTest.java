/*
 * Opens SettingsFragment inside BackActivity and taps each row, checking that the stored
 * AppSettings value and the row's description or checkbox follow. tap() clicks a row and, for rows
 * that open a dialog, picks a list item and a button. It idles the main looper after each step so
 * click handlers and dialog callbacks run. Toggle values are read before tapping, so the test
 * checks flips rather than defaults. The incoming-call row goes through the permission request
 * twice, denied and then granted.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import app.R;
import app.activities.BackActivity;
import app.utils.AppSettings;
import app.utils.Notifications;

import bratania.android.fad7.Fad7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackActivity activity;

    /** Taps the row {@code id}; then, in the dialog it opens, the item {@code item} (if not -1) and {@code button}. */
    private void tap(int id, int item, int button) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // button 0 marks a row that toggles in place with no dialog, so nothing more is done. item
        // -1 marks a dialog with no list choice to make.
        if (button == 0) return;
        final Fad7 dialog = PlaylistManagerFragmentTest.dialog(activity, Fad7.class);
        // The list click passes a null view with the position as both position and id, which is
        // enough for the dialog to take the choice.
        if (item != -1) ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, item, item);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachRowChangesItsSetting() throws PackageManager.NameNotFoundException {
        // The SIM country is set before the activity is built, so that the later EEA check returns
        // true and the consent row applies.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        activity = Robolectric.buildActivity(BackActivity.class, new BackActivity.IntentBuilder(context)
                .setFragment(SettingsFragment.class).getIntent()).setup().get();
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Current values are kept so each toggle is checked as a flip from whatever the default
        // was.
        final boolean statusBar = AppSettings.shouldShowStatusBarNotification(context);
        final boolean guide = AppSettings.shouldShowQuickGuideAtStartup(context);
        final boolean searchBar = AppSettings.shouldShowSearchBar(context);

        // List item 2 stores four taps, shown as the quadruple-tap description. Item 1 of the next
        // dialog stores the bottom position.
        tap(R.id.view_group__number_of_taps_to_unlock, 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, AppSettings.getNumberOfTapsToUnlock(context));
        assertEquals(context.getString(R.string.text__quadruple_tap_to_unlock),
                text(R.id.text__description__number_of_taps_to_unlock));
        tap(R.id.view_group__player_controls_position, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppSettings.PLAYER_CONTROLS_POSITION_BOTTOM, AppSettings.getPlayerControlsPosition(context));
        assertEquals(context.getString(R.string.text__bottom_of_screen),
                text(R.id.text__description__player_controls_position));

        // The status-bar toggle posts or cancels the lock-screen notification. A second tap
        // restores the starting state, and the notification follows it.
        tap(R.id.view_group__show_status_bar_icon, -1, 0);
        assertEquals(!statusBar, AppSettings.shouldShowStatusBarNotification(context));
        assertEquals(!statusBar, shadowOf(nm).getNotification(Notifications.NOTIFICATION_ID__LOCK_SCREEN_SERVICE__UTILS) != null);
        tap(R.id.view_group__show_status_bar_icon, -1, 0);
        assertEquals(statusBar, shadowOf(nm).getNotification(Notifications.NOTIFICATION_ID__LOCK_SCREEN_SERVICE__UTILS) != null);
        tap(R.id.view_group__show_guide_at_startup, -1, 0);
        assertEquals(!guide, AppSettings.shouldShowQuickGuideAtStartup(context));
        tap(R.id.view_group__show_search_bar, -1, 0);
        assertEquals(!searchBar, AppSettings.shouldShowSearchBar(context));

        final String[] permissions = new AppSettings.DefaultPermissionsHandler(context).getPermissions();
        // Each pass taps the auto-unlock row, which shows an explanation dialog instead of
        // toggling. Its positive button requests the permissions from DefaultPermissionsHandler in
        // the same order.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            tap(R.id.view_group__auto_unlock_for_incoming_calls, -1, 0);
            final Fad7 explanation = PlaylistManagerFragmentTest.dialog(activity, Fad7.class);
            assertEquals(context.getString(R.string.msg__all_required_permission__explanation),
                    ((TextView) explanation.getDialog().findViewById(android.R.id.message)).getText().toString());
            // The earlier request is kept so that assertNotSame proves this pass made a new one
            // rather than reusing the last pass's.
            final ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
            final String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(Arrays.asList(permissions), Arrays.asList(asked));
            // In the granted pass, the shadow also grants the permissions, so any check of the
            // permission state agrees with the result delivered.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity).grantPermissions(asked);
            final int[] results = new int[asked.length];
            Arrays.fill(results, result);
            // The shadow only records requests. The result is delivered by calling Activity's
            // hidden dispatchRequestPermissionsResult with the request code and an Intent holding
            // the names and one result per name. The setting and checkbox must then match that
            // result.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(result == PackageManager.PERMISSION_GRANTED, AppSettings.shouldAutoUnlockForIncomingCalls(context));
            assertEquals(result == PackageManager.PERMISSION_GRANTED,
                    ((CheckBox) activity.findViewById(R.id.check_box__auto_unlock_for_incoming_calls)).isChecked());
        }
        // Every permission the handler asks for must also be declared in the app's manifest.
        assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(permissions)));

        assertTrue(AppSettings.isUnderEEA(context));
        // Accepting the change-consent dialog must make consent personalized.
        tap(R.id.view_group__change_consent, -1, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppSettings.isConsentPersonalized(context));

        // A sign-in that comes back with no result leaves Settings signed out.
        activity.findViewById(R.id.button__youtube_sign_in).performClick();
        // The cancelled result is delivered for the intent the sign-in button started, with null
        // data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.findViewById(R.id.button__youtube_sign_in).isShown());
    }
}
