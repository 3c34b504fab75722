/*
 * Screen where the user binds a phone number by entering an 11-character phone and a 4-character
 * SMS code. Typing in the phone field enables the code button. Tapping it opens the VerifyHelper
 * dialog, and confirming sends the code request through the shared DataPullover; a successful
 * answer keeps the button disabled through a 60-second CodeCountDown. The next button posts code
 * and phone to the bind endpoint. A bound result opens any pending href, flags HomeActivity,
 * refreshes an open SettingActivity, finishes an open NewLoginActivity and closes this screen. The
 * DataPullover and the countdown live in fields and are cancelled in onDestroy.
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
import android.widget.Toast;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.setting.SettingActivity;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.solmevo.trial.util.VerifyHelper;

public class BindPhoneNumActivity extends BaseActivity {
    // 链接参数
    public static String paramsTypeKey = "paramsType";
    /**
     * Left at the int default 0. It is the fallback when the intent has no paramsTypeKey extra,
     * and isRegister compares type against it.
     */
    public static int defaultType;
    public static int registerType = 1;

    /**
     * Screen mode read from the intent. When it equals defaultType, onBindSuccess shows the
     * register message instead of edit_psw_success.
     */
    private int type;
    /**
     * Href opened with AppUtils.openUrl after a successful bind; when it is null or empty, nothing
     * is opened.
     */
    private String loginedDoHref;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView codeButton; // 获取验证码
    private TextView nextButton;

    /**
     * Created in checkPhoneCallState and shared by requestCode and bindPhone; onDestroy cancels it
     * and sets it to null.
     */
    private DataPullover dataPullover; // 网络请求

    /**
     * Only startCountDown replaces this field, and it cancels the older timer first, so an earlier
     * countdown stops before a new one starts.
     */
    private CodeCountDown countDownTimer; // 验证码倒计时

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
                case R.id.btn_code:
                    // The code request is sent only from onConfirm. Cancelling the dialog sends
                    // nothing and leaves the button enabled.
                    VerifyHelper.showVerifyDialog(BindPhoneNumActivity.this, new VerifyHelper.VerifyCallback() {
                        @Override
                        public void onConfirm() {
                            requestCode();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    break;
                case R.id.btn_next:
                    bindPhone();
                    break;
                case R.id.btn_login:
                    // goToLogin starts NewLoginActivity only when none is in the ActivityStack;
                    // this screen then leaves through onBackPressed.
                    goToLogin();
                    onBackPressed();
                    break;
            }
        }
    };
    /**
     * Finishes the activity on any message. onBackPressed posts one with a 300 ms delay.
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

        setContentView(R.layout.activity_bind_phone_num);
        TitleBarHelper.setupTitleBar(findViewById(R.id.titleBar));
        checkPhoneCallState();
        initViews();
    }

    private void checkPhoneCallState() {
        // A missing extra yields defaultType (0), which isRegister treats as register mode.
        type = getIntent().getIntExtra(paramsTypeKey, defaultType);
        loginedDoHref = getIntent().getStringExtra(LoginActivity.loginedDoHrefKey);

        // Created during onCreate, before initViews attaches the click listeners, so it exists by
        // the time a button can be tapped.
        dataPullover = new DataPullover();
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(clickListener);
        ((TextView)findViewById(R.id.name_label)).setText("绑定手机号");

        ScrollView panel = (ScrollView)findViewById(R.id.panel);
        // On touch-down anywhere in the panel, the keyboard is hidden if a focused view is
        // attached to a window. Returning false lets the ScrollView still handle the touch and
        // scroll.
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
        phoneInput.addTextChangedListener(new InputWatcher(true));
        codeInput = (EditText)findViewById(R.id.input_code);
        codeInput.addTextChangedListener(new InputWatcher(false));
        codeButton = (TextView)findViewById(R.id.btn_code);
        // Both buttons start disabled until InputWatcher sees inputs of the required lengths.
        codeButton.setEnabled(false);
        codeButton.setOnClickListener(clickListener);
        nextButton = (TextView)findViewById(R.id.btn_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(clickListener);
    }

    private boolean isRegister() {
        return type == defaultType;
    }

    private void requestCode() {
        // Disabled before sending so the code cannot be requested again while the request is in
        // flight. A response with another status, or the error callback, enables it again; success
        // leaves it disabled until CodeCountDown.onFinish.
        codeButton.setEnabled(false);
        String url = VerifyHelper.buildRequestUrl(phoneInput.getText().toString(), 4);
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, url, ResultData.class, null, null, new DataCallback<ResultData>() {
            @Override
            public void onResult(ResultData data, DataPullover.PullOptions pullOptions) {
                if(data != null) {
                    // Only status 10000 with Status 1 starts the 60 s countdown; any other
                    // result enables the button again.
                    if(data.BaseStatusCode == 10000) {
                        if(data.Status == 1) {
                            if(codeButton != null) {
                                // The text is cleared until the first onTick writes the remaining
                                // seconds.
                                codeButton.setText("");
                            }
                            startCountDown(60);
                        } else {
                            if(codeButton != null) {
                                codeButton.setEnabled(true);
                            }
                        }
                    } else if(codeButton != null) {
                        codeButton.setEnabled(true);
                    }
                }

                // The server Description is toasted for any non-null response, whatever its
                // status.
                if(data != null && !TextUtils.isEmpty(data.Description)) {
                    ToastUtils.showToast(data.Description, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onResult(int i, DataPullover.PullOptions pullOptions) {
                // Error callback: shows the generic failure toast and makes the button usable
                // again.
                ToastUtils.showToastRes(R.string.get_verification_code_fail, Gravity.CENTER, Toast.LENGTH_SHORT);
                if(codeButton != null) {
                    codeButton.setEnabled(true);
                }
            }
        }, true);
    }

    private void bindPhone() {
        showLoading(0);

        final String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        // Example: code 1234 and phone 13800000000 produce API_2028_URL followed by
        // &smscode=1234&mobilephone=13800000000. That string then passes through UrlUtils.signUrl
        // with a null first argument.
        StringBuffer stringBuffer = new StringBuffer(ApiUrls.API_2028_URL);
        stringBuffer.append("&smscode=").append(code)
                .append("&mobilephone=").append(phone);
        showLoading(0);
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, stringBuffer.toString()), ResultData.class, null, null, new DataCallback<ResultData>() {
            @Override
            public void onResult(ResultData data, DataPullover.PullOptions opts) {
                // Loading is hidden for every response. Only BaseStatusCode 10000 shows the
                // Description, and only Status 1 on top of that counts as bound; any other
                // response just ends the loading state.
                hideLoading();
                if(data != null) {
                    if(data.BaseStatusCode == 10000) {
                        if(!TextUtils.isEmpty(data.Description)) {
                            ToastUtils.showToast(data.Description, Gravity.CENTER, Toast.LENGTH_SHORT);
                        }

                        if(data.Status == 1) {
                            onBindSuccess();
                        }
                    }
                }
            }

            @Override
            public void onResult(int i, DataPullover.PullOptions opts) {
                // Error callback: shows a fixed failure toast and ends the loading state.
                ToastUtils.showToast("绑定失败", Gravity.CENTER, Toast.LENGTH_SHORT);
                hideLoading();
            }
        }, true);
    }

    private void onBindSuccess() {
        hideLoading();
        // In register mode (type equal to defaultType) this shows register_success, otherwise
        // edit_psw_success. It then opens the pending href if there is one and sets
        // HomeActivity.pendingRefresh. Next it refreshes a SettingActivity and finishes a
        // NewLoginActivity, if either is in the stack, and finally leaves through onBackPressed.
        ToastUtils.showToastRes(isRegister() ? R.string.register_success : R.string.edit_psw_success, Gravity.CENTER, Toast.LENGTH_SHORT);

        if(!TextUtils.isEmpty(loginedDoHref)) {
            AppUtils.openUrl(BindPhoneNumActivity.this, loginedDoHref); // 跳转
        }
        HomeActivity.pendingRefresh = true;
        refreshSetting();
        finishLoginActivity();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard and queues a finish 300 ms later through finishHandler before running
        // the default back handling. The queued finish also applies when code such as
        // onBindSuccess calls this method.
        hideKeyboard();
        finishHandler.sendEmptyMessageDelayed(0, 300);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps onTick and onFinish from touching codeButton after the screen
        // is destroyed.
        cancelCountDown();

        if(dataPullover != null) {
            // Cancels requests still in flight through this DataPullover.
            dataPullover.cancel();
            dataPullover = null;
        }
        super.onDestroy();
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(phoneInput);
        AppUtils.hideKeyboard(codeInput);
    }

    private void goToLogin() {
        // The predicate matches NewLoginActivity instances; a null result means none is in the
        // stack.
        BaseActivity loginActivity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity baseActivity) {
                return baseActivity != null && (baseActivity instanceof NewLoginActivity);
            }
        });
        if(loginActivity == null || !(loginActivity instanceof NewLoginActivity)) {
            startActivity(new Intent(this, NewLoginActivity.class));
        }
    }

    private void refreshSetting() {
        // Calls checkPhoneCallState on a SettingActivity found in the ActivityStack, so that
        // screen re-reads its state; nothing happens when none is open.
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

    private void finishLoginActivity() {
        // Finishes the NewLoginActivity returned by the ActivityStack, if any, so it is not left
        // behind after a successful bind.
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity activity) {
                return activity != null && (activity instanceof NewLoginActivity);
            }
        });
        if(activity != null && (activity instanceof NewLoginActivity)) {
            activity.finish();
        }
    }

    private void startCountDown(long time) {
        // Example: a time of 60 gives a 60000 ms timer that ticks every 1000 ms. Any running timer
        // is cancelled first.
        cancelCountDown();
        countDownTimer = new CodeCountDown(time * 1000, 1000);
        countDownTimer.start();
    }

    private void cancelCountDown() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Each field gets its own instance; isPhone marks the phone field's watcher, the only one that
     * updates codeButton. Both instances recompute nextButton from the current text of both
     * fields, not just the changed one.
     */
    class InputWatcher implements TextWatcher {
        public InputWatcher(boolean isPhone) {
            this.isPhone = isPhone;
        }

        private boolean isPhone = false;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            final String phone = phoneInput.getText().toString();
            final String code = codeInput.getText().toString();
            // Example: an 11-character phone with a 3-character code keeps next disabled, and
            // typing a fourth code character enables it. Only character counts are checked, not
            // whether they are digits.
            if(!TextUtils.isEmpty(phone) && phone.length() == 11
                    && !TextUtils.isEmpty(code) && code.length() == 4) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
            if(isPhone) {
                if(!TextUtils.isEmpty(phone) && phone.length() == 11) {
                    codeButton.setEnabled(true);
                } else {
                    codeButton.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Shows the remaining seconds on codeButton once per interval and re-enables the button with
     * the "again" text when time runs out.
     */
    class CodeCountDown extends CountDownTimer {
        /**
         * @param millisInFuture The number of millis in the future from the call
         *                       to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                       is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CodeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(codeButton != null) {
                // Whole seconds come from integer division: 59500 ms left shows 59.
                codeButton.setText(getString(R.string.get_verification_code_time, "" + millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            if(codeButton != null) {
                codeButton.setEnabled(true);
                codeButton.setText(R.string.get_verification_code_again);
            }
            // The finished timer remains in countDownTimer until startCountDown replaces it.
            cancelCountDown();
        }
    }
}
