/*
 * A ListView that runs load-more paging through a footer panel. Its scroll listener forwards
 * scroll-state changes and watches for the last item becoming visible. When that happens, it shows
 * the footer's load_panel, sets loadingMore, disables refresh on the attached RefreshGroup and
 * calls onLoadMore. The caller must then call hideLoading, which clears the flag and re-enables
 * refresh; until then no further load is triggered.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lorvotor.trial.R;

public class SpecialListView extends ListView {

    // 是否处于加载更多中
    private boolean loadingMore = false;
    /**
     * Load-more fires only while this is true and a scroll-state listener is set.
     */
    public boolean loadMoreEnabled = false;

    private View footerView;

    private OnScrollStateListener scrollStateListener;

    private RefreshGroup refreshGroup;

    public void setRefreshGroup(RefreshGroup refreshGroup) {
        this.refreshGroup = refreshGroup;
    }

    /**
     * Installed by the constructor. Calling setOnScrollListener again would replace it and stop
     * both load-more and state forwarding.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollStateListener != null) {
                scrollStateListener.onScrollStateChanged3(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty list also reports scroll events; those are ignored.
            if (totalItemCount <= 0) {
                return;
            }
            // Example: first visible 5 plus 6 visible equals total 11, so the end of the list is
            // on screen.
            if (firstVisibleItem + visibleItemCount != totalItemCount) {
                return;
            }

            // 滑到底部时触发加载更多
            if (scrollStateListener != null && loadMoreEnabled && !loadingMore) {
                showLoading();
                loadingMore = true;
                if (refreshGroup != null) {
                    refreshGroup.setRefreshEnable(false);
                }
                scrollStateListener.onLoadMore();
            }
        }
    };

    public SpecialListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListeners();
    }

    public SpecialListView(Context context) {
        this(context, null);
    }

    public SpecialListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }


    private void initListeners() {
        setOnScrollListener(scrollListener);
        addLoadingFooter();
    }

    private void addLoadingFooter() {
        FrameLayout footerContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        footerView = View.inflate(getContext(), R.layout.meta_footer, null);
        // The panel starts hidden, so the footer shows nothing until showLoading.
        footerView.findViewById(R.id.load_panel).setVisibility(View.GONE);
        footerContainer.addView(footerView, lp);
        addFooterView(footerContainer);
    }

    public void showLoading() {
        if (footerView !=null) {
            footerView.findViewById(R.id.load_panel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called once a load finishes; otherwise loadingMore stays true and the end of the
     * list never triggers another load.
     */
    public void hideLoading() {
        if (footerView != null) {
            footerView.findViewById(R.id.load_panel).setVisibility(View.GONE);
        }
        loadingMore = false;
        if (refreshGroup != null) {
            refreshGroup.setRefreshEnable(true);
        }
    }

    public void setOnScrollStateListener(OnScrollStateListener listener) {
        scrollStateListener = listener;
    }

    public static interface OnScrollStateListener {
        void onLoadMore();

        void onScrollStateChanged3(AbsListView view, int scrollState);
    }

}
