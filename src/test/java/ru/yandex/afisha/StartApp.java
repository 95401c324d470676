/*
 * Runs the app from its manifest's launcher activity and records what the first screen shows.
 * After Backend.start, the class named in the launch intent is loaded by reflection and built
 * through its lifecycle. The test waits for a current city, then keeps idling the main looper for
 * about three more seconds. printTexts walks the decor view and prints every visible non-empty
 * text. The same view is then measured, laid out and drawn at 480 by 800 pixels into a bitmap that
 * is written as a PNG; NATIVE graphics mode makes Robolectric draw real pixels into it.
 */
package ru.yandex.afisha;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: opens the manifest's launcher activity as a user would, lets it load
 * its first screen from the backend stand-in, prints the texts shown and writes a screenshot to
 * target/screenshot.png. Not part of the test suite (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final YAApplication app = (YAApplication) activity.getApplication();
        Backend.waitFor(() -> app.getCurrentCity() != null);
        // a moment for the lists and images of the first screen
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // A condition that is always true makes waitFor return after one 50 ms looper step, so
            // each round advances the app's clock as well as real time.
            Backend.waitFor(() -> true);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName() + ", city " + app.getCurrentCity().getTitle() + " ==");
        printTexts(root);
        // Measuring and laying out the decor view at a fixed size gives it these bounds whatever
        // the window reported, so the drawing fills the 480 by 800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        FileOutputStream stream = new FileOutputStream(out);
        // For PNG the quality argument is ignored, since that format is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children, so hidden texts
        // never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
