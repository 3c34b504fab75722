/*
 * Hosts four pages of coupon lists in a ViewPager with a row of four clickable tab headers above
 * it. Each page is a StylePageFragment given the same API_4001 query with sid=18 and gettype 0 to
 * 3. onCreateView builds the page list before binding views, because the pager adapter needs it,
 * and the starting tab comes from setCurrentTab. Tab clicks move the pager, and each page
 * selection updates the header highlight and refreshes that page's fragment.
 */
package com.lorvotor.trial.coupous;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.BaseFragment;
import com.lorvotor.trial.home.StylePageFragment;
import com.lorvotor.trial.home.TabPagerAdapter;
import com.lorvotor.trial.umeng.UmengAnalytics;

import java.util.ArrayList;
import java.util.List;

public class CoupousFragment extends BaseFragment implements View.OnClickListener {
    private View tab0;
    private View title0;
    private View line0;
    private View tab1;
    private View title1;
    private View line1;
    private View tab2;
    private View title2;
    private View line2;
    private View tab3;
    private View title3;
    private View line3;
    private ViewPager viewPager;
    private List<StylePageFragment> fragments;
    /**
     * Read once in setupViewPager, so setCurrentTab only matters before the view is created;
     * out-of-range values fall back to 0.
     */
    private int currentTab = 0;

    public CoupousFragment() {

    }

    public void setCurrentTab(int tab) {
        this.currentTab = tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coupous_order, container, false);
        // initData must precede bindViews, since setupViewPager hands the fragments list to the
        // adapter.
        initData();
        bindViews();
        return rootView;
    }

    private void initData() {
        fragments = new ArrayList<StylePageFragment>();
        fragments.add(StylePageFragment.newInstance(ApiUrls.API_4001_URL + "&sid=18&gettype=0"));
        fragments.add(StylePageFragment.newInstance(ApiUrls.API_4001_URL + "&sid=18&gettype=1"));
        fragments.add(StylePageFragment.newInstance(ApiUrls.API_4001_URL + "&sid=18&gettype=2"));
        fragments.add(StylePageFragment.newInstance(ApiUrls.API_4001_URL + "&sid=18&gettype=3"));
    }

    private void bindViews() {
        tab0 = rootView.findViewById(R.id.tab0);
        tab0.setOnClickListener(this);
        title0 = rootView.findViewById(R.id.title0);
        line0 = rootView.findViewById(R.id.line0);
        tab1 = rootView.findViewById(R.id.tab1);
        tab1.setOnClickListener(this);
        title1 = rootView.findViewById(R.id.title1);
        line1 = rootView.findViewById(R.id.line1);
        tab2 = rootView.findViewById(R.id.tab2);
        tab2.setOnClickListener(this);
        title2 = rootView.findViewById(R.id.title2);
        line2 = rootView.findViewById(R.id.line2);
        tab3 = rootView.findViewById(R.id.tab3);
        tab3.setOnClickListener(this);
        title3 = rootView.findViewById(R.id.title3);
        line3 = rootView.findViewById(R.id.line3);
        setupViewPager();
    }

    private void setupViewPager() {
        if (currentTab < 0 || currentTab > 3)
            currentTab = 0;
        // Called before the pager exists, so it needs the title and line views that bindViews has
        // just found.
        this.updateTabIndicators(currentTab);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), fragments));
        // Set before the listener is attached, so the initial page gets no onPageSelected call and
        // is not refreshed here.
        viewPager.setCurrentItem(currentTab);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                updateTabIndicators(page);

                if (fragments != null) {
                    // Ignores a page number with no matching fragment; the null check above covers
                    // the list being dropped in onDestroy.
                    if (page < 0 || page >= fragments.size())
                        return;
                    fragments.get(page).refresh();
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Marks only the header at index as selected with its underline shown; an index outside 0 to 3
     * deselects all four.
     */
    private void updateTabIndicators(int index) {
        title0.setSelected(index == 0);
        line0.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
        title1.setSelected(index == 1);
        line1.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        title2.setSelected(index == 2);
        line2.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
        title3.setSelected(index == 3);
        line3.setVisibility(index == 3 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // title is inherited from BaseFragment and is the label passed to both the page-start and
        // page-end tracking calls.
        UmengAnalytics.trackPageStart(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    @Override
    public void onDestroy() {
        // Drops the pager views and the page list so they are not held after destruction.
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager = null;
        }
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Moving the pager fires onPageSelected when the page changes, which updates the headers
        // and refreshes the page.
        switch (view.getId()) {
        case R.id.tab0: {
            viewPager.setCurrentItem(0);
            break;
        }
        case R.id.tab1: {
            viewPager.setCurrentItem(1);
            break;
        }
        case R.id.tab2: {
            viewPager.setCurrentItem(2);
            break;
        }
        case R.id.tab3: {
            viewPager.setCurrentItem(3);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Asks each page fragment, in list order, to save its state into outState; refreshData
     * reverses this.
     */
    public void loadData(Bundle outState) throws Exception {
        if (this.fragments != null) {
            for (int index = 0; index < fragments.size(); index++) {
                fragments.get(index).saveState(outState);
            }
        }
    }

    /**
     * Restores each page fragment from savedInstanceState in the same order loadData saved them;
     * does nothing before onCreateView or after onDestroy, while fragments is null.
     */
    public void refreshData(Bundle savedInstanceState) throws Exception {
        if (this.fragments != null) {
            for (int index = 0; index < fragments.size(); index++) {
                fragments.get(index).restoreState(savedInstanceState);
            }
        }
    }
}
