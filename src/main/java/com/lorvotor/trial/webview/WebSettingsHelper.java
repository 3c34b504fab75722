/*
 * Routes four WebSettings calls through an implementation chosen once, in the static initializer,
 * from the device SDK level. At ECLAIR_MR1 or above the calls reach WebSettingsApi7; below it they
 * are dropped. Callers use only the public static methods, which forward to impl unchanged.
 */
package com.lorvotor.trial.webview;

import android.os.Build;
import android.webkit.WebSettings;

public class WebSettingsHelper {

    /**
     * Common contract for both implementations, so the static methods need no SDK checks of their
     * own.
     */
    interface WebSettingsImpl {

        void setAppCacheEnabled(WebSettings settings, boolean flag);

        void setAppCachePath(WebSettings settings, String appCachePath);

        void setDomStorageEnabled(WebSettings settings, boolean flag);

        void setLoadWithOverviewMode(WebSettings settings, boolean flag);
    }

    /**
     * Used below ECLAIR_MR1; every setting is silently ignored.
     */
    static class LegacyWebSettingsImpl implements WebSettingsImpl {

        @Override
        public void setAppCacheEnabled(WebSettings settings, boolean flag) {

        }

        @Override
        public void setAppCachePath(WebSettings settings, String appCachePath) {

        }

        @Override
        public void setDomStorageEnabled(WebSettings settings, boolean flag) {

        }

        @Override
        public void setLoadWithOverviewMode(WebSettings settings, boolean flag) {

        }
    }

    /**
     * Chosen at ECLAIR_MR1 and above; each method forwards its arguments to the matching
     * WebSettingsApi7 call.
     */
    static class ModernWebSettingsImpl implements WebSettingsImpl {

        @Override
        public void setAppCacheEnabled(WebSettings settings, boolean flag) {

            WebSettingsApi7.setAppCacheEnabled(settings, flag);
        }

        @Override
        public void setAppCachePath(WebSettings settings, String appCachePath) {

            WebSettingsApi7.setAppCachePath(settings, appCachePath);
        }

        @Override
        public void setDomStorageEnabled(WebSettings settings, boolean flag) {

            WebSettingsApi7.setDomStorageEnabled(settings, flag);
        }

        @Override
        public void setLoadWithOverviewMode(WebSettings settings, boolean flag) {

            WebSettingsApi7.setLoadWithOverviewMode(settings, flag);
        }
    }

    /**
     * Set exactly once when the class loads and never replaced; every static method below
     * delegates to it.
     */
    private static WebSettingsImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            impl = new ModernWebSettingsImpl();
        } else {
            impl = new LegacyWebSettingsImpl();
        }
    }

    /**
     * Each public method forwards to impl, so on older devices it returns without touching the
     * settings.
     */
    public static void setAppCacheEnabled(WebSettings settings, boolean flag) {

        impl.setAppCacheEnabled(settings, flag);
    }

    public static void setAppCachePath(WebSettings settings, String appCachePath) {

        impl.setAppCachePath(settings, appCachePath);
    }

    public static void setDomStorageEnabled(WebSettings settings, boolean flag) {

        impl.setDomStorageEnabled(settings, flag);
    }

    public static void setLoadWithOverviewMode(WebSettings settings, boolean flag) {

        impl.setLoadWithOverviewMode(settings, flag);
    }
}
