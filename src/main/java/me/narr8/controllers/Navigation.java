/*
 * Static bridges from incoming calls to a SceneWrapper, each forwarding to one wrapper method
 * after converting Number arguments where needed. Resource loading, page movement and scrolling
 * control cast the wrapper to HtmlSceneWrapper. Callbacks, sections, stored values and custom
 * actions work on any SceneWrapper.
 */
package me.narr8.controllers;

import me.narr8.engines.html.HtmlSceneWrapper;
import me.narr8.engines.utils.SceneWrapper;

import org.json.JSONObject;

public class Navigation extends ControllerSingleton {

    public static void addCallbackForEvent(SceneWrapper sciene,String event,Number code)
    {
        // The cast unboxes through Integer, so code must be an Integer instance; a Double here
        // throws ClassCastException, unlike the numberToInteger conversions.
        sciene.addCallback(event, (int) code);
    }
    public static void removeAllCallBacksForEvent(SceneWrapper sciene,String event,Number code)
    {
        // Removes the entry stored under event in the wrapper's callback collection in one step.
        sciene.getCallbacks().remove(event);
    }


    public static void showSettings(SceneWrapper sciene,Number callback)
    {
        sciene.showSettings();
    }
    public static void showNavigation(SceneWrapper sciene,Number callback)
    {
        sciene.showNavigation();
    }
    public static void engineIsReady(SceneWrapper sciene,Number callback)
    {
        sciene.onBookLoaded();
    }
    /**
     * Any SceneWrapper that is not an HtmlSceneWrapper throws ClassCastException at this cast, as
     * in the other HtmlSceneWrapper methods below.
     */
    public static void allResourcesLoaded(SceneWrapper sciene,Number callback)
    {
        ((HtmlSceneWrapper)sciene).allResourcesLoaded();
    }
    public static void goToNextPage(SceneWrapper sciene,Number callback)
    {
        ((HtmlSceneWrapper)sciene).goToNextPage();
    }
    public static void goToPrevPage(SceneWrapper sciene,Number callback)
    {
        ((HtmlSceneWrapper)sciene).goToPrevPage();
    }
    public static void setSectionNumber_sectionsCount(SceneWrapper sciene,Number section,Number sectionsCount,Number callback )
    {
        // Both values are truncated, so 2.7 of 5.0 becomes section 2 of 5.
        sciene.setSectionNumber(numberToInteger(section),numberToInteger(sectionsCount));
    }

    public static void sectionFinished(SceneWrapper sciene,Number section,Number callback)
    {
        sciene.sectionFinished(numberToInteger(section));
    }
    public static void scrollingEnabled(SceneWrapper sciene,Boolean enabled,Number callback)
    {
        ((HtmlSceneWrapper)sciene).setScrollingEnabled(enabled);
    }
    public static void exit(SceneWrapper sciene,Number callback)
    {
        sciene.backToPlatform();
    }
    public static void askForAutoPlay(SceneWrapper sciene,Number callback)
    {
        sciene.askForAutoPlay();
    }

    public static void setStoredValue_forKey(SceneWrapper sciene,String value,String key,Number callback)
    {
        // The wrapper takes key first, the reverse of this method's value-then-key order.
        sciene.setStoredValue(key,value);
    }

    public static void setStoredValue_forKey(SceneWrapper sciene,JSONObject value,String key,Number callback)
    {
        // The JSON object is passed as its toString text, so the wrapper receives the same kind of
        // String value as the overload above.
        sciene.setStoredValue(key,value.toString());
    }

    public static void getStoredValueForKey(SceneWrapper sciene,String key,Number callback)
    {
        sciene.getStoredValue(key);
    }

    public static void anyAction_additionalParameters(SceneWrapper sciene,String actionName,JSONObject additionalParameters,Number callback)
    {
        sciene.callAnyAction(actionName,additionalParameters);
    }
}
