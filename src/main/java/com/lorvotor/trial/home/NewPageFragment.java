/*
 * Shows one server-driven styled page in the home screen. onCreateView inflates the layout, builds
 * a StyleZoneManager and the page URL, hands both to a StyleLayout along with the host activity's
 * pulloverManager, dataPullover and dataCache, and starts the load. The layout reports back
 * through styleListener, which writes the form caption into the title bar. setActivity must run
 * before the view is created, and onDestroy releases the layout and the builder's forms.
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

public class NewPageFragment extends BaseFragment implements View.OnClickListener {
    public HomeActivity activity;

    /**
     * Also sets the title that onResume and onPause send as the analytics page name.
     */
    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        title = "NewFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_style, container, false);
        // Reads the field set by setActivity and only afterwards replaces it with
        // HomeActivity.instance, so setActivity must have been called first.
        activity.systemBarManager.adjustTitleBar(rootView.findViewById(R.id.titleBar));
        activity = HomeActivity.instance;

        // initData must come first, because initViews passes styleViewBuilder and pageUrl to the
        // layout.
        initData();
        initViews();

        return rootView;
    }

    private String pageUrl;
    private void initData() {
        styleViewBuilder = new StyleZoneManager();
        pageUrl = ApiUrls.API_4001_URL + "&sid=2" + "&newpage=1"; // 专题样式 新页面
    }

    private TextView captionView;
    public StyleLayout styleLayout;
    private void initViews() {
        rootView.findViewById(R.id.common_back).setVisibility(View.GONE); // 隐藏返回按钮
        captionView = (TextView) rootView.findViewById(R.id.name_label);

        styleLayout = (StyleLayout) rootView.findViewById(R.id.styleLayout);
        styleLayout.setListener(styleListener);
        styleLayout.setDrawablePullover(activity.pulloverManager);
        styleLayout.setStyleViewBuilder(styleViewBuilder);
        styleLayout.setDataPullover(activity.dataPullover);
        styleLayout.setStyleDrawableObserver(activity.dataCache);
        // Starts loading at once, so every setter above must already have been applied.
        styleLayout.load(pageUrl, false);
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
        if(styleLayout != null) {
            styleLayout.onDestroy();
        }
        if (styleViewBuilder != null) {
            styleViewBuilder.releaseForms();
            styleViewBuilder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    private StyleZoneManager styleViewBuilder;

    private StyleLayout.OnFormDataListener styleListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData data) {
            // Keeps the current caption when the data, its form or the caption is missing or
            // empty.
            if (data != null && data.Form != null && !TextUtils.isEmpty( data.Form.Caption ) && captionView != null) {
                captionView.setText(data.Form.Caption);
            }
        }

        @Override
        public void onDataCleared(StyleFormData data) {
            if (captionView != null) {
                // When the data is cleared, the title falls back to the error_title string.
                captionView.setText( getString( R.string.error_title ));
            }
        }
    };

    public void refresh() {
        if (styleLayout != null) {
            // Asks the existing layout to reload; before the view exists this does nothing.
            styleLayout.refresh( false, false );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
