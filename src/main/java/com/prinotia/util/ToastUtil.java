package com.prinotia.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Short toast. Takes a CharSequence, so hints read from edit texts can be passed as they are.
     * Callers run on the main thread.
     */
    public static void showToast(Context ctx, CharSequence msg) {
        if (ctx == null) return;
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
