// Stand-in for the WeChat open SDK: WXAPIFactory. Plain stand-in: WeChat is not reachable from this
// build, so the API it hands out sends nothing and sendReq returns false (it keeps the last request,
// so a test can see what the app asked WeChat for).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXAPIFactory {

    /** The last request the app handed to sendReq; WeChat never gets it. */
    public static BaseReq lastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                lastRequest = req;
                // The WeChat SDK's own sendReq hands the request to the installed WeChat app.
                return false;
            }
        };
    }
}
