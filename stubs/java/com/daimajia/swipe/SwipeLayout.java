// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.SwipeLayout), a small working one: a FrameLayout
// whose last child is the surface and whose first child is the bottom view, laid out at the right edge
// under the surface. A horizontal swipe to the left drags the surface (translationX) and, released past
// half the bottom width, opens it (reveals the bottom view); open(boolean) does the same from code.
// Opening calls the listeners' b(SwipeLayout) (onOpen); b(boolean) closes (smooth or at once).
// Shrunk names: a(b_2) = addSwipeListener, b(boolean) = close(smooth).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    private static final int ANIMATION_MS = 200;

    private final List<b_2> listeners = new ArrayList<b_2>();
    private final int touchSlop;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float downOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void a(b_2 listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void open(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        moveTo(surface, -getBottomWidth(), smooth);
        // Listeners are told at once, even while a smooth slide is still running; the library
        // calls onOpen only after the surface has settled fully open.
        if (!open) {
            open = true;
            for (b_2 listener : new ArrayList<b_2>(listeners)) {
                listener.b(this);
            }
        }
    }

    /**
     * Closing notifies no listener here; the library's listeners also hear onStartClose and
     * onClose.
     */
    public void b(boolean smooth) {
        open = false;
        View surface = getSurfaceView();
        if (surface != null) {
            moveTo(surface, 0, smooth);
        }
    }

    private static void moveTo(View surface, float x, boolean smooth) {
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(x).setDuration(ANIMATION_MS);
        } else {
            surface.setTranslationX(x);
        }
    }

    private View getSurfaceView() {
        return getChildCount() >= 2 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getBottomWidth() {
        return getChildCount() >= 2 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2) {
            View bottomView = getChildAt(0);
            int width = bottomView.getMeasuredWidth();
            int parentRight = right - left - getPaddingRight();
            bottomView.layout(parentRight - width, bottomView.getTop(), parentRight, bottomView.getBottom());
            if (open) {
                getSurfaceView().setTranslationX(-width);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getSurfaceView() == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || checkDrag(ev)) {
                    float x = downOffset + ev.getX() - downX;
                    surface.animate().cancel();
                    surface.setTranslationX(Math.max(-getBottomWidth(), Math.min(0, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (-surface.getTranslationX() > getBottomWidth() / 2f) {
                        open(true);
                    } else {
                        b(true);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        View surface = getSurfaceView();
        downOffset = surface != null ? surface.getTranslationX() : 0;
        dragging = false;
    }

    private boolean checkDrag(MotionEvent ev) {
        if (!dragging) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                dragging = true;
                downX = ev.getX();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }
}
