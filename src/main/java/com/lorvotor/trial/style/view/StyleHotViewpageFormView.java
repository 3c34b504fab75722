/*
 * Shows a StyleForm20 as a horizontally paged strip of product cards, with RowCol cards per page
 * (3 when RowCol is 0 or less). onBindData runs resolveView, then buildFormView, then
 * buildHotView, which creates a new PagerLayout and HotPagerAdapter and fills the adapter with the
 * form's rows before giving the pager to setItemListView. The adapter works out the card width
 * from the screen width and writes the outer itemHeight, which sizes the pager's layout params.
 * Every page change is stored in the StyleView state under "item_page", and the next rebuild reads
 * it back so the same page stays in view. Each card loads a rounded thumbnail, shows coupon and
 * original prices, and opens the item's detail when tapped.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.coupous.CoupousCollectionManager;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm20;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ScreenSize;
import com.lorvotor.trial.view.PagerLayout;
import com.lorvotor.trial.view.ShopNameTextView;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;

/**
 * 分页形式的热门轮播样式
 */
public class StyleHotViewpageFormView extends FormView {

    private PagerLayout pager;
    private HotPagerAdapter adapter;
    
    public StyleHotViewpageFormView(Context context) {
        super(context);
    }
    
    public StyleHotViewpageFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType() {
        return NdDataConst.FormStyle.HOT_VIEWPAGE;
    }

    @Override
    public <E> void onPostBind(E result, final Bundle viewParams) {
        if (result != null && result instanceof StyleForm) {
        }
    }

    /**
     * Saves the page index in the StyleView's state on every page change, so a pager rebuilt for
     * the same StyleView can return to that page in buildHotView.
     */
    private PagerLayout.OnPagerChangedListener pageChangeListener = new PagerLayout.OnPagerChangedListener() {
        @Override
        public void onPageChanged(final int position) {
            final StyleView styleView = getStyleView();
            if (styleView != null) {
                styleView.putStateInt("item_page", position);
            }
        }
    };
    
    @Override
    public <E> void onBindData(E result, Bundle viewParams) {
        super.onBindData(result, viewParams);
        // Java evaluates arguments left to right, so resolveView runs first and
        // HotPagerAdapter.setItems has already set itemHeight before the layout params read it. If
        // the form has no rows, setItems is skipped and the previous itemHeight is used (0 on the
        // first bind).
        setItemListView(resolveView(result, viewParams), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
    }

    /**
     * Pager height in pixels, written only by HotPagerAdapter.setItems as the card width plus 65dp
     * for the text below the image.
     */
    private int itemHeight;
    private <E> View resolveView(final E result, final Bundle viewParams) {
        View root = null;
        if (result != null && result instanceof StyleForm) {
            root = buildFormView((StyleForm) result, viewParams);
        }
        return root;
    }

    private View buildFormView(final StyleForm form, final Bundle viewParams) {
        View root = null;
        if (form != null && form.getFormStyle() == NdDataConst.FormStyle.HOT_VIEWPAGE) {
            if (form instanceof StyleForm20) {
                root = buildHotView((StyleForm20) form, viewParams);
            }
        }
        return root;
    }
    
    /**
     * Builds only when Rows is non-empty; otherwise the pager field is returned unchanged, which
     * is null until a first successful build.
     */
    private View buildHotView(final StyleForm20 form, final Bundle viewParams) {
        if (form != null && form.Rows != null && !form.Rows.isEmpty()) {
            // A new pager and adapter are created on every bind, so no page views or listener
            // state carry over from an earlier bind except the page index saved in the StyleView.
            setupPager(viewParams);
            createAdapter();
            adapter.setItems(form.RowCol, form.Rows);
            pager.setAdapter(adapter);
            
            final StyleView styleView = getStyleView();
            if (styleView != null) {
                // Page 0 is already the default after setAdapter, so only a nonzero saved index
                // needs setCurrentItem.
                int pageIndex = styleView.getStateInt("item_page", 0);
                if (pageIndex != 0) {
                	pager.setCurrentItem(pageIndex);
                }
            }
            // Turns damping off after the adapter is attached, which replaces whatever value
            // setupPager took from viewParams.
            pager.setDampingSupport(false);
        }
        return pager;
    }
    
    private void setupPager(final Bundle viewParams) {
        pager = new PagerLayout(getContext());
        // viewParams must not be null, because getBoolean is called on it directly; damping
        // defaults to on when the key is absent.
        boolean dampingSupport = viewParams.getBoolean("view_page_support_damping", true);
        pager.setDampingSupport(dampingSupport);
        pager.setOnPagerChangedListener(pageChangeListener);
        pager.setFloatBottomMargin(AppUtils.dpToPx(2.5f));
        pager.setBackgroundResource(R.color.common_background);
    }
    
    private void createAdapter() {
        adapter = new HotPagerAdapter();
    }
    
    /**
     * <p>分页轮播适配器</p>
     */
    private class HotPagerAdapter extends PagerAdapter {
        private ArrayList<StyleForm.ItemEntity> items;
        private int gapWidth = AppUtils.dpToPx(4.5f);
        private int itemCount;
        private int columnCount;
        private int columnWidth;
        private int cellWidth;
        
        public void setItems(int columnCount, ArrayList<StyleForm.ItemEntity> items) {
            this.items = items;
            // Columns per page, with 3 used when the form gives 0 or a negative count; this value
            // also divides in getCount and buildRow, so it must never be 0.
            this.columnCount = (columnCount <= 0 ? 3 : columnCount);
            this.itemCount = (items != null ? items.size() : 0);
            // The screen width minus the gaps between columns, split evenly across columns. For
            // example, a 1080 px screen with 12 px gaps and 3 columns gives (1080 - 24) / 3 = 352
            // px per card.
            this.cellWidth = (ScreenSize.getCurrent().width - gapWidth * (this.columnCount - 1)) / this.columnCount;
            this.columnWidth = this.cellWidth;
            itemHeight = columnWidth + AppUtils.dpToPx(65f);
        }
        
        @Override
        public int getCount() {
            // Ceiling division of items by columns gives the page count. For example, 7 items in 3
            // columns gives 7 / 3 + 1 = 3 pages.
            return itemCount % columnCount == 0 ? itemCount / columnCount : itemCount / columnCount + 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view only for positions still within the current page count.
            if (position < getCount() && object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }
        
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = buildRow(position, columnCount, items);
            if (view != null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as stale whenever the
            // adapter signals a data change, so all pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            return v == object;
        }
        
        /**
         * Page p shows items p*columnCount through p*columnCount+columnCount-1, with a gap view
         * between neighbouring cells. A short last page is filled with blank cells so the cards
         * keep the same width. For example, with 7 items and 3 columns, page 2 starts at offset 6
         * and shows one card and two blanks. Every item must be a CoupousEntity, or the cast
         * fails.
         */
        private View buildRow(final int pageIndex, final int columnCount, final ArrayList<StyleForm.ItemEntity> items) {
            LinearLayout root = null;
            if (items != null && !items.isEmpty()) {
                int count = items.size();
                int offset = pageIndex * columnCount;
                if (offset < count) {
                    root = new LinearLayout(getContext());
                    root.setOrientation(LinearLayout.HORIZONTAL);
                    root.setBackgroundResource(R.color.common_white);

                    final LinearLayout.LayoutParams spanParams = new LinearLayout.LayoutParams(gapWidth, LayoutParams.MATCH_PARENT);
                    final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // Weight 1 on every cell splits the width left after the fixed gap views
                    // evenly across the columns.
                    itemParams.weight = 1;
                    for (int i = 0; i < columnCount; i++) {
                        StyleForm.CoupousEntity entity = null;
                        int targetIndex = offset + i;
                        if (targetIndex < count) {
                            entity = (StyleForm.CoupousEntity) items.get(targetIndex);
                        }
                        View cell = buildCell(entity);
                        root.addView(cell, itemParams);
                        if (i < columnCount - 1) {
                            root.addView(new LinearLayout(getContext()), spanParams);
                        }
                    }
                }
            }
            return root;
        }
        
        protected View buildCell(final StyleForm.CoupousEntity entity) {
            View view = View.inflate(getContext(), R.layout.style_hot_viewpage, null);
            // A blank cell stays INVISIBLE rather than GONE, so it still takes its share of the
            // row width; filled cells become visible at the end.
            view.setVisibility(View.INVISIBLE);
            if (entity != null) {
                final ImageView img = (ImageView) view.findViewById(R.id.img);
                // The image loads asynchronously; when the result is a BitmapDrawable, the
                // callback replaces it with a copy that has corners rounded by 20.
                StyleHelper.loadImage(img, "style20", entity.goods_thumbnail_url, 0, drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener() {
                    @Override
                    public void onDrawableLoaded(Drawable drawable) {
                        if (drawable instanceof BitmapDrawable) {
                            img.setImageBitmap(BitmapUtils.roundCorners(((BitmapDrawable) drawable).getBitmap(), 20));
                        }
                    }
                });
                ShopNameTextView ntv = (ShopNameTextView) view.findViewById(R.id.title);
                ntv.appendShopIcon(entity.goods_name, entity.shop_type, entity.isjdsale);

                TextView couponPrice = (TextView) view.findViewById(R.id.realPrice);
                couponPrice.setText("¥" + StyleHelper.formatDiscountPrice(entity.min_group_price, entity.coupon_discount));
                
                TextView srcPrice = (TextView) view.findViewById(R.id.price);
                srcPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//设置中划线
                srcPrice.setText(StyleHelper.getPlatformName(entity.shop_type) + "价：¥" + StyleHelper.formatPrice(entity.min_group_price));
                
                TextView coupon = (TextView) view.findViewById(R.id.coupon);
                coupon.setText("券¥" + StyleHelper.formatPrice(entity.coupon_discount));
                
                // With a coupon, both the struck-through original price and the coupon label are
                // shown. Without one, the coupon label is removed from the layout, and the
                // original price stays visible only if coupon_discount is positive; otherwise it
                // keeps its space but is hidden.
                if (entity.has_coupon) {
                    srcPrice.setVisibility(View.VISIBLE);
                    coupon.setVisibility(View.VISIBLE);
                } else {
                    srcPrice.setVisibility(entity.coupon_discount > 0 ? View.VISIBLE : View.INVISIBLE);
                    coupon.setVisibility(View.GONE);
                }
                
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CoupousCollectionManager.openDetail(getActivity(), entity);
                    }
                });
                view.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
