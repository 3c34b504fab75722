/*
 * Login screen with two ways in: a third-party login through UMShareAPI with SHARE_MEDIA.WEIXIN,
 * or a switch to phone login through LoginGuard. When the platform returns user info, onComplete
 * copies it into a LoginUserInfo, saves it with ThirdLoginManager, and then loginWithServer runs a
 * LoginTask with a login-type-2 UserSession. On success it opens the optional loginedDoHref, sets
 * the static HomeActivity flag, refreshes SettingActivity and leaves. Every back press tells
 * LoginGuard the screen closed and posts a finish() 300 ms later.
 */
package com.lorvotor.trial.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.setting.SettingActivity;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.login2.LoginCallback;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;

import java.util.Map;

/**
 * 新的登录界面
 */
public class NewLoginActivity extends BaseActivity {

    /**
     * Intent extra key for a link opened after login; MakeSureOriPhoneActivity reads the same
     * literal.
     */
    public static final String LOGINED_DO_HREF = "logined_do_href";
    Button btnWxLogin;
    LinearLayout llLoginByMobile;
    private String loginedDoHref;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click goes on only when AppUtils.isStatePair accepts this view's hash code with
            // 1000.
            if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_wx_login:
                    // Only onComplete goes on to the server login; onStart, onError and onCancel
                    // just log under the tag "bp".
                    UMShareAPI.get(NewLoginActivity.this).getPlatformInfo(NewLoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            Log.e("bp", "onStart");
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            Log.e("bp", "onComplete");

                            //保存用户信息，和后台交换信息。
                            LoginUserInfo userInfo = new LoginUserInfo();
                            // Keys missing from the returned map leave the matching fields null.
                            userInfo.UID = map.get("uid");
                            userInfo.unionID = map.get("unionid");
                            // The access token comes from SessionManager, not from the platform's
                            // map.
                            userInfo.accessToken = SessionManager.getToken();
                            userInfo.thirdID = map.get("openid");
                            userInfo.headImgurl = map.get("profile_image_url");
                            // Login type 2 matches the UserSession that loginWithServer builds.
                            userInfo.loginType = 2;
                            userInfo.nickName = map.get("screen_name");
                            userInfo.userName = map.get("name");
                            // "男" gives "1"; any other value, including a null gender, gives "2".
                            userInfo.sex="男".equalsIgnoreCase(map.get("gender")) ? "1" : "2";
                            // Saved before loginWithServer, so the saved info exists when
                            // LoginTask runs.
                            ThirdLoginManager.saveUserInfo(userInfo);

                            loginWithServer();
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                            Log.e("bp", "onError");
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {
                            Log.e("bp", "onCancel");
                        }
                    });
                    break;
                case R.id.ll_login_by_mobile:
                    //进入手机号登录
                    LoginGuard.getInstance().requireLegacyLogin(NewLoginActivity.this, new LoginGuard.LoginListener() {
                        @Override
                        public void onLoggedIn() {

                        }

                        @Override
                        public void onLoginCancelled() {

                        }
                    }, null, true);

                    finish();
                    break;
                case R.id.common_back:
                    onBackPressed();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);
        TitleBarHelper.init(findViewById(R.id.titleBar));
        // Reads loginedDoHref before initViews wires the buttons that can lead to it being used.
        checkPhoneCallState();
        initViews();
    }

    private void checkPhoneCallState() {
        loginedDoHref = getIntent().getStringExtra(LOGINED_DO_HREF);
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.name_label)).setText(R.string.app_name);

        // Makes title_driver visible.
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        ((ScrollView) findViewById(R.id.panel)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN with an attached focused view calls hideKeyboard; returning
                // false lets the ScrollView keep the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        hideKeyboard();
                    }
                }
                return false;
            }
        });

        btnWxLogin = (Button) findViewById(R.id.btn_wx_login);
        btnWxLogin.setOnClickListener(clickListener);

        llLoginByMobile = (LinearLayout) findViewById(R.id.ll_login_by_mobile);
        llLoginByMobile.setOnClickListener(clickListener);
    }

    private void hideKeyboard() {
    }

    private void clearLoginState() {
    }

    /**
     * 通过第三方获取的信息登录后台系统
     */
    private void loginWithServer() {
        UserSession userSession = new UserSession();
        userSession.setLoginType(2);
        userSession.setToken(SessionManager.getToken());
        // onSuccess handles a completed login; onComplete(false) shows the failure toast, and both
        // callbacks hide the loading view.
        new LoginTask(this, new LoginCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.showResource(R.string.login_success,Gravity.CENTER,0);
                if (!TextUtils.isEmpty(loginedDoHref)) {
                    AppUtils.openUrl(NewLoginActivity.this, loginedDoHref);
                }
                HomeActivity.pendingRefresh = true;
                refreshSettings();
                hideLoading();
                // Leaving through onBackPressed also sends the LoginGuard notice after a
                // successful login.
                onBackPressed();
            }

            @Override
            public void onComplete(boolean result) {
                //login 失败了
                if (!result) {
                    ToastUtils.showResource(R.string.login_fail,Gravity.CENTER,0);
                }
                hideLoading();
            }
        }, userSession).execute();
    }


    @Override
    public void onBackPressed() {
        hideKeyboard();
        finishHandler.sendEmptyMessageDelayed(0, 300);
        // Sent on every back press, whether or not a login happened.
        LoginGuard.getInstance().onLoginScreenClosed();
        super.onBackPressed();
    }

    /**
     * Calls checkPhoneCallState on a SettingActivity found on ActivityStack; if none is found,
     * nothing happens.
     */
    private void refreshSettings() {
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity paramAnonymousBaseActivity) {
                return (paramAnonymousBaseActivity != null) && ((paramAnonymousBaseActivity instanceof SettingActivity));
            }
        });
        if ((activity != null) && ((activity instanceof SettingActivity))) {
            ((SettingActivity) activity).checkPhoneCallState();
        }
    }

    /**
     * Created during construction on the main thread; each message simply finishes this activity.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };
}
