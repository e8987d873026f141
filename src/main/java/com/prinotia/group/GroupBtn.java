/*
 * A compound view that inflates ll_group_btn and works as a selectable button: a text label over a
 * ShapeRelativeLayout background. fillTextData sets the label and the selection together.
 * setIsSelected stores the flag for getIsSelected and restyles the text color and background. All
 * three constructors call init, so the child views exist before any setter is called.
 */
package com.prinotia.group;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draberix.light.R;
import com.hjq.shape.layout.ShapeRelativeLayout;
import com.prinotia.hjlights.YBApplication;
import com.prinotia.util.DeviceUtil;

public class GroupBtn extends RelativeLayout {
    private TextView nameTv;
    private ShapeRelativeLayout bgRl;
    /**
     * Kept apart from View's own selected state, since setSelected is never called.
     */
    private boolean isSelected;

    public GroupBtn(Context context) {
        super(context);
        init();
    }

    public GroupBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated layout as children of this view.
        inflate(getContext(), R.layout.ll_group_btn, this);

        nameTv = this.findViewById(R.id.gb_name_tv);
        bgRl = this.findViewById(R.id.gb_shape_rl);
    }

    public void fillTextData(String text, boolean selected) {
        nameTv.setText(text);
        setIsSelected(selected);
    }

    /**
     * Each builder change is followed by intoBackground, which applies the drawable again. The
     * stroke color and the 1dp stroke width are the same in both branches; only the fill and the
     * text color change. final stops subclasses from overriding this method.
     */
    public final void setIsSelected(boolean is){
        this.isSelected = is;
        if(this.isSelected){ //当前已被选择
            nameTv.setTextColor(Color.WHITE);
            // The fill takes the app theme color, resolved through the application context rather
            // than this view's context.
            bgRl.getShapeDrawableBuilder().setSolidColor(ContextCompat.getColor(
                    YBApplication.getContext(), R.color.color_app_theme))
                    .intoBackground();
            bgRl.getShapeDrawableBuilder().setStrokeColor(Color.parseColor("#E1E1E1"))
                    .intoBackground();
            bgRl.getShapeDrawableBuilder().setStrokeWidth(
                    DeviceUtil.dip2px(YBApplication.getContext(), 1)
            ).intoBackground();
        }else{ //当前未被选择
            nameTv.setTextColor(Color.parseColor("#2F3E58"));
            bgRl.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#F2F2F2"))
                    .intoBackground();
            bgRl.getShapeDrawableBuilder().setStrokeColor(Color.parseColor("#E1E1E1"))
                    .intoBackground();
            bgRl.getShapeDrawableBuilder().setStrokeWidth(
                    DeviceUtil.dip2px(YBApplication.getContext(), 1)
            ).intoBackground();
        }
    }
    public final boolean getIsSelected(){
        return this.isSelected;
    }
}
