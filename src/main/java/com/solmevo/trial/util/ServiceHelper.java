/*
 * Starts, stops, binds and unbinds Android services by class, consulting the ActivityManager's
 * running-service list so starts and stops are sent only when they change state. A single lazily
 * created instance holds the ActivityManager taken from ApplicationInit.context, which must be set
 * before the first getInstance call. Each public method rejects a null service class, and each one
 * taking a Context also rejects a null context, with a NullPointerException.
 */
package com.solmevo.trial.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.lorvotor.trial.ApplicationInit;

import java.util.List;

public class ServiceHelper {

    /**
     * Cap passed to getRunningServices; a service listed after the first 64 entries is reported as
     * not running.
     */
    private static final int MAX_RUNNING_SERVICES = 64;
    private ActivityManager activityManager;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    private volatile static ServiceHelper instance;

    public static ServiceHelper getInstance() {
        if (instance == null) {
            synchronized (ServiceHelper.class) {
                if (instance == null) {
                    instance = new ServiceHelper();
                }
            }
        }
        return instance;
    }

    private ServiceHelper() {
        activityManager = (ActivityManager) ApplicationInit.context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public ComponentName startService(Context context, Class<?> service) {
        return startService(context, service, null);
    }

    public ComponentName startService(Context context, Class<?> service, Bundle bundle) {
        checkContext(context, service);
        ComponentName cn = null;
        // Returns null without sending an intent when the service already appears running, so the
        // bundle is then not delivered.
        if (!isServiceRunning(service)) {
            Intent i = new Intent(context, service);
            if (bundle != null) {
                i.putExtras(bundle);
            }
            cn = context.startService(i);
        }
        return cn;
    }

    public boolean stopService(Context context, Class<?> service) {
        return stopService(context, service, false);
    }

    public boolean stopService(Context context, Class<?> service, boolean forceStop) {
        checkContext(context, service);
        // forceStop sends the stop even when the running list does not show the service; otherwise
        // a service not found gives false.
        if (isServiceRunning(service) || forceStop) {
            Intent i = new Intent(context, service);
            return context.stopService(i);
        }
        return false;
    }

    public boolean bindService(Context context, Class<?> service, Bundle bundle,
                                     ServiceConnection conn, int flags, boolean startServiceBeforeBind) {
        checkContext(context, service);
        // Starting first makes it a started service, which keeps running after the binding ends
        // until it is stopped; the bundle goes only to the start intent, not the bind intent.
        if (startServiceBeforeBind) {
            startService(context, service, bundle);
        }
        Intent i = new Intent(context, service);
        return context.bindService(i, conn, flags);
    }

    public boolean unbindService(Context context, Class<?> service, ServiceConnection conn, boolean stopServiceAfterUnBind) {
        checkContext(context, service);
        // Unbinding happens before any stop; Android throws IllegalArgumentException if conn is
        // not currently bound.
        context.unbindService(conn);
        if (stopServiceAfterUnBind) {
            return stopService(context, service);
        }
        // false here means no stop was attempted, not that unbinding failed.
        return false;
    }

    public boolean isServiceRunning(Class<?> service) {
        checkClass(service);
        if (service == null) {
            throw new NullPointerException("service is null");
        }
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(MAX_RUNNING_SERVICES);
        if (list != null && !list.isEmpty()) {
            for (ActivityManager.RunningServiceInfo info : list) {
                // Matching is by fully qualified class name only.
                if (info.service.getClassName().equals(service.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkContext(Context context, Class<?> service) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        checkClass(service);
    }

    private void checkClass(Class<?> service) {
        if (service == null) {
            throw new NullPointerException("service is null");
        }
    }
}
