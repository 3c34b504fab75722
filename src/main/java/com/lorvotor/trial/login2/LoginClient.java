/*
 * Builds login requests against ApiUrls.API_2001_URL, one from account fields of a UserSession and
 * one from third-party user info, sends each through a new DataPullover bound to the main looper,
 * and copies a successful LoginData reply into the caller's UserSession. Both login methods return
 * RESULT_SUCCESS, RESULT_PENDING or -1 and leave a text in the shared resultMessage field. Callers
 * read that text through getResultMessage after the call, on the same instance. The device id read
 * once in the constructor goes into both requests as imei.
 */
package com.lorvotor.trial.login2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.solmevo.trial.util.DeviceInfo;
import com.solmevo.trial.util.EncryptionHelper;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.login.LoginUserInfo;
import com.lorvotor.trial.login.ThirdLoginManager;
import com.lorvotor.trial.netprotocol.LoginData;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.umeng.PushHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

/** 登录请求 */
public class LoginClient {

    /**
     * Login methods return 0 when the server answered code 10000 but NewStatus was not 1. They
     * return the literal -1 for no reply, any other code, or a failed body build.
     */
    public static final int RESULT_PENDING = 0;
    public static final int RESULT_SUCCESS = 1;

    private String imei = "";
    private String deviceInfo = "";
    /**
     * Holds the SessionID after a success and the server description after a pending or error
     * answer. It keeps its previous value (null at first) when no LoginData came back.
     */
    private String resultMessage = null;
    
    /**
     * The context argument is not read; DeviceInfo supplies both values.
     */
    public LoginClient(Context context) {
        imei = DeviceInfo.getDeviceIdSafe();
        deviceInfo = DeviceInfo.getSubscriberId();
    }
    
    /**  加密密码 */
    private String encryptPassword(String password) {
        
        // Starts as the input, so empty, null or over-long passwords, and any failed encryption,
        // are returned unchanged.
        String result = password;
        
        try {
            
            // Only non-empty passwords of at most 127 characters are encrypted; a 128-character
            // password is sent as given.
            if (!TextUtils.isEmpty(password) && password.length() < 128) {
                result = EncryptionHelper.getInstance().encrypt("n7=7=7d", password);
            }
            
        } catch (Exception e) {
            Logger.error(e);
        }
        
        return result;
    }
    
    /** 保存登录信息 */
    private void applyLoginData(UserSession session, LoginData loginData) {
        
        // A missing session or reply leaves the session untouched.
        if (session == null || loginData == null) {
            return;
        }
        
        session.setSessionId(loginData.SessionID);
        
        session.setToken(loginData.Token);
        
        session.setStatus(loginData.isLogined());
        
        session.setUserId(loginData.UID);
        
        // Only an exactly empty UserName falls back to NickName; a null UserName does not match ""
        // and is stored as null. Example: UserName "" with NickName "nick1" stores "nick1" as the
        // user name.
        if("".equalsIgnoreCase(loginData.UserName)){
            session.setUserName(loginData.NickName);
        }else{
            session.setUserName(loginData.UserName);
        }
        
        
        session.setNickName(loginData.NickName);
        
        session.setAvatarUrl(loginData.UImg);
        
        session.setAlipayAccount(loginData.AlipayAccount);
        
        // Same rule as the user name: an empty TrueName is replaced by NickName.
        if("".equalsIgnoreCase(loginData.TrueName)){
            session.setTrueName(loginData.NickName);
        }else{
            session.setTrueName(loginData.TrueName);
        }
        
       
        session.setMasterInvitCode(loginData.masterInvitCode);
        
        session.setInvitationCode(loginData.InvitationCode);

        session.setPromotionRole(loginData.PromotionRole);

        session.setCertificationStatus(loginData.certificationStatus);

        session.setOldSn(loginData.oldSn);

    }
    
    /**
     * 登录 （账号和密码）
     */
    public int loginWithPassword(UserSession session,boolean isvalid) throws IOException {
        
        int result = RESULT_PENDING;
        
        // The session's remark is taken as the password here; it is encrypted first and
        // URL-encoded below.
        String pwd = encryptPassword(session.getRemark());
        
        // Every parameter starts with &, so the base URL is taken to carry the opening of the
        // query already.
        StringBuffer StringBuffer = new StringBuffer(ApiUrls.API_2001_URL);
        StringBuffer.append("&username=");
        if (!TextUtils.isEmpty(session.getUserId())) {
            // The user id is lowercased with the default locale and appended without URL encoding.
            StringBuffer.append(session.getUserId().toLowerCase(Locale.getDefault()));
        }
        StringBuffer.append("&password=");
        if (!TextUtils.isEmpty(pwd)) {
            StringBuffer.append(URLEncoder.encode(pwd, "utf-8"));
        }
        

        // token is sent only when present, while username, password, smscode and uidcode are
        // always sent, possibly with an empty value.
        if (!TextUtils.isEmpty(session.getToken())) {
            StringBuffer.append("&token=");
            StringBuffer.append(URLEncoder.encode(session.getToken(), "utf-8"));
        }
        StringBuffer.append("&smscode=");
        // The mobile number goes out as smscode and the email as uidcode.
        if (!TextUtils.isEmpty(session.getMobile())) {
            StringBuffer.append(URLEncoder.encode(session.getMobile(), "utf-8"));
        }
        StringBuffer.append("&uidcode=");
        if (!TextUtils.isEmpty(session.getEmail())) {
            StringBuffer.append(URLEncoder.encode(session.getEmail(), "utf-8"));
        }
        StringBuffer.append("&logintype=");
        StringBuffer.append(session.getLoginType());
        
        StringBuffer.append("&chlid=");
        StringBuffer.append(ApplicationInit.channel);
        StringBuffer.append("&ver=");
        StringBuffer.append(ApplicationInit.sdkVersion + "_" + ApplicationInit.versionName);
        
        StringBuffer.append("&imei=");
        StringBuffer.append(imei);
        StringBuffer.append("&resolution=");
        StringBuffer.append(ApplicationInit.screenSize);
        
        // mt is the fixed value 4 in both login requests.
        StringBuffer.append("&mt=");
        StringBuffer.append("4");
        
        StringBuffer.append("&ump=" + PushHelper.getPushBindInfo());
      
        // When getWechatId returns a value, it is sent lowercased as thirduid together with
        // getUserType as isreg.
        if (!TextUtils.isEmpty(session.getWechatId())) {
            StringBuffer.append("&thirduid=");
            StringBuffer.append(session.getWechatId().toLowerCase(Locale.getDefault()));
            StringBuffer.append("&isreg=");
            StringBuffer.append(session.getUserType());
        }
        

        // A fresh requester per call, bound to the main looper; fetch hands the parsed LoginData
        // back to this method directly.
        DataPullover requester = new DataPullover(Looper.getMainLooper());

        LoginData loginData = requester.fetch(DataPullover.Protocol.ACT,StringBuffer.toString(), LoginData.class);
        
        // No reply returns -1 before resultMessage is touched, so the message still holds what an
        // earlier call left.
        if (loginData == null) {
            return -1;
        }
        // Set first so a success leaves the SessionID here; the branches below overwrite it
        // otherwise.
        this.resultMessage =  loginData.SessionID;
        // Example: code 10000 with NewStatus 1 fills the session and returns 1. Code 10000 with
        // NewStatus 0 returns 0 with NewDescription. Code 20001 returns -1 with
        // BaseStatusDescription.
        if (loginData.BaseStatusCode == 10000) {
            if (loginData.NewStatus == 1) {
                applyLoginData(session, loginData);
                // Marks the current login as not third-party; loginWithThirdParty sets the same
                // flag to true.
                ThirdLoginManager.setThirdLogin(false);
                result = RESULT_SUCCESS;
            } else {
                this.resultMessage = loginData.NewDescription;
                result = RESULT_PENDING;
            }
        } else {
            this.resultMessage = loginData.BaseStatusDescription;
            result = -1;
        }
        
        return result;
    }
    
    /**
     * 登录 （第三方）
     */
    public int loginWithThirdParty(UserSession session, LoginUserInfo accessToken) throws IOException {
        
        int result = RESULT_PENDING;
        
        // Without third-party user info nothing is sent.
        if (accessToken == null) {
            return -1;
        }
        
        // The query-string values here are URL-encoded; the multipart body below sends
        // URL-encoded copies of the same fields.
        StringBuffer StringBuffer = new StringBuffer(ApiUrls.API_2001_URL);
        StringBuffer.append("&username=");
        // encodeParam passes null through, and StringBuffer.append writes a null String as the
        // text null.
        StringBuffer.append(encodeParam(accessToken.userName));
        StringBuffer.append("&thirdnickname=");
        StringBuffer.append(encodeParam(accessToken.nickName));
        StringBuffer.append("&thirdusername=");
        StringBuffer.append(encodeParam(accessToken.userName));
        StringBuffer.append("&thirdusex=");
        StringBuffer.append(encodeParam(accessToken.sex));
        StringBuffer.append("&thirduid=");
        StringBuffer.append(encodeParam(accessToken.thirdID));
        
        StringBuffer.append("&unionid=");
        StringBuffer.append(accessToken.unionID); 
        
        StringBuffer.append("&thirduimg=");
        StringBuffer.append(encodeParam(accessToken.headImgurl));
        
        StringBuffer.append("&token=");
        // URLEncoder.encode throws NullPointerException on null, so ourToken must be set; that
        // exception is not caught in this method.
        StringBuffer.append(URLEncoder.encode(accessToken.ourToken,"utf-8"));
       
        StringBuffer.append("&logintype=");
        StringBuffer.append(accessToken.loginType);
        
        StringBuffer.append("&chlid=");
        StringBuffer.append(ApplicationInit.channel);
        StringBuffer.append("&ver=");
        StringBuffer.append(ApplicationInit.sdkVersion + "_" + ApplicationInit.versionName);
        
        StringBuffer.append("&imei=");
        StringBuffer.append(imei);
        StringBuffer.append("&resolution=");
        StringBuffer.append(ApplicationInit.screenSize);
        
        StringBuffer.append("&mt=");
        StringBuffer.append("4");
        
        StringBuffer.append("&ump=" + PushHelper.getPushBindInfo());

        byte[] content;

        try {

            // The body repeats the third-party fields and adds thirdtoken, which appears only
            // here. A null userName, nickName or headImgurl makes URLEncoder throw, which is
            // caught and returns -1.
            MultipartBody.FormPart[] parts = {            		
            		new MultipartBody.FormPart("thirduid",accessToken.thirdID),
            		new MultipartBody.FormPart("thirdusername",URLEncoder.encode(accessToken.userName,"utf-8")),
            		new MultipartBody.FormPart("thirdnickname",URLEncoder.encode(accessToken.nickName,"utf-8")),
                    new MultipartBody.FormPart("thirdtoken",accessToken.accessToken),
                    new MultipartBody.FormPart("thirdusex",accessToken.sex),
                    new MultipartBody.FormPart("thirduimg",URLEncoder.encode(accessToken.headImgurl,"utf-8"))
                    };
            content = MultipartBody.buildBody(parts);

        } catch (Exception e) {
            Logger.error(e);
            return -1;
        }

        DataPullover requester = new DataPullover(Looper.getMainLooper());

        // Sends the query URL with the multipart bytes as the request body; the three null
        // arguments are passed as they stand.
        LoginData loginData = requester.postAndDeliver(DataPullover.Protocol.ACT, StringBuffer.toString(), LoginData.class, null, null, null, content);

        if (loginData == null) {
            return -1;
        }
        this.resultMessage =  loginData.SessionID;
        // Same outcome rules as loginWithPassword: 1 on code 10000 with NewStatus 1, 0 with
        // NewDescription for other NewStatus values, -1 with BaseStatusDescription for any other
        // code.
        if (loginData.BaseStatusCode == 10000) {
            if (loginData.NewStatus == 1) {
                applyLoginData(session, loginData);
                // Records that the current login came from a third party.
                ThirdLoginManager.setThirdLogin(true);
                result = RESULT_SUCCESS;
            } else {
                this.resultMessage = loginData.NewDescription;
                result = RESULT_PENDING;
            }
        } else {
            this.resultMessage = loginData.BaseStatusDescription;
            result = -1;
        }
        
        return result;
    }

    /**
     * Read after a login call; resultMessage describes what each outcome leaves here.
     */
    public String getResultMessage() {
        return resultMessage;
    }

    /** Encodes a query value; null stays null. */
    private static String encodeParam(String value) throws IOException {
        return value == null ? null : URLEncoder.encode(value, "utf-8");
    }
    
    
    
    
}
