/*
 * Hosts one FormView for a bound StyleForm. bindForm drops the previous form view and asks
 * styleViewBuilder to build a new one for the form's style. It then copies this view's settings
 * and collaborators into the new view and adds it as a child. Lifecycle calls are forwarded to
 * that child. Per-tab state lives in Bundles nested in the inherited stateBundle, under keys from
 * getTabKey.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.lorvotor.trial.style.form.StyleForm;

public class StyleView extends SuperStyleView {

    private StyleForm form;
    private FormView formView;
    private StyleLayout styleLayout;
    private boolean viewPageDampingSupport;

    public StyleView(Context context) {
        this(context, null);
    }

    public StyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null form hides this view and leaves any existing form view in place. A non-null form
     * always causes a rebuild, and position becomes the new form view's pageIndex.
     */
    public void bindForm(final StyleForm styleForm, int position, final boolean isHeader) {
        if (styleForm != null) {
            this.form = styleForm;
            setVisibility(View.VISIBLE);
            releaseFormView();
            createFormView(position, isHeader);
            putStateBoolean("is_styleview_frist", false);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Children are removed with removeAllViewsInLayout, which does not request a new layout pass.
     * The formView field is not cleared here; the next createFormView replaces it.
     */
    public void releaseFormView() {
        removeAllViewsInLayout();
        if (styleViewBuilder != null) {
            styleViewBuilder.isAttached(formView);
        }
    }

    /**
     * Builds nothing unless both a form and a styleViewBuilder are present. All setters and
     * initStateBundle run before setData, and only then is the view added at full width and
     * wrapped height.
     */
    public void createFormView(int pageIndex, boolean isHeader) {
        if (form != null && styleViewBuilder != null) {
            formView = styleViewBuilder.createFormView(getContext(), form, form.getFormStyle());
            if (formView != null) {
                formView.pageIndex = pageIndex;
                formView.shouldReload = isHeader;
                formView.setStyleView(this);
                formView.setHasNext(hasNext);
                formView.setPageInfo(pageInfo);
                formView.setHasFooterView(hasFooterView);
                formView.setModelCode(modelCode);
                formView.setOnlyOne(onlyOne);
                // The child's state key is this view's key plus a tab suffix; for example, key "a"
                // gives "a, tabIndex=0".
                formView.setStateKey(getStateKeyForTab(0));
                formView.setStyleViewBuilder(styleViewBuilder);
                formView.setDataPullover(dataPullover);
                formView.setDrawablePullover(drawablePullover);
                formView.setStyleMoreObserver(moreObserver);
                formView.setArguments(arguments);
                Bundle bundle = getTabBundle(0);
                // search_filter is true when arguments holds at least one entry.
                bundle.putBoolean("search_filter", !isArgumentsEmpty());
                formView.initStateBundle(bundle);
                Bundle bundleData = new Bundle();
                bundleData.putInt("item_list_index", 0);
                bundleData.putBoolean("view_page_support_damping", viewPageDampingSupport);
                formView.setData(form, bundleData);
                addView(formView, new FrameLayout.LayoutParams(-1, -2));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (formView != null) {
            formView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (formView != null) {
            formView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // formView is set to null after its onDestroy, so later onResume or onPause calls skip it
        // until the next bind.
        super.onDestroy();
        if (formView != null) {
            formView.onDestroy();
            formView = null;
        }
    }

    /**
     * 是否需要支持ViewPage中的阻尼效果
     */
    public void setViewPageDampingSupport(boolean viewPageDampingSupport) {
        this.viewPageDampingSupport = viewPageDampingSupport;
    }

    public FormView getFormView() {
        return formView;
    }

    /**
     * Reads the flag that bindForm stores as false; it also defaults to false when absent.
     */
    public boolean isFirstLoad() {
        return getStateBoolean("is_styleview_frist", false);
    }

    private String getStateKeyForTab(int tabIndex) {
        return getStateKey() + ", tabIndex=" + tabIndex;
    }

    /**
     * Returns the Bundle stored in stateBundle under getTabKey(tabIndex), for example "__STAB_0"
     * for tab 0. When that entry is missing it creates and stores an empty Bundle; when
     * stateBundle is null it returns null. Each call refreshes three entries: item_sub_position is
     * set to tabIndex, while item_sub_tab_index and item_position are copied from stateBundle,
     * with a default of 0.
     */
    public Bundle getTabBundle(int tabIndex) {
        Bundle tabBundle = null;
        if (stateBundle != null) {
            String stateKey = getTabKey(tabIndex);
            Parcelable parcelable = stateBundle.getParcelable(stateKey);
            if (parcelable != null && parcelable instanceof Parcelable) {
                tabBundle = (Bundle) parcelable;
            }
            if (tabBundle == null) {
                tabBundle = new Bundle();
                stateBundle.putParcelable(stateKey, tabBundle);
            }
            tabBundle.putInt("item_sub_position", tabIndex);
            tabBundle.putInt("item_sub_tab_index", stateBundle.getInt("item_sub_tab_index", 0));
            tabBundle.putInt("item_position", stateBundle.getInt("item_position", 0));
        }

        return tabBundle;
    }

    public String getTabKey(int tabIndex) {
        return "__STAB_"+tabIndex;
    }

    public void setStyleLayout(StyleLayout styleLayout) {
        this.styleLayout = styleLayout;
    }

    public StyleLayout getStyleLayout() {
        return this.styleLayout;
    }

}
