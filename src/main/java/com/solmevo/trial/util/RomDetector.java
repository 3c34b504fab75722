/*
 * Recognises vendor Android builds from system properties and the build brand. getSystemProperty
 * reads a named property through reflection on the hidden android.os.SystemProperties class, and
 * the MIUI, Flyme and EMUI checks test its result. The OPPO checks combine Build.BRAND with a
 * property read through RomProperties, while the other brand checks compare Build.BRAND alone.
 * Each check keeps no state and re-reads its sources on every call.
 */
package com.solmevo.trial.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomDetector {
    private static final String MIUI_VERSION_PROP = "ro.miui.ui.version.name";
    private static final String DISPLAY_ID_PROP = "ro.build.display.id";
    private static final String EMUI_API_LEVEL_PROP = "ro.build.hw_emui_api_level";

    private static final String OPPO_ROM_PROP       = "ro.build.version.opporom";

    /**
     * Calls SystemProperties.get(name, def) reflectively; the class object is passed as the
     * receiver, which a static method ignores. Any failure, such as the class or method being
     * absent, is logged and gives null rather than def.
     */
    private static String getSystemProperty(String name, String def) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method getter = clz.getMethod("get", new Class<?>[]{String.class, String.class});
            return (String) getter.invoke(clz, new Object[]{name, def});
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    public static boolean isMiui() {
        // Any non-empty MIUI version name counts, whatever its value.
        return !TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_PROP, null));
    }

    // flyme other than flyme os 6
    public static boolean isFlyme() {
        String displayId = getSystemProperty(DISPLAY_ID_PROP, null);
        if (TextUtils.isEmpty(displayId))
            return false;

        // Compared in lower case, so a display id containing "Flyme OS 6" is left to isFlymeOs6
        // while one such as "Flyme 5.1" matches here.
        return displayId.toLowerCase().contains("flyme") && !displayId.toLowerCase().contains("flyme os 6");
    }

    // flyme 6
    public static boolean isFlymeOs6() {
        String displayId = getSystemProperty(DISPLAY_ID_PROP, null);
        if (TextUtils.isEmpty(displayId))
            return false;

        // The first contains test is already implied by the second.
        return displayId.toLowerCase().contains("flyme") && displayId.toLowerCase().contains("flyme os 6");
    }

    public static boolean isEmui() {
        String emui = getSystemProperty(EMUI_API_LEVEL_PROP, null);
        if (TextUtils.isEmpty(emui))
            return false;

        try {
            int level = Integer.parseInt(emui);
            // Levels above 3 give false and levels up to 3 give true, so a device reporting 4 or 5
            // is matched by isEmui4 or isEmui5 instead.
            if (level > 3)
                return false;
        } catch (Exception e) {
            Logger.error(e);
        }

        return true;
    }

    public static boolean isEmui4() {
        String emui = getSystemProperty(EMUI_API_LEVEL_PROP, null);
        if (TextUtils.isEmpty(emui))
            return false;

        try {
            // Only exactly 4 matches; a non-numeric value is logged and gives false.
            int level = Integer.parseInt(emui);
            if (level == 4) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return false;
    }

    public static boolean isEmui5() {
        String emui = getSystemProperty(EMUI_API_LEVEL_PROP, null);
        if (TextUtils.isEmpty(emui))
            return false;

        try {
            // Only exactly 5 matches; a non-numeric value is logged and gives false.
            int level = Integer.parseInt(emui);
            if (level == 5) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return false;
    }

    public static boolean isOppo() {
        String brand = android.os.Build.BRAND;
        // The brand is compared in lower case, so "OPPO" and "oppo" both match.
        if (!TextUtils.isEmpty(brand)
                && brand.toLowerCase().equals("oppo")) {
            // ROMs reporting v3 are excluded
            RomProperties props = RomProperties.load();
            // When the properties cannot be loaded or lack the OPPO ROM key, the device still
            // counts; for each OPPO-branded device exactly one of isOppo and isOppoV3 returns
            // true.
            if (props != null) {
                String opporom = props.getProperty(OPPO_ROM_PROP);
                if (opporom != null && opporom.toLowerCase().contains("v3")) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOppoV3() {
        String brand = android.os.Build.BRAND;
        if (!TextUtils.isEmpty(brand)
                && brand.toLowerCase().equals("oppo")) {
            RomProperties props = RomProperties.load();
            if (props != null) {
                String opporom = props.getProperty(OPPO_ROM_PROP);
                if (opporom != null && opporom.toLowerCase().contains("v3")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isVivo() {
        String brand = android.os.Build.BRAND;
        // An exact brand match after lower-casing; any other Build.BRAND value, even a related
        // one, gives false.
        return !TextUtils.isEmpty(brand) && brand.toLowerCase().equals("vivo");
    }

    public static boolean isSamsung() {
        String brand = android.os.Build.BRAND;
        return !TextUtils.isEmpty(brand) && brand.toLowerCase().equals("samsung");
    }

    public static boolean isCoolpad() {
        String brand = android.os.Build.BRAND;
        return !TextUtils.isEmpty(brand) && brand.toLowerCase().equals("coolpad");
    }

    public static boolean isOnePlus() {
        String brand = android.os.Build.BRAND;
        return !TextUtils.isEmpty(brand) && brand.toLowerCase().equals("oneplus");
    }
}
