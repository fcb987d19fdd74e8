package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.services.YouTubeServices;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import youtubedataapi.YouTubeDataApiServer;

/**
 * Test helper: plays the system's part for the app under Robolectric. It starts the YouTube Data API stand-in server
 * and points the client at it, keeps one instance per service class (created on first start or bind, as in a
 * process), delivers started services' commands to it, and runs the main looper.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final YouTubeDataApiServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Service> started = new HashSet<>();
    private int startId;

    public AppHost() throws IOException {
        server = YouTubeDataApiServer.start();
        YouTubeServices.setApiRootUrl(app, server.getRootUrl());
        final Intent intent = new Intent(app, YouTubeServices.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent).onBind(intent));
    }

    /** Lets the started services finish first, so that no work of this test runs on into the next one's data. */
    public void stop() {
        try {
            settle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            server.stop();
        }
    }

    /** @return the launcher activity declared in the manifest, started, resumed and shown. */
    public Activity startLauncher() throws ClassNotFoundException {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** @return the activity that {@code intent} names, started, resumed and shown. */
    public Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** @return the one instance of the service that {@code intent} names. */
    public Service service(Intent intent) {
        try {
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                services.put(cls, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a moment and gives each started service its command. */
    public void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Service service = service(intent);
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            started.add(service);
            service.onStartCommand(intent, 0, ++startId);
        }
        Thread.sleep(10);
    }

    /** @return {@code true} when each started service has stopped itself since its last command. */
    public boolean isIdle() {
        for (Service i : started)
            if (!shadowOf(i).isStoppedBySelf()) return false;
        return true;
    }

    /** Pumps until the started services have been idle for a while. */
    public void settle() throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        for (int idle = 0; idle < 30 && System.currentTimeMillis() < end; ) {
            pump();
            idle = isIdle() ? idle + 1 : 0;
        }
    }

    /** Pumps until {@code done} holds; fails after {@code seconds}. */
    public void runUntil(String what, long seconds, BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + seconds * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            pump();
        }
    }

    /** @return the texts of the text views on screen under {@code view}, in layout order. */
    public static List<String> texts(View view) {
        final List<String> result = new ArrayList<>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return result;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
