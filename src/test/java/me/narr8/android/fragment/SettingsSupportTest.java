/*
 * Sends a support request and waits for it in the server's outbox, then checks its sender, type,
 * and text: device, Android version and the problem. After sending, the form's problem field must
 * be empty. It then flips settings and checks the stored preferences, and clears a file placed in
 * the image cache through a confirm dialog. The back button must ask to exit and not about the
 * cache. Picking Spanish must store "es" and restart at FullSplash.
 */
package me.narr8.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.FullSplash;
import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.images.FileCache;

/** The support and settings screens, opened from the menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSupportTest extends MenuScreens {


    @Test
    public void supportSendsTicketAndSettingsStoreChoices() throws Exception {
        startApp();
        ExFragment support = sendSupport("The page is blank");
        // Polls up to 100 × 50 ms = 5 s for the server to receive the mail, idling so the app's
        // callbacks run.
        for (int i = 0; i < 100 && StubServer.outbox().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        Map<String, Object> mail = StubServer.outbox().get(0);
        assertEquals("ann@example.com", mail.get("from"));
        assertEquals("bugreport", mail.get("type"));
        // (?s) lets .* cross line breaks, so the device line, the version line and the problem may
        // sit on separate lines.
        assertTrue(String.valueOf(mail.get("text")), String.valueOf(mail.get("text")).matches("(?s)Device: .*Android verison: \\d+.*The page is blank"));
        idle();
        assertEquals("", ((EditText) support.getView().findViewById(R.id.txt_problem)).getText().toString());

        ExFragment settings = open(R.id.menu_btn_settings, GlobalMode.FRAGMENT_APP_SETTINGS);
        // Each click flips one stored setting. The asserts below check the results for three of
        // them: lastScene false, useTransitions true, tutorial true.
        settings.getView().findViewById(R.id.btn_wifiOnly).performClick();
        settings.getView().findViewById(R.id.btn_openLastScene).performClick();
        settings.getView().findViewById(R.id.btn_useTransitions).performClick();
        settings.getView().findViewById(R.id.btn_repeat_tutorial).performClick();
        Map<String, ?> prefs = activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getAll();
        assertEquals(prefs.toString(), Boolean.FALSE, prefs.get("lastScene"));
        assertEquals(Boolean.TRUE, prefs.get("useTransitions"));
        assertEquals(Boolean.TRUE, prefs.get("tutorial"));

        File cached = new File(FileCache.PATH, "imgCache/x.png");
        cached.getParentFile().mkdirs();
        // createNewFile is false when the file already exists; either way the file must be there
        // before the clear.
        assertTrue(cached.createNewFile() || cached.exists());
        settings.getView().findViewById(R.id.cache_clear).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.CACHE_CONFIRM_MESSAGE)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The 500 ms sleep gives the deletion, which the main-looper idle may not cover, time to
        // finish.
        Thread.sleep(500);
        idle();
        assertFalse(cached.exists());
        assertTrue(((TextView) settings.getView().findViewById(R.id.cache_size)).getText().length() > 0);

        // The back button leaves the screen (here: the close dialog) and asks nothing about the cache.
        ShadowDialog.reset();
        settings.getView().findViewById(R.id.btn_back).performClick();
        idle();
        assertFalse(dialogText().contains(activity.getString(R.string.CACHE_CONFIRM_MESSAGE)));
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.COMMON_EXIT_APP)));

        // A new language is stored and the app restarts from its start screen.
        settings.getView().findViewById(R.id.btn_lang_es).performClick();
        idle();
        assertEquals("es", activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("appLanguage", null));
        // getNextStartedActivity gives the intent the language change started, which must name
        // FullSplash.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullSplash.class.getName(), restart.getComponent().getClassName());
    }
}
