/*
 * Static bridges that drive a UniversalSceneWrapper's scene playback: scene loading and jumps,
 * transitions, and the timing, loop and pause lists. Every method except the two callback ones
 * casts the SceneWrapper to UniversalSceneWrapper, so other subtypes throw ClassCastException. The
 * list setters replace the wrapper's lists from JSON arrays.
 */
package me.narr8.controllers;

import java.util.Collections;

import me.narr8.engines.utils.SceneWrapper;
import me.narr8.engines.utils.TransitionUtils;
import me.narr8.engines.video.UniversalSceneWrapper;
import me.narr8.engines.video.VideoSceneWrapperUtils;
import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoController extends ControllerSingleton{

    private final static String TAG ="VideoController" ;

    public static void allScenesSent(SceneWrapper sciene,Number callback)
    {
        ((UniversalSceneWrapper)sciene).allScenesSent();
    }

    public static void loadFirstScene(SceneWrapper sciene, Number callback)
    {
        ((UniversalSceneWrapper)sciene).loadFirstScene();
    }
    public static void playForward(SceneWrapper sciene,Number callback)
    {
        ((UniversalSceneWrapper)sciene).play();
    }
    public static void finalizeScene(SceneWrapper sciene,Number callback)
    {
        ((UniversalSceneWrapper)sciene).getCurrrentScene().finalize();
    }
    /**
     * (int) on a Number unboxes through Integer, so sceneIndex must be an Integer instance and a
     * Double throws ClassCastException; the same holds for every (int) cast in this class.
     */
    public static void jumpToSceneWithIndex(SceneWrapper sciene,Number sceneIndex,Number callback)
    {
        ((UniversalSceneWrapper)sciene).jumpNextScene((int)sceneIndex);
    }
    public static void setTransitionType(SceneWrapper sciene,Number transitionType, Number callback)
    {
        // 0.8 is boxed as a Double and passes through numberToFloat as 0.8f.
        setTransitionType_andDuration(sciene,transitionType,0.8,callback);
    }

    /**
     * Attaches the transition to the current scene only; the transitionTo methods take type and
     * duration as arguments instead.
     */
    public static void setTransitionType_andDuration(SceneWrapper sciene,Number transitionType,Number duration, Number callback)
    {
        ((UniversalSceneWrapper)sciene).getCurrrentScene().setTransition(new TransitionUtils.Transition((int)transitionType,numberToFloat(duration)));
    }
    public static void transitionToNextSceneWithType_andDuration(SceneWrapper sciene,Number transitionType,Number duration, Number callback)
    {
        ((UniversalSceneWrapper)sciene).transitionToNextScene((int)transitionType,numberToFloat(duration));
    }
    public static void transitionToSceneWithIndex_andType_andDuration(SceneWrapper sciene,Number sceneIndex,Number transitionType,Number duration, Number callback)
    {
        ((UniversalSceneWrapper)sciene).transitionToScene((int)sceneIndex,(int)transitionType,numberToFloat(duration));
    }
    public static void addCallbackForEvent(SceneWrapper sciene,String event,Number code)
    {
        sciene.addCallback(event, (int) code);
    }
    public static void removeAllCallBacksForEvent(SceneWrapper sciene,String event,Number code)
    {
        sciene.getCallbacks().remove(event);
    }


    /**
     * The scene path joins the episode path and sceneName with no separator, so any slash must
     * already end the one or start the other.
     */
    public static void startNewScene(SceneWrapper sciene,String sceneName,Number callback)
    {
        ((UniversalSceneWrapper)sciene).addScene(SceneWrapper.episode.getPath()+sceneName);
    }
    public static void setNextScene(SceneWrapper sciene,Number sceneIndex,Number callback)
    {
        ((UniversalSceneWrapper)sciene).setNextScene((int)sceneIndex);
    }
    /**
     * Clears then refills the timings, so each call replaces the previous list. An entry getInt
     * cannot read is logged and skipped: [300, "x", 100] leaves [100, 300] after the sort by
     * EventTime's ordering.
     */
    public static void addTimings(SceneWrapper sciene,JSONArray timings, Number callback)
    {
        ((UniversalSceneWrapper)sciene).getTimings().clear();
        for(int i=0;i<timings.length();i++) {
            try {
                ((UniversalSceneWrapper)sciene).getTimings().add(new VideoSceneWrapperUtils.EventTime(Integer.valueOf(timings.getInt(i))));
            }catch(JSONException e){
                Log.e(TAG,"Error: ",e);
            }
        }
        Collections.sort(((UniversalSceneWrapper)sciene).getTimings());
    }
    public static void addLoops(SceneWrapper sciene,JSONArray loops, Number callback)
    {
        ((UniversalSceneWrapper)sciene).getLoops().clear();
        for(int i=0;i<loops.length();i++) {
            try {
                // Each element must be an array of at least two ints: [[10, 20]] gives an
                // EventTime(10) carrying EventTime(20) as its second time. Elements such as [10]
                // are logged and skipped, and loops are not sorted.
                JSONArray loop = loops.getJSONArray(i);
                ((UniversalSceneWrapper)sciene).getLoops().add(new VideoSceneWrapperUtils.EventTime(Integer.valueOf(loop.getInt(0))).setSecondTime(new VideoSceneWrapperUtils.EventTime(Integer.valueOf(loop.getInt(1)))));
            }catch(JSONException e){
                Log.e(TAG,"Error: ",e);
            }
        }
    }
    public static void addPauses(SceneWrapper sciene,JSONArray pauses, Number callback)
    {
        ((UniversalSceneWrapper)sciene).getPauses().clear();
        for(int i=0;i<pauses.length();i++) {
            try {
                ((UniversalSceneWrapper)sciene).getPauses().add(new VideoSceneWrapperUtils.EventTime(Integer.valueOf(pauses.getInt(i))));
            }catch(JSONException e){
                Log.e(TAG,"Error: ",e);
            }
        }
        // Sorted like the timings, so pauses end up in EventTime order whatever the input order.
        Collections.sort(((UniversalSceneWrapper)sciene).getPauses());
    }

    public static void pause(SceneWrapper sciene,Number callback)
    {
        ((UniversalSceneWrapper)sciene).pause();
    }
    /**
     * Calls resume, the same as resume below; playForward is the method that calls play.
     */
    public static void play(SceneWrapper sciene,Number callback)
    {
        ((UniversalSceneWrapper)sciene).resume();
    }

    public static void resume(SceneWrapper sciene,Number callback)
    {
        ((UniversalSceneWrapper)sciene).resume();
    }
}
