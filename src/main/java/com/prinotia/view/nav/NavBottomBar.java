/*
 * Four-tab bottom bar. After layout inflation, onFinishInflate finds the four tab views, makes
 * this the click handler for each, and sets each tab's icon and label. A click, whether real or
 * triggered by performClickNav, first highlights that tab and resets the others. Only if a
 * listener is set does it then record the current NavType and call the listener method for that
 * tab. The second, third and fourth tabs share one icon selector and one label.
 */
package com.prinotia.view.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draberix.light.R;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;

public class NavBottomBar extends LinearLayout implements View.OnClickListener {
    private static final String tag = NavBottomBar.class.getSimpleName();

    public NavBottomBar(Context context) {
        super(context);
    }

    public NavBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * All four views are null until onFinishInflate runs. performClickNav checks for null, while
     * updateBtnText and toggleSelected do not.
     */
    private View mFirstView;
    private View mSecondView;

    private View mThirdView;
    private View mFourthView;

    private OnItemClickListener mListener;
    /**
     * Starts as First even though no tab is shown as selected until the first click.
     */
    private NavType mCurrentType = NavType.First;

    /**
     * Resets the labels through LanUtils.ybWord, so it can refresh text after a language change.
     * It must run after inflation.
     */
    public void updateBtnText() {
        ((TextView) mFirstView.findViewById(R.id.tab_name)).setText(LanUtils.ybWord(R.string.R1218_HOME));
        ((TextView) mSecondView.findViewById(R.id.tab_name)).setText(LanUtils.ybWord(R.string.R1218_GROUP));
        ((TextView) mThirdView.findViewById(R.id.tab_name)).setText(LanUtils.ybWord(R.string.R1218_GROUP));
        ((TextView) mFourthView.findViewById(R.id.tab_name)).setText(LanUtils.ybWord(R.string.R1218_GROUP));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The tab children exist only once inflation finishes, so the lookups cannot run in the
        // constructors.
        initView();
    }

    private void initView() {
        mFirstView = findViewById(R.id.nav_first_ll);
        mSecondView = findViewById(R.id.nav_second_ll);
        mThirdView = findViewById(R.id.nav_third_ll);
        mFourthView = findViewById(R.id.nav_fourth_ll);
        mFirstView.setOnClickListener(this);
        mSecondView.setOnClickListener(this);
        mThirdView.setOnClickListener(this);
        mFourthView.setOnClickListener(this);
        initView(mFirstView, R.drawable.selector_tab_first, R.string.R1218_HOME);
        initView(mSecondView, R.drawable.selector_tab_second, R.string.R1218_GROUP);
        initView(mThirdView, R.drawable.selector_tab_second, R.string.R1218_GROUP);
        initView(mFourthView, R.drawable.selector_tab_second, R.string.R1218_GROUP);
    }

    /**
     * Each tab root must contain tab_icon and tab_name children, or the casts and setters fail.
     */
    private void initView(View root, int imgResId, int strResId) {
        ImageView iconImageView = (ImageView) root.findViewById(R.id.tab_icon);
        TextView nameTextView = (TextView) root.findViewById(R.id.tab_name);
        iconImageView.setImageResource(imgResId);
        nameTextView.setText(strResId);
    }

    /**
     * Clears the selection and text colour on all four tabs before marking v. v must itself
     * contain a tab_name child.
     */
    private void toggleSelected(View v) {
        View[] views = {mFirstView, mSecondView, mThirdView, mFourthView};
        for (int i = 0; i < views.length; i++) {
            View tmpView = views[i];
            tmpView.setSelected(false);
            TextView textView = (TextView) tmpView.findViewById(R.id.tab_name);
            textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.text_nav_bottom));
        }
        v.setSelected(true);
        TextView textView = v.findViewById(R.id.tab_name);
        textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.color_app_theme));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Calls onClick directly. Types whose view is not yet inflated are silently ignored.
     */
    public void performClickNav(NavType type) {
        if (type == NavType.First) {
            if (mFirstView == null) return;
            onClick(mFirstView);
        } else if (type == NavType.Second) {
            if (mSecondView == null) return;
            onClick(mSecondView);
        } else if (type == NavType.Third) {
            if (mThirdView == null) return;
            onClick(mThirdView);
        } else if (type == NavType.Fourth) {
            if (mFourthView == null) return;
            onClick(mFourthView);
        }
    }

    /**
     * Updated only when a listener is present, so with no listener this can differ from the
     * highlighted tab.
     */
    public NavType currentSelected() {
        return mCurrentType;
    }

    @Override
    public void onClick(View v) {
        toggleSelected(v);
        LogUtil.i(tag, "v = " + v);

        // The highlight above is applied even when no listener is set.
        if (mListener == null) {
            return;
        }
        // The view id decides the tab. Any other view only gets highlighted.
        switch (v.getId()) {
            case R.id.nav_first_ll:
                mCurrentType = NavType.First;
                mListener.onFirstClick(v);
                break;
            case R.id.nav_fourth_ll:
                mCurrentType = NavType.Fourth;
                mListener.onFourthClick(v);
                break;
            case R.id.nav_second_ll:
                mCurrentType = NavType.Second;
                mListener.onSecondClick(v);
                break;
            case R.id.nav_third_ll:
                mCurrentType = NavType.Third;
                mListener.onThirdClick(v);
                break;
            default:
                break;
        }
    }

    public enum NavType {
        First,
        Second,
        Third,
        Fourth
    }

    public interface OnItemClickListener {
        void onFirstClick(View v);

        void onSecondClick(View v);

        void onThirdClick(View v);

        void onFourthClick(View v);
    }
}
