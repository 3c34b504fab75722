// Stand-in for the renamed support-v4 copy (ssk.android.support.v4): its ViewPager, extending the real
// android.support.v4.view.ViewPager. Short names: a(int,boolean) = setCurrentItem(int,boolean);
// a(int,int) = the copy's public smooth move with a velocity (here a smooth setCurrentItem, the real
// velocity method is not public); a(int) = setOffscreenPageLimit (a guess from the callers);
// nested interface f = OnPageChangeListener. setDampingSupport (edge damping of the copy) is only
// stored: the real pager has no damping to switch.
package ssk.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {

    /** OnPageChangeListener: a(int,float,int) = onPageScrolled, a(int) = onPageSelected, b(int) = onPageScrollStateChanged. */
    public interface f {
        void a(int position, float positionOffset, int positionOffsetPixels);

        void a(int position);

        void b(int state);
    }

    private boolean dampingSupport = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ssk.android.support.v4.view.f adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public ssk.android.support.v4.view.f getAdapter() {
        return (ssk.android.support.v4.view.f) super.getAdapter();
    }

    public void setOnPageChangeListener(final f listener) {
        if (listener == null) {
            super.setOnPageChangeListener((OnPageChangeListener) null);
            return;
        }
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.a(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.a(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.b(state);
            }
        });
    }

    public void a(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void a(int item, int velocity) {
        super.setCurrentItem(item, true);
    }

    public void a(int limit) {
        setOffscreenPageLimit(limit);
    }

    public void setDampingSupport(boolean support) {
        dampingSupport = support;
    }
}
