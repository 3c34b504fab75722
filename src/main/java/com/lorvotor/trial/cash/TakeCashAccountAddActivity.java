/*
 * Screen where the user enters a withdrawal account number, a real name and a 4-digit SMS code,
 * then saves them to the server. onCreate first reads the intent extras, the fee tip and the phone
 * from the session, then wires the views, and finishes at once if no phone was found. Getting a
 * code shows a verify dialog, requests the code and runs a 60-second countdown on the code button.
 * Submitting sends a signed URL and, on success, updates local state according to the caller. A
 * Handler created with the activity runs the scroll above the keyboard, the focus unlock and the
 * delayed finish on the main thread.
 */
package com.lorvotor.trial.cash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.Goods.CountDownManager;
import com.lorvotor.trial.R;
import com.lorvotor.trial.account.AccountInfoActivity;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.LoginInfoUtil;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.solmevo.trial.util.VerifyHelper;
import com.lorvotor.trial.view.MyLinearLayout;

import java.net.URLEncoder;

public class TakeCashAccountAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra naming the caller; onAccountSaved acts on the values "take_cash" and
     * "account_info" and only closes the screen for any other value.
     */
    public static final String EXTRA_COME_FROM = "PARAMS_COMEFROM";

    /**
     * Message codes for handler: finish the screen, scroll the focused field above the keyboard,
     * and clear ignoreFocus.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_SCROLL = 2;
    private static final int MSG_UNLOCK = 3;

    private String phone;
    /**
     * Amount from the "params_money" extra; it is only passed on to TakeCashActivity after a save
     * in the take_cash flow.
     */
    private String moneyText;
    /**
     * Stays null unless the zone config exists and has a non-empty HandlingTipTop.
     */
    private String feeTip;

    /**
     * Drives the code button text through countdownListener; requestVerifyCode is the only place
     * it is started.
     */
    private CountDownManager countdown;
    /**
     * Sends both network requests; onDestroy cancels it and sets it to null.
     */
    private DataPullover puller;

    private ScrollView scrollView;

    // UI
    private TextView feeHint;
    private EditText accountInput;
    private EditText nameInput;
    private EditText codeInput;
    private TextView codeButton;
    private TextView submitButton;
    private TextView phoneText;

    /**
     * While true, the three focus listeners neither show nor hide the keyboard; scrollToInput sets
     * it and MSG_UNLOCK clears it 100 ms later.
     */
    private boolean ignoreFocus;

    private String fromSource;
    /**
     * Which field scrollToInput keeps above the keyboard: 0 account, 1 name, 2 code, written by
     * the focus listeners.
     */
    private int focusIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_cash_accout_add);
        TitleBarHelper.adjustTitleBar(findViewById(R.id.titleBar));
        TitleBarHelper.adjustContent(findViewById(R.id.panel_scroll));
        // checkPhoneCallState must run before initViews, because initViews reads feeTip for the
        // hint and phone for the masked display.
        checkPhoneCallState();
        initViews();

        if (TextUtils.isEmpty(phone)) {
            // Empty phone means finish myself.
            finish();
        }
    }

    /**
     * Loads the state the views need: the money and caller extras, the fee tip, the phone from the
     * session, and the request and countdown helpers.
     */
    private void checkPhoneCallState() {
        moneyText = getIntent().getStringExtra("params_money");
        fromSource = getIntent().getStringExtra(EXTRA_COME_FROM);

        ZoneConfigData config = StyleZoneManager.getZoneConfig();
        if (config != null && !TextUtils.isEmpty(config.HandlingTipTop)) {
            feeTip = config.HandlingTipTop;
        }

        this.phone = SessionManager.getUserName();

        puller = new DataPullover();
        countdown = new CountDownManager(0, countdownListener);
    }

    /**
     * Binds every view and listener; the submit button starts disabled and only updateSubmitState
     * turns it on.
     */
    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.name_label);
        titleText.setText("添加提现账号");

        View titleDriver = findViewById(R.id.title_driver);
        titleDriver.setVisibility(View.VISIBLE);

        scrollView = (ScrollView) findViewById(R.id.panel_scroll);

        View root = findViewById(R.id.panel_root);
        root.setOnClickListener(this);

        // Fee hint.
        feeHint = (TextView) findViewById(R.id.fee_hint);
        feeHint.setText(feeTip);

        // Account number input.
        accountInput = (EditText) findViewById(R.id.input_account);
        accountInput.addTextChangedListener(new TextChangeWatcher());
        // Keeps the keyboard up while any of the three fields has focus, so moving between fields
        // doesn't close it, and hides it only when focus leaves all three; skipped while
        // ignoreFocus is set so scrollToInput's requestFocus doesn't toggle it.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!ignoreFocus) {
                    if (hasFocus || nameInput.hasFocus() || codeInput.hasFocus()) {
                        AppUtils.showKeyboard(v);
                        focusIndex = 0;
                    } else {
                        AppUtils.hideKeyboard(v);
                    }
                }
            }
        });

        // True name input.
        nameInput = (EditText) findViewById(R.id.input_name);
        nameInput.addTextChangedListener(new TextChangeWatcher());
        // Same rule as the account field; index 1 tells scrollToInput to keep the name field
        // visible.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!ignoreFocus) {
                    if (hasFocus || accountInput.hasFocus() || codeInput.hasFocus()) {
                        AppUtils.showKeyboard(v);
                        focusIndex = 1;
                    } else {
                        AppUtils.hideKeyboard(v);
                    }
                }
            }
        });

        // Phone number.
        phoneText = (TextView) findViewById(R.id.phoneNum);
        phoneText.setText(AppUtils.maskString(phone, 3, 4));

        // Code input.
        codeInput = (EditText) findViewById(R.id.input_code);
        codeInput.addTextChangedListener(new TextChangeWatcher());
        // Same rule again; index 2 selects the code field for scrollToInput.
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!ignoreFocus) {
                    if (hasFocus || accountInput.hasFocus() || nameInput.hasFocus()) {
                        AppUtils.showKeyboard(v);
                        focusIndex = 2;
                    } else {
                        AppUtils.hideKeyboard(v);
                    }
                }
            }
        });

        // Get code button.
        codeButton = (TextView) findViewById(R.id.btn_code);
        codeButton.setOnClickListener(this);

        // Submit button.
        submitButton = (TextView) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        // Stays disabled until updateSubmitState, re-run on every text change in the three fields,
        // finds all of them valid.
        submitButton.setEnabled(false);

        // Keyboard.
        MyLinearLayout ime = (MyLinearLayout) findViewById(R.id.ime);
        // Posts MSG_SCROLL only when bottom - top exceeds 180dp (360 px at density 2), passing top
        // as the edge the focused field must stay above.
        ime.setOnResizeListener(new MyLinearLayout.OnResizeListener() {
            @Override
            public void onResize(int x, int top, int right, int bottom) {
                final int IME_THRESHOLD = AppUtils.dpToPx(180.0F);

                if (bottom - top > IME_THRESHOLD && handler != null) {
                    Message msg = new Message();
                    msg.what = MSG_SCROLL;
                    msg.arg1 = top;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Each tick shows the remaining whole seconds (leftTime 42500 ms shows 42); when finished it
     * re-enables the button, which requestVerifyCode disabled, and shows the retry text.
     */
    private CountDownManager.TickListener countdownListener = new CountDownManager.TickListener() {
        @Override
        public void onCountdownUpdate(String[] formatTime, boolean isFinished, long leftTime) {
            if (codeButton != null) {
                if (isFinished) {
                    codeButton.setEnabled(true);
                    codeButton.setText(R.string.get_verification_code_again);
                } else {
                    codeButton.setText(getString(R.string.get_verification_code_time, "" + (leftTime / 1000L)));
                }
            }
        }
    };

    /**
     * Scrolls so the field picked by focusIndex sits 50dp above imeTop. Example: field at y 1200
     * px, imeTop 1000 px, 50dp = 150 px gives distance 350, so the view scrolls 350 px; a field at
     * y 700 gives -150 and nothing moves.
     */
    private void scrollToInput(int imeTop) {
        // Calculate distance to scroll.
        int[] location = new int[2];
        EditText anchor = accountInput;
        if (focusIndex == 1) {
            anchor = nameInput;
        } else if (focusIndex == 2) {
            anchor = codeInput;
        }

        anchor.getLocationOnScreen(location);
        int distance = location[1] - imeTop + AppUtils.dpToPx(50.0F);

        // Scroll if needed.
        if (distance > 0) {
            // ignoreFocus blocks the focus listeners while requestFocus runs, so the keyboard is
            // not hidden or re-shown by the scroll; MSG_UNLOCK lifts the block after 100 ms.
            ignoreFocus = true;
            scrollView.scrollBy(0, distance);
            anchor.requestFocus();

            handler.sendEmptyMessageDelayed(MSG_UNLOCK, 100L);
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard and queues a finish 200 ms later, in addition to the default back
        // handling.
        finishWithDelay();
        super.onBackPressed();
    }

    @Override
    protected boolean isFinishBlocked() {
        // Queues the same keyboard-hiding delayed finish as back, then reports true to
        // BaseActivity.
        finishWithDelay();
        return true;
    }

    private void finishWithDelay() {
        // Hides the keyboard now; finish runs 200 ms later from handler through MSG_FINISH.
        hideKeyboard();
        handler.sendEmptyMessageDelayed(MSG_FINISH, 200L);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no more ticks reach the code button, then cancels the request
        // helper.
        if (countdown != null) {
            countdown.cancel();
        }

        if (puller != null) {
            puller.cancel();
            puller = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Every click hides the keyboard first; for the panel root that is all that happens.
        hideKeyboard();
        switch (view.getId()) {
            case R.id.common_back:
                onBackPressed();
                break;

            case R.id.btn_code:
                // Each button proceeds only when AppUtils.isStatePair(view.hashCode(), 1000)
                // returns true; the code request is sent only after the verify dialog is
                // confirmed, and cancelling it does nothing.
                if (AppUtils.isStatePair(view.hashCode(), 1000)) {
                    VerifyHelper.showVerifyDialog(this, new VerifyHelper.VerifyCallback() {
                        @Override
                        public void onConfirm() {
                            requestVerifyCode();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
                break;

            case R.id.btn_submit:
                if (AppUtils.isStatePair(view.hashCode(), 1000)) {
                    submitAccount();
                }
                break;

            case R.id.panel_root:
                break;
        }
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(accountInput);
        AppUtils.hideKeyboard(nameInput);
        AppUtils.hideKeyboard(codeInput);
    }

    private void updateSubmitState() {
        // Enables submit only when account and name are non-empty and the code is exactly 4
        // characters; a code of 123 or 12345 keeps it disabled.
        if (TextUtils.isEmpty(accountInput.getText()) || TextUtils.isEmpty(nameInput.getText())
                || TextUtils.isEmpty(codeInput.getText()) || codeInput.length() != 4) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    /**
     * One instance per field; every text change re-checks the submit button.
     */
    class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Created with the activity, before onCreate, so it already exists when initViews registers
     * the resize listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL:
                    scrollToInput(msg.arg1);
                    break;

                case MSG_UNLOCK:
                    ignoreFocus = false;
                    break;

                case MSG_FINISH:
                    finish();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void requestVerifyCode() {
        // Disabled before sending so the request can't be sent twice; it is enabled again when the
        // response codes aren't 10000 and 1 or the request fails, and on success it stays disabled
        // until the countdown ends.
        codeButton.setEnabled(false);

        puller.submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                VerifyHelper.buildRequestUrl(phone, 3), ResultData.class, null, null,
                new DataCallback<ResultData>() {
                    @Override
                    public void onResult(ResultData result, DataPullover.PullOptions options) {
                        if (result != null) {
                            // 10000 with Status 1 counts as success. Any other status or a
                            // different BaseStatusCode re-enables the button.
                            if (result.BaseStatusCode == 10000) {
                                if (result.Status == 1) {
                                    // Start count down at succeed.
                                    if (countdown != null) {
                                        // Cancelling before start makes a second success restart
                                        // the countdown from 60000 ms.
                                        countdown.cancel();
                                        countdown.start(60000L);
                                    }
                                } else {
                                    if (codeButton != null) {
                                        codeButton.setEnabled(true);
                                    }
                                }
                            } else if (codeButton != null) {
                                codeButton.setEnabled(true);
                            }

                            // The server's Description is shown whatever the status, so both
                            // success and error messages reach the user.
                            if (!TextUtils.isEmpty(result.Description)) {
                                ToastUtils.showTextWithGravity(
                                        result.Description, Gravity.CENTER, Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override
                    public void onResult(int state, DataPullover.PullOptions options) {
                        ToastUtils.showResource(R.string.get_verification_code_fail,
                                Gravity.CENTER, Toast.LENGTH_SHORT);

                        if (codeButton != null) {
                            codeButton.setEnabled(true);
                        }
                    }
                }, true);
    }

    /**
     * Builds the save request from API_2004_URL plus smscode, alipayaccount and truename
     * parameters, each URL-encoded as UTF-8 so spaces or Chinese characters stay intact, then
     * signs the whole URL with UrlUtils.signUrl.
     */
    private void submitAccount() {
        try {
            String code = codeInput.getText().toString();
            // account and nickname are final so the callback can pass the submitted values to
            // onAccountSaved.
            final String account = accountInput.getText().toString();
            final String nickname = nameInput.getText().toString();

            StringBuffer url = new StringBuffer(ApiUrls.API_2004_URL).
                    append("&smscode=").append(URLEncoder.encode(code, "utf-8")).
                    append("&alipayaccount=").append(URLEncoder.encode(account, "utf-8")).
                    append("&truename=").append(URLEncoder.encode(nickname, "utf-8"));

            // The loading indicator appears only after all three parameters were encoded, and both
            // callbacks hide it.
            showLoading(0);
            puller.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url.toString()),
                    ResultData.class, null, null, new DataCallback<ResultData>() {
                        @Override
                        public void onResult(ResultData result, DataPullover.PullOptions options) {
                            hideLoading();
                            if (result != null) {
                                // Only BaseStatusCode 10000 together with Status 1 counts as
                                // saved; the Description toast follows in either case.
                                if (result.BaseStatusCode == 10000 && result.Status == 1) {
                                    onAccountSaved(account, nickname);
                                }

                                if (!TextUtils.isEmpty(result.Description)) {
                                    ToastUtils.showTextWithGravity(
                                            result.Description, Gravity.CENTER, Toast.LENGTH_SHORT);
                                }
                            }
                        }

                        @Override
                        public void onResult(int state, DataPullover.PullOptions options) {
                            hideLoading();
                        }
                    }, true);

        } catch (Exception e) {
            // URLEncoder.encode declares UnsupportedEncodingException; any exception in this block
            // is only logged.
            Logger.error(e);
        }
    }

    /**
     * Does nothing if account or name is empty. From take_cash it stores both in the session,
     * flags HomeActivity for refresh and opens TakeCashActivity with the same amount; from
     * account_info it calls AccountInfoActivity.checkPhoneCallState.
     */
    private void onAccountSaved(String account, String name) {
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(name)) {
            // Save account and name to local cache.
            if ("take_cash".equals(fromSource)) {
                UserSession session = SessionManager.getSession();
                if (session != null) {
                    session.setAlipayAccount(account);
                    session.setTrueName(name);
                    SessionManager.setSession(session);
                    LoginInfoUtil.saveLoginInfo(session, this);
                }

                // The refresh flag and the TakeCashActivity launch happen even when no session
                // exists; only the session update depends on it.
                HomeActivity.pendingRefresh = true;

                Intent intent = new Intent(this, TakeCashActivity.class);
                intent.putExtra("params_money", moneyText);
                startActivity(intent);

            } else if ("account_info".equals(fromSource)) {
                AccountInfoActivity.checkPhoneCallState();
            }

            // Closes this screen after either branch, and also when fromSource matches neither
            // value.
            onBackPressed();
        }
    }
}
