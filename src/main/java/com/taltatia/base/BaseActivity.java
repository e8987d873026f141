/*
 * Keeps a LinkedList of BaseFragment objects that mirrors the fragment back stack in
 * R.id.fragment, so the fragment on top can be resumed and the one below it paused. Callers push
 * with addFirstFragment or launchFragment, which commit a transaction and append to the list at
 * once. The commit runs later, and onBackStackChanged then compares the new entry count with the
 * last one seen to tell a push from a pop. The listener is registered in onCreate and removed in
 * onDestroy; the other lifecycle callbacks only log.
 */
package com.taltatia.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draberix.light.R;
import com.prinotia.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
    private LinkedList<BaseFragment> mFragments = new LinkedList<>();
    /**
     * Starts at -1 so the first push, from 0 to 1 entries, also counts as growth; each
     * onBackStackChanged call stores the count it saw.
     */
    private int mBackStackEntryCount = -1;
    private FragmentManager mFM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a null drawable the window paints no background of its own, so the inflated layout
        // has to cover the screen.
        getWindow().setBackgroundDrawable(null);
        LogUtil.i(this, "onCreate");
        mFM = getSupportFragmentManager();
        mFM.addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(this, "onDestroy");
        mFragments.clear();
        // Removed before super.onDestroy so no back stack callback reaches this activity after its
        // list is cleared.
        mFM.removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.i(this, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.i(this, "onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.i(this, "onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(this, "onResume");
    }

    @Override
    protected void onPause() {
        LogUtil.i(this, "onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        LogUtil.i(this, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onBackStackChanged() {
        int newCount = mFM.getBackStackEntryCount();
        LogUtil.i(this, "onBackStackChanged", "newCount=" + newCount + ", oldCount=" + mBackStackEntryCount);
        for (BaseFragment f : mFragments) {
            LogUtil.d(this, "onBackStackChanged", "f=" + f);
        }
        // Example: after launchFragment the list already ends with the new fragment, so going from
        // 1 to 2 entries takes it off, pauses the fragment now last, and puts it back on top.
        if (newCount > mBackStackEntryCount) {

            BaseFragment pushedFragment = mFragments.pollLast();
            BaseFragment belowFragment = mFragments.peekLast();
            if (belowFragment != null) {
                belowFragment.pause();
            }
            mFragments.add(pushedFragment);
        } else if (newCount < mBackStackEntryCount) {
            // A pop from 2 to 1 drops the top entry and resumes the one now last; if the list is
            // empty nothing is resumed.
            mFragments.pollLast();
            BaseFragment fragment = mFragments.peekLast();
            if (fragment != null) {
                fragment.resume();
            }
        }
        mBackStackEntryCount = newCount;
    }

    /**
     * Makes fragment the single bottom fragment: it queues one pop per back stack entry, then
     * replaces the container content without adding a back stack entry, so a back press does not
     * remove this fragment.
     */
    public void addFirstFragment(BaseFragment fragment) {
        int cnt = mFM.getBackStackEntryCount();
        for (; cnt > 0; --cnt) {
            mFM.popBackStack();
        }
        mFragments.clear();
        // The queued pops then report no change, so they take nothing off mFragments.
        mBackStackEntryCount = 0;
        FragmentTransaction transaction = mFM.beginTransaction();
        transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
        mFragments.add(fragment);
    }
    public void launchFragment(BaseFragment fragment) {
        LogUtil.i(this, "launchFragment", "fragment=" + fragment);
        FragmentTransaction transaction = mFM.beginTransaction();
        transaction.add(R.id.fragment, fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        mFragments.add(fragment);
    }

    public void launchFragment(BaseFragment old, BaseFragment fragment) {
        LogUtil.i(this,"launchFragment oldFragment = " + old + " newFragment = " + fragment);
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = mFM.beginTransaction();
        List<Fragment> fragments = mFM.getFragments();
        LogUtil.i(this,"launchFragment fragments = " + fragments);
        LogUtil.i(this,"launchFragment fragments size = " + (fragments == null ? " null" : fragments.size()));
        LogUtil.i(this,"launchFragment fragments contains = " + (fragments == null ? " null" : fragments.contains(fragment)));
        // The fragment is added only when neither the manager nor the list holds it; otherwise the
        // transaction just hides old and shows it, yet addToBackStack still makes the stack grow
        // by one.
        if ((fragments == null || fragments.isEmpty() || !fragments.contains(fragment)) && !fragment.isAdded() && !mFragments.contains(fragment)) {
            mFragments.add(fragment);
            transaction.add(R.id.fragment,fragment,fragment.getClass().getSimpleName());
        }
        transaction.addToBackStack(null);
        if (old != null) {
            transaction.hide(old);
        }
        transaction.show(fragment);
        // Any Exception or Error from the commit is printed and swallowed, while the list keeps
        // any fragment appended above.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }
}
