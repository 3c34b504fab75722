/*
 * Search action that forwards the keyword parameter, which searchParser stores, to a registered
 * listener; it is started either from a WebView or directly.
 */
package com.lorvotor.trial.ndaction;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * 搜索operator
 *
 *
 */
public class SearchXAction extends NdAction {

    private SearchListener searchListener;

    @Override
    protected int executeInWebView(WebView webView, Entity entity, NdHandler handler) {
        super.executeInWebView(webView, entity, handler);
        // The WebView path always runs in ajax model.
        return execute(entity, handler, true);
    }

    @Override
    protected int execute(Entity entity, NdHandler handler, boolean ajaxModel) {
        super.execute(entity, handler, ajaxModel);
        if (entity != null) {
            String keyword = entity.getParameter("keyword");
            // No callback is made when the keyword is missing or empty or no listener is set, yet
            // 0 is still returned.
            if (!TextUtils.isEmpty(keyword) && searchListener != null) {
                searchListener.onSearch(keyword);
            }
        }
        return 0;
    }

    /**
     * 设置搜索监听器
     * @param searchListener 搜索监听器
     */
    public void setOnSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public interface SearchListener {
        /**
         * 执行搜索
         * @param keyword keyword to search
         */
        void onSearch(String keyword);
    }

    @Override
    public String getActionName() {
        // Same string as the key that searchParser is registered under in ActionParsers.
        return "search";
    }
}
