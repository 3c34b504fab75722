/*
 * Renders a GOOD_COUPONS_EX form (StyleForm18) as one horizontal row of two fixed-size coupon
 * cards inside a reused vertical container, followed by an optional load-more footer. Binding runs
 * onBindData, buildCoupons, buildCouponForm, buildCouponList, buildCouponRows and
 * createCouponItem, and the container is installed with setItemListView. pageIndex picks which
 * pair of rows is shown. Each card shows image, title, prices and commission labels and opens a
 * share or detail screen on tap; refreshCollection searches the rendered cards for a matching
 * entity to rebind its collect button.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.Paint;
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
import com.lorvotor.trial.coupous.CouponShare;
import com.lorvotor.trial.coupous.CoupousCollectionManager;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm18;
import com.solmevo.trial.util.AppUtils;
import com.lorvotor.trial.view.ShopNameTextView;

public class StyleGoodCouponsExFormView extends FormView {

	/**
	 * Created once and reused; each rebind empties it before adding new rows.
	 */
	private LinearLayout couponContainer;

	public StyleGoodCouponsExFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyleGoodCouponsExFormView(Context context) {
		super(context);
	}

	@Override
	public Enum<?> getType() {
		return NdDataConst.FormStyle.GOOD_COUPONS_EX;
	}

	@Override
	public void onBeforeBind() {
		super.onBeforeBind();
	}

	@Override
	@SuppressWarnings("unused")
	public <E> void onPostBind(E data, Bundle args) {
		if (data != null && ((data instanceof StyleForm))) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected <E> void onBindData(E data, Bundle args) {
		super.onBindData(data, args);
		// Expects data to be a StyleForm or null, since it is cast before any check.
		View view = buildCoupons((StyleForm) data, args);
		setItemListView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private <E> View buildCoupons(StyleForm form, Bundle args) {
		View itemView = null;
		if (form == null
				|| !(form instanceof StyleForm)) {
			return itemView;
		}
		itemView = buildCouponForm(form, args);
		return itemView;
	}

	private View buildCouponForm(StyleForm data, Bundle args) {
		View itemView = null;
		if (data != null
				&& data.getFormStyle() == NdDataConst.FormStyle.GOOD_COUPONS_EX) {
			if (data instanceof StyleForm18) {
				itemView = buildCouponList((StyleForm18) data, args);
			}
		}
		return itemView;
	}

	private View buildCouponList(StyleForm18 data, Bundle args) {
		View couponView = null;
		if (couponContainer == null) {
			couponContainer = new LinearLayout(getContext());
			couponContainer.setOrientation(LinearLayout.VERTICAL);
		} else {
			couponContainer.removeAllViews();
		}
		// With no rows the emptied container is still returned, without a footer.
		if (data != null && data.Rows != null && !data.Rows.isEmpty()) {

			couponView = buildCouponRows(data);

			if (couponView != null) {
				appendView(couponContainer, couponView);
			}
			addLoadMoreFooter(couponContainer);
		}
		return couponContainer;
	}

	private View buildCouponRows(StyleForm18 data) {
		View couponView = null;
		if (data != null && data.Rows != null) {

			int totalSize = data.Rows.size();
			// Each card has a fixed size of 160dp by 255dp, whatever the screen width.
			int itemWidth = AppUtils.dpToPx(160);
			int itemHeight = AppUtils.dpToPx(255);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					itemWidth, itemHeight);
			LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Weight 1 on every spacer makes them share the width left after the two fixed cards
			// equally.
			spaceParams.weight = 1;
			LinearLayout itemView = new LinearLayout(getActivity());
			itemView.setBackgroundColor(getResources().getColor(R.color.common_white));
			itemView.setOrientation(LinearLayout.HORIZONTAL);

			View view = null;
			StyleForm.CoupousEntity entity = null;
			// two items per row, picked by pageIndex
			for (int i = 0; i < 2; i++) {
				// Example: pageIndex 1 with 3 rows gives indexes 2 and 3; row 2 is shown and index
				// 3 becomes a null entity, i.e. an invisible placeholder card.
				int index = pageIndex * 2 + i;
				if (index < totalSize) {
					entity = (StyleForm.CoupousEntity) data.Rows.get(index);
				} else {
					entity = null;
				}
				view = createCouponItem(entity);

				View space1 = new View(getActivity());

				// Each card sits between two spacers, so four equal spacers give edge gaps half
				// the middle gap; e.g. a 360dp wide row leaves 40dp, 10dp per spacer and 20dp
				// between the cards.
				itemView.addView(space1, spaceParams);
				itemView.addView(view, itemParams);

				View space2 = new View(getActivity());
				itemView.addView(space2, spaceParams);

			}

			couponView = itemView;
		}
		return couponView;
	}

	private View createCouponItem(final StyleForm.CoupousEntity entity) {
		View couponView = FormView.inflate(getContext(), R.layout.style_good_coupons_ex, null);
		// Stays invisible until filled, so a null entity keeps its slot as empty space.
		couponView.setVisibility(View.INVISIBLE);
		if (entity != null) {
			final ImageView imageView = (ImageView) couponView.findViewById(R.id.img);
			
			// Corners are rounded with radius 20 only for BitmapDrawable results; any other
			// drawable type is not applied.
			StyleHelper.loadImage(imageView, "style18", entity.goods_thumbnail_url, 0, this.drawablePullover, drawableObserver, new StyleHelper.ImageLoadedListener() {
		        @Override
		        public void onDrawableLoaded(Drawable drawable) {
		        	if (drawable instanceof BitmapDrawable) {
		        		imageView.setImageBitmap(BitmapUtils.roundCorners(((BitmapDrawable) drawable).getBitmap(), 20));
		        	}
		        }
		      });
			 
			 
			 ShopNameTextView title = (ShopNameTextView) couponView.findViewById(R.id.title);
			 title.appendShopIcon(entity.goods_name, entity.shop_type, entity.isjdsale);
			 
			 TextView realPrice = (TextView) couponView.findViewById(R.id.realPrice);
			 // Shows the price after the coupon discount is taken from min_group_price.
			 realPrice.setText("\u00a5" + StyleHelper.formatDiscountPrice(entity.min_group_price, entity.coupon_discount));

			 TextView oldPrice = (TextView) couponView.findViewById(R.id.price);
			 oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  
			 oldPrice.setText("\u00a5" + StyleHelper.formatPrice(entity.min_group_price));
			 
			 TextView couponPrice = (TextView) couponView.findViewById(R.id.coupon);
			 couponPrice.setText("券\u00a5" + StyleHelper.formatPrice(entity.coupon_discount));
			
			 // With a coupon both labels show; otherwise the struck-through price shows only when
			 // the discount is above zero and the coupon label is hidden, and INVISIBLE keeps
			 // their space.
			 if (entity.has_coupon) {
				 oldPrice.setVisibility(TextView.VISIBLE);
				 couponPrice.setVisibility(TextView.VISIBLE);
			 } else {
				 oldPrice.setVisibility(entity.coupon_discount > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
				 couponPrice.setVisibility(TextView.INVISIBLE);
			 }
			 
			 TextView promotionTitle = (TextView) couponView.findViewById(R.id.promotion_title);
			 TextView promotionSubtitle = (TextView) couponView.findViewById(R.id.promotion_subtitle);
			 // Role 1 hides the title and puts the level 1 commission in the subtitle; any other
			 // role shows level 0 in the title and level 1 in the subtitle.
			 if (SessionManager.getPromotionRole() == 1) {
				 promotionTitle.setVisibility(TextView.INVISIBLE);
				 promotionSubtitle.setText("盟主赚\u00a5" + CoupousCollectionManager.formatCommission(entity, 1));
			 } else {
				 promotionTitle.setText("分享赚\u00a5" + CoupousCollectionManager.formatCommission(entity, 0));
				 promotionSubtitle.setText("升级盟主赚\u00a5" + CoupousCollectionManager.formatCommission(entity, 1));
			 }
			 promotionTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both labels start the same share, which needs getStyleLayout() to be
					// non-null when tapped.
					CouponShare.startShare(getActivity(), dataPullover, drawablePullover, drawableObserver, entity, 0, StyleGoodCouponsExFormView.this.getStyleLayout().shareView, true);
				}
			 });
			 promotionSubtitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CouponShare.startShare(getActivity(), dataPullover, drawablePullover, drawableObserver, entity, 0, StyleGoodCouponsExFormView.this.getStyleLayout().shareView, true);
					}
			 });
			 
			couponView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CoupousCollectionManager.openDetail(
							getActivity(), 
							entity);
				}
			});
			 
			 
			couponView.setVisibility(View.VISIBLE);
		}
		return couponView;
	}

	private void appendView(LinearLayout container, View itemView) {
		if (container != null && itemView != null) {
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			container.addView(itemView, itemParams);
		}

	}
	
	/**
	 * Scans each LinearLayout row for cards tagged with a CoupousEntity and matches on shop_type
	 * and goods_id, which must be non-null on the argument. The break leaves only the inner loop,
	 * so later rows are still scanned, and the result is true if any card matched.
	 */
	public boolean refreshCollection(StyleForm.CoupousEntity entity) {
		boolean found = false;
		if (couponContainer != null && entity != null) {
			for (int i = 0, size = couponContainer.getChildCount(); i < size; i++) {
				View rowView = couponContainer.getChildAt(i);
				if (rowView != null && rowView instanceof LinearLayout) {
					LinearLayout linearLayout = (LinearLayout)rowView;
					for (int j = 0, itemSize = linearLayout.getChildCount(); j < itemSize; j++) {
						View itemView = linearLayout.getChildAt(j);
						if (itemView != null && itemView.getTag() != null && (itemView.getTag() instanceof StyleForm.CoupousEntity)) {
							StyleForm.CoupousEntity itemEntity = (StyleForm.CoupousEntity)itemView.getTag();
							if (entity.shop_type == itemEntity.shop_type 
									&& entity.goods_id.equals(itemEntity.goods_id)) {
								TextView collectionView = (TextView)itemView.findViewById(R.id.collection);
								CoupousCollectionManager.bindCollectButton(
										getActivity(), 
										collectionView, 
										entity);
								found = true;
								break;
							}
						}
					}
				}
			}
		}
		return found;
	}
}
