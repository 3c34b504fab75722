/*
 * A pinned-header list that adds a footer loading panel and requests the next page when the last
 * row scrolls into view. Every scroll event is first passed to the ListScrollListener. When the
 * end is reached, hasMore is true and no load is running, the list shows the footer panel, sets
 * loading, turns off the linked RefreshGroup and calls onLoadMore. The caller must call
 * hideLoading once the page has arrived, to clear the loading flag and turn refresh back on, or no
 * further loads are triggered.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.ssk.libs.pinnedheaderlistview.PinnedHeaderListView;
import com.lorvotor.trial.R;
import com.lorvotor.trial.view.RefreshGroup;

public class StyleListView extends PinnedHeaderListView {

    private View footerView;
    private RefreshGroup refreshGroup;
    private ListScrollListener scrollListener;

    public StyleListView(Context context) {
        this(context, null);
    }

    public StyleListView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.listViewStyle);
    }

    public StyleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public void setRefreshGroup(RefreshGroup refreshGroup) {
        this.refreshGroup = refreshGroup;
    }
    
    public void setOnListScrollListener(ListScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * The internal scroll listener is installed here, so outside code should register through
     * setOnListScrollListener; calling setOnScrollListener directly would replace it and stop
     * load-more.
     */
    private void init() {
        setOnScrollListener(internalScrollListener);
        addFooter();
    }
    
    private void addFooter() {
        FrameLayout panel = new FrameLayout(getContext());
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerView = View.inflate(getContext(), R.layout.meta_footer, null);
        // The footer is always attached to the list, but its loading panel stays hidden until
        // showLoading.
        footerView.findViewById(R.id.load_panel).setVisibility(View.GONE);
        panel.addView(footerView, panelParams);
        addFooterView(panel);
    }

    public void showLoading() {
        if (footerView != null) {
            footerView.findViewById(R.id.load_panel).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Ends a load started in onScroll: it hides the panel, allows the next load-more and lets
     * pull-to-refresh run again.
     */
    public void hideLoading() {
        if (footerView != null) {
            footerView.findViewById(R.id.load_panel).setVisibility(View.GONE);
        }
        loading = false;
        if (refreshGroup != null) {
            refreshGroup.setRefreshEnable(true);
        }
    }
    
    private boolean loading = false;
    /**
     * Set by the caller after each page arrives; while it is false, reaching the end of the list
     * triggers nothing.
     */
    public boolean hasMore = false;

    private OnScrollListener internalScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged2(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (scrollListener != null) {
                scrollListener.onScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // The footer counts in totalItemCount, so the end is reached when the footer row is
            // visible. For example, a first visible item of 10 with 5 visible rows and 15 in total
            // fires the check.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                if (hasMore && !loading) {
                    showLoading();
                    loading = true;
                    if (refreshGroup != null) {
                        refreshGroup.setRefreshEnable(false);
                    }
                    // A listener must be set before hasMore becomes true, because onLoadMore is
                    // called without a null check.
                    scrollListener.onLoadMore();
                }
            }
        }
    };

    public static interface ListScrollListener {
        void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
        void onLoadMore();
        void onScrollStateChanged2(AbsListView view, int scrollState);
    }
}
