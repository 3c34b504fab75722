/*
 * Frame layout whose measured height is capped by a limit worked out once, during construction.
 * The limit combines a screen-height ratio with an optional absolute maximum from XML.
 * applyMaxHeight folds both into maxHeight. onMeasure then lowers any incoming height spec above
 * that cap and keeps the spec's mode.
 */
package com.lorvotor.trial.home.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorvotor.trial.R;

public class MaxHeightView extends FrameLayout {

	private static final float DEFAULT_HEIGHT_RATIO = 0.6f;
	private static final float DEFAULT_MAX_HEIGHT = 0;

	private float heightRatio = DEFAULT_HEIGHT_RATIO;// 相对于屏幕高度的百分百

	private float maxHeight = DEFAULT_MAX_HEIGHT;// 直接指定最大高度(为0的话就使用heightRatio)。

	public MaxHeightView(Context context) {
		super(context);
		applyMaxHeight();
	}

	public MaxHeightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		applyMaxHeight();
	}

	public MaxHeightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		applyMaxHeight();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightView);
		// getIndex yields the position within R.styleable.MaxHeightView, so 0 and 1 are its first
		// two declared attributes.
		for (int i = 0, count = typedArray.getIndexCount(); i < count; i++) {
			int attr = typedArray.getIndex(i);
			// 0：高度比例，1：最大高度
			if (attr == 0) {
				heightRatio = typedArray.getFloat(attr, DEFAULT_HEIGHT_RATIO);
			} else if (attr == 1) {
				maxHeight = typedArray.getDimension(attr, DEFAULT_MAX_HEIGHT);
			}
		}
		// A TypedArray has to be recycled once reading is done.
		typedArray.recycle();
	}

	private void applyMaxHeight() {
		// With no max height, the cap comes from the ratio alone; otherwise the smaller value
		// wins. For example, a 2000 px screen at 0.6 gives 1200, so a 1500 px maximum becomes
		// 1200.
		if (this.maxHeight <= 0) {
			this.maxHeight = heightRatio * getScreenHeight(getContext());
		} else {
			this.maxHeight = Math.min(this.maxHeight, heightRatio * getScreenHeight(getContext()));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		int newHeightMeasureSpec;
		// Only specs larger than the cap are clamped. For example, AT_MOST 1800 with a 1200 cap
		// becomes AT_MOST 1200, while EXACTLY 900 passes through unchanged.
		if (mode == MeasureSpec.EXACTLY) {
			if (size > maxHeight) {
				size = (int) maxHeight;
			}
		}
		if (mode == MeasureSpec.UNSPECIFIED && !(size <= maxHeight)) {
			size = (int) maxHeight;
		}
		if (mode == MeasureSpec.AT_MOST && !(size <= maxHeight)) {
			size = (int) maxHeight;
		}
		// Keeping the original mode means an EXACTLY spec stays exact, just at the capped size.
		newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(size, mode);
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}

	private int getScreenHeight(Context ctx) {
		WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		return manager.getDefaultDisplay().getHeight();
	}
}
