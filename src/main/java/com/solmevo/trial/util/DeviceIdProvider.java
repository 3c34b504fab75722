/*
 * Reads the MAC address of the current Wi-Fi connection on each call and strips its colons. A
 * missing service, info or address, or any thrown exception, gives an empty string.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Device serial for DeviceInfo: the Wi-Fi MAC address without colons ("" when it can't be read;
 * newer systems give the placeholder 02:00:00:00:00:00, which DeviceInfo replaces).
 */
public class DeviceIdProvider {
    private final Context context;

    public DeviceIdProvider(Context context) {
        // Keeps the application context when there is one, so the provider does not keep the
        // passed activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getSerial() {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac.replace(":", "");
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }
}
