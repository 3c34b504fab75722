/*
 * Runs a phone-number screen that either registers a new account or resets a forgotten password,
 * chosen by an int intent extra read at creation. The user fills in phone, password and a
 * verification code, and a text watcher enables the code and submit buttons once the lengths fit.
 * The code button sends a request through a DataPullover and starts a 60-second countdown on
 * success, and submit hands the fields to a LoginTask. On success the screen opens an optional
 * follow-up URL, flags the home screen for refresh, refreshes an open settings screen, finishes
 * any login screen and closes itself. Closing goes through onBackPressed, which also schedules a
 * delayed finish and may tell LoginGuard that the login screen has closed.
 */
package com.lorvotor.trial.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.setting.SettingActivity;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.VerifyHelper;

public class RegisterActivity extends BaseActivity {

    /**
     * Intent extra key holding the mode: 0 (defaultParamsType) means register, and any other
     * value, such as phoneRegisterType, means password recovery.
     */
    public static String paramsTypeKey = "paramsType";
    public static int defaultParamsType = 0;
    public static int phoneRegisterType = 1;

    private EditText phoneInput, passwordInput, codeInput;
    private TextView codeButton, nextButton;
    private View loginButton;

    private CodeCountDownTimer countDownTimer;

    private int registerType; //0为注册，1为找回密码
    /**
     * Optional URL from the logined_do_href extra, opened after a successful submit when it is
     * non-empty.
     */
    private String loginedDoHref;

    /**
     * Created in checkPhoneCallState, then cancelled and nulled in onDestroy; sendCode expects it
     * to still be set.
     */
    private DataPullover dataPullover;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_register);
        TitleBarHelper.setup(findViewById(R.id.titleBar));
        // Must run before initViews, because the labels and the bottom bar visibility depend on
        // registerType.
        checkPhoneCallState();
        initViews();
    }

    private void checkPhoneCallState() {
        // A missing extra falls back to 0, so the screen defaults to register mode.
        registerType = getIntent().getIntExtra(paramsTypeKey, defaultParamsType);
        loginedDoHref = getIntent().getStringExtra("logined_do_href");
        dataPullover = new DataPullover();
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.name_label)).setText(isRegister() ? R.string.phone_register : R.string.phone_find_password);
        ((ScrollView) findViewById(R.id.panel)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {  //隐藏键盘
                    // Hides the keyboard only when some view has focus and is attached to a
                    // window.
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        hideKeyboard();
                    }
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // after the keyboard is hidden.
                return false;
            }
        });

        phoneInput = (EditText) findViewById(R.id.input_phone);
        // Only the phone field's watcher also toggles the code button; the other two watchers just
        // re-check the submit button.
        phoneInput.addTextChangedListener(new TextChangeWatcher(true));
        passwordInput = (EditText) findViewById(R.id.input_password);
        passwordInput.addTextChangedListener(new TextChangeWatcher(false));
        codeInput = (EditText) findViewById(R.id.input_code);
        codeInput.addTextChangedListener(new TextChangeWatcher(false));
        codeButton = (TextView) findViewById(R.id.btn_code);
        // Both buttons start disabled and are enabled only by TextChangeWatcher once the typed
        // lengths qualify.
        codeButton.setEnabled(false);
        codeButton.setOnClickListener(clickListener);
        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setEnabled(false);
        nextButton.setText(isRegister() ? R.string.register : R.string.complete);
        nextButton.setOnClickListener(clickListener);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(clickListener);
        // The bottom bar holding the login link is shown only in register mode.
        findViewById(R.id.bottom).setVisibility(isRegister() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for type 0; every other value, not just 1, counts as password recovery.
     */
    private boolean isRegister() {
        return registerType == defaultParamsType;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns without acting when AppUtils.isStatePair returns false for this view's hash
            // with 1000; the check runs before any case.
            if (!AppUtils.isStatePair(view.hashCode(), 1000))
                return;
            switch (view.getId()) {
                case R.id.common_back:
                    onBackPressed();
                    break;
                case R.id.btn_code:
                    // The code request is sent only after the verification dialog is confirmed;
                    // cancelling does nothing.
                    VerifyHelper.showVerifyDialog(RegisterActivity.this,
                            new VerifyHelper.VerifyCallback() {
                                @Override
                                public void onConfirm() {
                                    sendCode();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    break;
                case R.id.btn_next:
                    submit();
                    break;
                case R.id.btn_login:
                    // Starts a login screen only if none is already on the stack, then closes this
                    // one.
                    goToLogin();
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Disables the code button first so it cannot be pressed again while the request is pending.
     * Each failure path below re-enables it, and success leaves it disabled until the countdown
     * ends. The request URL carries the phone plus 1 in register mode or 2 otherwise.
     */
    private void sendCode() {
        codeButton.setEnabled(false);
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, VerifyHelper.buildRequestUrl(phoneInput.getText().toString(), isRegister() ? 1 : 2), ResultData.class, null, null, new DataCallback<ResultData>() {
            @Override
            public void onResult(ResultData data, DataPullover.PullOptions optons) {
                // Only BaseStatusCode 10000 with Status 1 counts as sent; any other result lets
                // the user retry.
                if (data != null && data.BaseStatusCode == 10000) {
                    if (data.Status == 1) {
                        if (codeButton != null)
                            codeButton.setText("");
                        //发送验证码成功
                        startCountDown(60);
                    } else {
                        if (codeButton != null)
                            codeButton.setEnabled(true);
                    }
                } else if (codeButton != null) {
                    codeButton.setEnabled(true);
                }
                // The server's Description is shown as a toast for any non-null result, whether it
                // succeeded or not.
                if (data != null && !TextUtils.isEmpty(data.Description))
                    ToastUtils.showTextWithGravity(data.Description, Gravity.CENTER, 0);
            }

            // Handles the case where the request yields only a code instead of data, showing a
            // generic failure toast and re-enabling the button.
            @Override
            public void onResult(int code, DataPullover.PullOptions optons) {
                //数据异常
                ToastUtils.showResource(R.string.get_verification_code_fail, Gravity.CENTER, 0);
                if (codeButton != null)
                    codeButton.setEnabled(true);
            }
        }, true);
    }

    /**
     * Shows a loading indicator and hands the three fields to a LoginTask as a UserSession with
     * login type 4. The phone goes in as user id, the password as remark and the verification code
     * as mobile. Field lengths are not re-checked here, since the submit button is enabled only by
     * TextChangeWatcher.
     */
    private void submit() {
        showLoading(0);
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String code = codeInput.getText().toString();

        UserSession session = new UserSession();
        session.setLoginType(4);
        session.setUserId(phone);
        session.setRemark(password);
        session.setMobile(code);
        new LoginTask(this, new com.lorvotor.trial.login2.LoginCallback() {
            @Override
            public void onSuccess() {
                onRegisterSuccess();
            }

            @Override
            public void onComplete(boolean success) {
                // A failure shows a register or password-change error depending on the mode;
                // loading is hidden either way.
                if (!success) {
                    ToastUtils.showResource(isRegister() ? R.string.register_fail : R.string.edit_psw_fail, Gravity.CENTER, 0);
                }
                hideLoading();
            }
        }, session).execute();
    }

    /**
     * The steps run in this order: other screens are updated and the login screen is finished
     * before this screen closes itself through onBackPressed.
     */
    private void onRegisterSuccess() {
        hideLoading();
        ToastUtils.showResource(isRegister() ? R.string.register_success : R.string.edit_psw_success, Gravity.CENTER, 0);
        if (!TextUtils.isEmpty(loginedDoHref))
            AppUtils.openUrl(RegisterActivity.this, loginedDoHref);
        HomeActivity.pendingRefresh = true;
        refreshSettings();
        finishLoginActivity();
        onBackPressed();
    }

    /**
     * Finishes the activity when its message arrives; onBackPressed posts that message with a 300
     * ms delay after hiding the keyboard.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Queues a finish 300 ms later, in addition to the default back handling that follows.
        finishHandler.sendEmptyMessageDelayed(0, 300);
        // 找回密码时登录界面仍在下面，由它来结束等待中的操作
        if (isRegister() || SessionManager.isLoggedIn())
            LoginGuard.getInstance().onLoginScreenClosed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onTick no longer updates the button once the screen is gone.
        cancelCountDown();
        if (dataPullover != null) {
            // Cancels any pending code request, and the field is nulled so it is not reused after
            // destroy.
            dataPullover.cancel();
            dataPullover = null;
        }
        super.onDestroy();
    }

    /**
     * Hides the keyboard from all three fields because any of them may hold focus.
     */
    private void hideKeyboard() {
        AppUtils.hideKeyboard(phoneInput);
        AppUtils.hideKeyboard(passwordInput);
        AppUtils.hideKeyboard(codeInput);
    }

    private void goToLogin() {
        // Searches ActivityStack for an open NewLoginActivity so a second one is not started.
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity activity) {
                return activity != null && activity instanceof NewLoginActivity;
            }
        });
        if (activity == null || !(activity instanceof NewLoginActivity)) {
            Intent intent = new Intent(this, NewLoginActivity.class);
            startActivity(intent);
        }
    }

    private void refreshSettings() {
        // Refreshes only a SettingActivity that is already open; none is started.
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity activity) {
                return activity != null && activity instanceof SettingActivity;
            }
        });
        if (activity != null && activity instanceof SettingActivity) {
            ((SettingActivity) activity).checkPhoneCallState();
        }
    }

    private void finishLoginActivity() {
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity activity) {
                return activity != null && activity instanceof NewLoginActivity;
            }
        });
        // Finishes an open login screen so it is not left behind when this screen closes.
        if (activity != null && activity instanceof NewLoginActivity) {
            activity.finish();
        }
    }

    /**
     * Replaces any running timer; with waitSeconds 60 the timer runs for 60000 ms and ticks every
     * 1000 ms.
     */
    private void startCountDown(long waitSeconds) { //倒计时
        cancelCountDown();
        countDownTimer = new CodeCountDownTimer(waitSeconds * 1000, 1000);
        countDownTimer.start();
    }

    private void cancelCountDown() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Counts down on the code button and re-enables the button when time runs out.
     */
    class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down: 59400 ms remaining displays as 59.
            if (codeButton != null)
                codeButton.setText(getString(R.string.get_verification_code_time, (millisUntilFinished / 1000) + ""));
        }

        @Override
        public void onFinish() {
            // The button, disabled since sendCode, becomes usable again with a retry label.
            if (codeButton != null) {
                codeButton.setEnabled(true);
                codeButton.setText(R.string.get_verification_code_again);
            }
            cancelCountDown();
        }
    }

    /**
     * Re-evaluates the button states on every edit of any of the three fields.
     */
    class TextChangeWatcher implements TextWatcher {

        private boolean phoneMode = false;

        public TextChangeWatcher(boolean phoneMode) {
            this.phoneMode = phoneMode;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Reads all three fields fresh instead of using the changed text, so one watcher class
            // serves every field.
            String phone = phoneInput.getText().toString();
            String password = passwordInput.getText().toString();
            String code = codeInput.getText().toString();
            // Submit is enabled only when the phone has exactly 11 characters, the password 6 to
            // 20 and the code exactly 4; for example, a 5-character password keeps it disabled.
            if (!TextUtils.isEmpty(phone) && phone.length() == 11
                    && !TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 20
                    && !TextUtils.isEmpty(code) && code.length() == 4)
                nextButton.setEnabled(true);
            else
                nextButton.setEnabled(false);
            if (phoneMode) {
                // The code button follows only the phone length: 11 characters enable it, and any
                // other length disables it.
                if (!TextUtils.isEmpty(phone) && phone.length() == 11)
                    codeButton.setEnabled(true);
                else
                    codeButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
