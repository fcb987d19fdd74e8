/*
 * Registers two receivers through Gi3 with different action sets, then checks that a broadcast for
 * action B reaches only the receiver whose filter lists B.
 */
package bratania.android.gi3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Gi3Test {

    @Test
    public void broadcastReachesOnlyReceiversOfItsAction() {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        // The first filter lists actions "A" and "B" and the second lists only "C", so only
        // "first" should log.
        Gi3.registerReceiver(app, new Recorder(received, "first"), Gi3.newIntentFilter(null, "A", "B"));
        Gi3.registerReceiver(app, new Recorder(received, "other"), Gi3.newIntentFilter(null, "C"));

        Gi3.sendBroadcast(app, new Intent("B"));
        // Delivery is posted to the main looper, so it is idled before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first:B"), received);
    }

    /**
     * Logs each delivery as "name:action", for example "first:B".
     */
    private static class Recorder extends BroadcastReceiver {
        private final List<String> received;
        private final String name;

        Recorder(List<String> received, String name) {
            this.received = received;
            this.name = name;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(name + ":" + intent.getAction());
        }
    }
}
