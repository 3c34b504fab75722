/*
 * Static accessors for two update settings kept in the private "setting" SharedPreferences file:
 * the last check time and the no-hint flag. Each call fetches the preferences through
 * ApplicationInit.context, so that context must be set before any call. ONE_DAY_MILLIS is computed
 * in int arithmetic: 24*60*60*1000 gives 86,400,000, which fits the int range. Two days is
 * therefore 172,800,000 ms.
 */
package com.lorvotor.trial.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvotor.trial.ApplicationInit;

/**
 * 保存版本更新相关的一些配置。
 */
public class UpdatePrefs {

    /** 一天（毫秒） */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    
    /** 两天（毫秒） */
    public static final long TWO_DAYS_MILLIS = ONE_DAY_MILLIS * 2;
    
    /** 默认的上次检查时间 */
    private static final long DEFAULT_CHECK_TIME = 0;
    
    /** 默认是否不再提示 */
    private static final boolean DEFAULT_NO_HINT = false;
    
    
    /** 名称：上次检查更新的时间 */
    private static final String KEY_LAST_CHECK_TIME = "lastCheckTime";
    
    /** 名称：不再提示升级 */
    private static final String KEY_NO_HINT = "checkUpdateNoHint";
    
    
    private UpdatePrefs() {

    }
    
    /**
     * @return 上次检查更新的时间
     */
    public static long getLastCheckTime() {
        SharedPreferences prefs = ApplicationInit.context.getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        // Returns 0 when no check time has been stored.
        return prefs.getLong(KEY_LAST_CHECK_TIME, DEFAULT_CHECK_TIME);
    }
    
    /**
     * @param time 检查时间
     */
    public static void setLastCheckTime(long time) {
        SharedPreferences prefs = ApplicationInit.context.getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(KEY_LAST_CHECK_TIME, time);
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        edit.commit();
    }
    
    /**
     * @return 是否不再提示升级了
     */
    public static boolean isNoHint() {
        SharedPreferences prefs = ApplicationInit.context.getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        // Defaults to false, so the update dialog keeps showing until the user opts out.
        return prefs.getBoolean(KEY_NO_HINT, DEFAULT_NO_HINT);
    }
    
    /**
     * @param noHint 是否不再提示升级了
     */
    public static void setNoHint(boolean noHint) {
        SharedPreferences prefs = ApplicationInit.context.getSharedPreferences(
                "setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_NO_HINT, noHint);
        // Same synchronous write as setLastCheckTime.
        edit.commit();
    }
    
    /**
     * Restores both defaults through two separate commits, so the pair is not written atomically.
     */
    public static void reset() {
    	setLastCheckTime(DEFAULT_CHECK_TIME);
    	setNoHint(DEFAULT_NO_HINT);
    }

}
