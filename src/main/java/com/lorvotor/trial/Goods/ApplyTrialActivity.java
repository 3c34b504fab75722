/*
 * Shows a trial-application page for one goods item read from the launching Intent and checks that
 * the user found the item before the request is sent. onCreate reads the goods data, builds the
 * views and binds the text. Activity types 0, 2 and 3 show a keyword search panel and need a
 * pasted share text that passes validation, while types 1 and 4 show a buy-link panel. Pasting
 * starts the check: the text passes at once if it holds the goods password, is loaded in a WebView
 * if it holds an http link, or is posted to a server check otherwise, and a UUID in webViewTag
 * lets only the newest check change urlValid. Applying needs a login, then sends the request and
 * on success refreshes the goods detail page and opens a result page, while a Handler orders
 * keyboard scrolling, focus unlocking and the delayed finish.
 */
package com.lorvotor.trial.Goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.netprotocol.GoodsDetailData;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.netprotocol.ResultFormData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.StyleDataActivity;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.AppJumpUtils;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.DeviceInfo;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MyLinearLayout;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * 申请试用页面
 */
public class ApplyTrialActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key under which the serialized GoodsDetailData is passed in; read by
     * checkPhoneCallState.
     */
    public static String PARAM_GOODS_DATA = "params_googs_data";

    /**
     * Message codes for handler: MSG_FINISH closes the page once the keyboard has had time to
     * hide, MSG_SCROLL carries the new layout height in arg1, and MSG_UNLOCK_FOCUS ends the focus
     * lock set by scrollToInput.
     */
    private static final int MSG_FINISH = 1;
    private static final int MSG_SCROLL = 2;
    private static final int MSG_UNLOCK_FOCUS = 3;

    /**
     * Used for both the apply request and the server-side link check; onDestroy cancels it and
     * sets it to null.
     */
    public DataPullover pullover;
    public ImageLoader dataHelper;
    public BitmapCache imageLoader;

    private GoodsDetailData goodsDetail;

    private TextView titleText,goodsNameText,shopNameText;
    private TextView orderNumText,specificationText;
    private TextView priceText,returnMoneyText;
    private TextView step1Text,step2Text;
    private TextView keyWordText,checkGoodsText;
    private TextView checkUrlResultText;
    private TextView applyButton;
    private TextView buyUrlText,shoppingCarHintText;
    private EditText urlInput;
    private ScrollView scrollView;
    private ImageView goodsImage;

    /**
     * While true, the focus listener on urlInput neither shows nor hides the keyboard;
     * scrollToInput sets it and MSG_UNLOCK_FOCUS clears it 100 ms later.
     */
    private boolean ignoreFocus;
    private View stepNormalPanel, stepLinkPanel;

    /**
     * Counts the keywords shown so far and is taken modulo the list size, so with 3 keywords the
     * shown indexes run 0, 1, 2, 0, 1 and so on.
     */
    private int keywordIndex;
    /**
     * This is cleared on each paste and otherwise set only by setUrlValid. submitApply checks it
     * for activity types 0, 2 and 3, so it
     * must reflect the latest check of the pasted text.
     */
    private boolean urlValid = false;
    /**
     * This is shared by all WebViews created by validateShareText. It is reset when any page
     * of the newest WebView starts and set when its redirect contains CommodityPassword. It stops
     * onPageFinished from
     * marking a matched link invalid.
     */
    private boolean urlMatched = false;
    /**
     * Token of the newest validation; pasteUrlFromClipboard and validateShareText replace it, and
     * WebView callbacks or server replies carrying an older token are ignored.
     */
    private String webViewTag = "";

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the activity; every delayed message below goes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL:
                    // 软键盘弹出，滚动屏幕，使输入框露出
                    scrollToInput(msg.arg1);
                    break;
                case MSG_UNLOCK_FOCUS:
                    ignoreFocus = false;
                    break;
                case MSG_FINISH:
                    ApplyTrialActivity.this.finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_trial);
        StatusBarUtil.adjustTitleBar(findViewById(R.id.titleBar));
        StatusBarUtil.adjustContent(findViewById(R.id.panel_scroll));
        // Must run before the null check because it is what fills goodsDetail from the Intent.
        checkPhoneCallState();
        if (goodsDetail != null) {
            // 商品详情数据存在的情况下才进行初始化
            initViews();
            bindGoodsData();
        } else {
            // 商品信息缺失
            this.finish();
        }
    }

    private void checkPhoneCallState() {
        // getSerializableExtra returns null when the extra is absent, and onCreate then finishes
        // the page without building any views.
        this.goodsDetail = (GoodsDetailData) this.getIntent().getSerializableExtra(
                PARAM_GOODS_DATA);

        pullover = new DataPullover();
        dataHelper = new ImageLoader();
        imageLoader = BitmapCache.getInstance();
    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        findViewById(R.id.common_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.name_label)).setText(R.string.apply_trial);
        findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

        scrollView = (ScrollView)findViewById(R.id.panel_scroll);

        // 点击空白处关闭键盘
        findViewById(R.id.panel_root).setOnClickListener(this);

        goodsImage = (ImageView)findViewById(R.id.img);
        titleText = (TextView)findViewById(R.id.title);
        goodsNameText = (TextView)findViewById(R.id.goods_name);
        shopNameText = (TextView)findViewById(R.id.shop_name);
        orderNumText = (TextView)findViewById(R.id.order_num);
        specificationText = (TextView)findViewById(R.id.specification);
        priceText = (TextView)findViewById(R.id.price);
        returnMoneyText = (TextView)findViewById(R.id.returnMoney);

        AppUtils.setBoldText((TextView)findViewById(R.id.step_title));

        step1Text = (TextView)findViewById(R.id.step1);
        step2Text = (TextView)findViewById(R.id.step2);
        keyWordText = (TextView)findViewById(R.id.key_word);
        AppUtils.setBoldText(keyWordText);

        // 换一批关键词
        findViewById(R.id.btn_key_word).setOnClickListener(this);
        // 搜索关键词
        findViewById(R.id.btn_search).setOnClickListener(this);

        checkGoodsText = (TextView)findViewById(R.id.checkGoodsText);
        findViewById(R.id.lookUrlHtml).setOnClickListener(this);

        urlInput = (EditText)findViewById(R.id.input_url);
        // The user cannot type here; its text only comes from pasteUrlFromClipboard, which also
        // starts validation.
        urlInput.setEnabled(false);
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Skipped during the focus lock so that the requestFocus call in scrollToInput
                // does not toggle the keyboard.
                if (!ignoreFocus) {
                    if (!hasFocus) {
                        AppUtils.hideKeyboard(v);
                    } else {
                        AppUtils.showKeyboard(v);
                    }
                }
            }
        });
        // 从剪贴板添加文字
        findViewById(R.id.btnAddUrl).setOnClickListener(this);

        checkUrlResultText = (TextView)findViewById(R.id.check_url_result);

        stepNormalPanel = findViewById(R.id.step_normal_panel);
        stepLinkPanel = findViewById(R.id.step_link_panel);

        buyUrlText = (TextView)findViewById(R.id.buy_url);

        // 打开购买链接
        findViewById(R.id.openBuyUrl).setOnClickListener(this);
        // 复制购买链接
        findViewById(R.id.copyBuyUrl).setOnClickListener(this);

        shoppingCarHintText = (TextView)findViewById(R.id.shopping_car_hint);
        applyButton = (TextView)findViewById(R.id.btn_apply);

        // 申请试用
        applyButton.setOnClickListener(this);

        // 软键盘弹出，滚动屏幕，使输入框露出
        MyLinearLayout imeLayout = (MyLinearLayout)findViewById(R.id.ime);
        imeLayout.setOnResizeListener(new MyLinearLayout.OnResizeListener() {

            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                // 高度明显减小时认为软键盘弹出
                if ((oldh - h) > AppUtils.dpToPx(180.0F)) {
                    // A height drop of more than 180 dp counts as the keyboard opening; for
                    // example, going from 1800 to 1000 px drops 800 px, which is more than the 540
                    // px of 180 dp at density 3, so a scroll is posted with the new height in
                    // arg1.
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = MSG_SCROLL;
                        msg.arg1 = h;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * 设置当前要绑定的商品
     */
    private void bindGoodsData() {
        // All binding sits inside this check, so with no image URLs the views keep their layout
        // defaults.
        if (goodsDetail != null && goodsDetail.ImgUrls != null
                && goodsDetail.ImgUrls.size() > 0) {

            // Loads the first image URL after passing it through appendImageSuffix with 360.
            StyleHelper.loadImage(goodsImage, "applygoodsimg", StyleZoneManager
                    .appendImageSuffix(goodsDetail.ImgUrls.get(0), 360), 0, dataHelper, imageLoader, null);

            // Types 0, 2 and 3 use the keyword-search steps and are the ones submitApply requires
            // a valid link for; types 1 and 4 show the buy link instead; other types only hide the
            // title.
            if (goodsDetail.activityType == 0
                    || goodsDetail.activityType == 2
                    || goodsDetail.activityType == 3) {
                // 活动商品查找图
                titleText.setText("活动商品查找图");
                stepNormalPanel.setVisibility(View.VISIBLE);
                stepLinkPanel.setVisibility(View.GONE);
            } else if (goodsDetail.activityType == 1
                    || goodsDetail.activityType == 4) {
                // 活动商品
                titleText.setText("活动商品图片");
                stepNormalPanel.setVisibility(View.GONE);
                stepLinkPanel.setVisibility(View.VISIBLE);
            } else {
                // 普通申请
                titleText.setVisibility(View.GONE);
            }
            // 商品标题
            goodsNameText.setText(goodsDetail.Title);
            // 店铺名
            shopNameText.setText(goodsDetail.ShopNameShort);
            // 申请数量
            orderNumText.setText(getString(R.string.apply_num, goodsDetail.NumUnit));
            // 规格描述
            specificationText.setText(goodsDetail.Specification);
            // 价格描述
            priceText.setText(getString(R.string.goods_price, goodsDetail.Price));
            // 返款描述
            if(!TextUtils.isEmpty(goodsDetail.returnMoney)){
                // Without a return amount the whole line is hidden rather than shown with an empty
                // value.
                returnMoneyText.setText(getString(R.string.goods_return_money, goodsDetail.returnMoney));
            }else{
                returnMoneyText.setVisibility(View.GONE);
            }

            buyUrlText.setText(goodsDetail.buyUrl);

            // 截图找款的说明书
            String mode = getPlatformName();
            // Both step texts are formatted with the platform name, and the first step is parsed
            // as HTML.
            step1Text.setText(Html.fromHtml(getString(R.string.search_step_1, mode)));
            step2Text.setText(getString(R.string.search_step_2, mode));

            // 默认显示第一条关键词
            showNextKeyword();

            // 查找图
            checkGoodsText.setText(getString(R.string.trial_order_num_check_goods_text
                    , isJdShop() ? "链接":"淘口令"));

            // 将商品加入购物车
            shoppingCarHintText.setText(Html.fromHtml(getString(R.string.shopping_car_hint, mode)));

            // 申请试用
            applyButton.setText(getString(R.string.btn_check_apply, mode));
        }
    }

    /**
     * ShopType 1 selects the jingdong strings, help page and link wording; any other value, or a
     * missing goodsDetail, selects the taobao ones.
     */
    private boolean isJdShop(){
        return goodsDetail != null && goodsDetail.ShopType == 1;
    }

    private String getPlatformName(){
        return getString(isJdShop()?R.string.jingdong:R.string.taobao);
    }

    /**
     * Takes the focus lock before scrolling to the bottom and focusing the input, so the focus
     * listener does not toggle the keyboard while it is opening; the lock is lifted 100 ms later.
     */
    private void scrollToInput(int y) {

        ignoreFocus = true;

        scrollView.fullScroll(View.FOCUS_DOWN);

        // 输入框获取焦点
        urlInput.requestFocus();

        // 延期消息，解除锁定
        handler.sendEmptyMessageDelayed(MSG_UNLOCK_FOCUS, 100);
    }

    /**
     * Queues the delayed finish first, then still passes the back press on to the base class.
     */
    @Override
    public void onBackPressed() {
        // 页面退出，先隐藏键盘
        hideKeyboardThenFinish();
        super.onBackPressed();
    }

    /**
     * Reports the close as blocked; the page is instead closed by MSG_FINISH 200 ms after the
     * keyboard is told to hide.
     */
    @Override
    protected boolean isFinishBlocked(){
        // 页面退出，先隐藏键盘
        hideKeyboardThenFinish();
        // 拦截本次关闭，等待键盘消失之后，再进行关闭
        return true;
    }

    /**
     * Shared by the back press and the blocked finish so that both hide the keyboard before the
     * page closes.
     */
    private void hideKeyboardThenFinish(){
        AppUtils.hideKeyboard(urlInput);
        // 延期200毫秒关闭页面，等待键盘消失
        handler.sendEmptyMessageDelayed(MSG_FINISH, 200);
    }

    /**
     * Each helper is released and set to null, which makes later null checks such as the one in
     * submitApply skip their work.
     */
    @Override
    protected void onDestroy() {
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }
        if (dataHelper != null) {
            dataHelper.clearPendingViews();
            dataHelper.recycle();
            dataHelper.cancelTasks();
            dataHelper = null;
        }
        if (imageLoader != null) {
            imageLoader.recycleAll();
            imageLoader = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // 隐藏输入键盘
        AppUtils.hideKeyboard(urlInput);

        // The keyboard is hidden above for every click; panel_root has no case here, so a tap on
        // empty space only hides the keyboard.
        switch (v.getId()) {
            case R.id.common_back:
                // 返回按钮
                onBackPressed();
                break;
            // With fewer than two keywords a change would show the same word again, so a toast is
            // shown instead.
            case R.id.btn_key_word:
                // 更换一批关键词
                if(goodsDetail == null || goodsDetail.Keywords == null || goodsDetail.Keywords.size() < 2){
                    ToastUtils.showTextWithGravity("当前没有更多关键字", Gravity.CENTER, 0);
                }else{
                    showNextKeyword();
                }
                break;
            case R.id.btn_search:
                // 搜索关键词
                searchKeyword();
                break;
            // This button, the paste button and the apply button are all gated by
            // AppUtils.isStatePair with the view's hash code and 1000.
            case R.id.lookUrlHtml:
                // 查看复制链接方法
                if(AppUtils.isStatePair(v.hashCode(), 1000)) {
                    AppUtils.openUrl(this, isJdShop() ? ApiUrls
                            .HELP_JD_URL : ApiUrls.HELP_TAOKL_URL);
                }
                break;
            case R.id.btnAddUrl:
                // 从剪切板粘贴链接
                if(AppUtils.isStatePair(v.hashCode(), 1000)) {
                    pasteUrlFromClipboard();
                }
                break;
            // Opens the buy link through an ACTION_VIEW Intent; an empty link does nothing.
            case R.id.openBuyUrl:
                // 打开购买链接
                if (!TextUtils.isEmpty(goodsDetail.buyUrl)) {
                    // 使用浏览器打开
                    Uri uri = Uri.parse(goodsDetail.buyUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                break;
            case R.id.copyBuyUrl:
                // 复制购买链接
                if (!TextUtils.isEmpty(goodsDetail.buyUrl)) {
                    // The toast reports whether ClipboardUtil.copyToClipboard returned true or
                    // false.
                    if (ClipboardUtil.copyToClipboard(goodsDetail.buyUrl)) {
                        ToastUtils.showTextWithGravity("复制链接成功", Gravity.CENTER, 0);
                    } else {
                        ToastUtils.showTextWithGravity("复制链接失败", Gravity.CENTER, 0);
                    }
                }
                break;
            // submitApply runs only after LoginGuard reports a login; a cancelled login does
            // nothing.
            case R.id.btn_apply:
                // 申请试用
                if(AppUtils.isStatePair(v.hashCode(), 1000)) {
                    // 需要登录后才能申请
                    LoginGuard.getInstance().requireLogin(this, new LoginGuard.LoginListener() {
                        @Override
                        public void onLoggedIn() {
                            submitApply();
                        }

                        @Override
                        public void onLoginCancelled() {

                        }
                    });
                }
                break;
        }
    }

    /**
     * 显示下一条关键词
     */
    private void showNextKeyword() {
        // The first call from bindGoodsData shows index 0, and each later call moves one keyword
        // forward, wrapping at the end.
        if (keyWordText != null && goodsDetail != null
                && goodsDetail.Keywords != null && goodsDetail.Keywords.size() > 0) {
            // 依次显示关键字
            int index = keywordIndex % goodsDetail.Keywords.size();
            keyWordText.setText(goodsDetail.Keywords.get(index));
            keywordIndex++;
        }
    }

    /**
     * 打开淘宝或京东查询关键字
     */
    private void searchKeyword() {
        // Passes the shown keyword to the open-app dialog, with 3 as the third argument when
        // ShopType is 1 and 1 otherwise.
        if (goodsDetail != null && keyWordText != null && !TextUtils.isEmpty(keyWordText.getText())) {

            AppJumpUtils.showOpenAppDialog(ApplyTrialActivity.this, keyWordText.getText().toString()
                , goodsDetail.ShopType == 1 ? 3 : 1, 0);
        }
    }

    /**
     * 提交试用申请
     */
    private void submitApply() {
        // For types 0, 2 and 3 the input must be non-empty and urlValid must be true; other types
        // submit without any link.
        if (pullover != null && goodsDetail != null) {
            if (goodsDetail.activityType == 0 || goodsDetail.activityType == 2|| goodsDetail.activityType == 3) {
                // 截图找款，判断链接有效性
                if (urlInput.getText().toString().length() <= 0 || !urlValid) {
                    ToastUtils.showTextWithGravity("请粘贴正确的商品链接", Gravity.CENTER, 0);
                    return;
                }
            }

            showWaiting(0);
            // 申请试用
            StringBuffer sb = new StringBuffer(ApiUrls.API_2011_URL).append(
                    "&trialprocessaction=").append(GoodsType.APPLY_PROCESS_ACTION).append(
                    "&goodsid=").append(goodsDetail.GoodsID)
                    .append("&imei=").append(
                            DeviceInfo.getDeviceIdSafe());
            // The request URL carries the process action, goods id and device id and is signed by
            // UrlUtils.signUrl before sending.
            pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, sb.toString())
                            , ResultFormData.class, null, null, new DataCallback<ResultFormData>()
                    {
                        @Override
                        public void onResult(ResultFormData responseObject,
                                             DataPullover.PullOptions options)
                        {
                            hideWaiting();
                            if (responseObject != null) {
                                // Only BaseStatusCode 10000 together with Status 1 counts as
                                // success; any other reply shows its Description when it has one,
                                // and a null reply only closes the waiting view.
                                if (responseObject.BaseStatusCode == 10000 &&
                                        responseObject.Status == 1) {
                                    onApplySuccess(responseObject);
                                } else if (!TextUtils.isEmpty(responseObject.Description)) {
                                    ToastUtils.showTextWithGravity(responseObject.Description, Gravity.CENTER, 0);
                                }
                            }
                        }

                        @Override
                        public void onResult(int error, DataPullover.PullOptions options) {

                            // On a transport error the waiting view is closed and no message is
                            // shown.
                            hideWaiting();
                        }
                    },
                    true);

        }
    }

    /**
     * Finds a GoodsDetailActivity in ActivityStack and calls its checkPhoneCallState, then opens
     * StyleDataActivity with a title and the response, and closes this page.
     */
    private void onApplySuccess(ResultFormData responseObject) {
        if (responseObject != null) {
            // 提交申请成功之后，通知商品详情页面
            BaseActivity goodsDetailActivity = ActivityStack.getInstance()
                    .findActivity(activity ->
                            activity != null && activity instanceof GoodsDetailActivity);
            if(goodsDetailActivity != null && goodsDetailActivity instanceof GoodsDetailActivity){
                ((GoodsDetailActivity)goodsDetailActivity).checkPhoneCallState();
            }

            Intent intent = new Intent(this, StyleDataActivity.class);
            intent.putExtra("param_key_title", "申请成功");
            intent.putExtra("param_key_data", responseObject);
            startActivity(intent);

            this.finish();
        }
    }

    /**
     * 从剪贴板粘贴链接
     */
    private void pasteUrlFromClipboard() {
        // A new token is made even before the text is checked, so replies from any earlier paste
        // are dropped from now on; urlValid is cleared at once, while the shown result stays as it
        // was until this check sets it.
        String content = ClipboardUtil.getClipboardText();
        urlInput.setText(content);
        // 新的粘贴使之前的验证结果失效
        webViewTag = UUID.randomUUID().toString();
        urlValid = false;

        // Empty clipboard text and a missing goods password both show the error state straight
        // away, with an extra toast in the empty case.
        if (!TextUtils.isEmpty(content)) {
            if (goodsDetail == null || TextUtils.isEmpty(goodsDetail.CommodityPassword)) {
                // 数据缺失，无法验证
                setUrlValid(false);
            } else {
                validateShareText(content);
            }
        } else {
            setUrlValid(false);
            ToastUtils.showTextWithGravity("请先复制链接", Gravity.CENTER, 0);
        }
    }

    /**
     * 验证淘宝分享文字
     * @param shareText
     */
    private void validateShareText(String shareText) {
        // Three paths: text holding the goods password passes at once, text holding http is
        // checked through a WebView, and any other text goes to the server check.
        if (!TextUtils.isEmpty(shareText) && shareText.contains(goodsDetail.CommodityPassword)) {
            // 包含口令时直接视为通过
            setUrlValid(true);
        } else {
            String url = "";
            // 包含链接时，通过链接跳转来验证
            if(!TextUtils.isEmpty(shareText) && shareText.contains("http")) {
                // 从分享的内容中抽取链接
                int httpAt = shareText.indexOf("http");
                if (httpAt >= 0) {
                    // 仅仅取链接部分，因为可能带有其他内容
                    url = shareText.substring(httpAt);
                    int space = url.indexOf(" ");
                    if (space > 0) {
                        url = url.substring(0, space);
                    }
                }

                if (!TextUtils.isEmpty(url)) {
                    // 用随机UUID作为标签，只处理最后一次验证的结果
                    webViewTag = UUID.randomUUID().toString();
                    // 从网络查询跳转链接
                    WebView webView = new WebView(this);
                    webView.setTag(webViewTag);
                    webView.loadUrl(url);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            // Each page start of the newest WebView clears the match flag, so a
                            // later finish without a matching redirect marks the link wrong.
                            if (webViewTag.equals(view.getTag())) {
                                urlMatched = false;
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // A page that finishes with no matching redirect means the link did
                            // not lead to the goods, so the error state is shown.
                            if (!urlMatched && webViewTag.equals(view.getTag())) {
                                setUrlValid(false);
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                            // Any URL holding the goods password has its loading cancelled by
                            // returning true, whichever WebView it comes from, but only the newest
                            // one updates the result.
                            if (!TextUtils.isEmpty(url) && url.contains(goodsDetail.CommodityPassword)) {
                                if (webViewTag.equals(view.getTag())) {
                                    setUrlValid(true);
                                    // urlMatched is shared, so only the newest WebView sets it.
                                    urlMatched = true;
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }else{
                // 使用自己的接口验证
                requestUrlCheck(shareText);
            }
        }
    }

    /**
     * 使用我们自己的接口验证url是否正确
     * @param url
     */
    private void requestUrlCheck(String url){
        // Posts the text as a multipart field named content, URL-encoded with the one-argument
        // URLEncoder.encode, and sends the goods password as goodid along with the shop type.
        if(!TextUtils.isEmpty(url) && goodsDetail != null){

            byte[] postContent;
            try {
                postContent = MultipartBody.buildBody(new MultipartBody.FormPart[]{
                        new MultipartBody.FormPart("content", URLEncoder.encode(url)),
                });
            }catch (Exception e){
                Logger.error(e);
                // If the body cannot be built, the link is shown as wrong and no request is sent.
                setUrlValid(false);
                return;
            }

            // 使用我们自己的商品数据进行验证，使用服务端来进行淘口令解析
            StringBuffer sb = new StringBuffer(ApiUrls.API_2015_URL).append(
                    "&goodid=").append(goodsDetail.CommodityPassword)
                    .append("&shoptype=").append(goodsDetail.ShopType);
            // 只处理最后一次验证的结果
            final String checkTag = webViewTag;

            pullover.submitPost(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, sb.toString())
                    , ResultData.class, null, null, new DataCallback<ResultData>() {
                        @Override
                        public void onResult(ResultData responseObject, DataPullover.PullOptions options) {
                            if (!checkTag.equals(webViewTag)) {
                                return;
                            }
                            // Success needs BaseStatusCode 10000 and Status 1, the same codes as
                            // the apply request; a null reply or any other code shows the error
                            // state.
                            if(responseObject != null &&
                                    responseObject.BaseStatusCode == 10000 &&
                                    responseObject.Status == 1){
                                setUrlValid(true);
                            }else{
                                setUrlValid(false);
                            }
                        }

                        @Override
                        public void onResult(int error, DataPullover.PullOptions options) {
                            if (!checkTag.equals(webViewTag)) {
                                return;
                            }
                            // A transport error for the current check counts as a wrong link.
                            setUrlValid(false);
                        }
                    }, postContent);
        }else{
            setUrlValid(false);
        }
    }

    /**
     * 设置显示状态
     */
    private void setUrlValid(boolean valid){
        // Before initViews has set the result view, neither the display nor urlValid changes, so
        // the display and the flag always change together.
        if(checkUrlResultText != null) {
            if (valid) {
                checkUrlResultText.setTextColor(getResources().getColor(R.color.common_green));
                checkUrlResultText.setText("√链接正确");
                urlInput.setBackgroundResource(R.drawable.bg_input);
            } else {
                checkUrlResultText.setTextColor(getResources().getColor(R.color.common_high_light));
                checkUrlResultText.setText("X链接错误");
                urlInput.setBackgroundResource(R.drawable.bg_input_error);
            }

            urlValid = valid;
        }
    }
}
