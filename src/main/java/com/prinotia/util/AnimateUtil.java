/*
 * Gives a view a short pop effect by animating its X and Y scale together from 0.9 back to 1.0,
 * using the default animator settings.
 */
package com.prinotia.util;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimateUtil {
    public static void use_smallScaleAnimation(View v){
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(v, View.SCALE_X, 0.9f,1.0f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(v, View.SCALE_Y, 0.9f,1.0f);

        objectAnimatorX.start();
        objectAnimatorY.start();
    }
}
