// Stand-in for Umeng analytics (MobclickAgent): plain stand-in, nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

/**
 * Umeng's real MobclickAgent tracks sessions, page durations and custom events, but every body
 * here is empty.
 */
public final class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    private MobclickAgent() {
    }

    public static void openActivityDurationTrack(boolean enabled) {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onKillProcess(Context context) {
    }
}
