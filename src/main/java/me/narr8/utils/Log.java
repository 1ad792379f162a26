/*
 * Wraps android.util.Log so that every call is dropped while ExActivity.PUBLISH is true. Null
 * messages are logged as NULLMESSAGE instead of being passed through.
 */
package me.narr8.utils;

import me.narr8.extended.classes.ExActivity;

public class Log {
    private static String NULLMESSAGE = "";

    public static void e(String tag, String msg) {
        if(isDisabled()) return;
        android.util.Log.e(tag, msgFrom(msg));
    }

    public static void e(String tag, String msg, Exception e) {
        if(isDisabled()) return;
        android.util.Log.e(tag, msgFrom(msg), e);
    }

    public static void w(String tag, String msg) {
        if(isDisabled()) return;
        android.util.Log.w(tag, msgFrom(msg));
    }

    public static void wtf(String tag, String msg) {
        if(isDisabled()) return;
        android.util.Log.wtf(tag, msgFrom(msg));
    }

    public static void i(String tag, String msg) {
        if(isDisabled()) return;
        android.util.Log.i(tag, msgFrom(msg));
    }

    public static void v(String tag, String msg) {
        if(isDisabled()) return;
        android.util.Log.v(tag, msgFrom(msg));
    }

    public static void d(String tag, String msg) {
        if(isDisabled()) return;
        android.util.Log.d(tag, msgFrom(msg));
    }

    /**
     * Read on every call, so a change to PUBLISH at run time affects the next message.
     */
    private static boolean isDisabled() {
        return ExActivity.PUBLISH;
    }

    /**
     * Lets callers pass null messages; the empty NULLMESSAGE is logged in their place.
     */
    private static String msgFrom(String msg) {
        return msg == null ? NULLMESSAGE : msg;
    }
}
