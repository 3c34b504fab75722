/*
 * Holds the app-wide zone configuration and turns form styles into view instances. loadZoneConfig
 * reads the configuration from a file in writable storage, copying the bundled "zone.cfg" asset
 * there when the file is missing or a refresh is forced, and falls back to a network fetch when
 * that read fails. loadZoneConfigAlt goes to the network directly. Both store the result in a
 * static field that the static getters read, and these return empty values until it is set.
 * Instances create FormViews by reflection from a static style-to-class map and keep the attached
 * ones so releaseForms can destroy them together.
 */
package com.lorvotor.trial.style;

import android.content.Context;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.netprotocol.NdDataConst.FormStyle;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleBannerFormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsExFormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsFormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsOrderFormView;
import com.lorvotor.trial.style.view.StyleHighCommissionFormView;
import com.lorvotor.trial.style.view.StyleHintFormView;
import com.lorvotor.trial.style.view.StyleHotButtonFormView;
import com.lorvotor.trial.style.view.StyleHotViewpageFormView;
import com.lorvotor.trial.style.view.StyleMsgListFormView;
import com.lorvotor.trial.style.view.StyleNewPeopleFormView;
import com.lorvotor.trial.style.view.StyleNoticeFormView;
import com.lorvotor.trial.style.view.StyleOneShareFormView;
import com.lorvotor.trial.style.view.StyleOrderBarFormView;
import com.lorvotor.trial.style.view.StyleProcessListFormView;
import com.lorvotor.trial.style.view.StyleProcessResultFormView;
import com.lorvotor.trial.style.view.StyleRecommendViewpageFormView;
import com.lorvotor.trial.style.view.StyleSecKillFormView;
import com.lorvotor.trial.style.view.StyleTitleFormView;
import com.lorvotor.trial.style.view.StyleTypeBarFormView;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FileUtil;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.UrlUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 版块管理器
 * 
 */
public class StyleZoneManager
{
  /**
   * Relative to writable storage; getZoneConfigPath resolves it to the absolute file used both by
   * the cached read and as the network fetch's cache path.
   */
  public static final String ZONE_CONFIG_PATH = "download/__zone.cfg";

  /**
   * 特殊区域配置对象
   */
  private static ZoneConfigData zoneConfig;

  /**
   * 视图实例实际记录缓存
   */
  private ArrayList<FormView> views = new ArrayList<FormView>();

  /**
   * 视图类映射
   */
  private static HashMap<Enum<?>, Class<? extends FormView>> VIEW_CLASSES;

  public StyleZoneManager()
  {
  }

  /**
   * 加载区域配置对象
   * 
   * @param pullover 数据拉取者
   * @param forceRefresh 是否强制
   * @param callback 回调
   */
  public static void loadZoneConfig(final DataPullover pullover, final boolean forceRefresh,
      final DataCallback<ZoneConfigData> callback)
  {
    final String path = getZoneConfigPath();
    File file = new File(path);
    // With an existing file and no forced refresh, the read starts on the calling thread;
    // otherwise the file work and the read run on a new thread.
    if (file.exists() && !forceRefresh)
    {
      fetchZoneConfig(pullover, path, callback);
    }
    else
    {

      Thread thread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          File file = new File(path);
          // A forced refresh deletes the stored file first, so the asset copy below starts with no
          // file in place.
          if (forceRefresh && file.exists() && file.isFile())
          {
            file.delete();
          }
          FileUtil.copyAsset(ApplicationInit.context, "zone.cfg", path, false);
          // Exceptions from starting the read are logged here because this thread has no way to
          // report them to the caller.
          try
          {
            fetchZoneConfig(pullover, path, callback);
          }
          catch (Exception e)
          {
            Logger.error(e);
          }
        }
      });
      thread.start();
    }
  }

  /**
   * Prepares the file the same way as loadZoneConfig, but then requests the configuration from the
   * signed API URL, passing the stored path as the cache location.
   */
  public static void loadZoneConfigAlt(final DataPullover pullover, final boolean forceRefresh,
      final DataCallback<ZoneConfigData> callback)
  {
    final String path = getZoneConfigPath();
    File file = new File(path);
    if (file.exists() && !forceRefresh)
    {
      fetchZoneConfigAlt(pullover, path, callback);
    }
    else
    {

      Thread thread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          File file = new File(path);
          if (forceRefresh && file.exists() && file.isFile())
          {
            file.delete();
          }
          FileUtil.copyAsset(ApplicationInit.context, "zone.cfg", path, false);
          try
          {
            fetchZoneConfigAlt(pullover, path, callback);
          }
          catch (Exception e)
          {
            Logger.error(e);
          }
        }
      });
      thread.start();
    }
  }

  private static void fetchZoneConfig(final DataPullover pullover, final String path,
      final DataCallback<ZoneConfigData> callback)
  {

    if (pullover != null)
    {
      // The configuration is requested from the stored path with submitCached.
      pullover.submitCached(DataPullover.Protocol.ACT, ZoneConfigData.class, null, path, true,
          new DataCallback<ZoneConfigData>()
          {
            @Override
            public void onResult(ZoneConfigData result, DataPullover.PullOptions options)
            {
              // A successful result replaces the static configuration before the caller's callback
              // runs, so getters called from that callback already return the new values.
              setZoneConfig(result);
              if (callback != null)
              {
                callback.onResult(result, options);
              }
            }

            @Override
            public void onResult(int requestCode, DataPullover.PullOptions options)
            {
              if (callback != null)
              {
                callback.onResult(requestCode, options);
              }
              // After the failure is reported, a network fetch starts with no callback; its result
              // only updates the static configuration, and the caller is not told when it arrives.
              fetchZoneConfigAlt(pullover, path, null);
            }
          });
    }
  }

  private static void fetchZoneConfigAlt(DataPullover pullover, final String path,
      final DataCallback<ZoneConfigData> callback)
  {
    if (pullover != null)
    {
      String url = getZoneConfigUrl();
      pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, url, ZoneConfigData.class, null, path,
          new DataCallback<ZoneConfigData>()
          {
            @Override
            public void onResult(ZoneConfigData result, DataPullover.PullOptions options)
            {
              setZoneConfig(result);
              if (callback != null)
              {
                callback.onResult(result, options);
              }
            }

            @Override
            public void onResult(int requestCode, DataPullover.PullOptions options)
            {
              if (callback != null)
              {
                callback.onResult(requestCode, options);
              }
            }
          }, false);
    }
  }

  /**
   * 获取特殊区域配置
   * 
   * @return 特殊区域配置对象
   */
  public static ZoneConfigData getZoneConfig()
  {
    return zoneConfig;
  }

  public static void setZoneConfig(ZoneConfigData config)
  {
    zoneConfig = config;
  }

  /**
   * 获取特殊区域配置API路径
   * 
   * @return API路径
   */
  public static String getZoneConfigUrl()
  {
    return UrlUtils.signUrl(null, ApiUrls.API_1001_URL);
  }

  /**
   * 获取存放路径
   * 
   * @return 绝对存放路径
   */
  public static String getZoneConfigPath()
  {
    return StoragePaths.getWritablePath(ZONE_CONFIG_PATH);
  }

  /**
   * 追加图像附加信息
   * 
   * @return 加上图片附加的字符串
   */
  public static String appendImageSuffix(String url, int oldsize)
  {
    String img = url;
    if (zoneConfig != null)
    {
      // Only sizes 150, 160 and 360 get a suffix; for example, size 160 appends Img160160 to the
      // url, while any other size, or no loaded configuration, returns the url unchanged.
      if (oldsize == 150)
        img += zoneConfig.Img150150;
      else if (oldsize == 160)
        img += zoneConfig.Img160160;
      else if (oldsize == 360)
        img += zoneConfig.Img360360;
    }
    return img;
  }

  /**
   * 获取邀请分享链接
   */
  public static String getInviteShareUrl()
  {
    // Until a configuration is stored, this getter and the two below return an empty string.
    if (zoneConfig != null)
      return zoneConfig.getInviteShareUrl;

    return "";
  }

  /**
   * 获取每级邀请赠送
   */
  public static String getInviteAwardFee()
  {
    if (zoneConfig != null)
      return zoneConfig.getInviteAwardFee;

    return "";
  }

  /**
   * 获取绑定赠送余额
   */
  public static String getBindNewFee()
  {
    if (zoneConfig != null)
      return zoneConfig.getBindNewFee;

    return "";
  }

  /**
   * 获取签到入口显示
   * 
   * @return true为隐藏，false为显示
   */
  public static boolean isVerifyHidden()
  {
    // Hidden only when a configuration is loaded and hideVerify equals 1; with no configuration
    // the entry is shown.
    return zoneConfig != null && zoneConfig.hideVerify == 1 ? true : false;
  }

  /**
   * 创建视图
   * 
   * @param context 上下文
   * @param item 表格项
   * @param formStyle 表格样式
   * @return 视图实例对象
   */
  public <E> FormView createFormView(Context context, E item, Enum<?> formStyle)
  {
    FormView formView = null;
    // item is only checked for null. Views are created only on the main thread, and null is
    // returned otherwise or when the style has no mapped class.
    if (item != null && AppUtils.isMainThread())
      formView = instantiateFormView(context, formStyle);

    return formView;
  }

  /**
   * 获取该类型视图的实例对象
   * 
   * @param context 上下文
   * @param formStyle 表格样式
   * @return 视图实例对象
   */
  private FormView instantiateFormView(Context context, Enum<?> formStyle)
  {
    FormView formView = null;
    if (context == null || !AppUtils.isMainThread())
      return formView;

    // Styles absent from the map yield null; the lookup matches against the FormStyle constants
    // used as keys.
    Class<? extends FormView> clazz = getViewClassMap().get(formStyle);
    if (clazz != null)
    {
      try
      {
        // Each view class is built through its public constructor that takes a Context. A class
        // lacking one is logged at debug level and gives null, and any other reflection failure is
        // logged as an error and also gives null.
        Constructor<?> ctor = clazz.getConstructor(Context.class);
        if (ctor != null)
          formView = (FormView) ctor.newInstance(context);

      }
      catch (SecurityException ex)
      {
        Logger.error(ex);
      }
      catch (IllegalArgumentException ex)
      {
        Logger.error(ex);
      }
      catch (NoSuchMethodException ex)
      {
        Logger.debug(ex);
      }
      catch (InstantiationException ex)
      {
        Logger.error(ex);
      }
      catch (IllegalAccessException ex)
      {
        Logger.error(ex);
      }
      catch (InvocationTargetException ex)
      {
        Logger.error(ex);
      }

    }

    return formView;
  }

  /**
   * 判断视图是否已附加到父视图中
   * 
   * @param view 视图
   * @return 是否已附加
   */
  public boolean isAttached(FormView view)
  {
    // A view counts as attached when it has a parent; a null view is never attached.
    boolean isa = view != null && view.getParent() != null;
    return isa;
  }

  /**
   * 保存需要管理的视图
   * 
   * @param views 视图
   */
  public void addForms(FormView... views)
  {
    if (this.views == null || views == null || views.length <= 0)
      return;

    for (FormView item : views)
    {
      // Unattached and null views are not kept, and a view passed twice is stored twice and
      // receives onDestroy twice in releaseForms.
      if (isAttached(item))
        this.views.add(item);
    }
  }

  /**
   * 释放管理的视图
   */
  public void releaseForms()
  {
    if (views == null)
      return;

    for (FormView item : this.views)
    {
      if (item == null)
        continue;

      // onDestroy runs on every stored non-null view before the list is emptied, so the manager
      // can then hold a new set.
      item.onDestroy();
    }
    this.views.clear();
  }

  /**
   * 获得视图类映射表
   * 
   * @return 视图映射表
   */
  private HashMap<Enum<?>, Class<? extends FormView>> getViewClassMap()
  {
    // The map is built once on first use and shared by all instances; it is reached only from
    // instantiateFormView, after that method's main-thread check.
    if (VIEW_CLASSES == null)
    {
      VIEW_CLASSES = new HashMap<Enum<?>, Class<? extends FormView>>();
      VIEW_CLASSES.put(FormStyle.HOT_BUTTON, StyleHotButtonFormView.class);
      VIEW_CLASSES.put(FormStyle.RECOMMEND_VIEWPAGE, StyleRecommendViewpageFormView.class);
      VIEW_CLASSES.put(FormStyle.BANNER, StyleBannerFormView.class);
      VIEW_CLASSES.put(FormStyle.HINT, StyleHintFormView.class);
      VIEW_CLASSES.put(FormStyle.TITLE, StyleTitleFormView.class);
      VIEW_CLASSES.put(FormStyle.ORDER_BAR, StyleOrderBarFormView.class);
      VIEW_CLASSES.put(FormStyle.PROCESS_RESULT, StyleProcessResultFormView.class);
      VIEW_CLASSES.put(FormStyle.PROCESS_LIST, StyleProcessListFormView.class);
      VIEW_CLASSES.put(FormStyle.MSG_LIST, StyleMsgListFormView.class);
      VIEW_CLASSES.put(FormStyle.NOTICE, StyleNoticeFormView.class);
      VIEW_CLASSES.put(FormStyle.NEW_PEOPLE, StyleNewPeopleFormView.class);
      VIEW_CLASSES.put(FormStyle.HIGH_COMMISSION, StyleHighCommissionFormView.class);
      VIEW_CLASSES.put(FormStyle.GOOD_COUPONS, StyleGoodCouponsFormView.class);
      VIEW_CLASSES.put(FormStyle.GOOD_COUPONS_ORDER, StyleGoodCouponsOrderFormView.class);
      VIEW_CLASSES.put(FormStyle.SEC_KILL, StyleSecKillFormView.class);
      VIEW_CLASSES.put(FormStyle.ONE_SHARE, StyleOneShareFormView.class);
      VIEW_CLASSES.put(FormStyle.GOOD_COUPONS_EX, StyleGoodCouponsExFormView.class);
      VIEW_CLASSES.put(FormStyle.TYPE_BAR, StyleTypeBarFormView.class);
      VIEW_CLASSES.put(FormStyle.HOT_VIEWPAGE, StyleHotViewpageFormView.class);
    }

    return VIEW_CLASSES;
  }

}
