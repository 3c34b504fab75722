/*
 * Phone-and-password login screen. Either field's edits re-check the login button, which needs an
 * 11-character phone and a non-empty password. Tapping it builds a UserSession and runs a
 * LoginTask; the task's callbacks toast the result, and on success they also open the pending
 * href, flag HomeActivity, refresh an open SettingActivity and close the screen. The forget and
 * register buttons open RegisterActivity in different modes and forward the pending href; register
 * also finishes this screen. Every exit through onBackPressed notifies LoginGuard.
 */
package com.lorvotor.trial.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.LoginCallback;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.setting.SettingActivity;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;

public class LoginActivity extends BaseActivity {
    // 链接参数
    public static final String loginedDoHrefKey = "logined_do_href";

    private EditText phoneInput;
    private EditText passwordInput;
    private View loginButton;
    private View forgetButton;
    private View registerButton;
    /**
     * Read from the intent in checkPhoneCallState; when it is null or empty, nothing is opened
     * after login.
     */
    private String loginedDoHref;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click is dropped whenever AppUtils.isStatePair returns false for this view's
            // hash code with 1000.
            if(!AppUtils.isStatePair(view.hashCode(), 1000)) {
                return;
            }

            switch (view.getId()) {
                case R.id.common_back:
                    onBackPressed();
                    break;
                case R.id.btn_login:
                    doLogin();
                    break;
                case R.id.btn_forget:
                    // Forget opens RegisterActivity with phoneRegisterType and keeps this screen
                    // underneath. Register uses defaultParamsType instead and finishes this
                    // screen.
                    hideKeyboard();
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    intent.putExtra(RegisterActivity.paramsTypeKey, RegisterActivity.phoneRegisterType);
                    intent.putExtra(loginedDoHrefKey, loginedDoHref);
                    startActivity(intent);
                    break;
                case R.id.btn_register:
                    hideKeyboard();
                    Intent intent2 = new Intent(LoginActivity.this, RegisterActivity.class);
                    intent2.putExtra(RegisterActivity.paramsTypeKey, RegisterActivity.defaultParamsType);
                    intent2.putExtra(loginedDoHrefKey, loginedDoHref);
                    startActivity(intent2);
                    finish();
                    break;
            }
        }
    };
    /**
     * Finishes the activity on any message; onBackPressed posts one with a 300 ms delay.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        TitleBarHelper.setupTitleBar(findViewById(R.id.titleBar));
        checkPhoneCallState();
        initViews();
    }

    private void checkPhoneCallState() {
        loginedDoHref = getIntent().getStringExtra(loginedDoHrefKey);
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(clickListener);
        ((TextView)findViewById(R.id.name_label)).setText(R.string.app_name);
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        ScrollView panel = (ScrollView)findViewById(R.id.panel);
        // On touch-down in the panel, the keyboard is hidden if a focused view is attached to a
        // window. Returning false leaves scrolling to the ScrollView.
        panel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        hideKeyboard();
                    }
                }
                return false;
            }
        });

        phoneInput = (EditText)findViewById(R.id.input_phone);
        phoneInput.addTextChangedListener(textWatcher);
        passwordInput = (EditText)findViewById(R.id.input_password);
        passwordInput.addTextChangedListener(textWatcher);
        loginButton = findViewById(R.id.btn_login);
        // Disabled until textWatcher sees a valid pair of inputs.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(clickListener);
        forgetButton = findViewById(R.id.btn_forget);
        forgetButton.setOnClickListener(clickListener);
        registerButton = findViewById(R.id.btn_register);
        registerButton.setOnClickListener(clickListener);
    }

    /**
     * Both fields share this watcher, so an edit to either re-checks both: the phone must be
     * exactly 11 characters and the password at least one. Example: an 11-character phone with an
     * empty password keeps login disabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            final String phone = phoneInput.getText().toString();
            final String code = passwordInput.getText().toString();
            if(!TextUtils.isEmpty(phone) && phone.length() == 11
                    && !TextUtils.isEmpty(code) && code.length() > 0) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void doLogin() {
        showLoading(0);
        final String phone = phoneInput.getText().toString();
        final String code = passwordInput.getText().toString();
        // The request carries login type 4, the phone as user id, the password in the remark field
        // and the current SessionManager token.
        UserSession innerLogin = new UserSession();
        innerLogin.setLoginType(4);
        innerLogin.setUserId(phone);
        innerLogin.setRemark(code); // 登录秘钥
        innerLogin.setToken(SessionManager.getToken());
        // onSuccess does the navigation. onComplete toasts login_fail when isSuccess is false and
        // hides loading in either case.
        new LoginTask(LoginActivity.this, new LoginCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.showToastRes(R.string.login_success, Gravity.CENTER, Toast.LENGTH_SHORT);
                if(!TextUtils.isEmpty(loginedDoHref)) {
                    AppUtils.openUrl(LoginActivity.this, loginedDoHref); // 跳转
                }
                HomeActivity.pendingRefresh = true;
                refreshSetting();
                hideLoading();
                // Leaving through onBackPressed also tells LoginGuard that the login screen
                // closed.
                onBackPressed();
            }

            @Override
            public void onComplete(boolean isSuccess) {
                if(!isSuccess) {
                    ToastUtils.showToastRes(R.string.login_fail, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
                hideLoading();
            }
        }, innerLogin).execute();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        finishHandler.sendEmptyMessageDelayed(0, 300);
        // This runs on every back path, including the one after a successful login.
        LoginGuard.getInstance().onLoginScreenClosed();
        super.onBackPressed();
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(phoneInput);
        AppUtils.hideKeyboard(passwordInput);
    }

    // 刷新设置页
    private void refreshSetting() {
        // Calls checkPhoneCallState on a SettingActivity found in the ActivityStack; nothing
        // happens when none is open.
        BaseActivity settingActivity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity baseActivity) {
                return baseActivity != null && (baseActivity instanceof SettingActivity);
            }
        });
        if(settingActivity != null && (settingActivity instanceof SettingActivity)) {
            ((SettingActivity)settingActivity).checkPhoneCallState();
        }
    }
}
