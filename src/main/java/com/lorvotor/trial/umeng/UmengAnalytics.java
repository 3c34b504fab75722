/*
 * Guards every analytics call behind a static initialized flag and catches SDK exceptions, logging
 * them at debug level. initialize sets the flag after turning off automatic activity duration
 * tracking and choosing the normal scenario. disable clears the flag so the track methods return
 * early. trackEvent is the only method that re-initializes by itself.
 */
package com.lorvotor.trial.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.solmevo.trial.util.Logger;

public class UmengAnalytics {
	
	private static boolean initialized;

	public static void initialize(Context context) {
		try {
			// Repeated calls do nothing until disable clears the flag.
			if (!initialized) {
				MobclickAgent.openActivityDurationTrack(false);
				MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);	
				initialized = true;
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	public static void disable() {
		initialized = false;
	}
	
	public static void trackResume(Context context) {
		if (!initialized) {
			return;
		}
		try {
			MobclickAgent.onResume(context);			
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	public static void trackPause(Context context) {
		if (!initialized) {
			return;
		}
		try {
			MobclickAgent.onPause(context);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	public static void trackPageStart(String pageName) {
		if (!initialized) {
			return;
		}
		try {
			MobclickAgent.onPageStart(pageName);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	public static void trackPageEnd(String pageName) {
		if (!initialized) {
			return;
		}
		try {
			MobclickAgent.onPageEnd(pageName);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	public static void trackEvent(Context context, int eventId, String lable) {
		if (!initialized) {
			// An event after disable turns analytics back on and records a resume, so later track
			// calls are sent again.
			initialize(context);
			trackResume(context);
		}
		try {
			// The numeric id is sent as its decimal string; for example, 12 becomes "12".
			MobclickAgent.onEvent(context, eventId + "", lable);			
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
	public static void trackProcessKill(Context context) {
		if (!initialized) {
			return;
		}
		try {
			MobclickAgent.onKillProcess(context);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

}
