/*
 * Edits a caller-owned header or footer list, matching rows by view identity. After each edit it
 * tells the FooterListAdapters built on that very list to redraw.
 */
package com.lorvotor.trial.view.list;

import android.view.View;

import java.util.ArrayList;

/**
 * Base of the list proxies: keeps header and footer rows as FooterEntry lists, which the
 * FooterListAdapter wrapping the list's adapter reads.
 */
public abstract class AbstractListViewProxy implements ListViewProxy {

	/**
	 * Adds the row once; a view already in the list is left where it is.
	 */
	protected void addItem(View view, Object data, boolean isSelectable, ArrayList<FooterEntry> items) {
		if (view == null || items == null || containsItem(view, items)) {
			return;
		}
		items.add(new FooterEntry(view, data, isSelectable));
		FooterListAdapter.notifyItemsChanged(items);
	}

	protected void removeItem(View view, ArrayList<FooterEntry> items) {
		if (view == null || items == null) {
			return;
		}
		// Walks backwards so that a removal cannot skip the next entry. Every entry holding this
		// view goes, not only the first, and the adapters are told even when none matched.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).view == view) {
				items.remove(i);
			}
		}
		FooterListAdapter.notifyItemsChanged(items);
	}

	protected boolean containsItem(View view, ArrayList<FooterEntry> items) {
		if (view != null && items != null) {
			for (FooterEntry entry : items) {
				if (entry.view == view) {
					return true;
				}
			}
		}
		return false;
	}
}
