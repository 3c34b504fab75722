/*
 * Receives broadcasts whose action matches ACTION_NAME, using the filter built in the constructor.
 * It passes the Bundle stored under EXTRA_BUNDLE to the listener, calling onReceive first and then
 * onRefresh. A bundle is dropped when it is missing, when there is no listener, or when the host
 * is null or finishing. An exception from either call is logged, and one thrown by onReceive skips
 * onRefresh.
 */
package com.lorvotor.trial.style;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.solmevo.trial.util.Logger;

public class StyleBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_NAME = "StyleBroadcastReceiver";

    public static final String EXTRA_BUNDLE = "bundle";
    /** 识别ID key */
    public static final String EXTRA_KEY_ID = "key_id";
    /** 数据类型 int型 */
    public static final String EXTRA_KEY_TYPE = "key_type";
    /** 数据的可选参数对象 */
    public static final String EXTRA_KEY_TAG = "key_tag";
    /** 数据 Serializable型 */
    public static final String EXTRA_KEY_DATA = "key_data";

    /**
     * The EXTRA_KEY_TYPE value that BaseStyleActivity.applyCouponData treats as coupon data.
     */
    public static final int TYPE_COUPON = 1;

    private Activity host;
    private StyleBroadcastRegistrar.BroadcastListener bundleHandler;
    private IntentFilter filter;

    public StyleBroadcastReceiver(Activity host, StyleBroadcastRegistrar.BroadcastListener handler) {
        this.host = host;
        this.bundleHandler = handler;

        filter = new IntentFilter();
        filter.addAction(ACTION_NAME);
    }

    /**
     * The returned filter matches only ACTION_NAME.
     */
    public IntentFilter getFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            dispatchBundle(intent.getBundleExtra(EXTRA_BUNDLE));
        }
    }

    private void dispatchBundle(Bundle bundle) {
        if (bundle == null || host == null || host.isFinishing() || bundleHandler == null) {
            return;
        }

        try {
            bundleHandler.onReceive(bundle);
            bundleHandler.onRefresh(bundle);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
