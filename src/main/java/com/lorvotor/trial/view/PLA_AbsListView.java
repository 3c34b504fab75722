/*
 * A ListView subclass that adds its own scroll-listener type and LayoutParams type. The scroll
 * bridge forwards the platform's events unchanged, except that the view argument is this list.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * List base of the multi-column (waterfall) list: a ListView whose scroll callbacks and row
 * layout params are given under the PLA names.
 */
public class PLA_AbsListView extends ListView {

    public PLA_AbsListView(Context context) {
        super(context);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hands the list's own scroll callbacks on with this view as the source; null removes it.
     */
    public void setOnScrollListener(final OnScrollListener listener) {
        // This overloads the platform setter rather than overriding it, because the nested
        // OnScrollListener type hides the inherited one. Each call replaces the previously
        // installed wrapper.
        if (listener == null) {
            super.setOnScrollListener(null);
            return;
        }
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(PLA_AbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    public interface OnScrollListener {
        /**
         * These equal the platform constants, so a scrollState value can be compared against
         * either set.
         */
        int SCROLL_STATE_IDLE = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        int SCROLL_STATE_TOUCH_SCROLL = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        int SCROLL_STATE_FLING = AbsListView.OnScrollListener.SCROLL_STATE_FLING;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Adds no fields; it only narrows the constructors to width and height.
     */
    public static class LayoutParams extends AbsListView.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
