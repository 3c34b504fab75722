/*
 * Shows a member's promotion status, and lets the member apply for promotion or copy a contact ID
 * and open an external chat app. onCreate binds the views and then requests the status data. A
 * reply with status code 10000 is cached in promotionData and rendered, and that cached object
 * then gates both the upgrade request and the copy action. The upgrade call goes to a second
 * endpoint, reports its outcome in a toast and, on promotion, sets a flag on HomeActivity.
 * onDestroy cancels and clears the puller, and the null checks before each request depend on that.
 */
package com.lorvotor.trial.promotion;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.netprotocol.PromotionAlliesData;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

public class PromotionAlliesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate and set to null in onDestroy; both requests check it first, so neither
     * starts after the screen is destroyed.
     */
    private DataPullover dataPuller;
    /**
     * Last successful status reply; it stays null until the first fetch succeeds, so the promotion
     * and copy clicks do nothing before then.
     */
    private PromotionAlliesData promotionData;
    private TextView nameLabel;
    private View promotionPanel;
    private TextView method1Text;
    private TextView currentSituationText;
    private TextView method1RemarkText;
    private TextView weixinText;
    private TextView copyWeixinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_allies);
        TitleBarHelper.setupTitleBar(findViewById(R.id.titleBar));
        // The puller has to exist before loadPromotionData runs, or the fetch is skipped by its
        // null check.
        initDataPuller();
        bindViews();
        loadPromotionData();
    }

    private void initDataPuller() {
        dataPuller = new DataPullover();
    }

    private void bindViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        nameLabel =  findViewById(R.id.name_label);
        promotionPanel = findViewById(R.id.promotion_panel);
        method1Text =  findViewById(R.id.method1);
        currentSituationText =  findViewById(R.id.currentSituation);
        method1RemarkText =  findViewById(R.id.method1Remark);
        findViewById(R.id.btnPromotion).setOnClickListener(this);
        weixinText =  findViewById(R.id.weixin);
        copyWeixinButton =  findViewById(R.id.copy_weixin);
        copyWeixinButton.setOnClickListener(this);
    }

    private void loadPromotionData() {
        if (dataPuller != null)
            dataPuller.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, ApiUrls.API_2019_URL), PromotionAlliesData.class, null, null, new DataCallback<PromotionAlliesData>() {
                @Override
                public void onResult(PromotionAlliesData retData, DataPullover.PullOptions c1) {
                    // A null reply or any code other than 10000 is passed to the error overload,
                    // which is empty here, so the views keep whatever they already show.
                    if (retData != null && retData.BaseStatusCode == 10000) {
                        promotionData = retData;
                        showPromotionInfo();
                    } else
                        onResult(0, c1);
                }

                @Override
                public void onResult(int errCode, DataPullover.PullOptions c1) {}
            }, true);
    }

    private void showPromotionInfo() {
        if (promotionData != null) {
            // Role 1 hides the promotion panel and switches the title and copy-button text; any
            // other role value, for example 0, shows the panel.
            boolean isNetworker = promotionData.PromotionRole == 1;
            nameLabel.setText(isNetworker ? "会员中心" : "晋升盟主");
            promotionPanel.setVisibility(isNetworker ? View.GONE : View.VISIBLE);
            method1Text.setText(promotionData.Method1);
            currentSituationText.setText(promotionData.CurrentSituation);
            method1RemarkText.setText(promotionData.Method1Remark);
            weixinText.setText(promotionData.wx);
            copyWeixinButton.setText(isNetworker ? "复制添加好友" : "复制添加好友，快速晋升盟主");
        }
    }

    @Override
    public void onClick(View v) {
        // ignore repeated clicks on the same view within 1000 ms
        if (!AppUtils.isStatePair(v.hashCode(), 1000))
            return;
        switch (v.getId()) {
        case R.id.common_back:
            finish();
            break;
        case R.id.btnPromotion:
            applyUpgrade();
            break;
        case R.id.copy_weixin:
            // The chat app is opened only when the clipboard call reports success; without cached
            // data nothing happens.
            if (promotionData != null && ClipboardUtil.copyToClipboard(promotionData.wx)) {
                ToastUtils.show("已成功复制微信号，正在前往微信", Gravity.CENTER, 0);
                openWeixin();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        if (dataPuller != null) {
            // The puller is cancelled before it is dropped; after that, the null checks make later
            // clicks skip their requests.
            dataPuller.cancel();
            dataPuller = null;
        }
        super.onDestroy();
    }

    /**
     * 申请升级
     */
    private void applyUpgrade() {
        if (promotionData != null) {
            // IsUpdate has to be exactly 1 for the request to be sent; any other value only shows
            // the not-qualified toast.
            if (promotionData.IsUpdate == 1) {
                if (dataPuller != null)
                    dataPuller.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, ApiUrls.API_2020_URL), ResultData.class, null, null, new DataCallback<ResultData>() {
                        @Override
                        public void onResult(ResultData applyData, DataPullover.PullOptions c1) {
                            if (applyData != null && applyData.BaseStatusCode == 10000) {
                                // Status 1 and status -2 both count as promoted; any other status,
                                // for example 0, leaves the panel visible and uses the failure
                                // text when Description is empty.
                                boolean hadPromote = applyData.Status == 1 || applyData.Status == -2;
                                if (hadPromote) {
                                    if (promotionPanel != null)
                                        promotionPanel.setVisibility(View.GONE);
                                    // Sets a static flag on HomeActivity; this screen hides the
                                    // panel at once and does not refetch its own data.
                                    HomeActivity.pendingRefresh = true;
                                }
                                // A non-empty Description from the server takes priority over the
                                // local success or failure message.
                                if (!TextUtils.isEmpty(applyData.Description))
                                    ToastUtils.show(applyData.Description, Gravity.CENTER, 0);
                                else
                                    ToastUtils.show(hadPromote ? "晋升成功" : "晋升失败", Gravity.CENTER, 0);
                            } else
                                onResult(0, c1);
                        }

                        @Override
                        public void onResult(int errCode, DataPullover.PullOptions c1) {
                            // Reached directly from the puller's error path, and from the success
                            // overload when the reply is null or its code is not 10000.
                            ToastUtils.show("晋升失败", Gravity.CENTER, 0);
                        }
                    }, true);
            } else
                ToastUtils.show("对不起，您还不满足当前升级要求！", Gravity.CENTER, 0);
        }
    }

    private void openWeixin() {
        // Starts the installed app's launcher activity by explicit component name;
        // FLAG_ACTIVITY_NEW_TASK lets it open in its own task.
        if (AppUtils.isPackageInstalled("com.tencent.mm")) {
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivity(intent);
        } else
            ToastUtils.show("您还未安装微信，请下载安装！", Gravity.CENTER, 0);
    }
}
