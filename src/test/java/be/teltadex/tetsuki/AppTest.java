package be.teltadex.tetsuki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: points the saved preferences at a server on this machine and starts the app.
 */
class AppTest {
    /** A loopback port where nothing listens. */
    static final int CLOSED_PORT = 9;

    /** Writes the preferences file that Main reads, with the server at 127.0.0.1:port. */
    static void savePreferences(int port, String login, String password) {
        Main.loadJNI();
        Context context = RuntimeEnvironment.getApplication();
        File f = new File(context.getDir("Settings", Context.MODE_PRIVATE), "Preferences");
        Preferences.init(false, "test", f.getAbsolutePath());
        Preferences.setServerAddress("127.0.0.1");
        Preferences.setPort(port);
        Preferences.setLoginID(login);
        Preferences.setPassword(password);
        Preferences.save();
    }

    private static ActivityController<Main> main;

    static Main startMain(int port) {
        return startMain(port, "", "");
    }

    /** Starts Main, after destroying the one an earlier test started (the app's statics live on). */
    static Main startMain(int port, String login, String password) {
        ActivityController<Main> old = main;
        main = null;
        try {
            if (old != null)
                old.pause().stop().destroy();
        } catch (IllegalStateException e) {
            // its window went with the earlier test's looper; onDestroy has run
        }
        savePreferences(port, login, password);
        main = Robolectric.buildActivity(Main.class).setup();
        pump(1000);
        return main.get();
    }

    /** Pumps until the condition holds, for at most about 8 s of real time. */
    static void pumpUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            pump(250);
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the main looper for about ms milliseconds while real sockets work. */
    static void pump(int ms) {
        for (int t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
