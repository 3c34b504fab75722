/*
 * Hosts a pager, a page indicator and an optional title bar in a frame, and keeps the indicator in
 * step with the current page. The constructor builds the pager, then an indicator whose kind
 * follows styleType, then lays them out in FLOAT mode, where pager, title and indicator stack in
 * the frame; setIndicatorStyle can switch to LINEARITY, where a vertical LinearLayout places the
 * indicator under the pager. Page selections update currentItem, move the indicator and reach the
 * OnPagerChangedListener. setStyleType should precede setAdapter, since setAdapter casts the
 * indicator according to styleType.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FontHelper;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * 轮播图
 */
public class PagerLayout extends FrameLayout {

    public enum StyleType {
        NORMAL, ADVANCED
    }

    public enum IndicatStyle {
        FLOAT, LINEARITY
    }

    public interface OnPagerChangedListener {
        void onPageChanged(int index);
    }

    /**
     * Left null unless setStyleType is called, and null selects PagerIndicator.
     */
    private StyleType styleType;
    protected PagerAdapter adapter;
    private OnPagerChangedListener pagerChangedListener;
    private int currentItem;
    private PagerView pager;
    /**
     * Either a PagerIndicator or a CircleFlowIndicator; every cast of it picks the type by
     * styleType.
     */
    private View indicator;
    private LinearLayout linearContainer;
    /**
     * Current layout mode; null until the first setIndicatorStyle call, and setStyleType clears it
     * to force a rebuild.
     */
    private IndicatStyle indicatorStyle;
    /**
     * Bottom margin given to the indicator whenever it is added to either layout.
     */
    private int floatBottomMargin;

    private TextView titleView;     //标题控件
    /**
     * 是否显示标题
     */
    private boolean showTitle;
    /**
     * 标题 - 离左边和上边的距离
     */
    private int titlePaddingH, titlePaddingV;
    private DisplayMetrics metrics;

    public PagerLayout(Context context) {
        this(context, null);
    }

    public PagerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

    /**
     * Fields first, since views need the metrics and paddings; the final FLOAT call only requests
     * layout, because setupIndicator has already laid everything out in FLOAT mode.
     */
    public PagerLayout(Context context, AttributeSet attrs, int defStyle, boolean showTitle) {
        super(context, attrs, defStyle);
        this.showTitle = showTitle;
        initFields();
        initViews();
        setIndicatorStyle(IndicatStyle.FLOAT);
    }

    public void setDampingSupport(boolean support) {
        if (pager != null) {
            pager.setDampingSupport(support);
        }
    }

    public void setOnSingleTouchListener(PagerView.OnSingleTouchListener onSingleTouchListener) {
        if (pager != null) {
            pager.setOnSingleTouchListener(onSingleTouchListener);
        }
    }

    private void initFields() {
        currentItem = 0;
        metrics = getResources().getDisplayMetrics();
        titlePaddingV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        titlePaddingH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);
        floatBottomMargin = 0;
    }

    private void initViews() {
        createPagerView();
        if (showTitle) {
            // With a title, a PagerIndicator gets the 26dp title height, so its dots or counter
            // are centred vertically in the title strip.
            setupIndicator(AppUtils.dpToPx(26.0F));
        } else {
            setupIndicator(0);
        }
    }

    private void createPagerView() {
        pager = new PagerView(getContext());
        pager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Builds the title strip at a fixed height along the bottom of the frame; long titles stay on
     * one line and end in an ellipsis.
     */
    private void addTitle(int height) {
        titleView = FontHelper.newTextView(getContext());
        titleView.setTextSize(15);
        titleView.setSingleLine(true);

        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(getResources().getColor(R.color.common_white));
        titleView.setBackgroundColor(getResources().getColor(R.color.alpha_black_back));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.height = height;
        addView(titleView, lp);
    }

    private void setupIndicator(int height) {
        // An existing indicator is detached from whichever parent the current mode put it in
        // before it is replaced.
        if (indicator != null) {
            if (indicatorStyle == IndicatStyle.LINEARITY) {
                if (linearContainer != null && linearContainer.indexOfChild(indicator) != -1) {
                    linearContainer.removeViewInLayout(indicator);
                }
            } else {
                removeViewInLayout(indicator);
            }
        }
        // The height reaches only a PagerIndicator; a CircleFlowIndicator is built without it.
        if (styleType == StyleType.ADVANCED) {
            indicator = new CircleFlowIndicator(getContext());
        } else {
            indicator = new PagerIndicator(getContext(), height);
        }
        // 如果需要更改Indicator的样式，请通过调用setIndicatorStyle()修改
        setIndicatorStyle(IndicatStyle.FLOAT);
    }

    public void setStyleType(StyleType styleType) {
        // Passing 0 means a PagerIndicator built here uses its default bottom offsets rather than
        // the title height. If the mode was already FLOAT, setupIndicator's own FLOAT call does
        // not attach the new indicator, because an unchanged mode only requests layout.
        this.styleType = styleType;
        setupIndicator(0);
        // Clearing the style makes the setIndicatorStyle call below rebuild the view tree even for
        // FLOAT.
        indicatorStyle = null;
        setIndicatorStyle(IndicatStyle.FLOAT);
    }

    /**
     * FLOAT 和 LINEARITY 只能选择其中的一种
     * 应根据使用喜好选择
     * <br/>
     * FLOAT: 是指 Indicator 内嵌在 ViewPager 之中悬浮在上，某些应用场景下适用
     * <br/>
     * LINEARITY 则为 Indicator 处于 ViewPager 的独立空间，Indicator处于ViewPager的下方
     */
    public void setIndicatorStyle(IndicatStyle style) {
        // Only a change of mode rebuilds; calling with the current mode just requests layout.
        if (indicatorStyle != style) {
            if (style == IndicatStyle.LINEARITY) {
                if (indicatorStyle == null || indicatorStyle == IndicatStyle.FLOAT) {
                    // Leaving FLOAT or the unset state clears the pager, title and indicator from
                    // the frame before they move into the container.
                    removeAllViewsInLayout();
                }
                if (linearContainer == null) {
                    linearContainer = new LinearLayout(getContext());
                    linearContainer.setOrientation(LinearLayout.VERTICAL);
                }
                if (indexOfChild(linearContainer) == -1) {
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    addView(linearContainer, lp);
                }
                if (pager != null && linearContainer.indexOfChild(pager) == -1) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    // Weight 1, with the indicator wrapping its content, gives the pager all the
                    // height the indicator does not use.
                    lp.weight = 1;
                    linearContainer.addView(pager, lp);
                }
                if (indicator != null && linearContainer.indexOfChild(indicator) == -1) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    lp.bottomMargin = floatBottomMargin;
                    linearContainer.addView(indicator, lp);
                }
            } else {
                if (indicatorStyle == null || indicatorStyle == IndicatStyle.LINEARITY) {
                    // Entering FLOAT from LINEARITY or the unset state clears the frame first,
                    // then re-adds the pager at full size.
                    removeAllViewsInLayout();
                }
                if (pager != null && indexOfChild(pager) == -1) {
                    addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                // The title goes in after the pager and before the indicator; FrameLayout draws
                // later children on top, so the indicator shows over the title. Each pass here
                // builds a new title view.
                if (showTitle) {
                    addTitle(AppUtils.dpToPx(26.0F));
                }
                if (indicator != null && indexOfChild(indicator) == -1) {
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    lp.bottomMargin = floatBottomMargin;
                    addView(indicator, lp);
                }
            }
            indicatorStyle = style;
        }
        // This also refreshes indicator visibility through the override below.
        requestLayout();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        if (indicator != null) {
            indicator.setVisibility(getCount() > 1 ? VISIBLE : GONE);
        }
    }

    /**
     * 设置Float模式时，Indicator距底部偏移
     */
    public void setFloatBottomMargin(int offset) {
        // Outside FLOAT mode the offset is ignored and not stored.
        if (indicatorStyle == IndicatStyle.FLOAT) {
            floatBottomMargin = offset;
            if (indicator != null && indexOfChild(indicator) != -1) {
                // The margin is written back through setLayoutParams so the frame lays the
                // indicator out again.
                if (indicator.getLayoutParams() != null && indicator.getLayoutParams() instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
                    lp.bottomMargin = floatBottomMargin;
                    indicator.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Source handed to a CircleFlowIndicator in ADVANCED mode: it reports the adapter's page
     * count, a position of -1 and no looping.
     */
    private ViewFlowConfig.ViewFlowSource flowListener = new ViewFlowConfig.ViewFlowSource() {

        @Override
        public int getCount() {
            return PagerLayout.this.getCount();
        }

        @Override
        public int getCurrentPosition() {
            return -1;
        }

        @Override
        public boolean isLoop() {
            return false;
        }

    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                      int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            if (indicator != null) {
                // The indicator call is chosen by styleType, matching the kind setupIndicator
                // created; the outside listener is told last.
                if (styleType == StyleType.ADVANCED) {
                    ((CircleFlowIndicator) indicator).onPageSelected(indicator, position);
                } else {
                    ((PagerIndicator) indicator).setIndex(currentItem);
                }
            }
            if (pagerChangedListener != null) {
                pagerChangedListener.onPageChanged(currentItem);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    public void previousPage() {
        // The target comes from PagerView.getCurrentItem, which already removes PagerView's shift
        // of one, and PagerView.a adds it back before calling its parent; nextPage and
        // setCurrentItem work the same way.
        pager.a(pager.getCurrentItem() - 1, 300);
    }

    public void nextPage() {
        pager.a(pager.getCurrentItem() + 1, 300);
    }

    public void setOnPagerChangedListener(OnPagerChangedListener listener) {
        this.pagerChangedListener = listener;
    }

    public void setAdapter(PagerAdapter adpt) {
        adapter = adpt;
        // A new adapter always starts at page 0, and the indicator gets the new count before the
        // pager sees the adapter.
        currentItem = 0;
        if (styleType == StyleType.ADVANCED) {
            ((CircleFlowIndicator) indicator).setGetViewFlowListener(flowListener);
        } else {
            PagerIndicator pagerIndicator = (PagerIndicator) indicator;
            pagerIndicator.setCount(getCount());
            pagerIndicator.setIndex(currentItem);
        }
        // Set here as well as in requestLayout, so zero or one page hides the indicator without
        // waiting for a layout request.
        indicator.setVisibility(getCount() > 1 ? VISIBLE : GONE);
        pager.setAdapter(adpt);
        // PagerView shifts this to its own index 1.
        pager.setCurrentItem(currentItem);
        // With a title and a dot indicator, the title's right padding reserves room and the
        // indicator moves to the right edge so it stays clear of the text.
        if (titleView != null && indicator instanceof PagerIndicator) {
            PagerIndicator pagerIndicator = (PagerIndicator) indicator;
            int count = getCount();
            // Dot case: twice the vertical padding per page plus the horizontal padding per gap;
            // with 3 pages, 2·4dp·3 + 7dp·4 = 52dp, in pixels at the current density.
            int paddingRight = 2 * titlePaddingV * count + titlePaddingH * (count + 1);
            if (count > pagerIndicator.getMaxCount()) {
                String text = count + "/" + count;
                // Counter case: the widest label "count/count" measured with a default Paint, plus
                // 7dp on each side, so 12 pages measure "12/12".
                paddingRight = (int) (new Paint().measureText(text) + 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics));
            }
            titleView.setPadding(titlePaddingH, titlePaddingV, paddingRight, titlePaddingV);
            pagerIndicator.setIndicatorLocation(PagerIndicator.IndicatorLocation.right);
        }
    }

    public void setCurrentItem(int position) {
        currentItem = position;
        pager.a(position, 300);
    }

    public PagerView getPagerView() {
        return pager;
    }

    public View getIndicator() {
        return indicator;
    }

    public int getCount() {
        // Zero when no adapter is set, which keeps the indicator hidden.
        return adapter != null ? adapter.getCount() : 0;
    }

    public void setTitle(String desc) {
        // titleView exists only when showTitle was true, so otherwise the text is dropped.
        if (titleView != null) {
            titleView.setText(desc);
            titleView.invalidate();
        }
    }

}
