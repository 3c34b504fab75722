/*
 * Accepts a recharge action without doing anything beyond the base calls. execute returns
 * RESULT_OK, and executeInWebView forwards to execute, so web dispatch also reports RESULT_OK.
 */
package com.lorvotor.trial.ndaction;

import android.webkit.WebView;

public class RechargeXAction extends NdAction {

    @Override
    protected int execute(Entity entity, NdHandler handler, boolean isNetListen) {
        super.execute(entity, handler, false);

        return RESULT_OK;
    }

    @Override
    protected int executeInWebView(WebView webView, Entity entity, NdHandler handler) {
        super.executeInWebView(webView, entity, handler);

        return execute(entity, handler, false);
    }

    @Override
    public String getActionName() {
        return NdAction.ACTION_RECHARGE;
    }

}
