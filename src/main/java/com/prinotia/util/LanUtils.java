/*
 * Chooses and applies the app's display locale from a saved language key, and answers questions
 * about the locale now held by the app's resources. appUpdateLanguage turns FastSP's key into a
 * Locale and hands it to setAppLanguage, which writes it into the given context's resource
 * configuration. getAppLocale reads it back, and isChineseAppLanguage, isSameWithSetting and
 * HJDataManager.getLanguagePara all build on that read.
 */
package com.prinotia.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.prinotia.hjlights.YBApplication;

import java.util.Locale;

public class LanUtils {
    private static final String TAG = LanUtils.class.getSimpleName();

    /**
     * Resolves through the application context, so the string follows that context's configured
     * locale.
     */
    public static String ybWord(int resId) {
        Context c = YBApplication.getContext();
        String ret = c.getResources().getString(resId);
        return ret;
    }

    public static void appUpdateLanguage(Context cx) {
        Locale tobeLocal = getSystemLanguage();


        // Keys outside 0 to 3 match no case, so like 0 they keep the system locale.
        switch (FastSP.getKeyLanguage()) {
            case 0:  //系统
                break;
            case 1:  //中文
                tobeLocal = new Locale("zh", "CN");
                break;
            case 2:  //英文
                tobeLocal = new Locale("en", "US");
                break;
            case 3:  //西语
                tobeLocal = new Locale("es", "ES");
                break;
        }
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " country:" + tobeLocal.getCountry() + " language:" + tobeLocal.getLanguage());
        setAppLanguage(cx, tobeLocal);
    }

    private static void setAppLanguage(Context context, Locale locale) {
        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "");
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // On API 24 and above the locale list is set as well as the primary locale. Every branch
        // then calls updateConfiguration to push the changed configuration into the passed
        // context's resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            config.setLocales(new LocaleList(locale));
            context.createConfigurationContext(config);
            resources.updateConfiguration(config, dm);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            resources.updateConfiguration(config, dm);
        } else {
            config.locale = locale;
            resources.updateConfiguration(config, dm);
        }
    }

    public static  boolean isChineseAppLanguage (Context mAct){

        Locale tmpLanguage = getAppLocale(mAct);
        if (tmpLanguage.getLanguage().equals("zh")){
            return true;
        }
        return false;
    }

    /**
     * Compares language only, not country: key 2 with an app locale of en_GB returns true. Key 0
     * always returns true, and a key outside 0 to 3 always returns false.
     */
    public static boolean isSameWithSetting(Context mAct) {
        boolean ret = false;
        Locale appLanguage = getAppLocale(mAct);
        String appLangString = appLanguage.getLanguage();
        int keyLanguage = FastSP.getKeyLanguage();

        boolean yesSystem = keyLanguage == 0;
        boolean yesZhcn = keyLanguage == 1 && appLangString.equals("zh");
        boolean yesEnus = keyLanguage == 2 && appLangString.equals("en");
        boolean yesEsES = keyLanguage == 3 && appLangString.equals("es");
        ret = yesZhcn || yesEnus || yesEsES || yesSystem;
        return ret;
    }

    public static Locale getAppLocale(Context mAct) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, the first entry of the locale list is the primary locale.
            return mAct.getResources().getConfiguration().getLocales().get(0);
        } else {
            return mAct.getResources().getConfiguration().locale;
        }
    }

    public static Locale getSystemLanguage () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }

    }

}
