/*
 * Each method checks BuildConfig.DEBUG on every call, so release builds log nothing, though the
 * caller still builds the message string either way.
 */
package com.taltavel.tenmonthbaby;

import android.util.Log;

/**
 * Debug logging: passes each call to android.util.Log while BuildConfig.DEBUG is true.
 */
public class XLog {

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, msg);
        }
    }
}
