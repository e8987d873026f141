/*
 * Keeps typed key-value settings in one SharedPreferences file, "user_setting", opened through the
 * application context in multi-process mode. When the context or key is null, getters hand back
 * the caller's default and setters log a warning and skip the write. Every write and the clear go
 * through commit, so they finish synchronously on the calling thread. Each call looks the
 * preferences up again rather than holding them.
 */
package com.prinotia.nouse;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinotia.util.LogUtil;

public class PrefUtil {

    private static final String PREF_NAME = "user_setting";
    private static final String TAG = PrefUtil.class.getSimpleName();

    public static SharedPreferences getPref(Context context) {
        // Every getter and setter opens the file through here, but clear repeats this lookup
        // inline, so a change of name or mode must be made in both places.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        return sp;
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
        // Removes every key in the file, including ones written through the setters below.
        sp.edit().clear().commit();
    }

    public static boolean getBoolean(Context c, String key, boolean defaultValue) {
        // A null context or key returns the default without touching storage; a key stored under a
        // different type makes the SharedPreferences getter throw ClassCastException.
        if (c == null || key == null) return defaultValue;
        return getPref(c).getBoolean(key, defaultValue);
    }

    public static int getInt(Context c, String key, int defaultValue) {
        if (c == null || key == null) return defaultValue;
        return getPref(c).getInt(key, defaultValue);
    }

    public static long getLong(Context c, String key, long defaultValue) {
        if (c == null || key == null) return defaultValue;
        return getPref(c).getLong(key, defaultValue);
    }

    public static float getFloat(Context c, String key, float defaultValue) {
        if (c == null || key == null) return defaultValue;
        return getPref(c).getFloat(key, defaultValue);
    }

    public static String getString(Context c, String key, String defaultValue) {
        if (c == null || key == null) return defaultValue;
        return getPref(c).getString(key, defaultValue);
    }

    public static void putBoolean(Context c, String key, boolean value) {
        // Null arguments are logged and dropped, and the caller gets no signal that nothing was
        // stored.
        if (c == null || key == null) {
            LogUtil.w(TAG, "putBoolean", "invalid argument");
            return;
        }

        getPref(c).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context c, String key, int value) {
        if (c == null || key == null) {
            LogUtil.w(TAG, "putInt", "invalid argument");
            return;
        }
        getPref(c).edit().putInt(key, value).commit();
    }

    public static void putLong(Context c, String key, long value) {
        if (c == null || key == null) {
            LogUtil.w(TAG, "putLong", "invalid argument");
            return;
        }
        getPref(c).edit().putLong(key, value).commit();
    }

    public static void putFloat(Context c, String key, float value) {
        if (c == null || key == null) {
            LogUtil.w(TAG, "putFloat", "invalid argument");
            return;
        }
        getPref(c).edit().putFloat(key, value).commit();
    }

    public static void putString(Context c, String key, String value) {
        if (c == null || key == null) {
            LogUtil.w(TAG, "putString", "invalid argument");
            return;
        }
        getPref(c).edit().putString(key, value).commit();
    }
}
