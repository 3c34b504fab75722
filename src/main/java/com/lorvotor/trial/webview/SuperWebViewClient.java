/*
 * Converts WebViewClient callbacks into WebClientListener events and sends each navigation through
 * NdActionRunner. Page start, finish and error also call the matching init, resetDestroyed or
 * initHooks on a WebGroup.InnerWebView. getWebClientListener creates an EmptyWebViewClientListener
 * when no listener is set, so the callbacks can call the listener without checking for null. URL
 * handling stops early for a fixed app-scheme prefix and for sms links that carry a query; the
 * rest go to onUrlLoading and then to the action runner.
 */
package com.lorvotor.trial.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.ndaction.NdAction;
import com.lorvotor.trial.ndaction.NdActionRunner;
import com.lorvotor.trial.ndaction.NdHandler;
import com.solmevo.trial.util.Logger;

/**
 * Webview的Client
 */
@SuppressLint("Override")
public abstract class SuperWebViewClient extends WebViewClient {

    /**
     * Webview的回调接口
     */
    public interface WebClientListener {

        /**
         * 即将处理链接跳转
         */
        void onUrlLoading(String url);

        /**
         * 收到加载错误时回调
         */
        void onErrorReset();

        /**
         * 页面加载结束
         */
        void onPageFinished2();

        /**
         * 页面开始加载
         */
        void onPageStarted2(String url);

        /**
         * 处理错误的情况
         */
        void onError();

        /**
         * 是否拦截该链接
         */
        boolean shouldOverrideUrl(String url);

    }

    /**
     * 页面回调
     */
    private volatile WebClientListener webClientListener;

    /**
     * 处理的Handler
     */
    private NdHandler ndActionHandler = null;

    /**
     * Activity passed to NdActionRunner for each overridden URL.
     */
    private BaseActivity baseActivity;

    public SuperWebViewClient(BaseActivity baseActivity) {
        super();
        this.baseActivity = baseActivity;
    }

    public void setWebClientListener(WebClientListener webClientListener) {
        this.webClientListener = webClientListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        Logger.debug("url=" + url);
        super.onPageStarted(view, url, favicon);

        // The inner view's state is reset each time a page starts loading.
        if (null != view && view instanceof WebGroup.InnerWebView) {
            ((WebGroup.InnerWebView) view).init();
        }
        getWebClientListener().onPageStarted2(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        Logger.debug("url=" + url);

        super.onPageFinished(view, url);

        if (null != view && view instanceof WebGroup.InnerWebView) {
            ((WebGroup.InnerWebView) view).resetDestroyed();
        }
        // The listener is told the page finished before the view requests focus.
        getWebClientListener().onPageFinished2();
        view.requestFocus();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // onErrorReset is sent only to a listener that was set, never to the default empty one.
        if (webClientListener != null) {
            webClientListener.onErrorReset();
        }

        if (null != view && view instanceof WebGroup.InnerWebView) {
            ((WebGroup.InnerWebView) view).initHooks();
        }

        getWebClientListener().onError();
        view.requestFocus();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // The load is cancelled on any SSL error and reported through onError.
        handler.cancel();

        if (null != view && view instanceof WebGroup.InnerWebView) {
            ((WebGroup.InnerWebView) view).initHooks();
        }

        getWebClientListener().onError();
        view.requestFocus();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("url=" + url);
        // URLs with this scheme prefix are consumed and nothing else happens.
        if ((!TextUtils.isEmpty(url)) && (url.startsWith("alipays://"))) {
            return true;
        }
        if (url != null && url.startsWith("sms:")) {
            // Only sms links with exactly one "?" are consumed: "sms:123?body=hi" splits into two
            // parts and returns true, while "sms:123" continues to the action runner.
            String[] parts = url.split("\\?");
            if (parts != null && parts.length == 2) {
                return true;
            }
        }
        getWebClientListener().onUrlLoading(url);
        // The runner decides the result; its callback asks the listener whether to override, and
        // the handler passed to it may still be null.
        return NdActionRunner.of(getBaseActivity()).execute(view, url,
                new NdAction.UrlOverrideListener() {
                    @Override
                    public boolean shouldOverrideUrl(WebView view, String url) {
                        return getWebClientListener().shouldOverrideUrl(url);
                    }
                }, ndActionHandler, false);
    }

    protected BaseActivity getBaseActivity() {
        return baseActivity;
    }

    protected WebClientListener getWebClientListener() {
        if (null == webClientListener) {
            // Double-checked under the class lock, so the empty listener is created once even when
            // called from several threads.
            synchronized (SuperWebViewClient.class) {
                if (null == webClientListener) {
                    webClientListener = new EmptyWebViewClientListener();
                }
            }
        }
        return webClientListener;
    }

    /**
     * Must be set before navigation if the runner should receive a handler; otherwise null is
     * passed.
     */
    public void setNdActionHandler(NdHandler ndActionHandler) {
        this.ndActionHandler = ndActionHandler;
    }
}
