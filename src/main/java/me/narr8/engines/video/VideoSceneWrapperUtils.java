/*
 * Holds the data of video scenes. PlayerState names the player's stages, EventTime is a point in
 * the video with once-only flags, and SubScene groups a scene's video path, its pauses, timings
 * and loops, and its transition. Callers fill the lists in place through the getters. resetFlags
 * clears every event's flags so a replayed scene fires them again, and finalize sorts the loops
 * once the scene is complete.
 */
package me.narr8.engines.video;

import java.util.ArrayList;
import java.util.Collections;

import me.narr8.engines.utils.TransitionUtils.Transition;

/**
 * Scene state of UniversalSceneWrapper: the player states, the timed events of a video scene and
 * the scenes themselves as the page describes them through VideoController.
 */
public class VideoSceneWrapperUtils {

    public static enum PlayerState {
        Preparing,
        SceneReady,
        Playing,
        Paused,
        Timing,
        LoopPrepared,
        Looped,
        Transition,
        SceneEnded,
        SceneEndedWithPause
    }

    /**
     * A point of a scene's video in milliseconds. A loop is its start event with the loop end as
     * secondTime; fired stops the timer from handling the event again, jsFired stops the page from
     * being told again.
     */
    public static class EventTime implements Comparable<EventTime> {
        public int time;
        public boolean fired = false;
        public boolean jsFired = false;
        /**
         * Null unless set; for a loop it holds the end point, which has flags of its own.
         */
        public EventTime secondTime = null;

        public EventTime(int time) {
            this.time = time;
        }

        /**
         * Returns this, so a loop can be built in one expression: new
         * EventTime(start).setSecondTime(new EventTime(end)).
         */
        public EventTime setSecondTime(EventTime secondTime) {
            this.secondTime = secondTime;
            return this;
        }

        /**
         * Follows the secondTime chain, so a loop's end is reset together with its start.
         */
        private void resetFlags() {
            fired = false;
            jsFired = false;
            if (secondTime != null) {
                secondTime.resetFlags();
            }
        }

        @Override
        public int compareTo(EventTime another) {
            // Orders by time alone and compares instead of subtracting, so times of opposite sign
            // cannot overflow; equal times give 0.
            return time < another.time ? -1 : (time == another.time ? 0 : 1);
        }
    }

    public static class SubScene {
        // The video files the episode's frame extraction handles (GettingVideoFramesThread).
        private static final String[] VIDEO_EXTENSIONS = new String[] {
            ".mp4", ".avi", ".mkv", ".mpeg", ".3gp"
        };

        private String videoPath;
        private int order;
        /**
         * The getters return these same lists, so events a caller adds land directly in the scene.
         */
        private ArrayList<EventTime> pauses = new ArrayList<EventTime>();
        private ArrayList<EventTime> timings = new ArrayList<EventTime>();
        private ArrayList<EventTime> loops = new ArrayList<EventTime>();
        /**
         * Each scene starts with this transition until setTransition replaces it.
         */
        private Transition transition = new Transition(0, 0.8);

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public ArrayList<EventTime> getPauses() {
            return pauses;
        }

        public ArrayList<EventTime> getTimings() {
            return timings;
        }

        public ArrayList<EventTime> getLoops() {
            return loops;
        }

        public Transition getTransition() {
            return transition;
        }

        public void setTransition(Transition transition) {
            this.transition = transition;
        }

        /**
         * A scene is played as video when the page named a video file for it.
         */
        public boolean isVideoScene() {
            // A scene without a path is never played as video.
            if (videoPath == null) {
                return false;
            }
            for (String extension : VIDEO_EXTENSIONS) {
                // Lower-casing first makes the match ignore case: "Intro.MP4" counts, while
                // "clip.mp4.txt" and a name without an extension do not.
                if (videoPath.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Lets every pause, timing and loop fire again, for a scene that is played (again).
         */
        public void resetFlags() {
            // Covers all three lists; through EventTime.resetFlags this also resets each loop's
            // end point.
            for (EventTime t : pauses) {
                t.resetFlags();
            }
            for (EventTime t : timings) {
                t.resetFlags();
            }
            for (EventTime t : loops) {
                t.resetFlags();
            }
        }

        /**
         * The page has described the whole scene: its loops are put in time order, as VideoController
         * sorts the timings and pauses when they are added.
         */
        @Override
        public void finalize() {
            // Collections.sort is stable, so loops that start at the same time keep the order in
            // which they were added.
            Collections.sort(loops);
        }
    }
}
