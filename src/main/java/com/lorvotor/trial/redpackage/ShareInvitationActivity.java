/*
 * Shows a non-dismissable dialog that advertises the invite award amount and offers to share an
 * invitation. RedPackageLauncher opens it at most once per interval. The award shown comes from
 * StyleZoneManager.getInviteAwardFee. The share button asks LoginGuard for a login on a new
 * screen, then opens the inviting page URL. Every outcome of the dialog, whether skip, a cancelled
 * login or a successful share, finishes the activity.
 */
package com.lorvotor.trial.redpackage;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.AppUtils;

public class ShareInvitationActivity extends BaseActivity implements View.OnClickListener {
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_share_invitation);
        disableTouchFilter();
        initData();
        initViews();
    }

    private void initData() {

    }

    private void initViews() {
        contentView = (TextView) findViewById(R.id.content);
        AppUtils.applyAmountStyle(contentView);
        // The fee is placed after a ¥ sign exactly as StyleZoneManager returns it, with no
        // formatting applied here.
        contentView.setText("¥" + StyleZoneManager.getInviteAwardFee());

        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click that AppUtils.isStatePair rejects for this view's hash code and 1000 does
        // nothing, so neither skip nor share runs.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }
        switch (v.getId()) {
        case R.id.skip:
            finish();
            break;
        case R.id.share:
            // Unlike RedPackageActivity, a cancelled login here also closes the dialog. The page
            // URL is passed both to LoginGuard and to AppUtils.openUrl after login.
            LoginGuard.getInstance().requireLoginNewScreen(ShareInvitationActivity.this, new LoginGuard.LoginListener() {

                @Override
                public void onLoginCancelled() {
                    finish();
                }

                @Override
                public void onLoggedIn() {
                    AppUtils.openUrl(ShareInvitationActivity.this, ApiUrls.PAGE_INVITING_APPRENTICE_URL);
                    finish();
                }

            }, ApiUrls.PAGE_INVITING_APPRENTICE_URL, false);
            break;
        default:
            break;
        }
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
        super.onDestroy();
    }

}
