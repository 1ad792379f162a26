/*
 * Restarts ContainerActivity as the player would on its forum back action, with the action
 * "forumEpisode:e1". The forum screen must then be current and its WebView must load episode e1's
 * topic. The action extra must also be removed from the container's intent.
 */
package me.narr8.android.fragment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.AppStart;
import me.narr8.android.dev.R;

/** The player's "to the forum" back action opens the episode's forum topic. */
@RunWith(RobolectricTestRunner.class)
public class ForumEpisodeTest extends MenuScreens {

    @Test
    public void backFromPlayerOpensEpisodeTopic() throws Exception {
        startApp();
        // withoutRefresh plus a startWithAction of the form "forumEpisode:" followed by an episode
        // id.
        Intent back = new Intent(activity, ContainerActivity.class).putExtra("withoutRefresh", true)
                .putExtra("startWithAction", "forumEpisode:e1");
        ContainerActivity returned = (ContainerActivity) AppStart.follow(back, ContainerActivity.class, 20000);
        assertSame(GlobalMode.FRAGMENT_FORUM, GlobalMode.getCurrentMode());
        WebView forum = (WebView) GlobalMode.FRAGMENT_FORUM.getExFragment().getView().findViewById(R.id.forum);
        String url = shadowOf(forum).getLastLoadedUrl();
        assertTrue(url, url.contains("/talk/topic//episodeId/e1/?lang=en"));
        // The extra must be gone, so the action would not run again on a later pass over the same
        // intent.
        assertTrue(!returned.getIntent().hasExtra("startWithAction"));
    }
}
