/*
 * Checks the pro screen's dialog buttons, and what the billing screen does with the intent the
 * upgrade button produces. press builds the screen, clicks one dialog button and returns the
 * activity it started for a result. The tests either inspect that intent or, in the last test,
 * build an IabActivity from it.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProFeaturesDetailsActivityTest {

    /** Starts the pro screen, presses {@code button} of its dialog and returns what it started. */
    private static ShadowActivity.IntentForResult press(int button) {
        final ProFeaturesDetailsActivity activity = Robolectric.buildActivity(ProFeaturesDetailsActivity.class,
                new ProFeaturesDetailsActivity.IntentBuilder(RuntimeEnvironment.getApplication()).getIntent())
                .setup().get();
        // The dialog is found by type among the manager's fragments because it is a fragment, not
        // a view of the activity.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ProFeaturesDetailsActivity.ProFeaturesDetailsDialog)
                ((ProFeaturesDetailsActivity.ProFeaturesDetailsDialog) f).getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen must stay open after either button, since it waits for the result of what it
        // started.
        assertFalse(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void upgradeStartsThePurchaseOfTheProVersion() {
        final Intent intent = press(DialogInterface.BUTTON_POSITIVE).intent;
        // The upgrade button must start a purchase action for the PRO_VERSION SKU, passed as a
        // serializable extra.
        assertEquals(IabActivity.ACTION_PURCHASE_ITEM, intent.getAction());
        assertEquals(IabActivity.SKU.PRO_VERSION, intent.getSerializableExtra(IabActivity.EXTRA_SKU));
    }

    @Test
    public void restoreStartsTheRestoreOfThePurchase() {
        assertEquals(IabActivity.ACTION_RESTORE_PURCHASE, press(DialogInterface.BUTTON_NEGATIVE).intent.getAction());
    }

    @Test
    public void billingWithThePlaceholderLicenceKeyFinishesWithAnError() {
        final Intent intent = press(DialogInterface.BUTTON_POSITIVE).intent;
        // The billing activity is built from the very intent the upgrade button produced. After
        // its posted work runs, it must finish with RESULT_ERROR.
        final Activity iab = Robolectric.buildActivity(IabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(iab.isFinishing());
        assertEquals(IabActivity.RESULT_ERROR, shadowOf(iab).getResultCode());
    }
}
