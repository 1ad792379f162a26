/*
 * Signs up through VK with the app in Russian, where VK sign-up is offered. The VK dialog's web
 * page is served by the server. signInOnPage acts as the user: it fetches that page, follows one
 * account link, and hands the redirect back to the dialog's WebViewClient. The server has no
 * account for that VK user, so the app shows the post-register form with the name and nick from
 * the VK profile. After the email and password are typed, registering must sign in and link the VK
 * id to the new login. ShareTest, SocialSignInTest and TwitterSignUpTest reuse signInOnPage.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.waitAuthorized;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AccountScreens;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.IGetObjectController;

/**
 * Sign up with VK (offered in Russian): the server's VK page signs in, the unknown account gets the
 * post-register form filled from the VK profile, and registering links the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class SocialSignUpTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void vkSignUpThroughPostRegisterForm() throws Exception {
        final Activity activity = AccountScreens.start();
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        activity.findViewById(R.id.btn_signup).performClick();
        idle();
        activity.findViewById(R.id.btn_signup_vk).performClick();
        idle();

        // Picks the first account on the page (n = 0).
        signInOnPage(ShadowDialog.getLatestDialog(), 0);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ll_postregister).getVisibility() == View.VISIBLE;
            }
        });
        View form = activity.findViewById(R.id.ll_signup);
        // The name and nick come from the VK profile the server returned.
        assertEquals("Ivan Petrov", ((TextView) form.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("ivan", ((TextView) form.findViewById(R.id.txt_nick)).getText().toString());
        AccountScreens.type(form, R.id.txt_email, "ivan@example.com");
        AccountScreens.type(form, R.id.txt_password, "pw");
        AccountScreens.type(form, R.id.txt_passConfirm, "pw");
        activity.findViewById(R.id.btn_register).performClick();
        waitAuthorized(true);
        assertEquals("Ivan Petrov", IGetObjectController.getInstance().getUser().getName());
        assertTrue(GlobalMode.CATALOG_FEATURED.isCurrentMode());
        // A direct login with the new nick and password shows that the account now carries VK id
        // 1001 under vkontakte.
        assertEquals("1001", call("user/login.json?login=ivan&password=pw", null)
                .getJSONObject("user").getJSONObject("accounts").getString("vkontakte"));
    }

    /**
     * In VK's or Twitter's login dialog the user picks the n-th account on the stand-in server's page
     * (plain http, where Twitter's dialog asks for https).
     */
    static void signInOnPage(Dialog dialog, int n) throws Exception {
        // Searches the dialog's content for its WebView; the page it last loaded is the server's
        // list of accounts.
        WebView web = find(dialog.getWindow().getDecorView());
        // The server is fetched over plain http, so an https address is rewritten before
        // connecting.
        String url = shadowOf(web).getLastLoadedUrl().replace("https:", "http:");
        String page = read((HttpURLConnection) new URL(url).openConnection());
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        // Advances the matcher n + 1 times, so n = 0 takes the first href and n = 1 the second.
        // Each find must succeed, or the page text is shown in the failure.
        for (int i = 0; i <= n; i++)
            assertTrue(page, link.find());
        // Links in the HTML have & escaped as &amp;, which must be undone to get the real query
        // string.
        HttpURLConnection grant = (HttpURLConnection) new URL(link.group(1).replace("&amp;", "&")).openConnection();
        // The 302's Location is the callback address the dialog handles, so the redirect is read
        // here and not followed.
        grant.setInstanceFollowRedirects(false);
        assertEquals(302, grant.getResponseCode());
        // Passing the callback to shouldOverrideUrlLoading makes the dialog act as if its WebView
        // had navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, grant.getHeaderField("Location"));
    }

    /**
     * Reads the body until read signals end of stream and decodes it as UTF-8.
     */
    private static String read(HttpURLConnection c) throws Exception {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Searches depth-first for the first WebView and returns null when the tree has none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }
}
