/*
 * Hosts the home tab that renders a server-defined style page in a StyleLayout. The title bar's
 * left button opens a menu popup and its right button opens search. The fragment must get its
 * activity through attach before onCreateView, which then sets up fields, views and the menu in
 * that order. The menu is a four-column grid of zone config rows with a transparent area below it;
 * picking a row or tapping the area dismisses the popup, and a row also opens its link. onDestroy
 * dismisses the popup and releases the style layout and form builder.
 */
package com.lorvotor.trial.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.dialog.SlidePopup;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.search.SearchHistoryManager;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.umeng.UmengAnalytics;
import com.solmevo.trial.util.AppUtils;

import java.util.ArrayList;

/**
 * 首页定制化模板页
 * 用于展示渲染后台下发的定制化模板
 * 点击标题栏左侧按钮弹出菜单, 上半部分为菜单网格
 * 下半部分为透明点击区域
 *
 */
public class HomeMenuFragment extends BaseFragment implements View.OnClickListener {
    private TextView titleView;
    public StyleLayout styleLayout;

    /** 页面事件监听器 */
    private StyleLayout.OnFormDataListener styleListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData result) {
            if (result != null && result.Form != null) {
                if (!TextUtils.isEmpty(result.Form.Caption) && titleView != null) {
                    titleView.setText(result.Form.Caption);
                }
            }
        }

        @Override
        public void onDataCleared(StyleFormData result) {
            if (titleView != null) {
                titleView.setText(getString(R.string.error_title));
            }
        }
    };

    /** style view builder */
    private StyleZoneManager styleBuilder;
    /** style data url */
    private String styleUrl;

    /** parent activity */
    public HomeActivity activity;

    /**
     * 菜单容器
     * 包含菜单列表和一个透明点击区域
     */
    private LinearLayout menuContainer;
    /** 菜单列表适配器 */
    private MenuAdapter menuAdapter;
    /** 菜单列表 */
    private GridView menuGrid;

    /** 滑动式弹窗 */
    private SlidePopup popupDialog;

    /**
     * 依附到父Activity
     * @param activity parent activity
     */
    public void attach(HomeActivity activity) {
        // title is the page name passed to UmengAnalytics in onResume and onPause.
        this.activity = activity;
        title = "ZeroFragment";
    }

    //= init ============
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_style, container, false);
        // Uses the activity set by attach, so attach must run first; only afterwards is the field
        // replaced with HomeActivity.instance.
        activity.systemBarManager.setupTitleBar(rootView.findViewById(R.id.titleBar));
        this.activity = HomeActivity.instance;

        // Order matters: initViews needs styleBuilder and styleUrl, and initMenu needs menuAdapter
        // and popupDialog, all created in initFields.
        initFields();
        initViews();
        initMenu();

        return rootView;
    }

    /**
     * 变量结构初始化
     */
    private void initFields() {
        styleBuilder = new StyleZoneManager();
        int sid = 1;
        // With sid fixed at 1, the style URL is API_4001_URL followed by &sid=1.
        styleUrl = ApiUrls.API_4001_URL + "&sid=" + sid;
        menuAdapter = new MenuAdapter(activity);
        // The popup is created once here and reused by every showMenu call.
        popupDialog = new SlidePopup(activity, SlidePopup.POSITION_TOP);
    }

    /**
     * 更新控件UI
     */
    private void initViews() {
        TextView leftView = (TextView) rootView.findViewById(R.id.common_back);
        leftView.setText(null); // the layout's back text: the menu button shows its icon alone
        leftView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_menu_selector, 0, 0, 0);
        leftView.setOnClickListener(this);

        titleView = (TextView) rootView.findViewById(R.id.name_label);
        // The caption label is hidden and the fixed home title view is shown instead;
        // styleListener still writes captions and the error title into the hidden label.
        titleView.setVisibility(View.GONE);
        View homeTitle = rootView.findViewById(R.id.home_title);
        homeTitle.setVisibility(View.VISIBLE);

        TextView rightView = (TextView) rootView.findViewById(R.id.right_view);
        rightView.setVisibility(View.VISIBLE);
        rightView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_search_selector, 0, 0, 0);
        rightView.setOnClickListener(this);

        styleLayout = (StyleLayout) rootView.findViewById(R.id.styleLayout);
        // The listener, both pullovers, the builder and the cache observer are all set before load
        // is called with styleUrl.
        styleLayout.setListener(styleListener);
        styleLayout.setDrawablePullover(activity.pulloverManager);
        styleLayout.setStyleViewBuilder(styleBuilder);
        styleLayout.setDataPullover(activity.dataPullover);
        styleLayout.setStyleDrawableObserver(activity.dataCache);
        styleLayout.load(styleUrl, false);
    }

    /**
     * 初始化菜单UI
     */
    private void initMenu() {
        // Without config rows no menu is built; menuContainer stays null, and both showMenu and
        // dismissMenu then do nothing.
        ZoneConfigData config = StyleZoneManager.getZoneConfig();
        if (config != null && config.ctrows != null && !config.ctrows.isEmpty()) {
            menuContainer = new LinearLayout(activity);
            menuContainer.setOrientation(LinearLayout.VERTICAL);

            menuAdapter.setItems(config.ctrows);

            menuGrid = new GridView(activity);
            // The grid's background colour shows through the 1dp top padding and the 1dp spacings,
            // drawing thin lines above and between cells.
            menuGrid.setBackgroundColor(getResources().getColor(R.color.common_line_color));
            menuGrid.setPadding(0, AppUtils.dpToPx(1), 0, 0);
            menuGrid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            menuGrid.setNumColumns(4); //每行4列
            menuGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去点击黑边
            menuGrid.setHorizontalSpacing(AppUtils.dpToPx(1));
            menuGrid.setVerticalSpacing(AppUtils.dpToPx(1));
            menuGrid.setAdapter(menuAdapter);
            menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The link is read from the holder that getView stored in the clicked view's
                    // tag, not from the adapter position.
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof MenuItemHolder) {
                        MenuItemHolder holder = (MenuItemHolder) tag;
                        if (holder != null) {
                            dismissMenu();
                            // The menu is dismissed before the link is opened.
                            AppUtils.openUrl(activity, holder.detailHref);
                        }
                    }
                }
            });
            menuAdapter.notifyDataSetChanged();

            menuContainer.addView(menuGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            //透明点击区域
            View emptyArea = new View(activity);
            emptyArea.setBackgroundResource(R.color.transparent_background);
            emptyArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissMenu();
                }
            });
            // MATCH_PARENT height lets the transparent area take the space left under the grid, so
            // a tap there closes the menu.
            menuContainer.addView(emptyArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    //= data ============
    /**
     * 菜单的列表适配器
     */
    private class MenuAdapter extends BaseAdapter {
        /** 当前的菜单配置数据集合 */
        private ArrayList<ZoneConfigData.Ctrows> items;
        /** context */
        private Context context;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * 创建菜单列表适配器
         * @param context context
         */
        public MenuAdapter(Context context) {
            this.context = context;
        }

        /**
         * 设置Item数据
         * @param items Item数据
         */
        public void setItems(ArrayList<ZoneConfigData.Ctrows> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero cells.
            return items != null && !items.isEmpty() ? items.size() : 0;
        }

        /**
         * 获取指定位置的数据
         * @param position 索引
         * @return 指定位置的数据
         */
        public ZoneConfigData.Ctrows getItemAt(int position) {
            // Out-of-range positions and a null list give null, which getView skips.
            return items != null && position >= 0 && position < items.size() ?
                items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder = null;
            // A recycled view is reused only if it carries a tag; otherwise a new item view and
            // holder are inflated.
            if (convertView == null || convertView.getTag() == null) {
                holder = new MenuItemHolder();

                convertView = View.inflate(context, R.layout.item_menu, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                Object tag = convertView.getTag();
                if (tag != null && tag instanceof MenuItemHolder) {
                    holder = (MenuItemHolder) tag;
                }
            }

            if (holder != null) {
                ZoneConfigData.Ctrows menuItem = getItemAt(position);
                if (menuItem != null) {
                    // detailHref is set again on each bind, so a recycled view links to the row it
                    // now shows.
                    holder.detailHref = menuItem.DetailHref;

                    // The icon is loaded through the activity's pullover manager and data cache.
                    StyleHelper.loadImage(holder.iconView, "menu", menuItem.ImgUrl, 0,
                            activity.pulloverManager, activity.dataCache, null);

                    holder.nameView.setText(menuItem.Title);
                }
            }

            return convertView;
        }
    }

    /**
     * 单个菜单项的视图结构
     */
    public static class MenuItemHolder extends ImageTask {
        /** 图标 */
        public ImageView iconView;
        /** 对应的名称 */
        public TextView nameView;
        /** 点击跳转的链接 */
        public String detailHref;
    }

    //= event ============
    /**
     * 显示菜单
     */
    private void showMenu() {
        // Shows only when a menu exists and is not already showing, so repeated taps do not reopen
        // it.
        if (menuContainer != null && popupDialog != null && !popupDialog.isShowing()) {
            int titleHeight = (int) getResources().getDimension(R.dimen.titlebar_height);
            // The offset is the title bar height plus the status bar height, e.g. 48 + 24 = 72 px,
            // placing the menu just under the title bar.
            int topMargin = titleHeight + activity.systemBarManager.getStatusBarHeight();
            popupDialog.show(menuContainer, topMargin);
        }
    }

    /**
     * 隐藏菜单
     */
    private void dismissMenu() {
        if (menuContainer != null && popupDialog != null) {
            popupDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //ignore
    }

    //= onResume ============
    @Override
    public void onResume() {
        super.onResume();
        UmengAnalytics.trackPageStart(title);
    }

    //= onPause ============
    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    //= onDestroy ============
    @Override
    public void onDestroy() {
        // The popup is dismissed and dropped first, then the style layout and forms are released,
        // and the base class runs last.
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        if (styleLayout != null) {
            styleLayout.onDestroy();
        }
        if (styleBuilder != null) {
            styleBuilder.releaseForms();
            styleBuilder = null;
        }
        super.onDestroy();
    }

    //= onClick ============
    @Override
    public void onClick(View view) {
        // Clicks continue only when AppUtils.isStatePair accepts this view's hash code with the
        // value 1000; otherwise they are ignored.
        if (!AppUtils.isStatePair(view.hashCode(), 1000)) {
            return;
        }

        switch (view.getId()) {
        // The left title button, given the menu icon in initViews, opens the menu.
        case R.id.common_back:
            showMenu();
            break;

        case R.id.right_view:
            SearchHistoryManager.startSearchActivity(activity, null);
            break;
        }
    }

    /**
     * 重新读取样式布局
     */
    public void reloadStyle() {
        if (styleLayout != null) {
            // Reloads the style page through the layout; does nothing before onCreateView has set
            // styleLayout.
            styleLayout.refresh(false, false);
        }
    }
}

/* EOF */
