package com.valmeza.core.utils;

import android.content.Context;
import android.util.Log;

/**
 * Log wrapper; the tag is the host app's package name once init has run.
 */
public class MyLog {

    private static String tag = "IFAA";

    public static void init(Context context) {
        if (context != null) {
            tag = context.getPackageName();
        }
    }

    public static void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
