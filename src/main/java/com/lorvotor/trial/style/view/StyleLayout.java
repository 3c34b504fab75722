/*
 * Fetches a StyleFormData page for a url and renders it inside a pull-to-refresh frame, either as
 * grouped rows in StyleListView through StyleListAdapter or as a waterfall grid run by
 * StyleListController. A load goes load/loadAt/refresh, then loadInternal, startPull and pullData,
 * then DataPullover; replies come back through FormDataCallback or LatchDataCallback into
 * onDataReceived or onDataError, and from there into renderData. Each navigation step saves a
 * HistoryState of url, scroll offset, extras and per-group bundles into HistoryStack, so returning
 * to an index restores its scroll. A view state restored by the framework is parked in
 * pendingState and applied when the next pull's data arrives. The DataPullover must be set before
 * loading, or pullData does nothing.
 */
package com.lorvotor.trial.style.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.ndaction.BtyeXAction;
import com.lorvotor.trial.ndaction.NdAction;
import com.lorvotor.trial.ndaction.NdActionRunner;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleGroup;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StylePageLoader;
import com.lorvotor.trial.style.StylePagination;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.solmevo.trial.util.AppUtils;
import com.lorvotor.trial.view.MultiColumnListView;
import com.lorvotor.trial.view.RefreshGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Children are added as share view, list, error view and loading view; the loading view is added
 * last and so sits on top. listIndex and waterfallIndex both record the list's child slot, because
 * initWaterfall creates the waterfall view without adding it, so whichever list is shown takes
 * that same slot.
 */
public class StyleLayout extends RefreshGroup implements StyleLifecycle {
    public static final int    MODE_NONE    = 0;
    /**
     * Passed to RefreshGroup.setMode in initViews; MODE_NONE is not used in this class.
     */
    public static final int    MODE_SCROLL  = 3;
    /**
     * Its forms are released in resetState whenever the page is reset.
     */
    public StyleZoneManager    styleViewBuilder;
    public boolean                 viewPageDampingSupport  = true;
    public Bundle arguments;
    public DataPullover        dataPullover;
    public ImageLoader         drawablePullover;
    public BitmapCache         drawableObserver;
    public StylePageLoader     styleManager;
    public int                 modelCode;
    public StyleListView styleListView;
    public  View shareView;
    /**
     * Receives every rendered form from renderData, and onDataCleared(null) when a load fails with
     * no form shown yet.
     */
    private OnFormDataListener listener;
    private FormDataCallback   callback;
    /**
     * The last rendered form; onDataError uses whether it is null to choose between a toast and
     * the full error page.
     */
    private StyleFormData      formData;
    private StyleListAdapter   listAdapter;
    /**
     * Set by onRestoreInstanceState. While non-null, pullData reads from the cache instead of the
     * network, and onDataReceived renders with its history in place of the computed one.
     */
    private SavedState         pendingState;
    /**
     * Index and url of the page now on screen, recorded when its data arrives; buildHistoryState
     * snapshots these, not the pending request. historyIndex starts at 0 as an int field default.
     */
    private int                historyIndex;
    private String             historyUrl;
    /**
     * Url and index of the latest request, set in startPull before fetching; onDataReceived
     * renders only replies whose requestId equals cIndex, so an older reply is dropped.
     */
    private String             url;
    private int                cIndex;
    /**
     * Raised by pushHistory and lowered by getHistoryState; only read by encodeState and
     * describePosition.
     */
    private int                layer;
    private HistoryState       lastHistoryState;
    private HistoryStack       historyStack;
    /**
     * Key-value store for the current page. renderData swaps in the restored history's Bundle
     * object and each snapshot stores this same reference.
     */
    private Bundle             extras;
    private View               errorView;
    private View               loadingView;
    private StyleListController helperView;
    private int                listIndex;
    private int                waterfallIndex;
    private MultiColumnListView waterfallView;
    private NdDataConst.FormStyle formStyle;
    private StylePagination    pageInfo;
    private View               loadView;
    private ImageView          loadBar;
    private ProgressBar        progressBar;
    /**
     * True until the first hideLoading; afterwards showLoading shows the small progress bar
     * instead of the full load view unless forced.
     */
    private boolean            loadViewVisible         = true;
    /**
     * The drawLoading flag of the latest refresh; pullData shows the overlay for a network fetch
     * only when it is true. It starts true, so loads made before any refresh show it.
     */
    private boolean            refreshFlag             = true;
    /**
     * Set true by renderData when the form has a waterfall group and false when it falls back to
     * the list.
     */
    private boolean            dataAvailable           = true;
    /**
     * Pull-to-refresh handler: it clears the saved lastHistoryState and reloads with no overlay
     * and autoSelect false, so the RESET reply rebuilds the list adapter and scrolls to the top.
     */
    private RefreshGroup.OnHeaderRefreshListener refreshListener = new RefreshGroup.OnHeaderRefreshListener() {
        @Override
        public void onRefreshStateChanged(int state) {
        }

        @Override
        public void onRefresh() {
            setmHistoryState(null);
            refresh(false, false);
        }
    };
    /**
     * Only onLoadMore acts; reaching the list end asks for the next page with restore false.
     */
    public StyleListView.ListScrollListener     scrollListener          = new StyleListView.ListScrollListener() {
        @Override
        public void onScrollStateChanged2(AbsListView view, int scrollState) {

        }

        @Override
        public void onScrolled(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {

        }

        @Override
        public void onLoadMore() {
            requestNextPage(false);
        }
    };
    /**
     * Results of next-page loads from StylePageLoader; both outcomes first hide the paging
     * spinners of the waterfall and the list.
     */
    public StylePageLoader.PageListener pageLoadListener    = new StylePageLoader.PageListener() {
        @Override
        public void onLoaded(StylePagination pageInfo, StyleFormData formData, boolean refresh) {
            if (helperView != null) {
                helperView.hideLoadingPanel();
                // On a refresh load the waterfall section is re-bound from the new form's
                // waterfall group, if it has one.
                if (refresh && formData != null) {
                    StyleGroup formGroup = StyleHelper.findWaterfallGroup(formData);
                    if (formGroup != null) {
                        helperView.showSection(formGroup);
                    }
                }
            }
            if (styleListView != null) {
                styleListView.hideLoading();
            }
            // Identity check: a reply for a pagination object that resetState cleared or
            // setPageInfo replaced does not refresh the adapter.
            if (pageInfo == StyleLayout.this.pageInfo) {
                refreshAdapter(false);
            }
        }

        @Override
        public void onFailed(StylePagination pageInfo) {
            if (helperView != null) {
                helperView.hideLoadingPanel();
            }
            if (styleListView != null) {
                styleListView.hideLoading();
            }
            // A failed page keeps the rows already shown and only shows a toast.
            ToastUtils.showShortResource(R.string.network_error);
        }
    };

    public StyleLayout(Context context) {
        this(context, null);
    }

    public StyleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initFields must run before initViews: initWaterfall asks helperView for the waterfall view
     * and would leave it null if the controller did not exist yet.
     */
    public StyleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFields(context);
        initViews(context);
    }

    public void setStyleViewBuilder(StyleZoneManager builder) {
        styleViewBuilder = builder;
    }

    public void setListener(OnFormDataListener l) {
        listener = l;
    }

    public void setDataPullover(DataPullover pullover) {
        dataPullover = pullover;
    }

    public void setDrawablePullover(ImageLoader pullover) {
        drawablePullover = pullover;
    }

    public void setStyleDrawableObserver(BitmapCache observer) {
        drawableObserver = observer;
    }

    public StyleFormData getStyleFormData() {
        return formData;
    }

    public StyleListView getStyleListView() {
        return this.styleListView;
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public void setViewPageDampingSupport(boolean viewPageDampingSupport) {
        this.viewPageDampingSupport = viewPageDampingSupport;
    }

    public void setArguments(Bundle argumnets) {
        this.arguments = argumnets;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public StylePagination getPageInfo() {
        return pageInfo;
    }

    /**
     * hasMore is set on both hosts, true only when pageInfo is non-null and hasNext() is true;
     * null pagination turns off load-more in both.
     */
    public void setPageInfo(StylePagination pageInfo) {
        this.pageInfo = pageInfo;
        if (helperView != null) {
            if (pageInfo != null && pageInfo.hasNext()) {
                helperView.hasMore = true;
            } else {
                helperView.hasMore = false;
            }
        }
        if (styleListView != null) {
            if (pageInfo != null && pageInfo.hasNext()) {
                styleListView.hasMore = true;
            } else {
                styleListView.hasMore = false;
            }
        }
    }

    /**
     * Creates the collaborators that the views need; the page loader comes from
     * StylePageLoader.getInstance rather than a new instance.
     */
    private void initFields(Context context) {
        styleManager = StylePageLoader.getInstance();
        historyStack = new HistoryStack();
        extras = new Bundle();
        modelCode = 0;
        callback = new FormDataCallback();
        helperView = new StyleListController(this, context);
    }

    /**
     * Order matters: the indices are read right after each init call, so they must follow the
     * child added by initListView. Pull-to-refresh is disabled by initLoadingView until the first
     * hideLoading.
     */
    private void initViews(Context context) {
        super.setupHeaderView();
        super.setMode(MODE_SCROLL);
        super.setOnHeaderViewRefreshListener(this.refreshListener);
        initShareView(context);
        initListView(context);
        // Index of the list among the children, used by switchToList to put it back in the same
        // place after switchToWaterfall removed it.
        listIndex = getChildCount() - 1;
        initWaterfall();
        // initWaterfall adds no child, so this equals listIndex and the waterfall is later
        // inserted at the list's slot.
        waterfallIndex = getChildCount() - 1;
        initErrorView();
        initLoadingView();
    }

    /**
     * Forwards resume to the controller's style views and to each StyleView that is a current
     * child of the list; rows not attached at that moment are not reached.
     */
    @Override
    public void onResume() {
        if (helperView != null) {
            helperView.resumeStyleViews();
        }
        if (styleListView != null
                && styleListView.getChildCount() > 0) {
            int count = styleListView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = styleListView.getChildAt(i);
                if (view != null && view instanceof StyleView) {
                    ((StyleView) view).onResume();
                }
            }
        }
    }

    /**
     * Same walk as onResume, forwarding pause.
     */
    @Override
    public void onPause() {
        if (helperView != null) {
            helperView.pauseStyleViews();
        }
        if (styleListView != null
                && styleListView.getChildCount() > 0) {
            int count = styleListView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = styleListView.getChildAt(i);
                if (view != null && view instanceof StyleView) {
                    ((StyleView) view).onPause();
                }
            }
        }
    }

    /**
     * Cancels page loads through styleManager before the controller and attached StyleView rows
     * are destroyed.
     */
    @Override
    public void onDestroy() {
        if (styleManager != null) {
            styleManager.cancelAll();
        }
        if (helperView != null) {
            helperView.destroyStyleViews();
        }
        if (styleListView != null
                && styleListView.getChildCount() > 0) {
            int count = styleListView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = styleListView.getChildAt(i);
                if (view != null && view instanceof StyleView) {
                    ((StyleView) view).onDestroy();
                }
            }
        }
    }

    private void initListView(Context context) {
        listAdapter = new StyleListAdapter(context, this);

        // If the inflated root is not a StyleListView, a plain one is built so styleListView is
        // never null after this.
        View view = View.inflate(context, R.layout.layout_stylelistview, null);
        if (view != null && view instanceof StyleListView) {
            styleListView = (StyleListView) view;
        } else {
            styleListView = new StyleListView(context);
        }
        // -1 is MATCH_PARENT for both width and height.
        addView(styleListView, new FrameLayout.LayoutParams(-1, -1));
        // A transparent selector and cache hint stop a coloured highlight or fill behind rows
        // during press and scroll.
        styleListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        styleListView.setCacheColorHint(Color.TRANSPARENT);
        styleListView.setDivider(null);
        styleListView.setAdapter(listAdapter);
        styleListView.setScrollingCacheEnabled(false);
        styleListView.setFadingEdgeLength(0);
        styleListView.setOnListScrollListener(scrollListener);
    }

    private void initErrorView() {
        errorView = View.inflate(getContext(), R.layout.layout_error, null);
        // Being clickable, the error view takes touches so they do not reach the list underneath.
        errorView.setClickable(true);
        Button bn = (Button) errorView.findViewById(R.id.reloadbtn);
        bn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads with the overlay shown and autoSelect false, so the reply starts from
                // the top.
                refresh(true, false);
            }
        });
        errorView.setVisibility(GONE);
        addView(errorView);
    }

    /**
     * bringToFront is needed because the error view was added before the loading view and would
     * otherwise sit below it.
     */
    public void showError() {
        if (errorView != null) {
            errorView.bringToFront();
            errorView.setVisibility(VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE, so the view keeps its layout but is not drawn.
     */
    public void hideError() {
        if (errorView != null) {
            errorView.setVisibility(INVISIBLE);
        }
    }

    /**
     * The loadBar background must be an AnimationDrawable or the cast throws; the animation is
     * started once here and keeps running while hidden.
     */
    private void initLoadingView() {
        loadingView = View.inflate(getContext(), R.layout.layout_page_loading,
                null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        addView(loadingView, params);
        if (loadingView != null) {
            loadView = loadingView.findViewById(R.id.loadView);
            loadBar = (ImageView) loadingView.findViewById(R.id.loadBar);
            AnimationDrawable anim = (AnimationDrawable) loadBar.getBackground();
            anim.start();
            progressBar = (ProgressBar) loadingView
                    .findViewById(R.id.progressBar);
        }
        // Pull-to-refresh stays off until hideLoading, so the user cannot pull while the first
        // page loads.
        setRefreshEnable(false);
    }

    public void showLoading() {
        showLoading(false);
    }

    /**
     * Does nothing while the pull-to-refresh header is active, so a pull never also shows the
     * overlay. For example, a second load with force false shows only the progress bar, because
     * hideLoading cleared loadViewVisible. force true hides both list hosts and always shows the
     * full load view.
     */
    public void showLoading(boolean force) {
        if (isRefreshing()) {
            return;
        }
        setRefreshEnable(false);
        if (loadingView != null) {
            loadingView.bringToFront();
            loadingView.setVisibility(VISIBLE);
        }
        if (loadView != null) {
            if (!loadViewVisible) {
                loadView.setVisibility(INVISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(VISIBLE);
                }
            } else {
                loadView.setVisibility(VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
            }
        }
        if (force) {
            if (helperView != null) {
                helperView.hideList();
            }
            if (styleListView != null) {
                styleListView.setVisibility(GONE);
            }
            if (loadView != null) {
                loadView.setVisibility(VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Reverses showLoading, shows both list hosts and clears loadViewVisible for good, so later
     * non-forced overlays use the progress bar.
     */
    public void hideLoading() {
        setRefreshEnable(true);
        this.loadViewVisible = false;
        if (loadingView != null) {
            loadingView.setVisibility(INVISIBLE);
        }
        if (helperView != null) {
            helperView.showList();
        }
        if (styleListView != null) {
            styleListView.setVisibility(VISIBLE);
        }
    }

    /**
     * True while the loading overlay is visible, whether it shows the full load view or the
     * progress bar.
     */
    public boolean isLoading() {
        return (loadingView != null && loadingView.getVisibility() == VISIBLE);
    }

    public void refresh(boolean drawLoading, boolean autoSelect) {
        refresh(drawLoading, autoSelect, null);
    }

    /**
     * The empty string becomes the remove list of refreshWithParams; its empty check skips it, so
     * the url is reloaded unchanged.
     */
    public void refresh(boolean drawLoading, boolean autoSelect, CountDownLatch latch) {
        refreshWithParams(drawLoading, autoSelect, false, latch, "");
    }

    /**
     * Reloads the current index with RESET after removing query parameters named in remList.
     * Example: url a?x=1&y=2 with rem x=1 matches ?x=1, so x=1& is removed giving a?y=2; with rem
     * y=2 only &y=2 matches, giving a?x=1. startPull then stores the shortened url, so later
     * refreshes keep the removal.
     */
    public void refreshWithParams(boolean drawLoading, boolean autoSelect, boolean clearExtras,
                                  CountDownLatch latch, String... remList) {
        if (drawLoading) {
            showLoading();
        }
        // Saved before loading so pullData knows whether the network fetch should show the
        // overlay.
        refreshFlag = drawLoading;
        String nUrl = url;
        if (!TextUtils.isEmpty(nUrl) && remList != null && remList.length > 0) {
            for (String rem : remList) {
                if (!TextUtils.isEmpty(rem)) {
                    if (nUrl.indexOf("?" + rem) != -1) {
                        nUrl = nUrl.replace((rem + "&"), "");
                    } else if (nUrl.indexOf("&" + rem) != -1) {
                        nUrl = nUrl.replace(("&" + rem), "");
                    }
                }
            }
        }
        loadInternal(cIndex, nUrl, StylePullFlag.HDOpt.RESET, true, false,
                autoSelect, clearExtras, latch);
    }

    /**
     * Index -1 makes history use push and pop on the stack instead of index slots.
     */
    public void load(String url, boolean restore) {
        loadAt(-1, url, restore);
    }

    /**
     * Loads as a new navigation step (PUSH) at the given index, keeping the current layer and
     * restoring scroll on arrival.
     */
    public void loadAt(int context, String url, boolean restore) {
        loadInternal(context, url, StylePullFlag.HDOpt.PUSH, false, restore);
    }

    private void loadInternal(int context, String url,
                              StylePullFlag.HDOpt pushHistory, boolean resetLayer, boolean restore) {
        loadInternal(context, url, pushHistory, resetLayer, restore, true,
                false, null);
    }

    /**
     * Like load, but the caller picks layer reset, overlay forcing, scroll restore and whether
     * extras are cleared when the data is rendered.
     */
    public void loadWithFlags(String url,
                              boolean resetLayer, boolean restore, boolean restoreScroll,
                              boolean clearExtrasFlag
    ) {
        loadInternal(-1, url, StylePullFlag.HDOpt.PUSH, resetLayer, restore, restoreScroll,
                clearExtrasFlag, null);
    }

    private void loadInternal(int context, String url,
                              StylePullFlag.HDOpt pushHistory, boolean resetLayer, boolean restore,
                              boolean restoreScroll, boolean clearExtrasFlag, CountDownLatch latch
    ) {
        startPull(context, url, null, pushHistory, resetLayer, restore, restoreScroll,
                clearExtrasFlag, latch);
    }

    /**
     * cIndex and url are stored before any request goes out, so the reply can be matched in
     * onDataReceived. The flag carries cIndex as its requestId; its only caller passes null
     * extras.
     */
    private void startPull(final int cIndex, final String url, Bundle extras,
                           final StylePullFlag.HDOpt pushHistory, final boolean resetLayer, final boolean restore,
                           final boolean scrollAutoSelect, final boolean  clearExtrasFlag,
                           final CountDownLatch latch) {
        this.cIndex = cIndex;
        this.url = url;
        final StylePullFlag flag = StylePullFlag.create(cIndex, extras,
                pushHistory, null, scrollAutoSelect, clearExtrasFlag);
        // An xaction:byte(...) url is handled by the action runner, which rewrites it into a final
        // url plus parameters before pulling. Only when the runner declines (a plain url) is the
        // url fetched as given.
        boolean handled = NdActionRunner.launchByteAction(url,
                new BtyeXAction.OnReadByteListener() {
                    // Returns true even for a null entity, in which case nothing is pulled.
                    @Override
                    public boolean onRead(NdAction.Entity entity) {
                        if (entity != null) {
                            pullData(entity.getUrl(), flag, entity.getContentValues(), resetLayer,
                                    restore, latch);
                        }
                        return true;
                    }
                });
        if (!handled) {
            pullData(url, flag, null, resetLayer, restore, latch);
        }
    }

    /**
     * Does nothing for an empty url or a missing DataPullover. The cache path built from url and
     * params is passed as the expiry key to both submit calls.
     */
    private void pullData(String url, DataPullover.PullOptions reqeuster,
                          ContentValues params, boolean resetLayer, boolean restore, CountDownLatch latch) {
        if (!TextUtils.isEmpty(url) && dataPullover != null) {
            String expired = dataPullover.buildCachePath(
                    DataPullover.Protocol.ACT, url, null, params,
                    StyleFormData.class);
            // After a state restore, the page comes from the cache through LatchDataCallback,
            // which refreshes from the network if the cached copy is reported expired.
            if (pendingState != null) {
                dataPullover.submitCached(DataPullover.Protocol.ACT,
                        StyleFormData.class, reqeuster, expired, true,
                        new LatchDataCallback(latch));
            } else {
                if (refreshFlag) {
                    // restore forces the full overlay and hides the list hosts while fetching.
                    showLoading(restore);
                }
                // The network request uses the signed url, while the cache path was built from the
                // unsigned one; the reply arrives at FormDataCallback.
                dataPullover.submitFetchAfter(DataPullover.Protocol.ACT,
                        UrlUtils.signUrl(null, url), StyleFormData.class,
                        reqeuster, expired, callback, resetLayer, latch);
            }
        }
    }

    /**
     * Ends any pull-to-refresh and, for every reply, hides the overlay and the error page, even a
     * stale one. Only a reply whose requestId equals cIndex is rendered; the flag's option decides
     * how history changes and which saved state is used for scroll and extras.
     */
    public void onDataReceived(StyleFormData data, DataPullover.PullOptions reqeuster) {
        finishRefresh();
        StyleLayout.HistoryState state = null;
        if (reqeuster != null && reqeuster.requestId == cIndex) {
            boolean scrollAutoSelect = true;
            boolean clearExtrasFlag = false;
            if (reqeuster instanceof StyleLayout.StylePullFlag) {
                StyleLayout.StylePullFlag flag = (StyleLayout.StylePullFlag) reqeuster;
                clearExtrasFlag = flag.clearExtrasFlag;
                scrollAutoSelect = flag.restoreScroll;
                // PUSH: with a non-negative historyIndex the state saved for the target slot is
                // read first, then the page being left is snapshotted by pushHistory. On the first
                // load(url), cIndex is -1 and historyIndex 0, so an empty stack is popped to null
                // and nothing is pushed because historyUrl is still empty.
                if (flag.option == StyleLayout.StylePullFlag.HDOpt.PUSH) {
                    if (historyIndex >= 0) {
                        state = this.getHistoryState();
                    }
                    pushHistory();
                } else if (flag.option == StyleLayout.StylePullFlag.HDOpt.RESET) {
                    scrollAutoSelect = flag.restoreScroll;
                    state = resetHistory();
                    resetState(scrollAutoSelect);
                    if (listAdapter != null) {
                        listAdapter.clearData();
                    }
                } else if (flag.restoreState != null) {
                    state = flag.restoreState;
                    historyIndex = cIndex;
                    historyUrl = url;
                } else {
                    state = getHistoryState();
                    historyIndex = cIndex;
                    historyUrl = url;
                }
            }
            // A restored view state wins over any state computed above and is used only once.
            if (pendingState != null && pendingState.history != null) {
                state = pendingState.history;
                pendingState = null;
            }
            renderData(data, state, scrollAutoSelect, clearExtrasFlag);
        }
        hideLoading();
        hideError();
    }

    /**
     * Replies are not matched by requestId here, so any failure ends refresh and loading. With a
     * form on screen it is kept and a toast is shown; with none, the error page appears and the
     * listener is told the data is gone.
     */
    public void onDataError(int object, DataPullover.PullOptions reqeuster) {
        finishRefresh();
        hideLoading();
        if (formData != null) {
            ToastUtils.showShortResource(R.string.tip_net_process);
        } else {
            showError();
            if (listener != null) {
                listener.onDataCleared(null);
            }
        }
    }

    /**
     * Replaces the shown form and notifies the listener first, then picks the host: a form with a
     * waterfall group goes to the controller, any other form is split into groups for the list
     * adapter.
     */
    private void renderData(StyleFormData formData, StyleLayout.HistoryState state, boolean scrollAutoSelect, boolean clearExtrasFlag) {
        this.formData = formData;
        if (listener != null) {
            listener.onDataUpdated(this.formData);
        }
        SparseArray<Bundle> bundles = null;
        if (state != null) {
            // The restored Bundle object itself becomes the live extras, so later setters also
            // change that history entry.
            this.extras = state.extras;
            bundles = toBundleArray(state.objects);
        }
        if (clearExtrasFlag) {
            // Runs after the swap, so it empties the restored extras; when no state was given it
            // empties the previous page's Bundle.
            extras.clear();
        }
        StyleGroup waterfallGroup = StyleHelper.findWaterfallGroup(formData);
        if (waterfallGroup != null) {
            dataAvailable = true;
            this.switchToWaterfall();
            if (helperView != null && waterfallGroup != null) {
                formStyle = NdDataConst.FormStyle.WATERFALL_FLOW;
                helperView.bindData(state, scrollAutoSelect, bundles, waterfallGroup, formData, formStyle);
            }
        } else {
            dataAvailable = false;
            switchToList();
            boolean pendingData = false;
            if (listAdapter != null) {
                // Each group gets its saved bundle by key; without a state an empty array is used,
                // so nothing carries over from the previous page.
                listAdapter.bundles = (bundles == null ? new SparseArray<Bundle>()
                        : bundles);
                ArrayList<StyleGroup> sforms = StyleHelper.groupForms(formData);
                String title = this.formData != null
                        && this.formData.Form != null ? this.formData.Form.Caption
                        : "";
                listAdapter.setData(sforms, title);
                listAdapter.notifyDataSetChanged();
                pendingData = hasPendingData(sforms);
            }
            // Scroll is set after notifyDataSetChanged so positions refer to the new rows;
            // scrollAutoSelect false always goes to the top.
            if (!pendingData && styleListView != null) {
                if (scrollAutoSelect) {
                    setHistoryState(state);
                } else {
                    styleListView.setSelectionFromTop(0, 0);
                }
            }
        }
    }

    /**
     * With a negative cIndex the stack top is popped; otherwise slot cIndex+1 is read and left in
     * place. Example: cIndex 2 reads key 3. layer is lowered even when nothing is found.
     */
    public HistoryState getHistoryState() {
        HistoryState state = null;
        if (historyStack != null) {
            if (this.cIndex < 0) {
                state = historyStack.pop();
            } else {
                state = historyStack.get(nextIndex(cIndex));
            }
        }
        layer--;
        return state;
    }

    /**
     * Snapshots the page being left under its own historyIndex, then pushes it or puts it at
     * historyIndex+1. Example: leaving index 0 stores the snapshot at key 1, which getHistoryState
     * reads when cIndex is 0 again. The new page is then recorded and layer rises.
     */
    private void pushHistory() {
        if (historyStack != null && !TextUtils.isEmpty(historyUrl)) {
            HistoryState history = buildHistoryState();
            if (historyIndex < 0) {
                historyStack.push(history);
            } else {
                historyStack.put(nextIndex(historyIndex), history);
            }
        }
        historyIndex = cIndex;
        historyUrl = url;
        layer++;
    }

    /**
     * For a negative cIndex the top entry is replaced by a fresh snapshot, which is returned; for
     * other indices the snapshot is put at cIndex+1 and null is returned.
     */
    private HistoryState resetHistory() {
        if (historyStack != null && !TextUtils.isEmpty(url)) {
            HistoryState state = buildHistoryState();
            if (cIndex < 0) {
                historyStack.pop();
                historyStack.push(state);
                return state;
            } else {
                historyStack.put(nextIndex(cIndex), state);
            }
        }
        return null;
    }

    /**
     * Cancels page loads and clears paging, adapters, history and built forms before a reset
     * render. pageInfo is cleared directly, so hasMore keeps its old value until setPageInfo. A
     * false argument also gives the list a fresh StyleListAdapter.
     */
    public final void resetState(boolean resetAdapter) {
        if (styleManager != null) {
            styleManager.cancelAll();
        }
        pageInfo = null;
        if (styleListView != null) {
            styleListView.hideLoading();
        }
        if (helperView != null) {
            helperView.resetAdapter(resetAdapter);
        }
        if (!resetAdapter && styleListView != null) {
            listAdapter = new StyleListAdapter(getContext(), this);
            styleListView.setAdapter(listAdapter);
        }
        if (this.historyStack != null) {
            this.historyStack.clear();
        }
        if (styleViewBuilder != null) {
            styleViewBuilder.releaseForms();
        }
    }

    /**
     * Returns null when no page has been recorded. Position and offset come from the waterfall
     * controller, then from the list if it has children. Example: first visible row 5 with its top
     * at -40 gives position 5 and y -40, which setSelectionFromTop(5, -40) restores. extras is
     * stored by reference.
     */
    public StyleLayout.HistoryState buildHistoryState() {
        StyleLayout.HistoryState state = null;
        if (!TextUtils.isEmpty(historyUrl)) {
            int position = 0;
            int y = 0;
            if (helperView != null) {
                int[] scroll = helperView.getScrollPosition();
                if (scroll != null && scroll.length == 2) {
                    position = scroll[0];
                    y = scroll[1];
                }
            }
            if (styleListView != null
                    && styleListView.getChildCount() > 0) {
                position = styleListView.getFirstVisiblePosition();
                View first = styleListView.getChildAt(0);
                if (first != null && first.getVisibility() == View.VISIBLE) {
                    y = first.getTop();
                }
            }
            state = StyleLayout.HistoryState
                    .create(historyIndex, historyUrl, position, y);
            state.extras = this.extras;
        }
        return state;
    }

    /**
     * Returns null for null or empty input; entries that are not Bundles are dropped.
     */
    private SparseArray<Bundle> toBundleArray(
            SparseArray<Object> objectArray) {
        SparseArray<Bundle> bundles = null;
        if (objectArray != null && objectArray.size() > 0) {
            bundles = new SparseArray<>();
            int count = objectArray.size();
            for (int i = 0; i < count; i++) {
                int group = objectArray.keyAt(i);
                Object value = objectArray.get(group);
                if (value != null && value instanceof Bundle) {
                    bundles.put(group, (Bundle) value);
                }
            }
        }
        return bundles;
    }

    /**
     * Passing true rebuilds the groups and caption from the current form before notifying; false
     * only notifies, for example after a page was added to the data.
     */
    public void refreshAdapter(boolean resetDatas) {
        if (helperView != null) {
            helperView.notifyDataChanged();
        }
        if (listAdapter != null) {
            if (resetDatas) {
                ArrayList<StyleGroup> forms = StyleHelper
                        .groupForms(formData);
                String title = formData != null && formData.Form != null ? formData.Form.Caption
                        : "";
                listAdapter.setData(forms, title);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null state sends the list to the top; the controller receives the state as given, null
     * included.
     */
    public void setHistoryState(StyleLayout.HistoryState state) {
        if (helperView != null) {
            helperView.restoreScroll(state);
        }
        if (styleListView != null) {
            if (state != null) {
                int position = state.position;
                int y = state.y;
                styleListView.setSelectionFromTop(position, y);
            } else {
                styleListView.setSelectionFromTop(0, 0);
            }
        }
    }

    /**
     * Only stored here; the refresh listener sets it to null before each pull-to-refresh.
     */
    public void setmHistoryState(StyleLayout.HistoryState state) {
        this.lastHistoryState = state;
    }

    public StyleLayout.HistoryState getmHistoryState() {
        return lastHistoryState;
    }

    public Parcelable saveState() {
        return this.onSaveInstanceState();
    }

    public void restoreState(Parcelable state) {
        onRestoreInstanceState(state);
    }

    /**
     * The snapshot includes the controller's data and the per-group bundles, so after recreation
     * the page can come back at the same scroll.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        StyleLayout.SavedState ss = new StyleLayout.SavedState(superState);
        ss.history = buildCurrentHistoryState();
        return ss;
    }

    /**
     * The cast requires a SavedState. Nothing is applied now: the state waits in pendingState
     * until the next pull's data is rendered.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        StyleLayout.SavedState ss = (StyleLayout.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.pendingState = ss;
    }

    /**
     * Lets the controller add its data to the snapshot, then copies the adapter's group bundles
     * into objects so they are parceled with it; with no page recorded the controller receives
     * null.
     */
    public StyleLayout.HistoryState buildCurrentHistoryState() {
        StyleLayout.HistoryState state = buildHistoryState();
        if (helperView != null) {
            helperView.saveHistory(state);
        }
        if (state != null && listAdapter != null) {
            state.objects = toObjectArray(listAdapter.bundles);
        }
        return state;
    }

    /**
     * Returns null for null or empty input; null bundles are skipped and the rest keep their group
     * keys.
     */
    public SparseArray<Object> toObjectArray(SparseArray<Bundle> bundles) {
        SparseArray<Object> objects = null;
        if (bundles != null && bundles.size() > 0) {
            objects = new SparseArray<>();
            int count = bundles.size();
            for (int i = 0; i < count; i++) {
                int group = bundles.keyAt(i);
                Bundle bundle = bundles.get(group);
                if (bundle != null) {
                    objects.put(group, bundle);
                }
            }
        }
        return objects;
    }

    // Packs the code with the current index (bits 16+) and layer (bits 8+).
    public int encodeState(int code) {
        // Example: code 5, cIndex 2 and layer 1 give 131072 | 256 | 5 = 131333. A cIndex of -1
        // sets all high bits, so code 5 at layer 1 gives -65275; a code or layer of 256 or more
        // overlaps the next field.
        return (code | (cIndex << 16 | (layer << 8)));
    }

    public String getTabIndexKey(int tabIndex) {
        // Example: tab 3 gives item_tabindex_3.
        return "item_tabindex_" + tabIndex;
    }

    /**
     * Text for logs, built from cIndex, layer and the given position.
     */
    public String describePosition(int position) {
        return "cIndex=" + cIndex + ", layer=" + layer + ", position="
                + position;
    }

    /**
     * Reads and writes below all go to the current page's extras, which renderData may swap and
     * history saves.
     */
    public final boolean hasExtra(String key) {
        return extras != null ? extras.containsKey(key) : false;
    }

    public final void removeExtra(String key) {
        if (extras != null) {
            extras.remove(key);
        }
    }

    public final void clearExtras() {
        if (extras != null) {
            extras.clear();
        }
    }

    public final void setInt(String key, int value) {
        setInt(key, value, true);
    }

    /**
     * override false keeps an existing value. Example: setInt("k", 1) then setInt("k", 2, false)
     * leaves 1; with true it becomes 2.
     */
    public void setInt(String key, int value, boolean override) {
        if (extras != null && (!extras.containsKey(key) || override)) {
            extras.putInt(key, value);
        }
    }

    public final int getInt(String key, int defaultValue) {
        return extras != null ? extras.getInt(key, defaultValue) : defaultValue;
    }

    public final void setBoolean(String key, boolean value) {
        setBoolean(key, value, true);
    }

    /**
     * Same rule as the int setter: without override an existing key keeps its value.
     */
    public void setBoolean(String key, boolean value, boolean override) {
        if (extras != null && (!extras.containsKey(key) || override)) {
            extras.putBoolean(key, value);
        }
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return extras != null ? extras.getBoolean(key, defaultValue)
                : defaultValue;
    }

    public final void setSerializable(String key, Serializable value) {
        setSerializable(key, value, true);
    }

    /**
     * Same override rule; the value is stored as given, with no copy made here.
     */
    public void setSerializable(String key, Serializable value, boolean override) {
        if (extras != null && (!extras.containsKey(key) || override)) {
            extras.putSerializable(key, value);
        }
    }

    public final Serializable getSerializable(String key) {
        return extras != null ? extras.getSerializable(key) : null;
    }

    /**
     * Adds the waterfall view at the list's slot only if it is detached and the slot is above 0,
     * then removes the list and empties its adapter so old rows are not kept.
     */
    private void switchToWaterfall() {
        if (waterfallIndex > 0 && waterfallView != null
                && waterfallView.getParent() == null) {
            addView(waterfallView, waterfallIndex,
                    new FrameLayout.LayoutParams(-1, -1));
        }
        if (styleListView != null) {
            removeView(styleListView);
        }
        if (listAdapter != null) {
            listAdapter.clearData();
        }
    }

    private void initWaterfall() {
        if (helperView != null) {
            waterfallView = helperView.createListView();
        }
    }

    /**
     * Puts the list back at its slot if it was removed and has the controller release its data.
     */
    private void switchToList() {
        if (listIndex > 0 && styleListView != null
                && styleListView.getParent() == null) {
            addView(styleListView, listIndex, new FrameLayout.LayoutParams(-1,
                    -1));
        }
        if (helperView != null) {
            helperView.release();
        }
    }

    /**
     * Needs the page loader, the pullover and paging info; after resetState pageInfo is null, so
     * nothing loads until setPageInfo is called again.
     */
    public void requestNextPage(boolean restore) {
        if (styleManager != null && dataPullover != null && pageInfo != null) {
            styleManager.loadPage(dataPullover, pageInfo, pageLoadListener,
                    restore);
        }
    }

    /**
     * Full width and a fixed 504dp height converted to pixels; added first, so later children draw
     * over it.
     */
    private void initShareView(Context context) {
         shareView = View.inflate(context,
                R.layout.layout_coupous_share, null);
        addView(shareView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(504.0F)));
    }

    /**
     * Used by renderData to decide whether list scroll positioning waits.
     */
    private boolean hasPendingData(ArrayList<StyleGroup> sforms) {
        return false;
    }

    /**
     * Turns an index into its history slot key, used by every index-based store and read.
     */
    public int nextIndex(int value) {
        return value + 1;
    }

    /**
     * Receives each rendered form, and onDataCleared(null) when loading fails with nothing shown.
     */
    public interface OnFormDataListener {
        void onDataUpdated(StyleFormData d);

        void onDataCleared(StyleFormData d);
    }

    /**
     * One history entry. writeToParcel and the Parcel constructor must use the same field order;
     * objects goes through writeSparseArray, so its values must be types a Parcel can write, such
     * as Bundle.
     */
    public static class HistoryState implements Parcelable {
        public static final Creator<HistoryState> CREATOR = new Creator<HistoryState>() {
            @Override
            public HistoryState createFromParcel(Parcel in) {
                return new HistoryState(in);
            }

            @Override
            public HistoryState[] newArray(int size) {
                return new HistoryState[size];
            }
        };
        public String url;
        public SparseArray<Object> objects;
        public Bundle extras;
        public int index;
        public int position;
        public int y;

        public HistoryState() {
        }

        /**
         * Returns null for an empty url, so a page without a url never gets a snapshot.
         */
        public static HistoryState create(int index, String url, int position,
                                          int y) {
            HistoryState state = null;
            if (!TextUtils.isEmpty(url)) {
                state = new HistoryState();
                state.url = url;
                state.index = index;
                state.position = position;
                state.y = y;
            }
            return state;
        }

        @Override
        public String toString() {
            return "index: " + index + ", url: " + url + ", position: "
                    + position + ", y: " + y;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(url);
            dest.writeInt(position);
            dest.writeInt(y);
            dest.writeBundle(extras);
            dest.writeSparseArray(objects);
        }

        /**
         * Reads fields in the exact order writeToParcel wrote them.
         */
        public HistoryState(Parcel source) {
            index = source.readInt();
            url = source.readString();
            position = source.readInt();
            y = source.readInt();
            extras = source.readBundle();
            objects = source.readSparseArray(getClass().getClassLoader());
        }
    }

    /**
     * Holds both stack entries and index slots in one SparseArray. Pushed entries use keys from
     * 1000 up through keyFor, while put and get use raw keys such as index+1, so the two do not
     * meet for indices below 999. size and isEmpty count pushes only.
     */
    protected static class HistoryStack {
        private int top = -1;
        private SparseArray<StyleLayout.HistoryState> states = null;

        public HistoryStack() {
            states = new SparseArray<>();
        }

        /**
         * The key is top+1000 after top is raised, so the first push goes to key 1000.
         */
        public void push(StyleLayout.HistoryState history) {
            if (states != null && history != null) {
                states.put(keyFor(++top), history);
            }
        }

        /**
         * Returns null on an empty stack; if the top key holds nothing, top is left unchanged.
         */
        public StyleLayout.HistoryState pop() {
            StyleLayout.HistoryState history = null;
            if (states != null && !isEmpty()) {
                history = states.get(keyFor(top));
                if (history != null) {
                    states.delete(keyFor(top));
                    top--;
                }
            }
            return history;
        }

        public void put(int position, StyleLayout.HistoryState history) {
            if (states != null && history != null) {
                states.put(position, history);
            }
        }

        public StyleLayout.HistoryState get(int position) {
            return states != null ? states.get(position) : null;
        }

        public int size() {
            return top + 1;
        }

        public int keyFor(int top) {
            return top + 1000;
        }

        public boolean isEmpty() {
            return top < 0;
        }

        public int topIndex() {
            return top;
        }

        /**
         * Removes every entry, both stack keys and index slots.
         */
        public void clear() {
            if (states != null) {
                states.clear();
            }
        }
    }

    /**
     * Pull options for one request. requestId is the index matched against cIndex; option picks
     * the history handling in onDataReceived, and the two booleans are passed on to renderData.
     */
    protected static class StylePullFlag extends DataPullover.PullOptions {
        public Bundle extras;
        public StyleLayout.StylePullFlag.HDOpt option;
        public StyleLayout.HistoryState restoreState;
        public boolean restoreScroll;
        public boolean clearExtrasFlag;

        public StylePullFlag(int requestId) {
            super(requestId);
        }

        public static StyleLayout.StylePullFlag create(int id,
                                                       Bundle extras, StyleLayout.StylePullFlag.HDOpt option,
                                                       StyleLayout.HistoryState restoreState, boolean restoreScroll, boolean clearExtrasFlag) {
            StyleLayout.StylePullFlag flag = new StylePullFlag(
                    id);
            flag.extras = extras;
            flag.option = option;
            flag.restoreState = restoreState;
            flag.restoreScroll = restoreScroll;
            flag.clearExtrasFlag = clearExtrasFlag;
            return flag;
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * Null for an empty key or a missing extras Bundle.
         */
        public String getExtra(String key) {
            return extras != null && !TextUtils.isEmpty(key) ? extras
                    .getString(key) : null;
        }

        /**
         * startPull creates only PUSH and RESET; any other value takes the restoreState or slot
         * branch of onDataReceived.
         */
        public enum HDOpt {NONE, PUSH, RESET, GO_BACK}
    }

    /**
     * Saved state that adds one HistoryState after the parent's data; the Parcel constructor reads
     * it in the same order writeToParcel writes it.
     */
    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState>        CREATOR = new Parcelable.Creator<StyleLayout.SavedState>() {
            @Override
            public StyleLayout.SavedState createFromParcel(Parcel in) {
                return new StyleLayout.SavedState(in);
            }

            @Override
            public StyleLayout.SavedState[] newArray(int size) {
                return new StyleLayout.SavedState[size];
            }
        };
        StyleLayout.HistoryState history;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            history = in.readParcelable(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(history, flags);
        }
    }

    /**
     * Receives network results; both methods are synchronized on this callback, so results
     * delivered through it run one at a time.
     */
    private class FormDataCallback implements
            com.lorvotor.trial.pullover.DataCallback<StyleFormData> {
        @Override
        public synchronized void onResult(StyleFormData result,
                                              DataPullover.PullOptions reqeuster) {
            onDataReceived(result, reqeuster);
        }

        @Override
        public synchronized void onResult(int object,
                                          DataPullover.PullOptions reqeuster) {
            onDataError(object, reqeuster);
        }
    }

    /**
     * Used only for a cached read after a restore. Both outcomes clear pendingState, so later
     * pulls go to the network. An expired cached copy, or a failure, then triggers a full refresh
     * with the overlay, passing the latch on.
     */
    private class LatchDataCallback implements
            com.lorvotor.trial.pullover.DataCallback<StyleFormData> {
        private CountDownLatch latch;

        public LatchDataCallback(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public synchronized void onResult(StyleFormData result,
                                              DataPullover.PullOptions reqeuster) {
            onDataReceived(result, reqeuster);
            pendingState = null;
            // Redraws from the network only when the options report the cached data as expired;
            // otherwise the cached render stays.
            if (reqeuster != null && reqeuster.expired) {
                refresh(true, false, latch);
            }
        }

        @Override
        public synchronized void onResult(int object,
                                          DataPullover.PullOptions reqeuster) {
            // Failure gets no error page here; it goes straight to a network refresh with the
            // overlay shown.
            pendingState = null;
            refresh(true, false, latch);
        }
    }

}
