/*
 * Presents a category screen: a scrolling column of category labels built from the zone config's
 * JDTypeRows, beside a StyleLayout that shows the chosen category's styled page. Building the
 * labels selects the first one, which loads its page at once. Each later tap moves the highlight
 * and loads that label's link after parseHref strips its wrapper. The header also has a search
 * button and a message button whose badge view is handed to the activity. onDestroy releases the
 * layout and the builder's forms.
 */
package com.lorvotor.trial.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.search.SearchHistoryManager;
import com.lorvotor.trial.style.BaseStyleActivity;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.umeng.UmengAnalytics;
import com.solmevo.trial.util.AppUtils;

import java.util.ArrayList;

/**
 * 分类
 *
 */
public class TypeListFragment extends BaseFragment implements View.OnClickListener {
    public HomeActivity activity;

    public void setActivity(HomeActivity activity) {
        this.activity = activity;
        title = "TypeFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_type, container, false);
        activity.systemBarManager.adjustTitleBar(rootView.findViewById(R.id.titleBar));
        // Uses the activity passed to setActivity, which must be set before this; the field is
        // then replaced with HomeActivity.instance.
        activity = HomeActivity.instance;

        initData();
        initViews();
        // Must follow initViews, because selecting the first label loads into styleLayout, which
        // is looked up there.
        populateTypes();

        return rootView;
    }

    private ArrayList<ZoneConfigData.JDTypeItem> typeItems;
    private void initData() {
        ZoneConfigData zoneConfig = StyleZoneManager.getZoneConfig();
        if(zoneConfig != null) {
            // With no zone config, typeItems stays null and populateTypes adds no labels.
            typeItems = zoneConfig.JDTypeRows;
        }

        // One builder serves every category page loaded into the layout.
        styleViewBuilder = new StyleZoneManager();
    }

    private ScrollView typeScroll;
    private LinearLayout typePanel;
    public StyleLayout styleLayout;
    private TextView msgPointView;
    private void initViews() {
        rootView.findViewById(R.id.btn_search).setOnClickListener(this);
        rootView.findViewById(R.id.btnMsg).setOnClickListener(this);
        msgPointView = (TextView) rootView.findViewById(R.id.msgPoint);
        // Hands the badge view to the activity.
        activity.setTabBarExtra(msgPointView);

        typeScroll = (ScrollView) rootView.findViewById(R.id.typeScroll);
        typePanel = (LinearLayout) rootView.findViewById(R.id.typePanel);
        styleLayout = (StyleLayout) rootView.findViewById(R.id.styleLayout);
        styleLayout.setListener(styleListener);
        styleLayout.setDrawablePullover(activity.pulloverManager);
        styleLayout.setStyleViewBuilder(styleViewBuilder);
        styleLayout.setDataPullover(activity.dataPullover);
        styleLayout.setStyleDrawableObserver(activity.dataCache);
    }

    private void populateTypes() {
        if (typePanel != null) {
            if (typeItems != null && !typeItems.isEmpty()) {
                // Old labels are removed only when new items exist; an empty list leaves the panel
                // as it is.
                typePanel.removeAllViews();
                final int size = typeItems.size();

                // One 50 by 35 dp layout-params object is shared by every label.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( AppUtils.dpToPx( 50.0F ),
                        AppUtils.dpToPx( 35.0F ) );

                for(int i = 0; i < size; i++) {
                    // Only the first label is created selected, which also starts loading its
                    // page.
                    TextView view = createTypeView(typeItems.get(i), i == 0);
                    if(view != null) {
                        typePanel.addView(view, params);
                    }
                }
            }
        }
    }

    private TextView selectedView;
    private TextView createTypeView(final ZoneConfigData.JDTypeItem item, boolean selected) {
        final TextView typeView = new TextView(activity);
        typeView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16 );
        typeView.setTextColor( getResources().getColor( R.color.common_subtitle_color ) );
        typeView.setText( item.Title );
        typeView.setGravity( Gravity.CENTER );
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedView is the single highlighted label; the previous one is reset to the
                // normal colors before this one is highlighted.
                if (selectedView != null) {
                    selectedView.setTextColor(getResources().getColor( R.color.common_subtitle_color ) );
                    selectedView.setBackgroundResource(R.color.common_background);
                }

                typeView.setTextColor(getResources().getColor(R.color.common_high_light));
                typeView.setBackgroundResource(R.color.common_white);
                selectedView = typeView;

                if (styleLayout != null) {
                    // Scrolls back to the top so a new category does not open at the old scroll
                    // offset.
                    styleLayout.scrollTo( 0, 0 );
                    // Sets currentUrl, which the next line loads.
                    parseHref(item.Href);
                    styleLayout.load(currentUrl, false);
                }
            }
        });

        // Runs the same highlight and load steps as a tap, once, while the first label is built.
        if (selected) {
            typeView.setTextColor(getResources().getColor(R.color.common_high_light));
            typeView.setBackgroundResource(R.color.common_white);
            selectedView = typeView;

            if (styleLayout != null) {
                styleLayout.scrollTo( 0, 0 );
                parseHref(item.Href);
                styleLayout.load(currentUrl, false);
            }
        }

        return typeView;
    }

    private StyleZoneManager styleViewBuilder;
    private String currentUrl;
    /**
     * Unwraps a link of the form xaction:byte(...): the 13-character prefix and one trailing ")"
     * are each removed when present. For example, "xaction:byte(abc)" becomes "abc", and a plain
     * "abc" is kept as it is.
     */
    private void parseHref(String href) {
        // An empty or null href leaves currentUrl unchanged, so the load that follows reuses the
        // previous URL.
        if (!TextUtils.isEmpty(href)) {
            if (href.startsWith("xaction:byte(")) {
                href = href.substring(13);
            }

            if (href.endsWith(")")) {
                href = href.substring(0, href.length() - 1);
            }

            currentUrl = href;
        }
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
        // Ignores the click whenever AppUtils.isStatePair returns false for this view's hash and
        // 1000.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }

        int nId = v.getId();
        if (nId == R.id.btn_search) {
            Bundle bundle = new Bundle();
            // Opens search in its history mode.
            bundle.putInt( "search_type", SearchHistoryManager.TYPE_HISTORY );
            SearchHistoryManager.startSearchActivity( activity, bundle );
        } else if (nId == R.id.btnMsg) {
            // The message button switches to the trial page through the activity's static helper.
            HomeActivity.openTrialPage();
        }
    }

    private StyleLayout.OnFormDataListener styleListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData data) {
        }

        @Override
        public void onDataCleared(StyleFormData data) {
        }
    };

    public void saveStyleState(Bundle outState) throws Exception {
        // Does nothing before the view exists; any exception from the delegate reaches the caller.
        if( styleLayout != null ) {
            BaseStyleActivity.checkCouponArgs( activity, outState, styleLayout );
        }
    }

    public void restoreStyleState(Bundle savedInstanceState) throws Exception {
        if ( styleLayout != null ) {
            BaseStyleActivity.applyCouponData( activity, savedInstanceState, styleLayout);
        }
    }

    public void refresh() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
