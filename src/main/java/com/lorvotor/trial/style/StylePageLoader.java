/*
 * Loads the next page of a paged style form for one tab and appends its rows to the form already
 * held. loadPage resolves the page's next link through a "byte" action. requestPage then deletes
 * any cached copy and fetches the page, and the callback advances the pagination and reports to a
 * PageListener. A map of Futures keyed by the tab index as a string allows one request per tab,
 * and cancelAll empties it.
 */
package com.lorvotor.trial.style;

import android.content.ContentValues;
import android.text.TextUtils;

import com.lorvotor.trial.ndaction.BtyeXAction;
import com.lorvotor.trial.ndaction.NdAction;
import com.lorvotor.trial.ndaction.NdActionRunner;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.form.StyleForm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * 表格分页加载器：负责加载分页数据
 * 
 */
public class StylePageLoader
{
  /**
   * 根据标签（tab）索引记各个tab的刷新任务
   */
  private HashMap<String, Future<?>> tasks = new HashMap<String, Future<?>>();

  /**
   * Returns a new loader on every call, so each caller has its own task map and cancelAll reaches
   * only tasks started through the same instance.
   */
  public static StylePageLoader getInstance()
  {
    return new StylePageLoader();
  }

  private StylePageLoader()
  {
  }

  private String indexToKey(int tabIndex)
  {
    return String.valueOf(tabIndex);
  }

  /**
   * 请求页数据
   * 
   * @param pull 拉取者
   * @param page 表格分页（参数及页面数据）
   * @param listener 监听器
   * @param force 是否强制
   */
  public synchronized void loadPage(DataPullover pull, StylePagination page, final PageListener listener,
      boolean force)
  {
    final String key = indexToKey(page.tabIndex);
    // A request is skipped when the tab has a recorded task that is still running or was
    // cancelled; an absent, null or normally finished task lets a new one start.
    boolean b = (this.tasks != null && this.tasks.containsKey(key));
    if (b)
    {
      Future<?> task = this.tasks.get(key);
      b = (task != null && (task.isCancelled() || !task.isDone()));
    }
    if (!b)
    {
      final String url = page.nextHref;
      // Parameters ask for the page after the current one: with pageIndex 2 and pageSize 20 the
      // request is for page 3 of 20 rows.
      final ContentValues values = StyleHelper.buildPageParams(page.pageIndex + 1, page.pageSize, page.getTag());

      NdAction.Entity action = NdAction.Entity.parse(url);
      // Only links that parse to the "byte" action are loaded; any other link returns without
      // calling the listener.
      if (action == null || !"byte".equals(action.getAction()))
        return;
      // 通过byte动态获取 act
      NdActionRunner.launchByteAction(url, new BtyeXAction.OnReadByteListener()
      {

        @Override
        public boolean onRead(NdAction.Entity entity)
        {
          requestPage(pull, url, values, page, listener, key, entity, force);

          return true;
        }
      });
      return;
    }
  }

  private void requestPage(DataPullover pull, String url, ContentValues params, final StylePagination page,
      final PageListener listener, final String key, NdAction.Entity entity, final boolean force)
  {
    final DataPullover pullover = pull;
    if (pullover != null)
    {
      // The cached file for this action is deleted before the fetch, and the same path is passed
      // as the cache location to submitFetchWithoutLatch below.
      String path = pullover.buildCachePath(DataPullover.Protocol.ACT, url, null, entity.getContentValues(),
          StyleFormData.class);
      if (!TextUtils.isEmpty(path))
      {
        File file = new File(path);
        if (file != null && file.exists() && file.isFile())
          file.delete();
      }
      url = StyleHelper.buildUrl(entity.getUrl(), params);
      DataPullover.Protocol protocol = DataPullover.Protocol.ACT;
      DataCallback<StyleFormData> callback = new DataCallback<StyleFormData>()
      {

        @Override
        public void onResult(StyleFormData result, DataPullover.PullOptions options)
        {
          if (result != null)
          {
            StyleForm pageForm = null;
            // Only the first form item of the response is treated as the page.
            if (result.Form != null && result.Form.Items != null && !result.Form.Items.isEmpty())
            {
              pageForm = result.Form.Items.get(0);
            }
            if (page != null)
            {
              if (pageForm != null)
                page.nextHref = pageForm.NextHref;

              if (pageForm != null && pageForm.Rows != null && !pageForm.Rows.isEmpty())
              {
                // pageIndex advances only when rows arrive, and those rows are appended after the
                // rows of the form the pagination already holds.
                page.pageIndex++;

                StyleForm currForm = page.styleForm;
                if (currForm != null)
                {
                  StyleDataHelper.getInstance().appendRows(currForm, pageForm, StyleDataHelper.AppendTo.END);
                }
              }
              else
              {
                // An empty page fixes recordNum at the rows loaded so far; for example, pageIndex
                // 3 and pageSize 20 give 60.
                page.recordNum = page.pageIndex * page.pageSize;
              }
              if (listener != null)
                listener.onLoaded(page, result, force);
            }
          }
          else
          {
            if (listener != null)
              listener.onFailed(page);
          }
          // The tab's entry is removed on both success and failure, so the next loadPage call for
          // that tab can start a request.
          if (tasks != null && tasks.containsKey(key))
            tasks.remove(key);
        }

        @Override
        public void onResult(int requestCode, DataPullover.PullOptions options)
        {
          if (listener != null)
            listener.onFailed(page);
          if (tasks != null && tasks.containsKey(key))
            tasks.remove(key);
        }
      };

      Future<?> task = pullover.submitFetchWithoutLatch(protocol, url,
          StyleFormData.class, null, path, callback, true);
      if (tasks != null)
        tasks.put(key, task);
    }
  }

  public void cancelAll()
  {
    if (this.tasks == null || this.tasks.isEmpty())
      return;

    Future<?> task = null;
    for (Map.Entry<String, Future<?>> entry : this.tasks.entrySet())
    {
      if (entry == null || entry.getValue() == null)
        continue;

      task = entry.getValue();
      if (task != null && (!task.isCancelled() || !task.isDone()))
        task.cancel(true);
    }
    // Entries are cleared after cancelling, so later loadPage calls for any tab start new
    // requests.
    this.tasks.clear();
  }

  public interface PageListener
  {
    void onFailed(StylePagination pagination);

    void onLoaded(StylePagination pagination, StyleFormData result, boolean reset);
  }
}
