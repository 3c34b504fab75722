/*
 * Shows a confirmation dialog for cancelling one download, sized to 85% of the screen width, using
 * the id, type, idstr and path values from the starting Intent. The activity binds to
 * DownloadManagerService in onResume and unbinds in onDestroy. The serviceBound flag turns
 * repeated resumes into a single bind, matched by a single unbind. The controller that the confirm
 * button uses arrives later through the connection callback, so it is set only once the service
 * has connected.
 */
package com.lorvotor.trial.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ServiceHelper;

public class DownloadAppDialogActivity extends Activity {
    private int downloadId;
    private int downloadType;
    private String appIdString;
    private String filePath;
    /**
     * Stays null until onServiceReady runs. A confirm tap before then makes the resumeDownload
     * call throw, and the click handler's catch logs it, which skips the database delete that
     * follows.
     */
    private IDownloadService downloadController = null;
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new DownloadServiceConnection() {
        @Override
        public void onServiceReady() {
            try {
                // 获取下载服务控制器
                downloadController = this.getService();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取屏幕尺寸
        Display dp = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // For example, a display 1080 pixels wide gives a window width of (int)(1080 * 0.85) =
        // 918.
        lp.width = (int) (dp.getWidth() * 0.85f);//设置活动窗口宽度为屏幕宽度的85%
        this.getWindow().setAttributes(lp);
        // Missing integer extras fall back to 0. Missing string extras leave appIdString and
        // filePath null.
        downloadId = getIntent().getIntExtra("id", 0);
        downloadType = getIntent().getIntExtra("type", 0);
        appIdString = getIntent().getStringExtra("idstr");
        filePath = getIntent().getStringExtra("path");
        // Id 0 is the only case onCreateDialog builds, so this opens the confirm/cancel dialog.
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("是否取消下载？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // The notification, controller and database steps run only when
                                // idstr is non-empty. cancelDownload below runs either way, keyed
                                // by the integer id.
                                if (!TextUtils.isEmpty(appIdString)) {
                                    try {
                                        DownloadNotifier.getInstance().cancelNotification(appIdString);
                                        downloadController.resumeDownload(downloadType, appIdString);
                                        DownloadDatabase.deleteByIdOrPath(DownloadAppDialogActivity.this, downloadType, appIdString, filePath);
                                    } catch (Exception ex) {
                                        Logger.error(ex);
                                    }
                                }
                                PushAppDownloadService.cancelDownload(downloadId);
                                dialog.dismiss();
                                // Finishing the activity leads to onDestroy, which releases the
                                // service binding.
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                return builder.create();
        }
        return super.onCreateDialog(downloadId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because serviceBound stays true until onDestroy, later onResume calls do not bind again.
        bindDownloadService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDownloadService();
    }

    /**
     * 绑定下载服务
     */
    private void bindDownloadService() {
        // 绑定服务
        if (!serviceBound) {
            ServiceHelper.getInstance().bindService(getApplicationContext(), DownloadManagerService.class, null, serviceConnection, Context.BIND_AUTO_CREATE, true);
            serviceBound = true;
        }
    }

    /**
     * 解除绑定下载服务
     */
    private void unbindDownloadService() {
        // 解绑服务
        if (serviceBound) {
            // The last argument is true only when DownloadDatabase reports no pending downloads.
            ServiceHelper.getInstance().unbindService(getApplication(), DownloadManagerService.class, serviceConnection, !DownloadDatabase.hasPendingDownloads());
            serviceBound = false;
        }
    }
}
