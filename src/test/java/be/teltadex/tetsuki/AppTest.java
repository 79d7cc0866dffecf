package be.teltadex.tetsuki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: points the saved preferences at a server on this machine, starts the app, moves
 * between its screens as the system does and taps the board as a finger does.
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

    static ActivityController<Main> controller;

    /** Starts Main with a saved login (none: a guest); ends the one of an earlier test first. */
    static Main startMain(int port, String login, String password) {
        finish();
        try {
            // Main keeps the screen size it measured first; each launch measures its own screen.
            java.lang.reflect.Field f = Main.class.getDeclaredField("screenShortSide");
            f.setAccessible(true);
            f.setDouble(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        savePreferences(port, login, password);
        controller = Robolectric.buildActivity(Main.class).setup();
        pump(2500);
        return controller.get();
    }

    /** Destroys the started Main, which disconnects it; call it at the end of each test. */
    static void finish() {
        ActivityController<Main> old = controller;
        controller = null;
        try {
            if (old != null)
                old.pause().stop().destroy();
        } catch (IllegalStateException e) {
            // its window went with the earlier test's looper; onDestroy has run
        }
    }

    /** Pumps until the condition holds, for at most about 8 s of real time. */
    static void pumpUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            pump(250);
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting for " + what);
    }

    static Main startMain(int port) {
        return startMain(port, "", "");
    }

    /** Starts the activity of class cls that from asks for (pumping until it does), as the system does: from pauses first. */
    static <T extends Activity> ActivityController<T> started(ActivityController<?> from, Class<T> cls) {
        Intent intent;
        do {
            pumpUntil(cls.getSimpleName(), () -> shadowOf(from.get()).peekNextStartedActivity() != null);
            intent = shadowOf(from.get()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
        pump(500);
        return next;
    }

    /** Leaves top (finished, or by the back key) and resumes the activity below it. */
    static void back(ActivityController<?> top, ActivityController<?> below) {
        top.pause().stop().destroy();
        below.resume();
        pump(500);
    }

    /**
     * Taps the point of the board as a finger does: where zoom is on, a tap on the whole board
     * zooms in and a second tap there plays.
     */
    static void tap(GameBaseActivity a, int row, int column) {
        GameView v = a.getGameView();
        for (int i = 0; i < 2; i++) {
            boolean total = v.getTotalView();
            Point p = new Point();
            v.gobanDimensions.getCenterOfStone(new Position(row, column), p);
            // GameView reads raw screen coordinates and takes off the offsets of its ancestors.
            int x = p.x - v.getScrollX(), y = p.y - v.getScrollY();
            for (Object o = v; o instanceof View; o = ((View) o).getParent()) {
                x += ((View) o).getLeft();
                y += ((View) o).getTop();
            }
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle(v);
            if (!total || v.getTotalView())
                return;
        }
    }

    /** Runs the looper for 750 ms. Robolectric draws no frames, so zoom animations end here. */
    static void settle(GameView v) {
        for (int t = 0; t < 3; t++) {
            pump(250);
            if (v.zoomBitmap != null)
                v.onAnimationEnd();
        }
    }

    /** Runs the main looper for about ms milliseconds while real sockets work. */
    static void pump(int ms) {
        for (int t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
