/*
 * Main screen hosting four fragments switched by a bottom navigation bar. initView wires the bar's
 * four click callbacks to one launch helper that tracks the shown fragment in mOldFragment, then
 * asks the bar to select the first tab. Each onResume refreshes the bar texts and, 100 ms later,
 * opens the login screen if FastSP reports no login. The back key is consumed in onKeyDown and
 * handed to QuitAppUtil.
 */
package com.prinotia.hjlights;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.draberix.light.R;
import com.taltatia.base.BaseActivity;
import com.prinotia.util.FastSP;
import com.prinotia.util.LanUtils;
import com.prinotia.util.LogUtil;
import com.prinotia.util.QuitAppUtil;
import com.prinotia.util.ToastUtil;
import com.prinotia.view.nav.NavBaseFragment;
import com.prinotia.view.nav.NavBottomBar;
import com.prinotia.view.nav.NavFragmentManager;
import com.prinotia.view.nav.NavUtil;

/**
 * 主页面
 */
@SuppressWarnings("FieldCanBeLocal")
public class ABMainActivity extends BaseActivity {

    private NavBottomBar mBottomBar;
    /**
     * Null until the first tab is launched.
     */
    private NavBaseFragment mOldFragment;   // 当期页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab_main);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back while still logged out opens the login screen
        // again.
        actionDelayCheckShowLogin();

        // update text and other values
        mBottomBar.updateBtnText();

    }

    private void initView() {

        mBottomBar = (NavBottomBar) findViewById(R.id.menu_bottom_ll);
        mBottomBar.setOnItemClickListener(new NavBottomBar.OnItemClickListener() {

            @Override
            public void onFirstClick(View btn) {
                launch(NavFragmentManager.getFirstFragment());
            }

            @Override
            public void onSecondClick(View btn) {
                launch(NavFragmentManager.getSecondFragment());
            }

            @Override
            public void onThirdClick(View btn) {
                launch(NavFragmentManager.getThirdFragment());
            }

            @Override
            public void onFourthClick(View btn) {
                launch(NavFragmentManager.getFourthFragment());
            }

            // A tap on the tab already shown reloads it instead of switching. Otherwise NavUtil
            // swaps old for new, the new fragment is marked visible before the old one is hidden,
            // and the new one becomes current. On the first launch mOldFragment is null, so only
            // the new fragment gets a hint.
            private void launch(NavBaseFragment fragment) {
                if (mOldFragment == fragment) {
                    // 重新加载
                    NavUtil.reload(mOldFragment);
                    return;
                }

                NavUtil.launch(ABMainActivity.this, mOldFragment, fragment);

                // 设置可见性
                if (fragment != null) fragment.visibleHint(true);
                if (mOldFragment != null) mOldFragment.visibleHint(false);

                mOldFragment = fragment;
            }

        });

        // Called after the listener is registered, so the default tab selection goes through
        // launch.
        loadDefaultContent();
    }
    public NavBottomBar getBottomBar() {
        return mBottomBar;
    }

    private void loadDefaultContent() {
        if (mBottomBar == null) return;
        mBottomBar.performClickNav(NavBottomBar.NavType.First);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ToastUtil.showToast(this,"on back pressed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key, so super never sees it. QuitAppUtil decides what
        // happens, and the listener only logs a message.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            QuitAppUtil.quitApp(this, new QuitAppUtil.QuitAppListener() {
                @Override
                public void quitApp(Context context) {
                    LogUtil.i(context, LanUtils
                            .ybWord(R.string.pressed_back_quit));
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void actionDelayCheckShowLogin() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the application context because the launch runs from a delayed task, not
                // from this activity directly.
                if (!FastSP.getIsLogin()) {
                    ULLoginActivity.launch(YBApplication.getContext());
                }
            }
        },100);
    }

}
