// Stand-in for the JD Kepler SDK (KeplerApiManager): plain stand-in, the JD app and the Kepler service
// are not reachable from this build. asyncInitSdk reports onFailure; openJDUrlPage opens nothing and
// reports status 3, taken here to mean "not opened: no JD app" (the SDK's own status codes are not
// known here; the app's callers treat every status alike and only end their loading state).
package com.kepler.jd.login;

import android.app.Activity;
import android.app.Application;

import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

public final class KeplerApiManager {

    private static final int OPEN_APP_RESULT_NO_JD_APP = 3;

    private static final KeplerApiManager WEB_VIEW_SERVICE = new KeplerApiManager();

    private KeplerApiManager() {
    }

    public static void asyncInitSdk(Application application, String appKey, String appSecret, AsyncInitListener listener) {
        if (listener != null) {
            listener.onFailure();
        }
    }

    public static KeplerApiManager getWebViewService() {
        return WEB_VIEW_SERVICE;
    }

    public void openJDUrlPage(String url, KeplerAttachParameter parameter, Activity activity, OpenAppAction action, int requestCode) {
        if (action != null) {
            action.onStatus(OPEN_APP_RESULT_NO_JD_APP);
        }
    }
}
