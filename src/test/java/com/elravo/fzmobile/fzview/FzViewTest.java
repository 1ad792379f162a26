/*
 * Drives FzView under Robolectric, with a Recorder observer that logs every callback as text in
 * call order. One test shows the panel staying hidden until a host is stored and a support id is
 * set, then opening on that host and closing on back. The other feeds page messages through
 * dispatchMessage and checks which of them become typed callbacks.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.utils.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The GI center panel: it opens on the SDK host, back closes it, and page messages reach the observers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FzViewTest {

    static class Recorder implements FzObserver {
        final List<String> calls = new ArrayList<String>();
        public void onUserReward(String currency, int amount) { calls.add("reward " + currency + " " + amount); }
        public void didReceiveUnknownJSMessage(String name, String args) { calls.add("unknown " + name + " " + args); }
        public void onNewsUpdate(int count) { calls.add("news " + count); }
        public void onShow() { calls.add("show"); }
        public void onHide() { calls.add("hide"); }
        public void onOfferShow() { calls.add("offerShow"); }
        public void onOfferHide() { calls.add("offerHide"); }
        /**
         * Records nothing, so the calls list holds only events the view pushed.
         */
        public PlayerInfo getPlayerInfo() { return null; }
        public void onEventsCountChange(int count) { calls.add("events " + count); }
        public void onUserData(String data) { calls.add("data " + data); }
    }

    @Test
    public void panelOpensOnTheSessionHostAndBackClosesIt() {
        Context context = RuntimeEnvironment.getApplication();
        FzView view = new FzView(context);
        Recorder recorder = new Recorder();
        view.addObserver(recorder);

        // no session started yet: nothing to open
        view.getController().showFunzay(Constants.Location.PAGE_EMPTY);
        // With no host stored and no support id set, the show request does nothing and the view
        // stays GONE.
        assertEquals(View.GONE, view.getVisibility());

        // The host is read from the app's settings store. Nothing needs to answer there, because
        // the Robolectric WebView only records the URL it is asked to load.
        SettingsStore.putString(context, "host", "http://127.0.0.1:9");
        view.getController().setSupportId("u1");
        view.getController().showFunzay(Constants.Location.PAGE_EMPTY);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The WebView is expected to be the view's first child.
        String url = shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:9") && url.contains("supportId=u1"));

        // The first back press is consumed and hides the panel.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, view.getVisibility());
        // Once the panel is hidden, back is no longer handled, so the key falls through to the
        // activity.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Exactly one show and one hide, so opening and closing each notify the observers once.
        assertEquals("[show, hide]", recorder.calls.toString());
    }

    @Test
    public void pageMessagesGoToTheirObserverCallOrPassThroughAsUnknown() {
        FzView view = new FzView(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        view.addObserver(recorder);

        // Arguments arrive as JSON array text, and currency and amount map to onUserReward.
        view.dispatchMessage("onUserReward", "[\"narrs\",5]");
        // A name without a typed callback is passed on with its raw arguments.
        view.dispatchMessage("fz_fz_setOfferGroupAvailability", "[\"group\",\"true\"]");
        // A known name whose arguments don't parse also ends in the unknown callback, with the
        // text unchanged, and onNewsUpdate is not called.
        view.dispatchMessage("onNewsUpdate", "not json");

        assertEquals("[reward narrs 5, unknown fz_fz_setOfferGroupAvailability [\"group\",\"true\"], unknown onNewsUpdate not json]",
                recorder.calls.toString());
    }
}
