/*
 * Drives the update check under Robolectric with the test standing in for the system. The update
 * service is created by hand and registered as the binding for its component, so the library's
 * bindService reaches this instance. Start commands the app sends are taken from the shadow
 * application's queue and handed to onStartCommand by deliverStart. Two rounds run in order: the
 * first download is marked failed and the failure toast awaited; after dismiss, a second round
 * succeeds and the completion broadcast must lead to an install intent.
 */
package com.elravo.market.versionsdk;

import static org.junit.Assert.assertEquals;
import static me.narr8.android.AccountScreens.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import me.narr8.android.AccountScreens;
import me.narr8.stubserver.StubServer;

/**
 * The update check as a library job: the update server offers a newer version, the dialog's OK
 * starts the download; a failed download says so, a finished one prompts the install. The test
 * plays the system's part: it delivers the service's start commands and the download's end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateCheckTest {

    /**
     * The application doubles as the context and as the shadow whose queues of started services
     * and activities the test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Service service;

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndInstallPrompted() throws Exception {
        // start returns the server's base URL and pointApp sends the library's requests there.
        StubServer.pointApp(StubServer.start());
        service = Robolectric.buildService(VersionSDKUpdateService.class).create().get();
        // The binder from onBind becomes what bindService returns for this component, so the
        // library talks to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VersionSDKUpdateService.class),
                service.onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The first accepted offer is failed on purpose to reach the failure toast.
        long failing = checkAndAccept(activity);
        download(failing).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LocalizedStrings.get(LocalizedStrings.MESSAGE_DOWNLOAD_FAILED).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // checkAndAccept waits for a dialog other than the latest one, so after dismiss the second
        // check must show a fresh offer.
        GIMarketVersion.dismiss(activity);
        long id = checkAndAccept(activity);
        download(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Clears older start commands so deliverStart hands over the one the completion broadcast
        // causes, not a leftover.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        deliverStart();
        // getNextStartedActivity takes the first queued activity intent, which must be the install
        // prompt.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Checks for an update, accepts the dialog's offer of version 1.1; returns the download's id. */
    private long checkAndAccept(Context context) throws Exception {
        // The dialog that is latest before the check, so the wait can tell the new offer from a
        // dialog left from the first round.
        final AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        GIMarketVersion.checkUpdate(context);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null;
            }
        });
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer's message must mention version 1.1.
        assertTrue(shadowOf(offer).getMessage().toString().contains("1.1"));
        // Emptied so the start command caused by the click is the next one deliverStart finds.
        shadowOf(app).clearStartedServices();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliverStart();
        // Runs the tasks posted after the start command so the progress dialog is showing before
        // the check.
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the newest request's id as the count less one, which assumes ids are handed out
        // from 0 in enqueue order: the first round gives 0, the second 1.
        return shadowOf(dm).getRequestCount() - 1;
    }

    /**
     * The request's shadow, so the test can set the status the library reads back for that id.
     */
    private ShadowDownloadManager.ShadowRequest download(long id) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    /** Hands the service the start command the app (or its receiver) sent, as the system does. */
    private void deliverStart() {
        Intent start;
        // Runs main-looper tasks one by one until a start command is queued; it never returns if
        // none ever is.
        while ((start = shadowOf(app).getNextStartedService()) == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Every delivery uses flags 0 and start id 1.
        service.onStartCommand(start, 0, 1);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Caps the wait at 15 s instead of the 60 s default.
        AccountScreens.waitFor(done, 15000);
    }
}
