// Stand-in for the WeChat open SDK: IWXAPI; sendReq tells whether the request reached WeChat.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean sendReq(BaseReq req);
}
