/*
 * Sets up push notifications through the Umeng PushAgent and keeps the device token available to
 * callers. initPush must run first. It stores the agent in a static field, sends notification
 * clicks to PushDispatchActivity, and registers the device. On success it saves the token to
 * private shared preferences and marks the helper as registered. getPushBindInfo prefers the live
 * agent's registration id once registration has succeeded, falls back to the saved value
 * otherwise, and returns an empty string when neither exists.
 */
package com.lorvotor.trial.umeng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.PushDispatchActivity;
import com.solmevo.trial.util.Logger;

import java.util.Map;

public class PushHelper {
	
	private static PushAgent pushAgent;
	/**
	 * Becomes true only in the success callback, and only when a non-empty token arrived.
	 */
	private static boolean registered;
	private static final String PREFS_NAME = "PUSH_BIND_INFO";
	private static final String PREFS_KEY = "PUSH_BIND_INFO_KEY";
	private static final String ACTION_EXTRA_KEY = "uact";
	
	public static void initPush(Context context) {
		pushAgent = PushAgent.getInstance(context);
		pushAgent.setNotificationPlaySound(0);
		// Both click paths below behave the same way. A non-empty value under the action key in
		// the message extras is passed to PushDispatchActivity as the code_visit_url extra; any
		// other message does nothing.
		pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
			
			@Override
			public void openActivity(Context context, UMessage msg) {
				if (context == null || msg == null) {
					return;
				}
				Map<String, String> extraMap = msg.extra;
				if (extraMap != null && extraMap.containsKey(ACTION_EXTRA_KEY)) {
					String action = extraMap.get(ACTION_EXTRA_KEY);
					if (!TextUtils.isEmpty(action)) {
						Intent intent = new Intent(context, PushDispatchActivity.class);
						intent.putExtra("code_visit_url", action);
						// The handler's context need not be an activity, and starting an activity
						// from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
			
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				if (context == null || msg == null) {
					return;
				}
				Map<String, String> extraMap = msg.extra;
				if (extraMap != null && extraMap.containsKey(ACTION_EXTRA_KEY)) {
					String action = extraMap.get(ACTION_EXTRA_KEY);
					if (!TextUtils.isEmpty(action)) {
						Intent intent = new Intent(context, PushDispatchActivity.class);
						intent.putExtra("code_visit_url", action);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		});
		pushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(String s) {
				Logger.error("PushBindInfo=" + s);
				if (!TextUtils.isEmpty(s)) {
					Context context = ApplicationInit.context;
					SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					// commit writes synchronously, so the token is stored before registered turns
					// true. The stored copy lets getPushBindInfo answer in a later run even before
					// that run's registration completes.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(PREFS_KEY, s);
					editor.commit();
					registered = true;
				}
			}

			@Override
			public void onFailure(String s, String s1) {
				Logger.error("onFailure s=:" + s + "==" + "s1:" + s1);
			}
		});
		pushAgent.onAppStart();
	}

	public static String getPushBindInfo() {
		String result = "";
		// The live id is read only after registration succeeded in this process. Otherwise, or if
		// the id is empty, the stored token is used. Example: on a fresh start with registration
		// still pending, the previous run's saved token is returned.
		if (pushAgent != null && registered) {
			result = pushAgent.getRegistrationId();
		}	
		if (TextUtils.isEmpty(result)) {
			Context context = ApplicationInit.context;
			SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			result = sp.getString(PREFS_KEY, "");
		}
		Logger.error("getPushBindInfo=" + result);
		return result;
	}
	
}
