/*
 * Wraps the caller's ListAdapter in RowAdapter, which maps each list row to columnNumber
 * consecutive items and builds a horizontal LinearLayout for that row. The base list only sees
 * rows, so its positions, ids and recycled views are all per row. A change to the column count or
 * spacing, and any change reported by the wrapped adapter, is forwarded as notifyDataSetChanged so
 * the rows are rebuilt.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Waterfall list: the adapter's items are laid out in columnNumber columns, left to right and then
 * down, with rowSpace pixels between columns and between rows. Header and footer views span the
 * full width.
 */
public class MultiColumnListView extends PLA_AbsListView {

    private int columnNumber = 2;
    private int rowSpace = 0;
    private RowAdapter rowAdapter;

    public MultiColumnListView(Context context) {
        super(context);
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColumnNumber(int columnNumber) {
        // Values below 1 become 1, which keeps the division in getCount from dividing by zero. For
        // example, 0 becomes one column.
        int number = Math.max(1, columnNumber);
        if (this.columnNumber != number) {
            this.columnNumber = number;
            if (rowAdapter != null) {
                rowAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setRowSpace(int rowSpace) {
        this.rowSpace = rowSpace;
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper stops observing its adapter, so later changes in that adapter no longer
        // refresh this list.
        if (rowAdapter != null) {
            rowAdapter.detach();
        }
        rowAdapter = adapter == null ? null : new RowAdapter(adapter);
        super.setAdapter(rowAdapter);
    }

    /**
     * Groups the item adapter's views into rows of columnNumber cells.
     */
    private class RowAdapter extends BaseAdapter {
        private final ListAdapter items;
        /**
         * Relays the wrapped adapter's change events as this adapter's own events, which the list
         * observes.
         */
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        RowAdapter(ListAdapter items) {
            this.items = items;
            items.registerDataSetObserver(observer);
        }

        void detach() {
            items.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            int count = items.getCount();
            // Ceiling division: 5 items in 2 columns give (5 + 2 - 1) / 2 = 3 rows, with the last
            // row half full. 0 items give 0 rows.
            return (count + columnNumber - 1) / columnNumber;
        }

        @Override
        public Object getItem(int row) {
            // The first item of a row stands for the whole row.
            return items.getItem(row * columnNumber);
        }

        @Override
        public long getItemId(int row) {
            // Ids are row indexes, not the wrapped adapter's ids.
            return row;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            LinearLayout rowView;
            // A recycled row is emptied and refilled. The cells themselves are always new, because
            // null is passed as convertView to the wrapped adapter.
            if (convertView instanceof LinearLayout) {
                rowView = (LinearLayout) convertView;
                rowView.removeAllViews();
            } else {
                rowView = new LinearLayout(getContext());
                rowView.setOrientation(LinearLayout.HORIZONTAL);
            }
            // Row spacing is applied as top padding on every row except the first.
            rowView.setPadding(0, row > 0 ? rowSpace : 0, 0, 0);
            int count = items.getCount();
            for (int column = 0; column < columnNumber; column++) {
                int position = row * columnNumber + column;
                // Width 0 with weight 1 gives each column an equal share of the row's width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                lp.leftMargin = column > 0 ? rowSpace : 0;
                View cell = position < count ? items.getView(position, null, rowView) : null;
                if (cell == null) {
                    // an empty cell keeps the last row's columns as wide as the others
                    cell = new View(getContext());
                }
                rowView.addView(cell, lp);
            }
            return rowView;
        }
    }
}
