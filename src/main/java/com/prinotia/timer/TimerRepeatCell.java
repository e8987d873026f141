/*
 * A row view for one weekday with a label and a check icon. Tapping the row flips its selection,
 * and the icon always matches the isSelected field because every change goes through setIsSelect.
 */
package com.prinotia.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;

public class TimerRepeatCell extends RelativeLayout {

    private boolean isSelected;
    private TextView keyTv;
    private ImageView checkIcon;

    public TimerRepeatCell(Context context) {
        super(context);
        init();
    }

    public TimerRepeatCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimerRepeatCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors end here, so the inflated children and the click listener exist
     * however the view is created, including from XML.
     */
    private void init(){
        inflate(getContext(), R.layout.ll_timer_repeat_cell, this);
        keyTv = (TextView) findViewById(R.id.tc_key_tv);
        checkIcon = (ImageView) findViewById(R.id.tc_check_iv);

        setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                isSelected = !isSelected;
                setIsSelect(isSelected);
            }
        });
    }

    /**
     * Sets the label and the starting check state; a later tap toggles from this state.
     */
    public void fillInitData(String key, boolean isSelected){
        keyTv.setText(key);
        setIsSelect(isSelected);
    }

    public void setIsSelect(boolean isSelect){
        this.isSelected = isSelect;
        checkIcon.setImageResource(isSelected ? R.drawable.agreement_check_yes : R.drawable.agreement_check_no_);
    }

    public boolean getIsSelect(){
        return isSelected;
    }
}
