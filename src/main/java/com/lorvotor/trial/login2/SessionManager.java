/*
 * Holds the current user session and session id in static fields, loading the session lazily from
 * LoginInfoUtil on first use. LoginTask installs both with storeSession after a successful login.
 * Getters return "", 0 or false when no session is stored. isLoggedIn needs a stored session whose
 * status is true.
 */
package com.lorvotor.trial.login2;

import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;

/**
 * 
 * 描述：session管理（登陆用户的账号、用户名、昵称、密码信息等）
 * 
 */
public class SessionManager {
	public static final String GUEST_ID = "COM.ND.ANDROID.GUEST"; // 游客

	private static String sessionId;

	private static UserSession session;

	private SessionManager() {

	}

	public static UserSession getSession() {
		ensureSession();
		return session;
	}

	/**
	 * value becomes the session id, which can differ from the session's own sessionId field.
	 */
	public static void storeSession(String value, UserSession session) {
		SessionManager.sessionId = value;
		SessionManager.session = session;
	}

	/**
	 * Leaves the cached session id unchanged.
	 */
	public static void setSession(UserSession session) {
		SessionManager.session = session;
	}


	public static boolean isLoggedIn() {
		boolean logined = false;
		if (ensureSession()) {
			logined = session.isStatus();
		}
		return logined;
	}

	/**
	 * 内存中没有session时从本地存储加载
	 */
	private static boolean ensureSession() {
		// A null load result is not cached, so each call retries the load until a session exists.
		if (session != null) {
			return true;
		}
		session = LoginInfoUtil.loadLoginInfo(ApplicationInit.context);
		return session != null;
	}

	private static void loadSessionId() {
		if (ensureSession()) {
			if (!TextUtils.isEmpty(session.getSessionId())) {
				sessionId = session.getSessionId();
			}
		}
	}


	/**
	 * Falls back to the session's own id only while the cached one is empty; if both are empty,
	 * the result stays empty.
	 */
	public static String getSessionId() {
		if(TextUtils.isEmpty(sessionId)) {
			loadSessionId();
		}
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		SessionManager.sessionId = sessionId;
	}

	public static String getToken() {
		if (ensureSession()) {
			return session.getToken();
		}
		return "";
	}

	public static String getUserId() {
		if (ensureSession()) {
			return session.getUserId();
		}
		return "";
	}

	public static String getAvatarUrl() {
		if (ensureSession()) {
			return session.getAvatarUrl();
		}
		return "";
	}

	public static String getUserName() {
		if (ensureSession()) {
			return session.getUserName();
		}
		return "";
	}

	public static String getNickName() {
		if (ensureSession()) {
			return session.getNickName();
		}
		return "";
	}

	public static String getCredential() {
		if (ensureSession()) {
			return session.getCredential();
		}
		return "";
	}

	public static String getTrueName() {
		if (ensureSession()) {
			return session.getTrueName();
		}
		return "";
	}

	public static String getAlipayAccount() {
		if (ensureSession()) {
			return session.getAlipayAccount();
		}
		return "";
	}

	public static String getMasterInvitCode() {
		if (ensureSession()) {
			return session.getMasterInvitCode();
		}
		return "";
	}

	public static String getInvitationCode() {
		if (ensureSession()) {
			return session.getInvitationCode();
		}
		return "";
	}

	public static int getPromotionRole() {
		if (ensureSession()) {
			return session.getPromotionRole();
		}
		return 0;
	}

	public static boolean isCertified() {
		if (ensureSession()) {
			return session.getCertificationStatus() == 1;
		}
		return false;
	}

	public static String getOldSn() {
		// Returns empty text unless the certification status is 1.
		if (ensureSession() && isCertified()) {
			return session.getOldSn();
		}
		return "";
	}
}
