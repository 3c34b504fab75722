/*
 * Settings screen that shows the cache size and app version, and offers a login or logout entry.
 * Each onResume recomputes the cache size through ClearCacheActivity.calculateCacheSize, and the
 * clear-cache row opens ClearCacheActivity only when that size is nonzero. The login row goes
 * through LoginGuard, so the logout confirmation appears only for a logged-in user. Confirming
 * shows a loading indicator and calls ThirdLoginManager.logout. Its callbacks hide the indicator,
 * then either reset state and close the screen or show a failure toast. Activity results are
 * forwarded to the login manager.
 */
package com.lorvotor.trial.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.update.UpdateChecker;
import com.lorvotor.trial.login.LoginUserInfo;
import com.lorvotor.trial.login.ThirdLoginManager;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FileUtil;

/**
 * 设置主界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView clearCacheText;
    private TextView currentVersionText;

    /**
     * Created in onCreate; used both for logout and for receiving forwarded activity results.
     */
    private ThirdLoginManager loginManager;
    private TextView loginOutText;

    /**
     * Created lazily on the first version-row tap, reused on later taps, and released in
     * onDestroy.
     */
    private UpdateChecker loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        systemBarManager.adjustTitleBar(findViewById(R.id.titleBar));

        initLoginManager();

        initViews();
    }

    private void initLoginManager() {
        loginManager = new ThirdLoginManager(this);
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.name_label)).setText(R.string.setting);

        findViewById(R.id.panel_clear_cache).setOnClickListener(this);
        clearCacheText = (TextView) findViewById(R.id.clear_cache);

        findViewById(R.id.panel_new_version).setOnClickListener(this);
        currentVersionText = (TextView) findViewById(R.id.current_version);
        // Fills the current_version string's placeholder with ApplicationInit.versionName.
        final String versionAsserts = getString(R.string.current_version, ApplicationInit.versionName);
        currentVersionText.setText(versionAsserts);

        findViewById(R.id.panel_login).setOnClickListener(this);
        loginOutText = (TextView) findViewById(R.id.login_out);
        // The label is chosen from SessionManager.isLoggedIn() when the views are built;
        // performLogout and checkPhoneCallState change it afterwards.
        if (SessionManager.isLoggedIn()) {
            loginOutText.setText(R.string.setting_loginout);
        } else {
            loginOutText.setText(R.string.setting_loginin);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click is dropped when AppUtils.isStatePair returns false for this view's hash code
        // and 1000, so every branch below is gated by that check.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }

        switch (v.getId()) {
            case R.id.panel_clear_cache:
                openClearCache();
                break;
            case R.id.panel_new_version:
                if (loadingDialog == null) {
                    loadingDialog = UpdateChecker.create(this, true, true);
                }
                // The second check covers a null result from create: nothing happens, and the
                // field stays null so the next tap calls create again.
                if (loadingDialog != null) {
                    loadingDialog.checkUpdate(true);
                }
                break;
            case R.id.panel_login:
                requestLogout();
                break;
            case R.id.common_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputing on every resume keeps the shown size current after returning from
        // ClearCacheActivity, and keeps totalSize fresh for openClearCache.
        if (clearCacheText != null) {
            ClearCacheActivity.calculateCacheSize();
            clearCacheText.setText(FileUtil.formatSize(ClearCacheActivity.totalSize));
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.release();
        }
        super.onDestroy();
    }

    private void openClearCache() {
        // A zero total means the size pass found nothing, so a toast replaces the cleanup screen.
        // ClearCacheActivity is thereby only started with a nonzero divisor for its progress
        // percentage.
        if (ClearCacheActivity.totalSize == 0) {
            ToastUtils.showShortResource(R.string.clear_cache_none);
        } else {
            startActivity(new Intent(this, ClearCacheActivity.class));
        }
    }

    private void requestLogout() {
        // The confirm dialog is shown only from onLoggedIn; onLoginCancelled does nothing, so
        // declining login leaves the screen as it was.
        LoginGuard.getInstance().requireLogin(this, new LoginGuard.LoginListener() {
            @Override
            public void onLoggedIn() {
                showLogoutConfirm();
            }

            @Override
            public void onLoginCancelled() {
            }
        });
    }

    private void showLogoutConfirm() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage(R.string.setting_check_loginout);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The loading indicator is shown before logout starts. The success and failure paths hide it.
                showLoading(1);
                performLogout();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    private void performLogout() {
        if (loginManager != null) {
            loginManager.logout(new ThirdLoginManager.ThirdLoginCallback() {
                @Override
                public void onSuccess(LoginUserInfo userInfo) {
                    loginOutText.setText(R.string.setting_loginin);
                    // Stored third-party user info is cleared only when ThirdLoginManager reports
                    // a third-party login; the label is reset to the login text in every success
                    // case.
                    if (ThirdLoginManager.isThirdLogin()) {
                        ThirdLoginManager.clearUserInfo();
                    }

                    hideLoading();

                    // 重置数据状态为待加载
                    HomeActivity.pendingRefresh = true;

                    finish();
                }

                @Override
                public void onFailure() {
                    // On failure the screen stays open and the label keeps the logout text.
                    hideLoading();
                    ToastUtils.showShortResource(R.string.loginout_fail);
                }
            });
        }
    }

    /**
     * Switches the label to the logout text, which matches the logged-in state. The null check is
     * needed because the label exists only after initViews.
     */
    public void checkPhoneCallState() {
        if (loginOutText != null) {
            loginOutText.setText(R.string.setting_loginout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to ThirdLoginManager, which exists once onCreate has run.
        if (loginManager != null) {
            loginManager.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
