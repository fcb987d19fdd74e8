/*
 * Exercises WakeLockService from three sides: a subclass whose command runs through
 * executeCommand, the binder with its event listeners and boolean values, and the PendingIntents
 * built by IntentExecutorService.IntentBuilder. The subclass records the thread its command ran on
 * and whether the latest wake lock was held at that moment. The test thread reads these fields
 * after StartedServices.runAll().
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import bratania.android.simpleprovider.services.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    /**
     * The fields are static because the test never holds the service instance, and volatile
     * because the command's thread writes them and the test thread reads them.
     */
    public static class CommandService extends WakeLockService {
        static volatile Thread commandThread;
        static volatile boolean wakeLockHeld;

        @Override
        public int onStartCommand(final Intent intent, int flags, int startId) {
            executeCommand(new Runnable() {
                @Override
                public void run() {
                    commandThread = Thread.currentThread();
                    wakeLockHeld = ShadowPowerManager.getLatestWakeLock().isHeld();
                    // Called inside the runnable, so the DONE broadcast shows that the command
                    // itself ran.
                    sendPostPendingIntents(intent);
                }
            });
            return START_NOT_STICKY;
        }
    }

    @Test
    public void commandRunsOffMainThreadUnderWakeLockThenSendsPostPendingIntents() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        new WakeLockService.IntentBuilder(app, CommandService.class, "RUN", null)
                .addPostPendingIntents(PendingIntent.getBroadcast(app, 0, new Intent("DONE"), 0))
                .start();

        StartedServices.runAll();

        // assertNotSame compares references: the command must not have run on the main looper's
        // thread.
        assertNotSame(Looper.getMainLooper().getThread(), CommandService.commandThread);
        assertTrue(CommandService.wakeLockHeld);
        // After runAll the latest lock is no longer held, so it was held only around the command.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("DONE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void listenersSeeStateChangesAndMessagesAndAFailingOneIsDropped() throws Exception {
        // Created but not started; onBind is only used to get the binder.
        final ServiceController<WakeLockService> controller = Robolectric.buildService(WakeLockService.class).create();
        final IWakeLockService binder = IWakeLockService.Stub.asInterface(controller.get().onBind(new Intent()));
        final List<Object> events = new ArrayList<>();
        // A one-element array lets the anonymous listener raise a count that the test reads
        // afterwards.
        final int[] failingCalls = {0};
        // This listener throws on every state change; the asserts below expect it to be called
        // once and then dropped, while the second listener keeps receiving.
        binder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                failingCalls[0]++;
                throw new IllegalStateException("gone");
            }

            @Override
            public void onMessage(Message msg) {
            }
        });
        binder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                events.add(state);
            }

            @Override
            public void onMessage(Message msg) {
                events.add("msg" + msg.what);
            }
        });

        // Trace: SYNC starts false, is set true and then false, giving two state changes, then one
        // message with what = 101. The failing listener throws on the first change and is not
        // called again, so failingCalls stays 1. The other listener records two states and
        // "msg101", three events in all. Because the two states differ, a state value tells the
        // two changes apart.
        assertFalse(binder.getBooleanValue("SYNC"));
        controller.get().setBooleanValue("SYNC", true);
        assertTrue(binder.getBooleanValue("SYNC"));
        controller.get().setBooleanValue("SYNC", false);
        controller.get().sendMessageToEventListeners(Message.obtain(null, 101));

        assertFalse(binder.getBooleanValue("SYNC"));
        assertEquals(1, failingCalls[0]);
        assertEquals(3, events.size());
        assertNotEquals(events.get(0), events.get(1));
        assertEquals("msg101", events.get(2));
    }

    @Test
    public void autoBuiltUriKeepsApartPendingIntentsThatDifferOnlyInExtras() {
        final Application app = RuntimeEnvironment.getApplication();
        // Each builder differs only in its string argument. PendingIntent equality follows
        // Intent.filterEquals, which ignores extras. So when "a" and "b" give different
        // PendingIntents while "a" twice gives equal ones, the builder has put the string into a
        // part that filterEquals compares.
        final PendingIntent a = new IntentExecutorService.IntentBuilder(app, "a").buildPendingIntent(0, 0);
        final PendingIntent b = new IntentExecutorService.IntentBuilder(app, "b").buildPendingIntent(0, 0);
        final PendingIntent a2 = new IntentExecutorService.IntentBuilder(app, "a").buildPendingIntent(0, 0);

        assertNotEquals(a, b);
        assertEquals(a, a2);
    }
}
