/*
 * Moves the whole group with scrollTo instead of moving its children, so the header above the top
 * edge comes into view as scrollY goes negative. dispatchTouchEvent sees every gesture before the
 * children do. A pull starts only when a downward move beyond the slop happens while no visible
 * content child can scroll up. From then on, moves are consumed and drive the scroll, the pull
 * state and the listener callbacks. A Scroller animates the settling moves. Until setupHeaderView
 * or prepareLayout has run, all touch handling is bypassed.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.lorvotor.trial.R;

/**
 * Pull-to-refresh container, like WebGroup: a header sits above the top edge (child 0, negative
 * top margin) and the whole group scrolls to negative Y to reveal it when the content is at its
 * top and is pulled down. Released past the header height, the listener's onRefresh runs and the
 * header stays open until finishRefresh.
 */
public class RefreshGroup extends FrameLayout {

    /** Pull state: pulled less than the header height. */
    public static final int STATE_PULL = 0;
    /** Pull state: pulled past the header height; releasing refreshes. */
    public static final int STATE_RELEASE = 1;
    /** Pull state: refreshing. */
    public static final int STATE_REFRESHING = 2;

    private static final int scrollDuration = 300;
    /**
     * Minimum finger travel in pixels, since the last applied move, before a move scrolls the
     * group.
     */
    private static final int scrollSlop = 6;

    protected OnRefreshListener refreshListener;

    private View headerView;
    private ImageView headerImageView;
    private ImageView headerProgressBar;
    private TextView headerTextView;
    private int headerHeight;
    private int mode;
    private boolean refreshEnabled = true;
    private boolean refreshing;
    /**
     * True from the first move past the slop until the finger lifts. While it is true, moves are
     * kept from the children.
     */
    private boolean pulling;
    /**
     * Y of the last applied move. Inside the pull branch it is not updated while moves stay within
     * the slop, so small steps add up until they exceed it.
     */
    private int lastTouchY;
    /**
     * The last reported state, so onRefreshState fires only when the state changes.
     */
    private int pullState = STATE_PULL;
    private Scroller scroller;

    public RefreshGroup(Context context) {
        this(context, null);
    }

    public RefreshGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        // Header height in pixels, fixed at construction. It sets both the release threshold and
        // the scroll limit.
        headerHeight = (int) context.getResources().getDimension(R.dimen.refresh_head_height);
    }

    /**
     * Adds the pull header as child 0, once.
     */
    public void setupHeaderView() {
        // Repeated calls never add a second header.
        if (headerView != null) {
            return;
        }
        headerView = View.inflate(getContext(), R.layout.mheaderview, null);
        headerImageView = (ImageView) headerView.findViewById(R.id.mHeaderImageView);
        headerProgressBar = (ImageView) headerView.findViewById(R.id.mHeaderProgressBar);
        headerTextView = (TextView) headerView.findViewById(R.id.mHeaderTextView);
        if (headerProgressBar != null) {
            headerProgressBar.setVisibility(View.GONE);
        }
        if (headerTextView != null) {
            headerTextView.setText(R.string.tag_scroll_down);
        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        lp.gravity = Gravity.TOP;
        // The negative top margin places the header just above the group's top edge. For example,
        // a 150 px header is fully shown when scrollY is -150.
        lp.setMargins(0, -headerHeight, 0, 0);
        addView(headerView, 0, lp);
    }

    /**
     * Lays out the refresh part before subclasses add their own children.
     */
    protected void prepareLayout() {
        setupHeaderView();
    }

    /**
     * 0 turns pulling off; any other mode pulls the header.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setOnHeaderViewRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setRefreshEnable(boolean enable) {
        this.refreshEnabled = enable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * True when a refresh can start: the header is there, pulling is on and none is running.
     */
    public boolean isReady() {
        return headerView != null && mode != 0 && refreshEnabled && !refreshing;
    }

    /**
     * Opens the header and refreshes, as a pull released past the header would.
     */
    public void start() {
        if (isReady()) {
            // startRefresh runs before the scroll starts, so onRefresh fires while the header is
            // still opening.
            startRefresh();
            smoothScrollTo(-headerHeight);
        }
    }

    public void stop() {
        finishRefresh();
    }

    /**
     * Ends a refresh: the header closes and returns to its pull prompt.
     */
    public void finishRefresh() {
        // Captured before refreshing is cleared. The scroll back runs if a refresh was running or
        // the group is still displaced; a call when neither is true only resets the state.
        boolean wasRefreshing = refreshing;
        refreshing = false;
        if (headerProgressBar != null) {
            headerProgressBar.setVisibility(View.GONE);
        }
        if (headerImageView != null) {
            headerImageView.setVisibility(View.VISIBLE);
        }
        setPullState(STATE_PULL);
        if (wasRefreshing || getScrollY() != 0) {
            smoothScrollTo(0);
        }
    }

    private void startRefresh() {
        refreshing = true;
        if (headerImageView != null) {
            headerImageView.setVisibility(View.GONE);
        }
        if (headerProgressBar != null) {
            headerProgressBar.setVisibility(View.VISIBLE);
        }
        setPullState(STATE_REFRESHING);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * The header text is updated on every call, even when the state is unchanged, but the listener
     * hears only real changes.
     */
    private void setPullState(int state) {
        if (headerTextView != null) {
            headerTextView.setText(state == STATE_REFRESHING ? R.string.tag_scroll_loading
                    : state == STATE_RELEASE ? R.string.tag_scroll_refresh : R.string.tag_scroll_down);
        }
        if (pullState != state) {
            pullState = state;
            if (refreshListener != null) {
                refreshListener.onRefreshState(state);
            }
        }
    }

    /**
     * True while no content child can scroll further up.
     */
    protected boolean isContentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // canScrollVertically(-1) is true while a child can still scroll toward its top. The
            // header and hidden children are skipped, so a group with no content children counts
            // as being at the top.
            if (child != headerView && child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When refreshing, disabled, in mode 0 or without a header, touches go straight to the
        // children and the header stays where it is.
        if (headerView == null || mode == 0 || !refreshEnabled || refreshing) {
            return super.dispatchTouchEvent(ev);
        }
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchY = (int) ev.getY();
            pulling = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Positive when the finger moves up, negative when it moves down.
            int deltaY = lastTouchY - (int) ev.getY();
            // Once the group is displaced, moves in either direction change the pull, so pushing
            // up closes the header. Otherwise, only a downward move at the content's top can begin
            // a pull.
            if (getScrollY() < 0 || (deltaY < 0 && isContentAtTop())) {
                if (Math.abs(deltaY) > scrollSlop) {
                    // The scroll rounds by adding 0.5 and truncating toward zero. A 20 px downward
                    // move gives deltaY -20, then -9.5, so scrollBy(0, -9). A 20 px upward move
                    // gives 10.5, so 10.
                    pulling = true;
                    // half the finger travel: the pull meets resistance
                    scrollBy(0, (int) (0.5f + deltaY / 2f));
                    lastTouchY = (int) ev.getY();
                    int y = -getScrollY();
                    // y is the height of the header that is showing. Reaching headerHeight arms
                    // the release.
                    setPullState(y >= headerHeight ? STATE_RELEASE : STATE_PULL);
                    if (refreshListener != null) {
                        // The percentage is of headerHeight, capped at 100; for example, 60 px of
                        // a 120 px header gives 50. Math.max prevents division by zero if the
                        // height is 0.
                        refreshListener.onPull(Math.min(100, y * 100 / Math.max(1, headerHeight)));
                    }
                }
                if (pulling) {
                    // the content keeps still while the header is pulled
                    return true;
                }
            } else {
                lastTouchY = (int) ev.getY();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int y = getScrollY();
            // Only a lift past the full header height refreshes, not a cancel. The header then
            // stays open at headerHeight.
            if (pulling && y <= -headerHeight && action == MotionEvent.ACTION_UP) {
                smoothScrollTo(-headerHeight);
                startRefresh();
            } else if (y < 0) {
                setPullState(STATE_PULL);
                smoothScrollTo(0);
            }
            if (pulling) {
                pulling = false;
                // The children saw the DOWN event but not the pulled moves. A copy of this event
                // sent as ACTION_CANCEL ends their gesture, so the lift does not count as a tap.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * x is forced to 0 and y is clamped to the range from -2 * headerHeight to 0. For example,
     * with a 100 px header, -250 becomes -200 and 30 becomes 0. Both scrollBy and the Scroller
     * pass through this method.
     */
    @Override
    public void scrollTo(int x, int y) {
        // the group only scrolls up to reveal the header, never below its resting place
        super.scrollTo(0, Math.min(0, Math.max(y, -2 * headerHeight)));
    }

    private void smoothScrollTo(int y) {
        // Stops any running animation and starts a new one from the current position, so a new
        // target replaces the old one partway through.
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), scrollDuration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // On each frame, moves to the Scroller's current point and invalidates again until the
        // animation finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * Pull-to-refresh callbacks: onRefresh when a refresh starts; the others follow the pull.
     */
    public interface OnRefreshListener {
        void onRefresh();

        /** STATE_PULL, STATE_RELEASE or STATE_REFRESHING. */
        default void onRefreshState(int state) {
        }

        /** How far the header is pulled, 0 to 100 (100 = far enough to refresh). */
        default void onPull(int percent) {
        }
    }

    /**
     * These subinterfaces rename the default callbacks: each forwards the matching
     * OnRefreshListener callback to its own abstract method. An implementer writes onRefresh plus
     * that one method.
     */
    public interface OnHeaderRefreshListener extends OnRefreshListener {
        void onRefreshStateChanged(int state);

        @Override
        default void onRefreshState(int state) {
            onRefreshStateChanged(state);
        }
    }

    public interface HeaderRefreshListener extends OnRefreshListener {
        void onPullProgress(int progress);

        @Override
        default void onPull(int percent) {
            onPullProgress(percent);
        }
    }

    public interface RefreshListener extends OnRefreshListener {
        void onProgress(int progress);

        @Override
        default void onPull(int percent) {
            onProgress(percent);
        }
    }
}
