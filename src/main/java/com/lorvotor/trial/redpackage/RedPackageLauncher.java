/*
 * Decides when to launch the share-invitation and red-package dialogs, limiting each to once per
 * interval. The limit uses a last-shown timestamp kept in PreferenceUtils. Each show method checks
 * its condition, starts the activity, and only then records the current time, so the interval is
 * counted from the most recent launch.
 */
package com.lorvotor.trial.redpackage;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvotor.trial.login2.SessionManager;
import com.solmevo.trial.util.PreferenceUtils;

public class RedPackageLauncher {
    /**
     * 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, which is ten days.
     */
    private static long showIntervalMillis = 10 * 24 * 60 * 60 * 1000L;
    /**
     * The two keys keep separate timestamps, so showing one dialog does not delay the other.
     */
    private static String shareShownKey = "last_show_share_invitation";
    private static String redPackageShownKey = "last_show_redpackage";

    public static void showShareInvitation(Activity activity) {
        if (activity == null || !shouldShowShareInvitation()) {
            return;
        }
        Intent intent = new Intent(activity, ShareInvitationActivity.class);
        activity.startActivity(intent);
        PreferenceUtils.putLong(shareShownKey, System.currentTimeMillis());
    }

    private static boolean shouldShowShareInvitation() {
        long last = PreferenceUtils.getLong(shareShownKey);
        long now = System.currentTimeMillis();
        // The comparison is strict: a last show exactly 864,000,000 ms ago still returns false,
        // and one 9 days ago (777,600,000 ms) also does.
        if (now - last > showIntervalMillis) {
            return true;
        }
        return false;
    }

    public static void showRedPackage(Activity activity, boolean checkInterval) {
        if (activity == null || !shouldShowRedPackage(checkInterval)) {
            return;
        }
        Intent intent = new Intent(activity, RedPackageActivity.class);
        activity.startActivity(intent);
        PreferenceUtils.putLong(redPackageShownKey, System.currentTimeMillis());
    }

    // Only logged-in users without a bound invitation code see the red package
    private static boolean shouldShowRedPackage(boolean checkInterval) {
        if (SessionManager.isLoggedIn()) {
            String invitationCode = SessionManager.getMasterInvitCode();
            if (TextUtils.isEmpty(invitationCode)) {
                // Passing false skips only the time check; the login and empty-code conditions
                // still apply, and a show is still recorded afterwards.
                if (checkInterval) {
                    long last = PreferenceUtils.getLong(redPackageShownKey);
                    long now = System.currentTimeMillis();
                    if (now - last > showIntervalMillis) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
