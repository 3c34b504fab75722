/*
 * Pages a ViewPager over a caller-owned list of prebuilt StylePageFragment instances, returning
 * them as they are rather than creating new ones.
 */
package com.lorvotor.trial.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<StylePageFragment> tabs;

    public TabPagerAdapter(FragmentManager fm, List<StylePageFragment> list) {
        super(fm);
        this.tabs = list;
    }

    @Override
    public Fragment getItem(int position) {
        // A null list gives null here and a count of 0; the adapter keeps the caller's list, so
        // later changes to it show through.
        return tabs != null ? tabs.get(position) : null;
    }

    @Override
    public int getCount() {
        return tabs != null ? tabs.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem( container, position, object );
    }
}
