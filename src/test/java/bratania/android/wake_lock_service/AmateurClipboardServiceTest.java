/*
 * Starts AmateurClipboardService through its IntentBuilder with a label and text, runs it, and
 * checks that the primary clip holds that text and that label.
 */
package bratania.android.wake_lock_service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import bratania.android.simpleprovider.services.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmateurClipboardServiceTest {

    @Test
    public void copiesTheTextToTheClipboard() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AmateurClipboardService.IntentBuilder builder = new AmateurClipboardService.IntentBuilder(app)
                .setLabel("label").setText("hello");

        // start only queues the service; runAll runs it until it stops itself.
        builder.start();
        StartedServices.runAll();

        final ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The text is read from item 0 of the clip and the label from the clip's description.
        assertEquals("hello", clip.getItemAt(0).getText().toString());
        assertEquals("label", clip.getDescription().getLabel().toString());
    }
}
