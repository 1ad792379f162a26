/*
 * Checks the wifi-only setting from the settings screen through to a held download. The test turns
 * the setting on with its button and checks the stored preference. It then starts e1's download
 * while Robolectric reports a mobile connection, and expects the episode to stay in Downloading
 * with an empty zip. Finally it switches the active network to wifi and sends the connectivity
 * broadcast, after which the download must finish.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import me.narr8.utils.PreferenceManager;
import me.narr8.utils.episodeManager.DownloadManager;

/** Wifi only switched on in the settings: on the mobile network a download waits; wifi coming up resumes it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeWifiOnlyTest extends EpisodeJobs {

    @Test
    public void downloadWaitsForWifiAndResumesWhenItComes() throws Exception {
        start(true);
        activity.findViewById(R.id.menu_btn_settings).performClick();
        final ExFragment settings = GlobalMode.FRAGMENT_APP_SETTINGS.getExFragment();
        // The settings fragment has to be resumed and have a view before its button can be found.
        waitFor(() -> settings.isResumed() && settings.getView() != null);
        settings.getView().findViewById(R.id.btn_wifiOnly).performClick();
        // The button's effect is read back from the APP_SETTINGS preferences under
        // DownloadManager's key, the place the download side reads it.
        assertTrue(new PreferenceManager(activity, PreferenceManager.APP_SETTINGS).getBoolean(DownloadManager.PREF_WIFI_ONLY));

        // Robolectric's device is on a connected mobile network.
        openSerialAndFind("s1", "e1").performClick();
        final Episode e1 = episode("e1");
        // A fixed wait is used because the point is that nothing changes, so there is no condition
        // to wait for.
        Thread.sleep(2000);
        idle();
        assertEquals(State.Downloading, e1.getState());
        // A length of 0 also covers a zip that was never created, since File.length returns 0 for
        // a missing file.
        assertEquals(0, new File(e1.getZipPath()).length());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the shadow's active network changes here, and the broadcast that follows is what
        // tells the app about it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> e1.getState() == State.ReadyForRead);
    }
}
