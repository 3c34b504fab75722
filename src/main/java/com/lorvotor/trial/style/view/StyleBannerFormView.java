/*
 * Shows a BANNER form as an auto-scrolling image pager. Binding a StyleForm4 with rows builds a
 * new TimerPagerLayout, fills a BannerPagerAdapter with the rows, restores the page saved in the
 * StyleView state under "item_page", sizes the pager from the form's ratio and installs it through
 * setItemListView. The timer is released before each rebind and on destroy, stopped on pause and
 * started on resume. A single tap on a page opens that row's Href.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm4;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ScreenSize;
import com.lorvotor.trial.view.PagerLayout;
import com.lorvotor.trial.view.PagerView;
import com.lorvotor.trial.view.TimerPagerLayout;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;

public class StyleBannerFormView extends FormView{
	private TimerPagerLayout timerPager;
	/**
	 * Auto-scroll period in milliseconds; a positive form Interval replaces it, and the value is
	 * not reset between binds.
	 */
	int intervalMs = 3000;

	public StyleBannerFormView(Context context) {
		super(context);
	}

	public StyleBannerFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public Enum<?> getType() {
		return NdDataConst.FormStyle.BANNER;
	}
	@Override
	public void onBeforeBind() {
		super.onBeforeBind();
		if (timerPager != null) {
			timerPager.releaseTimer();
		}
	}
	@Override
	@SuppressWarnings("hiding")
	public <E> void onPostBind(E data, Bundle args) {
		if (data != null && ((data instanceof StyleForm))) {
		}
	}

	@Override
	public <E> void onBindData(E data, Bundle args) {
		super.onBindData(data, args);
		bindBanner(data, args);
	}
	/**
	 * Returns null for anything that is not a StyleForm; the built view is installed inside
	 * buildBanner, so onBindData ignores the return value.
	 */
	private <E> View bindBanner(E data, Bundle args) {
		View itemView = null;
		if (data == null
				|| !(data instanceof StyleForm)) {
			return itemView;
		}
		itemView = buildBanner((StyleForm) data, args);
		return itemView;
	}

	private View buildBanner(StyleForm data, Bundle args) {
		View itemView = null;
		if (data != null
				&& data.getFormStyle() == NdDataConst.FormStyle.BANNER) {
			if (data instanceof StyleForm4) {
				StyleForm4 style4 = (StyleForm4) data;
				itemView = buildPager(style4,args);

				// Default height is 150dp. A ratio is a multiplier of the current screen width,
				// e.g. "0.4" on a 1080px wide screen gives 432px; a ratio that fails to parse is
				// logged and the default is kept.
				int viewHeight = AppUtils.dpToPx(150);
				String ratio = style4.ratio;

				if (!TextUtils.isEmpty(ratio)) {
					try {
						float val = Float.parseFloat(ratio);
						viewHeight = (int) (ScreenSize.getCurrent().width * val);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				params.height = viewHeight;
				setItemListView(itemView,params);
			}
		}
		return itemView;
	}

	/**
	 * 页面
	 */
	protected ArrayList<StyleForm.ItemEntity> rows = null;
	protected BannerPagerAdapter pagerAdapter = null;
	
	/**
	 * Saves the shown page in the StyleView state so the next build can restore it.
	 */
	private PagerLayout.OnPagerChangedListener pageChangeListener = new PagerLayout.OnPagerChangedListener() {
		@Override
		public void onPageChanged(int currentIndex) {
			StyleView view = getStyleView();
			if (view != null) {
				view.putStateInt("item_page", currentIndex);
			}
			
		}
	};

	/**
	 * With null or empty Rows nothing is built and the current value of timerPager is returned,
	 * which may be null or the previous pager.
	 */
	private View buildPager(StyleForm4 data, Bundle args) {
		if (data != null
				&& data.Rows != null && !data.Rows.isEmpty()) {
			rows = data.Rows;
			if(data.Interval > 0){
				intervalMs = data.Interval;
			}
			initPager(args);
			initAdapter();
			pagerAdapter.setItems(rows);
			timerPager.setAdapter(pagerAdapter);

			StyleView view = getStyleView();
			if (view != null) {
				// Page 0 is the pager's start, so only a non-zero saved page is applied.
				int item_page = view.getStateInt("item_page", 0);
				if (item_page != 0) {
					timerPager.setCurrentItem(item_page);
				}

			}

			if (data.Rows.size() > 1) { // auto-scroll only with more than one image
				timerPager.setPeriod(intervalMs);
				timerPager.startTimer();
			}
			// Runs after initPager, so damping ends up on whatever the args held.
			timerPager.setDampingSupport(true);
		}
		return timerPager;
	}
	private PagerView.OnSingleTouchListener touchListener = new PagerView.OnSingleTouchListener() {
		@Override
		public void onSingleTouch(int currentIndex) {
			// Guards the index against an empty list or a tap index outside the rows.
			if (rows != null && !rows.isEmpty() && rows.size() > currentIndex && currentIndex > -1) {
				StyleForm.ItemEntity ie = rows.get(currentIndex);
				if (ie != null) {
					if (ie instanceof StyleForm4.BannerEntity){
						StyleForm4.BannerEntity item = (StyleForm4.BannerEntity) ie;
						if (!TextUtils.isEmpty(item.Href)) {
							AppUtils.openUrl(getActivity(), item.Href);
						}
					}
				}
			}
		}
	};

	private void initPager(Bundle args) {
		// Expects non-null args, since the damping option is read from them directly.
		timerPager = new TimerPagerLayout(getContext(), null, 0, false);

		timerPager.setDampingSupport(args.getBoolean("view_page_support_damping", true));
		timerPager.setOnPagerChangedListener(pageChangeListener);
		timerPager.setOnSingleTouchListener(touchListener);
		timerPager.setFloatBottomMargin(AppUtils.dpToPx(2.5f));

	}

	private void initAdapter() {
		pagerAdapter = new BannerPagerAdapter();
	}

	/**
	 * Holds the same row list as the view and creates one full-width image per row.
	 */
	private class BannerPagerAdapter extends PagerAdapter{
		private ArrayList<StyleForm.ItemEntity> items;

		public void setItems(ArrayList<StyleForm.ItemEntity> list){
			this.items = list;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
						   Object object) {
			// Skips positions beyond the current count, which can occur after the item list has
			// shrunk.
			if (position >= getCount()) {
				return;
			}
			if (object != null && (object instanceof View)) {
				container.removeView((View) object);
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = null;
			if (items != null && !items.isEmpty()
					&& position < items.size()) {
				itemView = createPageView(position, items);
				if (itemView != null) {
					container.addView(itemView);
				} else {
					return null;
				}

			}
			return itemView;
		}

		private View createPageView(int index, ArrayList<StyleForm.ItemEntity> list) {
			View itemView = null;
			if(list != null && !list.isEmpty() && index < list.size()) {
				StyleForm.ItemEntity ie = list.get(index);
				if (ie !=null){
					if (ie instanceof StyleForm4.BannerEntity){
						// Running out of memory while creating a page is logged and leaves that
						// page null.
						try {
							final StyleForm4.BannerEntity bannerEntity = (StyleForm4.BannerEntity) ie;
							itemView = createBannerView(bannerEntity);
							if (itemView != null ){
								if (TextUtils.isEmpty(bannerEntity.Href)) {
									itemView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AppUtils.openUrl(getActivity(),bannerEntity.Href);
										}
									});

								}
							}

						} catch (OutOfMemoryError e) {
							Logger.error(e);
						}
					}
				}

			}
			return itemView;
		}
		protected View createBannerView(StyleForm4.BannerEntity item) {
			ImageView pageView = null;
			if (item != null) {
				// Images are stretched to fill the page with FIT_XY and loaded asynchronously
				// through the inherited drawablePullover.
				pageView = new ImageView(getContext());
				pageView.setScaleType(ImageView.ScaleType.FIT_XY);
				drawablePullover.display(null,new ImageTask(pageView, false, item.ImgUrl));

			}
			return pageView;
		}
		@Override
		public int getItemPosition(Object object) {
			// -2 is PagerAdapter.POSITION_NONE, so every page is recreated when the adapter data
			// changes.
			return -2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}



	public void stopTimer(){
		if(timerPager != null){
			timerPager.stopTimer();
		}
	}

	public void startTimer(){
		if(timerPager != null){
			timerPager.startTimer();
		}
	}


	@Override
	public void onPause() {
		stopTimer();
	}

	@Override
	public void onResume() {
		startTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// rows refers to the form's own Rows list, so clearing it also empties that list in the
		// bound form.
		if(rows != null){
			rows.clear();
			rows = null;
		}
		if(timerPager != null){
			timerPager.releaseTimer();
		}
	}

}
