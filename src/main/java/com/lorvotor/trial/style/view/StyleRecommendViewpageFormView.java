/*
 * Builds a horizontally paged strip of goods cards from a StyleForm2 whose form style is
 * RECOMMEND_VIEWPAGE, with one page per row of columnCount items. onBindData goes through
 * createFormView and createRecommendFormView, which check the type and style.
 * createRecommendPagerView then makes a fresh PagerLayout and RecommendPagerAdapter, fills the
 * adapter with the rows, and restores the page saved under "item_page" in the StyleView state. The
 * pager listener writes that key on every page change. setItems also sets the shared pagerHeight
 * field, which onBindData reads for the pager's layout height, so the adapter must be filled
 * before those layout params are built.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm2;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ScreenSize;
import com.lorvotor.trial.view.PagerLayout;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;

public class StyleRecommendViewpageFormView extends FormView {
	private RecommendPagerAdapter adapter;
	private PagerLayout pager;
	private int pagerHeight;

	/**
	 * Saves the current page under "item_page" so that a rebuilt pager can reopen on the same
	 * page.
	 */
	private PagerLayout.OnPagerChangedListener pageChangeListener = new PagerLayout.OnPagerChangedListener() {

		@Override
		public void onPageChanged(int position) {
			StyleView styleView = getStyleView();
			if (styleView != null) {
				styleView.putStateInt("item_page", position);
			}
		}
	};

	public StyleRecommendViewpageFormView(Context context) {
		super(context);
	}

	public StyleRecommendViewpageFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Enum<?> getType() {
		return NdDataConst.FormStyle.RECOMMEND_VIEWPAGE;
	}

	@Override
	public <E> void onPostBind(E data, Bundle extra) {
		if (data != null) {
			if (data instanceof StyleForm) {
			}
		}
	}

	@Override
	public <E> void onBindData(E data, Bundle extra) {
		super.onBindData(data, extra);
		// Java evaluates arguments left to right, so createFormView runs first and its setItems
		// call updates pagerHeight before the LayoutParams read it. If nothing is built,
		// pagerHeight keeps its earlier value, which starts at 0.
		setItemListView(createFormView(data, extra), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, pagerHeight));
	}

	//根据data来判断生成翻页模式的风格
	private <E> View createFormView(E data, Bundle extra) {
		View formView = null;
		if (data != null) {
			if (data instanceof StyleForm) {
				formView = createRecommendFormView((StyleForm) data, extra);
			}
		}
		return formView;
	}

	private View createRecommendFormView(StyleForm data, Bundle extra) {
		View formView = null;
		if (data != null) {
			if (data.getFormStyle() == NdDataConst.FormStyle.RECOMMEND_VIEWPAGE) {
				if (data instanceof StyleForm2) {
					formView = createRecommendPagerView((StyleForm2) data, extra);
				}
			}
		}
		return formView;
	}

	private View createRecommendPagerView(StyleForm2 form, Bundle extra) {
		// The pager and adapter are rebuilt only for non-empty rows; otherwise the method returns
		// whatever the pager field already holds, which is null before the first build.
		if (form != null && form.Rows != null && !form.Rows.isEmpty()) {
			initPager(extra);
			initAdapter();
			adapter.setItems(form.RowCol, form.Rows);
			pager.setAdapter(adapter);

			StyleView styleView = getStyleView();
			if (styleView != null) {
				// Page 0 is the pager's default, so only a non-zero saved index needs an explicit
				// setCurrentItem.
				int index = styleView.getStateInt("item_page", 0);
				if (index != 0) {
					pager.setCurrentItem(index);
				}
			}

			// This runs after initPager, so damping ends up off whatever
			// "view_page_support_damping" said.
			pager.setDampingSupport(false);
		}
		return pager;
	}

	private void initPager(Bundle extra) {
		pager = new PagerLayout(getContext());
		// extra must be non-null here; a missing key means damping is on.
		pager.setDampingSupport(extra.getBoolean("view_page_support_damping", true));
		pager.setOnPagerChangedListener(pageChangeListener);
		pager.setFloatBottomMargin(AppUtils.dpToPx(2.5f));
		pager.setBackgroundResource(R.color.common_background);
	}

	private void initAdapter() {
		adapter = new RecommendPagerAdapter();
	}

	/**
	 * Lays items out in rows of columnCount cells, one row per page, and sizes every cell from the
	 * screen width.
	 */
	private class RecommendPagerAdapter extends PagerAdapter {
		private ArrayList<StyleForm.ItemEntity> items;
		private int itemCount;
		private int columnCount;
		private int itemGap = AppUtils.dpToPx(4.5f);
		private int itemWidth;
		private int itemHeight;
		private LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		public void setItems(int rowCol, ArrayList<StyleForm.ItemEntity> items) {
			this.items = items;
			// A rowCol of zero or less falls back to 3 columns.
			this.columnCount = rowCol <= 0 ? 3 : rowCol;
			this.itemCount = items != null ? items.size() : 0;
			// Splits the screen width among the columns after the gaps. For example, with width
			// 1080, a 13 px gap and 3 columns: (1080 - 26) / 3 = 351 px.
			this.itemWidth = (ScreenSize.getCurrent().width - this.itemGap * (this.columnCount - 1)) / this.columnCount;
			// Keeps a 244:280 width-to-height ratio with truncating integer math, so 351 * 280 /
			// 244 = 402.
			this.itemHeight = this.itemWidth * 280 / 244;
			itemLayoutParams.width = itemWidth;
			itemLayoutParams.height = itemHeight;
			// The pager is 65dp taller than one image cell.
			pagerHeight = itemHeight + AppUtils.dpToPx(65.0f);
		}

		@Override
		public int getCount() {
			// Ceiling division of items by columns: 7 items in 3 columns gives 3 pages, and 0
			// items gives 0 pages.
			return itemCount % columnCount == 0 ? itemCount / columnCount : itemCount / columnCount + 1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (position < getCount()) {
				if (object != null && object instanceof View) {
					container.removeView((View) object);
				}
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// buildRow returns null when the row starts past the last item; then nothing is added
			// and null is returned.
			View view = buildRow(position, this.columnCount, this.items);
			if (view != null) {
				container.addView(view);
			} else {
				view = null;
			}
			return view;
		}

		/**
		 * 生成每一行（即ViewPage的item）
		 *
		 * @param currentRow   第几行
		 * @param columnCount  一共多少列
		 * @param items        所有的items
		 */
		private View buildRow(int currentRow, int columnCount, ArrayList<StyleForm.ItemEntity> items) {
			LinearLayout rowLayout = null;
			if (items != null && !items.isEmpty()) {
				int itemCount = items.size();
				// For row 2 with 3 columns this is item index 6, so the row covers items 6, 7 and
				// 8.
				int columnStart = currentRow * columnCount;
				if (columnStart < itemCount) {
					rowLayout = new LinearLayout(getContext());
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
					rowLayout.setBackgroundResource(R.color.common_white);

					// A spacer of width itemGap goes between cells but not after the last one.
					ViewGroup.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(itemGap, LayoutParams.MATCH_PARENT);
					// This local shadows the adapter field; weight 1 makes the cells share the row
					// width equally, while the field sizes each image.
					ViewGroup.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					((LinearLayout.LayoutParams) itemLayoutParams).weight = 1;

					for (int i = 0; i < columnCount; i++) {
						int index = columnStart + i;

						// Cells past the end get null, which yields an invisible placeholder that
						// still takes a column's width, so a short last row stays aligned.
						StyleForm.GoodsEntity gentity = null;
						if (index < itemCount) {
							// Every item must be a GoodsEntity, or this cast throws.
							gentity = (StyleForm.GoodsEntity) items.get(index);
						}

						View itemView = createGoodsView(gentity);
						rowLayout.addView(itemView, itemLayoutParams);
						if (i < columnCount - 1) {
							rowLayout.addView(new LinearLayout(getContext()), spaceLayoutParams);
						}
					}
				}
			}
			return rowLayout;
		}

		protected View createGoodsView(final StyleForm.GoodsEntity goods) {
			View convert = View.inflate(getContext(), R.layout.style_recommend_viewpage, null);
			// The card stays invisible unless goods data fills it, and it becomes visible only at
			// the end.
			convert.setVisibility(View.INVISIBLE);
			if (goods != null) {
				TextView nameTV = (TextView) convert.findViewById(R.id.name);
				nameTV.setText(goods.Title);

				TextView priceTV = (TextView) convert.findViewById(R.id.price);
				// setFlags replaces the paint's whole flag set with strike-through.
				priceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				priceTV.setText(goods.Price);

				TextView limitTV = (TextView) convert.findViewById(R.id.limit);
				limitTV.setText(getActivity().getString(R.string.goods_limit, goods.Limit));

				ImageView imgIV = (ImageView) convert.findViewById(R.id.img);
				// Sizes the image to the itemWidth by itemHeight computed in setItems.
				imgIV.setLayoutParams(itemLayoutParams);
				StyleHelper.loadImage(imgIV, "style2", StyleZoneManager.appendImageSuffix(goods.ImgUrl, 360),
								0, StyleRecommendViewpageFormView.this.drawablePullover,
								drawableObserver, null);

				convert.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.openUrl(getActivity(), goods.DetailHref);
					}
				});
				convert.setVisibility(View.VISIBLE);
			}
			return convert;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page when the data set changes.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity comparison matches a page
			// to its key.
			return arg0 == arg1;
		}

	}

}
