/*
 * A plain value holder with public mutable fields. The constructor stores the four values as
 * given, without checking their sign.
 */
package com.lorvotor.trial.view;

/**
 * Four paddings in pixels, in the order left, top, right, bottom.
 */
public class Padding {
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public Padding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }
}
