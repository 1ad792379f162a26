/*
 * Starts and follows activities the way a device would under Robolectric. settle loops: idle the
 * main looper, take the next started activity intent from the shadow application, build that
 * activity and reset the quiet timer; it stops once the current activity is of the wanted class
 * and nothing new has started for 3 s, or at the deadline. texts and pull are view helpers shared
 * by the other tests.
 */
package me.narr8.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.narr8.stubserver.StubServer;

/**
 * Starts the app under Robolectric the way a device does: Robolectric has created the manifest's
 * Application (Narr8App); this starts an activity, then follows every activity it starts, idling
 * the main looper while the app's background threads talk to the stand-in server.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Starts the stand-in server and points every address of the app at it. */
    public static String startServer() throws Exception {
        String base = StubServer.start();
        StubServer.pointApp(base);
        return base;
    }

    /**
     * Starts the activity of the intent and follows started activities until one of class
     * {@code until} is up and idle, or the time runs out; returns the last activity started.
     */
    public static Activity follow(Intent intent, Class<? extends Activity> until, long timeoutMs) throws Exception {
        // Builds the intent's activity, then settles from it.
        return settle(start(intent), until, timeoutMs);
    }

    /** Follows what the current activity starts, as {@link #follow} does. */
    public static Activity settle(Activity current, Class<? extends Activity> until, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Reset on every start, so a chain of redirecting screens has to finish before the loop
        // ends.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are passed over.
            if (next != null && next.getComponent() != null) {
                System.out.println("Started " + next.getComponent().getClassName()
                        + (next.getData() != null ? " with " + next.getData() : ""));
                // The new activity replaces current; the old one is not finished here.
                current = start(next);
                quietSince = System.currentTimeMillis();
            } else if (until.isInstance(current) && System.currentTimeMillis() - quietSince > 3000) {
                break;
            }
            // Sleeping gives the background threads real time between idles.
            Thread.sleep(50);
        }
        // On timeout the last activity started is returned with no failure, so callers check the
        // class themselves.
        shadowOf(Looper.getMainLooper()).idle();
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Needs an explicit component; the class is loaded from its name.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the intent attached.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The visible texts of a view tree, one a line, indented by depth. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, "", sb);
        return sb.toString();
    }

    private static void texts(View v, String indent, StringBuilder sb) {
        // A hidden view and everything under it are skipped.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(indent).append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }

    /** Pulls a pull-to-refresh list down past its top and lets go. */
    public static void pull(View list) {
        // Down at y 10, moves to 200 then 500, and up there: a 490 px pull over 300 ms.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 500, 0));
    }
}
