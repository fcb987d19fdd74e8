/*
 * Tests the screen that asks for a special permission, here drawing over other apps, with a
 * message and an optional PendingIntent for reporting a grant. requestOverlay runs the full path:
 * build the request, press the dialog's positive button, and check the overlay settings intent
 * started for a result. It then sets the permission in ShadowSettings, returns a canceled result
 * and counts broadcasts of ACTION_GRANTED. The last test recreates the screen and checks that
 * exactly one dialog is showing.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import app.R;
import app.fragments.LoadingFragment;

import bratania.android.fad7.Fad7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SpecialPermissionsRequestActivityTest {

    /**
     * Action of the broadcast handed over as the PendingIntent, so each report to the caller can
     * be counted among the app's broadcast intents.
     */
    private static final String ACTION_GRANTED = "test.OVERLAY_GRANTED";

    /** Asks for the overlay permission, returns from the settings screen and tells how many times the caller heard. */
    private static int requestOverlay(boolean granted) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = SpecialPermissionsRequestActivity.IntentBuilder.newSystemAlertWindowPermissionRequest(app)
                .setMessage("Allow drawing over other apps")
                .setPendingIntent(PendingIntent.getBroadcast(app, 0, new Intent(ACTION_GRANTED),
                        PendingIntent.FLAG_IMMUTABLE))
                .getIntent();
        final Activity activity = Robolectric.buildActivity(SpecialPermissionsRequestActivity.class, intent)
                .setup().get();
        final SpecialPermissionsRequestActivity screen = (SpecialPermissionsRequestActivity) activity;
        // While the dialog is up, the screen's main container holds a LoadingFragment.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment)
                instanceof LoadingFragment);
        // Only fragments of that type that have a positive button are clicked, so any without one
        // are skipped.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof Fad7 && ((Fad7) f).getButton(DialogInterface.BUTTON_POSITIVE) != null)
                ((Fad7) f).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The settings intent must carry this app's own package as its data, so the system screen
        // opens for the right app.
        assertEquals("package:com.example.toddle", settings.intent.getDataString());

        // The permission state is set before the result arrives. Both tests return
        // RESULT_CANCELED, yet they expect different counts, so the outcome follows this setting
        // and not the result code.
        ShadowSettings.setCanDrawOverlays(granted);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // Counts every broadcast with the action, so a second send would give 2 and fail the first
        // test, just as a missing one gives 0.
        int heard = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (ACTION_GRANTED.equals(i.getAction())) heard++;
        return heard;
    }

    @Test
    public void okOpensOverlaySettingsAndAGrantOnReturnIsSentToTheCaller() {
        assertEquals(1, requestOverlay(true));
    }

    @Test
    public void noGrantOnReturnFinishesWithoutTellingTheCaller() {
        assertEquals(0, requestOverlay(false));
    }

    @Test
    public void aRecreatedScreenShowsItsDialogOnce() {
        final ActivityController<SpecialPermissionsRequestActivity> controller = Robolectric.buildActivity(
                SpecialPermissionsRequestActivity.class, SpecialPermissionsRequestActivity.IntentBuilder
                        .newSystemAlertWindowPermissionRequest(RuntimeEnvironment.getApplication())
                        .setMessage("Allow drawing over other apps").getIntent()).setup();
        // recreate destroys and rebuilds the activity from its saved state. Exactly one dialog
        // must then be showing, neither none nor a restored one plus a new one.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f instanceof Fad7 && ((Fad7) f).getDialog() != null && ((Fad7) f).getDialog().isShowing()) dialogs++;
        assertEquals(1, dialogs);
    }
}
