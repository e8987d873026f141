/*
 * Static navigation helpers. launch hands a fragment switch to the activity's launchFragment
 * unless the activity is null or finishing, or the target is null. reload calls refreshData on a
 * fragment that is not null.
 */
package com.prinotia.view.nav;

import com.taltatia.base.BaseActivity;
import com.prinotia.util.LogUtil;

/**
 * 统一管理跳转
 */
public class NavUtil {
    private static final String tag = NavUtil.class.getSimpleName();

    /**
     * launch 跳转
     */
    public static void launch(BaseActivity act, NavBaseFragment fromFragment, NavBaseFragment toFragment) {
        if (null == act || act.isFinishing()) {
            return;
        }
        // Only the target is required; fromFragment may be null and is passed on as is.
        if (toFragment == null) return;
        LogUtil.i(tag, "launch oldFragment = " + fromFragment + " newFragment = " + toFragment);
        act.launchFragment(fromFragment, toFragment);
    }

    /**
     * 刷新页面
     */
    public static void reload(NavBaseFragment fragment) {
        if (fragment == null) return;
        fragment.refreshData();
    }
}
