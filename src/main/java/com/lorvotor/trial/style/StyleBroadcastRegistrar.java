/*
 * Connects a BroadcastListener to the activity's LocalBroadcastManager through a
 * StyleBroadcastReceiver. register must run before unregister, and both do nothing without an
 * activity.
 */
package com.lorvotor.trial.style;

import android.app.Activity;
import android.os.Bundle;

import android.support.v4.content.LocalBroadcastManager;

public class StyleBroadcastRegistrar
{
  private StyleBroadcastReceiver receiver;
  private Activity activity;
  private BroadcastListener listener;

  public StyleBroadcastRegistrar(Activity activity, BroadcastListener listener)
  {
    this.activity = activity;
    this.listener = listener;
  }

  /**
   * 注册广播接收者
   */
  public void register()
  {
    if (this.activity == null)
      return;

    // Each call builds a new receiver and replaces the stored one, so calling register twice
    // leaves the earlier receiver registered and unregister removes only the latest.
    this.receiver = new StyleBroadcastReceiver(this.activity, this.listener);
    LocalBroadcastManager.getInstance(this.activity).registerReceiver(receiver, receiver.getFilter());
  }

  /**
   * 取消注册广播接受者
   */
  public void unregister()
  {
    if (activity == null || receiver == null)
      return;

    LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(receiver);
  }

  public interface BroadcastListener
  {
    /**
     * 响应广播
     * 
     * @param param 参数
     * @throws Exception
     */
    void onReceive(Bundle param) throws Exception;

    void onRefresh(Bundle bundle) throws Exception;
  }
}
