/*
 * A WebView whose loadUrl, loadData and loadDataWithBaseURL calls are ignored once destroy() has
 * run, so late callbacks cannot load content into a destroyed view.
 */
package com.lorvotor.trial.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SuperWebView extends WebView {

    /**
     * 是否销毁
     */
    private boolean destroyed;

    /**
     * Each constructor calls init so the flag starts false.
     */
    public SuperWebView(Context context) {
        super(context);
        init();
    }

    public SuperWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SuperWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化各项参数
     */
    private void init() {
        resetDestroyed();
        initHooks();
    }

    /**
     * 重置是否销毁
     */
    private void resetDestroyed() {
        destroyed = false;
    }

    /**
     * Intentionally empty; init still calls it.
     */
    private void initHooks() {

    }

    @Override
    public void loadUrl(String url) {
        // Dropped silently after destroy.
        if (!destroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (!destroyed) {
            super.loadData(data, mimeType, encoding);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl) {
        if (!destroyed) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Override
    public void destroy() {

        // Set before super.destroy so that loads during teardown are already blocked.
        destroyed = true;

        super.destroy();
    }

}
