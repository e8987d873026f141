/*
 * A circular color picker: a drag that starts on the handle moves it over a color-wheel picture,
 * reads the pixel under it and shows its red, green and blue values. Touch positions become
 * fractions of the view's estimated size, and that one point drives both the handle position and
 * the bitmap lookup. lastPoint and lastColor hold the latest pick and are shared by the touch
 * listener, the timer, onLayout and the callbacks. A listener gets start and end notices, one
 * event per accepted move and repeated events from a timer while the drag lasts.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.DeviceUtil;
import com.prinotia.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LL_CTColorView extends RelativeLayout {
    private TextView valueRTv;
    private TextView valueGTv;
    private TextView valueBTv;
    private RelativeLayout touchRl;
    private YBPoint lastPoint;
    private ImageView handleIv;
    private ImageView colorPanIv;
    /**
     * Last picked pixel; 0 means nothing picked yet, which getLastColor maps to opaque black.
     */
    private int lastColor;
    public ColorDragStatus colorDragStatus;
    private Timer touchTimer;
    /**
     * Set by the touch listener on the main thread and read by the timer thread to stop itself.
     */
    private boolean inDraging;
    private static final String TAG = LL_CTColorView.class.getSimpleName();
    /**
     * Cached sizes computed on first use from the display, not measured from the view.
     */
    private float selfWidth;
    private float selfHeight;

    public LL_CTColorView(Context context) {
        super(context);
        init();
    }

    public LL_CTColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LL_CTColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.ll_ct_colorview, this);
        valueRTv = (TextView) findViewById(R.id.color_value_r);
        valueGTv = (TextView) findViewById(R.id.color_value_g);
        valueBTv = (TextView) findViewById(R.id.color_value_b);
        touchRl = (RelativeLayout) findViewById(R.id.touch_rl);
        colorPanIv = (ImageView) findViewById(R.id.panel_color_iv);
        handleIv = (ImageView) findViewById(R.id.panel_center_iv);

        touchRl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // 判断是否在滑块中
                        int handleLeft = handleIv.getLeft();
                        int handleRight = handleIv.getRight();
                        int handleTop = handleIv.getTop();
                        int handleBottom = handleIv.getBottom();
                        float x = event.getX();
                        float y = event.getY();

                        Rect rect = new Rect(handleLeft, handleTop, handleRight, handleBottom);
                        // Returning false on DOWN means the rest of this gesture is not delivered
                        // to this listener, so a touch that starts off the handle never moves it.
                        if (!rect.contains((int)x, (int)y)) {
                            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName()+"没有摸到滑块【"+rect.toString()+"]"+x+", "+y);
                            return false;
                        }
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName()+"开始滑块");
                        if (colorDragStatus != null) {
                            colorDragStatus.statusChanged(true);
                        }

                        inDraging = true;
                        startTimer();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                        // Positions become fractions of the estimated size, so (0.5, 0.5) is the
                        // wheel's center. Moves outside the circle are dropped and the handle
                        // stays at its last accepted point.
                        float dotX = event.getX()/ oth_getSelfWidth();
                        float dotY = event.getY()/ oth_getSelfHeight();
                        YBPoint dot = new YBPoint(dotX, dotY);
                        if (checkIsInCircle(dot)) {
                            setInitPosition(dot);
                            setPositionColor(dot);
                            if (colorDragStatus != null) {
                                colorDragStatus.didMoveValue(dot, lastColor);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    // Up, cancel and any other action all end the drag: the listener gets
                    // statusChanged(false), then didEndValue with the last accepted point, which
                    // is null if no position has been set yet, and the timer stops.
                    default:
                        LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName()+" 结束时dot位置："+event.getX()+", "+event.getY());
                        if (colorDragStatus != null) {
                            colorDragStatus.statusChanged(false);
                        }
                        if (colorDragStatus != null) {
                            colorDragStatus.didEndValue(lastPoint, lastColor);
                        }
                        inDraging = false;
                        closeTimer();
                        break;
                }
                return true;
            }
        });
    }

    public void fillNumData(String r, String g, String b) {
        this.valueRTv.setText(r);
        this.valueGTv.setText(g);
        this.valueBTv.setText(b);
    }

    /**
     * Estimated from the screen width: it is converted to dp, 56 dp of side margins are removed
     * and the rest goes through dip2px; for example 1080 px at density 3 is 360 dp, leaving 304
     * dp. Cached once positive.
     */
    private float oth_getSelfWidth() {
        if (selfWidth <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 屏幕密度
            float density = dm.density;
            float screenWidth = dm.widthPixels/density;
            // 减去两侧留白
            selfWidth = DeviceUtil.dip2px(YBApplication.getContext(), screenWidth - 32 - 24);
        }
        return selfWidth;
    }

    private float oth_getSelfHeight() {
        if (selfHeight <= 0) {
            // A fixed 320 dp, converted once and cached.
            selfHeight = DeviceUtil.dip2px(YBApplication.getContext(), 320);
        }
        return selfHeight;
    }

    /**
     * Inside means within 0.47 of the center (0.5, 0.5) in fractional units: (0.9, 0.5) is 0.4
     * away and passes, while (0.98, 0.5) is 0.48 away and fails.
     */
    private boolean checkIsInCircle(YBPoint dot) {
        float r = 0.5f;
        float absX = dot.getX()-r;
        float absY = dot.getY()-r;
        double distance = Math.hypot(absX, absY);

        double rr = 0.47;
        if (distance > rr) {
            return false;
        }
        return true;
    }

    /*
        初始化中心点  0.0～1.0
     */
    public void setInitPosition(YBPoint dot) {
        if (!checkIsInCircle(dot)) return;
        // The handle is a square twice this size, placed so its center sits on the point.
        int handleRadius = DeviceUtil.dip2px(YBApplication.getContext(), 14.5f);

        int left = (int)(oth_getSelfWidth()*dot.getX() - handleRadius);
        int top = (int)(oth_getSelfHeight()*dot.getY()  - handleRadius);

        // Bounds are set directly, without requesting layout; onLayout sets them again after each
        // layout pass, which would put the handle back at its layout position.
        handleIv.setLeft(left);
        handleIv.setTop(top);
        handleIv.setRight(left + handleRadius*2);
        handleIv.setBottom(top + handleRadius*2);

        lastPoint = dot;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Puts the handle back at the last picked point after every layout pass.
        if (lastPoint != null) setInitPosition(lastPoint);
    }

    /*
        设置中心点颜色
     */
    public int setPositionColor(YBPoint dot) {
        // A point outside the circle returns opaque black and leaves lastColor and the labels
        // unchanged.
        if (!checkIsInCircle(dot)) return 0xff000000;

        // The normalized point is scaled to the bitmap's own size, which can differ from the
        // view's (a density-scaled or scaled picture).
        Bitmap bitmap = ((BitmapDrawable) colorPanIv.getDrawable()).getBitmap();
        // 获取点的位置
        int x = (int)(bitmap.getWidth()*dot.getX());
        int y = (int)(bitmap.getHeight()*dot.getY());
        int pixel;
        // For example a 600 x 600 bitmap and point (0.25, 0.75) read pixel (150, 450). If the
        // lookup throws, a fixed fallback color is used and still becomes lastColor and the shown
        // values.
        try {
            pixel = bitmap.getPixel(x, y);
        } catch (Exception e) {
            e.printStackTrace();
            pixel = 0xffEE4143;
            LogUtil.i(TAG, new Throwable().getStackTrace()[0].getMethodName()+ " pixel:"+pixel);
        }
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);

        lastColor = pixel;
        fillNumData(""+r, ""+g, ""+b);
        return pixel;
    }

    // 获取最后一次颜色
    public int getLastColor() {
        // A stored 0 counts as unset, so a fully transparent black pixel also reads back as opaque
        // black.
        int colorNum = 0xff000000;
        if (lastColor != 0) {
            colorNum = lastColor;
        }
        return colorNum;
    }

    /**
     * Runs the first tick at once and then every TIME_TOUCH_INTERVAL ms on the timer's own thread;
     * an earlier timer is cancelled first so only one runs.
     */
    private void startTimer () {
        if (touchTimer != null) {
            touchTimer.cancel();
        }
        touchTimer = new Timer();
        touchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops itself once the drag flag is cleared, even if closeTimer was never
                // reached.
                if (!inDraging) {
                    closeTimer();
                    return;
                }

                if (colorDragStatus != null) {
                    // The listener runs on the main thread, with whatever point and color are
                    // current when the posted task runs.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            colorDragStatus.onDragValue(lastPoint, lastColor);
                        }
                    });
                }
            }
        }, 0, YBApplication.TIME_TOUCH_INTERVAL);
    }

    private void closeTimer () {
        if (touchTimer != null) {
            touchTimer.cancel();
        }
    }

    /**
     * Callback order for one drag: statusChanged(true), then didMoveValue per accepted move and
     * onDragValue per timer tick, then statusChanged(false) and didEndValue.
     */
    public interface ColorDragStatus {
        // 变化时
        void didMoveValue(YBPoint dot, int colorNum);
        // 持续变化时
        void onDragValue(YBPoint dot, int colorNum);
        // 结束时
        void didEndValue(YBPoint dot, int colorNum);
        // 拖动状态
        void statusChanged(boolean inDraging);
    }
}
