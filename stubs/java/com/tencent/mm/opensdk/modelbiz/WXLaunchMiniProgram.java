// Stand-in for the WeChat open SDK: WXLaunchMiniProgram.Req, the request that opens a WeChat mini
// program (MINIPTOGRAM_TYPE_RELEASE keeps the SDK's own spelling).
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {

    public static class Req extends BaseReq {
        public static final int MINIPTOGRAM_TYPE_RELEASE = 0;

        public String userName;
        public String path;
        public int miniprogramType = MINIPTOGRAM_TYPE_RELEASE;
    }
}
