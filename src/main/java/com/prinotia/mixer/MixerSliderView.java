/*
 * A slider row showing a channel label, a 0–255 value and a tint bar whose width follows the
 * value. A touch on dragRl is taken up only when it lands on the handle. Moves then resize the
 * tint and update the value text, while a Timer posts onDragValue to the main thread at a fixed
 * interval. When the gesture ends, didEndValue is called once. The value text is written into the
 * model passed to fillInitData before each callback, so the caller's model holds the last value
 * reported.
 */
package com.prinotia.mixer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.DeviceUtil;
import com.prinotia.util.LogUtil;
import com.prinotia.util.StrUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MixerSliderView extends RelativeLayout {
    private static final String TAG = MixerSliderView.class.getSimpleName();

	private RelativeLayout dragRl;
	private TextView leftTv,rightTv;
	private ShapeRelativeLayout tintRl;
	private ImageView handleRl;
	private float lastPosition;
	/**
	 * Track width in pixels, computed by oth_getSelfWidth on first use and then cached.
	 */
	private float selfWidth;
	private Timer touchTimer;
    /**
     * When this is null, no values are reported and the model is not updated.
     */
    public MixerSliderCallBack callBack;
    private MixerSliderModel mModel;

    /**
     * Set on a handle touch and cleared when the gesture ends; the timer thread reads it to stop
     * itself.
     */
    private boolean inDraging;

	public MixerSliderView(Context context) {
		super(context);
		init();
	}

	public MixerSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MixerSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.ll_mixer_slider, this);
        dragRl = findViewById(R.id.mixer_row_rl);
        leftTv = findViewById(R.id.mixer_left_tv);
        rightTv = findViewById(R.id.mixer_right_tv);
        tintRl = findViewById(R.id.mixer_tint_rl);
        handleRl = findViewById(R.id.mixer_handle_rl);
        dragRl.setOnTouchListener(dragListener);
    }

	/**
	 * Touch handling writes into the model given here, so this has to run before the row is
	 * dragged. The value maps onto the track: for example, "128" gives 128 / 255 ≈ 0.502 of the
	 * width.
	 */
	public void fillInitData(MixerSliderModel m){
	    mModel = m;
        leftTv.setText(StrUtil.safeStr(m.keyText));
        rightTv.setText(StrUtil.safeStr(m.valueText));
        tintRl.getShapeDrawableBuilder().setSolidColor(m.bgColor).intoBackground();
        setInitPosition(StrUtil.safeInt(m.valueText) / 255.0F);
    }
	
	View.OnTouchListener dragListener = new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
                float handleL = handleRl.getLeft();
				float handleR = handleRl.getRight();
				
				// A touch outside the handle returns false, so the touch is not consumed here and
				// no drag starts.
				boolean isOutSide = event.getX() < handleL || event.getX() > handleR;
				if (isOutSide) {
					LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName()
							+"没有摸到滑块【" + handleL + " " + handleR+"]"+event.getX());
					return false;
				}else {
					LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName()
                            +"开始滑块");
					inDraging = true;

					startTimer();
				}

				break;
				
			case MotionEvent.ACTION_MOVE:
                // Adds 16dp to the touch x before dividing by the track width. On a 600px track,
                // if x plus 16dp comes to 300px, the position is 0.5 and the text becomes 127.
                float tmpPos = (event.getX()+DeviceUtil.dip2px(YBApplication.getContext(), 16))/oth_getSelfWidth();
                setInitPosition(tmpPos);

                // setInitPosition only caps the position at 1, so it is clamped to 0–1 here before
                // being turned into the 0–255 text.
                tmpPos = Math.min(Math.max(tmpPos, 0) , 1);

				rightTv.setText(""+(int) (tmpPos*255));
				
				break;
			// Every other action, including UP and CANCEL, ends the drag: the final text goes to
			// the model and to didEndValue, and then the timer stops.
			default:
				LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName()
						+" 结束X位置："+event.getX());
					if (callBack != null) {
                        mModel.valueText = rightTv.getText().toString();
						callBack.didEndValue(leftTv.getText().toString(), rightTv.getText().toString());
					}
                inDraging = false;
                closeTimer();
				break;
			}
			return true;
		}
	};
	
	public void setInitPosition(float position) {
        int minTintWidth = DeviceUtil.dip2px(YBApplication.getContext(), 30);
        float tmpPos = Math.min(1,position);
		lastPosition = tmpPos;

		float changedTintWidth = oth_getSelfWidth()* tmpPos;

        ViewGroup.LayoutParams tmpLp = tintRl.getLayoutParams();
        // The tint is never narrower than 30dp, so a value of 0 still shows a short bar.
        tmpLp.width = Math.max((int)changedTintWidth,minTintWidth);
        tintRl.setLayoutParams(tmpLp);
	}
	
	private float oth_getSelfWidth() {
		if (selfWidth <= 0) {
		    DisplayMetrics dm = this.getResources().getDisplayMetrics();
            //得到宽度的值
            float widthDips = dm.widthPixels / dm.density;

			// Screen width in dp minus 16 + 16 + 100 dp, then converted to pixels; a 360dp-wide
			// screen gives a 228dp track.
			selfWidth = DeviceUtil.dip2px(YBApplication.getContext(), widthDips - 16 - 16 - 100);
		}

		return selfWidth;
	}
	
	//定时器相关
	private void startTimer() {
		
		// Cancels any earlier timer first, so only one timer keeps posting for this view.
		if (touchTimer != null) {
			touchTimer.cancel();
		}
		
		touchTimer = new Timer();
		// Runs on the Timer's own thread, first at once and then every
		// YBApplication.TIME_TOUCH_INTERVAL milliseconds, and stops itself once inDraging is
		// false.
		touchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (! inDraging) {
					closeTimer();
				}else {
					if (callBack != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The text and the model are only touched on the main thread.
                                mModel.valueText = rightTv.getText().toString();
                                callBack.onDragValue(leftTv.getText().toString(), rightTv.getText().toString());
                            }
                        });
					}
				}
			}
		}, 0, YBApplication.TIME_TOUCH_INTERVAL);
	}

    private void closeTimer() {

        if (touchTimer != null) {
            touchTimer.cancel();
        }
    }

    public interface MixerSliderCallBack{
	    void onDragValue(String leftKey,String rightValue);
	    void didEndValue(String leftKey,String rightValue);
    }
}
