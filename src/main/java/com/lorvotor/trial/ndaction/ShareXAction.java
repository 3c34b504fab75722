/*
 * Share action that turns the parameters stored by shareParser into ShareHelper share data and
 * attaches that data to the runner's activity.
 */
package com.lorvotor.trial.ndaction;

import android.text.TextUtils;
import android.webkit.WebView;

import com.lorvotor.trial.umeng.ShareHelper;

/**
 * 分享operator
 *
 *
 */
public class ShareXAction extends NdAction {

    @Override
    protected int execute(NdAction.Entity entity, NdHandler handler, boolean ajaxModel) {
        // Passes false to the base class whatever ajaxModel is; executeInWebView does the same.
        super.execute(entity, handler, false);
        if (entity != null) {
            String url = entity.getParameter("url");
            String title = entity.getParameter("title");
            String decription = entity.getParameter("decription");
            String imageUrl = entity.getParameter("image");
            String type = entity.getParameter("type");
            ShareHelper.ShareData shareData = null;
            // Type "0" with all four other fields empty uses ShareHelper's preset data. Any other
            // combination, such as type "0" with only a title, builds custom data with platform 0.
            if ("0".equals(type) && TextUtils.isEmpty(title) && TextUtils.isEmpty(decription) && TextUtils.isEmpty(imageUrl) && TextUtils.isEmpty(url)){
                shareData = ShareHelper.createShareData(1);
            } else  {
                shareData = new ShareHelper.ShareData();
                shareData.shareType = 1;
                // type must be a decimal integer, otherwise Integer.valueOf throws
                // NumberFormatException.
                shareData.sharePlatform = Integer.valueOf(type);
                shareData.shareTitle = title;
                shareData.shareContent = decription;
                shareData.shareTargetUrl = url;
                shareData.shareImageUrl = imageUrl;
            }
            ShareHelper.attachShareData(getActivity(), shareData);
        }
        // Returns 0 whether or not an entity was given.
        return 0;
    }

    @Override
    protected int executeInWebView(WebView webView, NdAction.Entity entity, NdHandler handler) {
        super.executeInWebView(webView, entity, handler);
        return execute(entity, handler, false);
    }

    @Override
    public String getActionName() {
        return "share";
    }
}
