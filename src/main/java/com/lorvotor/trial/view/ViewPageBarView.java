/*
 * Horizontal tab bar that stays hidden until tab titles are supplied and refresh() is called. The
 * setters only store values. refresh() then builds a row of equal-width tabs, each a title above a
 * cursor bar, and tags each tab with its title index. setTabNameColor marks the tab with a given
 * index as selected. Clicks on any tab go to one registered listener with the tab view, whose tag
 * holds the index.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FontHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义TabBar
 */
public class ViewPageBarView extends LinearLayout {
    /**
     * Computed once, in pixels, when the class loads.
     */
    private static final int DEFAULT_BAR_HEIGHT = AppUtils.dpToPx(30.0F);
    /**
     * In sp, as applied to each title in createTabView.
     */
    private static final int DEFAULT_TEXT_SIZE = 15;

    /**
     * Titles in order; each title's index becomes its tab's tag.
     */
    private List<String> tabNames;
    /**
     * Tabs built so far, scanned by setTabNameColor to move the selection.
     */
    private List<LinearLayout> tabViews;

    /**
     * Resource id used as the row background, not a color value.
     */
    private int barColor;
    private Padding padding;
    private int barHeight;

    /**
     * Resource id of a color state list, so a selected title can show a different color.
     */
    private int titleTextColor;
    private int titleTextSize;
    private int cursorColor;
    /**
     * Extra width in pixels added to the measured title width when sizing the cursor.
     */
    private float cursorWidth;
    private int cursorHeight;

    private OnTitleItemClickListener onTitleItemClickListener;


    public ViewPageBarView(Context context) {
        this(context, null);
    }

    public ViewPageBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPageBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 默认隐藏
        super.setVisibility(View.GONE);
        initDefaults();
    }

    // 第一步：初始化默认的参数
    private void initDefaults() {
        titleTextColor = R.color.titlebar_text_selector;
        titleTextSize = DEFAULT_TEXT_SIZE;

        cursorColor = R.color.common_color;
        cursorHeight = AppUtils.dpToPx(2.0F);
        cursorWidth = AppUtils.dipToPxFloat(11.0F);

        barHeight = DEFAULT_BAR_HEIGHT;
        barColor = R.color.common_item;

        padding = new Padding(0, 0, 0, 0);

        tabViews = new ArrayList<>();
        tabNames = new ArrayList<>();
    }

    // 第二步：构建ViewPager ToolBar
    private void buildTabBar() {
        LinearLayout tabBar = new LinearLayout(getContext());
        tabBar.setOrientation(HORIZONTAL);
        tabBar.setBackgroundResource(barColor);
        if (padding != null) {
            tabBar.setPadding(padding.paddingLeft, padding.paddingTop, padding.paddingRight, padding.paddingBottom);
        }

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);

        // Returns before adding the row, so an empty or null title list leaves the view unchanged.
        if (tabNames == null || tabNames.size() == 0) return;

        for (int i = 0; i < tabNames.size(); i++) {
            // Empty titles yield null and are skipped, but later tags still use the original
            // index, so tags can have gaps.
            LinearLayout tabItemLayout = createTabView(tabNames.get(i), i);

            if (tabItemLayout != null) {
                LayoutParams param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                param.weight = 1.0f;

                tabBar.addView(tabItemLayout, param);
                if (tabViews != null) {
                    tabViews.add(tabItemLayout);
                }
            }
            // Set once for each title examined, including skipped ones.
            super.setVisibility(View.VISIBLE);
        }

        // A single title hides the bar again, although its tab is still built and added.
        if (tabNames.size() == 1) {
            super.setVisibility(View.GONE);
        }

        // Rows from earlier refresh calls are not removed, and tabViews keeps their tabs as well.
        addView(tabBar, lp);
    }

    private LinearLayout createTabView(String text, int index) {
        if (TextUtils.isEmpty(text)) return null;

        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);

        TextView tvText = FontHelper.newTextView(getContext());
        View cursor = new View(getContext());

        // Zero height with weight 1 lets the title fill the space left above the cursor.
        LayoutParams tap = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        tap.weight = 1.0f;
        tap.gravity = Gravity.CENTER_HORIZONTAL;
        tvText.setLayoutParams(tap);
        tvText.setTextColor(getContext().getResources().getColorStateList(titleTextColor));
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        tvText.setText(text);

        // Example: a title measuring 40.2 px plus an 11 px cursorWidth rounds up to a 52 px
        // cursor.
        int width = (int) Math.ceil(tvText.getPaint().measureText(text) + cursorWidth);
        tvText.setGravity(Gravity.CENTER);
        cursor.setBackgroundColor(getContext().getResources().getColor(cursorColor));
        // Invisible rather than gone, so every tab keeps the same height; only index 0 starts
        // selected.
        cursor.setVisibility(View.INVISIBLE);
        cursor.setLayoutParams(new LinearLayout.LayoutParams(width, cursorHeight));
        if (index == 0) {
            tvText.setSelected(true);
            cursor.setVisibility(View.VISIBLE);
        }
        ll.setTag(index);
        // The listener reads onTitleItemClickListener at click time, so it may be registered
        // before or after refresh.
        ll.setOnClickListener(new TitleClickListener());
        ll.addView(tvText);
        ll.addView(cursor);
        return ll;
    }

    // 第四步：根据选择角标，设置文字颜色
    public void setTabNameColor(int currentPosition) {
        if (tabViews == null) return;

        for (LinearLayout ll : tabViews) {
            // Skips entries without an Integer tag, which is the marker createTabView sets.
            if (ll == null || ll.getTag() == null || !(ll.getTag() instanceof Integer)) {
                continue;
            }

            int checkPosition = (int) ll.getTag();

            // Expects the title at child 0 and the cursor at child 1, in the order createTabView
            // adds them.
            if (ll.getChildCount() == 2 && ll.getChildAt(0) != null && ll.getChildAt(1) != null) {
                if (checkPosition == currentPosition) {
                    ll.getChildAt(0).setSelected(true);
                    ll.getChildAt(1).setVisibility(View.VISIBLE);
                } else {
                    ll.getChildAt(0).setSelected(false);
                    ll.getChildAt(1).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // 提供外界：刷新UI
    public void refresh() {
        buildTabBar();
    }

    // 提供外界：为Title设置的监听器
    public void setOnTitleItemClick(OnTitleItemClickListener onTitleItemClickListener) {
        this.onTitleItemClickListener = onTitleItemClickListener;
    }

    // 提供外界：用于设置Tab资料源
    public void setTabGroup(List<String> tabGroup) {
        // Replaces the list by reference; a null list makes buildTabBar return early and the array
        // setters create a new list.
        this.tabNames = tabGroup;
    }

    public void setTabGroup(String[] tabGroup) {
        // Appends rather than replaces and skips empty entries; a null or empty array changes
        // nothing.
        if (tabGroup != null && tabGroup.length != 0) {
            if (tabNames == null) {
                tabNames = new ArrayList<>();
            }
            for (int i = 0; i < tabGroup.length; i++) {
                if (!TextUtils.isEmpty(tabGroup[i])) {
                    tabNames.add(tabGroup[i]);
                }
            }
        }
    }

    public void setTabGroupResources(int[] tabGroup) {
        if (tabGroup != null && tabGroup.length != 0) {
            if (tabNames == null) {
                tabNames = new ArrayList<>();
            }
            for (int i = 0; i < tabGroup.length; i++) {
                // Zero ids are skipped; other ids are resolved to strings now, through the current
                // context.
                if (tabGroup[i] != 0) {
                    tabNames.add(getContext().getString(tabGroup[i]));
                }
            }
        }
    }

    // setting 1 TitleContainer Title
    public void setTitleTextColorResources(int titleTextColorResources) {
        // Like the other styling setters, this affects only tabs built by a later refresh.
        this.titleTextColor = titleTextColorResources;
    }

    public void setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    // setting 2 Cursor
    public void setCursorColorResources(int cursorColorResources) {
        this.cursorColor = cursorColorResources;
    }

    public void setCursorHeight(int cursorHeight) {
        this.cursorHeight = cursorHeight;
    }

    public void setCursorWidth(float cursorWidth) {
        this.cursorWidth = cursorWidth;
    }

    // setting 3 ToolBar Space
    public void setPadding(Padding padding) {
        // A null value leaves the row's padding at its default.
        this.padding = padding;
    }

    // setting 4 ToolBar
    public void setTitleBarColorResources(int colorResources) {
        this.barColor = colorResources;
    }

    public void setTitleBarHeight(int height) {
        // In pixels, used as the row's height.
        this.barHeight = height;
    }

    // setting 5 OnTitleItemClickListener
    public interface OnTitleItemClickListener {
        void onItemClick(View view);
    }

    // TitleContainer点击事件处理
    class TitleClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // With no listener registered, clicks are ignored.
            if (onTitleItemClickListener != null) {
                onTitleItemClickListener.onItemClick(v);
            }
        }
    }
}
