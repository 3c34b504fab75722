/*
 * Presents one flat row list: positions below the header count are headers, positions past the
 * wrapped rows are footers, and those in between go to the wrapped adapter, shifted by the header
 * count. Header and footer rows report id -1 and a view type the list never recycles. A static
 * weak registry of live instances lets the proxies reach every adapter built on a given list.
 */
package com.lorvotor.trial.view.list;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the header rows, then the wrapped adapter's rows, then the footer rows. The header and
 * footer lists are read as they are now, so rows added later show after notifyItemsChanged.
 */
public class FooterListAdapter extends BaseAdapter {

	private static final Map<FooterListAdapter, Boolean> adapters =
			Collections.synchronizedMap(new WeakHashMap<FooterListAdapter, Boolean>());

	private final ListAdapter adapter;
	private final ArrayList<FooterEntry> headers;
	private final ArrayList<FooterEntry> footers;

	public FooterListAdapter(ListAdapter adapter, ArrayList<FooterEntry> headers, ArrayList<FooterEntry> footers) {
		this.adapter = adapter;
		// A null list becomes a private empty one that no proxy holds, so notifyItemsChanged can
		// never match it.
		this.headers = headers != null ? headers : new ArrayList<FooterEntry>();
		this.footers = footers != null ? footers : new ArrayList<FooterEntry>();
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
		adapters.put(this, Boolean.TRUE);
	}

	/**
	 * Tells every adapter showing this header or footer list that its rows changed.
	 */
	static void notifyItemsChanged(ArrayList<FooterEntry> items) {
		FooterListAdapter[] all;
		synchronized (adapters) {
			// Copies the keys under the map's lock and notifies outside it, so redraw work never
			// runs while the registry is locked.
			all = adapters.keySet().toArray(new FooterListAdapter[0]);
		}
		for (FooterListAdapter a : all) {
			// Matches by list identity, not content: an adapter built on an equal but distinct
			// list is not notified.
			if (a != null && (a.headers == items || a.footers == items)) {
				a.notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return headers.size() + adapter.getCount() + footers.size();
	}

	private FooterEntry entryAt(int position) {
		if (position < headers.size()) {
			return headers.get(position);
		}
		// With 2 headers, 5 wrapped rows and 1 footer: position 1 is header 1; position 4 gives 4
		// - 2 - 5 = -3, so null, and callers read wrapped row 4 - 2 = 2; position 7 gives footer
		// 0.
		int footer = position - headers.size() - adapter.getCount();
		return footer >= 0 ? footers.get(footer) : null;
	}

	@Override
	public Object getItem(int position) {
		FooterEntry entry = entryAt(position);
		return entry != null ? entry.data : adapter.getItem(position - headers.size());
	}

	@Override
	public long getItemId(int position) {
		FooterEntry entry = entryAt(position);
		return entry != null ? -1 : adapter.getItemId(position - headers.size());
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for every position, which is what lets header and
		// footer rows be unselectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		FooterEntry entry = entryAt(position);
		return entry != null ? entry.isEnabled : adapter.isEnabled(position - headers.size());
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		FooterEntry entry = entryAt(position);
		if (entry != null) {
			// header and footer views are never recycled
			return IGNORE_ITEM_VIEW_TYPE;
		}
		return adapter.getItemViewType(position - headers.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FooterEntry entry = entryAt(position);
		return entry != null ? entry.view : adapter.getView(position - headers.size(), convertView, parent);
	}
}
