/*
 * Hosts a web page inside a WebGroup and wires its web view to a browser client, an alert-to-toast
 * chrome client, and the back, share and close buttons. The session id is saved in onPause and
 * compared again in onResume; a change, or a reload flagged by onNewIntent, re-runs the current
 * URL through loadUrlAsync. That task runs a login-backed download off the main thread and then
 * loads or reloads the page. The currentUrl field is the starting URL that decides whether Back
 * steps through history or closes the page.
 */
package com.lorvotor.trial.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.ndaction.NdHandler;
import com.lorvotor.trial.umeng.ShareHelper;
import com.solmevo.trial.util.AppUtils;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.UrlUtils;

import java.io.File;

/**
 * Webview shop  浏览器这里
 *
 */
public class ShowInfoBrowserActivity extends BaseBrowserActivity {

    /**
     * Inner web view of the shop_webview group, assigned in initViews; most methods here need it
     * to be set.
     */
    private WebGroup.InnerWebView webView2;

    /**
     * Only the latest reload task is kept; loadUrlAsync cancels any earlier one before starting a
     * new one.
     */
    private AsyncTask<String, Integer, Boolean> loadTask;

    /**
     * 关闭按钮
     */
    private TextView closeButton2;

    /**
     * 分享按钮
     */
    private TextView shareButton;

    /**
     * 分享实体类
     */
    private ShareHelper.ShareData shareData;

    /**
     * Session id saved in onPause (or onNewIntent) so a later resume can tell whether the login
     * changed.
     */
    private String lastVisitKey = null;

    /**
     * Baseline URL compared against the web view's URL by the Back button and by the reload task.
     */
    private String currentUrl = "";

    /**
     * Set by onNewIntent to force the next onResume to reload; onResume clears it.
     */
    private boolean pendingReload = false;

    /**
     * Cached result of isShareEnabled, read by the share click and updateShareButton.
     */
    private boolean shareEnabled = false;

    /**
     * 点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Any button press first clears the loading indicator.
            hideLoadingLayout();

            // This local shadows the field; the field is reached through
            // ShowInfoBrowserActivity.this below.
            String currentUrl = webView2.getUrl();
            switch (v.getId()) {
                case R.id.back:
                    // True when the page is the fixed landing URL, from which Back always closes
                    // the page.
                    boolean result = currentUrl != null && currentUrl.startsWith("http://d.alipay.com/i/index.htm?from=mobileweb");

                    // Going back happens only when the page has moved away from the starting URL
                    // and has history; otherwise Back closes the page, so at the first page it
                    // finishes the activity.
                    if (ShowInfoBrowserActivity.this.currentUrl != null && !ShowInfoBrowserActivity.this.currentUrl.equals(currentUrl) && webView2.canGoBack() && !result) {

                        webView2.goBack();

                    } else {
                        AppUtils.hideKeyboard(webView2);
                        finishPage();
                    }

                    break;
                case R.id.btn_right:
                    AppUtils.hideKeyboard(webView2);
                    if (shareEnabled && null != shareData) startShare(shareData, true);
                    break;
                case R.id.btn_close:
                    AppUtils.hideKeyboard(webView2);
                    // Closing waits 200 ms, which gives the keyboard-hide call above time to run
                    // before the page finishes.
                    if (finishHandler != null) finishHandler.sendEmptyMessageDelayed(0, 200);
                    break;
            }
        }
    };

    /**
     * 取消事件
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the page, whatever it holds.
            finishPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.shop_layout);
        super.onCreate(savedInstanceState);

        // A line display on the top

        TopLineStyler.applyTopLine(this.findViewById(R.id.top_line));
        TopLineStyler.applyLayout(this.findViewById(R.id.zhuanlian_layout));

        // Must be set before initViews, because updateShareButton reads it there.
        shareEnabled = isShareEnabled();

        initViews();

        bindBackButton();

        // The starting URL becomes the Back button's baseline.
        currentUrl = getLastUrl();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved so that onResume can detect a login or logout that happened while paused.
        lastVisitKey = SessionManager.getSessionId();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload only when the session id changed or onNewIntent asked for it.
        if (initErrorLayout()) {

            if (webView2 != null) {
                pendingReload = false;
                final String lastUrl = webView2.getUrl();
                if (!TextUtils.isEmpty(lastUrl)) {
                    // An empty URL means nothing has loaded yet, so a plain reload is used instead
                    // of the task.
                    loadUrlAsync(lastUrl);
                } else {
                    webView2.reload();
                }
            }
        }

    }

    private void loadUrlAsync(final String url) {

        // Cancels a running task so that two tasks cannot both load the page.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = null;

        loadTask = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // Always returns true, so the download step never aborts the load.
                return startDownload(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the loading state on the main thread before the background step starts.
                showLoadingState();
            }

            protected Boolean startDownload(String... params) {

                if (null != params && params.length > 0 && !TextUtils.isEmpty(params[0])) {

                    String url = params[0];
                    // The URL is unquoted before the download call.
                    url = UrlUtils.unquote(url);
                    AppUtils.startDownloadWithLogin(url);
                }
                return true;
            }

            /**
             * 处理加载完后得操作
             *
             * @param result
             */
            protected void handleResult(Boolean result) {

                super.onPostExecute(result);
                // The loading indicator is hidden before the page is reloaded or navigated.
                hideLoadingLayout();

                if (null != webView2) {

                    // Compares the baseline with the raw URL. With baseline "a", URL "b" and
                    // history present, the page reloads and the baseline stays "a"; otherwise the
                    // baseline becomes the unquoted URL, which is then loaded.
                    if (null != currentUrl && !currentUrl.equals(url) && webView2.canGoBack()) {

                        webView2.reload();

                    } else {
                        currentUrl = UrlUtils.unquote(url);
                        webView2.loadUrl(currentUrl);
                    }
                }

            }
        };

        loadTask.execute(url);
    }

    /**
     * 判断是否重新登陆
     *
     * @return true 为有差异，需要重新登陆
     */
    private boolean initErrorLayout() {
        // Returns true when the page must be reloaded. Example: session saved as "s1" and now "s2"
        // gives true, while an empty saved key gives false unless pendingReload is set.
        boolean needVisit = false;

        if (!TextUtils.isEmpty(lastVisitKey) && !lastVisitKey.equals(SessionManager.getSessionId())) {
            needVisit = true;
        }

        if (pendingReload) {
            return true;
        }

        return needVisit;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A code_visit_url extra is loaded at once and skips the session check.
        String visitUrl = getIntent().getStringExtra("code_visit_url");
        if (!TextUtils.isEmpty(visitUrl)) {
            if (null != webView2) {
                webView2.loadUrl(visitUrl);
            }
        } else {
            if (initErrorLayout()) {
                // Re-saving the current session id clears the mismatch, but pendingReload still
                // makes the next onResume reload.
                lastVisitKey = SessionManager.getSessionId();
                pendingReload = true;
            }
        }
    }

    /**
     * 加载完本界面数据后所需执行的操作（包含本界面及其子界面）
     */
    @Override
    protected void onPageFinished() {
        try {
            // On a failed load the share button is hidden; otherwise the share data is rebuilt and
            // the button may be shown.
            if (isError()) {
                shareButton.setVisibility(View.GONE);
            } else {
                updateShareButton(false);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected WebGroup.InnerWebView checkPhoneCallState() {
        // Returns the same inner web view of the shop_webview group that initViews stores in
        // webView2.
        return this.<WebGroup>findViewById(R.id.shop_webview).getWebView();
    }

    /**
     * 初始化一些控件
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {

        // Stores the inner web view and applies the settings below before any URL is loaded into
        // it.
        webView2 = this.<WebGroup>findViewById(R.id.shop_webview).getWebView();
        WebSettings webSettings = webView2.getSettings();

        // init the web view
        webSettings.setJavaScriptEnabled(true);

        // Form data and passwords are not stored by the web view.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // extend the cache
        WebSettingsHelper.setAppCacheEnabled(webSettings, true);
        WebSettingsHelper.setDomStorageEnabled(webSettings, true);
        // The app cache goes in a temp folder under the app directory.
        WebSettingsHelper.setAppCachePath(webSettings,
                StoragePaths.getOrCreateAppDir() + File.separator + "temp");

        // Block network images while loading
        webSettings.setBlockNetworkImage(true);

        BrowserWebViewClient webViewClient2 = new BrowserWebViewClient(this);
        // Page events from the client go to pageCallback.
        webViewClient2.setWebClientListener(pageCallback);

        webView2.setWebViewClient(webViewClient2);
        webView2.setWebChromeClient(new AlertChromeClient());
        webView2.setDownloadListener(downloadListener);

        webView2.setOnLoadUrlListener(new WebGroup.LoadUrlListener() {
            @Override
            public boolean shouldInterceptLoadUrl(WebGroup.InnerWebView view, String url) {
                // Whether a load is intercepted is decided only by the appendSessionId flag.
                return appendSessionId;
            }
        });

        // If loading the starting URL throws, the web view is hidden instead of the activity
        // crashing.
        try {
            if (getLastUrl() != null) {
                webView2.loadUrl(getLastUrl());
            }
        } catch (Exception e) {
            webView2.setVisibility(View.GONE);
        }
        // Both buttons must be found before updateShareButton runs, since it uses both.
        shareButton = this.<TextView>findViewById(R.id.btn_right);
        shareButton.setOnClickListener(clickListener);
        // add a cancel button
        closeButton2 = this.<TextView>findViewById(R.id.btn_close);
        closeButton2.setOnClickListener(clickListener);

        // Called with reset=true, so the share button starts hidden.
        updateShareButton(true);
        // Sets 75 dp side padding on the title label and keeps its top and bottom padding.
        this.<View>findViewById(R.id.name_label).setPadding(AppUtils.dpToPx(75.0F), this.<View>findViewById(R.id.name_label)
                .getPaddingTop(), AppUtils.dpToPx(75.0F), this
                .<View>findViewById(R.id.name_label).getPaddingBottom());
        this.<View>findViewById(R.id.back).setVisibility(View.VISIBLE);

    }

    /**
     * 绑定返回
     */
    private void bindBackButton() {
        View backButton = this.findViewById(R.id.back);
        backButton.setOnClickListener(this.clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The hardware Back key runs the same go-back-or-close logic as the on-screen back
            // button.
            findViewById(R.id.back).performClick();
            return true;
        }
        // The delete key is consumed and never reaches the base class.
        if (KeyEvent.KEYCODE_DEL == keyCode) {
            // the delete key is consumed here
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        shareData = null;
        super.onDestroy();
    }

    @Override
    protected boolean isNativeMode() {
        WebGroup webGroup = this.findViewById(R.id.shop_webview);
        if (null != webGroup) {
            // The header state of the web group decides native mode; with no group it is false.
            return webGroup.isHeaderUp();
        }
        return false;
    }

    @Override
    protected void setLoading(boolean loading) {
        WebGroup webGroup = this.findViewById(R.id.shop_webview);
        if (null != webGroup) {
            // The loading state is shown as the web group's header refresh.
            webGroup.setHeaderViewRefresh(loading);
        }

    }

    @Override
    protected void setSelectedTab(int aIndex) {
        // 置空方法
    }

    @Override
    protected ViewGroup createContentContainer() {
        // 置空方法
        return null;
    }

    @Override
    protected void onPageError() {
        // 置空方法
    }

    @Override
    protected void onPageReady() {
        // 置空方法
    }

    @Override
    public NdHandler createActionHandler() {
        // 置空方法
        return null;
    }

    /**
     * 设置当前链接
     * @param url
     */
    public void setCurrentUrl(String url) {
        // Changes the baseline URL used by Back and by the reload task.
        currentUrl = url;
    }

    /**
     * Reloads the current page like onResume, but without the session check.
     */
    public void initManagers() {

        if (webView2 != null) {

            final String lastUrl = webView2.getUrl();

            if (!TextUtils.isEmpty(lastUrl)) {

                loadUrlAsync(lastUrl);
            } else {
                webView2.reload();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 准备分享的数据
     */
    private void prepareShareData() {
        shareData = new ShareHelper.ShareData();
        shareData.shareType = 1;
        // A page image URL is used when one is present; otherwise the app icon is used.
        String shareImgUrl = getLastImgUrl();
        if (!TextUtils.isEmpty(shareImgUrl)) {
            shareData.shareImageUrl = shareImgUrl;
        } else {
            shareData.shareImageResId = R.drawable.icon;
        }
        shareData.sharePlatform = 0;
        shareData.shareTitle = getLastTitle();
        // The share title and target come from the last loaded page.
        shareData.shareTargetUrl = getLastUrl();
    }

    /**
     * 更新分享按钮
     * @param reset
     */
    private void updateShareButton(final boolean reset) {
        // Because isShareEnabled returns false, the share button always ends up hidden here.
        if (shareEnabled) {
            if(reset){
                shareButton.setText(R.string.share);
                shareButton.setVisibility(View.GONE);
            }else {
                prepareShareData();
                shareButton.setVisibility(View.VISIBLE);
            }
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // The close button appears only when the web view has history to leave.
        closeButton2.setVisibility(webView2.canGoBack() ? View.VISIBLE : View.GONE);

    }

    /**
     * Get is sharing
     *
     * @return 是否支持分享
     */
    private boolean isShareEnabled() {
        // Always false, so sharing stays off.
        return false;
    }

    public class AlertChromeClient extends WebChromeClient {

        public void onReceivedTitle(WebView view, String title) {

            super.onReceivedTitle(view, title);

        }

        /**
         * JavaScript alerts appear as a short toast and are confirmed at once, so page script
         * continues; returning true stops the web view from showing its own dialog.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Toast.makeText(ShowInfoBrowserActivity.this, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        };
    }
}
