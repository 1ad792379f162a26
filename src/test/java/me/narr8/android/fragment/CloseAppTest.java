/*
 * Checks the exit path. Back on the catalog must show the exit dialog, and its yes button must
 * start FullSplash. Creating that FullSplash with the same intent must end the process with status
 * 0. A SecurityManager turns the exit into an exception, so the test runner survives and the
 * status is recorded.
 */
package me.narr8.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.FullSplash;
import me.narr8.android.dev.R;

/** Back on the catalog asks to close or hide; Close relaunches the start screen, which ends the process. */
@RunWith(RobolectricTestRunner.class)
public class CloseAppTest extends MenuScreens {

    @Test
    @SuppressWarnings("removal")
    public void closeDialogEndsTheApp() throws Exception {
        startApp();
        activity.onBackPressed();
        idle();
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.COMMON_EXIT_APP)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // getNextStartedActivity takes the intent the yes button started, here expected to name
        // FullSplash.
        Intent close = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullSplash.class.getName(), close.getComponent().getClassName());

        // The relaunched start screen stops its helpers and exits the process; the exit is caught here.
        final int[] status = {-1};
        // checkPermission allows everything else; checkExit records the code and throws, so
        // System.exit never ends the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // create runs FullSplash's onCreate with the close intent; the exit's exception ends
            // it and is caught below.
            Robolectric.buildActivity(FullSplash.class, close).create();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so later tests can exit normally whether or not the exit
            // happened.
            System.setSecurityManager(null);
        }
        // -1 stays if no exit was tried; 0 is a normal exit.
        assertEquals(0, status[0]);
    }
}
