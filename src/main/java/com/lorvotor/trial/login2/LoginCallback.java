/*
 * Receives the outcome that LoginTask.notifyResult dispatches after a login attempt.
 */
package com.lorvotor.trial.login2;

/**
 * 
 * 描述: 登录回调功能
 * 
 */
public abstract class LoginCallback {
	public abstract void onSuccess();
	public abstract void onComplete(boolean showRegister);
}
