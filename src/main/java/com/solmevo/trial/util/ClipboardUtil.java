/*
 * Wraps the system clipboard, reached through ApplicationInit.context, to copy, read and clear
 * plain text. Each method catches any exception, logs it through Logger, and reports failure
 * through its return value instead of throwing.
 */
package com.solmevo.trial.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;

public class ClipboardUtil {

    public static boolean copyToClipboard(String text) {
        try {
            // Empty or null text is skipped without touching the clipboard, yet the method still
            // returns true.
            if (!TextUtils.isEmpty(text)) {
                ClipboardManager clip = (ClipboardManager) ApplicationInit.context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, text);
                clip.setPrimaryClip(clipData);
            }
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    public static String getClipboardText() {
        String text = "";
        try {
            ClipboardManager clip = (ClipboardManager) ApplicationInit.context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clip.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                // Only the first item is read. An item without text makes getText() return null,
                // so toString throws and the catch returns the empty string.
                text = clipData.getItemAt(0).getText().toString();
            }
            return text;
        } catch (Exception e) {
            Logger.error(e);
            return text;
        }
    }

    public static boolean clearClipboard() {
        try {
            ClipboardManager clip = (ClipboardManager) ApplicationInit.context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Clearing means replacing the primary clip with an empty plain-text clip.
            ClipData clipData = ClipData.newPlainText(null, "");
            clip.setPrimaryClip(clipData);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }
}
