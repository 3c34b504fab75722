/*
 * Shows five tabs of styled pages, each fed from API_3002_URL with its own gettype value, under a
 * header with an icon, underline and badge per tab. The start tab is the activity's trial point,
 * else the index stored in preferences, else 0. Selecting a page updates the header, writes the
 * index to preferences and tells the activity to refresh its tab bar. The badge text views are
 * passed to the activity. selectTab switches tabs through a delayed message and waits longer while
 * the view is not built. onResume refreshes every tab and the activity's trial badge.
 */
package com.lorvotor.trial.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.umeng.UmengAnalytics;
import com.solmevo.trial.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 试用Fragment
 *
 */
public class TrialFragment extends BaseFragment implements View.OnClickListener {
    public HomeActivity activity;

    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        title = "TrialFragment";
    }

    /**
     * Preference key for the last selected tab index, read back when the activity gives no valid
     * start tab.
     */
    private static String lastTabKey = "last_trial_tab_index";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trial, container, false);
        // Relies on setActivity having been called; the field is then replaced with
        // HomeActivity.instance.
        activity.systemBarManager.adjustTitleBar(rootView.findViewById(R.id.topBar));
        activity = HomeActivity.instance;

        initTabFragments();
        initViews();
        // Marks the view as built; selectTab uses this flag to choose a 10 ms delay instead of
        // 1000 ms.
        visible = true;

        return rootView;
    }

    private   List<StylePageFragment> tabFragments;
    private void initTabFragments() {
        tabFragments = new ArrayList<StylePageFragment>();
        // Page index follows list order, and the onClick cases and updateTabSelection use the same
        // indices 0 to 4 for these five entries.
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_3002_URL + "&gettype=1")); // 幸运
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_3002_URL + "&gettype=2")); // 已抢
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_3002_URL + "&gettype=3")); // 确认
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_3002_URL + "&gettype=4")); // 评价
        tabFragments.add( StylePageFragment.newInstance(ApiUrls.API_3002_URL + "&gettype=0")); // 返现
    }

    private View luckTabView;
    private View luckIconView;
    private View luckLineView;
    private TextView luckPointView;

    private View orderTabView;
    private View orderIconView;
    private View orderLineView;
    private TextView orderPointView;

    private View confirmTabView;
    private View confirmIconView;
    private View confirmLineView;
    private TextView confirmPointView;

    private View appraiseTabView;
    private View appraiseIconView;
    private View appraiseLineView;
    private TextView appraisePointView;

    private View backMoneyTabView;
    private View backMoneyIconView;
    private View backMoneyLineView;
    private TextView backMoneyPointView;

    private void initViews() {
        luckTabView = rootView.findViewById(R.id.luckTab);
        luckTabView.setOnClickListener(this);
        luckIconView = rootView.findViewById(R.id.luck);
        luckLineView = rootView.findViewById(R.id.luckLine);
        luckPointView = (TextView) rootView.findViewById(R.id.luckPoint);

        orderTabView = rootView.findViewById(R.id.orderTab);
        orderTabView.setOnClickListener(this);
        orderIconView = rootView.findViewById(R.id.order);
        orderLineView = rootView.findViewById(R.id.orderLine);
        orderPointView = (TextView) rootView.findViewById(R.id.orderPoint);

        confirmTabView = rootView.findViewById(R.id.confirmTab);
        confirmTabView.setOnClickListener(this);
        confirmIconView = rootView.findViewById(R.id.confirm);
        confirmLineView = rootView.findViewById(R.id.confirmLine);
        confirmPointView = (TextView) rootView.findViewById(R.id.confirmPoint);

        appraiseTabView = rootView.findViewById(R.id.appraiseTab);
        appraiseTabView.setOnClickListener(this);
        appraiseIconView = rootView.findViewById(R.id.appraise);
        appraiseLineView = rootView.findViewById(R.id.appraiseLine);
        appraisePointView = (TextView) rootView.findViewById(R.id.appraisePoint);

        backMoneyTabView = rootView.findViewById(R.id.backMoneyTab);
        backMoneyTabView.setOnClickListener(this);
        backMoneyIconView = rootView.findViewById(R.id.backMoney);
        backMoneyLineView = rootView.findViewById(R.id.backMoneyLine);
        backMoneyPointView = (TextView) rootView.findViewById(R.id.backMoneyPoint);

        // Passes the five badge views in tab order.
        activity.setOrderBadges(luckPointView, orderPointView, confirmPointView, appraisePointView, backMoneyPointView);
        initPager();
    }

    private ViewPager pager;

    private void initPager() {
        // Start tab precedence: a trial point from 0 to 4 wins, otherwise the stored index is
        // used, and a missing or negative stored value gives 0. For example, a trial point of -1
        // with a stored 3 opens tab 3; with nothing stored it opens tab 0.
        int currentTab = activity.getTrialPoint();
        if(currentTab < 0 || currentTab > 4) {
            currentTab = PreferenceUtils.getIntWithDefault( lastTabKey, -1);
        }
        if (currentTab < 0) {
            currentTab = 0;
        }

        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        pager.setAdapter( new TabPagerAdapter( getChildFragmentManager(), tabFragments ) );
        pager.setCurrentItem(currentTab);
        // ViewPager treats limits below 1 as 1, so neighbouring pages are still kept.
        pager.setOffscreenPageLimit( 0 );

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Runs before the refresh, so the header and stored index change even when the
                // list is gone.
                updateTabSelection(position);
                if(tabFragments != null && position >= 0 && position < tabFragments.size()) {
                    tabFragments.get( position ).refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.trackPageStart(title);
        // Refreshes all tabs and the badge every time the fragment returns to the foreground, not
        // only when it is first shown.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    @Override
    public void onDestroy() {
        // Cleared so that a later selectTab uses the long delay.
        visible = false;
        if(pager != null) {
            pager.removeAllViews();
            pager = null;
        }

        if(tabFragments != null) {
            for (int i = 0; i < tabFragments.size(); i++) {
                // Each tab page gets onDestroy called directly before the shared list, which the
                // adapter also holds, is emptied.
                tabFragments.get(i).onDestroy();
            }
            tabFragments.clear();
            tabFragments = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.luckTab: // 幸运
                pager.setCurrentItem(0);
                break;

            case R.id.orderTab: // 已抢
                pager.setCurrentItem(1);
                break;

            case R.id.confirmTab: // 确认
                pager.setCurrentItem(2);
                break;

            case R.id.appraiseTab: // 评价
                pager.setCurrentItem(3);
                break;

            case R.id.backMoneyTab: // 返现
                pager.setCurrentItem(4);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    private void updateTabSelection(int index) {
        luckIconView.setSelected(index == 0);
        // Only the tab matching index is highlighted; its underline shows, and the other
        // underlines become INVISIBLE and keep their space in the layout.
        luckLineView.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);

        orderIconView.setSelected(index == 1);
        orderLineView.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);

        confirmIconView.setSelected(index == 2);
        confirmLineView.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);

        appraiseIconView.setSelected(index == 3);
        appraiseLineView.setVisibility( index == 3 ? View.VISIBLE : View.INVISIBLE);

        backMoneyIconView.setSelected(index == 4);
        backMoneyLineView.setVisibility(index == 4 ? View.VISIBLE : View.INVISIBLE);

        activity.setTrialPoint( selectedTab );
        activity.refreshTabBar();
        // Saving here means any selection, whether from a swipe, a click or selectTab, becomes the
        // fallback start tab next time.
        PreferenceUtils.putInt(lastTabKey, index);
        // Updated last, after the activity calls above.
        selectedTab = index;
    }

    public void refresh() {
        if(tabFragments != null) {
            // Null entries are skipped; after onDestroy the list is null and only the badge is
            // refreshed.
            for(int i = 0; i < tabFragments.size(); i++) {
                if(tabFragments.get(i) != null) {
                    tabFragments.get(i).refresh();
                }
            }
        }
        if( activity != null ) {
            activity.refreshTrialBadge();
        }
    }

    public void restoreSelectedTab() {
        // Uses the same precedence as initPager: a trial point from 0 to 4, then the stored index,
        // then 0.
        int currentTab = activity.getTrialPoint();
        if(currentTab < 0 || currentTab > 4) {
            currentTab = PreferenceUtils.getIntWithDefault( lastTabKey, -1);
        }
        if (currentTab < 0) {
            currentTab = 0;
        }

        selectTab( currentTab );
    }

    private int selectedTab = -1;
    private boolean visible = false;
    public void selectTab(final int index) {
        // The Handler is bound to the looper of the calling thread, so selectTab must be called
        // from a thread with a looper, normally the main thread; the work runs after the delay,
        // not at once.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Assumes the view, and so pager, exists by the time the message runs.
                pager.setCurrentItem(index);
                // Called directly as well as through the page listener, so the header and stored
                // index are set even when the pager is already on this page and fires no selection
                // event.
                updateTabSelection(index);

                if (tabFragments != null && !tabFragments.isEmpty() && tabFragments.get(index) != null) {
                    tabFragments.get(index).refresh();
                }

                if(activity != null) {
                    activity.refreshTrialBadge();
                }
            }
        }.sendEmptyMessageDelayed(0, visible ? 10 : 1000);
    }

    public int getSelectedTab() {
        // Returns -1 until a first selection has been made.
        return selectedTab;
    }
}
