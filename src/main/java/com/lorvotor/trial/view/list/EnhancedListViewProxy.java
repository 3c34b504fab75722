/*
 * Wraps a ListView, either built here or supplied by the caller. It gives the list a fixed look
 * and sends header and footer entries and the adapter through a wrapping FooterListAdapter. Each
 * instance may be set up once, through either attach or createListView. Both paths create the
 * entry lists, inflate the load-more footer view and then configure the list. The list's only
 * scroll listener forwards events to an optional external listener. While the load-more footer is
 * attached, it also asks the expand listener for more rows once the last row is visible. Setters
 * called before setup do nothing.
 */
package com.lorvotor.trial.view.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvotor.trial.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ListView增强代理类，在标准ListView基础上增加了页头、页脚功能，同时实现了下载更多
 *
 */
public class EnhancedListViewProxy extends AbstractListViewProxy {
	/**
	 * Null until attach or createListView runs, which is why every setter checks it first.
	 */
	private ListView listView;
	private android.widget.ListAdapter adapter;
	/**
	 * Header entries kept apart from the ListView's own header views; setAdapter hands this list
	 * to the wrapping adapter.
	 */
	private ArrayList<FooterEntry> headerItems;
	private ArrayList<FooterEntry> footerItems;
	/**
	 * Inflated load-more view, added to and removed from the list only by showLoadMoreFooter and
	 * hideLoadMoreFooter.
	 */
	private View footerView;

	/**
	 * Caller's scroll listener; it is never set on the list itself and only receives events
	 * forwarded by scrollListener.
	 */
	private AbsListView.OnScrollListener externalScrollListener;
	private OnListExpandListener listExpandListener;
	/**
	 * Set on the list in configureListView, so it replaces any scroll listener a supplied list
	 * already had.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (externalScrollListener != null) {
				externalScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (externalScrollListener != null) {
				externalScrollListener.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}

			// Expansion is only requested while a footer view is attached; hiding the footer stops
			// the callbacks.
			if (hasLoadMoreFooter()) {
				// Guards the empty list, where 0 + 0 >= 0 would otherwise request more rows.
				if (totalItemCount > 0) {
					// Example: first 8, visible 5, total 13 gives 8 + 5 = 13 >= 13, so onExpand
					// fires; it fires again on every scroll callback while the end stays visible.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (listExpandListener != null) {
							listExpandListener.onExpand();
						}
					}
				}
			}
		}
	};


	/**
	 * One-shot setup guard shared by attach and createListView.
	 */
	private AtomicBoolean created = new AtomicBoolean(false);

	@Override
	public ListView createView(Context context) {
		return createListView(context);
	}

	@Override
	public void attach(Context context, ListView listView) {
		// compareAndSet turns false into true only on the first setup call, so a second call to
		// either setup method throws.
		if(created != null && !created.compareAndSet(false, true))
			throw new IllegalStateException("EnhancedListViewProxy has created!");
		initLists(context);
		setupViews(context, listView);
	}

	/**
	 * Same setup as attach, but passes null so configureListView builds a new ListView, which is
	 * returned.
	 */
	public ListView createListView(Context context) {
		if(created != null && !created.compareAndSet(false, true))
			throw new IllegalStateException("EnhancedListViewProxy has created!");
		initLists(context);
		setupViews(context, null);
		return listView;
	}

	private void initLists(Context context) {
		headerItems = new ArrayList<FooterEntry>();
		footerItems = new ArrayList<FooterEntry>();
	}

	/**
	 * setup all
	 *
	 * @param context
	 * @param listView
	 */
	private void setupViews(Context context, ListView listView) {
		createFooter(context);
		// Runs after createFooter, so footerView exists before any show or hide call can reach it.
		configureListView(context, listView);
	}

	/**
	 * create footer view
	 *
	 * @param context
	 */
	private void createFooter(Context context) {
		footerView = View.inflate(context, R.layout.meta_footer, null);
	}

	/**
	 * setup listView
	 *
	 * @param context
	 * @param listView
	 */
	private void configureListView(Context context, ListView listView) {
		// A supplied list is used as is, and the settings below overwrite its selector, fading
		// edge and scroll listener.
		this.listView = listView == null ? new ListView(context) : listView;

		this.listView.setDrawSelectorOnTop(false);
		this.listView.setScrollingCacheEnabled(false);
		// A transparent selector drawn under the rows means pressed or focused rows show no
		// highlight.
		this.listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.listView.setFadingEdgeLength(0);
		// A zero cache colour hint turns off the solid scrolling cache, so a list over a
		// non-opaque background does not flash while scrolling.
		this.listView.setCacheColorHint(0x00000000);

		this.listView.setFooterDividersEnabled(true);
		this.listView.setHeaderDividersEnabled(true);

		this.listView.setOnScrollListener(scrollListener);
	}

	@Override
	public void addHeader(View view) {
		// Defaults to no attached data and a selectable row.
		addHeader(view, null, true);
	}

	@Override
	public void addHeader(View view, Object data, boolean isSelectable) {
		// Stored through the inherited addItem; the entry reaches the screen through the adapter
		// wrapper built in setAdapter.
		addItem(view, data, isSelectable, headerItems);
	}

	@Override
	public void removeHeader(View view) {
		removeItem(view, headerItems);
	}

	@Override
	public boolean isHeader(View view) {
		return containsItem(view, headerItems);
	}

	@Override
	public void addFooter(View view) {
		addFooter(view, null, true);
	}

	@Override
	public void addFooter(View view, Object data, boolean isSelectable) {
		addItem(view, data, isSelectable, footerItems);
	}

	@Override
	public boolean isFooter(View view) {
		return containsItem(view, footerItems);
	}

	@Override
	public void removeFooter(View view) {
		removeItem(view, footerItems);
	}

	@Override
	public void setVisibility(int visibility) {
		// Like the other setters, this is silently ignored before setup.
		if (listView != null) {
			listView.setVisibility(visibility);
		}
	}

	@Override
	public void setSelection(int position) {
		if (listView != null) {
			listView.setSelection(position);
		}
	}

	@Override
	public void setDivider(Drawable divider) {
		if (listView != null) {
			listView.setDivider(divider);
		}
	}

	@Override
	public void setDividerHeight(int height) {
		if (listView != null) {
			listView.setDividerHeight(height);
		}
	}

	@Override
	public void setOnItemClickListener(
			android.widget.AdapterView.OnItemClickListener listener) {
		if (listView != null) {
			listView.setOnItemClickListener(listener);
		}
	}

	@Override
	public void setOnExternalScrollListener(AbsListView.OnScrollListener listener) {
		// Takes effect at once, because scrollListener reads this field on every event; null stops
		// forwarding.
		this.externalScrollListener = listener;
	}

	@Override
	public void setOnListExpandListener(OnListExpandListener listener) {
		// Null turns off load-more callbacks even when the footer is attached.
		this.listExpandListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Before setup the adapter is dropped, not kept for later.
		if (listView != null) {
			if (adapter != null) {
				// Wraps the caller's adapter together with the current header and footer entry
				// lists; a null adapter clears the list.
				this.adapter = new FooterListAdapter(adapter, headerItems,
						footerItems);
			} else {
				this.adapter = null;
			}

			listView.setAdapter(this.adapter);
		}
	}

	@Override
	public boolean hasLoadMoreFooter() {
		// Counts every footer view on the ListView itself, not entries in footerItems.
		return listView != null && listView.getFooterViewsCount() != 0
				&& footerView != null;
	}

	/**
	 * add footer view if nessesary
	 */
	@Override
	public void showLoadMoreFooter() {
		// The zero-count check keeps the footer from being added twice.
		if (listView != null && listView.getFooterViewsCount() == 0
				&& footerView != null) {
			listView.addFooterView(footerView);
		}
	}

	/**
	 * remove footer view
	 */
	@Override
	public void hideLoadMoreFooter() {
		// Removes only footerView, and only when the list reports at least one footer view.
		if (listView != null && listView.getFooterViewsCount() != 0
				&& footerView != null) {
			listView.removeFooterView(footerView);
		}
	}
}
