package com.prinotia.util;

import android.content.Context;

import com.jeremy.fastsharedpreferences.FastSharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * App-wide persisted values. FastSharedPreferences.init must have run (YBApplication.onCreate does
 * it first), then initDefaultAppData seeds what has no default of its own.
 * Each value is written and read under the one key named here.
 */
public class FastSP {
    private static final String SP_NAME = "yb_app_data";

    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_IS_LOGIN = "key_is_login";
    private static final String KEY_IS_EMAIL = "key_is_email";
    private static final String KEY_USR_INFO = "key_usr_info";
    private static final String KEY_LANGUAGE = "key_language";
    private static final String KEY_DEVICE_LIST = "key_device_list";
    private static final String KEY_MIXER_LIST = "key_mixer_list";
    private static final String KEY_TIMER_STR = "key_timer_str";
    private static final String KEY_GID = "key_gid";

    private static FastSharedPreferences sp() {
        return FastSharedPreferences.get(SP_NAME);
    }

    /**
     * The GID is this installation's id (the "did" of the socket hello); it is made once and kept.
     */
    public static void initDefaultAppData(Context ctx) {
        if (StrUtil.isEmpty(sp().getString(KEY_GID, ""))) {
            sp().edit().putString(KEY_GID, UUID.randomUUID().toString()).apply();
        }
    }

    public static String getGID() {
        return sp().getString(KEY_GID, "");
    }

    public static String getToken() {
        return sp().getString(KEY_TOKEN, "");
    }

    public static void setToken(String token) {
        sp().edit().putString(KEY_TOKEN, StrUtil.safeStr(token)).apply();
    }

    public static boolean getIsLogin() {
        return sp().getBoolean(KEY_IS_LOGIN, false);
    }

    public static void setIsLogin(boolean isLogin) {
        sp().edit().putBoolean(KEY_IS_LOGIN, isLogin).apply();
    }

    /**
     * True when the account signed in with its email, false for a phone number.
     */
    public static boolean getIsEmail() {
        return sp().getBoolean(KEY_IS_EMAIL, false);
    }

    public static void setIsEmail(boolean isEmail) {
        sp().edit().putBoolean(KEY_IS_EMAIL, isEmail).apply();
    }

    /**
     * The user info JSON text from the server, "" while none is stored.
     */
    public static String getUsrInfo() {
        return sp().getString(KEY_USR_INFO, "");
    }

    public static void setUsrInfo(String usrInfo) {
        sp().edit().putString(KEY_USR_INFO, StrUtil.safeStr(usrInfo)).apply();
    }

    /**
     * Sign out: token, login flag, login way and user info go; lamps, timers and settings stay.
     */
    public static void clearUserInfo() {
        sp().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_IS_LOGIN)
                .remove(KEY_IS_EMAIL)
                .remove(KEY_USR_INFO)
                .apply();
    }

    /**
     * 0 system, 1 Chinese, 2 English, 3 Spanish.
     */
    public static int getKeyLanguage() {
        return sp().getInt(KEY_LANGUAGE, 0);
    }

    public static void setKeyLanguage(int lang) {
        sp().edit().putInt(KEY_LANGUAGE, lang).apply();
    }

    /**
     * Stored BLE lamps, one JSON text each. The set is a copy the caller may change and hand back
     * to setDeviceList.
     */
    public static Set<String> getDeviceList() {
        return new HashSet<>(sp().getStringSet(KEY_DEVICE_LIST, new HashSet<String>()));
    }

    public static void setDeviceList(Set<String> deviceList) {
        sp().edit().putStringSet(KEY_DEVICE_LIST, new HashSet<>(deviceList)).apply();
    }

    /**
     * Mixer records "wifiID:v1_v2_v3_v4_v5_v6_v7_v8", one per lamp.
     */
    public static Set<String> getMixerList() {
        return new HashSet<>(sp().getStringSet(KEY_MIXER_LIST, new HashSet<String>()));
    }

    public static void setMixerList(Set<String> mixerList) {
        sp().edit().putStringSet(KEY_MIXER_LIST, new HashSet<>(mixerList)).apply();
    }

    /**
     * JSON object text of the phone-kept BLE timers, "{}" while none is stored.
     */
    public static String getTimerStr() {
        String timerStr = sp().getString(KEY_TIMER_STR, "{}");
        return StrUtil.isEmpty(timerStr) ? "{}" : timerStr;
    }

    public static void setTimerStr(String timerStr) {
        sp().edit().putString(KEY_TIMER_STR, timerStr).apply();
    }
}
