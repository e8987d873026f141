package com.prinotia.util;

import android.util.Log;

/**
 * Thin layer over android.util.Log. The tag may be a String or any object (an Activity passes
 * this), in which case its class name is used.
 */
public class LogUtil {

    private static String tagOf(Object tag) {
        if (tag == null) return "LogUtil";
        if (tag instanceof String) return (String) tag;
        return tag.getClass().getSimpleName();
    }

    public static void i(Object tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String method, String msg) {
        Log.i(tagOf(tag), method + " " + msg);
    }

    public static void d(Object tag, String method, String msg) {
        Log.d(tagOf(tag), method + " " + msg);
    }

    public static void w(Object tag, String method, String msg) {
        Log.w(tagOf(tag), method + " " + msg);
    }
}
