/*
 * Registers an activity for a partner app's link with the shadow package manager before launch, so
 * the app counts as installed. It then opens that app from the partner apps shelf on Featured.
 * Tapping the shelf's first item must show a DialogApp offering "Play". The dialog's button must
 * then start an intent carrying the partner link.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.adapters.ShelfAdapter;
import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.dialogs.DialogApp;
import me.narr8.stubserver.StubServer;

/** The partner apps shelf on Featured (phone, default shelves): an installed app's popup opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAppsTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void installedPartnerAppOpensFromItsPopup() throws Exception {
        AppStart.startServer();
        StubServer.dropSetting("shelf_scheme");
        // This intent must match the one the popup later sends, or the app is not found as
        // installed.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("partnerpuzzle://open"));
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.example.partnerpuzzle";
        installed.activityInfo.name = "Main";
        // The resolve info is added before Screens.launch, so the shelf is built with the app
        // already installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(open, installed);
        Activity a = Screens.launch();

        // The shelf is found by its section tag, and its horizontal list by id within it.
        View shelf = Screens.find(a.getWindow().getDecorView(), v -> v.getTag() == ShelfAdapter.Sections.PartnerApps);
        AdapterView<?> apps = (AdapterView<?>) shelf.findViewById(R.id.hlist_shelf);
        // performItemClick with a null view clicks the item at position 0, the first partner app
        // on the shelf.
        apps.performItemClick(null, 0, 0);
        Screens.idle(1500);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(popup), popup instanceof DialogApp && popup.isShowing());
        String text = AppStart.texts(popup.getWindow().getDecorView());
        // "Play" instead of "Download" shows that the popup saw the app as installed.
        assertTrue(text, text.contains("A partner's game.") && text.contains("Play"));

        popup.findViewById(R.id.btn_getEpisode).performClick();
        // The next started intent must carry the same partner link registered above.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("partnerpuzzle://open", started.getDataString());
    }
}
