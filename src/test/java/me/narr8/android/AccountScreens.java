/*
 * Shared helpers for the account tests. start sets the static base URL that call later uses, so
 * call works only after start. Waiting is done by polling: check the condition, idle the main
 * looper, sleep 50 ms, so results the app's background threads post to the main looper get run
 * while the wall-clock deadline counts down.
 */
package me.narr8.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.extended.classes.ExActivity;

/**
 * Test helpers of the account tests: the app started against the stand-in server, waiting for the
 * background threads' answers on the main looper, dialogs' texts and direct server calls.
 */
public final class AccountScreens {

    /**
     * The server URL from the latest start; null before it, when call cannot work.
     */
    public static String base;

    private AccountScreens() {
    }

    /** Starts the server and the app from its launcher activity up to the catalog. */
    public static Activity start() throws Exception {
        base = AppStart.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName());
        // Follows the started activities until ContainerActivity is up and quiet, for up to 60 s.
        return AppStart.follow(launch, ContainerActivity.class, 60000);
    }

    /** Signs in through the menu's Sign in screen. */
    public static void login(Activity activity, String email, String password) throws Exception {
        // Opens the sign-in screen; the idle lets it appear before its fields are looked up.
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        View form = activity.findViewById(R.id.ll_signin);
        type(form, R.id.txt_email, email);
        type(form, R.id.txt_password, password);
        activity.findViewById(R.id.btn_signin).performClick();
        // Returns only once ExActivity.AUTHORIZED is true, or fails after 60 s.
        waitAuthorized(true);
    }

    /**
     * Sets the text directly, with no key events.
     */
    public static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper for ms milliseconds while the app's threads talk to the server. */
    public static void idle(long ms) throws InterruptedException {
        // Wall-clock time, since the background threads run in real time and not on the looper's
        // clock.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // A last idle runs what was posted during the final sleep.
        idle();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(done, 60000);
    }

    /** Idles the main looper until done holds, failing after ms milliseconds. */
    public static void waitFor(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            // Fails the test with "timed out" instead of returning, so callers never go on with
            // the condition unmet.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
        // One more idle so work posted together with the awaited change runs before the caller
        // goes on.
        idle();
    }

    public static void waitAuthorized(final boolean authorized) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Compares the static flag with the wanted state, so this also waits for a
                // sign-out.
                return ExActivity.AUTHORIZED == authorized;
            }
        });
    }

    /** Waits for a dialog shown after this call starts waiting. */
    public static Dialog waitDialog(final Dialog before) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog must be showing and differ from before, so the one already latest at
                // the start or a dismissed one does not count.
                return d != null && d != before && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    public static Dialog waitDialog() throws Exception {
        // Uses the dialog latest at the call as before, so only a later one ends the wait.
        return waitDialog(ShadowDialog.getLatestDialog());
    }

    public static String texts(Dialog d) {
        return AppStart.texts(d.getWindow().getDecorView());
    }

    /** A GET to the stand-in server, answered from its state; the "response" part if there is one. */
    public static JSONObject call(String path, String token) throws Exception {
        // The token, when given, goes in the X-To-Access-Token header.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (token != null)
            c.setRequestProperty("X-To-Access-Token", token);
        // Replies of 400 and up have their body on the error stream, since getInputStream throws
        // for them.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read returns -1 at end of stream.
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        JSONObject j = new JSONObject(out.toString("UTF-8"));
        // Unwraps a "response" object when the reply has one, otherwise returns the whole reply.
        return j.has("response") ? j.getJSONObject("response") : j;
    }
}
