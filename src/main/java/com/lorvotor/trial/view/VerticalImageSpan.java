/*
 * Image span that draws its drawable shifted vertically by a fixed pixel offset. Measuring and
 * alignment are left to ImageSpan.
 */
package com.lorvotor.trial.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.solmevo.trial.util.AppUtils;

/**
 * 自定义ImageSpan，绘制时按垂直偏移平移
 */
public class VerticalImageSpan extends ImageSpan {
    /**
     * In pixels; positive values move the image down and negative values move it up.
     */
    private float verticalOffset;

    public VerticalImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
        // By default the image is lifted by 3 dp, converted to pixels.
        verticalOffset = -AppUtils.dipToPxFloat(3.0F);
    }

    public VerticalImageSpan(Drawable drawable, int verticalAlignment, float verticalOffset) {
        super(drawable, verticalAlignment);
        this.verticalOffset = verticalOffset;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int y, int bottom, Paint paint) {
        // Saving and restoring keeps the translation from affecting anything drawn after this
        // span.
        canvas.save();
        canvas.translate(0.0F, verticalOffset);
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        canvas.restore();
    }
}
