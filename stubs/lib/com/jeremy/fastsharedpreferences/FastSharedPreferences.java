/*
 * Stand-in for com.jeremy.fastsharedpreferences.FastSharedPreferences (FastSharedPreferences
 * library, not served by any registry here): the members the app calls, backed by the framework's
 * SharedPreferences.
 */
package com.jeremy.fastsharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FastSharedPreferences {
    private static Context appContext;
    private static final Map<String, FastSharedPreferences> INSTANCES = new HashMap<>();

    private final SharedPreferences prefs;

    private FastSharedPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Must run once (Application.onCreate) before any get. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }

    /** One instance per name, kept in the app's private preferences file of that name. */
    public static FastSharedPreferences get(String name) {
        if (appContext == null) {
            throw new IllegalStateException("FastSharedPreferences.init(Context) was not called");
        }
        synchronized (INSTANCES) {
            FastSharedPreferences sp = INSTANCES.get(name);
            if (sp == null) {
                sp = new FastSharedPreferences(appContext.getSharedPreferences(name, Context.MODE_PRIVATE));
                INSTANCES.put(name, sp);
            }
            return sp;
        }
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /** The stored set itself, as the framework hands it out: copy it before changing it. */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    /** Writes are visible at once to the getters and reach the file in the background (apply). */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
