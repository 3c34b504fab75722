/*
 * Holds a pixel width and height with a landscape flag and derives a longer-side width, the
 * diagonal and a large-screen test. getCurrent builds an instance from the application context's
 * DisplayMetrics, and isLargeScreen checks that instance against MAX_DIMENSION.
 */
package com.solmevo.trial.util;

import android.util.DisplayMetrics;

import com.lorvotor.trial.ApplicationInit;

public class ScreenSize {

    // 大于此值视为大屏
    public static final int MAX_DIMENSION = 960;

    public boolean landscape;
    public int width;
    public int height;

    /**
     * landscape keeps its default of false with this constructor.
     */
    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ScreenSize(boolean landscape, int width, int height) {
        this.landscape = landscape;
        this.width = width;
        this.height = height;
    }

    public int getLongerWidth() {
        // Halves the width in landscape: 1920 wide gives 960, while a portrait width of 1080 stays
        // 1080.
        return landscape ? (width >> 1) : width;
    }

    public double getDiagonal() {
        // Measured in pixels: 1080 by 1920 gives about 2202.9.
        return Math.hypot(this.width, this.height);
    }

    public static ScreenSize getCurrent() {
        DisplayMetrics dm = ApplicationInit.context.getResources().getDisplayMetrics();
        ScreenSize ss = new ScreenSize(
                dm.widthPixels > dm.heightPixels,
                dm.widthPixels,
                dm.heightPixels);
        return ss;
    }

    public static boolean isLargeScreen() {
        ScreenSize ss = getCurrent();
        // Strictly greater: 1280 by 720 is large, 960 by 540 is not.
        return Math.max(ss.height, ss.width) > MAX_DIMENSION;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ScreenSize) {
            ScreenSize target = (ScreenSize) o;
            // landscape is not compared, so sizes with the same width and height are equal in
            // either orientation.
            return target.width == this.width
                    && target.height == this.height;
        }

        return false;
    }
}
