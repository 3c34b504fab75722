/*
 * Holds one user's account data as SessionDatabase stores it and SessionManager serves it. Most
 * fields are plain values. The credential arrives encrypted and is decrypted with LxEncrypt on the
 * first getCredential, after which the plain text replaces the encrypted value in the same field.
 */
package com.lorvotor.trial.login2;

import android.text.TextUtils;

import com.lexun99.move.jni.LxEncrypt;
import com.solmevo.trial.util.Logger;

/**
 * 
 * 描述：登陆session信息
 * 
 */
public class UserSession {
	/**
	 * 非法
	 */
	public static final int STATE_INVALID = -1;
	/**
	 * 游客
	 */
	public static final int STATE_GUEST = 0;
	/**
	 * 正常
	 */
	public static final int STATE_NORMAL = 1;
	/**
	 * 锁定
	 */
	public static final int STATE_LOCKED = 2;
	/**
	 * 禁用
	 */
	public static final int STATE_BANNED = 3;
	/**
	 * 待激活
	 */
	public static final int STATE_PENDING = 4;
	/**
	 * 不存在
	 */
	public static final int STATE_CLOSED = 5;

	/**
	 * Default user type.
	 */
	public static final int TYPE_DEFAULT = 0;
	/**
	 * Alt user type.
	 */
	public static final int TYPE_ALT = 1;
	/**
	 * Unlike the name fields, userId has no empty default and starts null.
	 */
	private String userId;
	private String userName = "";
	private String nickName = "";
	private String avatarUrl = "";
	private String mobile = "";
	private String email = "";
	private String remark = "";
	private int userType = 0;
	private String token;
	private String sessionId;
	/**
	 * SessionManager.isLoggedIn reports this flag.
	 */
	private boolean status;
	/**
	 * LoginTask treats 2 as guest, sets 0 for stored logins and sets -1 for forced remote ones.
	 */
	private int loginType;
	/**
	 * Holds the encrypted credential until the first successful getCredential, then the decrypted
	 * one.
	 */
	private String encryptedCredential;
	/**
	 * Set to true once a decryption has run, and nothing resets it.
	 */
	private boolean decrypted = false;
	private String wechatId;
	private String trueName;
	private String masterInvitCode;
	private String invitationCode;
	private int promotionRole;
	private String alipayAccount;
	/**
	 * SessionManager.isCertified treats 1 as certified.
	 */
	private int certificationStatus;
	private String oldSn;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * If decrypt throws, the flag stays false and the still-encrypted value is returned, so the
	 * next call retries. If decrypt yields null or empty text, the setter ignores it but the flag
	 * is still set, so the encrypted value is returned from then on.
	 */
	public String getCredential() {
		try {
			if (!decrypted) {
				setEncryptedCredential(LxEncrypt.getInstance().decrypt(encryptedCredential));
				decrypted = true;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return encryptedCredential;
	}

	/**
	 * Null or empty input is ignored, so this setter can't clear the field. After getCredential
	 * has run, a newly set value is returned as is, without decryption.
	 */
	public void setEncryptedCredential(String credential) {
		if (!TextUtils.isEmpty(credential)) {
			this.encryptedCredential = credential;
		}
	}

	public String getWechatId() {
		return wechatId;
	}

	public void setWechatId(String wechatId) {
		this.wechatId = wechatId;
	}

	public String getAlipayAccount() {
		return alipayAccount;
	}

	public void setAlipayAccount(String alipayAccount) {
		this.alipayAccount = alipayAccount;
	}

	public String getTrueName() {
		return trueName;
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	public String getMasterInvitCode() {
		return masterInvitCode;
	}

	public void setMasterInvitCode(String masterInvitCode) {
		this.masterInvitCode = masterInvitCode;
	}


	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	public int getPromotionRole() {
		return promotionRole;
	}

	public void setPromotionRole(int promotionRole) {
		this.promotionRole = promotionRole;
	}

	public int getCertificationStatus() {
		return certificationStatus;
	}

	public void setCertificationStatus(int certificationStatus) {
		this.certificationStatus = certificationStatus;
	}

	public String getOldSn() {
		return oldSn;
	}

	public void setOldSn(String oldSn) {
		this.oldSn = oldSn;
	}
}
