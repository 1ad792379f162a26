/*
 * A base class that starts the app against StubServer and gives the episode tests their shared
 * steps. start launches FullSplash, follows it to ContainerActivity and can sign in through the
 * form. It sets the base and activity fields that the other helpers read, so each test must call
 * it first. The rest find an episode's row on the serial page, search a view tree, fetch the page
 * the player is showing, and call the server with Constants.TOKEN. The @After hook stops the
 * server after every test.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;
import me.narr8.utils.Narr8Utils;

/** The app started against the stand-in server, with the helpers the episode job tests share. */
public abstract class EpisodeJobs {

    /**
     * The base URL returned by AppStart.startServer. It is also written into AccountScreens.base,
     * so calls made through AccountScreens reach the same server.
     */
    protected String base;
    /**
     * Null until start runs. rowButton and the tests read it.
     */
    protected Activity activity;

    @After
    public void stopServer() {
        StubServer.stop();
    }

    // ------------------------------------------------------------------ helpers

    protected void start(boolean signIn) throws Exception {
        start(signIn ? "reader@example.com" : null, "secret");
    }

    /** Starts the app and signs in with the e-mail and password given, unless the e-mail is null. */
    protected void start(String email, String password) throws Exception {
        base = AccountScreens.base = AppStart.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName());
        // follow waits up to 60000 ms for the splash to hand over to ContainerActivity.
        activity = AppStart.follow(launch, ContainerActivity.class, 60000);
        if (email == null)
            return;
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        View form = activity.findViewById(R.id.ll_signin);
        ((TextView) form.findViewById(R.id.txt_email)).setText(email);
        ((TextView) form.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.btn_signin).performClick();
        // ExActivity.AUTHORIZED is a static flag polled until sign-in succeeds. The idle that
        // follows lets the UI catch up.
        waitFor(() -> ExActivity.AUTHORIZED);
        idle();
    }

    /** Opens the serial page as its link does and returns the episode row's button. */
    protected View openSerialAndFind(String serial, String episode) {
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://serial/" + serial)));
        idle();
        return rowButton(episode);
    }

    /** The button of the episode's row on the serial page shown. */
    protected View rowButton(String episode) {
        ListView list = activity.findViewById(R.id.list_serial);
        // The loop walks the adapter's items rather than the views on screen and builds each row
        // with getView(i, null, list). A row that is off screen is still found, and its button
        // shows the episode's current state every time. Items that are not Episode objects are
        // skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Episode && ((Episode) list.getAdapter().getItem(i)).getId().equals(episode))
                return list.getAdapter().getView(i, null, list).findViewById(R.id.btn_getEpisode);
        // An episode id with no row fails the test here rather than returning null.
        throw new AssertionError("no row for " + episode);
    }

    protected static Episode episode(String id) {
        return Narr8Utils.findEpisode(id);
    }

    static void idle() {
        AccountScreens.idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        AccountScreens.waitFor(done);
    }

    /**
     * Searches depth first, checking the view itself before its children, and returns the first
     * view of the type. Returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The page the player's WebView loaded last, as the local web server serves it (checked to answer 200). */
    static String servedPage(Activity player) throws Exception {
        String url = shadowOf(find(player.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost:"));
        // A real HTTP request to the local web server. The body is read only after the server
        // answers 200.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = page.getInputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        // The body is read one byte at a time until read returns -1, then decoded as UTF-8.
        return out.toString("UTF-8");
    }

    protected JSONObject call(String path) throws Exception {
        // Every call is made with Constants.TOKEN as the user's token.
        return AccountScreens.call(path, Constants.TOKEN);
    }
}
