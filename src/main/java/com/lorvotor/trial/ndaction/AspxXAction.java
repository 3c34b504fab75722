/*
 * Opens ShowInfoBrowserActivity for an aspx action, passing the entity's url, title and image
 * parameters in a bundle. Both execute and executeInWebView end in execute, so web and non-web
 * dispatch behave alike.
 */
package com.lorvotor.trial.ndaction;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lorvotor.trial.webview.ShowInfoBrowserActivity;

public class AspxXAction extends NdAction {

    public static final String PARAMS_URL = "params_url";

    @Override
    protected int execute(Entity entity, NdHandler handler, boolean isNetListen) {
        super.execute(entity, handler, false);

        if (entity != null) {
            String urlString = entity.getParameter(Entity.PARAMETER_URL);
            String title = entity.getParameter(Entity.PARAMETER_TITLE);
            String image = entity.getParameter(Entity.PARAMETER_IMAGE);
            // The url parameter is required. Without it the action returns RESULT_FAILED, while a
            // null entity still returns RESULT_OK.
            if (!TextUtils.isEmpty(urlString)) {
                Bundle bundle = new Bundle();
                bundle.putString("code_visit_url", urlString);
                // Title and image are optional and are added only when non-empty, so the browser
                // activity must cope without them.
                if (!TextUtils.isEmpty(title))
                    bundle.putString("code_visit_title", title);
                if (!TextUtils.isEmpty(image)) {
                    bundle.putString("last_visit_img_url", image);
                }

                // With no activity attached, the bundle is built but nothing is launched, and
                // RESULT_OK is still returned.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ShowInfoBrowserActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            } else {
                return RESULT_FAILED;
            }
        }

        return RESULT_OK;
    }

    @Override
    protected int executeInWebView(WebView webView, Entity entity, NdHandler handler) {
        super.executeInWebView(webView, entity, handler);

        return execute(entity, handler, false);

    }

    @Override
    public String getActionName() {
        return NdAction.ACTION_ASPX;
    }

}
