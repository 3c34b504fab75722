/*
 * Builds a row of tab views with optional dividers and a sliding highlight image (the thumb) under
 * them, and turns taps into selection callbacks. buildTabs fills a horizontal LinearLayout with
 * one Button or ImageButton per Tab and sets each view's id to its index; the styling and layout
 * setters then act on those views by index, so they only take effect after tabs are built. A tap
 * runs TabClickListener, which updates selectedIndex and refreshes the selected states. When a
 * thumb exists, it then slides the thumb and reports onTabChanged later through messageHandler;
 * without a thumb it reports at once. setOnTabChangeListener attaches the click listeners, so it
 * must be called again after each buildTabs.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FontHelper;

import java.util.HashSet;

public class TabGroup extends FrameLayout {

    /**
     * Default tab text size in sp, used by TabLayoutParams and so by createTabView.
     */
    private static final int DEFAULT_TEXT_SIZE = 14;

    /**
     * Thumb slide length in milliseconds; also the base delay for the unanimated path in
     * moveThumb.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Handler message codes: MSG_SELECT_TAB carries the new index in arg1 and delivers
     * onTabChanged after a thumb move, and MSG_SHOW_THUMB makes the thumb visible.
     */
    private static final int MSG_SELECT_TAB = 1000;
    private static final int MSG_IDLE = 1010;
    private static final int MSG_SHOW_THUMB = 1020;
    //thumb状态
    private boolean pendingThumbRestore = false;
    /**
     * Index the thumb was last moved to, or the last tab handled without a thumb; -1 means none,
     * so the first tap on any tab, tab 0 included, counts as a change. moveThumb skips a move to
     * this index.
     */
    private int lastIndex = -1;
    /**
     * Top margin for the tab row; it is read only when createTabContainer runs, so set it before
     * setTabs or buildTabs.
     */
    private int topMargin = 0;

    /**
     * When false, TabClickListener ignores every tap, including those routed from
     * selectTabWithClick.
     */
    private boolean clickEnabled = true;
    private ImageView thumbView;
    private View[] tabViews;
    private LinearLayout tabContainer;
    private ImageView[] dividers;
    /**
     * Width in pixels of the thumb, and the fallback step for its offset in moveThumb.
     */
    private int tabWidth;
    /**
     * Whether the next thumb move lasts ANIMATION_DURATION; set by selectTabWithClick and reset to
     * true after each moveThumb.
     */
    private boolean animateSwitch;
    /**
     * Index returned by getSelectedTabIndex and marked by refreshTabStates; it starts at 0 even
     * before any tap.
     */
    private int selectedIndex;
    private Tab[] tabs;
    /**
     * Indices whose taps do not change selection; each buildTabs recreates it empty, so
     * disableTabs must follow buildTabs.
     */
    private HashSet<Integer> disabledTabs;
    private OnTabChangeListener tabChangeListener;
    private ClickAgainListener clickAgainListener;
    /**
     * True from the start of a thumb animation until MSG_SELECT_TAB is handled with a listener
     * set; taps are dropped meanwhile.
     */
    private boolean animating;
    /**
     * Current horizontal translation of the thumb in pixels, used as the start point of the next
     * slide.
     */
    private int thumbOffset;

    /**
     * Time of the last tap that passed the 1200 ms gate in TabClickListener.
     */
    private long lastClickTime;
    /**
     * Created with the thread that constructs this view, so onTabChanged reaches listeners on that
     * thread, shortly after a thumb move ends.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SELECT_TAB) {
                // animating is cleared only here, and only when a listener is set.
                if (tabChangeListener != null) {
                    tabChangeListener.onTabChanged(TabGroup.this, msg.arg1);
                    animating = false;
                }
            } else if (msg.what == MSG_IDLE) {

            } else if (msg.what == MSG_SHOW_THUMB) {
                if (null != thumbView && thumbView.getVisibility() != View.VISIBLE) {
                    thumbView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Number of tab views that are not VISIBLE; computeTabWidth subtracts it so the screen is
     * split among the visible tabs.
     */
    private int hiddenTabCount;
    public static enum Layer {
        TOPPER, LOWER
    }

    public static enum Compound {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public static enum TextStyle {
        NORMAL, BOLD, ITALIC, BOLD_ITALIC
    }
    /**
     * NORMAL gives plain tabs; CAPTION bottom-aligns text and enlarges the selected tab's text in
     * refreshTabStates; CAPTION_SPECIAL gives rounded backgrounds to the end tabs in
     * setTabBackgroundResource.
     */
    public static enum Uiflag{
        NORMAL,CAPTION,CAPTION_SPECIAL
    }
    private Uiflag uiFlag;
    public TabGroup(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TabGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setClickEnabled(boolean enable){
        clickEnabled = enable;
    }
    public void setTopMargin(int margin){
        topMargin = margin;
    }
    /**
     * Same as buildTabs with NORMAL styling.
     */
    public void setTabs(Tab... tabs) {
        buildTabs(Uiflag.NORMAL,tabs);
    }
    /**
     * Replaces any existing tab row. hiddenTabCount is zeroed before updateThumbWidth, so the new
     * width divides by the full tab count; 3 tabs on a 1080-pixel side give 360. Previously
     * disabled indices are dropped, and the new views have no click listener until
     * setOnTabChangeListener runs.
     */
    public void buildTabs(Uiflag flag, Tab... tabs){
        uiFlag = flag;
        if (tabContainer != null && indexOfChild(tabContainer) != -1) {
            removeView(tabContainer);
        }
        this.tabs = tabs;
        hiddenTabCount = 0;
        updateThumbWidth();
        tabContainer = createTabContainer();
        if (disabledTabs != null) {
            disabledTabs.clear();
            disabledTabs = null;
        }
        disabledTabs = new HashSet<Integer>(tabs.length);
    }
    /**
     * Adds indices to disabledTabs. It does nothing before the first buildTabs, because the set is
     * null until then; duplicate indices collapse in the set.
     */
    public void disableTabs(int... indexes) {
        if (indexes != null && indexes.length > 0 && disabledTabs != null) {
            for (int i = 0; i < indexes.length; i++) {
                disabledTabs.add(indexes[i]);
            }
        }
    }

    /**
     * Also sets the divider to the right of the tab, if there is one, then recounts hidden tabs
     * and resizes the thumb. INVISIBLE counts as hidden just as GONE does; hiding one of 4 tabs on
     * a 1080-pixel side makes the thumb 360 pixels wide.
     */
    public void setTabVisibility(int index, int visibility) {
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            tabViews[index].setVisibility(visibility);
            // The last tab has no divider after it, so its index is skipped to stay within
            // dividers.
            if (index < tabViews.length - 1) {
                dividers[index].setVisibility(visibility);
            }
            hiddenTabCount = 0;
            for (View tabView : tabViews) {
                if (tabView != null) {
                    if (tabView.getVisibility() != View.VISIBLE) {
                        hiddenTabCount++;
                    }
                }
            }
            updateThumbWidth();
        }
    }
    /**
     * Text tabs get the icon as a compound drawable at position (TOP when null); image tabs have
     * their image replaced. resId must be positive.
     */
    public void setTabIcon(int index, Compound position, int resId){
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index && resId>0) {
            if (tabViews[index] instanceof Button) {
                applyCompoundIcon((Button) tabViews[index], position, resId);
            }else if(tabViews[index] instanceof ImageButton){
                ((ImageButton) tabViews[index]).setImageResource(resId);
            }
        }
    }
    /**
     * Size is in sp and is also written to the Tab's params, so they stay in step with the view;
     * image tabs are skipped.
     */
    public void setTabTextSizeAt(int index, int textSizeDip) {
        if (textSizeDip > 0 && getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            if (tabViews[index] instanceof Button) {
                ((Button) tabViews[index]).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDip);
                if (tabs[index].layoutParams != null) {
                    tabs[index].layoutParams.textSize = textSizeDip;
                }
            }
        }
    }
    /**
     * Size set by setTabTextSize. refreshTabStates uses it for CAPTION tabs; 16 gives 16 sp for
     * the selected tab and 14 sp for the others.
     */
    private int tabTextSize;
    /**
     * getTabCount() > 0 ensures tabViews is non-null before the loop. The size is kept for CAPTION
     * sizing on later selection changes.
     */
    public void setTabTextSize(int textSizeDip) {
        if (textSizeDip > 0 && getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                setTabTextSizeAt(i, textSizeDip);
            }
            tabTextSize = textSizeDip;
        }
    }
    public void setTabTextStyleAt(int index, TextStyle textStyle) {
        if (textStyle != null && getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            if (tabViews[index] != null && tabViews[index] instanceof Button) {
                applyTextStyle((Button) tabViews[index], textStyle);
                if (tabs[index].layoutParams != null) {
                    tabs[index].layoutParams.textStyle = textStyle;
                }
            }
        }
    }
    public void setTabTextStyle(TextStyle textStyle) {
        if (textStyle != null && getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                setTabTextStyleAt(i, textStyle);
            }
        }
    }
    public void setTabTitleColorResourceAt(int index, int resId) {
        setTabTitleColorStateListAt(index, getResources().getColorStateList(resId));
    }
    /**
     * A state list lets the text color follow the selected state that refreshTabStates sets.
     */
    public void setTabTitleColorStateListAt(int index, ColorStateList colorStateList) {
        if (colorStateList != null && getTabCount() > 0 && index >= 0 && index < tabViews.length) {
            if (tabViews[index] != null && tabViews[index] instanceof Button) {
                ((Button) tabViews[index]).setTextColor(colorStateList);
            }
        }
    }
    public void setTabTitleColorStateList(ColorStateList colorStateList) {
        if (colorStateList != null && getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                setTabTitleColorStateListAt(i, colorStateList);
            }
        }
    }

    public void setTabTitleColorStateListResource(int resId) {
        setTabTitleColorStateList(getResources().getColorStateList(resId));
    }

    public void setTabBackgroundResourceAt(int index, int resId) {
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            if (tabViews[index] != null) {
                tabViews[index].setBackgroundResource(resId);
            }
        }
    }

    /**
     * Applies resId to every tab, except in CAPTION_SPECIAL, where the end tabs get rounded
     * selectors instead.
     */
    public void setTabBackgroundResource(int resId) {
        if (getTabCount() > 0) {
            final int len = tabViews.length;
            for (int i = 0; i < len; i++) {
                if (uiFlag == Uiflag.CAPTION_SPECIAL) {
                    // Checked first because a single tab is both first and last and would
                    // otherwise get only the left-rounded drawable.
                    if (i == 0 && i == len - 1) {
                        setTabBackgroundResourceAt(i, R.drawable.caption_radius_selector);
                    } else if (i == 0) {
                        setTabBackgroundResourceAt(i, R.drawable.caption_left_radiu_selector);
                    } else if (i == len - 1) {
                        setTabBackgroundResourceAt(i, R.drawable.caption_right_radiu_selector);
                    } else {
                        setTabBackgroundResourceAt(i, resId);
                    }
                }else{
                    setTabBackgroundResourceAt(i, resId);
                }
            }
        }
    }

    /**
     * Passes the setting on to each tab view, since taps land on them and not on this group.
     */
    @Override
    public void setSoundEffectsEnabled(boolean enabled) {
        super.setSoundEffectsEnabled(enabled);
        if (tabViews != null && tabViews.length > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                if (tabViews[i] != null) {
                    tabViews[i].setSoundEffectsEnabled(enabled);
                }
            }
        }
    }
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        return super.invalidateChildInParent(location, dirty);
    }
    @Override
    public void invalidate() {
        super.invalidate();
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Zero removes and forgets the thumb, which also turns off the click debounce and makes
     * onTabChanged immediate. Otherwise the thumb is created once and added after the tab row, and
     * the row is brought to front so the tabs draw above the thumb.
     */
    public void setThumbDrawableResource(int resId) {
        if (resId == 0) {
            if (thumbView != null && indexOfChild(thumbView) != -1) {
                removeView(thumbView);
            }
            thumbView = null;
        } else {
            if (thumbView == null) {
                thumbView = createThumbView(getContext());
            }
            thumbView.setImageDrawable(resId != 0 ? getResources().getDrawable(resId) : null);
            if (tabContainer != null) {
                tabContainer.bringToFront();
            }
        }
    }
    /**
     * A positive resId shows every divider with that image; zero or less hides them all. Dividers
     * start GONE.
     */
    public void setTabDividerResource(int resId) {
        if (dividers != null && dividers.length > 0) {
            for (ImageView dividerView : dividers) {
                if (dividerView != null) {
                    if (resId > 0) {
                        dividerView.setImageResource(resId);
                        dividerView.setVisibility(View.VISIBLE);
                    } else {
                        dividerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * All dividers share one LayoutParams instance from createTabContainer, so setting the width
     * through one divider sets it for all.
     */
    public void setTabDividerResourceAndWidth(int resId,int width){
        if (dividers != null && dividers.length > 0) {
            for (ImageView dividerView : dividers) {
                if (dividerView != null) {
                    if (resId > 0 && width > 0) {
                        dividerView.getLayoutParams().width = width;
                        dividerView.setImageResource(resId);
                        dividerView.setVisibility(View.VISIBLE);
                    } else {
                        dividerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * The cast holds because createTabContainer adds each tab with TabLayoutParams; the layout
     * request applies the new size on the next pass.
     */
    public void setTabLayout(int index, int width, int height, int weight) {
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index && tabViews[index] != null) {
            TabLayoutParams params = (TabLayoutParams) tabViews[index].getLayoutParams();
            params.width = width;
            params.height = height;
            params.weight = weight;
            requestLayout();
            invalidate();
        }
    }

    public void setAllTabLayout(int width, int height, int weight) {
        if (getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                setTabLayout(i, width, height, weight);
            }
        }
    }

    public void setAllTabPadding(int left, int top, int right, int bottom) {
        if (getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                setTabPadding(i, left, top, right, bottom);
            }
        }
    }

    /**
     * A value of -1 for a side keeps that side's current padding.
     */
    public void setTabPadding(int index, int left, int top, int right, int bottom) {
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            if (tabViews[index] != null) {
                left = left == -1 ? tabViews[index].getPaddingLeft() : left;
                top = top == -1 ? tabViews[index].getPaddingTop() : top;
                right = right == -1 ? tabViews[index].getPaddingRight() : right;
                bottom = bottom == -1 ? tabViews[index].getPaddingBottom() : bottom;
                tabViews[index].setPadding(left, top, right, bottom);
            }
        }
    }
    public void setAllTabMargins(int left, int top, int right, int bottom) {
        if (getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                setTabMargins(i, left, top, right, bottom);
            }
        }
    }
    /**
     * Unlike setTabPadding, -1 here means a margin of 0, not the current value.
     */
    public void setTabMargins(int index, int left, int top, int right, int bottom) {
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            if (tabViews[index] != null) {
                TabLayoutParams params = (TabLayoutParams) tabViews[index].getLayoutParams();
                params.leftMargin = left == -1 ? 0 : left;
                params.topMargin = top == -1 ? 0 : top;
                params.rightMargin = right == -1 ? 0 : right;
                params.bottomMargin = bottom == -1 ? 0 : bottom;
                requestLayout();
                invalidate();
            }
        }
    }
    /***************************************************************************************
     *              TAB取值方法
     ***************************************************************************************/
    public int getTabCount() {
        // Zero before any tabs are built, so every setter guarded by it does nothing until then.
        return tabViews != null ? tabViews.length : 0;
    }
    /**
     * Returns null for an out-of-range index or for a slot whose Tab was null.
     */
    public View getTabView(int index) {
        return getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index ? tabViews[index] : null;
    }
    /**
     * Sets the gap between text and icon on every text tab; image tabs are skipped.
     */
    public void setTabCompoundPadding(int padding) {
        if (getTabCount() > 0) {
            for (View tabView : tabViews) {
                if (tabView != null && tabView instanceof Button) {
                    ((Button) tabView).setCompoundDrawablePadding(padding);
                }
            }
        }
    }
    /**
     * Selects with animation through the tab's own click listener.
     */
    public void setSelectedTabIndex(int index) {
        selectTab(index, true);
    }
    public void selectTab(int index, boolean animated) {
        selectTabWithClick(index, true, animated);
    }

    /**
     * With performOnClick, the tab's click listener runs, and that exists only after
     * setOnTabChangeListener with a non-null listener. Otherwise a fresh listener runs without
     * direct callbacks, though a thumb move still posts MSG_SELECT_TAB and so still reaches
     * onTabChanged. The clickEnabled, animating and 1200 ms checks apply either way.
     */
    public void selectTabWithClick(int index, boolean performOnClick, boolean animated) {
        if (getTabCount() > 0 && index >= 0 && tabViews != null && tabViews.length > index) {
            if (tabViews[index] != null) {
                animateSwitch = animated;
                // An animated select shows the thumb before it moves; otherwise the thumb appears
                // when moveThumb posts MSG_SHOW_THUMB.
                if (animateSwitch) {
                    if (null != thumbView && thumbView.getVisibility() != View.VISIBLE) {
                        thumbView.setVisibility(View.VISIBLE);
                    }
                }
                if (performOnClick) {
                    tabViews[index].performClick();
                } else {
                    new TabClickListener(false).onClick(tabViews[index]);
                }
            }
        }
    }
    public int getSelectedTabIndex() {
        return selectedIndex;
    }
    /**
     * Replaces the click listener on each current tab view. A null listener removes them, after
     * which taps select nothing; views built later by buildTabs need this call again.
     */
    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.tabChangeListener = listener;
        if (getTabCount() > 0) {
            for (View tabView : tabViews) {
                if (tabView != null) {
                    tabView.setOnClickListener(listener != null ? new TabClickListener(true) : null);
                }
            }
        }
    }
    public void setClickAgainListener(ClickAgainListener listener) {
        this.clickAgainListener = listener;
    }
    /***************************************************************************************
     *              初始化
     ***************************************************************************************/
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Starts with animated moves and index 0 selected; the thumb width is provisional until
        // buildTabs recomputes it.
        animateSwitch = true;
        selectedIndex = 0;
        tabWidth = computeTabWidth(context);
    }
    /**
     * The thumb starts INVISIBLE at the group's left edge, one tab wide and full height; moveThumb
     * positions it only by translation.
     */
    private ImageView createThumbView(Context context) {
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ScaleType.FIT_XY);
        thumb.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(tabWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER_VERTICAL;
        addView(thumb, flp);
        return thumb;
    }
    /**
     * Called when the tabs or their visibility change; only the width changes, and the thumb keeps
     * its current translation.
     */
    private void updateThumbWidth() {
        tabWidth = computeTabWidth(getContext());
        if (thumbView != null) {
            ViewGroup.LayoutParams cLp = thumbView.getLayoutParams();
            cLp.width = tabWidth;
            thumbView.requestLayout();
        }
    }
    /**
     * Adds the row to this FrameLayout, then one view per non-null Tab with a divider after every
     * tab but the last. A null Tab leaves its tabViews slot null and adds no divider. Tabs without
     * params get the default weighted params, which are stored back into the Tab.
     */
    private LinearLayout createTabContainer() {
        LinearLayout tabContaniner = new LinearLayout(getContext());
        tabContaniner.setGravity(Gravity.CENTER_VERTICAL);
        tabContaniner.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.topMargin = topMargin;//顶部边距

        addView(tabContaniner, llp);
        if (tabs != null && tabs.length > 0) {
            tabViews = new View[tabs.length];
            if (tabs.length > 1) {
                dividers = new ImageView[tabs.length - 1];
            }

            // One params object shared by every divider.
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] != null) {
                    if (tabs[i].layoutParams == null) {
                        tabs[i].layoutParams = createDefaultLayoutParams();
                    }
                    tabViews[i] = createTabView(i);
                    tabContaniner.addView(tabViews[i], tabs[i].layoutParams);
                    if (i < tabs.length - 1) {
                        dividers[i] = createDivider();
                        tabContaniner.addView(dividers[i], dlp);
                    }
                }
            }
        }
        return tabContaniner;
    }
    /**
     * Empty text makes an image-only ImageButton. The view id is set to the index, which
     * TabClickListener reads back. Text tabs read layoutParams, which createTabContainer fills
     * before calling this.
     */
    public View createTabView(int index) {
        View tabView = null;
        if (tabs != null && index >= 0 && index < tabs.length) {
            if (TextUtils.isEmpty(tabs[index].text)) {
                ImageButton imgButton = new ImageButton(getContext(), null, 0);
                imgButton.setScaleType(ScaleType.CENTER);
                imgButton.setImageResource(tabs[index].iconRes);
                tabView = imgButton;
            } else {
                Button button = FontHelper.newButton(getContext());
                if (this.uiFlag == Uiflag.CAPTION) {
                    button.setGravity(Gravity.BOTTOM|Gravity.CENTER);
                }else{
                    button.setGravity(Gravity.CENTER);
                }
                // Adds 2 sp of extra line spacing, converted to pixels for the current display.
                button.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, this.getResources().getDisplayMetrics()), 1);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabs[index].layoutParams.textSize);
                applyTextStyle(button, tabs[index].layoutParams.textStyle);
                button.setText(tabs[index].text);
                applyCompoundIcon(button, tabs[index].layoutParams.iconPosition, tabs[index].iconRes);
                tabView = button;
            }
            tabView.setId(index);
        }
        return tabView;
    }
    private ImageView createDivider() {
        ImageView divider = new ImageView(getContext());
        divider.setScaleType(ScaleType.FIT_XY);
        divider.setVisibility(View.GONE);
        return divider;
    }
    /**
     * Uses the default typeface with the given style; a null button or style leaves things
     * unchanged.
     */
    private void applyTextStyle(Button button, TextStyle textStyle) {
        if (button != null && textStyle != null) {
            switch (textStyle) {
                case BOLD:
                    button.setTypeface(null, Typeface.BOLD);
                    break;
                case BOLD_ITALIC:
                    button.setTypeface(null, Typeface.BOLD_ITALIC);
                    break;
                case ITALIC:
                    button.setTypeface(null, Typeface.ITALIC);
                    break;
                default:
                    button.setTypeface(null, Typeface.NORMAL);
                    break;
            }
        }
    }
    /**
     * Sets the icon on one side and clears the other three. A null position defaults to TOP, and a
     * non-positive resId leaves the button unchanged.
     */
    private void applyCompoundIcon(Button button, Compound compound, int resId) {
        if (resId > 0 && button != null) {
            if (compound == null) {
                compound = Compound.TOP;
            }
            switch (compound) {
                case LEFT:
                    button.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                    break;
                case TOP:
                    button.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
                    break;
                case RIGHT:
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                    break;
                default:
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resId);
                    break;
            }
        }
    }
    /**
     * Marks only the selected tab as selected, so state-list backgrounds and colors follow it. In
     * CAPTION mode the selected tab's text is tabTextSize sp with 2 dp bottom padding, and the
     * others are 2 sp smaller with 2.25 dp.
     */
    private void refreshTabStates() {
        if (getTabCount() > 0) {
            for (int i = 0; i < tabViews.length; i++) {
                if (tabViews[i] != null) {
                    tabViews[i].setSelected(i == selectedIndex);
                    if (uiFlag == Uiflag.CAPTION && tabViews[i] instanceof Button) {
                        if (i == selectedIndex) {
                            ((Button)tabViews[i]).setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);

                            tabViews[i].setPadding(tabViews[i].getPaddingLeft(),tabViews[i].getPaddingTop(),tabViews[i].getPaddingRight(),AppUtils.dpToPx(2.0f));
                            if (tabs[i].layoutParams != null) {
                                tabs[i].layoutParams.textSize = tabTextSize;
                            }
                        }else{
                            ((Button)tabViews[i]).setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize - 2);
                            tabViews[i].setPadding(tabViews[i].getPaddingLeft(),tabViews[i].getPaddingTop(),tabViews[i].getPaddingRight(),AppUtils.dpToPx(2.25f));
                            if (tabs[i].layoutParams != null) {
                                tabs[i].layoutParams.textSize = tabTextSize - 2;
                            }
                        }
                    }
                }
            }
            requestLayout();
            invalidate();
        }
    }

    /**
     * 移动
     * @param index
     * @param animated
     */
    private void moveThumb(final int index, boolean animated) {
        // Skips repeat moves to the same tab, groups without a thumb and disabled tabs.
        if (index == lastIndex || !hasThumb() || isTabDisabled(index)) {
            return;
        }
        int[] locationArray = new int[2];
        if (tabViews != null && index >= 0 && index < tabViews.length) {
            tabViews[index].getLocationOnScreen(locationArray);
        }

        // Uses the tab's screen x, which matches its position in this group when the group's left
        // edge is at screen x 0. Tab 0, or a tab whose x is 0, falls back to index times tabWidth;
        // index 2 with 360-pixel tabs gives 720.
        int offsetX = locationArray != null && index != 0 && locationArray[0] != 0 ? locationArray[0] : index * tabWidth;
        if (animated) {
            // Slides from the previous offset to the new one. fillAfter keeps the thumb at the end
            // point, because the animation does not change its layout position.
            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, thumbOffset, Animation.ABSOLUTE, offsetX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animation.setFillAfter(true);
            // A zero duration makes the thumb jump when selectTabWithClick asked for no animation.
            animation.setDuration(animateSwitch ? ANIMATION_DURATION : 0);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // onTabChanged and thumb display are posted 10 ms after the slide ends, so
                    // listeners run once the thumb is in place.
                    if (messageHandler != null) {
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_SELECT_TAB, index, 0, null), 10);
                        messageHandler.sendEmptyMessageDelayed(MSG_SHOW_THUMB,10);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            thumbView.startAnimation(animation);
        } else {
            // When the group is not visible, no animation runs; the callbacks are posted after the
            // time a slide would take, 210 ms.
            if (messageHandler != null) {
                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_SELECT_TAB, index, 0, null), ANIMATION_DURATION + 10);
                messageHandler.sendEmptyMessageDelayed(MSG_SHOW_THUMB, ANIMATION_DURATION + 10);
            }
        }
        // Recorded right away, before the delayed callbacks run, so a second tap on the same tab
        // is handled as a click-again.
        lastIndex = index;
        thumbOffset = offsetX;
        animateSwitch = true;
    }

    /**
     * Runs on reattach after a detach and jumps the thumb to lastIndex's current position with a
     * zero-length animation. thumbOffset is left unchanged.
     */
    private void restoreThumb() {
        if (!hasThumb() || isTabDisabled(lastIndex)) {
            return;
        }
        int[] locationArray = new int[2];
        if (tabViews != null && lastIndex >= 0 && lastIndex < tabViews.length) {
            tabViews[lastIndex].getLocationOnScreen(locationArray);
        }
        int offsetX = locationArray != null && lastIndex != 0 && locationArray[0] != 0 ? locationArray[0] : lastIndex * tabWidth;
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, thumbOffset, Animation.ABSOLUTE, offsetX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setFillAfter(true);
        animation.setDuration(0);
        thumbView.startAnimation(animation);
    }
    /**
     * Divides the shorter screen side by the visible tab count, assuming 4 before tabs are set.
     * For example, 1080 / (4 - 1) = 360. If no tab is visible, the full width is used.
     */
    private int computeTabWidth(Context context) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int visibleCount = (tabs == null ? 4 : tabs.length) - hiddenTabCount;
        return visibleCount > 0 ? screenWidth / visibleCount : screenWidth;
    }
    /**
     * Weight 1 on every tab gives each an equal share of the row, centered vertically.
     */
    private static TabLayoutParams createDefaultLayoutParams() {
        TabLayoutParams dlp = new TabLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dlp.gravity = Gravity.CENTER_VERTICAL;
        dlp.weight = 1;
        return dlp;
    }

    /***************************************************************************************
     *              Listener
     ***************************************************************************************/
    public static abstract class OnTabChangeListener {
        /**
         * Called once the selection settles: after the thumb move through MSG_SELECT_TAB, or at
         * once when there is no thumb. It is also called with the index of a tapped disabled tab,
         * though the selection stays unchanged.
         */
        public abstract void onTabChanged(TabGroup tabGroup, int tabIndex);

        /**
         * Called as soon as a tap changes the selection, before the thumb moves.
         */
        public void onTabSelected(int tabIndex) {
        }
    }
    public interface ClickAgainListener {
        /**
         * Called when the already-selected tab is tapped again; refreshTabStates runs afterward.
         */
        public void onClickAgain(TabGroup tabGroup, int tabIndex);
    }

    private boolean isTabDisabled(int tabIndex) {
        return (disabledTabs != null && disabledTabs.contains(tabIndex));
    }
    private boolean hasThumb() {
        return thumbView != null;
    }
    /**
     * Describes one tab: text (empty means icon only), an icon resource and optional params. A
     * null layoutParams is replaced with defaults when the row is built.
     */
    public static class Tab {
        public CharSequence text;
        public int iconRes;
        public TabLayoutParams layoutParams;

        public Tab(CharSequence text) {
            this(text, 0);
        }
        public Tab(CharSequence text, int iconRes) {
            this(text, iconRes, null);
        }
        public Tab(CharSequence text, int iconRes, TabLayoutParams layoutParams) {
            this.text = text;
            this.iconRes = iconRes;
            this.layoutParams = layoutParams;
        }
        public Tab withLayoutParams(TabLayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }
    }
    /**
     * Row layout params that also carry the tab's icon side, text size in sp and text style, which
     * createTabView reads when it builds the view.
     */
    public static class TabLayoutParams extends LinearLayout.LayoutParams {
        public Compound iconPosition = Compound.TOP;
        public int textSize = DEFAULT_TEXT_SIZE;
        public TextStyle textStyle = TextStyle.NORMAL;

        public TabLayoutParams() {
            super(createDefaultLayoutParams());
        }
        public TabLayoutParams(int width, int height) {
            super(width, height);
        }
        public TabLayoutParams(int width, int height, float weight) {
            super(width, height, weight);
        }
        public TabLayoutParams setTextSize2(int textSizeDip) {
            this.textSize = textSizeDip;
            return this;
        }
        public TabLayoutParams setIconPosition(Compound iconPosition) {
            // A null position becomes LEFT here, while applyCompoundIcon treats null as TOP.
            this.iconPosition = iconPosition == null ? Compound.LEFT : iconPosition;
            return this;
        }
        public TabLayoutParams setTextStyle(TextStyle textStyle) {
            this.textStyle = textStyle;
            return this;
        }
    }
    /**
     * Forgets the last handled tab, so the next tap on any tab, the current one included, counts
     * as a change and moves the thumb.
     */
    public void resetSelection() {
        lastIndex = -1;
    }
    /**
     * Handles taps on tab views; notifyListener decides whether onTabSelected, onTabChanged and
     * onClickAgain are called directly.
     */
    private class TabClickListener implements OnClickListener {
        private boolean notifyListener;
        public TabClickListener(boolean notifyListener) {
            this.notifyListener = notifyListener;
        }
        @Override
        public void onClick(View v) {
            if (!clickEnabled){
                return;
            }
            if (animating) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            // Taps within 1200 ms of the last accepted one are dropped, but only when a thumb
            // exists.
            if (currentTime - lastClickTime > 1200 || !hasThumb()) {
                int index = resolveTabIndex(v.getId());
                if (index != lastIndex) {
                    // A disabled tab keeps the old selection but still reaches onTabChanged below.
                    if (!isTabDisabled(index)) {
                        selectedIndex = index;
                        if (tabChangeListener != null && notifyListener) {
                            tabChangeListener.onTabSelected(selectedIndex);
                        }
                        refreshTabStates();
                        // With a thumb, this returns before lastClickTime is updated; onTabChanged
                        // comes later from MSG_SELECT_TAB, even when notifyListener is false.
                        if (hasThumb()) {
                            moveThumb(selectedIndex, getVisibility() == View.VISIBLE);
                            return;
                        } else {
                            lastIndex = index;
                        }
                    }
                    if (tabChangeListener != null && notifyListener) {
                        tabChangeListener.onTabChanged(TabGroup.this, index);
                    }
                } else if (!animating) {
                    if (clickAgainListener != null && notifyListener) {
                        clickAgainListener.onClickAgain(TabGroup.this, selectedIndex);
                        refreshTabStates();
                    }
                }
                lastClickTime = currentTime;
            }
        }
    }

    // The tab view id is its index
    private int resolveTabIndex(int index) {
        return index;
    }

    @Override
    protected void onAttachedToWindow() {
        // The flag is set by onDetachedFromWindow, so the restore runs once per detach and
        // reattach.
        if (pendingThumbRestore) {
            restoreThumb();
            pendingThumbRestore = false;
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!pendingThumbRestore) {
            pendingThumbRestore = true;
        }
        super.onDetachedFromWindow();
    }
    /**
     * Ignores empty text and image tabs.
     */
    public void setTabText(int index, String text){
        if (!TextUtils.isEmpty(text)) {
            if (getTabCount() > 0 && index >= 0 && tabViews != null && index < tabViews.length) {
                if (tabViews[index] != null && tabViews[index] instanceof Button) {
                    ((Button) tabViews[index]).setText(text);
                }
            }
        }
    }
}
