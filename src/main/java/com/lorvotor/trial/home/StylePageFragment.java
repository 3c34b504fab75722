/*
 * One home tab page, which loads the style page at the href given to newInstance into a
 * StyleLayout. Each instance creates its own StyleZoneManager, DataPullover and ImageLoader, takes
 * the BitmapCache instance, and hands all of them to the layout before loading. onDestroy releases
 * them all. refresh, saveState and restoreState act on the layout only once the view has been
 * created.
 */
package com.lorvotor.trial.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.BaseStyleActivity;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.view.StyleLayout;

public class StylePageFragment extends BaseFragment {
    private String href;
    private View rootView2;
    public StyleLayout styleLayout;
    private StyleZoneManager styleViewBuilder;
    private DataPullover dataPullover;
    private ImageLoader drawablePullover;
    private BitmapCache styleDrawableObserver;

    /**
     * Creates a page fragment that loads the given href.
     *
     * @param href address of the style page
     * @return A new instance of fragment StylePageFragment.
     */
    public static final StylePageFragment newInstance(String href) {
        StylePageFragment fragment = new StylePageFragment();
        Bundle args = new Bundle();
        // The href travels in the arguments Bundle, which the framework keeps when it recreates
        // the fragment. onCreate reads it back from there.
        args.putString("href", href);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only for instances made by newInstance.
        href = getArguments().getString("href");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_itempage, container, false);
        initFields();
        // initFields must run before bindLayout, which passes each of those objects to the layout.
        bindLayout();
        return rootView2;
    }

    private void initFields() {
        styleViewBuilder = new StyleZoneManager();
        dataPullover = new DataPullover();
        drawablePullover = new ImageLoader();
        styleDrawableObserver = BitmapCache.getInstance();
    }

    private void bindLayout() {
        styleLayout = (StyleLayout) rootView2.findViewById(R.id.styleLayout);
        styleLayout.setListener(styleListener);
        styleLayout.setDrawablePullover(drawablePullover);
        styleLayout.setStyleViewBuilder(styleViewBuilder);
        styleLayout.setDataPullover(dataPullover);
        styleLayout.setStyleDrawableObserver(styleDrawableObserver);
        // Loading starts only after every loader and the builder have been set on the layout.
        styleLayout.load(href, false);
    }

    @Override
    public void onDestroy() {
        // Releases in order: the layout, the builder's forms, pending data requests, the image
        // loader's views, bitmaps and tasks, and finally recycleAll on BitmapCache. Each field is
        // set to null, so a repeated call skips it.
        if (styleLayout != null) {
            styleLayout.onDestroy();
        }
        if (styleViewBuilder != null) {
            styleViewBuilder.releaseForms();
            styleViewBuilder = null;
        }
        if (dataPullover != null) {
            dataPullover.cancel();
            dataPullover = null;
        }
        if (drawablePullover != null) {
            drawablePullover.clearPendingViews();
            drawablePullover.recycle();
            drawablePullover.cancelTasks();
            drawablePullover = null;
        }
        if (styleDrawableObserver != null) {
            styleDrawableObserver.recycleAll();
            styleDrawableObserver = null;
        }
        super.onDestroy();
    }

    public void refresh() {
        if (styleLayout != null) {
            styleLayout.refresh(false, true);
        }
    }

    /**
     * Both callbacks do nothing, so form data changes have no effect outside the layout.
     */
    private StyleLayout.OnFormDataListener styleListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData styleFormData) {

        }

        @Override
        public void onDataCleared(StyleFormData styleFormData) {

        }
    };

    /**
     * Writes this page's state into the shared Bundle through BaseStyleActivity.checkCouponArgs.
     * Does nothing before the view exists.
     */
    public void saveState(Bundle store) throws Exception {
        if (styleLayout != null) {
            BaseStyleActivity.checkCouponArgs(getActivity(), store, styleLayout);
        }
    }

    /**
     * Reads state back into the layout through BaseStyleActivity.applyCouponData. Does nothing
     * before the view exists.
     */
    public void restoreState(Bundle store) throws Exception {
        if (styleLayout != null) {
            BaseStyleActivity.applyCouponData(getActivity(), store, styleLayout);
        }
    }
}
