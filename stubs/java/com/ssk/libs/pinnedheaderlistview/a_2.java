// Stand-in for PinnedHeaderListView's SectionedBaseAdapter under shrunk names (a_2). It flattens
// sections into list rows: for each section one header row, then that section's items. Subclasses give
// c() = section count, e(section) = item count of a section, b(section, index) = item,
// c(section, index) = item id, a(section, index, convertView, parent) = item view and
// a(section, convertView, parent) = header view. Items and headers are two view types (0 and 1), so a
// recycled view is only handed back to the same kind of row. Header rows use index -1. The row count
// and section starts are cached until notifyDataSetChanged / notifyDataSetInvalidated.
package com.ssk.libs.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class a_2 extends BaseAdapter {

    private static final int ITEM_VIEW_TYPE = 0;
    private static final int HEADER_VIEW_TYPE = 1;

    /** First row (the header row) of each section; null until computed. */
    private int[] sectionStarts;
    private int count = -1;

    public a_2() {
        super();
    }

    public abstract Object b(int section, int index);

    public abstract long c(int section, int index);

    public abstract int c();

    public abstract int e(int section);

    public abstract View a(int section, int index, View convertView, ViewGroup parent);

    public abstract View a(int section, View convertView, ViewGroup parent);

    @Override
    public void notifyDataSetChanged() {
        sectionStarts = null;
        count = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        sectionStarts = null;
        count = -1;
        super.notifyDataSetInvalidated();
    }

    private void computeSections() {
        if (sectionStarts != null) {
            return;
        }
        int sections = c();
        int[] starts = new int[Math.max(sections, 0)];
        int rows = 0;
        for (int i = 0; i < starts.length; i++) {
            starts[i] = rows;
            rows += 1 + e(i);
        }
        sectionStarts = starts;
        count = rows;
    }

    private int sectionForPosition(int position) {
        computeSections();
        int section = 0;
        for (int i = 0; i < sectionStarts.length && sectionStarts[i] <= position; i++) {
            section = i;
        }
        return section;
    }

    /** Index of the row within its section, -1 for the header row. */
    private int indexForPosition(int position, int section) {
        return position - sectionStarts[section] - 1;
    }

    @Override
    public final int getCount() {
        computeSections();
        return count;
    }

    @Override
    public final Object getItem(int position) {
        int section = sectionForPosition(position);
        return b(section, indexForPosition(position, section));
    }

    @Override
    public final long getItemId(int position) {
        int section = sectionForPosition(position);
        return c(section, indexForPosition(position, section));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = sectionForPosition(position);
        int index = indexForPosition(position, section);
        if (index < 0) {
            return a(section, convertView, parent);
        }
        return a(section, index, convertView, parent);
    }

    @Override
    public final int getViewTypeCount() {
        // Fixed and final here; the library adds overridable item and header view type counts, one
        // each by default.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        int section = sectionForPosition(position);
        return indexForPosition(position, section) < 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }
}
