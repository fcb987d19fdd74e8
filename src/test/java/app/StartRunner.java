package app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: the launcher activity under Robolectric with the YouTube Data API stand-in server, until the
 * first sync of videos is on screen; then saves a screenshot to target/screens/ and prints the texts on screen.
 * Left out of the plain test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        try {
            final Activity activity = host.startLauncher();
            final View root = activity.getWindow().getDecorView();
            host.runUntil("the first videos on screen", 60, () -> hasShownItems(root));
            host.settle();

            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            final File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
            System.out.println("Texts on screen:");
            for (String text : AppHost.texts(activity)) System.out.println("  " + text);
        } finally {
            host.stop();
        }
    }

    private static boolean hasShownItems(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() > 0) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasShownItems(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }
}
