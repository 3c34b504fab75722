/*
 * Opens a WeChat mini program through the WeChat open SDK. launchMiniProgram builds an API handle
 * for this app's WeChat id, fills a launch request with the mini program id, an optional page path
 * and the release type, and sends it. openFreeBuyMiniProgram calls it with a fixed id and the
 * free-buy page path.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MiniProgramUtils {

    /**
     * 打开小程序的免费购页面
     */
    public static void openFreeBuyMiniProgram(Context context) {
        launchMiniProgram(context, "YOUR_MINI_PROGRAM_ID", "/pages/freeBuy/index?type=0");
    }

    /**
     * 跳转微信小程序
     */
    public static void launchMiniProgram(Context context, String miniProgramId, String pathUrl) {
        if (context == null || TextUtils.isEmpty(miniProgramId)) {
            return;
        }

        final IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID"); // 填应用AppId
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniProgramId; // 填小程序原始id
        if (!TextUtils.isEmpty(pathUrl)) {
            req.path = pathUrl; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        }
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
        wxapi.sendReq(req);
    }
}
