/*
 * Outcome of one login attempt: LoginTask.login sets one of the four RESULT_ codes, and
 * notifyResult maps it to a callback. A fresh instance has code 0, RESULT_REJECTED, and a null
 * message.
 */
package com.lorvotor.trial.login2;

public class LoginResult {
    public final static int RESULT_REJECTED = 0;
    public final static int RESULT_SUCCESS = 1;
    public final static int RESULT_ERROR = 2;
    public final static int RESULT_MESSAGE = 3;

	private int code;
	private String message;

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

}
