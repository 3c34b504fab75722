/*
 * Shows a submitted evaluation report for a goods and trial pair. After validating both ids from
 * the intent it requests the report, and a successful response fills in the text, the image strip
 * and a friendly time. onDestroy cancels any pending request.
 */
package com.lorvotor.trial.Goods;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.image.selector.ImageSelectorHelper;
import com.lorvotor.trial.netprotocol.TrialDetailData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.UrlUtils;

import java.util.ArrayList;
import java.util.Date;

public class AppraiseReportActivity extends BaseActivity implements View.OnClickListener {

    public static String EXTRA_GOODS_ID = "params_goods_id";
    public static String EXTRA_TRIAL_ID = "params_trial_id";

    private int goodsId;
    private int trialId;

    public DataPullover pullover;

    private TextView contentView;

    private LinearLayout imagePanel;

    private TextView timeView;

    private com.lorvotor.trial.netprotocol.TrialDetailData report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appraise_report);

        StatusBarUtil.fitStatusBarView(findViewById(R.id.titleBar));

        // Ids default to 0 when absent, which fails the check below and closes the screen before
        // any request is made.
        initIntentParams();

        if (goodsId <= 0 || trialId <= 0) {
            finish();
        } else {
            initViews();
            // Runs after initViews because the callback writes into the views that initViews looks
            // up.
            checkPhoneCallState();
        }
    }

    private void initIntentParams() {
        goodsId = getIntent().getIntExtra(EXTRA_GOODS_ID, 0);
        trialId = getIntent().getIntExtra(EXTRA_TRIAL_ID, 0);

        pullover = new DataPullover();
    }

    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.name_label)).setText("评价报告");
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        contentView = (TextView) findViewById(R.id.content);

        imagePanel = (LinearLayout) findViewById(R.id.img_panel);

        timeView = (TextView) findViewById(R.id.time);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 请求评价报告数据
     */
    public void checkPhoneCallState() {
        if (pullover != null) {
            showLoading(0);

            StringBuffer urlPath = new StringBuffer(ApiUrls.API_2012_URL).append("&goodsid=").append(goodsId)
                    .append("&trialid=").append(trialId);

            pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                    UrlUtils.signUrl(null, urlPath.toString()),
                    TrialDetailData.class, null, null, new DataCallback<com.lorvotor.trial.netprotocol.TrialDetailData>() {
                        @Override
                        public void onResult(com.lorvotor.trial.netprotocol.TrialDetailData result, DataPullover.PullOptions options) {
                            AppraiseReportActivity.this.hideLoading();
                            if (result != null) {
                                if (result.BaseStatusCode == 10000) {
                                    report = result;
                                    showReport();
                                }
                            }
                        }

                        @Override
                        public void onResult(int result, DataPullover.PullOptions options) {
                            AppraiseReportActivity.this.hideLoading();
                        }

                    }, true);
        }
    }

    private void showReport() {
        try {
            if (report != null) {
                contentView.setText(report.EvaluationContent);
                if (!TextUtils.isEmpty(report.EvaluationImg)) {
                    // EvaluationImg is treated as a bracketed list of quoted strings: the outer
                    // characters are cut, the rest is split on commas, and each item loses its
                    // first and last character. For example, ["a.jpg","b.jpg"] yields a.jpg and
                    // b.jpg.
                    String imgs = report.EvaluationImg.substring(1, report.EvaluationImg.length() - 1);
                    String[] imgArray = imgs.split(",");
                    ArrayList<String> array = new ArrayList<>();
                    String img;
                    for (int i = 0; i < imgArray.length; i++) {
                        img = imgArray[i];
                        img = img.substring(1, img.length() - 1);
                        array.add(img);
                    }
                    ImageSelectorHelper.showImages(this, imagePanel, array, 150);
                }

                // EvaluationTime is read as epoch milliseconds; a non-numeric value throws and
                // falls into the catch below.
                if (!TextUtils.isEmpty(report.EvaluationTime)) {
                    timeView.setText(DateUtils.friendlyTime(
                            new Date(Long.valueOf(report.EvaluationTime))));
                }
            }
        } catch (Exception e) {
            // Any parse error, such as an image string shorter than two characters, is logged and
            // the screen is closed.
            Logger.error(e);
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending fetch; checkPhoneCallState checks the field, so it sends nothing
        // once the field is null.
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks proceed only when AppUtils.isStatePair(v.hashCode(), 1000) returns true.
        if (!AppUtils.isStatePair(v.hashCode(), 1000))
            return;

        if (v.getId() == R.id.common_back) {
            onBackPressed();
        }
    }
}
