/*
 * Static helpers that write error and warning lines to android.util.Log.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Logging on android.util.Log.
 */
public final class CCLogger {

    private CCLogger() {
    }

    public static void error(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String method, String msg, Throwable t) {
        Log.e(tag, method + ": " + msg, t);
    }

    public static void warn(Class<?> c, String method, String msg) {
        // The tag is the class's simple name.
        Log.w(c.getSimpleName(), method + ": " + msg);
    }
}
