/*
 * Hosts two tabs of styled pages, both fed from API_4001_URL with sid=20 and differing only in
 * gettype (0 and 1). initTabs builds the StylePageFragment list, initViews binds the two header
 * tabs, and initPager connects the list to a ViewPager through TabPagerAdapter. Header clicks move
 * the pager, and each page selection updates the header highlight and refreshes the page now
 * shown. The same list is shared with the adapter and walked by saveTabStates and
 * restoreTabStates, and onDestroy empties it.
 */
package com.lorvotor.trial.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.umeng.UmengAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * 一起分享
 *
 */
public class OneShareFragment extends BaseFragment implements View.OnClickListener {
    public HomeActivity activity;

    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        title = "OneshareFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_one_share, container, false);
        // Uses the activity passed to setActivity, which must be set before this; afterwards the
        // field is replaced with HomeActivity.instance.
        activity.systemBarManager.adjustTitleBar(rootView.findViewById(R.id.typeBar));
        activity = HomeActivity.instance;

        // The list must exist before initViews, which ends in initPager and gives the list to the
        // adapter.
        initTabs();
        initViews();

        return rootView;
    }

    private List<StylePageFragment> tabFragments;
    private void initTabs() {
        tabFragments = new ArrayList<StylePageFragment>();
        // List order is page order: index 0 is gettype=0 and index 1 is gettype=1, matching tab0
        // and tab1.
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_4001_URL + "&sid=20" + "&gettype=0") );
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_4001_URL + "&sid=20" + "&gettype=1") );
    }

    private View tabView0;
    private View titleView0;
    private View lineView0;
    private View tabView1;
    private View titleView1;
    private View lineView1;
    private void initViews() {
        tabView0 = rootView.findViewById(R.id.tab0);
        tabView0.setOnClickListener(this);
        titleView0 = rootView.findViewById(R.id.title0);
        lineView0 = rootView.findViewById(R.id.line0);

        tabView1 = rootView.findViewById(R.id.tab1);
        tabView1.setOnClickListener(this);
        titleView1 = rootView.findViewById(R.id.title1);
        lineView1 = rootView.findViewById(R.id.line1);

        initPager();
    }

    private int currentIndex = 0;
    private ViewPager pager;
    private void initPager() {
        // Clamps the start page to the two valid indices 0 and 1; any other value becomes 0.
        if(currentIndex < 0 || currentIndex > 1) {
            currentIndex = 0;
        }

        // Highlights the start tab by hand, because the page listener is attached only below and
        // is not called for the initial page.
        updateTabs(currentIndex);

        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        pager.setAdapter( new TabPagerAdapter( getChildFragmentManager(), tabFragments ) );
        pager.setCurrentItem(currentIndex);
        // Keeps one page on each side alive, so with two tabs both stay built.
        pager.setOffscreenPageLimit( 1 );

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
                // Checks the index because the list can be null or emptied after onDestroy.
                if(tabFragments != null && position >= 0 && position < tabFragments.size()) {
                    tabFragments.get( position ).refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void updateTabs(int index) {
        // Exactly one title is selected and one underline visible; an index other than 0 or 1
        // clears both.
        titleView0.setSelected( index == 0 );
        lineView0.setVisibility( index == 0 ? View.VISIBLE : View.INVISIBLE );

        titleView1.setSelected( index == 1 );
        lineView1.setVisibility( index == 1 ? View.VISIBLE : View.INVISIBLE );
    }

    public void refresh() {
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
        if(pager != null) {
            pager.removeAllViews();
            pager = null;
        }

        if(tabFragments != null) {
            // Clearing matters beyond this class: the adapter holds this same list, so its page
            // count drops to 0.
            tabFragments.clear();
            tabFragments = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick(View v) {
        int nId = v.getId();
        if (nId == R.id.tab0) {
            pager.setCurrentItem(0);
        } else if (nId == R.id.tab1) {
            pager.setCurrentItem(1);
        }
    }

    public void saveTabStates(Bundle outState) throws Exception {
        if (tabFragments != null) {
            // Each tab writes into the same Bundle in list order; an exception from one tab stops
            // the loop and reaches the caller.
            for (int i = 0; i < tabFragments.size(); i++) {
                tabFragments.get(i).saveState(outState);
            }
        }
    }

    public void restoreTabStates(Bundle savedInstanceState) throws Exception {
        if (tabFragments != null) {
            for (int i = 0; i < tabFragments.size(); i++) {
                // Mirrors saveTabStates, reading each tab's state back from the same Bundle in the
                // same order.
                tabFragments.get(i).restoreState(savedInstanceState);
            }
        }
    }
}
