/*
 * Lists the user's collected coupons from CoupousCollectionManager.entries in a swipeable list.
 * refreshList installs the adapter once, rebinds it to the current entries and switches between
 * the list and an empty-state view. It is public so CoupousDetailActivity can call it after a
 * collect toggle. Each row shows the image with rounded corners, the prices and the coupon amount,
 * and binds the share panel. Tapping a row opens the detail screen, and its delete button removes
 * the entry and refreshes the list. onDestroy releases the pull and image resources.
 */
package com.lorvotor.trial.coupous;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.b_2;
import com.daimajia.swipe.util.Attributes;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.view.MetaRefreshGroup;
import com.lorvotor.trial.view.ShopNameTextView;
import com.lorvotor.trial.view.SpecialListView;

import java.util.ArrayList;

public class MyCoupousActivity extends BaseActivity implements View.OnClickListener {

	private MetaRefreshGroup refreshGroup;
	private SpecialListView listView;
	private DataPullover dataPullover;
	public ImageLoader pulloverRequester;
	private View noneView;
	private TextView noneText;
	public BitmapCache imageLoader;
	private CouponAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coupous);

        statusBarHelper.apply(findViewById(R.id.titleBar));

		disableTouchFilter();

		initData();
		initViews();

		// Fills the list from the collection on first display.
		refreshList();
	}

	private void initData() {
		dataPullover = new DataPullover();
		pulloverRequester = new ImageLoader();
		imageLoader = BitmapCache.getInstance();
		adapter = new CouponAdapter(this);
	}

	private void initViews() {
		findViewById(R.id.common_back).setOnClickListener(this);
		((TextView) findViewById(R.id.name_label)).setText("优惠券收藏");
		findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

		noneView = findViewById(R.id.noneView);
		noneText = (TextView) noneView.findViewById(R.id.nonetext);
		noneText.setText("暂无收藏数据");

		refreshGroup = (MetaRefreshGroup) findViewById(R.id.refreshGroup);
		refreshGroup.setBackgroundResource(R.color.common_background);
		refreshGroup.setMode(0);
		refreshGroup.hideError();
		refreshGroup.hideLoading();
		refreshGroup.resetState();

		listView = (SpecialListView) findViewById(R.id.listView);
		listView.setRefreshGroup(refreshGroup);
		listView.setBackgroundResource(R.color.common_background);
		listView.setFastScrollEnabled(true);
		listView.setSelector(getResources().getDrawable(R.color.transparent));
		listView.setDivider(getResources().getDrawable(R.color.transparent));
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setCacheColorHint(0);
		listView.setFooterDividersEnabled(true);
	}

	/**
	 * Creates the adapter only if none exists, and sets the single-open swipe mode only on that
	 * path.
	 */
	public void refreshList() {
		if (adapter == null) {
			adapter = new CouponAdapter(this);
			adapter.setMode(Attributes.Mode.Single);
		}
		// The adapter is attached only once; later calls just swap its data.
		if (listView != null && listView.getAdapter() == null) {
			listView.setAdapter(adapter);
		}
		// setCoupons stores the manager's list itself, not a copy, so any change to entries shows
		// after notifyDataSetChanged.
		adapter.setCoupons(CoupousCollectionManager.entries);
		adapter.notifyDataSetChanged();

		// A null or empty collection hides the list group and shows the "暂无收藏数据" placeholder.
		if (CoupousCollectionManager.entries == null
				|| CoupousCollectionManager.entries.isEmpty()) {
			noneView.setVisibility(View.VISIBLE);
			refreshGroup.setVisibility(View.GONE);
		} else {
			noneView.setVisibility(View.GONE);
			refreshGroup.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		if (dataPullover != null) {
			dataPullover.cancel();
			dataPullover = null;
		}
		if (pulloverRequester != null) {
			pulloverRequester.clearPendingViews();
			pulloverRequester.recycle();
			pulloverRequester.cancelTasks();
			pulloverRequester = null;
		}
		if (imageLoader != null) {
			imageLoader.recycleAll();
			imageLoader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	public class CouponAdapter extends BaseSwipeAdapter {

		private ArrayList<StyleForm.CoupousEntity> coupons;
		/**
		 * The row last reported by the listener set in generateView. closeSwipe acts only on this
		 * row.
		 */
		private SwipeLayout swipeLayout;
		private Activity activity;

		public CouponAdapter(Activity activity) {
			this.activity = activity;
		}

		public void setCoupons(ArrayList<StyleForm.CoupousEntity> coupons) {
			this.coupons = coupons;
			// Cleared on each data swap, so a stale row from the previous list is never acted on;
			// closeSwipe does nothing until a new callback sets it.
			swipeLayout = null;
		}

		public void closeSwipe() {
			if (swipeLayout != null) {
				swipeLayout.b(true);
			}
		}

		@Override
		public Object getItem(int position) {
			return getCoupon(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// A null or empty list counts as 0 rows.
			return coupons == null || coupons.isEmpty() ? 0 : coupons.size();
		}

		public StyleForm.CoupousEntity getCoupon(int position) {

			// Out-of-range positions give null. For example, position 3 in a three-item list
			// returns null, and fillValues then leaves that row unfilled.
			return coupons == null || position < 0 || position >= coupons.size() ? null
					: coupons.get(position);
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			// A fresh row is inflated for each call, without a parent.
			View convertView = View.inflate(activity,
					R.layout.layout_my_coupons_collection, null);

			// remember the row that was swiped open so it can be closed later
			((SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position)))
					.a(new b_2() {

						@Override
						public void b(SwipeLayout layout) {
							swipeLayout = layout;
						}
					});

			return convertView;
		}

		@Override
		public void fillValues(int position, View view) {

			final StyleForm.CoupousEntity entity = getCoupon(position);
			if (entity == null) {
				return;
			}
			final ImageView image = (ImageView) view.findViewById(R.id.img);
			// The listener rounds the corners with radius 20 only for BitmapDrawable results; it
			// ignores other drawable types.
			StyleHelper.loadImage(image, "style14",
					entity.goods_thumbnail_url, 0, pulloverRequester,
					imageLoader, new StyleHelper.ImageLoadedListener() {
						@Override
						public void onDrawableLoaded(Drawable drawable) {
							if (drawable instanceof BitmapDrawable) {
								image.setImageBitmap(BitmapUtils
										.roundCorners(((BitmapDrawable) drawable)
												.getBitmap(), 20));
							}
						}
					});
			((ShopNameTextView) view.findViewById(R.id.title)).appendShopIcon(
					entity.goods_name, entity.shop_type, entity.isjdsale);

			TextView mPriceTextView = (TextView) view
					.findViewById(R.id.price);
			// Strike-through marks the original price, as on the detail screen.
			mPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			mPriceTextView.setText(StyleHelper
					.getPlatformName(entity.shop_type)
					+ "价：¥"
					+ StyleHelper.formatPrice(entity.min_group_price));

			TextView mCoupouTextView = (TextView) view
					.findViewById(R.id.coupon);
			mCoupouTextView.setText("券¥"
					+ StyleHelper.formatPrice(entity.coupon_discount));
			TextView mRealPriceTextView = (TextView) view
					.findViewById(R.id.realPrice);
			mRealPriceTextView.setText("¥"
					+ StyleHelper.formatDiscountPrice(
							entity.min_group_price, entity.coupon_discount));
			TextView mCollectionTextView = (TextView) view
					.findViewById(R.id.collection);
			// The collect label is hidden because every row here is already collected.
			mCollectionTextView.setVisibility(View.GONE);

			// The share panel is wired with the activity's shared pull and image resources and the
			// couponsShareView container.
			CoupousCollectionManager.bindPromotion(
					MyCoupousActivity.this,
					view.findViewById(R.id.btnSharePanel), entity,
					dataPullover, pulloverRequester, imageLoader,
					findViewById(R.id.couponsShareView));

			// Same visibility rule as the detail screen. The struck price shows for a coupon or a
			// positive discount; without a coupon, the coupon badge is removed.
			if (entity.has_coupon) {
				mPriceTextView.setVisibility(View.VISIBLE);
				mCoupouTextView.setVisibility(View.VISIBLE);
			} else {
				mPriceTextView
						.setVisibility(entity.coupon_discount > 0 ? View.VISIBLE
								: View.INVISIBLE);
				mCoupouTextView.setVisibility(View.GONE);
			}

			view.findViewById(R.id.coupousPanel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							CoupousCollectionManager.openDetail(
									MyCoupousActivity.this, entity);
							// Closing the recorded swipe row means the list is not left with an
							// open row when the user returns from the detail screen.
							if (adapter != null) {
								adapter.closeSwipe();
							}
						}
					});

			view.findViewById(R.id.delete).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The entry is removed from the manager first, so refreshList rebinds
							// to the shorter list and may switch to the empty view.
							CoupousCollectionManager.remove(entity);
							refreshList();
						}
					});

		}
	}

	/**
	 * Holder type that itemClickListener expects to find as a row's tag.
	 */
	public class CouponViewHolder extends ImageTask {
		public StyleForm.CoupousEntity entity;
		public ImageView image;
		public ShopNameTextView shopName;
		public TextView price;
		public TextView coupon;
		public TextView realPrice;
		public TextView collection;
	}

	/**
	 * Opens the detail screen only when the row's tag is a CouponViewHolder with a non-null
	 * entity; any other tag is ignored.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView,
				int position, long id) {
			Object obj = itemView.getTag();
			if (obj == null || !(obj instanceof CouponViewHolder)) {
				return;
			}
			CouponViewHolder cvh = (CouponViewHolder) obj;
			if (cvh == null || cvh.entity == null) {
				return;
			}
			CoupousCollectionManager.openDetail(MyCoupousActivity.this,
					cvh.entity);
		}
	};
}
