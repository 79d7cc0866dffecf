package be.teltadex.tetsuki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    static Main startMain(int port) {
        savePreferences(port, "", "");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        pump(1000);
        return main;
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
