/*
 * Stand-in for the pilot's remote controller that the README's start command runs the app on:
 * Robolectric hosts the real MainActivity on a 1280x800 landscape screen, Host plays the device and
 * the system for the given seconds, then the screen is written to target/home.png and its texts
 * are printed. Started from main() (not a test: surefire doesn't pick it up).
 */
package de.fenlenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fenlenor.sender.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkShadow.class, EncoderShadow.class}, qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** StartApp [SECONDS]: the class runs inside Robolectric's own class loader, so the seconds go by property. */
    public static void main(String[] args) {
        System.setProperty("fenlenor.seconds", args.length > 0 ? args[0] : "20");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device(app);
        Host.gallery();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        System.out.println("App: MainActivity gestartet, läuft " + System.getProperty("fenlenor.seconds") + " s");
        long end = System.nanoTime() + Long.parseLong(System.getProperty("fenlenor.seconds")) * 1_000_000_000L;
        while (System.nanoTime() < end) {
            Host.services(app);
            Host.consent(activity);
            Host.alarms(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Texte auf dem Bildschirm:");
        print(screen);
        controller.pause().stop().destroy();
        Host.services(app);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            print(((ViewGroup) view).getChildAt(index));
    }
}
