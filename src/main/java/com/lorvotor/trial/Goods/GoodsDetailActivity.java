/*
 * Shows the detail page of one goods item. The id from the launching intent drives a signed fetch,
 * and a successful result is stored in goodsDetail and drawn into an image pager, text fields, a
 * countdown, a details list and a guide tab. Pull-to-refresh repeats the same fetch. Applying
 * needs login, and for activity types 3 and 4 also certification, then a notice dialog whose
 * confirm button unlocks after three seconds. Sharing captures the info panel, plus the logo panel
 * once the logo has loaded, into one bitmap that is kept in shareData and reused by later clicks.
 */
package com.lorvotor.trial.Goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.account.AccountInfoActivity;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.netprotocol.GoodsDetailData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.umeng.ShareHelper;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ScreenSize;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MetaRefreshGroup;
import com.lorvotor.trial.view.PagerLayout;
import com.lorvotor.trial.view.RefreshGroup;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;

/**
 * 商品详情
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    /** param: goods id */
    public static String EXTRA_GOODS_ID = "params_googs_id";

    /**
     * Read from the intent extra. When it is empty the activity finishes before any view is set
     * up, so every later method can assume it is non-empty.
     */
    private String goodsId;// 商品id
    /**
     * Holds the last response whose status was 10000 and stays null until one arrives. The apply
     * button state, the apply flow and the extra passed to ApplyTrialActivity all read it.
     */
    private GoodsDetailData goodsDetail;

    /**
     * A value of 1 shows the guide tab, and any other value shows the details panel.
     */
    private int selectedTab = 0;
    /**
     * Taken once when the activity is built. It sets the pager height so the pager is square,
     * positions the share button below the pager, and sets the width of the share bitmap.
     */
    private int screenWidth = ScreenSize.getCurrent().width;

    private MetaRefreshGroup refreshGroup;
    private ScrollView scrollView;

    private PagerLayout imagePager;
    private TextView activityNameText;
    private TextView priceText;
    private TextView returnMoneyText;
    private TextView titleText;
    private TextView numText;
    private TextView applyNumText;
    private TextView winNumText;
    private TextView cautionMoneyText;
    private View shareButton;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;

    private LinearLayout infoPanel;
    private LinearLayout sharePanel;
    private View bar0Line;
    private View bar1Line;
    private LinearLayout bar0Panel;
    private TextView bar1Panel;

    private TextView applyButton;

    public DataPullover dataPullover;
    /** Image Load */
    public ImageLoader imageLoader;
    /** Image Cache */
    public BitmapCache imageCache;
    /** 分享logo */
    private ImageView shareLogoView;
    /**
     * Only the logo loader's callback sets this flag. Until it is true, the share image leaves out
     * the logo panel.
     */
    private boolean shareLogoLoaded;

    private ImagePagerAdapter imagePagerAdapter;

    // 倒计时
    private CountDownManager countdownHelper;

    // 分享数据
    private ShareHelper.ShareData shareData;

    //refresh listener
    private RefreshGroup.HeaderRefreshListener refreshListener = new RefreshGroup.HeaderRefreshListener() {

        @Override
        public void onRefresh() {
            // A pull repeats the whole fetch. Both fetch callbacks stop the refresh indicator,
            // whether the fetch succeeded or failed.
            checkPhoneCallState();
        }

        @Override
        public void onPullProgress(int progress) {
        }
    };

    /**
     * Receives the day, hour and minute strings in that order. Any array that does not have
     * exactly three entries is ignored. When the manager reports cancelled, the apply button is
     * re-evaluated, so after the end time it switches to the ended state.
     */
    private CountDownManager.TickListener countdownListener = new CountDownManager.TickListener() {

        @Override
        public void onCountdownUpdate(String[] counts, boolean cancelled, long millis) {
            if (counts != null && counts.length == 3) {
                dayText.setText(counts[0]);
                hourText.setText(counts[1]);
                minuteText.setText(counts[2]);
            }
            if (cancelled && applyButton != null) {
                updateApplyButton();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        StatusBarUtil.fitStatusBar(findViewById(R.id.btnBack));
        initArguments();
        // Without an id there is nothing to request. The views must exist before the fetch,
        // because its callbacks use refreshGroup and scrollView.
        if (!TextUtils.isEmpty(goodsId)) {
            initViews();
            checkPhoneCallState();
        } else {
            finish();
        }
    }

    /**
     * Init arguments which is used in this activity.
     */
    private void initArguments() {
        // Runs before initViews, because loadShareLogo at the end of initViews needs imageLoader
        // and imageCache.
        goodsId = getIntent().getStringExtra(EXTRA_GOODS_ID);
        dataPullover = new DataPullover();
        imageLoader = new ImageLoader();
        imageCache = BitmapCache.getInstance();
        imagePagerAdapter = new ImagePagerAdapter();
        countdownHelper = new CountDownManager(2, countdownListener);
    }

    /**
     * init views.
     */
    private void initViews() {
        findViewById(R.id.btnBack).setOnClickListener(this);

        // pull refresh & error view
        refreshGroup = (MetaRefreshGroup) findViewById(R.id.refreshGroup);
        refreshGroup.setBackgroundResource(R.color.common_background);
        refreshGroup.setMode(3);
        refreshGroup.hideError();
        refreshGroup.hideLoading();
        refreshGroup.setOnHeaderViewRefreshListener(refreshListener);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The content stays hidden until showGoodsDetail runs after the first accepted response.
        scrollView.setVisibility(View.GONE);

        infoPanel = (LinearLayout) findViewById(R.id.info_panel);
        sharePanel = (LinearLayout) findViewById(R.id.share_panel);
        shareLogoView = (ImageView) findViewById(R.id.share_logo);

        imagePager = (PagerLayout) findViewById(R.id.imagePage);
        imagePager.setDampingSupport(false);
        imagePager.setFloatBottomMargin(AppUtils.dpToPx(2.5f));
        // The height equals the screen width, for example 1080 px wide gives a 1080 px tall pager.
        imagePager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth));// 设置为正方形

        numText = (TextView) findViewById(R.id.numText);
        AppUtils.setBoldText(numText);

        activityNameText = (TextView) findViewById(R.id.activityName);
        AppUtils.setBoldText(activityNameText);
        priceText = (TextView) findViewById(R.id.price);
        priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        returnMoneyText = (TextView) findViewById(R.id.returnMoney);
        titleText = (TextView) findViewById(R.id.title);
        AppUtils.setBoldText(titleText);
        applyNumText = (TextView) findViewById(R.id.applyNum);
        winNumText = (TextView) findViewById(R.id.winNum);
        cautionMoneyText = (TextView) findViewById(R.id.cautionMoney);

        FrameLayout.LayoutParams shareButtonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The button sits 10dp below the bottom of the square pager, so this margin depends on the
        // pager height set above. If one of them changes, the other must change with it.
        shareButtonLayoutParams.topMargin = screenWidth + AppUtils.dpToPx(10);
        shareButtonLayoutParams.rightMargin = AppUtils.dpToPx(17);
        shareButtonLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

        shareButton = findViewById(R.id.btnShare);
        shareButton.setLayoutParams(shareButtonLayoutParams);
        shareButton.setOnClickListener(this);

        dayText = (TextView) findViewById(R.id.day);
        hourText = (TextView) findViewById(R.id.hour);
        minuteText = (TextView) findViewById(R.id.minute);

        findViewById(R.id.bar_0).setOnClickListener(this);
        findViewById(R.id.bar_1).setOnClickListener(this);
        bar0Line = findViewById(R.id.bar_ling_0);
        bar1Line = findViewById(R.id.bar_ling_1);
        bar0Panel = (LinearLayout) findViewById(R.id.bar_panel_0);
        bar1Panel = (TextView) findViewById(R.id.bar_panel_1);

        // Applies the default tab before any data arrives.
        updateBarTabs();

        applyButton = (TextView) findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);
        loadShareLogo();
    }

    /**
     * The unselected underline becomes INVISIBLE and keeps its space, so the tab bar does not
     * shift. The unselected panel becomes GONE and frees its space.
     */
    private void updateBarTabs() {
        if (selectedTab == 1) {
            bar0Line.setVisibility(View.INVISIBLE);
            bar1Line.setVisibility(View.VISIBLE);
            bar0Panel.setVisibility(View.GONE);
            bar1Panel.setVisibility(View.VISIBLE);
        } else {
            bar0Line.setVisibility(View.VISIBLE);
            bar1Line.setVisibility(View.INVISIBLE);
            bar0Panel.setVisibility(View.VISIBLE);
            bar1Panel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request as API_2010_URL plus "&goodsid=" and the id, for example
     * "...&goodsid=123", and signs it with UrlUtils.signUrl. After onDestroy, dataPullover is
     * null, so a late refresh does nothing.
     */
    public void checkPhoneCallState() {
        if(dataPullover != null) {
            StringBuffer urlBuffer = new StringBuffer(ApiUrls.API_2010_URL);
            urlBuffer.append("&goodsid=");
            urlBuffer.append(goodsId);
            dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, urlBuffer.toString()), GoodsDetailData.class, null, null, new DataCallback<GoodsDetailData>() {

                @Override
                public void onResult(GoodsDetailData goodsData, DataPullover.PullOptions options) {
                    if (refreshGroup.isRefreshing()) {
                        refreshGroup.stopRefresh();
                    }
                    // Only non-null data with status 10000 replaces goodsDetail. Any other status
                    // keeps the page as it was, and shows no error.
                    if (goodsData != null && goodsData.BaseStatusCode == 10000) {
                        goodsDetail = goodsData;
                        showGoodsDetail();
                    }
                }

                @Override
                public void onResult(int errorId, DataPullover.PullOptions options) {
                    // On failure the current content stays on screen, and the error view is not
                    // shown.
                    if (refreshGroup.isRefreshing()) {
                        refreshGroup.stopRefresh();
                    }
                }
            }, true);
        }
    }

    /**
     * The scroll view is revealed before the null check. The apply button is updated first, so its
     * state is right even if a later step throws.
     */
    private void showGoodsDetail() {
        refreshGroup.hideLoading();
        scrollView.setVisibility(View.VISIBLE);
        if (goodsDetail != null) {
            updateApplyButton();

            if (goodsDetail.ImgUrls != null) {
                // A non-empty objImgUrls is used in preference to ImgUrls. The pager gets its
                // adapter only when ImgUrls is non-null, even if objImgUrls has entries.
                if (goodsDetail.objImgUrls != null && goodsDetail.objImgUrls.size() > 0) {
                    imagePagerAdapter.setImages(goodsDetail.objImgUrls);
                } else {
                    imagePagerAdapter.setImages(goodsDetail.ImgUrls);
                }
                imagePager.setAdapter(imagePagerAdapter);
            }

            // Types 0 to 2 get one label and types 3 and 4 another. Any other type leaves whatever
            // text the view already had.
            if (goodsDetail.activityType == 0 || goodsDetail.activityType == 1 || goodsDetail.activityType == 2) {
                activityNameText.setText("实物试用");
            } else if (goodsDetail.activityType == 3 || goodsDetail.activityType == 4) {
                activityNameText.setText("佣金奖励");
            }

            numText.setText(Html.fromHtml(getString(R.string.goods_detail_num, goodsDetail.Num, goodsDetail.NumUnit)));
            priceText.setText(goodsDetail.Price);
            // The return-money label is hidden when there is no value, so no empty label is left
            // on the page.
            if (!TextUtils.isEmpty(goodsDetail.returnMoney)) {
                returnMoneyText.setText("返" + goodsDetail.returnMoney);
                returnMoneyText.setVisibility(View.VISIBLE);
            } else {
                returnMoneyText.setVisibility(View.GONE);
            }
            titleText.setText(goodsDetail.Title);
            applyNumText.setText(Html.fromHtml(getString(R.string.goods_detail_apply_num, goodsDetail.ApplicationNum)));
            winNumText.setText(Html.fromHtml(getString(R.string.goods_detail_win_num, goodsDetail.WinNum)));

            // Any running countdown is cancelled and the fields reset to 0, so an item that has
            // already ended shows 0/0/0. Etime is read as epoch milliseconds: if it lies
            // 90,000,000 ms ahead of now, timeLeft is 90,000,000 and counting starts. A parse
            // failure is logged and the zeros stay.
            try {
                if (countdownHelper != null) {
                    countdownHelper.cancel();
                    dayText.setText("0");
                    hourText.setText("0");
                    minuteText.setText("0");
                    long timeLeft = Long.parseLong(goodsDetail.Etime) - System.currentTimeMillis();
                    if (timeLeft > 0) {
                        countdownHelper.start(timeLeft);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            cautionMoneyText.setText(Html.fromHtml(getString(R.string.goods_detail_caution_money, goodsDetail.CautionMoney)));

            // The details panel is rebuilt on every accepted response.
            addCommodityDetails(goodsDetail.CommoditydetailsRows);

            // An empty guide keeps the text from the previous render or the layout.
            if (!TextUtils.isEmpty(goodsDetail.TrialGuide)) {
                bar1Panel.setText(Html.fromHtml(goodsDetail.TrialGuide));
            }
        }
    }

    /**
     * Clears the panel, then adds one child per row. A row with a non-empty ImgUrl becomes an
     * image, and any other row becomes HTML text from Info. A blank 4dp view goes between rows but
     * not after the last one, so 3 rows give 5 children. Each child of a kind shares the same
     * LayoutParams instance.
     */
    private void addCommodityDetails(ArrayList<GoodsDetailData.Commoditydetails> sources) {
        if (bar0Panel != null) {
            bar0Panel.removeAllViews();
            if (sources != null && !sources.isEmpty()) {
                int count = sources.size();
                LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(4f));
                for (int i = 0; i < count; i++) {
                    GoodsDetailData.Commoditydetails source = sources.get(i);
                    if (!TextUtils.isEmpty(source.ImgUrl)) {
                        addImageView(source.ImgUrl, lpWrap);
                    } else {
                        addTextView(source.Info, lp);
                    }
                    if (i < count - 1) {// 加分割线
                        View v = new View(this);
                        bar0Panel.addView(v, lineLp);
                    }
                }
            }
        }
    }

    /**
     * The image is wrap-content and CENTER_INSIDE, so it is never scaled up. Its bitmap arrives
     * later through StyleHelper, using this activity's loader and cache.
     */
    private void addImageView(String url, LinearLayout.LayoutParams lp) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        StyleHelper.loadImage(imageView, "CommodityImage", url, 0, imageLoader, imageCache, null);
        bar0Panel.addView(imageView, lp);
    }

    /**
     * Info is read as HTML, so tags inside it are rendered rather than shown as text.
     */
    private void addTextView(String text, LinearLayout.LayoutParams lp) {
        TextView textView = new TextView(this);
        textView.setTextColor(getResources().getColor(R.color.common_subtitle_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(Html.fromHtml(text));
        bar0Panel.addView(textView, lp);
    }

    /**
     * Nulling dataPullover makes later checkPhoneCallState calls do nothing. Cancelling the
     * countdown stops its listener from writing to views after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(dataPullover != null) {
            dataPullover.cancel();
            dataPullover = null;
        }
        if (imageLoader != null) {
            imageLoader.clearPendingViews();
            imageLoader.recycle();
            imageLoader.cancelTasks();
            imageLoader = null;
        }
        if (imageCache != null) {
            imageCache.recycleAll();
            imageCache = null;
        }
        if (countdownHelper != null) {
            countdownHelper.cancel();
        }
        shareData = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // 防止重复点击
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_apply:
                // The apply flow continues only through onLoggedIn. Cancelling the login does
                // nothing.
                LoginGuard.getInstance().requireLogin(GoodsDetailActivity.this, new LoginGuard.LoginListener() {

                    @Override
                    public void onLoggedIn() {
                        onApplyClicked();
                    }

                    @Override
                    public void onLoginCancelled() {
                    }
                });

                break;
            case R.id.bar_0:
                selectedTab = 0;
                updateBarTabs();
                break;
            case R.id.bar_1:
                selectedTab = 1;
                updateBarTabs();
                break;
            case R.id.btnShare:
                onShareClicked();
                break;
        }
    }

    /**
     * The notice text is HTML. Its confirm button, which starts disabled, is built by
     * createApplyTipView.
     */
    private void showApplyNotice() {
        final CustomAlertDialog dialog = new CustomAlertDialog.Builder(this).create();
        dialog.setHeaderVisible(true);
        dialog.setTitle("申请注意事项");
        View view = createApplyTipView(dialog, "申请前，请仔细浏览本页面的<font color=\"#e50280\">商品详情</font>，按照商家要求执行，否则订单会被驳回，请确认该商品是您需要的商品，下单后申请退款，会影响您将来的申请中奖率。<br><br><b><font color=\"#e50280\">禁止事项</font></b><br><br>1、禁止小号申请，一个京东或淘宝账号，只能一个本平台账号使用。<br><br>2、禁止<font color=\"#e50280\">微信京东</font>下单，必须使用<font color=\"#e50280\">手机APP搜索下单</font>。<br><br>3、禁止使用<font color=\"#e50280\">淘宝客、京挑客、返利网</font>、集分宝、农村淘宝、代付等返利方式下单。<br><br>4、禁止使用店铺优惠下单，<font color=\"#e50280\">下单金额必须和试用任务相同</font>；试客不享受店铺好评返现买赠等活动，严禁向商家索要发票。<br><br>5、<font color=\"#e50280\">有问题请先联系平台客服QQ:100000000，不要直接联系商家</font>；旺旺和咚咚聊天时，禁止提及<font color=\"#e50280\">试用、免费送</font>等敏感字眼。<br><br><b><font color=\"#e50280\">违规处理</font></b><br><br>以上禁止事项，如若违规，一经查证则直接永久封号，且<font color=\"#e50280\">不予提现</font>！");
        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * The confirm button starts disabled, and a 3000 ms timer with 1000 ms ticks enables it.
     * Clicking it runs shareAndApply, dismisses the dialog and cancels the timer. Each call
     * overwrites applyCountDown with the new timer.
     */
    private View createApplyTipView(final CustomAlertDialog dialog, String tip) {
        View contentView = View.inflate(this, R.layout.dialog_apply_tip, null);
        ((TextView) contentView.findViewById(R.id.msg)).setText(Html.fromHtml(tip));
        TextView btn = (TextView) contentView.findViewById(R.id.btn);
        btn.setEnabled(false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAndApply();
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (applyCountDown != null) {
                    applyCountDown.cancel();
                    applyCountDown = null;
                }
            }
        });
        applyCountDown = new ApplyCountDownTimer(3000, 1000, btn);
        applyCountDown.start();
        return contentView;
    }

    /**
     * The timer for the confirm button of the most recently built notice dialog. It is cleared
     * when that button is clicked.
     */
    private ApplyCountDownTimer applyCountDown;

    /**
     * Counts down on the confirm button label, rounding the seconds up. At 2995 ms left, 2995/1000
     * is 2, plus 1 gives "(3)". At 999 ms left the label shows "(1)".
     */
    class ApplyCountDownTimer extends CountDownTimer {

        private TextView button;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ApplyCountDownTimer(long millisInFuture, long countDownInterval, TextView button) {
            super(millisInFuture, countDownInterval);
            this.button = button;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (millisUntilFinished > 0) {
                if (button != null) {
                    button.setText(GoodsDetailActivity.this.getString(R.string.ok) + '(' + (millisUntilFinished / 1000 + 1) + ')');
                    button.setEnabled(false);
                }
            } else {
                if (button != null) {
                    button.setText(R.string.ok);
                    button.setEnabled(true);
                }
            }
        }

        /**
         * Ending the countdown is the normal way the button becomes enabled. The label then loses
         * its seconds suffix.
         */
        @Override
        public void onFinish() {
            if (applyCountDown != null) {
                applyCountDown.cancel();
            }
            if (button != null) {
                button.setText(R.string.ok);
                button.setEnabled(true);
            }
        }
    }

    /**
     * Passes the whole loaded goodsDetail to the apply screen, so that screen never fetches the
     * item by id itself.
     */
    private void openApplyTrial() {
        Intent service = new Intent(this, ApplyTrialActivity.class);
        service.putExtra(ApplyTrialActivity.PARAM_GOODS_DATA, goodsDetail);
        startActivity(service);
    }

    /**
     * The first click captures and builds the image while a loading indicator shows. Later clicks
     * reuse the cached shareData.
     */
    private void onShareClicked() {
        if (shareData == null) {
            showLoading(0);
            captureAndShare();
        } else {
            share(shareData);
        }
    }

    /**
     * hideLoading runs on both the success path and the failure path. Any exception while
     * capturing or sharing shows a toast instead of sharing.
     */
    private void captureAndShare() {
        try {
            prepareShareImage();
            share(shareData);
            hideLoading();
        } catch (Exception e) {
            Logger.error(e);
            ToastUtils.showTextWithGravity("截图失败", Gravity.CENTER, 0);
            hideLoading();
        }
    }

    /**
     * The bitmap is screenWidth wide and as tall as both captures stacked: an info capture of 1200
     * px plus a logo capture of 200 px gives 1400 px, with the logo drawn at y=1200. RGB_565 has
     * no alpha channel. The image is also saved to the share picture path. Because the method does
     * nothing once shareData exists, the capture happens once per activity.
     */
    private void prepareShareImage() {
        if (shareData == null) {
            Bitmap infoBmp = AppUtils.captureView(infoPanel);
            Bitmap logoBmp = null;
            if (shareLogoLoaded) {
                logoBmp = AppUtils.captureView(sharePanel);
            }
            Bitmap shareBmp = Bitmap.createBitmap(screenWidth, infoBmp.getHeight() + ((logoBmp != null) ? logoBmp.getHeight() : 0), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(shareBmp);
            canvas.drawBitmap(infoBmp, 0, 0, null);
            if (logoBmp != null) {
                canvas.drawBitmap(logoBmp, 0, infoBmp.getHeight(), null);
            }
            shareData = new ShareHelper.ShareData();
            shareData.shareType = 2;
            shareData.setShareImageByte(shareBmp);
            shareData.sharePlatform = 0;
            shareData.shareContent = "";
            String localPath = AppUtils.getSharePicturePath();
            FileUtil.saveBitmap(localPath, shareBmp);
            BitmapUtils.recycleBitmap(infoBmp);
            BitmapUtils.recycleBitmap(logoBmp);
            BitmapUtils.recycleBitmap(shareBmp);
        }
    }

    /**
     * The share image is built and saved before the apply screen opens. If building it fails, the
     * error is logged and the apply screen is not opened.
     */
    private void shareAndApply() {
        if (shareData == null) {
            try {
                showLoading(0);
                prepareShareImage();
                openApplyTrial();
                hideLoading();
            } catch (Exception e) {
                Logger.error(e);
                hideLoading();
            }
        } else {
            openApplyTrial();
        }
    }

    /**
     * Runs only when the zone config has a non-empty ShareLogo. Until the drawable arrives, share
     * images are built without the logo panel.
     */
    private void loadShareLogo() {
        ZoneConfigData zoneData = StyleZoneManager.getZoneConfig();
        if (zoneData != null && !TextUtils.isEmpty(zoneData.ShareLogo)) {
            StyleHelper.loadImage(shareLogoView, "shareLogo", zoneData.ShareLogo, 0, imageLoader, imageCache, new StyleHelper.ImageLoadedListener() {

                @Override
                public void onDrawableLoaded(Drawable drawable) {
                    if (shareLogoView != null && drawable != null) {
                        shareLogoView.setImageDrawable(drawable);
                        shareLogoLoaded = true;
                    }
                }
            });
        }
    }

    /**
     * The checks run in order. A process id above APPLIED_PROCESS_ID shows "applied". Otherwise a
     * passed end time shows "ended", then WinNum greater than or equal to Num shows "gone": WinNum
     * "5" with Num "5" is disabled. Only when none of these hold is the button enabled. A parse
     * failure is logged and leaves the button unchanged.
     */
    private void updateApplyButton() {
        try {
            if (applyButton != null && goodsDetail != null) {
                if (goodsDetail.TrialProcessID > GoodsType.APPLIED_PROCESS_ID) {
                    applyButton.setEnabled(false);
                    applyButton.setText("已参与申请试用");
                } else {
                    long timeLeft = Long.parseLong(goodsDetail.Etime) - System.currentTimeMillis();
                    if (timeLeft <= 0) {
                        applyButton.setEnabled(false);
                        applyButton.setText("已结束");
                    } else if (Long.valueOf(goodsDetail.WinNum) >= Long.valueOf(goodsDetail.Num)) {
                        applyButton.setEnabled(false);
                        applyButton.setText("已领完");
                    } else {
                        applyButton.setEnabled(true);
                        applyButton.setText("申请试用");
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Types 3 and 4 need a certified session before the notice appears. Other types go straight to
     * the notice.
     */
    private void onApplyClicked() {
        if (goodsDetail != null) {
            if (goodsDetail.activityType == 3 || goodsDetail.activityType == 4) {
                if (!SessionManager.isCertified()) { // 认证判断
                    showCertificationTip();
                    return;
                }
            }
            showApplyNotice();
        }
    }

    /**
     * The button opens AccountInfoActivity and closes the dialog. Applying does not resume
     * afterwards, so the user must tap apply again.
     */
    private void showCertificationTip() {
        final CustomAlertDialog dialog = new CustomAlertDialog.Builder(this).create();
        dialog.setHeaderVisible(true);
        View view = View.inflate(this, R.layout.dialog_certification_tip, null);
        view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GoodsDetailActivity.this, AccountInfoActivity.class));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * Creates a fresh ImageView for each page. It keeps a reference to the list it was given and
     * does not copy it, and the list must be set before setAdapter.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<String> images;

        private ViewGroup.LayoutParams itemLayoutParams;

        public ImagePagerAdapter() {
            itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        public void setImages(ArrayList<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            // With no list set, the count is 0, so the pager shows no pages.
            return images != null ? images.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only views whose position is still within the current count are removed from the
            // container.
            if (position < getCount()) {
                if (object != null && object instanceof View) {
                    View view = (View) object;
                    container.removeView(view);
                }
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Loads each page image through the shared loader and cache, cropped to fill the page. If
         * the list is missing or the index is out of range, the exception is logged, nothing is
         * added and null is returned.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView rtn = null;
            try {
                String imgUrl = images.get(position);
                ImageView view = new ImageView(GoodsDetailActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                StyleHelper.loadImage(view, "goodsDetailImg", imgUrl, 0, imageLoader, imageCache, null);
                if (view != null) {
                    container.addView(view, itemLayoutParams);
                    rtn = view;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return rtn;
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so every page is rebuilt whenever the data set
            // changes.
            return -2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, so a plain identity comparison is enough.
            return arg0 == arg1;
        }
    }
}
