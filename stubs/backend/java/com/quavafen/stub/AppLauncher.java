// Stand-in for a device: runs the app against the backend stand-in under Robolectric (a launcher,
// not a test). Prints the texts on screen after the splash, passes the first-launch guide as a new user
// would, and saves target/screen.png.
// Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
package com.quavafen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetor.blackcard.MainActivity;
import com.gardetor.blackcard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final long SPLASH_MS = 4000;
    private static final long STEP_MS = 50;

    @Test
    public void run() throws Exception {
        BackendStub stub = new BackendStub(new File("stubs/backend/data"));
        stub.start(0);
        System.setProperty("blackcard.base_url", stub.baseUrl());
        System.out.println("Backend stand-in at " + stub.baseUrl());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            runFor(SPLASH_MS);

            View decor = activity.getWindow().getDecorView();
            System.out.println("Texts on screen:");
            printTexts(decor);
            // A new user passes the first-launch guide with its "apply" button, as on a device.
            View apply = activity.findViewById(R.id.tv_apply);
            if (apply != null && apply.isShown()) {
                apply.performClick();
                runFor(1000);
                System.out.println("Texts on screen after tapping \"" + ((TextView) apply).getText() + "\":");
                printTexts(decor);
            }

            File out = new File("target/screen.png");
            saveScreen(activity, decor, out);
            System.out.println("Screen saved to " + out.getAbsolutePath());
        } finally {
            stub.stop();
            System.clearProperty("blackcard.base_url");
        }
    }

    /**
     * Runs the main looper's clock forward. Real time passes too, so replies from Volley's and the
     * image loader's threads arrive.
     */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void saveScreen(Activity activity, View decor, File out) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        OutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
    }
}
