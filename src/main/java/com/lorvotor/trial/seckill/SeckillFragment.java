/*
 * Shows flash-sale sessions as a row of time tabs above a ViewPager, with one StylePageFragment
 * per row of the StyleForm16 given through setParams. onCreateView builds the page list, then the
 * tabs, then the pager. Tab taps move the pager, and page changes call selectPage, which restyles
 * the tabs, stores the index and scrolls the tab strip to centre the chosen tab. The field index
 * starts as the caller's value and follows each selection. State save and restore are passed on to
 * every page.
 */
package com.lorvotor.trial.seckill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.home.BaseFragment;
import com.lorvotor.trial.home.StylePageFragment;
import com.lorvotor.trial.home.TabPagerAdapter;
import com.lorvotor.trial.style.form.StyleForm16;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ScreenSize;
import com.lorvotor.trial.umeng.UmengAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SeckillFragment extends BaseFragment {
	private StyleForm16 form;
	private int index;
	/**
	 * Must be called before the view is created, because initTabs and initPager read form and
	 * index.
	 */
	public void setParams(StyleForm16 form, int index) {
		this.form = form;
		this.index = index;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_seckill, container, false);
		activity = this.getActivity();
		// initPages must run first to create the list that initTabs fills, and initTabs must run
		// before initPager because the pager adapter is built from that filled list.
		initPages();
		initViews();
		return rootView;
	}
	
	private ViewPager viewPager;
	private List<StylePageFragment> pages;
	private HorizontalScrollView scrollView;
	private LinearLayout tabBar;
	private Activity activity;
	
	private void initPages() {
		pages = new ArrayList<StylePageFragment>();
	}
	
	private void initViews() {
		initTabs();
		initPager();
	}
	
	private View selectedTab;
	private void initTabs() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scrollView);
		tabBar = (LinearLayout) rootView.findViewById(R.id.seckillBar);
		if (form != null && form.Rows != null) {
			// Each row is cast to SecKillEntity and yields one page and one tab at the same
			// position, so tab i and page i stay aligned.
			pages.clear();
			int count = form.Rows.size();
			for (int i = 0; i < count; i++) {
				StyleForm16.SecKillEntity item = (StyleForm16.SecKillEntity) form.Rows.get(i);
				pages.add(StylePageFragment.newInstance(item.href));
				
				View tabView = createTabView(item);
				// Copied to a final local for the listener; viewPager is only assigned in
				// initPager, but that happens within the same onCreateView call, before any tap
				// can arrive.
				final int position = i;
				tabView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewPager.setCurrentItem(position);
					}
				});
				tabBar.addView(tabView, layoutParams);
			}
			// Highlights the starting tab before the pager exists, since selectPage needs only
			// tabBar.
			selectPage(index);
		}
	}
	
	private void initPager() {
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), pages));
		// The page listener is attached after this call, so the starting tab is highlighted by
		// initTabs rather than by onPageSelected.
		viewPager.setCurrentItem(index);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrollStateChanged(int arg0) {
	        }
	        @Override
	        public void onPageScrolled(int arg0, float arg1, int arg2) {
	        }
	        @Override
	        public void onPageSelected(int position) {
	        	selectPage(position);
	        }
	    });
	}
	
	private void scrollToSelected() {
		if (scrollView != null) {
			// Treats each tab as 79.5 dp wide: the tab's left offset minus half the remaining
			// screen width centres it. Example: index 2, tab 100 px, screen 1080 px gives 200 -
			// 490 = -290, which HorizontalScrollView clamps to 0. The scroll is posted so it runs
			// after the current UI-thread work instead of immediately.
			final int scrollX = index * AppUtils.dpToPx(79.5f) - (ScreenSize.getCurrent().width - AppUtils.dpToPx(79.5f)) / 2;
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(scrollX, 0);
				}
			});
		}
	}

    private View createTabView(StyleForm16.SecKillEntity item) {
    	View v = View.inflate(getContext(), R.layout.item_seckill, null);
    	if (item != null) {
    		TextView title = (TextView)v.findViewById(R.id.title);
    		TextView subTitle = (TextView)v.findViewById(R.id.subTitle);
    		try {
    			// Times arrive as numeric strings and are parsed as millisecond longs; a parse
    			// failure is logged and leaves the layout's own texts in place.
    			long start = Long.parseLong(item.start_time);
    			long end = Long.parseLong(item.end_time);
    			long now = Long.parseLong(item.cur_time);
        		title.setText(DateUtils.formatMillis("HH:mm", start));
        		subTitle.setText(start <= now && now < end ? "" : "");
    		} catch (Exception e) {
    			Logger.error(e);
    		}
    	}
    	return v;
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
    	// Drops the pager and page references; SeckillActivity also calls this directly from its
    	// removeFragment.
    	if (viewPager != null) {
			viewPager.removeAllViews();
			viewPager = null;
		}
    	if (pages != null) {
			pages.clear();
			pages = null;
		}
    	super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void selectPage(int selected) {
    	if (tabBar != null) {
    		int count = tabBar.getChildCount();
    		// An out-of-range value leaves the highlight unchanged, but index is still updated and
    		// the strip is scrolled to it.
    		if (selected >= 0 && selected < count) {
    			View nowSelect = tabBar.getChildAt(selected);
    			// The previous tab, null on the first call, is reset before the new one is styled.
    			updateTabStyle(selectedTab, false);
    			updateTabStyle(nowSelect, true);
    			selectedTab = nowSelect;
    		}
    		index = selected;
			scrollToSelected();
    	}
	}
    
    private void updateTabStyle(View v, boolean isSelect) {
		if (v != null) {
			TextView title = (TextView)v.findViewById(R.id.title);
			TextView subTitle = (TextView)v.findViewById(R.id.subTitle);
			View selectBg = v.findViewById(R.id.selectBg);
			title.setTextColor(getResources().getColor(isSelect ? R.color.common_white : R.color.common_title_color));
			subTitle.setTextColor(getResources().getColor(isSelect ? R.color.common_white : R.color.common_title_color));
			selectBg.setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);
		}
	}
    
	/**
	 * Calls refresh on each non-null page; no page is removed from the list.
	 */
	public void destroyPages() {
		if (pages != null) {
			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i) != null) {
					pages.get(i).refresh();
				}
			}
		}
	}
	
	/**
	 * Each page gets the same Bundle in list order, with no null check, and any exception
	 * propagates to the caller.
	 */
	public void saveAllState(Bundle outState) throws Exception {
		if (pages != null) {
			for (int i = 0; i < pages.size(); i++) {
    			pages.get(i).saveState(outState);
    		}
		}
	}
	public void restoreAllState(Bundle inState) throws Exception {
		if (pages != null) {
			for (int i = 0; i < pages.size(); i++) {
    			pages.get(i).restoreState(inState);
    		}
		}
		
	}
}
