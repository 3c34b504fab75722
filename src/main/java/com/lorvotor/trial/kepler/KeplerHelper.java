/*
 * Wraps the Kepler SDK. initSdk starts its asynchronous initialization with the app key and secret
 * and sets global options. openJdPage asks the SDK's web view service to open a URL, and logs
 * instead of throwing when that call fails.
 */
package com.lorvotor.trial.kepler;

import android.app.Activity;
import android.app.Application;

import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.kepler.jd.sdk.bean.KeplerGlobalParameter;
import com.solmevo.trial.util.Logger;

public class KeplerHelper {
	private static final String APP_KEY = "YOUR_KEPLER_APP_KEY";
	private static final String APP_SECRET = "YOUR_KEPLER_APP_SECRET";
	/**
	 * The back tag is a fixed prefix joined with APP_KEY, registered through setJDappBackTagID.
	 */
	private static final String BACK_TAG_ID = "kpl_jd" + APP_KEY;
	private static final int OPEN_REQUEST_CODE = 15;

	public static void initSdk(Application application) {
		KeplerApiManager.asyncInitSdk(application, APP_KEY, APP_SECRET, new AsyncInitListener() {
			@Override
			public void onSuccess() {
				Logger.error("Kepler asyncInitSdk onSuccess");
			}

			@Override
			public void onFailure() {
				Logger.error("Kepler asyncInitSdk 授权失败，请检查lib 工程资源引用；包名,签名证书是否和注册一致");
			}
		});
		// These global settings apply immediately, without waiting for the async init result; H5
		// mode is turned off.
		KeplerGlobalParameter.getSingleton().setIsOpenByH5Mode(false);
		KeplerGlobalParameter.getSingleton().setJDappBackTagID(BACK_TAG_ID);
	}

	public static void openJdPage(Activity activity, String uri, OpenAppAction openAppAction) {
		try {
			// A null action is replaced by one that only logs the status code, so the SDK always
			// receives a listener.
			if (openAppAction == null) {
				openAppAction = new OpenAppAction() {
					@Override
					public void onStatus(int i) {
						Logger.error(i);
					}
				};
			}
			KeplerApiManager.getWebViewService().openJDUrlPage(uri, new KeplerAttachParameter(), activity, openAppAction, OPEN_REQUEST_CODE);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
}
