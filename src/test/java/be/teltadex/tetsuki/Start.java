package be.teltadex.tetsuki;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a person would, under Robolectric (its host): points the saved
 * preferences at the IGS server on 127.0.0.1 (port: -Dport, default 6969), starting the stand-in
 * server there when none runs (with the -Dlogin/-Dpassword account), launches Main, runs its
 * looper for a few seconds, prints the home header and saves a screenshot to target/start.png.
 * Not part of the test suite; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        int port = Integer.getInteger("port", 6969);
        String login = System.getProperty("login", ""), password = System.getProperty("password", "");
        Igs server = null;
        try (Socket probe = new Socket("127.0.0.1", port)) {
            System.out.println("Server: running on port " + port);
        } catch (IOException none) {
            server = login.isEmpty() ? new Igs(port) : new Igs(port, "--user", login + ":" + password);
            System.out.println("Server: started the stand-in on port " + port);
        }
        AppTest.savePreferences(port, login, password);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        System.out.println("Header: " + ((TextView) main.findViewById(R.id.home_title)).getText()
                + " | " + ((TextView) main.findViewById(R.id.home_subtitle)).getText());
        View root = main.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        if (server != null)
            server.close();
    }
}
