/*
 * Wraps another page-change listener so that a looping pager reports real page positions: selected
 * positions are shifted down by one, and the ends of the range (0 and getCount()+1) are reported
 * as the last and first pages. Scroll callbacks pass straight through. State changes may first
 * move the pager without animation once scrolling stops. A flag shared between selection callbacks
 * drops one report after an end page is selected.
 */
package com.lorvotor.trial.view;

import android.support.v4.view.ViewPager;

/**
 * ViewPager切换事件处理类
 */
public class LoopPageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener delegate;
    /**
     * Set after an end position is reported; the next in-range selection is not forwarded and
     * clears the flag instead.
     */
    private boolean skipCallback;

    public LoopPageChangeListener(ViewPager.OnPageChangeListener delegate, ViewPager viewPager) {
        this.delegate = delegate;
        this.viewPager = viewPager;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == 0) {
            if (viewPager.getCurrentItem() + 1 == 0) {
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1, false);
            } else if (viewPager.getCurrentItem() + 1 == viewPager.getAdapter().getCount() + 1) {
                viewPager.setCurrentItem(0, false);
            }
        }
		delegate.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int i, float arg1, int arg2) {
        delegate.onPageScrolled(i, arg1, arg2);
    }

    @Override
    public void onPageSelected(int i) {
        // Example with an adapter count of 3: position 0 is reported as 2, position 4 as 0, and
        // position 2 as 1.
        if (i == 0) {
            delegate.onPageSelected(viewPager.getAdapter().getCount() - 1);
            skipCallback = true;
        } else if (i == (viewPager.getAdapter().getCount() + 1)) {
            delegate.onPageSelected(0);
            skipCallback = true;
        } else if (!skipCallback) {
            delegate.onPageSelected(i - 1);
        } else {
            skipCallback = false;
        }

    }

}
