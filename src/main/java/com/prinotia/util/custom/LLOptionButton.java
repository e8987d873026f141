/*
 * An answer-option button that inflates its own layout holding a title and a mark icon, exposes
 * the title for callers to fill, and switches between a default, a wrong and a right look. Each
 * state method sets icon, background and text color together, so calling any one fully replaces
 * the previous look.
 */
package com.prinotia.util.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberix.light.R;

public class LLOptionButton extends RelativeLayout {
    private TextView optionTextView;
    private ImageView markIcon;

    public LLOptionButton(Context context) {
        super(context);
        init();
    }

    public LLOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LLOptionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here; the layout is attached to this view, so the two lookups search
     * the inflated children.
     */
    private void init() {
        inflate(getContext(), R.layout.ll_option_button, this);
        this.optionTextView = (TextView) findViewById(R.id.option_title);
        this.markIcon = (ImageView) findViewById(R.id.option_mark);
    }

    public TextView getTextView() {
        return this.optionTextView;
    }

    public void stateDefault() {
        // Resource id 0 clears the mark icon, so the default look shows no mark.
        this.markIcon.setImageResource(0);
        setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_default_bg));
        this.optionTextView.setTextColor(Color.parseColor("#00e2ff"));
    }

    public void stateWrong() {
        this.markIcon.setImageResource(R.drawable.answer_icon_error);
        setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_wrong_bg));
        this.optionTextView.setTextColor(Color.parseColor("#fefefe"));
    }

    public void stateRight() {
        this.markIcon.setImageResource(R.drawable.answer_icon_true);
        setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_right_bg));
        this.optionTextView.setTextColor(Color.parseColor("#ffffff"));
    }
}
