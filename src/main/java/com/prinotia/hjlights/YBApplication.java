/*
 * Sets up process-wide state at start: a static application Context, preference stores, crash
 * reporting and the app language, then registers a tracker for activity lifecycle events. The
 * tracker keeps a static reference to the resumed activity and counts started activities to tell
 * when the app comes to the foreground, and at that point it reconnects the socket for a logged-in
 * user. The class also holds the server URLs, the platform name and the timing constants that
 * other code reads.
 */
package com.prinotia.hjlights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.jeremy.fastsharedpreferences.FastSharedPreferences;
import com.prinotia.util.FastSP;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.WebSocketManager;
import com.tencent.bugly.crashreport.CrashReport;

public class YBApplication extends Application {
    private static final String TAG = YBApplication.class.getSimpleName();

    /**
     * Reads the hj.base.url system property and falls back to the built-in address when it is
     * unset.
     */
    public static final String URL_HJ_BASE = System.getProperty("hj.base.url", "https://api.service.example");
    public static final String URL_AGREEMENT = "https://notes.example/user/note/2471900";
    public static final String URL_PRIVACY = "https://notes.example/user/note/2470812";

    private static Context context;
    private static Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // getContext returns null until this line runs.
        context = getApplicationContext();
        FastSharedPreferences.init(context);
        FastSP.initDefaultAppData(context);
        CrashReport.initCrashReport(context);  // 给崩溃日志用到
        LanUtils.appUpdateLanguage(context);

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    private void setCurrentActivity(Activity mCurrentActivity) {
        YBApplication.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Clears the reference only when the given activity is still the current one. When A opens B,
     * A's stop and destroy arrive after B has resumed, and they must not wipe B.
     */
    private void clearReferences(Activity activity) {
        if (activity.equals(getCurrentActivity())) {
            setCurrentActivity(null);
        }
    }

    public class AppLifecycleTracker implements ActivityLifecycleCallbacks {

        /**
         * Counts activities between onStart and onStop; 0 means none is visible.
         */
        private int numStarted = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // Re-apply the app language if the activity's locale differs from the setting
            if (!LanUtils.isSameWithSetting(activity)) {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " fix 语言");
                LanUtils.appUpdateLanguage(YBApplication.getContext());
            }

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The step from 0 to 1 marks a move to the foreground. When switching from A to B, B
            // starts before A stops, so the count goes 1, 2, 1 and never reaches 0 in between.
            if (numStarted == 0) {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 前台");

                if (FastSP.getIsLogin()) {
                    WebSocketManager.getShared().ws_updateUserid();
                    WebSocketManager.getShared().ws_connectServer();
                }
            }
            numStarted++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Dropping back to 0 only logs; this method leaves the socket as it is.
            numStarted--;
            if (numStarted == 0) {
                LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 后台");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            clearReferences(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            clearReferences(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

    }


    /**
     * Sent as the platform value with every code and register request in ULRegisterActivity.
     */
    public static final String PARA_PLATFORM =  "android";
    /**
     * Uses the same property-with-default pattern as the base URL, under hj.socket.url.
     */
    public static final String SOCKET_URL = System.getProperty("hj.socket.url", "ws://203.0.113.10:6604");
    public static final String TCP_IP = "203.0.113.10";
    public static final String TCP_PORT = "6605";

    public static final int DIY_COLOR_INTERVAL = 2000;

    public static final int TIME_TOUCH_INTERVAL = 220;
    public static final int TIME_BLE_SCAN = 3000;
    public static final int TIME_LIST_PULLING = 3100;


}
