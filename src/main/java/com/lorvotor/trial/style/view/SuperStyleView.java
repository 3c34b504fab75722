/*
 * Base FrameLayout for style views. It holds the collaborators and paging settings that a parent
 * hands down through setters; StyleView passes them on to its FormView. It also keeps a state
 * Bundle with typed get and put helpers, and offers hit-testing helpers for finding the child
 * under a point. The constructor runs initFields first, so hitRect and stateBundle exist from the
 * start; initStateBundle can later swap the bundle. The StyleLifecycle methods are empty here for
 * subclasses to override.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StylePageLoader;
import com.lorvotor.trial.style.StylePagination;
import com.lorvotor.trial.style.StyleZoneManager;

import java.io.Serializable;

public class SuperStyleView extends FrameLayout implements StyleLifecycle {

    protected StyleZoneManager styleViewBuilder;
    protected StylePageLoader moreObserver;
    protected DataPullover dataPullover;
    protected ImageLoader drawablePullover;
    protected BitmapCache drawableObserver;
    protected Bundle stateBundle;
    protected Bundle arguments;
    protected boolean onlyOne;
    protected boolean hasNext;
    /**
     * Reused by every isHit call, so no Rect is allocated per test.
     */
    private Rect hitRect;
    protected int modelCode;
    private String stateKey;
    private boolean pendingScroll;

    protected StylePagination pageInfo;

    protected boolean hasFooterView;

    public SuperStyleView(Context context) {
        this(context, null);
    }

    public SuperStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFields(context);
        setupViews(context);
    }

    public void setOnlyOne(boolean onlyOne) {
        this.onlyOne = onlyOne;
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public String getStateKey() {
        return stateKey;
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    public boolean isPendingScroll() {
        return pendingScroll;
    }

    public void clearPendingScroll() {
        pendingScroll = false;
    }

    /**
     * Returns null here; subclasses can override it to report the view at a point.
     */
    protected View findViewAt(int x, int y) {
        return null;
    }

    public void setArguments(Bundle bundle) {
        arguments = bundle;
    }

    public Serializable getArgument(String key) {
        return arguments != null ? arguments.getSerializable(key) : null;
    }

    /**
     * A non-null bundle replaces the current state. A null one keeps the existing bundle, or
     * creates an empty one if none exists, so the result is never null.
     */
    public Bundle initStateBundle(Bundle bundle) {
        if (bundle != null) {
            stateBundle = bundle;
        }
        if (stateBundle == null) {
            stateBundle = new Bundle();
        }
        return stateBundle;
    }

    /**
     * All state accessors accept a null stateBundle: getters return the default or null, and puts
     * do nothing.
     */
    public final boolean hasState(String stateKey) {
        return stateBundle != null && stateBundle.containsKey(stateKey);
    }

    public final int getStateInt(String stateKey, int defaultValue) {
        return stateBundle != null ? stateBundle.getInt(stateKey, defaultValue) : defaultValue;
    }

    public final void putStateInt(String stateKey, int value) {
        if (stateBundle != null) {
            stateBundle.putInt(stateKey, value);
        }
    }



    public final boolean getStateBoolean(String stateKey, boolean defaultValue) {
        return stateBundle != null ? stateBundle.getBoolean(stateKey, defaultValue) : defaultValue;
    }

    public final void putStateBoolean(String stateKey, boolean value) {
        if (stateBundle != null) {
            stateBundle.putBoolean(stateKey, value);
        }
    }

    public final Serializable getStateSerializable(String stateKey) {
        return stateBundle != null ? stateBundle.getSerializable(stateKey) : null;
    }

    public final void putStateSerializable(String stateKey, Serializable value) {
        putStateSerializable(stateKey, value, true);
    }

    /**
     * With override false, an existing key keeps its value; putting "k" twice with override false
     * keeps the first value. The two-argument form always overwrites.
     */
    public final void putStateSerializable(String stateKey, Serializable value, boolean override) {
        if (stateBundle != null && (!stateBundle.containsKey(stateKey) || override)) {
            stateBundle.putSerializable(stateKey, value);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onDestroy() {
    }

    /**
     * With count 5, only position 4 counts as last; with count 0, no non-negative position
     * matches.
     */
    protected boolean isLastPosition(int position, int count) {
        return position == count - 1;
    }

    @Override
    public void setVisibility(int visibility) {
        // Skips the call when the view already has the requested visibility, so repeated calls
        // such as the one in StyleView.bindForm do nothing.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
        }
    }

    /**
     * x and y are in the parent's coordinates, matching getHitRect. Children are scanned from last
     * to first, so where views overlap, the one added last wins. A visible view that is not a
     * ViewGroup is returned as the hit without checking the point. A null or non-visible parent
     * gives null.
     */
    protected final View findChildAt(View parent, int x, int y) {
        View childAt = null;
        if (parent != null && parent.getVisibility() == View.VISIBLE) {
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    View view = vg.getChildAt(i);
                    if (isHit(view, x, y)) {
                        childAt = view;
                        break;
                    }
                }
            } else {
                childAt = parent;
            }
        }

        return childAt;
    }

    /**
     * Only VISIBLE views can be hit; INVISIBLE and GONE views both return false.
     */
    protected final boolean isHit(View view, int x, int y) {
        boolean hit;
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.getHitRect(hitRect);
            hit = hitRect.contains(x, y);
        } else {
            hit = false;
        }

        return hit;
    }

    /**
     * Must run before any isHit call, which writes into hitRect; it also resets modelCode to 0.
     */
    private void initFields(Context context) {
        hitRect = new Rect();
        stateBundle = new Bundle();

        modelCode = 0;
    }

    private void setupViews(Context context) {
    }

    /**
     * Refreshes only a direct StyleLayout parent, passing false to refreshAdapter; any other
     * parent is ignored.
     */
    public void notifyParentLayout() {
        final ViewParent parent = getParent();
        if (parent != null && parent instanceof StyleLayout) {
            ((StyleLayout) parent).refreshAdapter(false);
        }
    }

    public void setStyleViewBuilder(StyleZoneManager manager) {
        styleViewBuilder = manager;
    }

    public void setDataPullover(DataPullover puller) {
        dataPullover = puller;
    }

    public void setStyleDrawableObserver(BitmapCache observer) {
        drawableObserver = observer;
    }

    public void setDrawablePullover(ImageLoader puller) {
        drawablePullover = puller;
    }

    public StylePageLoader getStyleMoreObserver() {
        return moreObserver;
    }

    public void setStyleMoreObserver(StylePageLoader moreObserver) {
        this.moreObserver = moreObserver;
    }

    /**
     * True when arguments are null or have no entries; StyleView stores the negation as
     * search_filter.
     */
    public boolean isArgumentsEmpty() {
        return arguments == null || arguments.isEmpty();
    }

    public StylePagination getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(StylePagination pageInfo) {
        this.pageInfo = pageInfo;
    }

    public boolean isHasFooterView() {
        return hasFooterView;
    }

    public void setHasFooterView(boolean hasFooterView) {
        this.hasFooterView = hasFooterView;
    }

    /**
     * StylePageListener and StylePageObserver both add nothing to StylePageCallback; they are
     * separate types for the same two callbacks.
     */
    public static interface StylePageListener extends
            StylePageCallback {
    }

    public static interface StylePageObserver extends
            StylePageCallback {
    }

    /**
     * Receives the form style, link, clicked view and a Bundle when a form item is clicked.
     */
    public static interface FormItemListener {
        void onFormItemClick(NdDataConst.FormStyle formStyle, String href, View v, Bundle bundle);
    }

    public interface BundleCallback {
        public void onBundleReady(Bundle outState);
    }

    /**
     * Reports a new StylePagination through onPageInfoChanged and a boolean loading flag through
     * onLoadingChanged.
     */
    public static interface StylePageCallback {
        public void onPageInfoChanged(StylePagination pageInfo);
        public void onLoadingChanged(boolean reloading);
    }
}
