/*
 * Handles press-back-twice-to-leave: a first press shows a toast, and a second press within one
 * second runs the listener and sends the user to the home screen.
 */
package com.prinotia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draberix.light.R;

import java.util.Calendar;

public class QuitAppUtil {
    static private Long pressBackTime = 0L;
    static private int quitCount = 0;

    public interface QuitAppListener {
        void quitApp(Context cx);
    }

    //一秒之内连续按返回，退出app
    public static void quitApp(final Activity mActivity, QuitAppListener listener) {
        // Trace: a press at t=0 resets the count, shows the toast and leaves the count at 1. A
        // press at t=700 keeps the count at 1 and quits. Any gap over 1000 ms starts again from 0.
        if (Calendar.getInstance().getTimeInMillis() - pressBackTime > 1000) {
            quitCount = 0;
        }
        pressBackTime = Calendar.getInstance().getTimeInMillis();
        if (quitCount == 1) {
            QuitAppUtil.justQuit(mActivity, listener);
        } else {
            String title = mActivity.getResources().getString(R.string.pressed_back_quit);
            if(!mActivity.isFinishing()) {
                ToastUtil.showToast(mActivity,title);
            }

        }
        quitCount++;
    }

    public static void justQuit(final Activity mActivity, QuitAppListener listener) {
        //  进行app的退出操作
        if(listener!=null){
            listener.quitApp(mActivity);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        mActivity.startActivity(intent);
    }
}
