/*
 * Runs one long walk through the catalog's menu. It opens every screen and exercises the forum and
 * friends WebViews, driving their WebViewClient by hand because Robolectric loads no pages.
 * Sign-in is checked, then the about and terms screens, and back steps out through menu, terms and
 * about to the exit dialog. Rotation is handled by the activity itself and must keep the screen.
 * Finally a return from the player must run its rate-the-app action. The steps share the activity
 * and the static GlobalMode state, so their order matters.
 */
package me.narr8.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.dialogs.DialogSquirrels;
import me.narr8.dialogs.DialogWeb;
import me.narr8.extended.classes.ExActivity;

/** Menu navigation, forum, friends and about, run from the catalog's own menu against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends MenuScreens {

    private static void settle() {
        // Two seconds of virtual time for the menu's animations, which idle() alone may not run to
        // their end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }


    @Test
    public void menuOpensEveryScreenAndBackStepsOut() throws Exception {
        startApp();
        // Each open asserts that the mode changed and the screen's fragment shows.
        open(R.id.btn_fanfic, GlobalMode.CATALOG_CATALOG);
        open(R.id.btn_myseries, GlobalMode.CATALOG_MYSERIALS);
        open(R.id.btn_workshop, GlobalMode.CATALOG_WORKSHOP);
        open(R.id.menu_btn_support, GlobalMode.FRAGMENT_SUPPORT);
        open(R.id.menu_btn_settings, GlobalMode.FRAGMENT_APP_SETTINGS);

        // Forum and friends load the settings' pages with the access token header.
        WebView forum = (WebView) open(R.id.btn_talk, GlobalMode.FRAGMENT_FORUM).getView().findViewById(R.id.forum);
        assertTrue(shadowOf(forum).getLastLoadedUrl(), shadowOf(forum).getLastLoadedUrl().contains("/talk/?lang=en"));
        assertTrue(shadowOf(forum).getLastAdditionalHttpHeaders().containsKey("X-To-Access-Token"));
        // The page's counter call shows the count; another link opens in DialogWeb.
        ExFragment forumScreen = GlobalMode.FRAGMENT_FORUM.getExFragment();
        // A link with the "call:counter:" prefix carries JSON; its total of 3 must show in the
        // counter.
        shadowOf(forum).getWebViewClient().shouldOverrideUrlLoading(forum, "call:counter:{\"total\":3}");
        TextView counter = (TextView) forumScreen.getView().findViewById(R.id.lbl_counter_forum);
        assertEquals("3", counter.getText().toString());
        assertEquals(android.view.View.VISIBLE, counter.getVisibility());
        // Replaces the path from phone/talk onward, so for example ".../phone/talk/?lang=en"
        // becomes ".../serial/show/s1", a link outside the forum.
        String link = shadowOf(forum).getLastLoadedUrl().replaceAll("phone/talk/.*", "serial/show/s1");
        shadowOf(forum).getWebViewClient().shouldOverrideUrlLoading(forum, link);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogWeb);
        ShadowDialog.getLatestDialog().dismiss();

        // Friends need a signed-in user: none before the login, the user's page after it.
        WebView friends = (WebView) open(R.id.btn_friends, GlobalMode.FRAGMENT_FRIENDS).getView().findViewById(R.id.friends);
        // Nothing has been loaded before sign-in.
        assertNull(shadowOf(friends).getLastLoadedUrl());
        ExFragment login = open(R.id.btn_login_l, GlobalMode.FRAGMENT_DIALOG_LOGIN);
        ((EditText) login.getView().findViewById(R.id.txt_email)).setText("reader@example.com");
        ((EditText) login.getView().findViewById(R.id.txt_password)).setText("secret");
        login.getView().findViewById(R.id.btn_signin).performClick();
        // Polls for up to 100 × 50 ms = 5 s, idling each time so the login's main-thread callbacks
        // run.
        for (int i = 0; i < 100 && !ExActivity.AUTHORIZED; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ExActivity.AUTHORIZED);
        friends = (WebView) open(R.id.btn_friends, GlobalMode.FRAGMENT_FRIENDS).getView().findViewById(R.id.friends);
        assertTrue(shadowOf(friends).getLastLoadedUrl(), shadowOf(friends).getLastLoadedUrl().contains("/friend/?lang=en"));
        // After sign-in the token header must carry a value.
        assertTrue(shadowOf(friends).getLastAdditionalHttpHeaders().get("X-To-Access-Token").length() > 0);

        // Mark all read asks, then calls the page; a serial topic passed in the intent opens on return.
        open(R.id.btn_talk, GlobalMode.FRAGMENT_FORUM);
        forumScreen.getView().findViewById(R.id.btn_markAllAsRead_forum).performClick();
        idle();
        // The confirmation's yes button sends the request into the WebView as a markRead URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        assertTrue(shadowOf(forum).getLastLoadedUrl(), shadowOf(forum).getLastLoadedUrl().contains("markRead"));
        open(R.id.btn_featured, GlobalMode.CATALOG_FEATURED);
        // The extra is put on the container's current intent, and opening the forum must read it
        // and load serial s1's topic with a token.
        activity.getIntent().putExtra("startWithAction", "forumSerial:s1");
        open(R.id.btn_talk, GlobalMode.FRAGMENT_FORUM);
        assertTrue(shadowOf(forum).getLastLoadedUrl(), shadowOf(forum).getLastLoadedUrl().contains("talk/index/s1?token="));

        // About shows the version; its terms page is a step that back closes again.
        ExFragment about = open(R.id.menu_btn_social, GlobalMode.FRAGMENT_ABOUT_MENU);
        assertTrue(((TextView) about.getView().findViewById(R.id.lbl_appVersion)).getText().toString().startsWith("v "));
        about.getView().findViewById(R.id.btn_terms).performClick();
        idle();
        assertSame(GlobalMode.FRAGMENT_TERMS, GlobalMode.getCurrentMode());

        // With the menu open, the first back only closes it and the terms screen stays.
        activity.mTogglerMain.toggleMenu();
        settle();
        assertTrue(activity.mTogglerMain.isMenuOpened());
        activity.onBackPressed();
        settle();
        assertFalse("back closes the menu first", activity.mTogglerMain.isMenuOpened());
        assertSame(GlobalMode.FRAGMENT_TERMS, GlobalMode.getCurrentMode());
        activity.onBackPressed();
        idle();
        assertSame(GlobalMode.FRAGMENT_ABOUT_MENU, GlobalMode.getCurrentMode());
        assertTrue(about.isVisible());
        // From the top-level about screen, back asks to exit instead of leaving.
        activity.onBackPressed();
        idle();
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.COMMON_EXIT_APP)));
        ShadowDialog.getLatestDialog().dismiss();

        // Rotation (handled by the activity itself) keeps the screen and opens the menu for landscape.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        settle();
        assertSame(GlobalMode.FRAGMENT_ABOUT_MENU, GlobalMode.getCurrentMode());
        assertTrue(about.isVisible() && activity.mTogglerMain.isMenuOpened());

        // Back from the player: the container returns to the stored catalog tab and runs the
        // player's back action, here the rate-the-app dialog.
        Intent back = new Intent(activity, ContainerActivity.class).putExtra("withoutRefresh", true)
                .putExtra("startWithAction", "popupSquirrels").putExtra("savedMode", GlobalMode.FRAGMENT_SERIAL.getId());
        ContainerActivity returned = (ContainerActivity) AppStart.follow(back, ContainerActivity.class, 20000);
        assertTrue(GlobalMode.getCurrentMode().getCatalogMode() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSquirrels);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
        assertEquals(Boolean.TRUE, returned.getSharedPreferences("appSettings", android.content.Context.MODE_PRIVATE).getAll().get("rated"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("market://details"));
    }
}
