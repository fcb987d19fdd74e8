/*
 * Checks that Bitmaps.scaleDown fits an image inside the requested box without enlarging it, keeps
 * the aspect ratio, and applies the rotation after scaling.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scaleDownShrinksWithinBoundsKeepingAspectThenRotates() throws Exception {
        File png = new File(app.getCacheDir(), "wide.png");
        // A blank 400x200 PNG is written to the cache directory using desktop ImageIO, which is
        // available on the JVM that runs the test.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(Bitmaps.isValidBitmapFile(png));

        // 400x200 fitted into 100x100 scales by 0.25 to 100x50, and the 90 degree rotation swaps
        // this to 50 wide and 100 high.
        Bitmap bitmap = Bitmaps.scaleDown(app, Uri.fromFile(png), 100, 100, 90);
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // never enlarged
        bitmap = Bitmaps.scaleDown(app, Uri.fromFile(png), 1000, 1000, 0);
        assertEquals(400, bitmap.getWidth());
    }
}
