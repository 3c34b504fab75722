/*
 * Renders a goods-coupon card for a StyleForm14 whose style is GOOD_COUPONS, followed by a
 * load-more footer. onBindData casts the bound object to StyleForm, and createStyleView checks the
 * style and subclass. createCouponList then fills one reusable vertical LinearLayout with the
 * single row at pageIndex, and that layout is handed to setItemListView. Each card carries its
 * CoupousEntity as its view tag, which is how updateCollection later finds the card for a product
 * and rebinds its collect button without rebuilding the list.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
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
import com.lorvotor.trial.style.form.StyleForm14;
import com.lorvotor.trial.view.ShopNameTextView;

public class StyleGoodCouponsFormView extends FormView
{
    /**
     * Created lazily on first bind and kept across rebinds; updateCollection searches its
     * children, so it has to be the same instance that was passed to setItemListView.
     */
    private LinearLayout container;

    public StyleGoodCouponsFormView(Context context)
    {
        super(context);
    }

    public StyleGoodCouponsFormView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType()
    {
        // createStyleView compares the form's own style against this value, so forms of any other
        // style produce no view.
        return NdDataConst.FormStyle.GOOD_COUPONS;
    }

    @Override
    public void onBeforeBind()
    {
        super.onBeforeBind();
    }

    @Override
    public <E> void onPostBind(E forms, Bundle bundle)
    {
        if ((forms != null) && (!(forms instanceof StyleForm)));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected <E> void onBindData(E forms, Bundle bundle)
    {
        super.onBindData(forms, bundle);

        // The cast throws ClassCastException for a non-StyleForm argument, while null passes
        // through and yields a null view. The view gets match-parent width and wrap-content height
        // (-1, -2).
        setItemListView(createFormView((StyleForm)forms, bundle), new FrameLayout.LayoutParams(-1, -2));
    }

    private <E> View createFormView(StyleForm form, Bundle bundle)
    {
        if ((form != null) && (form instanceof StyleForm))
            return createStyleView(form, bundle);
        return null;
    }

    private View createStyleView(StyleForm form, Bundle bundle)
    {
        // Both checks are needed: the style must be GOOD_COUPONS and the object must be a
        // StyleForm14, otherwise null is returned and nothing is built.
        if ((form == null) || (form.getFormStyle() != NdDataConst.FormStyle.GOOD_COUPONS) || (!(form instanceof StyleForm14)))
            return null;
        return createCouponList((StyleForm14)form, bundle);
    }

    private View createCouponList(StyleForm14 form, Bundle bundle)
    {
        // Reusing the container and clearing it on later binds keeps cards from earlier binds from
        // piling up.
        if (this.container == null)
        {
            this.container = new LinearLayout(getContext());
            this.container.setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            this.container.removeAllViews();
        }

        if ((form != null) && (form.Rows != null) && (!(form.Rows.isEmpty())))
        {
            int size = form.Rows.size();
            // Only the row at pageIndex is rendered, not the whole list. With 3 rows and pageIndex
            // 1, one card for Rows.get(1) is added; with pageIndex 3 no card is added, but the
            // footer still is.
            if (pageIndex < size)
            {
                View view;
                StyleForm.ItemEntity item;
                item = form.Rows.get(pageIndex);
                // Null rows and rows of any other ItemEntity type are skipped silently.
                if ((item != null) && (item instanceof StyleForm.CoupousEntity))
                {
                    view = createCouponItem((StyleForm.CoupousEntity)item, isLastPosition(pageIndex, size));
                    addChild(this.container, view);
                }
            }
            // Added whenever Rows is non-empty, even if no card was built; a null or empty Rows
            // leaves the container empty.
            addLoadMoreFooter(this.container);
        }
        return this.container;
    }

    private View createCouponItem(final StyleForm.CoupousEntity entity, boolean isLastPosition)
    {
        final View view = View.inflate(getContext(), R.layout.style_good_coupons, null);
        if ((view != null) && (entity != null))
        {
            final ImageView imageView = (ImageView)view.findViewById(R.id.img);
            // On load, a BitmapDrawable is replaced by a copy with corner radius 20; the listener
            // ignores any other kind of drawable.
            StyleHelper.loadImage(imageView, "style14", entity.goods_thumbnail_url, 0, drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener()
            {
                @Override
                public void onDrawableLoaded(Drawable drawable)
                {
                    if (!(drawable instanceof BitmapDrawable))
                        return;
                    imageView.setImageBitmap(BitmapUtils.roundCorners(((BitmapDrawable)drawable).getBitmap(), 20));
                }
            });

            ShopNameTextView titleTextView = (ShopNameTextView)view.findViewById(R.id.title);
            titleTextView.appendShopIcon(entity.goods_name, entity.shop_type, entity.isjdsale);

            TextView couponTextView = (TextView)view.findViewById(R.id.price);
            couponTextView.getPaint().setFlags(16);
            // The label is the platform name, a price marker and the formatted min_group_price;
            // realPrice below shows the figure derived with coupon_discount.
            couponTextView.setText(StyleHelper.getPlatformName(entity.shop_type) + "价：" + '¥' + StyleHelper.formatPrice(entity.min_group_price));

            TextView couponValueTextView = (TextView)view.findViewById(R.id.coupon);
            couponValueTextView.setText("券" + '¥' + StyleHelper.formatPrice(entity.coupon_discount));

            TextView realPriceTextView = (TextView)view.findViewById(R.id.realPrice);
            // Shows the value formatDiscountPrice computes from both min_group_price and
            // coupon_discount.
            realPriceTextView.setText("¥" + StyleHelper.formatDiscountPrice(entity.min_group_price, entity.coupon_discount));

            CoupousCollectionManager.bindPromotion(getActivity(), view.findViewById(R.id.btnSharePanel), entity, dataPullover, drawablePullover, drawableObserver, getStyleLayout().shareView);

            // With a coupon, both price labels show. Without one, the coupon label is removed from
            // layout. The price label is then made invisible (4, space kept) when coupon_discount
            // is 0 or less, and visible (0) otherwise.
            if (entity.has_coupon)
            {
                couponTextView.setVisibility(View.VISIBLE);
                couponValueTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                couponTextView.setVisibility((entity.coupon_discount <= 0) ? 4 : 0);
                couponValueTextView.setVisibility(View.GONE);
            }

            TextView collectView = (TextView)view.findViewById(R.id.collection);
            // Hidden first, so it stays hidden unless bindCollectButton changes it;
            // updateCollection later calls bindCollectButton again on this same view.
            collectView.setVisibility(View.GONE);
            CoupousCollectionManager.bindCollectButton(getActivity(), collectView, entity);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CoupousCollectionManager.openDetail(getActivity(), entity);
                }
            });
            // updateCollection reads this tag to match cards to products; the click listener uses
            // the captured entity instead.
            view.setTag(entity);
        }
        return view;
    }

    private void addChild(LinearLayout container, View view)
    {
        if ((container != null) && (view != null))
            container.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Returns true after rebinding the collect button of the first card whose entity has the same
     * shop_type and goods_id as item. Returns false for a null item, a container never built, or
     * no match. The passed item is what gets bound, while the view tag keeps the original entity.
     */
    public boolean updateCollection(StyleForm.CoupousEntity item)
    {
        if ((this.container != null) && (item != null))
        {
            int size = this.container.getChildCount();
            for (int i = 0; i < size; ++i)
            {
                View view = this.container.getChildAt(i);
                // Children without a CoupousEntity tag are skipped.
                if ((view == null) || (view.getTag() == null) || (!(view.getTag() instanceof StyleForm.CoupousEntity)))
                    continue;
                StyleForm.CoupousEntity couponsEntity = (StyleForm.CoupousEntity)view.getTag();
                if ((item.shop_type != couponsEntity.shop_type) || (!(item.goods_id.equals(couponsEntity.goods_id))))
                    continue;
                TextView collectView = (TextView)view.findViewById(R.id.collection);
                CoupousCollectionManager.bindCollectButton(getActivity(), collectView, item);
                return true;
            }
        }
        return false;
    }
}
