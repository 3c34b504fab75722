/*
 * Runs a do action in stages: it checks the network, validates the numeric type parameter,
 * requires login through LoginGuard, then sends a signed request whose outcome goes to an
 * OnDoListener. The listener field is shared by every stage, so it must be set before execute for
 * failures and results to be seen. execute returns as soon as the login request is issued, and the
 * network result arrives later through DataPullover callbacks. Only the GIVEUP_TRIAL type leads to
 * a request; other types are accepted but do nothing after login.
 */
package com.lorvotor.trial.ndaction;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorvotor.trial.R;
import com.lorvotor.trial.download.DownloadManager;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.netprotocol.BaseNdData;
import com.lorvotor.trial.netprotocol.NdActionData;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.NumberParser;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

import java.net.URLEncoder;

public class DoXAction extends NdAction {

    /**
     * Captured from getActivity at each execute and passed to the login guard and to handleType.
     */
    private Activity activity;

    /** 回调 */
    private OnDoListener listener;

    @Override
    protected int executeInWebView(WebView webView, Entity entity, NdHandler handler) {
        super.executeInWebView(webView, entity, handler);
        execute(entity, handler, false);
        return RESULT_OK;
    }

    @Override
    protected int execute(final Entity entity, NdHandler handler, boolean isNetListen) {
        super.execute(entity, handler, false);

        // Checked first, so an offline call shows a toast and reports onFailure(null) without
        // reading the entity.
        if (!DownloadManager.isNetworkAvailable()) {
            ToastUtils.showResource(R.string.tip_net_process, Gravity.CENTER, Toast.LENGTH_SHORT);

            if (listener != null)
                listener.onFailure(null);

            return RESULT_FAILED;
        }

        this.activity = getActivity();

        final String url = entity.getParameter(Entity.PARAMETER_URL);
        final String typeStr = entity.getParameter(Entity.PARAMETER_TYPE);

        // The type is converted before validation. An empty or non-numeric typeStr still returns
        // RESULT_FAILED before the converted type is used.
        final NdDataConst.FrameUserDoType type = NdDataConst.FrameUserDoType.toFrameUserDoType(typeStr);

        if (TextUtils.isEmpty(typeStr) || !NumberParser.isNumeric(typeStr)) {
            return RESULT_FAILED;
        }

        // do 操作,需要登录
        LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
            @Override
            public void onLoggedIn() {
                handleType(activity, entity, url, type);
            }

            @Override
            public void onLoginCancelled() {}
        });

        // RESULT_OK here means the login step was started, not that the request succeeded.
        return RESULT_OK;
    }

    private void handleType(Activity activity, Entity entity, String url,
                            NdDataConst.FrameUserDoType type) {

        String doState = entity.getParameter(Entity.PARAMETER_DO_STATE);
        String doId = entity.getParameter(Entity.PARAMETER_DO_ID);
        // needToast is set only by the exact string "true". Any other value, or a missing
        // parameter, disables toasts.
        boolean needToast = "true".equals(entity.getParameter(Entity.PARAMETER_NEED_TOAST));

        // Only GIVEUP_TRIAL is mapped to a request, using the do_id parameter. All other types
        // fall into default and end silently.
        switch (type) {
            case GIVEUP_TRIAL:
                sendDoRequest(type, url, doId, needToast);
                break;

            default:
                break;
        }
    }

    public interface OnDoListener {
        void onSuccess(NdActionData data);

        void onFailure(NdActionData data);
    }

    public void setOnDoListener(final OnDoListener l) {
        this.listener = l;
    }

    private void sendDoRequest(final NdDataConst.FrameUserDoType type, final String url,
                               final String doId, final boolean needToast) {
        DataPullover pullover = new DataPullover();
        // The URL is signed by UrlUtils.signUrl before the fetch. The int callback is the error
        // path and reports onFailure(null).
        pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url),
                NdActionData.class, null, null,
                new DataCallback<NdActionData>() {

                    @Override
                    public void onResult(int code, DataPullover.PullOptions options) {
                        if (listener != null)
                            listener.onFailure(null);
                    }

                    @Override
                    public void onResult(NdActionData data, DataPullover.PullOptions options) {
                        String msg = "";

                        // A null data object produces neither a listener call nor a toast.
                        if (data != null) {
                            // Status and Description are read only when BaseStatusCode is 10000.
                            // Any other code takes BaseStatusDescription as the message and
                            // notifies no listener.
                            if (data.BaseStatusCode == 10000) {
                                if (BaseNdData.parseBoolean(data.Status)) {
                                    // On a true Status for GIVEUP_TRIAL, HomeActivity.resumeTrial
                                    // runs before the listener hears onSuccess.
                                    if (type == NdDataConst.FrameUserDoType.GIVEUP_TRIAL)
                                        HomeActivity.resumeTrial();
                                    if (listener != null)
                                        listener.onSuccess(data);
                                } else {
                                    if (listener != null)
                                        listener.onFailure(data);
                                }
                                msg = data.Description;
                            } else
                                msg = data.BaseStatusDescription;

                            // The toast shows only when it was requested and the chosen message is
                            // non-empty.
                            if (needToast && !TextUtils.isEmpty(msg))
                                ToastUtils.showTextWithGravity(msg, Gravity.CENTER, Toast.LENGTH_SHORT);
                        }
                    }
                }, true);
    }

    /**
     * Posts a multipart form with one field, content, holding the URL-encoded text, to the signed
     * URL. It reports to the listener like sendDoRequest, except that resumeTrial is never called.
     */
    private void sendDoRequestEncoded(final NdDataConst.FrameUserDoType type, final String url,
                                      final String content, final boolean needToast) {
        byte[] body = null;
        try {
            // If building the body throws, the stack trace is printed and the post is still
            // submitted with a null body.
            body = MultipartBody.buildBody(new MultipartBody.FormPart[]{
                    new MultipartBody.FormPart("content", URLEncoder.encode(content))});
        } catch (Exception e) {
            e.printStackTrace();
        }

        new DataPullover().submitPost(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url),
                NdActionData.class, null, null,
                new DataCallback<NdActionData>() {

                    @Override
                    public void onResult(int code, DataPullover.PullOptions options) {
                        if (listener != null)
                            listener.onFailure(null);
                    }

                    @Override
                    public void onResult(NdActionData data, DataPullover.PullOptions options) {
                        String msg = "";

                        if (data != null) {
                            // Here the listener is checked first, so with no listener neither
                            // success nor failure is reported, but the toast logic still runs.
                            if (data.BaseStatusCode == 10000) {
                                if (listener != null) {
                                    if (BaseNdData.parseBoolean(data.Status)) {
                                        listener.onSuccess(data);
                                    } else {
                                        listener.onFailure(data);
                                    }
                                }
                                msg = data.Description;
                            } else
                                msg = data.BaseStatusDescription;

                            if (needToast && !TextUtils.isEmpty(msg))
                                ToastUtils.showTextWithGravity(msg, Gravity.CENTER, Toast.LENGTH_SHORT);
                        }
                    }
                }, body);
    }

    @Override
    public String getActionName() {
        return NdAction.ACTION_DO;
    }

}
