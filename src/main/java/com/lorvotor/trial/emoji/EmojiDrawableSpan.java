/*
 * Draws an emoji image resource inline in text as a square of size pixels. getDrawable loads the
 * drawable once, on first use, and draw shifts the canvas vertically before handing off to
 * DynamicDrawableSpan.
 */
package com.lorvotor.trial.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import com.solmevo.trial.util.Logger;

class EmojiDrawableSpan extends DynamicDrawableSpan {
	private final Context context;
	private final int resId;
	private Drawable drawable;
	private final int size;
	private float verticalOffset = 0;

	public EmojiDrawableSpan(Context context, int resId, int size, float verticalOffset) {
		this.context = context;
		this.resId = resId;
		this.size = size;
		this.verticalOffset = verticalOffset;
	}

	@Override
	public Drawable getDrawable() {
		if (drawable == null) {
			try {
				drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, size, size);
			} catch (Exception e) {
				Logger.error(e);
			}

		}
		return drawable;
	}

	@Override
	public void draw(android.graphics.Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, android.graphics.Paint paint) {
		canvas.save();
		// The net shift is 4 minus verticalOffset: with verticalOffset 6 the image moves up 2
		// pixels. Save and restore keep the shift away from later text.
		canvas.translate(0, -verticalOffset + 4);
		super.draw(canvas, text, start, end, x, top, y, bottom, paint);
		canvas.restore();
	}
}
