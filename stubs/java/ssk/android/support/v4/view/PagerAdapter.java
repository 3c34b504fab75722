// Stand-in for the renamed support-v4 copy (ssk.android.support.v4): its PagerAdapter under the real
// names. It is a subclass of f (so it can be handed to setAdapter(f)); subclasses override the real
// names and the short names of f call them.
package ssk.android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter extends f {

    @Override
    public abstract int getCount();

    @Override
    public abstract boolean isViewFromObject(View view, Object object);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    @Override
    public int a() {
        return getCount();
    }

    @Override
    public Object a(ViewGroup container, int position) {
        return instantiateItem(container, position);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        destroyItem(container, position, object);
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        setPrimaryItem(container, position, object);
    }

    @Override
    public int a(Object object) {
        return getItemPosition(object);
    }

    @Override
    public boolean a(View view, Object object) {
        return isViewFromObject(view, object);
    }
}
