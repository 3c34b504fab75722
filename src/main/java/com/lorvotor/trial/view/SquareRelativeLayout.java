/*
 * A RelativeLayout measured as a square by reusing its width constraint for its height.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 方型RelativeLayout; 宽即高
 */

public class SquareRelativeLayout extends RelativeLayout {



    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing the width spec as the height spec makes the height follow the width. An exact 300px
     * width gives a 300px height, whatever the layout params ask for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度按宽度测量
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
