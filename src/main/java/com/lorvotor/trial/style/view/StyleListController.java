/*
 * Builds and drives a two-column list whose header stacks one StyleView per row of every group
 * parsed from StyleFormData, while the list body shows the rows of the current section through
 * StyleItemAdapter. createListView has to run first, because bindData, showSection and the header
 * loops do nothing while listView or headerLayout is null. bindData rebuilds the header and
 * replaces the body rows, and showSection appends the next page's rows. The scroll listener,
 * updateList and hideLoadingPanel share the loading flag, so no new next-page request starts until
 * a load has been marked finished.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.style.StyleGroup;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StylePagination;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.AppUtils;
import com.lorvotor.trial.view.MultiColumnListView;
import com.lorvotor.trial.view.PLA_AbsListView;
import com.lorvotor.trial.view.RefreshGroup;

import java.util.ArrayList;

public class StyleListController {
	private StyleLayout styleLayout;
	private Context context;
	private MultiColumnListView listView;
	private StyleItemAdapter adapter;
	private LinearLayout headerLayout; //用于装StyleView
	private FrameLayout.LayoutParams footerParams;
	private FrameLayout footerContainer;
	private View footerView;
	/**
	 * Per-position state bundles keyed by styleLayout.encodeState; bindData swaps in the caller's
	 * map, or a new one when it gets null, and saveHistory exports whichever map is current.
	 */
	private SparseArray<Bundle> bundles;
	/**
	 * Set when a next-page request starts and cleared by updateList or hideLoadingPanel; while
	 * set, the end of the list staying visible starts no further request.
	 */
	private boolean loading = false;
	public boolean hasMore = false;
	private RefreshGroup refreshGroup;
	/**
	 * Built once, on the first updateList; a single item tagged StyleItemAdapter.NO_DATA_TAG,
	 * shown when the current form yields no rows.
	 */
	private ArrayList<StyleForm.ItemEntity> placeholderItems;
	private NdDataConst.FormStyle formStyle;

	public StyleListController(StyleLayout styleLayout, Context context) {
		this.styleLayout = styleLayout;
		this.context = context;
		bundles = new SparseArray<>();
		adapter = new StyleItemAdapter(context);
	}

	/**
	 * Creates the header, footer and list, attaches the list to styleLayout at full size, and adds
	 * the header and footer before the adapter is set.
	 */
	public MultiColumnListView createListView() {
		if (this.context != null) {
			createHeaderLayout();
			footerContainer = new FrameLayout(this.context);
			footerParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			footerView = View.inflate(this.context, R.layout.meta_footer, null);
			// The loading panel starts hidden; showLoadingPanel and hideLoadingPanel toggle it.
			footerView.findViewById(R.id.load_panel).setVisibility(View.GONE);
			footerContainer.addView(footerView, footerParams);
			listView = new MultiColumnListView(this.context);
			styleLayout.addView(listView, new FrameLayout.LayoutParams(-1, -1));
			listView.addHeaderView(headerLayout);
			listView.setSelector(new ColorDrawable(0));//点时颜色
			listView.setCacheColorHint(0);  //滚动时颜色
			listView.setDivider(null);//列表按压分割线
			listView.setScrollingCacheEnabled(false);
			listView.setFadingEdgeLength(0);
			listView.setOnScrollListener(scrollListener);
			listView.addFooterView(footerContainer);
			listView.setRowSpace(AppUtils.dpToPx(4.5f)); //二列模式下的间隔
			if (adapter != null) {
				listView.setAdapter(adapter);
			}
		}
		return listView;
	}

	private void createHeaderLayout() {
		PLA_AbsListView.LayoutParams layoutParams = new PLA_AbsListView.LayoutParams(-1, -2);
		headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setLayoutParams(layoutParams);
	}


	/**
	 * Rebuilds the header from data and replaces the body with curSection's rows, then scrolls: a
	 * history visit with a saved state restores that position, and every other case goes back to
	 * the top.
	 */
	public void bindData(StyleLayout.HistoryState curState, boolean isHistory, SparseArray<Bundle> bundles, StyleGroup curSection, StyleFormData data, NdDataConst.FormStyle formStyle) {
		this.bundles = bundles != null ? bundles : (new SparseArray<Bundle>());
		this.formStyle = formStyle;
		populateSections(data);
		updateList(curSection, false);
		if (listView != null) {
			if (isHistory) {
				if (curState != null) {
					restoreScroll(curState);
				} else {
					listView.setSelectionFromTop(0, 0);
				}
			} else {
				listView.setSelectionFromTop(0, 0);
			}
		}
	}

	private void populateSections(StyleFormData data) {
		if (headerLayout != null) {
			headerLayout.removeAllViews();
			if (data != null) {
				if (adapter != null && data.Form != null) {
					adapter.setNoDataLabel(data.Form.Caption);
				}
				// The header rows follow the order of the groups returned by
				// StyleHelper.groupForms.
				ArrayList<StyleGroup> groups = StyleHelper.groupForms(data);
				if (groups != null) {
					int groupCount = groups.size();
					for (int i = 0; i < groupCount; i++) {
						// The flag is true for every group except the last.
						addSectionViews(groups.get(i), i, i < groupCount - 1);
					}
				}
			}
		}
	}

	private void addSectionViews(StyleGroup group, int index, boolean hasNextGroup) {
		if (headerLayout != null && group != null) {
			int viewCount = group.getSelectedRowCount();
			for (int i = 0; i < viewCount; i++) {
				// Every row of a non-last group gets hasNext true; in the last group only the
				// final row gets false, so with 3 rows, rows 0 and 1 get true and row 2 gets
				// false.
				StyleView styleView = createStyleView(group, index, i, hasNextGroup ? hasNextGroup : i < viewCount - 1);
				headerLayout.addView(styleView);
			}
		}
	}

	/**
	 * Header views never show a footer and pass true as the last argument of bindForm, where
	 * StyleListAdapter passes false.
	 */
	private StyleView createStyleView(StyleGroup group, int index, int viewIndex, boolean hasNext) {
		StyleView styleView = new StyleView(context);
		styleView.setStyleLayout(styleLayout);
		styleView.setStyleViewBuilder(styleLayout.styleViewBuilder);
		styleView.setDataPullover(styleLayout.dataPullover);
		styleView.setDrawablePullover(styleLayout.drawablePullover);
		styleView.setStyleDrawableObserver(styleLayout.drawableObserver);
		styleView.setStyleMoreObserver(styleLayout.styleManager);
		styleView.setViewPageDampingSupport(styleLayout.viewPageDampingSupport);
		StyleForm form = group.getSelectedForm();
		if (form != null) {
			styleView.setHasFooterView(false);
			StylePagination pagination = group.getSelectedPagination();
			styleView.setPageInfo(pagination);
			styleView.setHasNext(hasNext);
			Bundle bundle = buildArguments(index, viewIndex, group.getSelectedIndex());
			styleView.initStateBundle(bundle);
			styleView.setArguments(styleLayout.arguments);
			styleView.setModelCode(styleLayout.modelCode);
			styleView.setOnlyOne(group.getSelectedRowCount() == 1);
			styleView.bindForm(form, viewIndex, true);
		}
		return styleView;
	}

	/**
	 * As in StyleListAdapter, the stored tab index is read from styleLayout's store under
	 * getTabIndexKey, defaulting to 0.
	 */
	private Bundle buildArguments(int index, int subIndex, int tabIndex) {
		Bundle bundle = getItemBundle(index);
		bundle.putInt("item_position", index);
		bundle.putInt("item_sub_position", subIndex);
		bundle.putInt("item_tabindex", styleLayout.getInt(styleLayout.getTabIndexKey(index), 0));
		return bundle;
	}


	/**
	 * On a miss, a new bundle flagged "is_styleview_frist" is cached; without styleLayout, every
	 * position shares key -1.
	 */
	private Bundle getItemBundle(int position) {
		Bundle bundle = null;
		int state = -1;
		if (styleLayout != null) {
			state = styleLayout.encodeState(position);
			if (this.bundles != null) {
				bundle = this.bundles.get(state);
			}
		}
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putBoolean("is_styleview_frist", true);
			if (this.bundles != null) {
				this.bundles.put(state, bundle);
			}
		}
		return bundle;
	}

	/**
	 * Appends the selected form's rows after the current ones instead of replacing them.
	 */
	public void showSection(StyleGroup curSection) {
		updateList(curSection, true);
	}

	/**
	 * goTop false replaces the adapter's items and sets its drawable collaborators, goTop true
	 * appends rows, and both paths clear loading.
	 */
	private void updateList(StyleGroup curSection, boolean goTop) {
		if (curSection != null && listView != null) {
			if (adapter == null) {
				adapter = new StyleItemAdapter(context);
				listView.setAdapter(adapter);
			}
			if (placeholderItems == null) {
				createPlaceholder(formStyle);
			}
			StyleForm form = curSection.getSelectedForm();
			if (form == null) {
				return;
			}
			// Mode 3 and two columns are set on every update; when the adapter ends up with zero
			// items, it drops back to one column to show the placeholder.
			styleLayout.setMode(3);
			listView.setColumnNumber(2);
			if (!goTop) {
				adapter.setItems(form.Rows);
				adapter.setDrawablePullover(styleLayout.drawablePullover);
				adapter.setDrawableObserver(styleLayout.drawableObserver);
				loading = false;
			} else {
				adapter.addItems(form.Rows);
				loading = false;
			}
			if (styleLayout != null && adapter.getCount() == 0) {//如果数据为空
				listView.setColumnNumber(1);
				adapter.setItems(placeholderItems);
			} else if (styleLayout != null) {
				// A page info already held by styleLayout is kept; the section's pagination is
				// used only when none is set.
				if (styleLayout.getPageInfo() == null) {
					styleLayout.setPageInfo(curSection.getSelectedPagination());
				} else {
					styleLayout.setPageInfo(styleLayout.getPageInfo());
				}
			}
		}
	}

	private void createPlaceholder(NdDataConst.FormStyle formStyle) {
		placeholderItems = new ArrayList<>();
		StyleForm.ItemEntity entity = new StyleForm.ItemEntity();
		entity.Tag = StyleItemAdapter.NO_DATA_TAG;
		placeholderItems.add(entity);
	}

	// Requests the next page once the end of the list becomes visible
	private PLA_AbsListView.OnScrollListener scrollListener = new PLA_AbsListView.OnScrollListener() {
		@Override
		public void onScroll(PLA_AbsListView absListView, int visibleItem, int visibleItemCount, int totalItemCount) {
			// Fires when the last item is visible, hasMore is set and no load is pending;
			// visibleItem 10 with 6 visible items and 16 in total triggers it, and an empty list
			// never does.
			if (totalItemCount > 0 && visibleItem + visibleItemCount >= totalItemCount
					&& hasMore && !loading) {
				showLoadingPanel();
				// loading is set before requestNextPage, so scroll callbacks that arrive during
				// the request do not ask again; refresh stays disabled until hideLoadingPanel.
				loading = true;
				if (refreshGroup != null) {
					refreshGroup.setRefreshEnable(false);
				}
				styleLayout.requestNextPage(true);
			}
		}

		@Override
		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		}
	};


	public void setRefreshGroup(RefreshGroup refreshGroup) {
		this.refreshGroup = refreshGroup;
	}

	public void showLoadingPanel() {
		if (footerView != null) {
			footerView.findViewById(R.id.load_panel).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ends a load by hiding the panel, clearing loading so scrolling can request again, and
	 * re-enabling refresh.
	 */
	public void hideLoadingPanel() {
		if (footerView != null) {
			footerView.findViewById(R.id.load_panel).setVisibility(View.GONE);
		}
		loading = false;
		if (refreshGroup != null) {
			refreshGroup.setRefreshEnable(true);
		}
	}

	/**
	 * Detaches the list and empties the adapter; the header StyleViews get their onDestroy call
	 * only through destroyStyleViews.
	 */
	public void release() {
		if (listView != null) {
			styleLayout.removeView(listView);
		}
		if (adapter != null) {
			adapter.clearItems();
		}
	}

	public void hideList() {
		if (listView != null) {
			listView.setVisibility(View.GONE);
		}
	}

	public void showList() {
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Forwards the pause to each header StyleView; the rows in the list body are left alone.
	 */
	public void pauseStyleViews() {
		if (headerLayout != null && headerLayout.getChildCount() > 0) {
			int count = headerLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = headerLayout.getChildAt(i);
				if (child != null && child instanceof StyleView) {
					((StyleView) child).onPause();
				}
			}
		}
	}

	public void resumeStyleViews() {
		if (headerLayout != null && headerLayout.getChildCount() > 0) {
			int count = headerLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = headerLayout.getChildAt(i);
				if (child != null && child instanceof StyleView) {
					((StyleView) child).onResume();
				}
			}
		}
	}

	public void destroyStyleViews() {
		if (headerLayout != null && headerLayout.getChildCount() > 0) {
			int count = headerLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = headerLayout.getChildAt(i);
				if (child != null && child instanceof StyleView) {
					((StyleView) child).onDestroy();
				}
			}
		}
	}

	/**
	 * Returns the first visible position and the first child's top offset, both 0 when there is no
	 * list or no child; a first child that is not visible leaves the offset at 0.
	 */
	public int[] getScrollPosition() {
		int[] position = new int[2];
		if (listView != null && listView.getChildCount() > 0) {
			position[0] = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(0);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				position[1] = view.getTop();
			}
		}
		return position;
	}

	/**
	 * Uses curState.position and curState.y in the same order that getScrollPosition reports them.
	 */
	public void restoreScroll(StyleLayout.HistoryState curState) {
		if (listView != null) {
			if (curState != null) {
				int minPosition = curState.position;
				int topPosition = curState.y;
				listView.setSelectionFromTop(minPosition, topPosition);
			} else {
				listView.setSelectionFromTop(0, 0);
			}
		}
	}

	public void saveHistory(StyleLayout.HistoryState curState) {
		if (curState != null) {
			curState.objects = styleLayout.toObjectArray(bundles);
		}
	}

	/**
	 * Installs a fresh, empty adapter unless isNoData is true; placeholderItems is kept for the
	 * next update.
	 */
	public void resetAdapter(boolean isNoData) {
		if (!isNoData) {
			if (listView != null) {
				adapter = new StyleItemAdapter(context);
				listView.setAdapter(adapter);
			}
		}
	}

	public void notifyDataChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
