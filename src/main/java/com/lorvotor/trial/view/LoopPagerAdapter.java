/*
 * Wraps a PagerAdapter so a pager can loop. When there is more than one page, it places a copy of
 * the last page before the first and a copy of the first page after the last. instantiateItem and
 * destroyItem map positions back to the wrapped adapter, while view matching and change
 * notification go straight to it.
 */
package com.lorvotor.trial.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

//ViewPager的适配器
public class LoopPagerAdapter extends PagerAdapter {
    private PagerAdapter wrappedAdapter;

    public LoopPagerAdapter(PagerAdapter adapter) {
        this.wrappedAdapter = adapter;
    }

    /**
     * With zero or one wrapped page the count is unchanged, and position 0 still maps to wrapped
     * page 0.
     */
    @Override
    public int getCount() {
        //多于一页时首尾各多加一页用于循环
        return wrappedAdapter.getCount() > 1 ? wrappedAdapter.getCount() + 2 : wrappedAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        // Example with 3 wrapped pages: the count is 5, position 0 maps to page 2, position 4 maps
        // to page 0, and positions 1 to 3 map to pages 0 to 2.
        if (i == 0) {
            return wrappedAdapter.instantiateItem(container, wrappedAdapter.getCount() - 1);
        } else if (i == wrappedAdapter.getCount() + 1) {
            return wrappedAdapter.instantiateItem(container, 0);
        } else {
            return wrappedAdapter.instantiateItem(container, i - 1);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int i, Object item) {
        // Positions are mapped the same way as when the page was created.
        if (i == 0) {
            wrappedAdapter.destroyItem(container, wrappedAdapter.getCount() - 1, item);
        } else if (i == wrappedAdapter.getCount() + 1) {
            wrappedAdapter.destroyItem(container, 0, item);
        } else {
            wrappedAdapter.destroyItem(container, i - 1, item);
        }
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return wrappedAdapter.isViewFromObject(v, o);
    }

    @Override
    public void notifyDataSetChanged() {
        wrappedAdapter.notifyDataSetChanged();
        // Both the wrapped adapter's observers and this adapter's own observers are notified, in
        // that order.
        super.notifyDataSetChanged();
    }
}
