/*
 * Draws a pager's page indicator: a row of dots with the current page enlarged and recoloured, or
 * a "current/total" text box once the page count exceeds maxCount. Callers supply setCount and
 * setIndex, and setIndicatorLocation places the content left, centred or right. One Paint serves
 * all drawing, so colour, text size and any colour filter carry across dots, box and text. Only
 * setIndex requests a redraw; count, location and maxCount changes appear on the next draw.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.lorvotor.trial.R;

public class PagerIndicator extends View {

    /**
     * Height of a bottom strip to centre content in, set only by the (Context, int) constructor;
     * zero keeps the default offsets.
     */
    private int fixedHeight;

    public enum IndicatorLocation {
        left, centre, right
    }
    private IndicatorLocation location = IndicatorLocation.centre;

    private Paint paint;
    private DisplayMetrics metrics;
    private int index;
    private int count;
    private float dotRadius;
    private float selectedDotRadius;
    private float spacing;
    private float bottomOffset;
    private int maxCount;
    private int dotColor;
    private int selectedDotColor;
    private int textColor;
    private int backgroundColor;

    public PagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
    }

    /**
     * Converts the dp sizes to pixels for the current display density, so at density 2 a 2.5dp dot
     * radius becomes 5px.
     */
    private void initDefaults() {
        metrics = getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        index = 0;
        count = 0;
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, metrics);
        selectedDotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics);
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
        bottomOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, metrics);
        // Ten pages still show dots; from eleven pages on, draw shows the counter instead.
        maxCount = 10;
        dotColor = getResources().getColor(R.color.hintUnSel);
        selectedDotColor = getResources().getColor(R.color.hintSel);
        textColor = getResources().getColor(R.color.hintUnSel);
        backgroundColor = getResources().getColor(R.color.hintSel);
    }

    public PagerIndicator(Context context, int viewHeight) {
        this(context, null, 0);
        fixedHeight = viewHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first so the indicator paints over the view's own background; a count of
        // zero draws nothing.
        super.draw(canvas);
        if (count > 0) {
            if (count > maxCount) {
                drawCounter(canvas);
            } else {
                drawDots(canvas);
            }
        }
    }

    private void drawDots(Canvas canvas) {
        // Right-aligned start: the width left after count dots and count+1 gaps. With 3 dots,
        // 2.5dp radius and 5dp spacing, this is the width minus 35dp; centre halves it and left
        // uses 0.
        float startPointX = getWidth() - (count * dotRadius * 2) - ((count + 1) * spacing);
        switch (location) {
            case left:
                startPointX = 0;
                break;
            case centre:
                startPointX = (startPointX / 2f);
                break;
            case right:
            default:
                break;
        }
        float offset = bottomOffset;
        // A fixed height puts the dots halfway up that strip, with integer division, so 75 gives
        // 37; otherwise they sit bottomOffset above the bottom edge.
        if (fixedHeight > 0) {
            offset = fixedHeight / 2;
        }
        for (int i = 0; i < count; i++) {
            // Each dot advances one diameter plus one gap: with the numbers above, dots land at
            // start+5dp, +15dp and +25dp.
            float x = startPointX + (i * dotRadius * 2) + ((i + 1) * spacing);
            float y = getHeight() - offset;
            paint.setColor(i == index ? selectedDotColor : dotColor);
            canvas.drawCircle(x, y, i == index ? selectedDotRadius : dotRadius, paint);
        }
    }

    private void drawCounter(Canvas canvas) {
        // Page numbers show 1-based, so index 11 of 15 reads "12/15".
        String text = (index + 1) + "/" + count;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        paint.setTextSize(textSize);
        float textLength = paint.measureText(text);
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        // The box is the measured text plus 2dp padding on each side, and as tall as the text size
        // plus the same padding.
        float width = textLength + 2 * padding;
        float height = textSize + 2 * padding;

        float rectLeft = (getWidth()) / 2 - width / 2;
        float rectRight = (getWidth()) / 2 + width / 2;
        float textStartPointX = (getWidth() - textLength) / 2;

        // Left and right pull the box in by one extra padding from that edge and start the text
        // two paddings in; centre keeps the values above.
        switch (location) {
            case left:
                textStartPointX = padding * 2;
                rectRight = width + padding * 2;
                rectLeft = padding;
                break;
            case right:
                textStartPointX = getWidth() - textLength - padding * 2;
                rectLeft = getWidth() - width - padding * 2;
                rectRight = getWidth() - padding;
                break;
            case centre:
            default:
                break;
        }
        // With a fixed height the box is centred vertically in that bottom strip; otherwise it
        // sits dotRadius above the bottom edge.
        float offset = dotRadius;
        if (fixedHeight > 0) {
            offset = (fixedHeight - height) / 2;
        }

        RectF rectF = new RectF(rectLeft, getHeight() - offset - height, rectRight, getHeight() - offset);
        float rx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        float ry = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rectF, rx, ry, paint);

        float textStartPointY = getHeight() - offset - padding * 2;
        paint.setColor(textColor);
        canvas.drawText(text, textStartPointX, textStartPointY, paint);
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIndicatorLocation(IndicatorLocation indicatorLocation) {
        this.location = indicatorLocation;
    }

    public void setMaxCount(int max) {
        maxCount = max;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * The filter goes on the shared paint, so it tints dots, box and text alike.
     */
    public void setColorFilter(ColorFilter colorFilter) {
        if (paint != null) {
            paint.setColorFilter(colorFilter);
        }
    }
}
