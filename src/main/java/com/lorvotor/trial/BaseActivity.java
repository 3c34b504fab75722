/*
 * Common base for the app's ordinary screens. onCreate registers the screen in ActivityStack,
 * turns on the see-through status bar through a StatusBarHelper, and installs a swipe detector
 * that dispatchTouchEvent checks before any child sees a touch; onDestroy undoes the first two.
 * All waiting-view and share calls go to one ScreenPanels, which also receives activity results.
 * Subclasses steer closing through isFinishBlocked, tryFinishIfNeeded and the two animation hooks.
 * The nested static classes are alternate names for StatusBarHelper's two fitting calls.
 */
package com.lorvotor.trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.lorvotor.trial.share.SharePanel;
import com.lorvotor.trial.systembar.StatusBarHelper;
import com.lorvotor.trial.umeng.ShareHelper.ShareData;
import com.solmevo.trial.util.SwipeGestureListener;

/**
 * Base of the app's screens: keeps them in the ActivityStack, draws under a see-through status bar
 * (title bars are moved down by StatusBarHelper), closes on a right swipe, shows the waiting view
 * and the share panel.
 */
public class BaseActivity extends Activity {

    /**
     * Points to the same object as statusBarHelper once onCreate has run; both are null before
     * that.
     */
    public StatusBarHelper systemBarManager;
    public StatusBarHelper statusBarHelper;

    /**
     * Made together with the activity, before onCreate runs; it creates its dialogs only when they
     * are first asked for.
     */
    private final ScreenPanels panels = new ScreenPanels(this);
    private SwipeGestureListener touchFilter;
    private boolean touchFilterEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every created screen stays in the stack from here until onDestroy removes it.
        ActivityStack.getInstance().pushActivity(this);
        statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.initImmersionBar();
        systemBarManager = statusBarHelper;
        // On a right swipe, nothing happens when isFinishBlocked is true. Otherwise
        // tryFinishIfNeeded gets the first chance, and finish runs only when it returns false. The
        // callback reports the swipe as handled in every case.
        touchFilter = new SwipeGestureListener(this, new SwipeGestureListener.SwipeCallback() {
            @Override
            public boolean onSwipe() {
                // A screen that blocks the close finishes itself its own way.
                if (!isFinishBlocked() && !tryFinishIfNeeded()) {
                    finish();
                }
                return true;
            }
        });
        // Runs last in onCreate, after the status bar and swipe detector are set up; it is empty
        // here so subclasses can fill it.
        overrideEnterAnimation();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An event the swipe detector consumes never reaches super, so child views do not see it.
        // When the filter is disabled or not yet made, every event goes through.
        if (touchFilterEnabled && touchFilter != null && touchFilter.handleTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Turns off closing the screen with a right swipe. */
    protected void disableTouchFilter() {
        touchFilterEnabled = false;
    }

    /** True when the screen takes over this close (it finishes itself later). */
    protected boolean isFinishBlocked() {
        return false;
    }

    /** True when the screen has closed itself. */
    public boolean tryFinishIfNeeded() {
        return false;
    }

    protected void overrideEnterAnimation() {
    }

    protected void overrideExitAnimation() {
    }

    @Override
    public void finish() {
        super.finish();
        // The exit hook runs after super.finish(), the point at which a transition set with
        // overridePendingTransition applies to this close.
        overrideExitAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the share panel, once it exists, receive the results of the screens it started.
        panels.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the waiting view while the window still exists, then releases the status bar
        // and leaves the stack before super runs.
        hideLoading();
        if (statusBarHelper != null) {
            statusBarHelper.destroyImmersionBar();
        }
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** identify 1 shows the waiting view without its label. */
    public void showLoading(int identify) {
        panels.showLoading(identify);
    }

    public void hideLoading() {
        panels.hideLoading();
    }

    /**
     * Same as showLoading; showWaiting and hideWaiting are alternate names.
     */
    public void showWaiting(int identify) {
        showLoading(identify);
    }

    public void hideWaiting() {
        hideLoading();
    }

    /** Opens the share panel; the user picks the platform. */
    public void showShare(ShareData data) {
        panels.showShare(data);
    }

    public void share(ShareData data) {
        showShare(data);
    }

    /** Shares straight to the platform (1 WeChat moments, 2 WeChat, 3 Sina, 4 QQ, 5 QZone). */
    public void share(int platform, ShareData data) {
        panels.share(platform, data);
    }

    public void shareData(ShareData data) {
        showShare(data);
    }

    public void shareData(int platform, ShareData data) {
        share(platform, data);
    }

    /** Opens the share panel and hands the picked platform to the listener. */
    public void showShareDialog(SharePanel.OnShareListener listener) {
        panels.showShareDialog(listener);
    }

    /**
     * With showDialog the user picks in the panel. Without it, data.sharePlatform is used
     * directly, and null data does nothing on that path.
     */
    public void startShare(ShareData data, boolean showDialog) {
        if (showDialog) {
            showShare(data);
        } else if (data != null) {
            share(data.sharePlatform, data);
        }
    }

    /** Told when a later load of a page starts and ends (MetaRefreshGroup). */
    public interface OnLoadListener {
        void onLoadStart();

        void onLoadEnd();
    }

    /** Title bars and the content under them, under the see-through status bar. */
    public static class TitleBarHelper {
        /**
         * Every title-bar method of this class makes the same StatusBarHelper.fitTitleBar call;
         * only the names differ.
         */
        public static void setupTitleBar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void applyTitleBar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void init(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void adjustTitleBar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void setup(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void a(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        /**
         * The four content methods all call StatusBarHelper.fitContent.
         */
        public static void applyContentView(View view) {
            StatusBarHelper.fitContent(view);
        }

        public static void applyContent(View view) {
            StatusBarHelper.fitContent(view);
        }

        public static void adjustContentView(View view) {
            StatusBarHelper.fitContent(view);
        }

        public static void adjustContent(View view) {
            StatusBarHelper.fitContent(view);
        }
    }

    /**
     * Further names for the same two calls: fitNavigationBarView and adjustContent use fitContent,
     * and the rest use fitTitleBar.
     */
    public static class StatusBarUtil {
        public static void adjustTitleBar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void setupTitleBar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void fitStatusBarView(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void fitStatusBar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void adjustContent(View view) {
            StatusBarHelper.fitContent(view);
        }

        public static void fitNavigationBarView(View view) {
            StatusBarHelper.fitContent(view);
        }
    }

    /**
     * applyTopInset fits a title bar, and applyContentInset fits the content below it.
     */
    public static class ViewInsetHelper {
        public static void applyTopInset(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void applyContentInset(View view) {
            StatusBarHelper.fitContent(view);
        }
    }

    /**
     * applyTopLine fits a title bar, and applyLayout fits the content.
     */
    public static class TopLineStyler {
        public static void applyTopLine(View view) {
            StatusBarHelper.fitTitleBar(view);
        }

        public static void applyLayout(View view) {
            StatusBarHelper.fitContent(view);
        }
    }
}
