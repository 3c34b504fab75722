/*
 * Singleton registry of Bundle callbacks, kept either on a stack when unkeyed or in a map by
 * string key. invokeTop runs the most recently added unkeyed callback and then removes it.
 * invokeKeyed runs the callback stored under a key and falls back to invokeTop when the key is
 * empty. A keyed callback stays registered only when it returns Boolean false. Empty keys are
 * detected with TextUtils.isEmpty everywhere.
 */
package com.lorvotor.trial;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Stack;

public class CallbackStack {
    public static final String CALLBACK_CODE = "CODE_ON_CALLBACK";
    private Stack<BundleCallback> callbackStack = new Stack<>();
    private HashMap<String, BundleCallback> keyedCallbacks = new HashMap<>();

    private CallbackStack() {
    }

    public static CallbackStack getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Object invokeTop(Bundle bundle) {
        Object object = null;
        if (callbackStack.size() > 0) {
            BundleCallback callback = callbackStack.peek();
            if (callback != null) {
                // A callback that adds another callback while running leaves the new one on top,
                // so its own entry is found again with lastIndexOf rather than popping the top.
                object = callback.onCallback(bundle);
                // Removed only after the callback returns, so a callback that throws stays on top.
                int index = callbackStack.lastIndexOf(callback);
                if (index >= 0)
                    callbackStack.remove(index);
            }
        }
        return object;
    }

    public Object invokeKeyed(String key, Bundle bundle) {
        Object object = null;
        if (TextUtils.isEmpty(key)) {
            object = invokeTop(bundle);
        } else {
            BundleCallback callback = keyedCallbacks.get(key);
            if (callback != null) {
                object = callback.onCallback(bundle);
                // Only a Boolean false result keeps the callback for the next invokeKeyed with the
                // same key; null, true or any other type removes it.
                if (object == null || !(object instanceof Boolean) || (Boolean) object)
                    keyedCallbacks.remove(key);
            }
        }
        return object;
    }

    //有栈结构
    public void addCallback(BundleCallback callback) {
        if (callback != null)
            callbackStack.push(callback);
    }

    /**
     * An empty key sends the callback to the unkeyed stack; a non-empty key replaces any callback
     * already stored under it.
     */
    public void addCallback(String key, BundleCallback callback) {
        if (TextUtils.isEmpty(key))
            callbackStack.push(callback);
        else
            keyedCallbacks.put(key, callback);
    }

    /**
     * Touches only keyed callbacks; unkeyed stack entries leave only through invokeTop.
     */
    public void removeCallback(String key) {
        if (!TextUtils.isEmpty(key))
            if (keyedCallbacks != null && keyedCallbacks.containsKey(key))
                keyedCallbacks.remove(key);
    }

    public interface BundleCallback {
        Object onCallback(Bundle bundle);
    }

    private static class InstanceHolder {
        private static final CallbackStack INSTANCE = new CallbackStack();
    }
}
