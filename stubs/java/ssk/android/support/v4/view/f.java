// Stand-in for the renamed support-v4 copy (ssk.android.support.v4): f is its PagerAdapter under the
// shrunk names. It extends the real android.support.v4.view.PagerAdapter and maps the real method
// names to the short ones: a() = getCount, a(ViewGroup,int) = instantiateItem, a(ViewGroup,int,Object)
// = destroyItem, b(ViewGroup,int,Object) = setPrimaryItem, a(Object) = getItemPosition,
// a(View,Object) = isViewFromObject, b() = notifyDataSetChanged.
package ssk.android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class f extends android.support.v4.view.PagerAdapter {

    public abstract int a();

    public Object a(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    public void a(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    public void b(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    public int a(Object object) {
        return super.getItemPosition(object);
    }

    public abstract boolean a(View view, Object object);

    public void b() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return a();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        b(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }

    @Override
    public void notifyDataSetChanged() {
        b();
    }
}
