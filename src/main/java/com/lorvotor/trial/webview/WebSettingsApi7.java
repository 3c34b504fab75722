/*
 * Static pass-throughs to the WebSettings app-cache, DOM-storage and overview-mode setters, marked
 * for the ECLAIR API level and reached only through WebSettingsHelper after its SDK check.
 */
package com.lorvotor.trial.webview;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

@TargetApi(Build.VERSION_CODES.ECLAIR)
class WebSettingsApi7 {

    public static void setAppCacheEnabled(WebSettings s, boolean flag) {
        s.setAppCacheEnabled(flag);
    }

    public static void setAppCachePath(WebSettings s, String appCachePath) {
        s.setAppCachePath(appCachePath);
    }

    public static void setDomStorageEnabled(WebSettings s, boolean flag) {
        s.setDomStorageEnabled(flag);
    }

    public static void setLoadWithOverviewMode(WebSettings s, boolean flag) {
        s.setLoadWithOverviewMode(flag);
    }
}
