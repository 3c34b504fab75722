/*
 * Builds the home screen: a horizontally scrolling strip of tabs above a ViewPager, with one
 * StylePageFragment per tab. onCreateView fills tabItems with a fixed first tab plus the zone
 * config rows from StyleZoneManager. It then builds the tab views and page fragments in the same
 * order, so tab i and page i match. Tapping a tab moves the pager, and the pager's page-change
 * callback calls selectTab, which highlights the tab and scrolls the strip to center it.
 * refreshTabs, saveState and restoreState pass each call on to every page fragment.
 */
package com.lorvotor.trial.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.search.SearchHistoryManager;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.umeng.UmengAnalytics;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ScreenSize;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView msgBadge;
    /**
     * Index of the selected tab. It starts at 0 and is updated by selectTab, even for an index
     * that has no tab view.
     */
    private int currentTab;
    private View currentTabView;
    public HomeActivity activity;
    /**
     * Page fragments in tab order. initTabItems recreates the list empty, buildTabs fills it and
     * onDestroy sets it to null, which the public fan-out methods check for.
     */
    private List<StylePageFragment> tabFragments;
    private HorizontalScrollView scrollView;
    private LinearLayout tabBar;
    private ArrayList<ZoneConfigData.JDTypeItem> tabItems = new ArrayList<ZoneConfigData.JDTypeItem>();

    /**
     * Sets the analytics title. activity must be set before onCreateView, which uses it for the
     * title bar before replacing it with HomeActivity.instance.
     */
    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        title = "HomeFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        activity.systemBarManager.setupTitleBar(rootView.findViewById(R.id.titleBar));
        activity = HomeActivity.instance;

        // tabItems and tabFragments must exist before initViews, because buildTabs reads the first
        // and fills the second.
        initTabItems();
        initViews();
        return rootView;
    }

    private void initTabItems() {
        tabItems.clear();
        // The fixed first tab has an empty type id and loads sid 16 from API_4001_URL. It stays at
        // index 0, ahead of every configured row.
        ZoneConfigData.JDTypeItem item = new ZoneConfigData.JDTypeItem();
        item.JDTypeID = "";
        item.Title = "精选";
        item.Href = ApiUrls.API_4001_URL + "&sid=16";
        tabItems.add(item);
        ZoneConfigData config = StyleZoneManager.getZoneConfig();
        if (config != null && config.JDTypeRows != null) {
            tabItems.addAll(config.JDTypeRows);
            int count = tabItems.size();
            // Removes only the first row whose id is "0" and whose title is "全部". The break ends
            // the loop right after the removal, because count was taken before the list shrank.
            // Example: the fixed tab plus 5 rows gives 6 items, and a match at index 3 leaves 5
            // tabs.
            for (int i = 0; i < count; i++) {
                ZoneConfigData.JDTypeItem z = tabItems.get(i);
                if (z != null && "0".equals(z.JDTypeID) && "全部".equals(z.Title)) {
                    tabItems.remove(z);
                    break;
                }
            }
        }
        tabFragments = new ArrayList<StylePageFragment>();
    }

    private void initViews() {
        rootView.findViewById(R.id.btn_search).setOnClickListener(this);
        rootView.findViewById(R.id.btnMsg).setOnClickListener(this);
        msgBadge = (TextView) rootView.findViewById(R.id.msgPoint);
        activity.setTabBarView(msgBadge);
        buildTabs();
        initViewPager();
    }

    private void buildTabs() {

        boolean hasData = tabItems != null && !tabItems.isEmpty();
        // Every tab gets a fixed 50dp by 30dp slot. scrollToCurrentTab relies on the same 50dp
        // width to compute its offset.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(50.0F), AppUtils
                .dpToPx(30.0F));
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scrollView);
        tabBar = (LinearLayout) rootView.findViewById(R.id.tabBar);
        if (hasData) {
            tabFragments.clear();
            final int count = tabItems.size();
            for (int i = 0; i < count; i++) {
                ZoneConfigData.JDTypeItem zone = tabItems.get(i);
                // The page fragment and the tab view are added at the same index, which keeps tab
                // clicks and pager positions aligned.
                tabFragments.add(StylePageFragment.newInstance(zone.Href));
                View item = createTabView(zone);
                final int index = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only moves the pager. The highlight changes when onPageSelected calls
                        // selectTab.
                        viewPager.setCurrentItem(index);
                    }
                });
                tabBar.addView(item, layoutParams);
            }
            // Highlights the starting tab now, because the pager's first setCurrentItem runs
            // before its page-change listener is attached.
            selectTab(currentTab);
        }
    }

    private void initViewPager() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), tabFragments));
        viewPager.setCurrentItem(currentTab);
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tabs does not destroy and reload their style pages.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private View createTabView(ZoneConfigData.JDTypeItem zone) {
        View view = View.inflate(getContext(), R.layout.item_home_tab, null);
        if (zone != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(zone.Title);
        }
        return view;
    }

    private void scrollToCurrentTab() {
        if (scrollView != null) {
            // center the selected tab in the visible strip
            int offset = currentTab * AppUtils.dpToPx(50.0F) - (ScreenSize.getCurrent().width - AppUtils.dpToPx(50.0F)) / 2;
            // Posted so the scroll runs after the tab strip has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(offset, 0);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.trackPageStart(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    @Override
    public void onDestroy() {
        // Drops the pager's views and the fragment list. The null fields make refreshTabs,
        // saveState and restoreState return without doing anything afterwards.
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager = null;
        }
        if (tabFragments != null) {
            tabFragments.clear();
            tabFragments = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // A click is dropped when AppUtils.isStatePair, given this view's hash code and 1000,
        // returns false.
        if (!AppUtils.isStatePair(view.hashCode(), 1000))
            return;
        switch (view.getId()) {
            case R.id.btn_search:
                Bundle data = new Bundle();
                // Opens the search screen in its history mode.
                data.putInt("search_type", SearchHistoryManager.TYPE_HISTORY);
                SearchHistoryManager.startSearchActivity(activity, data);
                break;
            case R.id.btnMsg:
                HomeActivity.openTrialPage();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void refreshTabs() {
        if (tabFragments == null) {
            return;
        }
        // Null entries in the list are skipped.
        for (int i = 0; i < tabFragments.size(); i++) {
            if (tabFragments.get(i) != null) {
                tabFragments.get(i).refresh();
            }
        }
    }

    private void selectTab(int idx) {
        if (tabBar == null) {
            return;
        }
        int count = tabBar.getChildCount();
        // An out-of-range index leaves the highlight unchanged, but it still becomes currentTab
        // and still triggers a scroll.
        if (idx >= 0 && idx < count) {
            View view = tabBar.getChildAt(idx);
            // currentTabView is null the first time, and setTabSelected ignores null.
            setTabSelected(currentTabView, false);
            setTabSelected(view, true);
            currentTabView = view;
        }
        currentTab = idx;
        scrollToCurrentTab();
    }

    private void setTabSelected(View view, boolean selected) {
        // Each tab view is inflated from item_home_tab and must contain both R.id.title and
        // R.id.line. INVISIBLE rather than GONE keeps the underline's space, so the tab's height
        // does not change.
        if (view != null) {
            View title = view.findViewById(R.id.title);
            title.setSelected(selected);
            View line = view.findViewById(R.id.line);
            line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Every page writes into the same Bundle in tab order. The first exception from a page stops
     * the loop and propagates to the caller.
     */
    public void saveState(Bundle data) throws Exception {
        if (tabFragments != null) {
            for (int i = 0; i < tabFragments.size(); i++) {
                tabFragments.get(i).saveState(data);
            }
        }
    }

    /**
     * Pages are restored in the same order they were saved. Exceptions propagate as in saveState.
     */
    public void restoreState(Bundle data) throws Exception {
        if (tabFragments != null) {
            for (int i = 0; i < tabFragments.size(); i++) {
                tabFragments.get(i).restoreState(data);
            }
        }
    }
}
