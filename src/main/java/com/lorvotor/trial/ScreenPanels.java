/*
 * Holds one screen's waiting view and share panel; each is created on first use and kept for the
 * screen's life. Showing is skipped while the activity is finishing, and activity results reach
 * the panel only once it exists.
 */
package com.lorvotor.trial;

import android.app.Activity;
import android.content.Intent;

import com.lorvotor.trial.share.SharePanel;
import com.lorvotor.trial.umeng.ShareHelper.ShareData;
import com.solmevo.trial.util.ShareDialogHelper;

/**
 * The waiting view and the share panel of one screen, each made when first needed; BaseActivity
 * and BaseFragmentActivity hand their loading and share calls to it.
 */
final class ScreenPanels {

    private final Activity activity;
    private ShareDialogHelper waitingHelper;
    private SharePanel sharePanel;

    ScreenPanels(Activity activity) {
        this.activity = activity;
    }

    /** identify 1 shows the waiting view without its label. */
    void showLoading(int identify) {
        // No dialog is shown on a screen that is closing.
        if (activity.isFinishing()) {
            return;
        }
        if (waitingHelper == null) {
            waitingHelper = new ShareDialogHelper(activity);
        }
        // A call while the view is already showing does nothing, so its identify is not applied
        // until the view is hidden and shown again.
        if (!waitingHelper.isShowing()) {
            waitingHelper.show(identify);
        }
    }

    void hideLoading() {
        if (waitingHelper != null) {
            waitingHelper.dismiss();
        }
    }

    /** Opens the share panel; the user picks the platform. */
    void showShare(ShareData data) {
        if (data != null && !activity.isFinishing()) {
            getSharePanel().show(data);
        }
    }

    /** Shares straight to the platform (1 WeChat moments, 2 WeChat, 3 Sina, 4 QQ, 5 QZone). */
    void share(int platform, ShareData data) {
        // Unlike showShare, this path does not check isFinishing; null data is ignored.
        if (data != null) {
            getSharePanel().share(platform, data);
        }
    }

    /** Opens the share panel and hands the picked platform to the listener. */
    void showShareDialog(SharePanel.OnShareListener listener) {
        if (!activity.isFinishing()) {
            // The panel opens with no data and reports the picked platform through the listener.
            getSharePanel().show(null, listener);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the panel was ever made are dropped.
        if (sharePanel != null) {
            sharePanel.onActivityResult(requestCode, resultCode, data);
        }
    }

    private SharePanel getSharePanel() {
        if (sharePanel == null) {
            sharePanel = new SharePanel(activity);
        }
        return sharePanel;
    }
}
