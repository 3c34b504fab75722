/*
 * Every call looks the preferences up afresh through ApplicationInit.context, so that context must
 * be set before first use. Writes go through commit, which finishes writing before the method
 * returns. Plain values share one file with fixed defaults (false, 0, null). Each object gets a
 * file of its own and is held there under a single key, so storing again under the same name
 * replaces the earlier object.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lorvotor.trial.ApplicationInit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * App-wide settings in one preferences file; objects are kept serialised (Base64) in a
 * preferences file of their own, named by the caller.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "trial_prefs";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_OBJECT = "object";

    private static SharedPreferences getPrefs() {
        return ApplicationInit.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Records the version now running; ApplicationInit compares it on the next start. */
    public static void init(String versionName) {
        getPrefs().edit().putString(KEY_VERSION_NAME, versionName).commit();
    }

    public static String getVersionName() {
        return getPrefs().getString(KEY_VERSION_NAME, null);
    }

    /**
     * A missing key reads as false, the same as a stored false.
     */
    public static boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key) {
        return getPrefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).commit();
    }

    public static int getIntWithDefault(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public static void putObject(Serializable object, String name) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            // Closing before toByteArray flushes the stream's buffered bytes; reading the array
            // first could give a truncated object.
            oos.close();
            ApplicationInit.context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                    .putString(KEY_OBJECT, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // A failure, such as a non-serializable field, is only logged: nothing is written, and
            // an object stored earlier under the name stays readable.
            Logger.error(e);
        }
    }

    /** Null when nothing is stored under the name or it cannot be read back. */
    public static Object getObject(String name) {
        String text = ApplicationInit.context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(KEY_OBJECT, null);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                // The caller casts the result. A class that cannot be loaded, or corrupt text,
                // ends in the catch and gives null.
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /** Empties the whole preferences file of that name. */
    public static void clearPrefs(String name) {
        // Clearing PREFS_NAME this way would also drop the recorded version name.
        ApplicationInit.context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
