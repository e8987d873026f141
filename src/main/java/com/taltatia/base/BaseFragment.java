package com.taltatia.base;

import androidx.fragment.app.Fragment;

import com.prinotia.util.LogUtil;

/**
 * Fragment kept on BaseActivity's stack. BaseActivity calls pause when another fragment is pushed
 * over this one and resume when it is on top again.
 */
public class BaseFragment extends Fragment {

    public void pause() {
        LogUtil.i(this, "pause");
    }

    public void resume() {
        LogUtil.i(this, "resume");
    }
}
