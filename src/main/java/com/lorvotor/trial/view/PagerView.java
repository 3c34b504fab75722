/*
 * Pager that wraps any adapter in a LoopPagerAdapter and keeps its public positions one below
 * those its parent class uses: setCurrentItem and a add one, getCurrentItem subtracts one, and
 * getAdapter returns the unwrapped adapter. Page-change listeners are wrapped too. Once a
 * single-touch listener is set, the pager takes every touch and reports taps as positions.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ssk.android.support.v4.view.ViewPager;

public class PagerView extends ViewPager {

    private PagerAdapter adapter;
    private LoopPagerAdapter circleAdapter;

    public PagerView(Context context) {
        super(context);
    }

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A set listener makes this pager claim every touch from its children, so taps on page
        // content all reach onTouchEvent below.
        if (singleTouchListener != null) return true;
        return super.onInterceptTouchEvent(ev);
    }

    PointF downPoint = new PointF();
    PointF currentPoint = new PointF();

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (singleTouchListener != null) {
            currentPoint.x = ev.getX();
            currentPoint.y = ev.getY();
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downPoint.x = ev.getX();
                downPoint.y = ev.getY();
            }
            // A tap is a release less than 15 pixels from the press on both axes; it is reported
            // and consumed, so the parent class never sees that release. Larger moves fall through
            // to normal swiping.
            if (ev.getAction() == MotionEvent.ACTION_UP && (Math.abs(downPoint.x - currentPoint.x) < 15f) && (Math.abs(downPoint.y - currentPoint.y) < 15f)) {
                // With more than one page the shifted position is reported; otherwise the parent
                // class's unshifted index is passed.
                if (adapter.getCount() > 1) {
                    singleTouchListener.onSingleTouch(getCurrentItem());
                } else {
                    singleTouchListener.onSingleTouch(super.getCurrentItem());
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    OnSingleTouchListener singleTouchListener;

    public void setOnSingleTouchListener(OnSingleTouchListener singleTouchListener) {
        this.singleTouchListener = singleTouchListener;
    }

    public interface OnSingleTouchListener {
        void onSingleTouch(int position);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener == null ? null : new LoopPageChangeListener(listener, this));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        // The raw adapter is kept for getAdapter, while the parent class only ever sees the
        // wrapper.
        this.circleAdapter = adapter == null ? null : new LoopPagerAdapter(adapter);
        super.setAdapter(circleAdapter);
        // A non-empty adapter starts at position 0 without animation, which is internal position
        // 1.
        if (adapter != null && adapter.getCount() != 0) {
            setCurrentItem(0, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    public LoopPagerAdapter getCirclePagerAdapter() {
        return this.circleAdapter;
    }

    /**
     * Reverses the shift, so internal position 1 reads as 0.
     */
    @Override
    public int getCurrentItem() {return super.getCurrentItem() - 1;}


    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item + 1, smoothScroll);
    }

    @Override
    public void a(int item, int velocity) {
        super.a(item + 1, velocity);
    }

}
