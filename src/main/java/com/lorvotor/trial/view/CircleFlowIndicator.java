/*
 * Draws a page indicator: up to six dots, one bitmap per page, with the current page number
 * written inside the selected dot. Past six pages it draws a centred "current/total" text on a
 * stretched background image instead. The page count and loop flag come from the ViewFlowSource
 * set through setGetViewFlowListener, and with none set three dots are drawn. onPageSelected
 * stores the index and redraws, and onMeasure sizes the width from the same capped dot count.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.solmevo.trial.util.AppUtils;

public class CircleFlowIndicator extends SuperView implements ViewFlowConfig {

	private ViewFlowSource pageFlowListener;
	private int currentIndex;
	private int spacing = AppUtils.dpToPx(3);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int gap = 0;
	public final static int MAX_DOTS = 6;
	private Paint textPaint;
	private StringBuffer countBuffer;
	private Bitmap backgroundBitmap = null;
	private float lastScaleWidth = 0;

	/***
	 * Default constructor
	 */
	public CircleFlowIndicator(Context context) {
		super(context);
		applyColors(Color.WHITE, Color.WHITE);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CircleFlowIndicator);
		// Attributes are read by index: 0 is the fill colour, 1 the stroke colour and 2 the
		// spacing, each falling back to white or the current spacing.
		int fillColor = typedArray.getColor(0, Color.WHITE);
		int strokeColor = typedArray.getColor(1, Color.WHITE);
		this.spacing = typedArray.getInt(2, spacing);

		applyColors(fillColor, strokeColor);
		typedArray.recycle();

	}

	private void applyColors(int fillColor, int strokeColor) {
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);
	}

	private Paint createTextPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(AppUtils.spToPxFloat(12));
		paint.setColor(Color.WHITE);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a source three dots are drawn, so the else branch below, which calls
		// pageFlowListener directly, is reached only when a source reports more than six pages.
		int count = pageFlowListener != null ? pageFlowListener.getCount() : 3;
		if (count <= MAX_DOTS) {
			Bitmap bitmap = BitmapUtils.getBitmapFromDrawable(getContext()
					.getResources().getDrawable(R.drawable.shelf_circle));
			// Horizontal step per dot; gap stays 0, so with a 20px bitmap dot 2 starts at
			// paddingLeft + 40, and each dot is centred vertically.
			int longest = (bitmap.getWidth() + gap);
			for (int iLoop = 0; iLoop < count && iLoop < MAX_DOTS; iLoop++) {
				if (bitmap != null && !bitmap.isRecycled()) {
					if (iLoop == currentIndex) {
						Bitmap bitmapfill = BitmapUtils.getBitmapFromDrawable(
								getContext().getResources().getDrawable(
										R.drawable.shelf_circle_selected));
						// The selected dot gets its page number, centred horizontally in the dot
						// by the measured text width, with the baseline 2dp above where a
						// vertically centred text box would put it.
						int left = getPaddingLeft() + longest * iLoop;
						if (bitmapfill != null && !bitmapfill.isRecycled()) {
							canvas.drawBitmap(bitmapfill, left, (getHeight() - bitmapfill.getHeight()) / 2,
									fillPaint);
						}
						if (textPaint == null) {
							textPaint = createTextPaint();
						}
						float len = textPaint.measureText(""
								+ (currentIndex + 1));
						// in circular mode the index is shown zero-based
						canvas.drawText(
								(pageFlowListener != null && pageFlowListener
										.isLoop()) ? (("" + currentIndex)) : (""
										+ (currentIndex + 1)),
								left + ((bitmap.getWidth() - len) / 2),
								(getHeight() - textPaint.getTextSize()) / 2
										+ textPaint.getTextSize()
										- AppUtils.dpToPx(2),
								textPaint);
					} else {
						canvas.drawBitmap(bitmap, getPaddingLeft() + longest
								* iLoop, (getHeight() - bitmap.getHeight()) / 2,
								strokePaint);
					}
				}
			}
		} else {
			if (textPaint == null) {
				textPaint = createTextPaint();
			}
			if (countBuffer == null) {
				countBuffer = new StringBuffer("");
			} else {
				int len = countBuffer.length();
				countBuffer.delete(0, len);
			}
			String text;
			// With 10 pages and index 3 this gives "4/10"; in loop mode it gives "3/9", the count
			// less one.
			if (pageFlowListener.isLoop()) {
				text = countBuffer.append(currentIndex).append('/')
						.append(count - 1).toString();
			} else {
				text = countBuffer.append(currentIndex + 1).append('/')
						.append(count).toString();
			}
			float textLenght = textPaint.measureText(text);
			// The text is centred in the view width with paddingLeft added, and its baseline sits
			// 6dp plus one pixel higher than a plainly centred one.
			float left = getPaddingLeft() + (getWidth() - textLenght)/2;
			float baseline = (getHeight() - textPaint.getTextSize())/2 + textPaint.getTextSize() - AppUtils.dpToPx(6) - 1;
			// The background is drawn centred horizontally, 1dp below the top padding, only when
			// the scaled bitmap exists and is not recycled; the text is drawn over it.
			if (!BitmapUtils.isRecycledOrNull(getScaledBackground(textLenght))){
				canvas.drawBitmap(backgroundBitmap, (getWidth() - backgroundBitmap.getWidth()) / 2, getPaddingTop() + AppUtils.dpToPx(1), textPaint);
			}
			canvas.drawText(text, left, baseline, textPaint);
		}
	}
	
	@Override
	public void onPageSelected(View view, int position) {
		currentIndex = position;
		invalidate();
	}

	/**
	 * Unlike onPageSelected this does not invalidate, so the new index shows only at the next
	 * draw.
	 */
	public void setPosition(int iPosition) {
		currentIndex = iPosition;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));

	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int count = MAX_DOTS;
		if (pageFlowListener != null) {
			int itemCount = pageFlowListener.getCount();
			count = itemCount > MAX_DOTS ? MAX_DOTS : itemCount;
		} else {
			count = 3;
		}
		// The dot count is capped at six, or three without a source; for example, four pages with
		// no padding give 4 × 19dp + 3dp = 79dp, which an EXACTLY spec replaces and AT_MOST
		// clamps.
		result = getPaddingLeft() + getPaddingRight() + count * AppUtils.dpToPx(19) + AppUtils.dpToPx(3);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// Any spec other than EXACTLY, AT_MOST included, yields a fixed 30dp.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = AppUtils.dpToPx(30);
		}
		return result;
	}

	/**
	 * Set the color to fill the circles space
	 */
	public void setFillColor(int fillColor) {
		fillPaint.setColor(fillColor);
		invalidate();
	}

	/**
	 * Set the color for the circles line
	 */
	public void setStrokeColor(int strokeColor) {
		strokePaint.setColor(strokeColor);
		invalidate();
	}

	@Override
	public void setInsets(int insetLeft, int insetTop, int insetRight,
			int insetBottom) {
		
	}

	@Override
	public void setGetViewFlowListener(ViewFlowSource pageFlowListener) {
		this.pageFlowListener = pageFlowListener;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		this.forceLayout();
	}

	public int getCount() {
		// Returns 0 without a source, although three dots are drawn in that case.
		int ret = 0;
		if (pageFlowListener != null) {
			ret = pageFlowListener.getCount();
		}
		return ret;
	}
	
	private Bitmap getScaledBackground(float length){
		if (backgroundBitmap == null){
			backgroundBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.pageinfo_bg)).getBitmap();
		}
		// The rescale starts from the current cached bitmap and produces the text width plus 12dp
		// at the same height; an unchanged width returns the cached bitmap as is.
		if (lastScaleWidth != length){
			lastScaleWidth = length;
			backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int)length + AppUtils.dpToPx(12), backgroundBitmap.getHeight(), true);
		}
		return backgroundBitmap;
	}
}
