/*
 * Every variant funnels into showTextWithGravity. On the main thread it shows the toast at once;
 * otherwise it reposts the same call to the main looper, where its checks run again.
 * Gravity.NO_GRAVITY keeps the toast's default position, and any other gravity places it with zero
 * offsets.
 */
package com.solmevo.trial.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.lorvotor.trial.ApplicationInit;

/**
 * Toasts with the application context; callable from any thread (the toast is shown on the main
 * looper). Empty texts are not shown.
 */
public class ToastUtils {

    private static Handler mainHandler;

    public static void showTextWithGravity(final String text, final int gravity, final int duration) {
        // TextUtils.isEmpty also covers null, so a null text shows nothing.
        if (TextUtils.isEmpty(text) || ApplicationInit.context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast toast = Toast.makeText(ApplicationInit.context, text, duration);
            if (gravity != Gravity.NO_GRAVITY) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        } else {
            // Created on first use off the main thread, and bound to the main looper whatever
            // thread builds it.
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the main thread, so the repeated call takes the first branch.
                    showTextWithGravity(text, gravity, duration);
                }
            });
        }
    }

    public static void show(String text, int gravity, int duration) {
        showTextWithGravity(text, gravity, duration);
    }

    public static void showToast(String text, int gravity, int duration) {
        showTextWithGravity(text, gravity, duration);
    }

    public static void showResource(int resId, int gravity, int duration) {
        // The resource is looked up before the checks, so an empty string resource also shows
        // nothing.
        showTextWithGravity(ApplicationInit.context.getString(resId), gravity, duration);
    }

    public static void showToastRes(int resId, int gravity, int duration) {
        showResource(resId, gravity, duration);
    }

    public static void showShortResource(int resId) {
        showResource(resId, Gravity.NO_GRAVITY, Toast.LENGTH_SHORT);
    }

    public static void showShortText(String text) {
        showTextWithGravity(text, Gravity.NO_GRAVITY, Toast.LENGTH_SHORT);
    }

    public static void showLongText(String text) {
        showTextWithGravity(text, Gravity.NO_GRAVITY, Toast.LENGTH_LONG);
    }
}
