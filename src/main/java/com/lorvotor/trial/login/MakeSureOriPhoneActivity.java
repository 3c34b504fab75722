/*
 * Lets the user confirm the original phone number passed in the launch Intent by requesting an SMS
 * code for it and submitting that code to the server. onCreate reads the Intent extras in
 * checkPhoneCallState before initViews uses them, and every button tap goes through the single
 * clickListener. btnCode's enabled state is shared by requestSmsCode, its two callbacks and
 * CountDownCodeTimer, so only one code request or countdown is live at a time. A successful submit
 * runs onVerifySuccess, which updates other screens found on ActivityStack and leaves, and then
 * starts BindPhoneNumActivity. Leaving always goes through onBackPressed, which also posts a
 * delayed finish().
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

/**
 * 更换手机号码
 */
public class MakeSureOriPhoneActivity extends BaseActivity {

    /**
     * Intent extra key for the screen type; when the extra is missing, checkPhoneCallState falls
     * back to TYPE_REGISTER.
     */
    public static String PARAMS_TYPE = "paramsType";

    public static int TYPE_REGISTER = 0;

    /**
     * Any value other than TYPE_REGISTER makes isRegister false, so onVerifySuccess shows the
     * edit-password toast.
     */
    public static int TYPE_EDIT_PASSWORD = 1;
    /**
     * Taken from the "oriPhone" extra; shown in tvPhone, checked for length in initViews and sent
     * as mobilephone in submitCode.
     */
    String oriPhone;

    private int paramsType;

    /**
     * Opened with AppUtils.openUrl after a successful verification, but only when it is non-empty.
     */
    private String loginedDoHref;

    /**
     * Created in checkPhoneCallState; onDestroy cancels and nulls it, so it must not be used after
     * destruction.
     */
    private DataPullover dataPullover;

    private TextView tvPhone;

    private EditText inputCode;

    private TextView btnCode;

    private TextView btnNext;


    /**
     * Null until the first successful code request; startCountDown replaces it and cancelCountDown
     * stops it.
     */
    private CountDownCodeTimer countDownTimer;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click goes on only when AppUtils.isStatePair accepts this view's hash code with
            // 1000; otherwise it is dropped.
            if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_code:
                    // The SMS request is sent only after the dialog is confirmed; cancelling
                    // leaves the button as it was.
                    VerifyHelper.showVerifyDialog(MakeSureOriPhoneActivity.this, new VerifyHelper.VerifyCallback() {
                        @Override
                        public void onConfirm() {
                            requestSmsCode();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
                case R.id.btn_next://下一步
                    submitCode();
                    break;
                case R.id.btn_login:
                    openLoginPage();
                    onBackPressed();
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
        setContentView(R.layout.activity_make_sure_ori_phone);
        TitleBarHelper.init(findViewById(R.id.titleBar));
        // Must run before initViews, because initViews reads oriPhone and sets up views that the
        // callbacks use.
        checkPhoneCallState();
        initViews();
    }

    private void checkPhoneCallState() {
        paramsType = getIntent().getIntExtra(PARAMS_TYPE, TYPE_REGISTER);
        loginedDoHref = getIntent().getStringExtra("logined_do_href");
        oriPhone = getIntent().getStringExtra("oriPhone");
        dataPullover = new DataPullover();
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.name_label)).setText("身份认证");

        ((ScrollView) findViewById(R.id.panel)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN hides the keyboard, and only while a focused view is attached
                // to a window.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        hideKeyboard();
                    }
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvPhone.setText(oriPhone);

        inputCode = (EditText) findViewById(R.id.input_code);
        inputCode.addTextChangedListener(new CodeInputWatcher(false));

        btnCode = (TextView) findViewById(R.id.btn_code);

        // The code button works only for an 11-character number; a null, empty or 10-character
        // value leaves it disabled.
        if(!TextUtils.isEmpty(oriPhone) && oriPhone.length() == 11){
            btnCode.setEnabled(true);
        }else{
            btnCode.setEnabled(false);
        }
        btnCode.setOnClickListener(clickListener);
        btnNext = (TextView) findViewById(R.id.btn_next);
        // The next button stays disabled until CodeInputWatcher sees a code of the right length.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(clickListener);
    }

    private boolean isRegister() {
        return paramsType == TYPE_REGISTER;
    }

    private void requestSmsCode() {
        // Disabled while the request is pending; the callbacks below or the countdown's onFinish
        // enable it again.
        btnCode.setEnabled(false);

        // The phone sent is the text shown in tvPhone, which initViews set to oriPhone.
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                VerifyHelper.buildRequestUrl(tvPhone.getText().toString(), 5),
                ResultData.class,
                null, null, new DataCallback<ResultData>() {
                    @Override
                    public void onResult(ResultData data, DataPullover.PullOptions options) {
                        // Only BaseStatusCode 10000 with Status 1 starts the 60-second countdown.
                        // Any other result enables the button again, and only the server's
                        // Description is shown.
                        if (data != null && data.BaseStatusCode == 10000) {
                            if (data.Status == 1) {
                                if (btnCode != null) {
                                    // The label is cleared so that the countdown's onTick text
                                    // replaces it.
                                    btnCode.setText("");
                                }
                                // 60 seconds becomes a 60000 ms timer that ticks every 1000 ms.
                                startCountDown(60);
                            } else {
                                if (btnCode != null) {
                                    btnCode.setEnabled(true);
                                }
                            }
                        } else if (btnCode != null) {
                            btnCode.setEnabled(true);
                        }
                        if(data != null && !TextUtils.isEmpty(data.Description)){
                            ToastUtils.showTextWithGravity(data.Description,Gravity.CENTER, 0);
                        }

                    }

                    @Override
                    public void onResult(int status, DataPullover.PullOptions options) {
                        ToastUtils.showResource(R.string.get_verification_code_fail, Gravity.CENTER, 0);
                        if (btnCode != null) {
                            btnCode.setEnabled(true);
                        }
                    }
                }, true);
    }

    /**
     * 提交验证码和原手机号码
     */
    private void submitCode() {
        showLoading(0);
        String code = inputCode.getText().toString();
        StringBuffer sb = new StringBuffer(ApiUrls.API_2030_URL);
        // The request is the base URL plus "&smscode=<code>&mobilephone=<oriPhone>", e.g. code
        // 1234 gives "&smscode=1234&mobilephone=" followed by the number; the whole URL is then
        // signed by UrlUtils.signUrl.
        sb.append("&smscode=").append(code).append("&mobilephone=").append(oriPhone);
        showLoading(0);
        dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                UrlUtils.signUrl(null, sb.toString()),
                ResultData.class,
                null, null, new DataCallback<ResultData>() {
                    @Override
                    public void onResult(ResultData data, DataPullover.PullOptions options) {
                        hideLoading();
                        // Unlike requestSmsCode, the server Description is shown only when
                        // BaseStatusCode is 10000; any other response just hides the loading view.
                        if (data != null && data.BaseStatusCode == 10000) {
                            if(!TextUtils.isEmpty(data.Description)){
                                ToastUtils.showTextWithGravity(data.Description, Gravity.CENTER, 0);
                            }
                            if (data.Status == 1) {
                                onVerifySuccess();
                                // Started after onVerifySuccess has already called onBackPressed,
                                // so it opens while this screen is closing.
                                Intent intent = new Intent(MakeSureOriPhoneActivity.this, BindPhoneNumActivity.class);
                                startActivity(intent);
                            }
                        }

                    }

                    @Override
                    public void onResult(int status, DataPullover.PullOptions options) {
                        // Failure callback that carries only a status; it shows a fixed message,
                        // and the user can submit again.
                        ToastUtils.showTextWithGravity("身份验证失败", Gravity.CENTER, 0);
                        hideLoading();
                    }
                }, true);

    }

    /**
     * Runs in a fixed order: success toast, optional loginedDoHref, static HomeActivity flag,
     * SettingActivity refresh, closing any NewLoginActivity, then leaving this screen.
     */
    private void onVerifySuccess() {
        hideLoading();
        ToastUtils.showResource(isRegister() ? R.string.register_success : R.string.edit_psw_success, Gravity.CENTER, 0);
        if (!TextUtils.isEmpty(loginedDoHref)) {
            AppUtils.openUrl(this, loginedDoHref);
        }
        HomeActivity.pendingRefresh = true;
        refreshSettings();
        closeLoginPage();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // finish() also runs 300 ms later through finishHandler, on top of the default back
        // handling below.
        finishHandler.sendEmptyMessageDelayed(0, 300);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps onTick and onFinish from touching btnCode after destruction.
        cancelCountDown();
        if (dataPullover != null) {
            dataPullover.cancel();
            dataPullover = null;
        }
        super.onDestroy();
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(inputCode);
    }

    /**
     * Starts a new NewLoginActivity only when ActivityStack holds none.
     */
    private void openLoginPage() {
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity paramAnonymousBaseActivity) {
                return (paramAnonymousBaseActivity != null) && ((paramAnonymousBaseActivity instanceof NewLoginActivity));
            }
        });
        if ((activity == null) || (!(activity instanceof NewLoginActivity))) {
            startActivity(new Intent(this, NewLoginActivity.class));
        }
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
     * Finishes a NewLoginActivity found on ActivityStack, if any.
     */
    private void closeLoginPage() {
        BaseActivity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity paramAnonymousBaseActivity) {
                return (paramAnonymousBaseActivity != null) && ((paramAnonymousBaseActivity instanceof NewLoginActivity));
            }
        });
        if ((activity != null) && ((activity instanceof NewLoginActivity))) {
            ((NewLoginActivity) activity).finish();
        }
    }


    /**
     * Cancels any running timer first, so two countdowns never update btnCode at once; time is in
     * seconds.
     */
    private void startCountDown(long time) {
        cancelCountDown();
        countDownTimer = new CountDownCodeTimer(time * 1000, 1000);
        countDownTimer.start();
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Shows the seconds left on btnCode and makes it tappable again when time runs out.
     */
    class CountDownCodeTimer extends CountDownTimer {


        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CountDownCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (btnCode != null) {
                // Integer division drops the fraction, e.g. 59500 ms left shows 59.
                btnCode.setText(getString(R.string.get_verification_code_time, millisUntilFinished / 1000 + ""));
            }
        }

        @Override
        public void onFinish() {
            if (btnCode != null) {
                // This is the countdown's only re-enable, because requestSmsCode disabled the
                // button before starting it.
                btnCode.setEnabled(true);
                btnCode.setText(R.string.get_verification_code_again);
            }
            cancelCountDown();
        }
    }


    /**
     * Enables the next button once a 4-digit code is entered.
     */
    class CodeInputWatcher implements TextWatcher {

        private boolean flag = false;

        public CodeInputWatcher(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the EditText itself, not s; a code with 3 or 5 characters disables the button.
            String code = inputCode.getText().toString();
            if (!TextUtils.isEmpty(code) && code.length() == 4) {
                btnNext.setEnabled(true);
            } else {
                btnNext.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }


    /**
     * Created during construction on the main thread, so finish() runs there.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };
}
