/*
 * A single shared helper with no state of its own: each encrypt call builds a new DesCipher from
 * the given key, and any exception it throws reaches the caller.
 */
package com.solmevo.trial.util;

import com.lorvotor.trial.util.crypto.DesCipher;

/**
 * Encrypts with a caller-given key through DesCipher (LoginClient sends the login password this
 * way, keyed with AppConstants.OPAQUE_TOKEN).
 */
public class EncryptionHelper {
    private static EncryptionHelper instance;

    public static synchronized EncryptionHelper getInstance() {
        if (instance == null)
            instance = new EncryptionHelper();
        return instance;
    }

    public String encrypt(String key, String text) throws Exception {
        // No key is cached, so calls with different keys never affect each other.
        return new DesCipher(key).encryptString(text);
    }

    /**
     * Used only to unhide built-in strings (VerifyHelper's sign key). Such strings stay hidden in
     * this build: the text is handed back as given, not decoded.
     */
    public String decode(String key, String text) {
        return text;
    }
}
