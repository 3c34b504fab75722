/*
 * Defines the xaction framework. Entity parses a URL such as xaction:name(params) into an action
 * name and a parameter map. createAction looks the name up in a properties resource, instantiates
 * the mapped NdAction subclass and binds it to an activity, and dispatch then runs it on an
 * entity. With a WebView, the entity URL is resolved against the page first and executeInWebView
 * runs; otherwise execute runs. The properties mapping is loaded once and shared by all instances,
 * while each action keeps its own activity, and subclasses report one of the RESULT_ codes.
 */
package com.lorvotor.trial.ndaction;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.UrlUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public abstract class NdAction {

    /**
     * Default scheme for Entity.parse when no scheme is supplied. The constants below are action
     * names that subclasses return from getActionName.
     */
    public static final String SCHEME_PREFIX = "xaction:";
    public static final String ACTION_BYTE = "byte";
    public static final String ACTION_AJAX = "ajax";
    public static final String ACTION_DO = "do";
    public static final String ACTION_GO = "go";
    public static final String ACTION_SEARCH = "search";
    public static final String ACTION_RECHARGE = "recharge";
    public static final String ACTION_ASPX = "aspx";
    public static final String ACTION_SHARE = "share";

    public static interface UrlOverrideListener {
        boolean shouldOverrideUrl(WebView webView, String url);
    }

    /**
     * Serializable carrier of one parsed action: the action name, a url that dispatch may rewrite,
     * the untouched primeval URL and a string parameter map, plus optional mode, execute type and
     * Bundle arguments.
     */
    public static class Entity implements Serializable {

        private static final long serialVersionUID = 1L;

        public static final String ACTION = "action";

        public static final String PARAMETER_URL = "url";
        public static final String PARAMETER_INDEX = "index";
        public static final String PARAMETER_TYPE = "type";
        public static final String PARAMETER_ID = "id";
        public static final String PARAMETER_KEYWORD = "keyword";
        public static final String PARAMETER_CONTENT = "content";
        public static final String PARAMETER_TITLE = "title";
        public static final String PARAMETER_IMAGE = "image";
        public static final String PARAMETER_DECRIPTION = "decription";
        public static final String PARAMETER_DO_ID = "do_id";
        public static final String PARAMETER_DO_STATE = "do_state";
        public static final String PARAMETER_NEED_TOAST = "need_toast";

        public static final String ROURCE_TYPE_OTHER = "0";

        public static final int OPEN_HISTORY = 0;
        public static final int OPEN_BOOKMARK = 1;
        public static final int OPEN_BOOKNOTE = 2;

        public static final int EXECUTE_DEFAULT = 0;
        public static final int EXECUTE_DOWNLOAD = 1;

        public static final String FLAG_NEED_TO_JUMP_NEXT = "1";

        private int mode = OPEN_HISTORY;
        private int executeType = EXECUTE_DEFAULT;

        private String action;
        private String url;
        private String primevalUrl;

        private Bundle args;
        /**
         * Parameters live in this one map. The three-argument constructor seeds it with action,
         * url and index, while parse leaves filling it to ActionParsers.
         */
        private Map<String, String> extendParameters = new HashMap<String, String>(32);

        /**
         * Keeps only the raw URL. The action is set later by parse, and url stays null unless it
         * is set elsewhere.
         */
        public Entity(String primevalUrl) {
            this.primevalUrl = primevalUrl;
        }

        /**
         * Builds an entity directly without parsing. primevalUrl stays null, which affects equals
         * and toString.
         */
        public Entity(String action, String url, String index) {
            this.action = action;
            this.url = url;
            this.extendParameters.put(ACTION, action);
            this.extendParameters.put(PARAMETER_URL, url);
            this.extendParameters.put(PARAMETER_INDEX, index);
        }

        public static Entity parse(String url) {
            return parse(url, null);
        }

        /**
         * A null or empty scheme falls back to SCHEME_PREFIX, and a URL without the scheme yields
         * null.
         */
        public static Entity parse(String url, String scheme) {
            Entity entity = null;

            if (TextUtils.isEmpty(scheme))
                scheme = SCHEME_PREFIX;

            if (hasPrefix(url, scheme)) {
                entity = new Entity(url);

                String content = url.substring(scheme.length(), url.length()).trim();

                // Worked example: for "xaction:go(type=3&id=7)" the content is "go(type=3&id=7)",
                // with '(' at index 2 and the last ')' at the end. That gives action "go" and
                // parameter text "type=3&id=7", which is unquoted and handed to
                // ActionParsers.apply with the action name.
                int left = content.indexOf('(');

                // If '(' is at index 0 or absent, the whole content goes to setAction. A '(' with
                // no later ')' leaves the action unset.
                if (left > 0) {
                    int right = content.lastIndexOf(')');
                    if (right > left) {
                        // The action name is lower-cased with the default locale and trimmed, so
                        // "GO (" yields "go".
                        String action = content.substring(0, left)
                                .toLowerCase(Locale.getDefault()).trim();
                        entity.setAction(action);
                        // lastIndexOf lets the parameter text itself contain parentheses; only the
                        // outermost pair is removed.
                        String parameterString = content.substring(left + 1, right);

                        parameterString = UrlUtils.unquote(parameterString);

                        ActionParsers.apply(entity, action, parameterString);
                    }
                } else {
                    entity.setAction(content);
                }
            }

            return entity;
        }

        public void setParameter(String key, String value) {
            extendParameters.put(key, value);
        }

        public String getParameter(String key) {
            return extendParameters.get(key);
        }

        public Map<String, String> getParameters() {
            return extendParameters;
        }

        /**
         * Copies every parameter into a new ContentValues. An empty map yields an empty one.
         */
        public ContentValues getContentValues() {
            ContentValues val = new ContentValues();

            if (extendParameters != null && !extendParameters.isEmpty()) {
                for (Map.Entry<String, String> entry : extendParameters.entrySet()) {
                    if (entry != null)
                        val.put(entry.getKey(), entry.getValue());
                }
            }

            return val;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return primevalUrl;
        }

        public String getPrimevalUrl() {
            return primevalUrl;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getExecuteType() {
            return executeType;
        }

        public void setExecuteType(int type) {
            this.executeType = type;
        }

        public Bundle getArgs() {
            return args;
        }

        public void setArgs(Bundle args) {
            this.args = args;
        }

        /**
         * Both overloads return false for an empty or null action rather than matching an unset
         * action.
         */
        public boolean checkAction(String action) {
            return !TextUtils.isEmpty(action) ? action.equals(this.getAction()) : false;
        }

        public boolean checkAction(Entity entity) {
            return entity != null && !TextUtils.isEmpty(entity.getAction()) ?
                    entity.getAction().equals(this.getAction()) : false;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof Entity) {
                Entity e = (Entity) o;
                // Equality compares primevalUrl, so entities made with the three-argument
                // constructor, where it is null, fall back to identity.
                return this.primevalUrl != null ? this.primevalUrl.equals(e.toString())
                        : super.equals(o);
            }
            return super.equals(o);
        }
    }

    /*** 执行成功 */
    public static final int RESULT_OK = 0;
    /** 执行失败 */
    public static final int RESULT_FAILED = -1;
    /** 忽略处理 */
    public static final int RESULT_UNHANDLED = -2;
    /** 取消 */
    public static final int RESULT_CANCELLED = -3;
    /** 中断 */
    public static final int RESULT_ABORTED = -4;
    /**
     * action 为空
     */
    public static final int RESULT_INVALID_ENTITY = -5;

    public static final int RESULT_NO_HANDLER = -6;

    /**
     * Maps action names to class names and is shared by all actions. volatile and the class lock
     * guard its lazy creation in lookupClassName.
     */
    private static volatile Properties actionProperties;

    private Activity activity;

    /**
     * Returns RESULT_INVALID_ENTITY for a null entity, otherwise the subclass result. isNetListen
     * is passed only on the no-view path.
     */
    public final int dispatch(WebView v, Entity entity, NdHandler networkListener, boolean isNetListen) {
        int code = RESULT_INVALID_ENTITY;

        if (entity != null) {
            if (v != null) {
                String url = entity.getUrl();
                // Before running in a WebView, a non-empty url is trimmed, unquoted and resolved
                // via UrlUtils.resolveUrl against the page URL. The entity is changed in place.
                if (!TextUtils.isEmpty(url)) {
                    url = url.trim();
                    url = UrlUtils.unquote(url);
                    entity.setUrl(UrlUtils.resolveUrl(v.getUrl(), url));
                }
                code = executeInWebView(v, entity, networkListener);
            } else {
                code = execute(entity, networkListener, isNetListen);
            }
        }
        return code;
    }

    /**
     * Runs the entity with no WebView and no handler, so execute is called with isNetListen false.
     */
    public final int dispatchWithoutView(Entity action) {
        Activity activity = getActivity();
        return dispatch(null, action, null, false);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The base implementations report RESULT_FAILED. Where the subclasses shown call super, they
     * ignore the value it returns.
     */
    protected int execute(final Entity entity, final NdHandler networkListener, boolean isNetListen) {
        return RESULT_FAILED;
    }

    /**
     * 在webview环境下执行
     */
    protected int executeInWebView(WebView webView, final Entity entity,
                                   final NdHandler networkListener) {
        return RESULT_FAILED;
    }

    /**
     * Loads the x_action raw resource once under the class lock. If loading throws, the error is
     * logged and the same object stays in place, so later lookups do not retry. Unknown names
     * return null.
     */
    public static String lookupClassName(final String action) {
        if (actionProperties == null) {
            synchronized (NdAction.class) {
                if (actionProperties == null) {
                    actionProperties = new Properties();
                    InputStream in = null;
                    try {
                        in = ApplicationInit.context.getResources()
                                .openRawResource(R.raw.x_action);
                        actionProperties.load(in);
                    } catch (Exception e) {
                        Logger.error(e);
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception e) {
                            Logger.verbose(e);
                        }
                    }
                }
            }
        }

        return actionProperties.getProperty(action);
    }

    /**
     * Returns null when the action is empty or unmapped. Otherwise it loads the named class with
     * this class's loader, or with Class.forName if there is none, creates it through its no-arg
     * constructor and attaches the activity. Loading, instantiation and cast failures propagate as
     * Throwable.
     */
    public static NdAction createAction(final Activity activity, final String action)
            throws Throwable {
        String className;
        NdAction wa = null;
        if (!TextUtils.isEmpty(action)) {
            className = lookupClassName(action);
            if (!TextUtils.isEmpty(className)) {
                ClassLoader loader = NdAction.class.getClassLoader();
                wa = (NdAction) (loader != null ? loader.loadClass(className) : Class
                        .forName(className)).newInstance();
                wa.setActivity(activity);
            }
        }
        return wa;
    }

    /**
     * A null or empty source returns false before startsWith, so parse tolerates a null URL.
     */
    public static boolean hasPrefix(String source, String prefix) {
        if (!TextUtils.isEmpty(source))
            return source.startsWith(prefix);
        return false;
    }

    /**
     * Each subclass shown returns one of the ACTION_ constants above.
     */
    public abstract String getActionName();
}
