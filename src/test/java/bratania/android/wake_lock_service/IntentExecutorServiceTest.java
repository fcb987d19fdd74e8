/*
 * Checks that an IntentExecutorService started through its IntentBuilder with a broadcast target
 * sends that broadcast once the started service has run.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import bratania.android.simpleprovider.services.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentExecutorServiceTest {

    @Test
    public void executesTheTargetIntent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final IntentExecutorService.IntentBuilder builder = new IntentExecutorService.IntentBuilder(app, "sig")
                .setTargetIntent(new Intent("TARGET"), IntentExecutorService.IntentType.BROADCAST);

        builder.start();
        // The broadcast is checked only after StartedServices.runAll(), which the test relies on
        // to run the started service.
        StartedServices.runAll();

        assertEquals("TARGET", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
