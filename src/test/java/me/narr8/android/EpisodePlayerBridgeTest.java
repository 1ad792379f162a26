package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;

/**
 * The HTML player's native:// bridge: next and previous scene, the scenes grid, the options
 * panel's languages, the last scene
 * read and marked on the server, autoplay bought.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlayerBridgeTest extends EpisodeJobs {

    /**
     * Both fields are set in the test before the first bridge call; bridge and page read them.
     */
    private WebView web;
    private EpisodePlayer player;

    @Test
    public void bridgeTurnsScenesMarksReadAndBuysAutoplay() throws Exception {
        start(true);
        openSerialAndFind("s1", "e1").performClick();
        final Episode e1 = episode("e1");
        waitFor(() -> e1.getState() == State.ReadyForRead);
        rowButton("e1").performClick();
        player = (EpisodePlayer) AppStart.settle(activity, EpisodePlayer.class, 20000);
        player.onWindowFocusChanged(true);
        idle();
        web = find(player.getWindow().getDecorView(), WebView.class);
        // Each call has the form Navigation.<name>/?[arguments]. Here next page with [1] must load
        // scene2 with page_index=1.
        bridge("Navigation.goToNextPage/?[1]");
        assertTrue(page(), page().contains("/scene2.html?") && page().contains("page_index=1"));
        bridge("Navigation.goToPrevPage/?[2]");
        assertTrue(page(), page().contains("/scene1.html?"));
        // The scenes panel, opened by the page, and its grid's second scene.
        bridge("Navigation.showNavigation/?[6]");
        // Runs main looper tasks that are due within one second, so the panel is in place before
        // the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView grid = (GridView) player.wrapper.getView().findViewById(R.id.grid_scenes);
        // Index 1 is the second scene, so the click must load scene2.
        grid.getAdapter().getView(1, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page(), page().contains("/scene2.html?"));
        // The options panel, opened by the page, and its language list.
        bridge("Navigation.showSettings/?[7]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LinearLayout languages = (LinearLayout) player.wrapper.getView().findViewById(R.id.ll_languages);
        // The options panel lists two languages, and each row is tagged with its code.
        assertEquals(2, languages.getChildCount());
        languages.findViewWithTag("ru").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The chosen language arrives as the first query parameter, lang=ru.
        assertTrue(page(), page().contains("/scene2.html?lang=ru&"));

        int balance = call("user/me.json").getJSONObject("user").getInt("balance");
        bridge("Navigation.askForAutoPlay/?[3]");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> e1.isAutoPlayPurchased());
        // Autoplay costs 2 narrs, measured against the balance read just before asking.
        assertEquals(balance - 2, call("user/me.json").getJSONObject("user").getInt("balance"));

        bridge("Navigation.setSectionNumber_sectionsCount/?[1,2,4]");
        bridge("Navigation.sectionFinished/?[1,5]");
        // After these two bridge calls the episode counts as read locally, before anything is sent
        // to the server.
        assertTrue(e1.isRead());
        player.onBackPressed();
        // The back press returns to ContainerActivity, and then the read episodes are sent.
        AppStart.settle(player, me.narr8.android.fragment.ContainerActivity.class, 20000);
        Catalog.sendEpisodesRead();
        // The wait ends only when the server's read_episodes list contains e1.
        waitFor(() -> call("user/read_episodes.json").getJSONObject("data").getJSONArray("episodeIds").toString().contains("\"e1\""));
    }

    /** What the page's script asks for, as the player's WebViewClient hands it on. */
    private void bridge(String call) {
        SceneWrapperUtils.handleNativeFunction(player.wrapper, "native://" + call);
        idle();
    }

    private String page() {
        return shadowOf(web).getLastLoadedUrl();
    }
}
