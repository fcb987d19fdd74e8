/*
 * Covers two paths of Fad7. Clicks on dialog buttons and the dismissal are delivered to a
 * Fad7Handler through a MessengerProvider, together with the task id. Broadcasts sent through Gi3
 * reach a Fad7 whose shouldUseGi3 returns a filter, but only until its activity is destroyed.
 * RefreshedFad7 is the subclass that the second test shows inside ActivityWithFragments.
 */
package bratania.android.fad7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;

import bratania.android.gi3.Gi3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Fad7Test {

    private static final String ACTION_REFRESH = "test.REFRESH";

    /**
     * Public and static with an implicit no-argument constructor, as Android requires for a
     * fragment that is created from its class.
     */
    public static class RefreshedFad7 extends Fad7 {
        final List<String> received = new ArrayList<>();

        /**
         * Returning a filter for ACTION_REFRESH is what makes this instance receive Gi3 broadcasts
         * for that action.
         */
        @Override
        protected IntentFilter shouldUseGi3() {
            return Gi3.newIntentFilter(null, ACTION_REFRESH);
        }

        @Override
        protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Context context, Intent intent,
                                             String category, String action, Uri data) {
            // The base handling runs first, then the call is logged as "action data", for example
            // "test.REFRESH null" when the intent has no data.
            super.onReceiveGi3Broadcast(receiver, context, intent, category, action, data);
            received.add(action + " " + data);
        }
    }

    private static ActivityController<ActivityWithFragments> build(ActivityWithFragments.IntentBuilder builder) {
        return Robolectric.buildActivity(ActivityWithFragments.class, builder.getIntent()).setup();
    }

    @Test
    public void dialogButtonsAndDismissalReachTheProviderWithTheTaskId() {
        final ActivityWithFragments activity = build(new ActivityWithFragments.IntentBuilder(
                RuntimeEnvironment.getApplication(), ActivityWithFragments.class)).get();
        final List<String> got = new ArrayList<>();
        // After the base handling runs, each message is logged as "taskId:what".
        final Messenger messenger = new Messenger(new Fad7Handler() {
            @Override
            public void handleMessage(Fad7 fad7, int taskId, Message msg) {
                super.handleMessage(fad7, taskId, msg);
                got.add(taskId + ":" + msg.what);
            }
        });
        // The provider hands back the same messenger for any Fad7, so every dialog's messages
        // reach the same handler.
        final MessengerProvider<Fad7> provider = fad7 -> messenger;

        // Each button is clicked on a new dialog, in the order positive, negative, neutral.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            // Task id 7 is given to the constructor, and the dismiss message has what = 5.
            final Fad7 dialog = new Fad7(7, provider).setTitle("Save?")
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .setNeutralButton(android.R.string.no)
                    .setOnDismissListener(Message.obtain(null, 5))
                    .show(activity.getSupportFragmentManager());
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Each click yields one button message followed by the dismiss message 5. The button codes
        // -3, -1 and -2 are paired with the positive, negative and neutral clicks, in that order.
        assertEquals(List.of("7:-3", "7:5", "7:-1", "7:5", "7:-2", "7:5"), got);
    }

    @Test
    public void gi3BroadcastReachesAFad7ThatAskedForItOnlyWhileItLives() {
        final ActivityController<ActivityWithFragments> controller = build(new ActivityWithFragments.IntentBuilder(
                RuntimeEnvironment.getApplication(), ActivityWithFragments.class).setFragment(RefreshedFad7.class));
        final RefreshedFad7 fad7 = (RefreshedFad7) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fad7_f5f48ccd__fragment);
        final Context context = RuntimeEnvironment.getApplication();

        // While the fragment is alive, one broadcast is recorded once, with null data because the
        // intent carries none.
        Gi3.sendBroadcast(context, new Intent(ACTION_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(ACTION_REFRESH + " null"), fad7.received);

        // After the activity is destroyed, a second broadcast must not be recorded, so the count
        // stays at 1.
        controller.pause().stop().destroy();
        Gi3.sendBroadcast(context, new Intent(ACTION_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fad7.received.size());
    }
}
