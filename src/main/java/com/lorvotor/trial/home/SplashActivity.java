/*
 * Runs the launch flow. It asks once for consent to the user agreement and privacy policy, checks
 * permissions, then loads the zone config and runs a login task side by side. The zone config
 * callback, on success or failure, enters HomeActivity no sooner than one second after creation.
 * The login task is rerun on a 300 ms delay, up to three times, until its success callback stops
 * the retries. The splash finishes itself one second after starting HomeActivity.
 */
package com.lorvotor.trial.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.dialog.PersonalInfoDialog;
import com.lorvotor.trial.home.dialog.ResultCallback;
import com.lorvotor.trial.login2.LoginCallback;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.PermissionUtils;
import com.solmevo.trial.util.PreferenceUtils;
import com.lorvotor.trial.util.cache.StoragePaths;

public class SplashActivity extends BaseActivity {
    private static final int MSG_LOAD_CONFIG = 10000;

    private long startTime = 0;

    /**
     * Minimum time the splash stays on screen before HomeActivity starts.
     */
    private final long splashDurationMs = 1000;
    /**
     * Guards enterHome so HomeActivity is started only once, even if the config callback fires
     * more than once.
     */
    private boolean launched = false;
    private com.lorvotor.trial.dialog.BaseDialog dialog;
    private DataPullover pullover;
    /**
     * Number of login retries already scheduled. Setting it to 3 stops any further retries.
     */
    private int retryCount;

    /**
     * Runs the login task again when a delayed retry message arrives.
     */
    private Handler retryHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_LOAD_CONFIG:
                    runStartupTask();
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    };
    private Handler finishHandler = new Handler() {
        public void handleMessage(Message message) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle arg0) {
        // Window features must be requested before the content view is set, so these calls run
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(arg0);
        setContentView(R.layout.main);
        startTime = System.currentTimeMillis();

        // The consent flag is read only after PreferenceUtils has been initialised with the
        // version name.
        PreferenceUtils.init(ApplicationInit.versionName);
        boolean isAgreePrivacyFile=PreferenceUtils.getBoolean("isAggreeProtocol");
        if ( !isAgreePrivacyFile) {
            showPrivacyDialog("用户协议与隐私政策", "暂不使用", "同意");
        } else {
            // When permissions are missing, they are requested and loading does not start from
            // here.
            if (PermissionUtils.hasPermissions(this)) {
                checkPhoneCallState();
            } else {
                PermissionUtils.requestPermissions(this);
            }
        }
    }

    public void checkPhoneCallState() {
        createPullover();
        noop();
        loadData();
    }

    private void noop() {}

    private void createPullover() {
        pullover = new DataPullover();
    }

    private void loadData() {
        // The config fetch and the login task start together. Entering home depends only on the
        // config callback, not on login.
        fetchZoneConfig();
        runStartupTask();
    }

    @Override
    protected void onDestroy() {
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }
        super.onDestroy();
    }

    private void fetchZoneConfig() {
        StyleZoneManager.loadZoneConfig(pullover, ApplicationInit.isUpgraded, new DataCallback<ZoneConfigData>() {
            @Override
            public void onResult(ZoneConfigData configData,
                                 DataPullover.PullOptions options) {// 接口返回成功
                enterHome();
            }

            @Override
            public void onResult(int errorCode,
                                 DataPullover.PullOptions options) {// 接口返回失败
                enterHome();
            }
        });
    }

    private void runStartupTask() {
        new LoginTask(getBaseContext(), new LoginCallback() {
            @Override
            public void onSuccess() {
                // Raising the count to the limit makes scheduleRetry do nothing afterwards.
                retryCount = 3; // no need retry
            }

            @Override
            public void onComplete(boolean success) {
                // Runs after every login attempt, so each attempt that has not set the count to 3
                // schedules one more.
                scheduleRetry();
            }
        }, false, false).execute();
    }

    private void scheduleRetry() {
        // retryCount is 0, 1 and 2 before the three allowed retries. Once it reaches 3, no message
        // is sent.
        if (retryHandler != null && retryCount < 3) {
            retryCount++;
            retryHandler.sendEmptyMessageDelayed(MSG_LOAD_CONFIG, 300);
        }
    }

    private void enterHome() {
        if (launched) {
            return;
        }
        launched = true;
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        // Example: 300 ms after creation the delay is 700 ms. After 1500 ms it is 0, and
        // HomeActivity starts at once.
        long delay = elapsed < splashDurationMs ? (splashDurationMs - elapsed) : 0;

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // After an upgrade, the icon drawable is first written to the backup path. A
                // failure is only printed, and HomeActivity still starts.
                if(ApplicationInit.isUpgraded){
                    try {
                        String alternativeFile=StoragePaths.getFullPath("/download/backup/icon.jpg");
                        FileUtil.saveResourceBitmap(SplashActivity.this,alternativeFile,R.drawable.icon);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    Intent intent=new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent=new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
                // The splash closes itself one second after HomeActivity is started.
                if (finishHandler != null)
                    finishHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }.sendEmptyMessageDelayed(0, delay);
    }


    private void showPrivacyDialog(String title,String cancelText,String confirmText){
        PersonalInfoDialog dialog =null;
        dialog =new PersonalInfoDialog(this, new ResultCallback() {
            @Override
            public void onConfirm(Object userdata1, boolean result) {
                // Consent is stored so the dialog is not shown again. The same permission check as
                // in onCreate then runs.
                PreferenceUtils.putBoolean("isAggreeProtocol", true);
                if (PermissionUtils.hasPermissions(SplashActivity.this)) {
                    checkPhoneCallState();
                } else {
                    PermissionUtils.requestPermissions(SplashActivity.this);
                }
            }

            @Override
            public void onCancel(Object userdata1, boolean result) {
                // Declining the dialog closes the splash without loading anything. The
                // CancelListener below does the same.
                finish();
            }
        },new PersonalInfoDialog.CancelListener(){
            @Override
            public void onCancel(boolean result) {
                finish();
            }
        }, title,cancelText,confirmText,false);
        if (dialog != null && !isFinishing()) {
            dialog.show();
        }
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.applyWindowParamsWithGravity(1.0, 0.0, getWindowManager().getDefaultDisplay(), 1.0f,  Gravity.CENTER);
    }


}
