/*
 * Pager adapter over a fragment list supplied by the caller and kept by reference, so later
 * changes to that list show up in later getCount and getItem calls.
 */
package com.prinotia.view.nav;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class NavFragmentAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> mFragments;

    /**
     * Raw List parameter, so the list is assigned to List<Fragment> without a type check.
     */
    public NavFragmentAdapter(FragmentManager fm, List fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null for a null or empty list and for positions at or past the end, instead of
        // throwing.
        if (mFragments == null || mFragments.isEmpty()) {
            return null;
        }
        if (position >= mFragments.size()) {
            return null;
        }
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
