/*
 * Base class for the navigation tab fragments. It adds a visibleHint hook that only logs, and an
 * empty refreshData that NavUtil.reload calls and subclasses can override.
 */
package com.prinotia.view.nav;

import com.taltatia.base.BaseFragment;
import com.prinotia.util.LogUtil;

public class NavBaseFragment extends BaseFragment implements IRefreshPage {
    private static final String tag = NavBaseFragment.class.getSimpleName();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void visibleHint(boolean visible) {
        LogUtil.i(tag, "visibleHint isVisibleToUser = " + visible);
    }

    @Override
    public void refreshData() {

    }
}
