package com.lorvotor.trial.view;

import android.view.View;
import android.view.ViewGroup;

//ViewPager的适配器
public class LoopPagerAdapter extends ssk.android.support.v4.view.f {
    private ssk.android.support.v4.view.f wrappedAdapter;

    public LoopPagerAdapter(ssk.android.support.v4.view.f adapter) {
        this.wrappedAdapter = adapter;
    }

    @Override
    public int a() {
        //多于一页时首尾各多加一页用于循环
        return wrappedAdapter.a() > 1 ? wrappedAdapter.a() + 2 : wrappedAdapter.a();
    }

    @Override
    public Object a(ViewGroup container, int i) {
        // Page 0 shows the last real page and page count+1 the first; other pages are shifted down
        // by one.
        if (i == 0) {
            return wrappedAdapter.a(container, wrappedAdapter.a() - 1);
        } else if (i == wrappedAdapter.a() + 1) {
            return wrappedAdapter.a(container, 0);
        } else {
            return wrappedAdapter.a(container, i - 1);
        }
    }

    @Override
    public void a(ViewGroup container, int i, Object item) {
        // Positions are mapped the same way as when the page was created.
        if (i == 0) {
            wrappedAdapter.a(container, wrappedAdapter.a() - 1, item);
        } else if (i == wrappedAdapter.a() + 1) {
            wrappedAdapter.a(container, 0, item);
        } else {
            wrappedAdapter.a(container, i - 1, item);
        }
    }

    @Override
    public boolean a(View v, Object o) {
        return wrappedAdapter.a(v, o);
    }

    @Override
    public void b() {
        wrappedAdapter.b();
        super.b();
    }
}
