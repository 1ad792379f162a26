/*
 * Opens narr8 account and talk links on a phone, first signed out and then signed in, and checks
 * the mode each link selects. Profile settings falls back to login while signed out and opens the
 * profile after login. The talk links open the forum fragment, and forumPage reads the address
 * that its WebView last loaded. A final tab tap checks that the last link does not take over the
 * catalog again.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.AccountScreens;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;

/** Deep links on a phone: auth, register and profile (signed out, then in), and the talk topics. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutesTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Asserts the forum mode first, so a link that opened another screen fails there and not on a
     * missing WebView.
     */
    private static String forumPage(Activity a) {
        assertSame(GlobalMode.FRAGMENT_FORUM, GlobalMode.getCurrentMode());
        return shadowOf((WebView) a.findViewById(R.id.forum)).getLastLoadedUrl();
    }

    @Test
    public void accountAndTalkLinksOpenTheirScreens() throws Exception {
        Activity a = AccountScreens.start();
        Screens.open("narr8://auth");
        assertSame(GlobalMode.FRAGMENT_DIALOG_LOGIN, GlobalMode.getCurrentMode());
        Screens.open("narr8://register");
        assertSame(GlobalMode.FRAGMENT_DIALOG_REGISTER, GlobalMode.getCurrentMode());
        // While signed out, the profile settings link must lead to the login dialog instead of the
        // profile.
        a = Screens.open("narr8://profile_settings");
        assertSame(GlobalMode.FRAGMENT_DIALOG_LOGIN, GlobalMode.getCurrentMode());

        // The earlier activity is kept for login, and the profile link is then opened again as a
        // signed-in user.
        AccountScreens.login(a, "lena@example.com", "secret3");
        Screens.open("narr8://profile_settings");
        assertSame(GlobalMode.USER_PROFILE_NOTIF, GlobalMode.getCurrentMode());

        a = Screens.open("narr8://talk/topic/t/topicId/e1");
        // The topic link must produce a phone talk address. It keeps the empty segment between
        // topic and episodeId, and its query carries lang and inches.
        assertEquals(AccountScreens.base + "phone/talk/topic//episodeId/e1/?lang=en&inches=3.55", forumPage(a));
        a = Screens.open("narr8://talk/index/s2");
        // The index link must produce a mobile talk address carrying the session token and lang.
        assertEquals(AccountScreens.base + "mobile/talk/index/s2?token=" + Constants.TOKEN + "&lang=en", forumPage(a));

        // The link is handled once: the catalog shown again does not repeat it.
        Screens.tapId(a, "btn_myseries");
        assertSame(GlobalMode.CATALOG_MYSERIALS, GlobalMode.getCurrentMode());
    }
}
