/*
 * Wraps the Umeng share API for third-party login on behalf of one activity. It fetches a
 * platform's user info, revokes its authorization, and checks whether the platform's app is
 * installed. The static configurePlatforms registers the Sina Weibo, QQ and WeChat keys from
 * UmengKeys, and UmengInitializer calls it during start-up.
 */
package com.lorvotor.trial.umeng;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.SocializeConstants;

public class SocialAuthHelper {

    private Activity activity;
    private UMShareAPI shareApi = null;

    public SocialAuthHelper(Activity activity) {
        this.activity = activity;
        this.shareApi = UMShareAPI.get(this.activity);
    }

    public static void configurePlatforms() {
        SocializeConstants.APPKEY = UmengKeys.socializeAppKey;
        PlatformConfig.setSinaWeibo(UmengKeys.sinaAppKey, UmengKeys.sinaAppSecret, "https://sns.whalecloud.com/sina2/callback");
        PlatformConfig.setQQZone(UmengKeys.qqAppId, UmengKeys.qqAppKey);
        PlatformConfig.setWeixin(UmengKeys.wechatAppId, UmengKeys.wechatAppSecret);
    }

    public void fetchPlatformInfo(SHARE_MEDIA shareMedia, UMAuthListener listener) {
        // A missing API, activity or platform makes the listener get onError at once, with action
        // code 0 and no throwable. revokeAuth follows the same rule.
        if (shareApi == null || activity == null || shareMedia == null) {
            if (listener != null) {
                listener.onError(shareMedia, 0, null);
            }
            return;
        }
        shareApi.getPlatformInfo(activity, shareMedia, listener);
    }

    public void revokeAuth(SHARE_MEDIA shareMedia, UMAuthListener listener) {
        if (shareApi == null || activity == null || shareMedia == null) {
            if (listener != null) {
                listener.onError(shareMedia, 0, null);
            }
            return;
        }
        shareApi.deleteOauth(activity, shareMedia, listener);
    }

    /**
     * The activity's onActivityResult must forward here so authorizations completed in another app
     * reach the listener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        shareApi.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isAppInstalled(SHARE_MEDIA shareMedia) {
        // Any missing input gives false instead of a call into the SDK.
        if (shareApi == null || activity == null || shareMedia == null) {
            return false;
        }
        return shareApi.isInstall(activity, shareMedia);
    }

}
