/*
 * Wraps a SocialAuthHelper to sign in, unbind and sign out with third-party platforms, mapping
 * login types 1, 2 and 3 to SINA, WEIXIN and QQ. Authorizing fetches the platform's user data and
 * turns it into a LoginUserInfo. That info is then either returned to the caller, or stored with a
 * third-party flag in the THIRD_LOGIN_INFO preferences before a LoginTask runs. Logging out
 * revokes the stored platform's authorization when there is one, then runs a LoginTask without
 * third-party data. The helper is created lazily by the first auth call and reused, and the static
 * methods read and write the saved preferences without needing an instance.
 */
package com.lorvotor.trial.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.umeng.SocialAuthHelper;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.PreferenceUtils;

import java.util.Map;

public class ThirdLoginManager {


    /**
     * Same string as the key that isThirdLogin and setThirdLogin use for the flag, although they
     * write the literal directly.
     */
    public static final String LOGIN_TYPE_KEY = "logintype";

    /**
     * Used to create the helper and each LoginTask, and to show or hide loading when it is a
     * BaseActivity. With null, each instance method either does nothing or only reports failure.
     */
    private Activity activity;

    public ThirdLoginManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the flag from the THIRD_LOGIN_INFO preferences; it is false when it has never been
     * written.
     */
    public static boolean isThirdLogin() {//false为本地登录，true为第三方登录
        return ApplicationInit.context.getSharedPreferences("THIRD_LOGIN_INFO", Activity.MODE_PRIVATE).getBoolean("logintype", false);
    }

    public static void setThirdLogin(boolean isThird) {
        // commit writes synchronously, and its success result is ignored.
        ApplicationInit.context.getSharedPreferences("THIRD_LOGIN_INFO", Activity.MODE_PRIVATE).edit().putBoolean("logintype", isThird).commit();
    }

    public static void saveUserInfo(LoginUserInfo userInfo) {
        // Stored under the same preferences name that holds the third-party flag.
        PreferenceUtils.putObject(userInfo, "THIRD_LOGIN_INFO");
    }

    public static void clearUserInfo(){
        PreferenceUtils.clearPrefs("THIRD_LOGIN_INFO");
    }
    /**
     * Returns the saved object only if it is a LoginUserInfo; otherwise, including when nothing
     * was saved, it returns null.
     */
    public static LoginUserInfo getUserInfo() {
        Object obj = PreferenceUtils.getObject("THIRD_LOGIN_INFO");
        if (obj != null && obj instanceof LoginUserInfo) {
            try {
                return (LoginUserInfo) obj;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return null;
    }

    /**
     * Fetches the platform's user data, builds a LoginUserInfo and logs in with it, while errors
     * and cancels report onFailure. With a null activity nothing happens, and the callback is
     * never called.
     */
    public void authorize(final int loginType, final ThirdLoginCallback callback) {
        if (activity != null) {
            if (umengAuth == null)
                umengAuth = new SocialAuthHelper(activity);
            umengAuth.fetchPlatformInfo(toShareMedia(loginType), new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    Logger.error("授权成功");
                    // The callback is passed in so buildUserInfo can report a failure for an
                    // unexpected type or a read error.
                    LoginUserInfo userInfo = buildUserInfo(data, loginType, callback);
                    loginWithInfo(userInfo, callback);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    Logger.error("授权失败");
                    if (callback != null)
                        callback.onFailure();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    Logger.error("授权取消");
                    if (callback != null)
                        callback.onFailure();
                }
            });
        }
    }

    /**
     * Revokes the authorization of the platform saved in THIRD_LOGIN_INFO, then runs
     * loginDirectly. When no info is saved, or its type maps to no platform, it goes straight to
     * loginDirectly. A revoke error or cancel reports onFailure without logging in, and this
     * method does not clear the saved info or the flag.
     */
    public void logout(final ThirdLoginCallback callback) {
        if (activity != null) {
            if (umengAuth == null)
                umengAuth = new SocialAuthHelper(activity);
            LoginUserInfo userInfo = getUserInfo();
            if (userInfo != null && toShareMedia(userInfo.loginType) != null) {
                umengAuth.revokeAuth(toShareMedia(userInfo.loginType), new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        Logger.error("退出成功:" + data);
                        loginDirectly(callback);
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                        Logger.error("退出失败");
                        if (callback != null)
                            callback.onFailure();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                        Logger.error("退出取消");
                        if (callback != null)
                            callback.onFailure();
                    }
                });
            } else {
                loginDirectly(callback);
            }
        }
    }

    /**
     * Maps 1 to SINA, 2 to WEIXIN and 3 to QQ; any other value, such as 0 or 4, gives null.
     */
    private SHARE_MEDIA toShareMedia(int loginType) {
        SHARE_MEDIA share_media = null;
        switch (loginType) {
            case 1:
                share_media = SHARE_MEDIA.SINA;
                break;
            case 2:
                share_media = SHARE_MEDIA.WEIXIN;
                break;
            case 3:
                share_media = SHARE_MEDIA.QQ;
                break;
        }
        return share_media;
    }

    /**
     * Created lazily on the first authorize, logout, authorizeWithInfo or unbind call, then reused
     * for the life of this instance.
     */
    private SocialAuthHelper umengAuth;

    /**
     * Forwards activity results to the helper; before any auth call the helper is null and the
     * result is dropped.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (umengAuth != null)
            umengAuth.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the platform's map into a LoginUserInfo and keeps the current session token as
     * ourToken. All three types read accessToken, name, gender and iconurl, and name fills both
     * userName and nickName.
     */
    private LoginUserInfo buildUserInfo(Map<String, String> map, int loginType, ThirdLoginCallback loginCallback) {
        LoginUserInfo loginUserInfo = new LoginUserInfo();
        loginUserInfo.loginType = loginType;
        loginUserInfo.ourToken = SessionManager.getToken();
        // A missing session token is stored as an empty string.
        if (loginUserInfo.ourToken == null)
            loginUserInfo.ourToken = "";
        Logger.error("======info");
        try {
            switch (loginType) {
                case 1:
                    loginUserInfo.accessToken = map.get("accessToken");
                    loginUserInfo.thirdID = map.get("uid");
                    loginUserInfo.userName = map.get("name");
                    loginUserInfo.nickName = map.get("name");
                    loginUserInfo.sex = toGender(map.get("gender"));
                    loginUserInfo.headImgurl = map.get("iconurl");
                    return loginUserInfo;
                case 3:
                    loginUserInfo.accessToken = map.get("accessToken");
                    loginUserInfo.thirdID = map.get("uid");
                    loginUserInfo.userName = map.get("name");
                    loginUserInfo.nickName = map.get("name");
                    loginUserInfo.sex = toGender(map.get("gender"));
                    loginUserInfo.headImgurl = map.get("iconurl");
                    return loginUserInfo;
                case 2:
                    loginUserInfo.accessToken = map.get("accessToken");
                    // WEIXIN takes the user id from openid, whereas SINA and QQ read uid.
                    loginUserInfo.thirdID = map.get("openid");
                    loginUserInfo.userName = map.get("name");
                    loginUserInfo.nickName = map.get("name");
                    loginUserInfo.sex = toGender(map.get("gender"));
                    loginUserInfo.headImgurl = map.get("iconurl");
                    return loginUserInfo;
            }
            if (loginCallback != null)
                loginCallback.onFailure();
            return loginUserInfo;
        } catch (Exception e) {
            // On any exception the callback gets onFailure and the method returns null.
            Logger.error(e);
            if (loginCallback != null)
                loginCallback.onFailure();
        }
        return null;
    }

    /**
     * Sets the third-party flag and saves the info before the LoginTask runs, so both stay stored
     * whether the task succeeds or not. When the activity is a BaseActivity, loading is shown with
     * 1 and hidden in both callbacks. A null info or null activity reports onFailure at once.
     */
    public void loginWithInfo(LoginUserInfo userInfo, final ThirdLoginCallback callback) {
        if (userInfo != null && activity != null) {
            if (activity instanceof BaseActivity)
                ((BaseActivity) activity).showLoading(1);
            setThirdLogin(true);
            saveUserInfo(userInfo);
            new LoginTask(activity, new com.lorvotor.trial.login2.LoginCallback() {
                @Override
                public void onSuccess() {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity) activity).hideLoading();
                    if (callback != null)
                        callback.onSuccess(null);
                }

                @Override
                public void onComplete(boolean success) {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity) activity).hideLoading();
                    if (callback != null)
                        callback.onFailure();
                }
            }, true, false).execute();
        } else if (callback != null)
            callback.onFailure();
    }

    /**
     * Runs a LoginTask with the opposite boolean pair to loginWithInfo and saves nothing to
     * THIRD_LOGIN_INFO; success reports onSuccess with null.
     */
    public void loginDirectly(final ThirdLoginCallback callback) {
        if (activity != null) {
            if (activity instanceof BaseActivity)
                ((BaseActivity) activity).showLoading(1);
            new LoginTask(activity, new com.lorvotor.trial.login2.LoginCallback() {
                @Override
                public void onSuccess() {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity) activity).hideLoading();
                    if (callback != null)
                        callback.onSuccess(null);
                }

                @Override
                public void onComplete(boolean success) {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity) activity).hideLoading();
                    if (callback != null)
                        callback.onFailure();
                }
            }, false, true).execute();
        } else if (callback != null)
            callback.onFailure();
    }

    /**
     * Normalizes a platform gender to a string code: "1", "男" or "m" give "1"; "0", "女" or "f"
     * give "2"; null, empty or anything else gives "0". For example, "f" returns "2" and "M"
     * returns "0", because matching is case-sensitive.
     */
    private String toGender(String origin) {
        if (TextUtils.isEmpty(origin))
            return "0";
        if (origin.equals("1") || "男".equals(origin) || "m".equals(origin))
            return "1";
        else if (origin.equals("0") || "女".equals(origin) || "f".equals(origin))
            return "2";
        return "0";
    }

    /**
     * Runs the same authorization flow as authorize but hands the built LoginUserInfo to the
     * callback instead of logging in, and saves nothing. The info passed to onSuccess is null when
     * building it threw.
     */
    public void authorizeWithInfo(final int loginType, final ThirdLoginCallback callback) {
        if (activity != null) {
            if (umengAuth == null)
                umengAuth = new SocialAuthHelper(activity);
            umengAuth.fetchPlatformInfo(toShareMedia(loginType), new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    Logger.error("授权成功");
                    LoginUserInfo userInfo = buildUserInfo(data, loginType, callback);
                    if (callback != null)
                        callback.onSuccess(userInfo);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    Logger.error("授权失败");
                    if (callback != null)
                        callback.onFailure();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    Logger.error("授权取消");
                    if (callback != null)
                        callback.onFailure();
                }
            });
        }
    }

    /**
     * Revokes the given platform's authorization without touching the saved info or the flag;
     * success reports onSuccess with null.
     */
    public void unbind(final int loginType, final ThirdLoginCallback callback) {
        if (activity != null) {
            if (umengAuth == null)
                umengAuth = new SocialAuthHelper(activity);
            umengAuth.revokeAuth(toShareMedia(loginType), new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    Logger.error("解绑成功:" + data);
                    if (callback != null)
                        callback.onSuccess(null);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    Logger.error("解绑失败");
                    if (callback != null)
                        callback.onFailure();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    Logger.error("解绑取消");
                    if (callback != null)
                        callback.onFailure();
                }
            });
        }
    }

    /**
     * onSuccess receives user info only from authorizeWithInfo; the login, logout and unbind paths
     * pass null.
     */
    public interface ThirdLoginCallback {
        void onFailure();

        void onSuccess(LoginUserInfo userInfo);
    }
}
