package com.prinotia.util;

import android.content.Context;

public class DeviceUtil {
    /**
     * dp to px for the screen density of ctx, rounded to the nearest pixel, e.g. 16 dp at density
     * 2.0 gives 32.
     */
    public static int dip2px(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
