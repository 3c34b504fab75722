// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.adapters.BaseSwipeAdapter): a BaseAdapter whose
// getView makes a row with generateView when there is no convertView (else reuses it), then binds it
// with fillValues. It keeps one row open at a time (Mode.Single): when a row's SwipeLayout (found by
// getSwipeLayoutResourceId) opens, the others close, and a reused row is shown open only if its
// position is the open one. A data change (notifyDataSetChanged) closes every row.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.b_2;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private Attributes.Mode mode = Attributes.Mode.Single;
    private final WeakHashMap<SwipeLayout, Integer> positions = new WeakHashMap<SwipeLayout, Integer>();
    private int openPosition = -1;

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    @Override
    public void notifyDataSetChanged() {
        openPosition = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = generateView(position, parent);
        }
        View found = view.findViewById(getSwipeLayoutResourceId(position));
        if (found instanceof SwipeLayout) {
            final SwipeLayout swipe = (SwipeLayout) found;
            if (!positions.containsKey(swipe)) {
                swipe.a(new b_2() {
                    @Override
                    public void b(SwipeLayout layout) {
                        Integer p = positions.get(layout);
                        openPosition = p != null ? p : -1;
                        for (SwipeLayout other : new ArrayList<SwipeLayout>(positions.keySet())) {
                            if (other != layout && other.isOpen()) {
                                other.b(true);
                            }
                        }
                    }
                });
            }
            positions.put(swipe, position);
            if (position == openPosition) {
                if (!swipe.isOpen()) {
                    swipe.open(false);
                }
            } else if (swipe.isOpen()) {
                swipe.b(false);
            }
        }
        fillValues(position, view);
        return view;
    }
}
