/*
 * Defines the contract for a ListView wrapper: list look, item clicks, the adapter, scroll and
 * load-more callbacks, a load-more footer switch, and registering header and footer views with
 * optional data and selectability.
 */
package com.lorvotor.trial.view.list;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public interface ListViewProxy extends ViewProxy<ListView>{

	public abstract void setSelection(int index);

	public abstract void setDivider(Drawable divider);

	public abstract void setDividerHeight(int height);

	public abstract void setOnItemClickListener(
			AdapterView.OnItemClickListener listener);

	/**
	 * EnhancedListViewProxy forwards events here from its own scroll listener and never sets this
	 * listener on the list.
	 */
	public abstract void setOnExternalScrollListener(AbsListView.OnScrollListener listener);

	public abstract void setOnListExpandListener(OnListExpandListener listener);

	public abstract void setAdapter(ListAdapter adapter);

	/**
	 * In EnhancedListViewProxy the expand callback fires only while this returns true.
	 */
	public abstract boolean hasLoadMoreFooter();

	public abstract void showLoadMoreFooter();

	public abstract void hideLoadMoreFooter();

	public abstract void addHeader(View view);

	public void addHeader(View view, Object data, boolean isSelectable);

	public void removeHeader(View view);

	public boolean isHeader(View view);

	public void addFooter(View view);

	public void addFooter(View view, Object data, boolean isSelectable);

	public boolean isFooter(View view);

	public void removeFooter(View view);

}
