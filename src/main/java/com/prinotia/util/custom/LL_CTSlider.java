/*
 * Horizontal slider view whose tint bar width follows a fraction from 0 to 1 of an estimated track
 * width, with text labels on the left and right. Touches anywhere on the view reach dragListener.
 * A press counts only if it lands within the handle's horizontal bounds. Each move turns the touch
 * x into a fraction and redraws through setInitPosition. Any other action ends the drag. Callers
 * get the start/stop state, the live fraction and the final fraction through the public dragStatus
 * field, which may be left null. The track width is computed once and cached in selfWidth.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.DeviceUtil;
import com.prinotia.util.LogUtil;

public class LL_CTSlider extends RelativeLayout {
    private static final String TAG = LL_CTSlider.class.getSimpleName();

    // 当滑动状态发生变化时回调
    public DragStatus dragStatus;

    // 最后的定位位置
    private float lastPosition;

    private TextView leftTv;
    private TextView rightTv;
    private RelativeLayout tintRl;
    private RelativeLayout handleRl;

    /**
     * Track width in pixels. Zero means not yet computed, so the first oth_getSelfWidth call fills
     * it.
     */
    private float selfWidth;

    public LL_CTSlider(Context context) {
        super(context);
        init();
    }

    public LL_CTSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LL_CTSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.ll_ct_slider, this);

        leftTv = findViewById(R.id.slider_left_tv);
        rightTv = findViewById(R.id.slider_right_tv);
        tintRl = findViewById(R.id.slider_tint_rl);
        handleRl = findViewById(R.id.slider_handle_rl);

        // The listener sits on the whole slider rather than the handle, so dragListener must
        // filter presses by the handle's bounds itself.
        this.setOnTouchListener(dragListener);
    }

    /**
     * 填充数据
     * @param left 左侧文字
     * @param right 右侧文字
     */
    public void fillInitData(String left, String right) {
        leftTv.setText(left);
        rightTv.setText(right);
    }

    /**
     * 设置滑动到指定百分比
     * @param rate 比例，最大为1
     */
    public void setInitPosition(float rate) {
        int minPx = DeviceUtil.dip2px(YBApplication.getContext(), 30);
        // Only the upper bound is clamped. A negative rate passes through and is then lifted by
        // the 30dp minimum below.
        rate = rate > 1.0f ? 1.0f : rate;
        float mWidth = oth_getSelfWidth();
        // Example: with a 984 px track, a rate of 0.5 gives 492 px. A rate of 0.01 gives about 10
        // px, which the minimum raises to 30dp (90 px at density 3).
        float curWidth = rate * mWidth;

        ViewGroup.LayoutParams mLpt = tintRl.getLayoutParams();
        // 保证最小长度
        int resultWidth = Math.max((int) curWidth, minPx);
        mLpt.width = resultWidth;
        tintRl.setLayoutParams(mLpt);

        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "设置比例" + rate + " px " + curWidth);
        // Stores the rate, not the drawn width, so a tiny rate is remembered as is even though the
        // bar is shown at the 30dp minimum.
        lastPosition = rate;
    }

    private float oth_getSelfWidth() {
        // Uses the screen width rather than the view's measured width, so the result is right only
        // while the slider spans the screen minus 32dp. Example: 1080 px at density 3 is 360dp,
        // minus 32 gives 328dp, which dip2px turns back into pixels.
        if (selfWidth <= 0) {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            float dpWidth  = dm.widthPixels / dm.density;

            // 屏幕宽度减去左右边距
            selfWidth = DeviceUtil.dip2px(YBApplication.getContext(), dpWidth -  32);
        }

        return selfWidth;
    }

    /**
     * 监听滑动位置的变化
     */
    OnTouchListener dragListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    float left = handleRl.getLeft();
                    float right = handleRl.getRight();
                    float touchX = event.getX();
                    boolean notTouch = touchX < left || touchX > right;
                    if (notTouch) {
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "没有摸到滑块【" + left + " " + right + "]" + touchX);
                        // Returning false on ACTION_DOWN means this view receives no further
                        // events from the gesture, so no move or end callbacks fire.
                        return false;
                    }
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + "开始滑块");

                    // 在做slider拖动
                    if (dragStatus != null)
                        dragStatus.statusChanged(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 移动X位置：" + event.getX());
                    // 计算位置
                    float dragWidth = event.getX() + DeviceUtil.dip2px(YBApplication.getContext(), 16);
                    float selfWidth = oth_getSelfWidth();
                    float movePosition = dragWidth / selfWidth;
                    setInitPosition(movePosition);

                    if (dragStatus != null) {
                        // movePosition is not clamped here, so listeners can receive values above
                        // 1 while the bar and lastPosition stop at 1.
                        dragStatus.didMoveValue(movePosition);
                    }
                    break;
                // Every action other than DOWN and MOVE, including UP and CANCEL, ends the drag.
                // statusChanged(false) fires before didEndValue.
                default:
                    LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName() + " 结束X位置：" + event.getX());
                    // 结束
                    if (dragStatus != null) {
                        dragStatus.statusChanged(false);
                    }

                    if (dragStatus != null)
                        dragStatus.didEndValue(lastPosition);
                    break;
            }
            // Consuming the event keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    /**
     * Callbacks for a drag. Each is skipped when dragStatus is null.
     */
    public interface DragStatus {
        // 状态发生改变时  dragEnable = true 开始拖

        void statusChanged(boolean dragEnable);

        // 滑动中改变回调
        void didMoveValue(float value);

        // 滑动结束
        void didEndValue(float value);
    }
}
