/*
 * Reports whether the calling thread runs the Android main looper.
 */
package com.prinotia.nouse;

import android.os.Looper;

public class Util {

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
