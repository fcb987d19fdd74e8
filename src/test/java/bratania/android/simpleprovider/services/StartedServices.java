/*
 * Drains Robolectric's queue of started-service intents. For each intent it builds the named
 * service, sends one start command, polls until the service stops itself and then destroys it.
 * Services started in the meantime are picked up by the same loop.
 */
package bratania.android.simpleprovider.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: Robolectric only records started services; this runs each of them, in order,
 * until it stops itself.
 */
public final class StartedServices {
    private StartedServices() {
    }

    public static void runAll() throws Exception {
        Intent intent;
        // The loop ends only when the queue is empty, so services started by an earlier service in
        // the same call are also run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The service class is loaded by name from the intent's component, so every queued
            // intent must be explicit.
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            Service service = controller.create().startCommand(0, 1).get();
            // Polls up to 500 times with 10 ms sleeps (about five seconds), idling the main looper
            // so that work posted there can finish.
            for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The test fails with the intent's text if the service never stops itself, instead of
            // carrying on with a running service.
            assertTrue(intent.toString(), shadowOf(service).isStoppedBySelf());
            controller.destroy();
        }
    }
}
