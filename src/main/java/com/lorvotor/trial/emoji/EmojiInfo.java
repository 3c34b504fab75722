/*
 * Holds one emoji's code point and drawable resource id as a fixed pair that never changes after
 * construction.
 */
package com.lorvotor.trial.emoji;

/**
 * One entry of EmojiData.emojis: the emoji's Unicode code point and the drawable that shows it.
 */
public class EmojiInfo {
    public final int codePoint;
    public final int resId;

    public EmojiInfo(int codePoint, int resId) {
        this.codePoint = codePoint;
        this.resId = resId;
    }
}
