/*
 * Runs a login off the main thread and reports it to a LoginCallback. doInBackground calls the
 * static login, and onPostExecute passes the result to notifyResult on the main thread. login
 * builds or reuses a UserSession and signs in through LoginClient, by password or with third-party
 * user data. On success it saves the session locally and installs it in SessionManager. Because
 * login is static and synchronized, login calls from all tasks run one at a time.
 */
package com.lorvotor.trial.login2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.login.LoginUserInfo;
import com.lorvotor.trial.login.ThirdLoginManager;

/**
 * 
 * 描述：异步任务(如果需要登录录则异步执行登录, 如果登陆成功则反馈登录信息并且会进行相应的处理)
 * 
 */
public class LoginTask extends AsyncTask<String, Integer, LoginResult> {
	private Context context;
	private UserSession session;
	private LoginCallback callback = null;
	private boolean guestMode = false, forceRemote = false;


	public LoginTask(Context context, LoginCallback callback, UserSession session) {
		this.context = context;
		this.callback = callback;
		this.forceRemote = false;
		// A session with login type 2 is dropped and guest mode is set, so login builds a fresh
		// session with third-party user info instead.
		if (session != null && session.getLoginType() == 2) {
			this.session = null;
			this.guestMode = true;
		} else {
			this.session = session;
			this.guestMode = false;
		}

	}

	/**
	 * This constructor leaves session null, so login always builds or loads one.
	 */
	public LoginTask(Context context, LoginCallback callback, boolean guestMode, boolean forceRemote) {
		this.context = context;
		this.callback = callback;
		this.guestMode = guestMode;
		this.forceRemote = forceRemote;
	}

	protected LoginResult runLogin(String... params) {
		return login(context, guestMode, forceRemote, session);
	}

	public synchronized static LoginResult login(Context context, boolean guestMode, boolean forceRemote, UserSession session) {
		LoginUserInfo tpUser = null;
		if (session == null) {
			if (guestMode) {
				session = new UserSession();
				tpUser = ThirdLoginManager.getUserInfo();
			} else {
				// Without a caller's session, the stored one is reused, or an empty one if none is
				// stored. Either way its login type is forced to 0.
				session = LoginInfoUtil.loadLoginInfo(context);
				if (session == null) {
					session = new UserSession();
				}
				session.setLoginType(0);
			}
		}
		LoginResult result = new LoginResult();
		result.setCode(LoginResult.RESULT_REJECTED);

		if (session != null) {
			LoginClient client = new LoginClient(context);
			Message msg = new Message();
			Bundle b = new Bundle();
			msg.setData(b);
			int loginResult = 0;
			try {
				if (forceRemote) {
					// A forced remote login overrides guest mode: it sets login type -1 and uses
					// password login.
					session.setLoginType(-1);
					loginResult = client.loginWithPassword(session, false);
				} else {
					// A guest without third-party user info falls back to password login on an
					// empty session.
					if (guestMode && tpUser != null) {
						loginResult = client.loginWithThirdParty(session, tpUser);
					} else {
						loginResult = client.loginWithPassword(session, false);
					}

				}
				// Client code 1 with a message is success. Code 0 with a message is
				// RESULT_MESSAGE, and the message is toasted if non-empty. Anything else, such as
				// code 1 with a null message, is RESULT_ERROR, as is any exception.
				if (loginResult == 1 && client.getResultMessage() != null) {
					LoginInfoUtil.saveLoginInfo(session, context);
					SessionManager.storeSession(client.getResultMessage(), session);
					result.setCode(LoginResult.RESULT_SUCCESS);
				} else if (loginResult == 0 && client.getResultMessage() != null) {
					if(!TextUtils.isEmpty(client.getResultMessage())) {
						ToastUtils.showTextWithGravity(client.getResultMessage(), Gravity.CENTER, Toast.LENGTH_LONG);
					}
					result.setCode(LoginResult.RESULT_MESSAGE);
				} else {
					result.setCode(LoginResult.RESULT_ERROR);
				}
			} catch (Exception e) {
				Logger.error(e.toString());
				result.setCode(LoginResult.RESULT_ERROR);
			}
		}
		return result;
	}

	public synchronized static void notifyResult(Context context, LoginResult result, LoginCallback callback) {
		// RESULT_MESSAGE gives onComplete(true), while rejected and error results give
		// onComplete(false). A null callback drops the result.
		if (result.getCode() == LoginResult.RESULT_MESSAGE) {
			if (callback != null)
				callback.onComplete(true);
		} else if (result.getCode() == LoginResult.RESULT_REJECTED) {
			if (callback != null)
				callback.onComplete(false);
		} else if (result.getCode() == LoginResult.RESULT_SUCCESS) {
			if (callback != null)
				callback.onSuccess();
		} else {
			if (callback != null)
				callback.onComplete(false);
		}
	}

	@Override
	protected LoginResult doInBackground(String... params) {
		return runLogin(params);
	}

	@Override
	protected void onPostExecute(LoginResult result) {
		deliverResult(result);
	}

	protected void deliverResult(LoginResult result) {
		notifyResult(context, result, callback);
	}
}
