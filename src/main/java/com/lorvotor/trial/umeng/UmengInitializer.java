/*
 * Starts the Umeng SDK for the app in a fixed order. Core configuration with the app key, channel
 * and push secret comes first, followed by analytics, push registration, the share API and the
 * social platform keys.
 */
package com.lorvotor.trial.umeng;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.UMShareAPI;
import com.lorvotor.trial.ApplicationInit;

public class UmengInitializer {

	public static void init(Context context) {
		UMConfigure.init(context, UmengKeys.appKey, ApplicationInit.channel, UMConfigure.DEVICE_TYPE_PHONE, UmengKeys.pushSecret);
		UMConfigure.setLogEnabled(true); // 开启SDK日志
		UMConfigure.setEncryptEnabled(true); // 开启加密
		UmengAnalytics.initialize(context);
		PushHelper.initPush(context);
		UMShareAPI.get(context);
		SocialAuthHelper.configurePlatforms();
	}
	
}
