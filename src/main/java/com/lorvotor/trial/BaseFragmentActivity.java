/*
 * Base for the fragment-hosting screens; it does the same status bar, waiting-view and share work
 * as BaseActivity through its own StatusBarHelper and ScreenPanels. Unlike BaseActivity, it does
 * not join ActivityStack and has no swipe-to-close or animation hooks. The helper is made in
 * onCreate and released in onDestroy, after the waiting view is dismissed.
 */
package com.lorvotor.trial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorvotor.trial.share.SharePanel;
import com.lorvotor.trial.systembar.StatusBarHelper;
import com.lorvotor.trial.umeng.ShareHelper.ShareData;

/**
 * Base of the screens that host fragments: draws under a see-through status bar (title bars are
 * moved down by StatusBarHelper), shows the waiting view and the share panel.
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * All four helper fields refer to the one StatusBarHelper made in onCreate; they are null
     * until then.
     */
    public StatusBarHelper systemBarManager;
    public StatusBarHelper statusBarHelper;
    public StatusBarHelper titleBarHelper;
    public StatusBarHelper toolbarHelper;

    private final ScreenPanels panels = new ScreenPanels(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.initImmersionBar();
        systemBarManager = statusBarHelper;
        titleBarHelper = statusBarHelper;
        toolbarHelper = statusBarHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so the share panel, once made, gets the answers of the screens it
        // opened.
        panels.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the waiting view first, while the window still exists.
        hideLoading();
        if (statusBarHelper != null) {
            statusBarHelper.destroyImmersionBar();
        }
        super.onDestroy();
    }

    /** identify 1 shows the waiting view without its label. */
    public void showLoading(int identify) {
        panels.showLoading(identify);
    }

    public void hideLoading() {
        panels.hideLoading();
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
     * setupToolbar fits a toolbar the same way as a title bar.
     */
    public static class ToolbarHelper {
        public static void setupToolbar(View view) {
            StatusBarHelper.fitTitleBar(view);
        }
    }
}
