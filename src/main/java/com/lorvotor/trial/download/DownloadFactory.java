/*
 * Provides shared helpers for HTTP download tasks: one background Looper for task work, conversion
 * of query strings and maps into NameValuePair lists, a lazily built XML parser, and transfer of
 * cookies into the WebView CookieManager. HttpDownloader is the abstract base for concrete
 * downloaders. It carries timeouts, an attempt count, the request body and headers, and uses this
 * class's Looper and parser. Task control calls (cancel, remove, clear, enable, header lookup) are
 * forwarded to the DownloadManager singleton. applyResponseCookies reads a task's Set-Cookie
 * headers through getHeaders and stores them for a given URL.
 */
package com.lorvotor.trial.download;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorvotor.trial.network.download.DownloadManager;
import com.lorvotor.trial.network.download.DownloadResponse;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.StringUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Every top-level member is static, so the worker Looper, the parser and the enabled flag are each
 * shared across the process.
 */
public class DownloadFactory {
    /**
     * document解析器
     */
    private static volatile DocumentBuilder documentBuilder;
    /**
     * 任务工作线程
     */
    private static Looper workerLooper;
    /**
     * 是否启用
     */
    private static boolean enabled;

    /**
     * 下载http内容任务的逻辑类型
     *
     *
     */
    public enum HttpType {
        /**
         * 下载任务是GET请求
         */
        get,
        /**
         * 下载任务是POST请求
         */
        post;
    }

    static {
        // Runs once when the class is loaded. The thread is started before getLooper is called so
        // that the call returns its Looper, and every user of getWorkerLooper shares this one
        // thread.
        HandlerThread thread = new HandlerThread("download_factory");
        thread.start();
        workerLooper = thread.getLooper();
    }

    /**
     * 取消下载任务
     *
     * @param taskId 取消任务ID
     */
    public static void cancelTask(int taskId) {
        // Cancels only the given task.
        DownloadManager.getInstance().cancel(taskId, null);
    }

    /**
     * 获取工作线程
     *
     * @return 下载任务工作线程
     */
    public static Looper getWorkerLooper() {
        // Falls back to the main Looper if workerLooper is null, so callers always receive a
        // Looper.
        return workerLooper == null ? Looper.getMainLooper() : workerLooper;
    }

    /**
     * 通过URL地址解析得到查询参数集合
     *
     * @param url URL地址
     * @return NameValuePair集合
     */
    public static List<NameValuePair> parseUrlParams(String url) {
        // Returns null when there is no '?' or when '?' is the first character. For example,
        // a?x=1&flag&y=a=b gives (x,1) and (y,a=b). Items without '=' are dropped, each item is
        // split at its first '=' only, and values are not URL-decoded.
        int idx = url.indexOf('?');
        if (idx <= 0)
            return null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Everything after the first '?' is split on '&'; a '#' fragment stays part of the last
        // value.
        String[] items = url.substring(idx + 1).split("&");
        for (int i = 0; i < items.length; i++) {
            int index = items[i].indexOf('=');
            // An item like =v passes this test and yields an empty name.
            if (!StringUtils.isEmpty(items[i]) && index != -1)
                params.add(new BasicNameValuePair(items[i].substring(0, index), items[i].substring(index + 1)));
        }
        return params;
    }

    /**
     * 将Map数据生成NameValuePair集合
     *
     * @param map Map数据集合
     * @return NameValuePair集合
     */
    public static List<NameValuePair> buildParams(Map<String, String> map) {
        // Returns null, not an empty list, for a null or empty map, so callers must check for
        // null. List order follows the map's iteration order.
        if (map == null || map.size() == 0)
            return null;
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        Iterator<Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * 获取服务器响应数据类型
     *
     * @param response http响应对象
     * @return Mime（多用途网际内部扩展）类型
     */
    public static String getResponseContentType(HttpResponse response) {
        // Returns null when the response, its entity or its Content-Type header is missing.
        if (response != null && response.getEntity() != null && response.getEntity().getContentType() != null)
            return response.getEntity().getContentType().getValue();
        return null;
    }

    /**
     * 获取document解析器
     *
     * @return documentBuilder document解析器
     */
    private static DocumentBuilder getDocumentBuilder() {
        // Double-checked locking. The volatile field lets the unsynchronized first check see a
        // fully built parser, and the second check inside the lock stops two threads from both
        // building one.
        if (documentBuilder == null) {
            synchronized (DownloadFactory.class) {
                if (documentBuilder == null) {
                    try {
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        // 不加载外部实体
                        builder.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                // Every external entity or DTD reference resolves to empty input,
                                // so parsing reads nothing outside the supplied stream.
                                return new InputSource(new StringReader(""));
                            }
                        });
                        documentBuilder = builder;
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }
        }
        return documentBuilder;
    }

    /**
     * http进度响应监听接口
     *
     *
     */
    public interface ProgressListener {
        /**
         * 处理服务器响应进度
         *
         * @param progress 响应进度
         */
        void onProgress(int progress);
    }

    /**
     * 下载任务回调处理规定
     *
     * @param <T> 下载返回值类型泛型
     */
    public static abstract class TaskCallback<T> {
        /**
         * 任务开始
         */
        public void onStart(int taskId) {
        }

        /**
         * 任务成功
         *
         * @param data   下载返回内容
         * @param result 下载结果状态
         */
        public abstract void onSuccess(T data, String result);

        /**
         * 任务失败
         *
         * @param taskId 任务ID
         * @param e      异常信息
         */
        public abstract void onError(int taskId, Exception e);

        /**
         * 任务被暂停
         *
         * @param taskId 任务ID
         */
        public void onPause(int taskId) {
        }

        /**
         * 任务被取消
         *
         * @param taskId 任务ID
         */
        public void onCancel(int taskId) {
        }
    }

    /**
     * http下载抽象基类，进行基础定义
     *
     */
    public static abstract class HttpDownloader {
        /**
         * 请求时用的默认编码
         */
        public static final String DEFAULT_ENCODING = HTTP.UTF_8;
        /**
         * 默认下载优先级
         */
        public static final int PRIORITY_NORMAL = 0;
        /**
         * 低下载优先级
         */
        public static final int PRIORITY_LOW = 0;
        /**
         * 连接超时时间
         */
        public static final int CONNECT_TIMEOUT = 30000;
        /**
         * 读取超时时间
         */
        public static final int READ_TIMEOUT = 30000;
        /**
         * 请求超时时间
         */
        public static final int WRITE_TIMEOUT = 30000;
        /**
         * 最大重试次数
         */
        public static final int MAX_RETRIES = 0;

        /**
         * 下载尝试次数
         */
        private int attempts = 0;
        /**
         * 连接超时时间
         */
        private int connectTimeout = CONNECT_TIMEOUT;
        /**
         * 读取超时时间
         */
        private int readTimeout = READ_TIMEOUT;

        /**
         * 构造函数，创建一个HttpDownloader对象
         */
        public HttpDownloader(Context context) {
        }

        /**
         * 获取Looper（事件轮转器）
         *
         * @return Looper（事件轮转器）
         */
        protected Looper getLooper() {
            // Resolves to the shared worker thread's Looper, or to the main Looper if that is
            // null.
            return DownloadFactory.getWorkerLooper();
        }

        /**
         * 将输入流转换为一个document对象
         *
         * @param in 输入流
         * @return document对象
         */
        protected static Document parseDocument(InputStream in) {
            // Returns null for a null stream. It also returns null when parsing fails or no parser
            // could be built, because the resulting exception is logged here rather than thrown.
            if (in != null) {
                try {
                    return getDocumentBuilder().parse(in);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            return null;
        }

        /**
         * 等待响应
         *
         * @param message        响应消息
         * @param responseStatus 等待响应代码
         */
        protected void waitWhileStatus(ResultMessage message, int responseStatus) {
            // Polls every 100 ms and returns only once message.getCode() differs from
            // responseStatus, so the calling thread stays blocked while the code is unchanged.
            // Interruptions during sleep are ignored. A null message returns at once.
            if (message != null) {
                while (message.getCode() == responseStatus) {
                    try {
                        Thread.sleep(100L);
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        /**
         * 重置尝试次数和最大等待时间
         */
        protected void reset() {
            // Clears the attempt counter and also sets the DownloadManager singleton's wait
            // timeout to 0, which affects that shared manager and not just this downloader.
            attempts = 0;
            DownloadManager.getInstance().setWaitTimeout(0L);
        }

        /**
         * 获取下载尝试次数
         *
         * @return 获取下载尝试次数
         */
        protected int getAttempts() {
            return attempts;
        }

        /**
         * 设置下载尝试次数
         *
         * @param value 下载尝试次数
         * @return 下载尝试次数
         */
        protected int setAttempts(int value) {
            // Returns the value so it can be used inside an expression; for example,
            // setAttempts(getAttempts() + 1) both stores and yields the new count.
            attempts = value;
            return value;
        }

        /**
         * 获取连接超时时间
         *
         * @return 连接超时时间
         */
        protected int getConnectTimeout() {
            return connectTimeout;
        }

        /**
         * 设置连接超时时间
         *
         * @param value 连接超时时间
         */
        protected void setConnectTimeout(int value) {
            connectTimeout = value;
        }

        /**
         * 获取读取超时时间
         *
         * @return 读取超时时间
         */
        protected int getReadTimeout() {
            return readTimeout;
        }

        /**
         * 设置读取超时时间
         *
         * @param value 读取超时时间
         */
        protected void setReadTimeout(int value) {
            readTimeout = value;
        }

        /**
         * 私有属性，用于存放请求的二进制数据
         */
        private byte[] body;

        /**
         * 获取二进制数据
         *
         * @return 二进制数据
         */
        protected byte[] getBody() {
            return body;
        }

        /**
         * 设置二进制数据
         *
         * @param data 二进制数据
         */
        public void setBody(byte[] data) {
            // Keeps the caller's array reference, so later changes to that array are seen through
            // getBody.
            body = data;
        }

        /**
         * 私有属性，用于存放http头部数据
         */
        private HashMap<String, Object> headers;

        /**
         * 获取http头部数据
         *
         * @return http头部数据
         */
        protected HashMap<String, Object> getHeaders() {
            return headers;
        }

        /**
         * 设置http头部数据
         *
         * @param data http头部数据
         */
        public void setHeaders(HashMap<String, Object> data) {
            // Keeps the caller's map reference, so entries the caller adds later are also seen
            // through getHeaders.
            headers = data;
        }

        /**
         * 通过http连接接口进行下载，返回ResultMessage数据包
         *
         * @return ResultMessage数据包
         */
        public abstract ResultMessage sendRequest(String destination, String fileName, int priority);

        /**
         * 通过http连接接口进行下载，返回ResultMessage数据包
         *
         * @return ResultMessage数据包
         */
        public abstract ResultMessage sendRequestOrRetry(String destination, String fileName, boolean useCache, int priority);

        /**
         * 通过http连接接口异步进行下载
         */
        public abstract void sendRequestAsync(String url, TaskCallback<DownloadResponse> callback, int priority);

        /**
         * 通过http连接接口异步发送文件
         *
         * @param url 目标地址
         */
        public abstract void sendFileAsync(String url, String fileName, final TaskCallback<Integer> callback, int priority);

        /**
         * 通过http连接接口异步发送文件，并选择发送进度
         *
         * @param url 目标地址
         */
        public abstract void sendFileAsyncWithFlag(String url, String fileName, final boolean showProgress, final TaskCallback<Integer> callback, int priority);

        /**
         * 通过http连接接口下载二进制数据
         *
         * @param url 目标地址
         * @return 二进制数据
         */
        public abstract byte[] downloadBytes(String url, int priority);

        /**
         * 通过http连接接口下载String字符串
         *
         * @param url 目标地址
         * @return String字符串
         */
        public abstract String downloadString(String url, int priority);

        /**
         * 通过http连接接口发送post请求数据
         *
         * @param url  目标地址
         * @param data 发送数据
         * @return 返回字符串
         */
        public abstract String postString(String url, String data, int priority);

        /**
         * 通过http连接接口异步下载String字符串
         *
         * @param url 目标地址
         */
        public abstract void downloadStringAsync(String url, TaskCallback<String> callback, int priority);

        /**
         * 通过http连接接口异步发送一个字符串
         *
         * @param url 目标地址
         */
        public abstract void postStringAsync(String url, String data, TaskCallback<String> callback, int priority);

        /**
         * 通过http连接接口下载http响应输入流
         *
         * @param url 目标地址
         * @return 输入流
         */
        public abstract InputStream downloadStream(String url, int priority);

        /**
         * 通过http连接接口异步下载http响应输入流
         *
         * @param url 目标地址
         */
        public abstract void downloadStreamAsync(String url, TaskCallback<InputStream> callback, int priority);

        /**
         * 通过http连接接口下载http响应document数据
         *
         * @param url 目标地址
         * @return document数据
         */
        public abstract Document downloadDocument(String url, int priority);

        /**
         * 通过http连接接口异步下载http响应document数据
         *
         * @param url 目标地址
         */
        public abstract void downloadDocumentAsync(String url, TaskCallback<Document> callback, int priority) throws Exception;
    }

    /**
     * 设置组件启用
     *
     * @param value 组件启用
     */
    public static void setEnabled(boolean value) {
        // Stores the flag locally and forwards it to DownloadManager.
        enabled = value;
        DownloadManager.getInstance().setEnabled(enabled);
    }

    /**
     * 清除下载任务队列
     */
    public static void clearTasks() {
        DownloadManager.getInstance().clearTasks();
    }

    /**
     * 获取当前下载任务的http头部数据
     *
     * @param taskId 下载任务ID
     * @return 返回http的Map头部数据
     */
    public static HashMap<String, List<String>> getHeaders(int taskId) {
        // Always returns a non-null map. Header lists from DownloadManager are copied into a new
        // map, and an exception or an empty result leaves the map empty. The map is new, but the
        // lists inside it are the same objects.
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        try {
            Map<String, List<String>> rst = DownloadManager.getInstance().getResponseHeaders(taskId);
            if (rst != null && !rst.isEmpty()) {
                map.putAll(rst);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * 添加Cookie信息
     *
     * @param url     Cookie主地址
     * @param cookies cookie信息集合
     */
    public static void setCookies(Context context, String url, List<Object> cookies) {
        // Does nothing for an empty URL or a null or empty list. Null entries are skipped and each
        // other entry is stored through its toString(). sync is called before and after the
        // writes.
        if (!TextUtils.isEmpty(url) && cookies != null && !cookies.isEmpty()) {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
            syncManager.sync();
            CookieManager manager = CookieManager.getInstance();
            // Turns on cookie acceptance for the app-wide CookieManager before any cookie is
            // written.
            manager.setAcceptCookie(true);
            for (Object cookie : cookies) {
                if (cookie != null) {
                    manager.setCookie(url, cookie.toString());
                }
            }
            syncManager.sync();
        }
    }

    /**
     * 应用远程返回的cookies
     *
     * @param context 上下文
     * @param url     cookie生效范围，即domain域名
     * @param taskId  任务ID
     */
    public static void applyResponseCookies(Context context, String url, int taskId) {
        // Only headers named set-cookie, ignoring case, are used, and each non-null value is
        // stored for url. If the task has no headers, the two sync calls still run.
        if (!TextUtils.isEmpty(url)) {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
            syncManager.sync();
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            HashMap<String, List<String>> headers = getHeaders(taskId);
            if (headers != null && !headers.isEmpty()) {
                // Entries are scanned one by one because header names can differ in case, so
                // Set-Cookie and SET-COOKIE both match where a single-key lookup would miss one.
                for (Entry<String, List<String>> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    if (!TextUtils.isEmpty(key) && key.equalsIgnoreCase("set-cookie")) {
                        List<String> cookies = entry.getValue();
                        if (cookies != null && !cookies.isEmpty()) {
                            for (String cookie : cookies) {
                                if (cookie != null) {
                                    manager.setCookie(url, cookie);
                                }
                            }
                        }
                    }
                }
            }
            syncManager.sync();
        }
    }

    /**
     * 删除一个下载任务
     *
     * @param taskId 下载任务ID
     */
    public static void removeTask(int taskId) {
        DownloadManager.getInstance().removeTask(taskId);
    }
}
