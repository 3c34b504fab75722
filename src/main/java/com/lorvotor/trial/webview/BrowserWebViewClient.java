/*
 * Adds no behaviour of its own: the constructor only hands the browser activity on to
 * SuperWebViewClient.
 */
package com.lorvotor.trial.webview;

import com.lorvotor.trial.BaseActivity;

/**
 * The WebViewClient of the in-app browser (ShowInfoBrowserActivity): SuperWebViewClient as it
 * is, bound to the browser activity.
 */
public class BrowserWebViewClient extends SuperWebViewClient {

    public BrowserWebViewClient(BaseActivity baseActivity) {
        super(baseActivity);
    }
}
