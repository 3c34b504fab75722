package com.lorvotor.trial.ndaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.netprotocol.NdDataConst;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 动作Runner
 *
 *
 */
public class NdActionRunner {

    private static final String QUERY_START = "?";
    private static final String PARAM_SEPARATOR = "&";
    /**
     * Timer and lastEntity are static, so the two-second repeat guard is shared by every runner
     * and every Activity.
     */
    private static Timer timer;
    private Activity activity;
    private static boolean enabled = true;
    private static NdAction.Entity lastEntity;

    private NdActionRunner(Activity activity) {
        this.activity = activity;
    }

    /**
     *
     * @param activity activity
     * @return runner for activity
     */
    public static NdActionRunner of(Activity activity) {
        return new NdActionRunner(activity);
    }

    /**
     * 执行
     *
     * @param webView current WebView
     * @param url will be executed
     * @param listener execute interceptor
     * @param handler handler for action messages
     * @param ajaxModel invoke by Ajax
     * @return success or failed
     */
    public boolean execute(WebView webView, final String url,
                           NdAction.UrlOverrideListener listener, NdHandler handler, boolean ajaxModel) {
        // 当前化item_id为0
        return execute(webView, url, listener, handler, ajaxModel, 0);
    }

    /**
     * 执行
     *
     * @param webView current WebView
     * @param url will be executed
     * @param listener execute interceptor
     * @param handler handler for action messages
     * @param ajaxModel invoke by Ajax
     * @param iid click item id
     * @return success or failed
     */
    public boolean execute(WebView webView, final String url,
                           NdAction.UrlOverrideListener listener, NdHandler handler, boolean ajaxModel, long iid) {
        Logger.debug(url);
        NdAction.Entity entity = NdAction.Entity.parse(url);
        boolean handled = false;
        if (entity != null) {
            // The click id is stored as a string parameter, so 0 becomes "0"; it may take part in
            // Entity equality and so in the repeat check.
            entity.setParameter("clickId", iid + "");
            handled = dispatch(webView, entity, handler, ajaxModel);
        }

        // 未被处理，给listener处理
        if (!handled && webView != null && listener != null) {
            handled = listener.shouldOverrideUrl(webView, url);
        }

        return handled;
    }

    /**
     * 执行
     *
     * @param url will be executed
     * @param ajaxModel invoke by Ajax
     * @return success or failed
     */
    public boolean execute(String url, boolean ajaxModel) {
        return execute(null, url, null, null, ajaxModel);
    }

    /**
     * 执行
     *
     * @param webView current WebView
     * @param url will be executed
     * @param listener execute interceptor
     * @param handler handler for action messages
     * @param executeType the type for execute
     * @param ajaxModel invoke by Ajax
     * @return success or failed
     */
    public boolean execute(WebView webView, final String url,
                           NdAction.UrlOverrideListener listener, NdHandler handler, int executeType, boolean ajaxModel) {
        Logger.debug(url);

        NdAction.Entity entity = NdAction.Entity.parse(url);
        boolean handled = false;
        if (entity != null) {
            // Execute type also takes part in the repeat check, so the same URL with a different
            // type is not suppressed.
            entity.setExecuteType(executeType);
            handled = dispatch(webView, entity, handler, ajaxModel);
        }

        // 未被处理，给listener处理
        if (!handled && webView != null && listener != null) {
            handled = listener.shouldOverrideUrl(webView, url);
        }

        return handled;
    }

    /**
     * 执行
     *
     * @param url will be executed
     * @param executeType the type for execute
     * @param ajaxModel invoke by Ajax
     * @return success or failed
     */
    public boolean execute(String url, int executeType, boolean ajaxModel) {
        return execute(null, url, null, null, executeType, ajaxModel);
    }

    /**
     * 执行
     *
     * @param entity entity for NdAction
     * @return success or failed
     */
    public boolean execute(NdAction.Entity entity) {
        boolean handled = false;
        if (entity != null) {
            handled = dispatch(null, entity, null, false);
        }
        return handled;
    }

    /**
     * 执行动作；2秒内重复的同一动作视为已处理
     *
     * @param webView current WebView
     * @param entity entity for NdAction
     * @param handler handler for action messages
     * @param ajaxModel invoke by Ajax
     * @return success or failed
     */
    private boolean dispatch(WebView webView, NdAction.Entity entity, NdHandler handler, boolean ajaxModel) {
        boolean result;
        // 如果是reload，不需要timer控制
        if (entity != null && entity.getAction() != null && entity.getAction().equals("reload")
                || timer == null || lastEntity == null ||!lastEntity.equals(entity) || lastEntity.getExecuteType() != entity.getExecuteType()) {
            // Records the entity and restarts a fresh two-second window before dispatching, so a
            // failing action still blocks its repeats.
            lastEntity = entity;
            cancelTimer();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and clears shared static state without
                    // synchronisation.
                    cancelTimer();
                    lastEntity = null;
                }
            }, 2 * 1000);

            NdAction action = null;
            try {
                action = NdAction.createAction(getActivity(), entity.getAction());
                // An action reports success by returning 0; a missing action or any other code
                // counts as not handled.
                if (action != null && 0 == action.dispatch(webView, entity, handler, ajaxModel)) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Throwable e) {
                // 捕获所有异常
                Logger.error(e);
                result = false;
            }
        } else {
            // A repeat within the window is reported as handled so callers do not pass it on to
            // the listener.
            result = true;
        }
        return result;
    }

    /**
     * 求参数名的值
     *
     * @param url query string
     * @param name key
     * @return value by key
     */
    public static String getParamValue(String url, String name) {
        String result = "";
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
            // The search uses a lowercased copy but slices the original, so name must be lowercase
            // and the two strings must keep equal length.
            final String LOWER_URL = url.toLowerCase(Locale.getDefault());
            // TODO 待做成能处理问号的
            int start = LOWER_URL.indexOf(name);
            if (start >= 0) {
                // TODO 如果出现参数名一样的情况则无法处理
                int end = LOWER_URL.indexOf(PARAM_SEPARATOR, start + name.length());
                // With url "a=1&b=2" and name "b=", start is 4 and no separator follows, so the
                // result is "2".
                result = (end < 0 || end <= start) ?
                        url.substring(start + name.length()).trim() : url.substring(start + name.length(), end).trim();
            }
        }
        return result;
    }

    public Activity getActivity() {
        return activity;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * 取消防重复点击的计时器
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * These launchers build the action directly and skip the repeat guard and createAction; any
     * non-null entity counts as handled.
     */
    public static boolean launchByteAction(String url, BtyeXAction.OnReadByteListener listener) {
        NdAction.Entity entity = NdAction.Entity.parse(url);
        boolean handled = false;
        if (entity != null) {
            BtyeXAction action = new BtyeXAction();
            action.setOnReadByteListener(listener);
            action.dispatchWithoutView(entity);
            handled = true;
        }
        return handled;
    }

    public static boolean launchAjaxAction(String url, AjaxXAction.OnReadAjaxListener listener) {
        NdAction.Entity entity = NdAction.Entity.parse(url);
        return launchAjaxAction(entity, listener);
    }

    public static boolean launchAjaxAction(NdAction.Entity entity, AjaxXAction.OnReadAjaxListener listener) {
        boolean handled = false;
        if (entity != null) {
            AjaxXAction action = new AjaxXAction();
            action.setOnReadAjaxListener(listener);
            action.dispatchWithoutView(entity);
            handled = true;
        }
        return handled;
    }

    /**
     * 执行doAction
     *
     * @param url url
     * @param source source
     * @param extData extData
     * @param listener listener
     * @return execute status
     */
    public static boolean launchDoAction(Activity activity, String url, String source, Bundle extData, DoXAction.OnDoListener listener) {
        return launchDoAction(activity, url, source, extData, listener, true);
    }

    /**
     * 执行doAction
     *
     * @param url url
     * @param source source
     * @param extData extData
     * @param listener listener
     * @param needToast whether will toast after execution
     * @return execute status
     */
    public static boolean launchDoAction(Activity activity, String url, String source, Bundle extData, DoXAction.OnDoListener listener, boolean needToast) {
        NdAction.Entity entity = NdAction.Entity.parse(url);
        boolean handled = false;
        if (entity != null) {
            String type = entity.getParameter("type");
            entity.setParameter("need_toast", needToast ? "true" : "false");
            NdDataConst.FrameUserDoType doType = NdDataConst.FrameUserDoType.toFrameUserDoType(type);
            // Every do type currently takes the default branch, so type only fills need_toast
            // context and cannot change the outcome.
            switch (doType) {
                default:
                    DoXAction action = new DoXAction();
                    action.setActivity(activity);
                    action.setOnDoListener(listener);
                    action.dispatchWithoutView(entity);
                    handled = true;
                    break;
            }
        }
        return handled;
    }


    public static boolean launchAspxAction(Activity activity, String url, String title, String image) {
        NdAction.Entity entity = NdAction.Entity.parse(url);
        boolean handled = false;
        if (entity != null) {
            entity.setParameter("title", title);
            entity.setParameter("image", image);
            AspxXAction action = new AspxXAction();
            action.setActivity(activity);
            action.dispatchWithoutView(entity);
            handled = true;
        }
        return handled;
    }

    public static boolean launchSearchAction(String url, SearchXAction.SearchListener listener) {
        NdAction.Entity entity = NdAction.Entity.parse(url);
        boolean handled = false;
        if (entity != null) {
            SearchXAction action = new SearchXAction();
            action.setOnSearchListener(listener);
            action.dispatchWithoutView(entity);
            handled = true;
        }
        return handled;
    }
}
