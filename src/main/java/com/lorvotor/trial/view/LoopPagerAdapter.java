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
        // Only positions below the real count are passed on, so higher positions are never
        // destroyed in the wrapped adapter.
        if (i < wrappedAdapter.a()) {
            wrappedAdapter.a(container, i, item);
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
