/*
 * Shows one style page, sid 11 from API_4001_URL, in a StyleLayout with the back button hidden and
 * the title taken from the loaded form. Unlike StylePageFragment, it borrows the data pullover,
 * image loader and cache of HomeActivity and owns only its StyleZoneManager. Because of that,
 * onDestroy releases just the layout and that builder.
 */
package com.lorvotor.trial.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.umeng.UmengAnalytics;

public class MsgFragment extends BaseFragment implements View.OnClickListener {
    public HomeActivity activity;
    private StyleZoneManager styleViewBuilder;
    public StyleLayout styleLayout;
    private String href;
    private TextView titleView;

    /**
     * Sets the analytics title. activity must be set before onCreateView uses it for the title
     * bar.
     */
    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        title = "MsgFragment";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_style, container, false);
        activity.systemBarManager.setupTitleBar(rootView.findViewById(R.id.titleBar));
        activity = HomeActivity.instance;

        // initFields must come first because bindLayout hands the builder and href to the layout.
        // Both run after activity is reassigned, since bindLayout reads that activity's shared
        // loaders.
        initFields();
        bindLayout();
        return rootView;
    }

    private void initFields() {
        styleViewBuilder = new StyleZoneManager();
        href = ApiUrls.API_4001_URL + "&sid=11";
    }

    private void bindLayout() {
        rootView.findViewById(R.id.common_back).setVisibility(View.GONE);
        titleView = (TextView) rootView.findViewById(R.id.name_label);
        styleLayout = (StyleLayout) rootView.findViewById(R.id.styleLayout);
        // The listener is attached before load so the first data update can already set the title.
        styleLayout.setListener(styleListener);
        styleLayout.setDrawablePullover(activity.pulloverManager);
        styleLayout.setStyleViewBuilder(styleViewBuilder);
        styleLayout.setDataPullover(activity.dataPullover);
        styleLayout.setStyleDrawableObserver(activity.dataCache);
        styleLayout.load(href, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.trackPageStart(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    @Override
    public void onDestroy() {
        if (styleLayout != null) {
            styleLayout.onDestroy();
        }
        if (styleViewBuilder != null) {
            styleViewBuilder.releaseForms();
            styleViewBuilder = null;
        }
        super.onDestroy();
    }

    public void refresh() {
        if (styleLayout != null) {
            styleLayout.refresh(false, false);
        }
    }

    @Override
    public void onClick(View v) {
    }

    private StyleLayout.OnFormDataListener styleListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData styleFormData) {
            // The title changes only when the form has a non-empty Caption. Otherwise the previous
            // text stays.
            if (styleFormData != null && styleFormData.Form != null && !TextUtils.isEmpty(styleFormData.Form.Caption)) {
                if (titleView != null) {
                    titleView.setText(styleFormData.Form.Caption);
                }
            }
        }

        @Override
        public void onDataCleared(StyleFormData styleFormData) {
            if (titleView != null) {
                // When the form data is cleared, the title falls back to the error_title string.
                titleView.setText(getString(R.string.error_title));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
