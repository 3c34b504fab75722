// Stand-in for the renamed support-v4 copy (ssk.android.support.v4): its ViewPager, extending the real
// android.support.v4.view.ViewPager, with the members the copy adds to it. Short names:
// a(int,int) = the copy's public smooth move with a velocity (here a smooth setCurrentItem, the real
// velocity method is not public); a(int) = setOffscreenPageLimit (a guess from the callers).
// setDampingSupport (edge damping of the copy) is only stored: the real pager has no damping to switch.
package ssk.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean dampingSupport = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The velocity is ignored; the move runs at the pager's default smooth-scroll speed.
     */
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
