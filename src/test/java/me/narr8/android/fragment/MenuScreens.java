/*
 * Shared setup for the menu tests. startApp starts the server and follows FullSplash to the
 * container, storing it in activity, which the other helpers need. open taps a menu button and
 * checks both the global mode and the fragment it shows. sendSupport fills the support form and
 * sends it. The @After method stops the server after every subclass test.
 */
package me.narr8.android.fragment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AccountScreens;
import me.narr8.android.AppStart;
import me.narr8.android.FullSplash;
import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.stubserver.StubServer;

/** Starting the app against the stand-in server and opening screens from its menu, for the menu tests. */
abstract class MenuScreens {

    /**
     * Null until startApp sets it.
     */
    ContainerActivity activity;

    @After
    public void stopServer() {
        StubServer.stop();
    }

    void startApp() throws Exception {
        AppStart.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName());
        activity = (ContainerActivity) AppStart.follow(launch, ContainerActivity.class, 60000);
    }

    /**
     * Clicks, idles, and asserts the mode. The fragment check runs only when the mode has a
     * fragment, and it then requires it to be added, not hidden, and inflated.
     */
    ExFragment open(int menuId, GlobalMode mode) {
        activity.findViewById(menuId).performClick();
        idle();
        assertSame(mode, GlobalMode.getCurrentMode());
        ExFragment shown = mode.getExFragment();
        if (shown != null)
            assertTrue(shown.isAdded() && !shown.isHidden() && shown.getView() != null);
        return shown;
    }

    /** Opens the support screen and sends Ann's request from its form. */
    ExFragment sendSupport(String problem) {
        ExFragment support = open(R.id.menu_btn_support, GlobalMode.FRAGMENT_SUPPORT);
        ((EditText) support.getView().findViewById(R.id.txt_name)).setText("Ann");
        ((EditText) support.getView().findViewById(R.id.txt_email)).setText("ann@example.com");
        ((EditText) support.getView().findViewById(R.id.txt_problem)).setText(problem);
        // Sending is left to the caller to await; the request travels to the server after this
        // returns.
        support.getView().findViewById(R.id.btn_sendRequest).performClick();
        return support;
    }

    static void idle() {
        AccountScreens.idle();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty string when no dialog shows, so a contains check fails with a readable message.
        return d == null || !d.isShowing() ? "" : AppStart.texts(d.getWindow().getDecorView());
    }
}
