/*
 * Covers two ways ToastsService shows a toast: starting the service to show a long toast, and
 * calling toastShort from a worker thread, after which the toast appears once the main looper
 * runs. Robolectric's ShadowToast records the text and duration of the latest toast.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Toast;

import bratania.android.simpleprovider.services.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastsServiceTest {

    @Test
    public void startToShowLongToastShowsItThroughTheService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();

        ToastsService.startToShowLongToast(app, android.R.string.ok);
        StartedServices.runAll();

        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void toastShortFromAWorkerThreadIsShownOnTheMainThread() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The worker is joined before the main looper is idled, so anything toastShort posted is
        // already queued, and idle() runs it on the main thread before the assertion.
        final Thread worker = new Thread(() -> ToastsService.toastShort(app, android.R.string.cancel));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());
    }
}
