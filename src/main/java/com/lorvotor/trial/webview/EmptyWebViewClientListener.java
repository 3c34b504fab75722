/*
 * No-op SuperWebViewClient.WebClientListener: every callback does nothing and shouldOverrideUrl
 * always returns false, for use where no hooks are needed.
 */
package com.lorvotor.trial.webview;

public class EmptyWebViewClientListener implements SuperWebViewClient.WebClientListener {

    @Override
    public void onPageStarted2(String url) {

    }

    @Override
    public void onPageFinished2() {

    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public void onErrorReset() {

    }

    @Override
    public void onUrlLoading(String url) {

    }

    @Override
    public void onError() {

    }

}
