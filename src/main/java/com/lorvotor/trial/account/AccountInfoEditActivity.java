/*
 * Lets the user enter two contact ids (the wx and qq fields) and a gender, then submits them with
 * type=0 to the same URL the bind screen uses. Text watchers and the two gender views each re-run
 * updateNextButton, which enables submit only when all three inputs are valid. A successful reply
 * refreshes AccountInfoActivity and closes this screen through onBackPressed.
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
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

public class AccountInfoEditActivity extends BaseActivity implements View.OnClickListener {
    public DataPullover pullover;

    private View     nextButton;
    private EditText wxEdit, qqEdit;
    private View     manView, womanView;

    /**
     * 0 means no choice has been made yet, which keeps the submit button disabled until selectSex
     * sets 1 or 2.
     */
    private int sex = 0; //1：男，2：女
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateNextButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_edit);

        View titleBar = findViewById(R.id.titleBar);
        TitleBarHelper.setupTitleBar(titleBar);

        // Only creates pullover; it must run before any click can reach submitInfo.
        checkPhoneCallState();

        initViews();
    }

    private void checkPhoneCallState() {
        pullover = new DataPullover();
    }

    private void initViews() {

        findViewById(R.id.common_back).setOnClickListener(this);

        TextView nameLabel = (TextView) findViewById(R.id.name_label);
        nameLabel.setText("个人信息维护");
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        ScrollView panel = (ScrollView) findViewById(R.id.panel);
        // Tapping the scroll area hides the keyboard; returning false lets the ScrollView still
        // handle the touch.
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
        wxEdit = (EditText) findViewById(R.id.wxNum);
        wxEdit.addTextChangedListener(textWatcher);
        qqEdit = (EditText) findViewById(R.id.qqNum);
        qqEdit.addTextChangedListener(textWatcher);
        manView = findViewById(R.id.man);
        manView.setOnClickListener(this);
        womanView = findViewById(R.id.woman);
        womanView.setOnClickListener(this);

        nextButton = findViewById(R.id.btnNext);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    private void updateNextButton() {
        String wx = wxEdit.getText().toString();
        String qq = qqEdit.getText().toString();
        // Each id needs at least 6 characters and a gender must be chosen; e.g. wx "abcdef" with
        // qq "12345" stays disabled until qq gets a sixth character.
        if (TextUtils.isEmpty(wx) || wx.length() < 6 || TextUtils.isEmpty(qq) || qq.length() < 6 || sex <= 0) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(wxEdit);
        AppUtils.hideKeyboard(qqEdit);
    }

    /**
     * Gender is not text, so the watcher never fires for it and this method calls updateNextButton
     * itself. Selecting one view deselects the other.
     */
    private void selectSex(int flag) {
        sex = flag;
        manView.setSelected(flag == 1);
        womanView.setSelected(flag == 2);
        updateNextButton();
    }

    private void submitInfo() {
        String wx = wxEdit.getText().toString();
        String qq = qqEdit.getText().toString();

        // The values are appended as typed with type 0, and the URL is then signed by
        // UrlUtils.signUrl.
        StringBuffer url = new StringBuffer(ApiUrls.API_2026_URL).append("&type=").append(0).append("&weixin=").append(wx).append("&qq=").append(qq).append("&usex=").append(sex);

        showLoading(0);
        pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url.toString()), ResultData.class, null, null, new DataCallback<ResultData>() {
            @Override
            public void onResult(ResultData result, DataPullover.PullOptions options) {
                hideLoading();

                if (result != null) {
                    // Both base code 10000 and Status 1 are needed; the description toast below
                    // shows either way.
                    if (result.BaseStatusCode == 10000 && result.Status == 1) {
                        onSubmitSuccess();
                    }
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

    private void onSubmitSuccess() {
        // Reloads AccountInfoActivity if it is on the ActivityStack, so the new values show there
        // on return.
        AccountInfoActivity.checkPhoneCallState();
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnNext:
                submitInfo();
                break;
            case R.id.man:
                selectSex(1);
                break;
            case R.id.woman:
                selectSex(2);
                break;
            case R.id.common_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Queues finish() after 300 ms alongside the normal back handling, once the keyboard is
        // hidden.
        finishHandler.sendEmptyMessageDelayed(0, 300);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }

        super.onDestroy();
    }

    /**
     * Initialised with the other fields before onCreate, so onBackPressed can always post to it.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };
}
