/*
 * Lets the user bind a shopping account by entering its account id and a past order number, then
 * submits both to the server. The integer extra PARAMS_TYPE is read in onCreate and picks one of
 * two variants. Type 2 uses the jdid/jdoldsn parameters and its own labels; any other value uses
 * taobaoid/oldsn. A text watcher on both fields keeps the submit button enabled only while both
 * hold text. On a successful reply it asks AccountInfoActivity to reload its data, then closes
 * itself through onBackPressed.
 */
package com.lorvotor.trial.account;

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

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

public class AccountBuyBindActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the bind variant; callers pass 1 or 2, and a missing extra reads as 1.
     */
    public static final String PARAMS_TYPE = "PARAMS_TYPE";

    /**
     * Created in checkPhoneCallState, then cancelled and set to null in onDestroy.
     */
    public DataPullover pullover;

    private View            nextButton;
    private EditText        numEdit, orderEdit;
    private TextView        numLabel, nameLabel, markLabel;
    /**
     * Shared by both fields, so every keystroke in either one re-checks whether the submit button
     * may be enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButton();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };
    /**
     * Bind variant; only the value 2 selects the second branch in applyTexts and submitBind, and
     * every other value behaves as 1.
     */
    private int             type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_buy_bind);

        View titleBar = findViewById(R.id.titleBar);
        TitleBarHelper.setupTitleBar(titleBar);

        // Must run before applyTexts, which reads type; it also creates pullover before any click
        // can reach submitBind.
        checkPhoneCallState();

        initViews();
        applyTexts();
    }

    private void checkPhoneCallState() {
        pullover = new DataPullover();
        type = getIntent().getIntExtra(PARAMS_TYPE, 1);
    }

    private void initViews() {

        findViewById(R.id.common_back).setOnClickListener(this);

        nameLabel = (TextView) findViewById(R.id.name_label);
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        ScrollView panel = (ScrollView) findViewById(R.id.panel);
        // Tapping the scroll area closes the keyboard; returning false leaves the event to the
        // ScrollView so scrolling still works.
        panel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        hideKeyboard();
                    }
                }
                return false;
            }
        });
        numLabel = (TextView) findViewById(R.id.numLabel);
        numEdit = (EditText) findViewById(R.id.numEdit);
        numEdit.addTextChangedListener(textWatcher);
        orderEdit = (EditText) findViewById(R.id.orderEdit);
        orderEdit.addTextChangedListener(textWatcher);
        findViewById(R.id.btnPaste).setOnClickListener(this);
        markLabel = (TextView) findViewById(R.id.mark);

        nextButton = findViewById(R.id.btnNext);
        // Starts disabled because both fields are empty at first and the watcher fires only on
        // changes.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    private void applyTexts() {
        // Example: a PARAMS_TYPE of 3 fails this test and gets the same labels and hints as type
        // 1.
        if (type == 2) {
            nameLabel.setText("绑定京东账号");
            numLabel.setText("京东账号");
            numEdit.setHint("请输入京东账号");
            orderEdit.setHint("提供京东账号近期购买过的订单号");

            markLabel.setText("1、京东账号要求：京享值满600，小白信用满60，微信实名认证。\n2、绑定时，请您先自查。\n3、请填写正确的京东账号及该号历史购物订单，否则将影响试用进程。\n4、如有疑问，请联系您的推荐人。");
        } else {
            nameLabel.setText("绑定淘宝号");
            numLabel.setText("旺旺号");
            numEdit.setHint("请输入旺旺号");
            orderEdit.setHint("提供旺旺号近期购买过的订单号");

            markLabel.setText("1、淘宝账号要求：注册一年以上，3星以上，周平均购买率2以下。\n2、绑定时，请您先自查。\n3、请填写正确的淘宝号及该号历史购物订单，否则将影响试用进程。\n4、如有疑问，请联系您的推荐人。");
        }
    }

    private void pasteOrderNo() {
        // Setting the text fires textWatcher, so a pasted order number can enable the button
        // without any typing.
        String text = ClipboardUtil.getClipboardText();
        orderEdit.setText(text);
    }

    private void updateNextButton() {
        String num = numEdit.getText().toString();
        String orderNo = orderEdit.getText().toString();
        // Enabled only when both fields are non-empty; e.g. num "a" with an empty order field
        // disables it, and "a" with "123" enables it.
        if (TextUtils.isEmpty(num) || num.length() <= 0 || TextUtils.isEmpty(orderNo) || orderNo.length() < 0) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(numEdit);
        AppUtils.hideKeyboard(orderEdit);
    }

    private void submitBind() {
        String num = numEdit.getText().toString();
        String orderNo = orderEdit.getText().toString();

        // The field values are appended as typed, and the finished URL is signed by
        // UrlUtils.signUrl before sending.
        StringBuffer url = new StringBuffer(ApiUrls.API_2026_URL);
        if (type == 2) {
            url.append("&type=");
            url.append(2);
            url.append("&jdid=");
            url.append(num);
            url.append("&jdoldsn=");
            url.append(orderNo);
        } else {
            url.append("&type=");
            url.append(1);
            url.append("&taobaoid=");
            url.append(num);
            url.append("&oldsn=");
            url.append(orderNo);
        }

        // The loading indicator is cleared in both callback paths: on a parsed reply and on a
        // status-code failure.
        showLoading(0);
        pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url.toString()), ResultData.class, null, null, new DataCallback<ResultData>() {
            @Override
            public void onResult(ResultData result, DataPullover.PullOptions options) {
                hideLoading();

                if (result != null) {
                    // Both base code 10000 and Status 1 are required; any other pair leaves the
                    // screen open.
                    if (result.BaseStatusCode == 10000 && result.Status == 1) {
                        onBindSuccess();
                    }
                    // The server description is shown on success and failure alike, whenever it is
                    // non-empty.
                    if (!TextUtils.isEmpty(result.Description)) {
                        ToastUtils.showTextWithGravity(result.Description, Gravity.CENTER, 0);
                    }
                }
            }

            @Override
            public void onResult(int statusCode, DataPullover.PullOptions options) {
                ToastUtils.showTextWithGravity("提交失败", Gravity.CENTER, 0);
                hideLoading();
            }
        }, true);
    }

    private void onBindSuccess() {
        // Refreshes AccountInfoActivity if it is still on the ActivityStack, so the new bind state
        // shows there on return.
        AccountInfoActivity.checkPhoneCallState();
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Clicks go through only when AppUtils.isStatePair accepts this view's hash code with
        // 1000; otherwise the click is ignored.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }

        switch (v.getId()) {
            case R.id.common_back:
                onBackPressed();
                break;
            case R.id.btnPaste:
                pasteOrderNo();
                break;
            case R.id.btnNext:
                submitBind();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Hides the keyboard first, then queues a finish() 300 ms later in addition to the normal
        // back handling.
        finishHandler.sendEmptyMessageDelayed(0, 300);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The null check makes this a no-op when pullover is already cleared.
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }

        super.onDestroy();
    }

    /**
     * Assigned during field initialisation, before onCreate, so onBackPressed can post to it at
     * any time; handleMessage ignores the message content and calls finish().
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };
}
