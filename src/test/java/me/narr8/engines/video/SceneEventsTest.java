/*
 * Builds a SubScene by hand the way the video code would: pauses are added out of order and then
 * sorted, and loops are added out of order before finalize. It then checks that both lists are in
 * time order, that resetFlags clears fired and jsFired on a pause and on a loop's end, and that a
 * path ending in a slash is not a video scene.
 */
package me.narr8.engines.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;

import me.narr8.engines.video.VideoSceneWrapperUtils.EventTime;
import me.narr8.engines.video.VideoSceneWrapperUtils.SubScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The scene events UniversalSceneWrapper's timer walks: in time order (it takes the first unfired
 * match), and armed again when a scene is played again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SceneEventsTest {

    @Test
    public void eventsAreInTimeOrderAndRearmedForReplay() {
        SubScene scene = new SubScene();
        scene.setVideoPath("/episode/scene1.mp4");
        scene.getPauses().add(new EventTime(3000));
        scene.getPauses().add(new EventTime(1000));
        scene.getPauses().add(new EventTime(2000));
        Collections.sort(scene.getPauses()); // as VideoController.addPauses
        scene.getLoops().add(new EventTime(5000).setSecondTime(new EventTime(6000)));
        scene.getLoops().add(new EventTime(1500).setSecondTime(new EventTime(2500)));
        scene.finalize(); // VideoController.finalizeScene

        assertEquals(1000, scene.getPauses().get(0).time);
        assertEquals(3000, scene.getPauses().get(2).time);
        // After finalize the loops are in time order too: 1500 was added second and now comes
        // first, with its end time of 2500 still attached.
        assertEquals(1500, scene.getLoops().get(0).time);
        assertEquals(2500, scene.getLoops().get(0).secondTime.time);

        EventTime loopEnd = scene.getLoops().get(0).secondTime;
        // Marks a pause and a loop's end as fired, the state a scene that has already played would
        // leave.
        scene.getPauses().get(0).fired = true;
        loopEnd.fired = true;
        loopEnd.jsFired = true;
        scene.resetFlags(); // UniversalSceneWrapper.setCurrentScene
        assertFalse(scene.getPauses().get(0).fired);
        assertFalse(loopEnd.fired);
        assertFalse(loopEnd.jsFired);

        assertTrue(scene.isVideoScene());
        SubScene page = new SubScene();
        page.setVideoPath("/episode/");
        assertFalse(page.isVideoScene());
    }
}
