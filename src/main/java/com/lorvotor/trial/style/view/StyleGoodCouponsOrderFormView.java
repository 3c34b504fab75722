/*
 * Renders one order card for a StyleForm15 whose style is GOOD_COUPONS_ORDER, followed by a
 * load-more footer. onBindData casts to StyleForm, createStyleView checks style and subclass, and
 * createOrderList refills a reusable vertical LinearLayout with the row at pageIndex. Each card
 * shows the product image and title plus order amount, order time, order number, commission and a
 * hint, and is tagged with its CoupousOrderEntity. Unlike the coupon cards, these cards have no
 * click or collect handling.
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
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm15;
import com.solmevo.trial.util.DateUtils;
import com.lorvotor.trial.view.ShopNameTextView;

public class StyleGoodCouponsOrderFormView extends FormView
{
    /**
     * Built once and cleared with removeAllViews on each later bind, so old cards do not
     * accumulate.
     */
    private LinearLayout container;

    public StyleGoodCouponsOrderFormView(Context context)
    {
        super(context);
    }

    public StyleGoodCouponsOrderFormView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Enum<?> getType()
    {
        return NdDataConst.FormStyle.GOOD_COUPONS_ORDER;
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

        // A non-StyleForm argument fails this cast; null gives a null view, which is still passed
        // to setItemListView.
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
        // Returns null unless the style is GOOD_COUPONS_ORDER and the form is a StyleForm15.
        if ((form == null) || (form.getFormStyle() != NdDataConst.FormStyle.GOOD_COUPONS_ORDER) || (!(form instanceof StyleForm15)))
            return null;
        return createOrderList((StyleForm15)form, bundle);
    }

    private View createOrderList(StyleForm15 form, Bundle bundle)
    {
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
            // Only Rows.get(pageIndex) is shown, and when pageIndex is past the end only the
            // footer is added. Null rows and rows that are not CoupousOrderEntity produce no card.
            if (pageIndex < size)
            {
                View view;
                StyleForm.ItemEntity item;
                item = form.Rows.get(pageIndex);
                if ((item != null) && (item instanceof StyleForm15.CoupousOrderEntity))
                {
                    view = createOrderItem((StyleForm15.CoupousOrderEntity)item, isLastPosition(pageIndex, size));
                    addChild(this.container, view);

                }
            }
            addLoadMoreFooter(this.container);
        }
        return this.container;
    }

    private View createOrderItem(StyleForm15.CoupousOrderEntity entity, boolean isLastPosition)
    {
        final View view = View.inflate(getContext(), R.layout.style_good_coupons_order, null);
        if ((view != null) && (entity != null))
        {
            final ImageView imageView = (ImageView)view.findViewById(R.id.img);
            // A BitmapDrawable result is redrawn with corner radius 20; the listener ignores any
            // other kind of drawable.
            StyleHelper.loadImage(imageView, "style15", entity.goods_thumbnail_url, 0, drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener()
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

            TextView orderPriceTextView = (TextView)view.findViewById(R.id.price);
            orderPriceTextView.setText("订单价格：" + StyleHelper.formatPrice(entity.order_amount));

            // the server sends the time in seconds
            TextView orderTimeTextView = (TextView)view.findViewById(R.id.time);
            // Appending three zeros turns the seconds value into milliseconds, so 1500000000
            // becomes the string 1500000000000 before parsing. A value that is not all digits
            // makes parseLong throw NumberFormatException, and the card is not built.
            orderTimeTextView.setText("下单时间：" + DateUtils.formatMillis("yyyy-MM-dd HH:mm", Long.parseLong(entity.order_group_success_time + "000")));

            TextView orderSnTextView = (TextView)view.findViewById(R.id.sn);
            orderSnTextView.setText("订单编号：" + entity.order_sn);

            TextView commissionTextView = (TextView)view.findViewById(R.id.commission);
            // order_status 2 gets the plain commission label and every other status gets the
            // estimated-commission label, each followed by the formatted amount and the yuan unit.
            commissionTextView.setText((entity.order_status == 2 ? "佣金：" : "预估佣金：") + StyleHelper.formatPrice(entity.commission_amount) + "元");

            TextView hintTextView = (TextView)view.findViewById(R.id.hint);
            hintTextView.setText(entity.bottom_hint_content);

            view.setTag(entity);
        }
        return view;
    }

    private void addChild(LinearLayout container, View view)
    {
        if ((container != null) && (view != null))
            container.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }
}
