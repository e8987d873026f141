/*
 * A settings-style row showing a key label, a value label and an optional arrow, built from its
 * own inflated layout. fillInitData sets all three at once; fillValueData later changes only the
 * value, and getValueText reads it back.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;
import com.prinotia.util.StrUtil;

public class LL_ABKeyRow extends RelativeLayout {
    private TextView keyTv;
    private TextView valueTv;
    private ImageView arrowIcon;

    public LL_ABKeyRow(Context context) {
        super(context);
        init();
    }

    public LL_ABKeyRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LL_ABKeyRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.ll_ab_keyrow, this);
        keyTv = (TextView) findViewById(R.id.row_key_tv);
        valueTv = (TextView) findViewById(R.id.row_value_tv);
        arrowIcon = (ImageView) findViewById(R.id.row_arrow_iv);
    }

    public void fillInitData(String key, String value, boolean showArrow) {
        this.keyTv.setText(key);
        this.valueTv.setText(value);
        // GONE rather than INVISIBLE, so a hidden arrow takes no space in the row.
        this.arrowIcon.setVisibility(showArrow ? VISIBLE : GONE);
    }

    public void fillValueData(String value) {
        this.valueTv.setText(value);
    }

    /**
     * Returns the value label's current text passed through StrUtil.safeStr.
     */
    public String getValueText() {
        return StrUtil.safeStr(this.valueTv.getText().toString());
    }
}
