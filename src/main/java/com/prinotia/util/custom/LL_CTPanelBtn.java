/*
 * A panel button with a name, an icon and a selection dot, built from its own inflated layout.
 * fillInitData sets the label and icon and decides whether the dot reflects selection;
 * setIsSelected always records the state but only shows or hides the dot when that option is on.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;

public class LL_CTPanelBtn extends RelativeLayout {
    private TextView nameTv;
    private ImageView iconIv;
    private RelativeLayout dotRl;
    private boolean haveSelectedStatus;
    private boolean isSelected;

    public LL_CTPanelBtn(Context context) {
        super(context);
        init();
    }

    public LL_CTPanelBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LL_CTPanelBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.ll_ct_panel_btn, this);
        nameTv = (TextView) findViewById(R.id.panel_name_iv);
        dotRl = (RelativeLayout) findViewById(R.id.panel_dot_rl);
        iconIv = (ImageView) findViewById(R.id.panel_icon_iv);
    }

    public void fillInitData(String name, int imageId, boolean haveSelectedStatus) {
        this.nameTv.setText(name);
        this.iconIv.setImageResource(imageId);
        this.haveSelectedStatus = haveSelectedStatus;
    }

    /**
     * INVISIBLE keeps the dot's space, so the layout does not shift when selection changes. Called
     * before fillInitData, this records the state but leaves the dot as the layout set it.
     */
    public final void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        if (this.haveSelectedStatus) {
            this.dotRl.setVisibility((isSelected) ? VISIBLE : INVISIBLE);
        }
    }

    public final boolean  getIsSelected() {
        return this.isSelected;
    }


}
