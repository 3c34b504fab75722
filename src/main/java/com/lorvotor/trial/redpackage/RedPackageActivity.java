/*
 * Shows a non-dismissable dialog where the user types an invitation code and, after login, binds
 * it to their account. onCreate creates the DataPullover in initData before wiring the views, and
 * onDestroy cancels and clears it. The open button goes through LoginGuard, then
 * bindInvitationCode sends the code to a signed URL. A successful reply hands the bonus to
 * RedPackageOpenedActivity and finishes, while failures only toast and leave the dialog open for
 * another try.
 */
package com.lorvotor.trial.redpackage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.netprotocol.BindInvitationCodeData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

public class RedPackageActivity extends BaseActivity implements View.OnClickListener {
    private EditText inputEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the window do not close it, so the user must press skip or finish a
        // successful bind.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_red_package);
        disableTouchFilter();
        initData();
        bindViews();
    }

    private void initData() {
        dataPuller = new DataPullover();
    }

    private void bindViews() {
        inputEdit = (EditText) findViewById(R.id.input);
        findViewById(R.id.btnOpen).setOnClickListener(this);
        findViewById(R.id.skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs before the AppUtils.isStatePair check, so the keyboard is hidden even for clicks
        // that check then ignores.
        hideKeyboard();
        // Clicks for which AppUtils.isStatePair returns false for this view's hash code and 1000
        // are dropped before any action.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }
        switch (v.getId()) {
        case R.id.btnOpen:
            // Binding only starts once a login is confirmed; cancelling the login does nothing and
            // keeps the dialog showing.
            LoginGuard.getInstance().requireLogin(RedPackageActivity.this, new LoginGuard.LoginListener() {

                @Override
                public void onLoginCancelled() {
                }

                @Override
                public void onLoggedIn() {
                    bindInvitationCode();
                }

            });
            break;
        case R.id.skip:
            finish();
            break;
        default:
            break;
        }
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(inputEdit);
    }

    @Override
    protected void overrideEnterAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void overrideExitAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the request and nulling the field stops bindInvitationCode from starting new
        // work, since it returns early when dataPuller is null.
        if (dataPuller != null) {
            dataPuller.cancel();
            dataPuller = null;
        }
        super.onDestroy();
    }

    /**
     * Created in initData and cleared in onDestroy, so it is non-null only while the activity is
     * alive.
     */
    private DataPullover dataPuller;

    private void bindInvitationCode() {
        // Returns silently if the activity is already destroyed or the view is not bound.
        if (dataPuller == null || inputEdit == null || inputEdit.getText() == null) {
            return;
        }
        String content = inputEdit.getText().toString();
        // An empty field never reaches the network; the user gets a prompt toast instead.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show("请输入邀请码", Gravity.CENTER, 0);
            return;
        }
        // The typed code is added as the invitationcode query parameter on the bind URL, and the
        // whole URL is then signed by UrlUtils.signUrl.
        StringBuffer buf = new StringBuffer(ApiUrls.BIND_INVITATION_CODE_URL).append("&invitationcode=").append(content);
        // Both callback overloads call hideLoading, so the indicator is cleared whichever way the
        // request ends.
        showLoading(0);
        dataPuller
                .submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, buf.toString()), BindInvitationCodeData.class, null, null,
                        new DataCallback<BindInvitationCodeData>() {

                            @Override
                            public void onResult(BindInvitationCodeData data, DataPullover.PullOptions pullOpts) {
                                hideLoading();
                                boolean success = false;
                                // Success needs a non-null reply with BaseStatusCode 10000 and
                                // Status 1; any other combination is treated as failure.
                                if (data != null && data.BaseStatusCode == 10000 && data.Status == 1) {
                                    success = true;
                                    showBindSuccess(data.Bonus);
                                }
                                if (!success) {
                                    // A failed reply that has no Description, or a null reply,
                                    // shows nothing and simply leaves the dialog open.
                                    if (data != null && TextUtils.isEmpty(data.Description) == false) {
                                        ToastUtils.show(data.Description, Gravity.CENTER, 0);
                                    }
                                }
                            }

                            @Override
                            public void onResult(int returnCode, DataPullover.PullOptions pullOpts) {
                                hideLoading();
                                ToastUtils.show("绑定邀请码失败", Gravity.CENTER, 0);
                            }

                        }, true);
    }

    /**
     * Toasts, opens the red package with the bonus and closes.
     */
    private void showBindSuccess(String content) {
        ToastUtils.show("绑定成功！", Gravity.CENTER, 0);
        startActivity(new android.content.Intent(this, RedPackageOpenedActivity.class)
                .putExtra(RedPackageOpenedActivity.EXTRA_PARAMS_MONEY, content));
        finish();
    }

}
