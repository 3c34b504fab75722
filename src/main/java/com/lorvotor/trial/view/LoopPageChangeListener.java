package com.lorvotor.trial.view;

import ssk.android.support.v4.view.ViewPager;

/**
 * ViewPager切换事件处理类
 */
public class LoopPageChangeListener implements ViewPager.f {

    private ViewPager viewPager;
    private ViewPager.f delegate;
    private boolean skipCallback;

    public LoopPageChangeListener(ViewPager.f delegate, ViewPager viewPager) {
        this.delegate = delegate;
        this.viewPager = viewPager;
    }

    @Override
    public void b(int state) {
        // Once scrolling settles on a padding page, jump without animation to the matching real
        // page.
        if (state == 0) {
            if (viewPager.getCurrentItem() + 1 == 0) {
                viewPager.a(viewPager.getAdapter().a() - 1, false);
            } else if (viewPager.getCurrentItem() + 1 == viewPager.getAdapter().a() + 1) {
                viewPager.a(0, false);
            }
        }
		// The delegate gets the state after any jump has been made.
		delegate.b(state);
    }

    @Override
    public void a(int i, float arg1, int arg2) {
        delegate.a(i, arg1, arg2);
    }

    /**
     * Padding pages 0 and count+1 report the last and first real pages, then the next callback,
     * set off by the jump, is swallowed.
     */
    @Override
    public void a(int i) {
        if (i == 0) {
            delegate.a(viewPager.getAdapter().a() - 1);
            skipCallback = true;
        } else if (i == (viewPager.getAdapter().a() + 1)) {
            delegate.a(0);
            skipCallback = true;
        } else if (!skipCallback) {
            // Positions shift down by one, so pager page 1 is real page 0.
            delegate.a(i - 1);
        } else {
            skipCallback = false;
        }

    }

}
