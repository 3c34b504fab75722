/*
 * Gathers device identity and environment data: a hardware serial with a persisted timestamp
 * fallback, the SIM subscriber id, a salted signature string, tag values taken from XML text, and
 * the Wi-Fi state. getDeviceIdSafe wraps getSerialNumber, which falls back to getFakeSerial. That
 * fallback reads a stored id first and only creates and writes a new one when none can be read, so
 * the id survives between runs while a copy remains. Methods that use ApplicationInit.context need
 * that static context set before they run.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.util.cache.StorageEntry;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceInfo {
    public static String getSerialNumber(Context context) throws Exception {
        if (context != null) {
            DeviceIdProvider provider = new DeviceIdProvider(context);
            String serial = provider.getSerial();
            // An empty serial, or one matching this fixed value ignoring case, is treated as
            // unusable; exceptions from the provider are not caught here and reach the caller.
            if (TextUtils.isEmpty(serial) || serial.equalsIgnoreCase("020000000000"))
                return getFakeSerial();
            else
                return serial;
        } else {
            return getFakeSerial();
        }
    }

    // reads a stored timestamp-based id, or creates and stores a new one
    public static String getFakeSerial() {
        String serial = null;
        String exPath = StoragePaths.getExistingPath("/download/backup/fakesn");
        if (!TextUtils.isEmpty(exPath)) {
            InputStream in;
            try {
                in = new FileInputStream(exPath);
                // One read of at most 256 bytes is taken as the whole stored id; the ids this
                // method writes are decimal millisecond counts, far shorter than that.
                byte[] buf = new byte[256];
                int len = in.read(buf);
                serial = new String(buf, 0, len);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when no stored file was found or reading it failed; the new id is the current
        // time in milliseconds as a decimal string.
        if (TextUtils.isEmpty(serial)) {
            serial = String.valueOf(System.currentTimeMillis());
            ArrayList<String> targetDir = new ArrayList<String>();

            // The size argument is 20 MiB, 20 * 1024 * 1024 = 20,971,520 bytes.
            StorageEntry storage = StoragePaths.selectStorage("/download/backup/fakesn", (long)(20 * 1024 * 1024));
            if (storage.isWritable()) {
                targetDir.add(storage.getPath());
            }

            // A second copy goes under the internal data path whenever the selected path is
            // non-empty and not already inside it, even if the selected storage is not writable,
            // so targetDir ends up with zero, one or two paths.
            if (!TextUtils.isEmpty(storage.getPath())
                    && !storage.getPath().startsWith(StoragePaths.getInternalDataPath())) {
                targetDir.add(StoragePaths.getInternalDataPath() + "/download/backup/fakesn");
            }

            for (int i = 0; i < targetDir.size(); i++) {
                OutputStream out;
                File file = new File(targetDir.get(i));
                try {
                    // Parent directories are created only for a missing file; a failure on one
                    // path is logged and the loop still tries the next.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                    }

                    out = new FileOutputStream(file);
                    out.write(serial.getBytes());
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        // The new id is returned even if no copy was written, so a later call may create a
        // different one.
        return serial;
    }

    /**
     * Gives "" instead of throwing when the serial lookup fails.
     */
    public static String getDeviceIdSafe() {
        String serialno = "";
        try {
            serialno = DeviceInfo.getSerialNumber(ApplicationInit.context);
        } catch (Exception e) {
            Logger.error(e);
        }
        return serialno;
    }


    public static String getSubscriberId () {
        String subscriberId = "";
        try {
            // Any exception, such as a SecurityException when phone-state permission is not
            // granted, leaves the result as ""; the manager itself may also return null when no
            // subscriber id is available.
            TelephonyManager telMgr = (TelephonyManager) ApplicationInit.context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telMgr.getSubscriberId();
        }catch (Exception e) {
            Logger.error(e);
        }
        return subscriberId;
    }

    public static String signString(String base) {
        // The fixed suffix is appended before the combined string is passed to c, so the result
        // depends on both.
        base += "<SIGN_SALT>";
        return org.apache.commons.codec.b.a_2.c(base);
    }

    public static String getSessionId(String xml) {
        String sessionId = extractTagValue(xml, "sessionid");
        return sessionId;
    }

    /**
     * Matching is case-insensitive but the value is cut from the original text, so "<ID>Ab</ID>"
     * with tag "id" yields "Ab"; only the exact bare open tag is found, so a tag carrying
     * attributes gives null, and "<a></a>" yields "".
     */
    public static String extractTagValue(String xml, String tag) {
        if (xml == null || xml.equals(""))
            return null;
        // If the open tag is missing, null is returned. For "<a>x</a>" and tag "a", the start is
        // 0+1+2=3.
        int openPosition = xml.toLowerCase(Locale.getDefault()).indexOf(
                "<" + tag.toLowerCase(Locale.getDefault()) + ">");
        if (openPosition < 0)
            return null;
        int stringPosition = openPosition + tag.length()
                + 2;
        // Returns null if the closing tag is missing.
        int endPosition = xml.toLowerCase(Locale.getDefault()).indexOf(
                "</" + tag.toLowerCase(Locale.getDefault()) + ">",
                stringPosition);
        if (endPosition < 0)
            return null;
        return xml.substring(
                stringPosition,
                endPosition);
    }

    public static boolean isWifiEnabled(){
        WifiManager wifi = (WifiManager) ApplicationInit.context.getSystemService(Context.WIFI_SERVICE);
        // Only the fully enabled state counts; enabling, disabling, disabled and unknown states
        // all give false.
        if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
            return true;
        }
        return false;
    }

}
