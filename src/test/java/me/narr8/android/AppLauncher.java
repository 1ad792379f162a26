/*
 * Runs the app once and records what it shows, asserting nothing. phone and tablet each carry
 * their own resource qualifiers and launch.size picks which one acts. launch starts the server,
 * builds a launcher intent to FullSplash or a VIEW intent to LinkHandler, follows it to
 * ContainerActivity, may click one view, then lays out the decor view at a fixed pixel size,
 * prints its texts and draws it into a PNG.
 */
package me.narr8.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import me.narr8.android.fragment.ContainerActivity;

/**
 * The start command (not a test: surefire's default includes skip this name). Starts the
 * stand-in server and the app against it, follows it to its catalog, prints the screen's texts
 * and saves a screenshot. Options (-D): launch.uri (a deep link opened through LinkHandler),
 * launch.click (a view id name to click on the screen reached), launch.screenshot (PNG path,
 * default target/screen.png), launch.size (phone or tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** The screen size is fixed before the Application starts, so each size has its run; the other does nothing. */
    @Test
    @Config(qualifiers = "normal-port-hdpi")
    public void phone() throws Exception {
        // Any launch.size other than "tablet", or none, runs the phone size.
        if (!tablet)
            launch(480, 854);
    }

    @Test
    @Config(qualifiers = "xlarge-land-mdpi")
    public void tablet() throws Exception {
        if (tablet)
            launch(1280, 800);
    }

    /**
     * Read when the instance is built, before the test method runs.
     */
    private final boolean tablet = "tablet".equals(System.getProperty("launch.size"));

    private void launch(int w, int h) throws Exception {
        System.out.println("Stand-in server at " + AppStart.startServer());

        // An empty default picks the launcher start.
        String uri = System.getProperty("launch.uri", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        .setClassName(RuntimeEnvironment.getApplication(), LinkHandler.class.getName());
        Activity activity = AppStart.follow(intent, ContainerActivity.class, 60000);

        String click = System.getProperty("launch.click", "");
        if (!click.isEmpty()) {
            // getIdentifier gives 0 for an unknown name, so findViewById returns null and the line
            // prints false.
            View v = activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName()));
            System.out.println("Click @id/" + click + " -> " + (v != null && v.performClick()));
            // Activity.class matches any screen, so this stops after 3 quiet seconds or 10 s in
            // all.
            activity = AppStart.settle(activity, Activity.class, 10000);
        }

        View root = activity.getWindow().getDecorView();
        // Exact specs make the layout match the bitmap size, whatever the qualifiers say.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.print(AppStart.texts(root));

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(System.getProperty("launch.screenshot", "target/screen.png")).getAbsoluteFile();
        // getAbsoluteFile gives a relative name such as target/screen.png a parent to create.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument 100 changes nothing.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + w + "x" + h + " -> " + f);
    }
}
