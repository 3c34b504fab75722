/*
 * Runs an action only once the user is logged in. A logged-in user gets onLoggedIn at once;
 * otherwise a login screen is opened and the listener is queued. Whoever owns the login screen
 * must call onLoginScreenClosed when it closes, which drains the queue with onLoggedIn or
 * onLoginCancelled, depending on the stored login status. The two request methods differ only in
 * which login activity they open.
 */
package com.lorvotor.trial.login2;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;

import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.R;
import com.lorvotor.trial.download.DownloadManager;
import com.lorvotor.trial.login.LoginActivity;
import com.lorvotor.trial.login.NewLoginActivity;

import java.util.ArrayList;
import java.util.List;

public class LoginGuard {
	private static volatile LoginGuard instance;
	private final List<LoginListener> pendingListeners = new ArrayList<LoginListener>();

	public static LoginGuard getInstance() {
		if (instance == null)
			instance = new LoginGuard();
		return instance;
	}

	public synchronized void requireLogin(Activity activity, final LoginListener listener) {
		this.requireLoginNewScreen(activity, listener, null, true);
	}

	public synchronized void requireLoginNewScreen(Activity activity, final LoginListener listener, String loginedDoHref, boolean netRequired) {
		// A null activity or listener makes the call do nothing.
		if (activity != null && listener != null) {
			// Without network the user only sees a toast, and the listener is neither called nor
			// queued.
			if (netRequired && !DownloadManager.isNetworkAvailable()) {
				ToastUtils.showResource(R.string.tip_net_process, Gravity.CENTER, 0);
				return;
			}
			if (!SessionManager.isLoggedIn()) {
				Intent intent = new Intent(activity, NewLoginActivity.class);
				if (!TextUtils.isEmpty(loginedDoHref)) {
					intent.putExtra("logined_do_href", loginedDoHref);
				}
				activity.startActivity(intent);
				// Stays queued until onLoginScreenClosed. A listener passed twice is queued twice
				// and later notified twice.
				pendingListeners.add(listener);
			} else {
				listener.onLoggedIn();
			}
		}
	}

	public synchronized void requireLegacyLogin(Activity activity, final LoginListener listener, String loginedDoHref, boolean netRequired) {
		if (activity != null && listener != null) {
			if (netRequired && !DownloadManager.isNetworkAvailable()) {
				ToastUtils.showResource(R.string.tip_net_process, Gravity.CENTER, 0);
				return;
			}
			if (!SessionManager.isLoggedIn()) {
				Intent intent = new Intent(activity, LoginActivity.class);
				if (!TextUtils.isEmpty(loginedDoHref)) {
					intent.putExtra("logined_do_href", loginedDoHref);
				}
				activity.startActivity(intent);
				pendingListeners.add(listener);
			} else {
				listener.onLoggedIn();
			}
		}
	}

	/**
	 * 登录界面关闭时调用：登录成功则继续等待中的操作，否则取消
	 */
	public synchronized void onLoginScreenClosed() {
		// Copying and then clearing means listeners that request login again while being notified
		// land in a fresh queue, not in the list this loop walks.
		List<LoginListener> listeners = new ArrayList<LoginListener>(pendingListeners);
		pendingListeners.clear();
		boolean loggedIn = SessionManager.isLoggedIn();
		for (LoginListener listener : listeners) {
			if (loggedIn)
				listener.onLoggedIn();
			else
				listener.onLoginCancelled();
		}
	}

	public interface LoginListener {
		void onLoggedIn();

		void onLoginCancelled();
	}
}
