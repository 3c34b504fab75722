/*
 * A ScrollView that leaves vertical drags to a nested AdapterView until that list reaches its top
 * or bottom edge, and only then lets the outer scroll take over. On ACTION_DOWN,
 * onInterceptTouchEvent copies the down event into lastDownEvent and finds the touched list with
 * findTouchedScrollChild. On ACTION_MOVE it measures dy from that event and checks the list's edge
 * state with isAtTop or isAtBottom before deciding whether to intercept. onTouchEvent shares
 * lastDownEvent and scrollChild, and moves the reference event forward while the list is away from
 * its edge. Calling setIntercept(true) skips all of this and falls back to plain ScrollView
 * interception.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollView4WheelView extends ScrollView {

    /**
     * Reference point for dy: a copy of the down event, later replaced by a copy of the latest
     * move whenever the list is not yet at its edge in the drag direction.
     */
    private MotionEvent lastDownEvent;

    private int touchSlop; // 滑动距离的最小识别距离

    private int scrollOffset;

    /**
     * The AdapterView found under the down point, or null, which makes the move checks fall
     * through to default ScrollView handling.
     */
    private View scrollChild;

    /**
     * When true, onInterceptTouchEvent returns the superclass result without recording events or
     * checking the list's edges.
     */
    private boolean intercepting = false;
    /**
     * Reused for every hit test so the recursive search allocates no rectangle per child.
     */
    private Rect tempRect;

    private int pendingOffset;

    public ScrollView4WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop(context);
    }

    public ScrollView4WheelView(Context context) {
        this(context, null);
    }

    public ScrollView4WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initTouchSlop(Context context) {
        // Scaled to screen density; moves shorter than this are never intercepted.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.tempRect = new Rect();
    }

    /**
     * Walks the hierarchy from the topmost child down and returns the first AdapterView whose
     * on-screen bounds contain the touch point, or null if there is none.
     */
    private View findTouchedScrollChild(ViewGroup parent, MotionEvent ev) {
        View touchedScrollChid = null;
        // Raw coordinates are screen-relative, matching getLocationOnScreen below, so the two can
        // be compared directly.
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Iterates from the last child down, since later children draw on top and should win the
        // hit test.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            // Invisible children are skipped unless an animation is attached, as an animating view
            // may still be on screen.
            if (child == null || ((child.getVisibility() != View.VISIBLE) && (child.getAnimation() == null))) {
                continue;
            }
            if (child instanceof AdapterView<?>) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                tempRect.set(location[0], location[1], location[0] + child.getWidth(),
                        location[1] + child.getHeight());
                if (tempRect.contains((int) x, (int) y)) {
                    touchedScrollChid = child;
                    break;
                }
            } else if (child instanceof ViewGroup) {
                // Depth-first search into plain ViewGroups; the first AdapterView found anywhere
                // below ends the whole search.
                touchedScrollChid = findTouchedScrollChild(((ViewGroup) child), ev);
                if (touchedScrollChid != null) {
                    break;
                }
            }
        }
        return touchedScrollChid;
    }

    // 判断AdapterView是否滑动到了最顶端
    private boolean isAtTop(View v) {
        if (v != null && (v instanceof AdapterView<?>)) {
            AdapterView adapterView = (AdapterView) v;
            int firstPosition = adapterView.getFirstVisiblePosition();
            if (firstPosition == 0) { // 首行可见
            	View firstView = adapterView.getChildAt(firstPosition);
                // With position 0 visible, the list is at its top only if the first row is not
                // shifted above the list's edge; with no child view it counts as at top.
                return firstView != null ? firstView.getTop() >= 0 : true;
            } else {
                // 非首行可见;
                return false;
            }

        } else {
            return false;
        }
    }

    // 判断AdapterView是否滑动到了最底端
    private boolean isAtBottom(View v) {
        if (v != null && (v instanceof AdapterView<?>)) {
            AdapterView adapterView = (AdapterView) v;
            int lastPosition = adapterView.getLastVisiblePosition();
            if (lastPosition == (adapterView.getCount() - 1)) { // 末行可见
            	View lastView  = adapterView.getChildAt(adapterView.getChildCount() - 1);
                // Example: count 10 and last visible position 9 means the last row is shown; its
                // bottom is then compared with this ScrollView's height plus one pixel of
                // tolerance.
                return lastView != null ? lastView.getBottom() <= (getHeight() + 1) : true;
            } else {
                // 非末行可见
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = 0;
                if (lastDownEvent != null) {
                    dy = ((int) event.getY()) - ((int) lastDownEvent.getY());
                }
                // A positive dy means the finger moved down, so the content would scroll toward
                // its top.
                if (dy > 0) { // 由上至下滑动
                    if (isAtTop(scrollChild)) {
                        return super.onTouchEvent(event);
                    } else {
                        // The list can still scroll this way, so the reference event moves to the
                        // current point and later dy values count only new movement.
                        lastDownEvent = MotionEvent.obtain(event);
                    }
                } else if (dy < 0) {
                    if (isAtBottom(scrollChild)) {
                        return super.onTouchEvent(event);
                    } else {
                        lastDownEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (intercepting) {
            return super.onInterceptTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The framework reuses MotionEvent objects, so obtain() keeps a private copy that
                // stays valid on later calls.
                lastDownEvent = null;
                scrollChild = null;
                lastDownEvent = MotionEvent.obtain(event);
                scrollChild = findTouchedScrollChild(this, MotionEvent.obtain(event));
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastDownEvent != null) {
                    int dy = ((int) event.getY()) - ((int) lastDownEvent.getY());
                    int distance = Math.abs(dy);
                    // Below the slop this returns false, so the child keeps receiving the events.
                    if (distance < touchSlop) {
                        return false;
                    }

                    if (scrollChild != null) {
                        // Example: slop 16 and dy +30 with the list at its top defers to
                        // ScrollView, which may take the drag; with the list mid-scroll this
                        // returns false and the list scrolls.
                        if ((dy > 0 && isAtTop(scrollChild))
                                || (dy < 0 && isAtBottom(scrollChild))) {
                            return super.onInterceptTouchEvent(event);
                        } else {
                            return false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;

        }
        // Reached for down, up and cancel events, and for moves with no list under the finger.
        return super.onInterceptTouchEvent(event);
    }

    public void setIntercept(boolean intercepting) {
        this.intercepting = intercepting;
    }
}
