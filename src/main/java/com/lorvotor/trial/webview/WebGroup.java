/*
 * Pull-to-refresh container for a web page: a header view sits just above the visible area and an
 * InnerWebView fills the rest. dispatchTouchEvent watches drags; when the group is already pulled
 * or the page is at its top and the finger moves down, it scrolls the whole group to negative y at
 * half the finger's speed. onScrollChanged updates the header text as the pull crosses
 * headerHeight. Releasing past that height sets refreshing, shows the progress animation, snaps to
 * the header and reloads through handler after 500 ms; a shorter pull scrolls back to 0.
 * refreshing stays true until InnerWebView.resetDestroyed or initHooks clears it.
 */
package com.lorvotor.trial.webview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.SessionManager;
import com.solmevo.trial.util.UrlUtils;
import com.solmevo.trial.util.Logger;

import java.util.Locale;

public class WebGroup extends FrameLayout {

    /**
     * InnerWebView.reload goes back in history instead of reloading when the current URL equals
     * this.
     */
    public static final String aboutBlankUrl = "about:blank";

    /**
     * In milliseconds; used both for the snap to the header and as the delay before the reload
     * message fires.
     */
    private static final int refreshScrollDuration = 500;
    /**
     * In milliseconds, for scrolling a short pull back to 0.
     */
    private static final int scrollBackDuration = 1000;
    /**
     * Pixels: drag steps of this size or less are not applied, and since lastTouchY is then left
     * alone they add up until a later move exceeds it.
     */
    private static final int scrollSlop = 6;

    private static final int MSG_TOUCH = 1123 + 10;
    private static final int MSG_RELOAD = 1123;

    /**
     * Static, so every WebGroup shares it; filled once from R.dimen.refresh_head_height by the
     * first instance, and updateHeaderHeight overwrites it with a measured value.
     */
    private static int headerHeight;

    private View headerView;
    private ImageView headerImageView;
    private ImageView headerProgressBar;
    private TextView headerTextView;

    /**
     * True from a release past the header (or InnerWebView.init) until resetDestroyed or
     * initHooks; while set, releases start no new reload and the header keeps its loading state.
     */
    private boolean refreshing;
    private boolean refreshEnabled = true;

    private InnerWebView webView;
    private boolean pulling;
    /**
     * Cleared when a pull passes headerHeight and set again when it falls back between 0 and
     * -headerHeight; isHeaderUp returns its inverse.
     */
    private boolean headerDown = true;
    private boolean headerReleased = true;
    private Scroller scroller;

    private volatile Animation animationDown;
    private volatile Animation animationRefresh;

    public WebGroup(Context context) {
        super(context);
        initView(context);
    }

    public WebGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WebGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {

        this.scroller = new Scroller(context);

        if (headerHeight == 0) {
            headerHeight = (int) getContext().getResources().getDimension(R.dimen.refresh_head_height);
        }

        headerView = View.inflate(getContext(), R.layout.mheaderview, null);
        headerImageView = (ImageView) (headerView.findViewById(R.id.mHeaderImageView));
        headerProgressBar = (ImageView) (headerView.findViewById(R.id.mHeaderProgressBar));
        headerProgressBar.setVisibility(View.GONE);
        headerTextView = (TextView) (headerView.findViewById(R.id.mHeaderTextView));
        headerTextView.setText(R.string.tag_scroll_down);

        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        headerLp.gravity = Gravity.TOP;
        // A negative top margin equal to the header height places the header just above the
        // group's top edge, so it comes into view as the group scrolls to negative y.
        headerLp.setMargins(0, -headerHeight, 0, 0);
        addView(headerView, 0, headerLp);

        webView = new InnerWebView(context);
        // Returning true consumes every long press, so the web view's own long-press handling
        // never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.setMargins(0, 0, 0, 0);
        addView(webView, 1, layoutParams);
    }

    /**
     * Finger y from the last applied move or the last ACTION_DOWN; deltaY is measured against it.
     */
    private int lastTouchY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (!refreshEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        // Masking drops the pointer index bits so multi-touch events map to their base action.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_MOVE) {
            // Positive when the finger moves up, negative when it moves down.
            int deltaY = this.lastTouchY - (int) ev.getY();
            int webGroupScrollY = getScrollY();
            int webViewScrollY = webView.getScrollY();

            // Pull mode applies when the group is already pulled down, or the page is at its top
            // and the finger moves down; otherwise the move belongs to the page and only
            // lastTouchY is tracked.
            if (!(webGroupScrollY < 0 || (webViewScrollY == 0 && deltaY < 0))) {
                lastTouchY = (int) ev.getY();
            } else {
                pulling = true;
                if (Math.abs(deltaY) > scrollSlop) {
                    // Example: lastTouchY 300 and y 340 give deltaY -40, so the group scrolls by
                    // (int)(0.5 - 20) = -19, about half the drag; scrollTo clamps the result to 0
                    // or less, so dragging back up stops at the rest position.
                    scrollBy(0, (int) (0.5f + deltaY / 2f));
                    lastTouchY = (int) ev.getY();
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            lastTouchY = (int) ev.getY();
        } else if (action == MotionEvent.ACTION_UP) {
            int y = getScrollY();
            // With headerHeight 60, a release at y -75 starts a refresh and settles at -60, while
            // a release at -40 scrolls back to 0 over 1000 ms.
            if (y < -headerHeight) {
                // A release while already refreshing queues no second reload but still snaps to
                // the header.
                if (!refreshing) {
                    if (headerTextView != null) {
                        headerTextView.setText(R.string.tag_scroll_loading);
                    }
                    showProgress();
                    refreshing = true;
                    handler.sendEmptyMessageDelayed(MSG_RELOAD, refreshScrollDuration);
                }
                smoothScrollTo(0, -headerHeight, refreshScrollDuration);
            } else if (y < 0 && y >= -headerHeight) {
                smoothScrollTo(0, 0, scrollBackDuration);
            }
        }
        // Every event still goes through normal dispatch, so the web view receives the same
        // touches used for pulling.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            // pulling is cleared only when ACTION_UP reaches this view's own onTouchEvent;
            // isPulling reports it.
            pulling = false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // Each group scroll asks the web view to lay out again.
        webView.requestLayout();

        if (!refreshing) {
            showArrow();
            int y = getScrollY();
            // At or beyond the header height the text invites release; between 0 and the header
            // height it asks to keep pulling. Position 0 changes neither.
            if (y <= -headerHeight) {
                if (headerImageView != null && headerDown) {
                    headerDown = false;
                }
                if (headerTextView != null) {
                    headerTextView.setText(R.string.tag_scroll_refresh);
                }
                this.headerReleased = true;
            } else if (y < 0 && y > -headerHeight) {
                if (headerImageView != null && !headerDown && headerReleased) {
                    headerReleased = false;
                }
                if (headerTextView != null) {
                    headerTextView.setText(R.string.tag_scroll_down);
                }
                this.headerDown = true;
            }
        } else {
            // While refreshing, any scroll keeps the progress animation and loading text.
            if (headerTextView != null) {
                showProgress();
                headerTextView.setText(R.string.tag_scroll_loading);
            }
        }
    }

    @Override
    public void computeScroll() {

        super.computeScroll();
        // scroller is null after destroy, so the check keeps late frames from failing; each step
        // redraws until the Scroller finishes.
        if (scroller != null && scroller.computeScrollOffset()) {
            if (scroller.isFinished()) {
                scrollTo(scroller.getFinalX(), scroller.getFinalY());
            } else {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            }
            invalidate();
        }
    }

    /**
     * The target is absolute; the Scroller gets the offset from the current position, and
     * computeScroll applies its steps.
     */
    public void smoothScrollTo(int x, int y, int duration) {

        int dx = x - getScrollX();
        int dy = y - getScrollY();

        scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
        invalidate();
    }

    @Override
    public void scrollTo(int x, int y) {

        // Positive offsets are clamped to 0 on both axes, so the group can only reveal the header
        // above and never scroll up or left; scrollBy and both smooth scrolls end up here too.
        x = x > 0 ? 0 : x;
        y = y > 0 ? 0 : y;
        super.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {

        super.scrollBy(x, y);
    }

    public void smoothScrollBy(int dx, int dy, int duration) {

        scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
        invalidate();
    }

    /**
     * Runs on the thread that created the view. MSG_RELOAD reloads the page unless destroy has
     * cleared webView; MSG_TOUCH hands the MotionEvent in obj to onInterceptTouchEvent.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_RELOAD) {
                if (webView != null) {
                    webView.reload();
                }
            } else if (msg.what == MSG_TOUCH) {
                if (msg.obj != null) {
                    onInterceptTouchEvent((MotionEvent) msg.obj);
                }
            }
        }
    };

    /**
     * Web view that fills the group: it hides the pull header once the page scrolls, writes the
     * session id into loaded URLs, lets a listener take over reload, and keeps its visibility on
     * the group.
     */
    public class InnerWebView extends SuperWebView {

        private LoadUrlListener loadUrlListener;
        private ReloadListener reloadListener;
        /**
         * Separate from the group's scroller; drives only this view's own smoothScrollTo and
         * smoothScrollBy.
         */
        private Scroller scroller;

        public InnerWebView(Context context) {
            super(context);
            initView(context);
        }

        public InnerWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public InnerWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initView(context);
        }

        private void initView(Context context) {
            scroller = new Scroller(context);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Stops the header's scroll animation once the page itself scrolls
            if (WebGroup.this.scroller != null && !WebGroup.this.scroller.isFinished() && t > scrollSlop) {
                WebGroup.this.scroller.forceFinished(true);
            }
            // Once the page has scrolled past 6 px, a group left pulled down snaps back to 0 so
            // the header does not stay visible.
            if (WebGroup.this.getScrollY() != 0 && t > 6) {
                WebGroup.this.scrollTo(0, 0);
            }
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            if (scroller.computeScrollOffset()) {
                if (scroller.isFinished()) {
                    scrollTo(scroller.getFinalX(), scroller.getFinalY());
                } else {
                    scrollTo(scroller.getCurrX(), scroller.getCurrY());
                }
                invalidate();
            }
        }

        @Override
        public void loadUrl(String url) {
            // javascript: URLs pass through unchanged. For other URLs, with no listener or a
            // listener returning true, the session id is written in when a session exists, the URL
            // lacks it, and the URL is neither about:blank nor an asset file; the URL is then
            // unquoted. A listener returning false leaves the URL as given.
            if (!isJavascriptUrl(url)) {
                if (loadUrlListener == null || loadUrlListener.shouldInterceptLoadUrl(this, url)) {

                    String session = SessionManager.getSessionId();

                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(session) && !url.contains(session)
                            && !url.equals("about:blank") && !url.startsWith("file:///android_asset/")) {
                        url = UrlUtils.replaceSessionId(url);
                    }

                    url = UrlUtils.unquote(url);
                }
            }

            super.loadUrl(url);
        }

        private boolean isJavascriptUrl(String url) {
            if (!TextUtils.isEmpty(url)) {
                // Lower-casing first means JavaScript: or JAVASCRIPT: also count.
                String lowerUrl = url.toLowerCase(Locale.getDefault());
                if (lowerUrl.startsWith("javascript:")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

            // Unlike loadUrl, the history URL is rewritten with no checks.
            historyUrl = UrlUtils.replaceSessionId(historyUrl);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Override
        public void reload() {
            // A listener returning true handles the reload itself. On about:blank the view goes
            // back instead. Exceptions are logged at debug level, not thrown.
            try {
                String current = getUrl();
                if (reloadListener != null) {
                    if (reloadListener.onReload(this, current)) {
                        return;
                    }
                }

                if (WebGroup.aboutBlankUrl.equals(current)) {
                    goBack();
                } else {
                    super.reload();
                }
            } catch (Exception e) {
                Logger.debug(e);
            }
        }

        @Override
        public void setVisibility(int visibility) {
            // Visibility lives on the group: setting it here also sets the group's, and
            // getVisibility reports the group's value, not this view's.
            super.setVisibility(visibility);
            WebGroup.this.setVisibility(visibility);
        }

        @Override
        public int getVisibility() {
            return WebGroup.this.getVisibility();
        }

        public void smoothScrollBy(int dx, int dy, int duration) {
            scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
            invalidate();
        }

        public void smoothScrollTo(int x, int y, int duration) {

            int dx = x - getScrollX();
            int dy = y - getScrollY();

            scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
            invalidate();
        }

        @Override
        public void scrollBy(int x, int y) {
            super.scrollBy(x, y);
        }

        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(x, y);
        }

        /**
         * Marks the group as refreshing, which blocks new pull refreshes until resetDestroyed or
         * initHooks runs.
         */
        public void init() {
            refreshing = true;
        }

        /**
         * Ends a refresh: any pull offset is dropped at once and refreshing is cleared; initHooks
         * below does the same.
         */
        public void resetDestroyed() {
            if ((WebGroup.this.getScrollY() < 0)) {
                WebGroup.this.scrollTo(0, 0);
            }
            refreshing = false;
        }

        public void initHooks() {
            if ((WebGroup.this.getScrollY() < 0)) {
                WebGroup.this.scrollTo(0, 0);
            }
            refreshing = false;
        }

        public void setOnReloadListener(ReloadListener listener) {
            reloadListener = listener;
        }

        public void setOnLoadUrlListener(LoadUrlListener listener) {
            loadUrlListener = listener;
        }

        public final WebGroup getWebGroup() {
            return WebGroup.this;
        }
    }

    /**
     * The width spec comes from a zero-size parent with the child's width parameter; the height is
     * exact when the layout height is positive, and unbounded otherwise, since MATCH_PARENT and
     * WRAP_CONTENT are negative constants.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Sets the shared headerHeight to the measured header height and adds headerView at index 0
     * with a matching negative top margin.
     */
    private void updateHeaderHeight() {
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        headerLp.gravity = Gravity.TOP;
        headerLp.topMargin = -headerHeight;
        addView(headerView, 0, headerLp);
    }

    private void showArrow() {
        if (headerImageView != null && headerImageView.getVisibility() != View.VISIBLE) {
            headerImageView.setVisibility(View.VISIBLE);
        }
        if (headerProgressBar != null && headerProgressBar.getVisibility() != View.GONE) {
            headerProgressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (headerImageView != null && headerImageView.getVisibility() != View.GONE) {
            headerImageView.setVisibility(View.GONE);
        }
        if (headerProgressBar != null && headerProgressBar.getVisibility() != View.VISIBLE) {
            headerProgressBar.setVisibility(View.VISIBLE);
            // The progress bar's background must be an AnimationDrawable or this cast throws; the
            // animation starts only when the bar turns visible.
            AnimationDrawable draw = (AnimationDrawable) headerProgressBar.getBackground();
            draw.start();
        }
    }

    /**
     * Loads the animation lazily, once per group, with double-checked locking on the volatile
     * field; the lock is InnerWebView.class, shared by every instance.
     */
    private Animation getAnimationDown() {
        if (animationDown == null) {
            synchronized (InnerWebView.class) {
                if (animationDown == null) {
                    animationDown = AnimationUtils.loadAnimation(getContext(), R.anim.tag_down);
                    animationDown.setFillAfter(true);
                }
            }
        }

        return animationDown;
    }

    private Animation getAnimationRefresh() {
        if (animationRefresh == null) {
            synchronized (InnerWebView.class) {
                if (animationRefresh == null) {
                    animationRefresh = AnimationUtils.loadAnimation(getContext(), R.anim.tag_refresh);
                    animationRefresh.setFillAfter(true);
                }
            }
        }

        return animationRefresh;
    }

    public InnerWebView getWebView() {
        return webView;
    }

    public interface ReloadListener {
        boolean onReload(InnerWebView webView, String url);
    }

    public interface LoadUrlListener {
        boolean shouldInterceptLoadUrl(InnerWebView webView, String url);
    }

    public void setRefreshEnable(boolean enable) {
        this.refreshEnabled = enable;
    }

    /**
     * True once a pull has passed headerHeight, until it falls back inside the header or
     * setHeaderViewRefresh changes it.
     */
    public boolean isHeaderUp() {
        return !headerDown;
    }

    public void setHeaderViewRefresh(boolean down) {
        headerDown = down;
    }

    public boolean isPulling() {
        return pulling;
    }

    /**
     * Removes the web view before destroying it and clears its scroller and reload listener;
     * afterwards webView, scroller and the animations are null, so getWebView returns null and the
     * null checks in handler and computeScroll apply.
     */
    public void destroy() {
        if (webView != null) {
            removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView.scroller = null;
            webView.reloadListener = null;
            webView = null;
        }

        if (headerTextView != null) {
            if (headerTextView.getBackground() != null) {
                headerTextView.getBackground().setCallback(null);
            }
        }

        if (headerView != null) {
            removeView(headerView);
            headerView = null;
        }

        animationDown = null;
        animationRefresh = null;
        scroller = null;
        removeAllViews();
    }
}
