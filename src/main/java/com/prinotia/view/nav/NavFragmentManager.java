/*
 * Lazily creates and caches one fragment for each of the four tabs inside a process-wide
 * singleton, reached through static getters. Repeated calls return the same instance until
 * destoryFragment clears the cache. After that, the next getter call builds a fresh fragment.
 */
package com.prinotia.view.nav;

/**
 * 管理Fragment资源
 */
public class NavFragmentManager {

    /**
     * Holder idiom: INSTANCE is built when NavFragmentManagerHolder is first accessed, which
     * happens only through this method.
     */
    private static NavFragmentManager getInstance() {
        return NavFragmentManagerHolder.INSTANCE;
    }

    /** 单例持有者 */
    private static class NavFragmentManagerHolder {
        public static final NavFragmentManager INSTANCE = new NavFragmentManager();
    }

    /**
     * 获取第一个Fragment
     */
    public static NavBaseFragment getFirstFragment() {
        return getInstance().getNavFirstFragment();
    }

    /**
     * 获取第二个Fragment
     */
    public static NavBaseFragment getSecondFragment() {
        return getInstance().getNavSecondFragment();
    }

    public static NavBaseFragment getThirdFragment() {
        return getInstance().getNavThirdFragment();
    }

    public static NavBaseFragment getFourthFragment() {
        return getInstance().getNavFourthFragment();
    }

    /**
     * 销毁fragment
     */
    public static void destoryFragment() {
        getInstance().destoryFragments();
    }

    private NavBaseFragment mNavFirstFragment;
    private NavBaseFragment mNavSecondFragment;
    private NavBaseFragment mNavThirdFragment;
    private NavBaseFragment mNavFourthFragment;

    /**
     * Creates TabFragmentOne on first call and returns the cached one afterwards.
     */
    public NavBaseFragment getNavFirstFragment() {
        if (null == mNavFirstFragment) {
            mNavFirstFragment = new TabFragmentOne();
        }
        return mNavFirstFragment;
    }

    public NavBaseFragment getNavSecondFragment() {
        if (null == mNavSecondFragment) {
            mNavSecondFragment = new TabFragmentTwo();
        }
        return mNavSecondFragment;
    }

    public NavBaseFragment getNavThirdFragment() {
        if (null == mNavThirdFragment) {
            mNavThirdFragment = new TabFragmentThree();
        }
        return mNavThirdFragment;
    }

    public NavBaseFragment getNavFourthFragment() {
        if (null == mNavFourthFragment) {
            mNavFourthFragment = new TabFragmentFour();
        }
        return mNavFourthFragment;
    }

    /**
     * Removes each cached fragment from its own fragment manager, then drops all four references.
     */
    public void destoryFragments() {
        try {
            // A fragment never added, or already removed, has no fragment manager and is skipped.
            if (null != mNavFirstFragment && null != mNavFirstFragment.getFragmentManager()) {
                // commitAllowingStateLoss lets the removal go through even after the host has
                // saved its state.
                mNavFirstFragment.getFragmentManager().beginTransaction().remove(mNavFirstFragment).commitAllowingStateLoss();
            }
            if (null != mNavSecondFragment && null != mNavSecondFragment.getFragmentManager()) {
                mNavSecondFragment.getFragmentManager().beginTransaction().remove(mNavSecondFragment).commitAllowingStateLoss();
            }
            if (null != mNavThirdFragment && null != mNavThirdFragment.getFragmentManager()) {
                mNavThirdFragment.getFragmentManager().beginTransaction().remove(mNavThirdFragment).commitAllowingStateLoss();
            }
            if (null != mNavFourthFragment && null != mNavFourthFragment.getFragmentManager()) {
                mNavFourthFragment.getFragmentManager().beginTransaction().remove(mNavFourthFragment).commitAllowingStateLoss();
            }
            // References are cleared only after all removals succeed. If one throws, the catch
            // below skips these lines and the old fragments stay cached.
            mNavFirstFragment = null;
            mNavSecondFragment = null;
            mNavThirdFragment = null;
            mNavFourthFragment = null;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
