/*
 * Looks up the installed package's PackageInfo on each call and hands back its version name or
 * code, falling back to "" or 0 when the lookup fails.
 */
package com.prinotia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the installed package, as the manifest declares it.
 */
public class CtxUtil {

    private static PackageInfo packageInfo(Context ctx) {
        try {
            // Flags 0 asks for the base info only, which already carries both version fields.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        return info == null ? "" : StrUtil.safeStr(info.versionName);
    }

    public static int getVersionCode(Context ctx) {
        PackageInfo info = packageInfo(ctx);
        return info == null ? 0 : info.versionCode;
    }
}
