/*
 * A TextView for shop names that puts a platform icon in front of the name as an inline image.
 * appendShopIconStyled builds the string "图 " plus the name and covers its first character with a
 * VerticalImageSpan. The icon is chosen from type, isSaleShop and one of two type mappings. On
 * each draw, onDraw checks whether the text wraps past the line limit and replaces it with a
 * shortened copy ending in an ellipsis.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;

public class ShopNameTextView extends TextView {


	private static final String ELLIPSIS = "\u2026";

	public ShopNameTextView(Context context) {
		super(context);
	}

	public ShopNameTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShopNameTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CharSequence text = getText();
		int maxLines = getMaxLines();
		// Runs only when a positive, finite line limit is set and the current layout has more
		// lines than that limit.
		if (maxLines != Integer.MAX_VALUE && maxLines > 0
				&& getLayout().getLineCount() > maxLines) {
			int visibleEnd = getLayout().getLineVisibleEnd(maxLines - 1);
			if (text.length() > visibleEnd) {
				SpannableStringBuilder ellipSpanString = new SpannableStringBuilder();

				// visibleEnd is the offset just past the last allowed line; cutting two characters
				// before it makes room for the ellipsis. For example, with visibleEnd 20,
				// characters 0 to 17 are kept and then "…" is added.
				ellipSpanString.append(
						text.subSequence(0, visibleEnd - 2)).append(
						ELLIPSIS);
				// This replaces the view's text, so the full original string is no longer held by
				// the view.
				setText(ellipSpanString);
			}
		}

		super.onDraw(canvas);
	}

	public void appendShopIcon(String shopName, int type, boolean isSaleShop) {
		appendShopIconStyled(shopName, type, isSaleShop, false);
	}

	public void appendShopIconStyled(String shopName, int type, boolean isSaleShop, boolean isWxShopStyle) {
		if (!TextUtils.isEmpty(shopName)) {
			// append adds to whatever text is already shown, so the text is cleared first.
			setText("");
			SpannableString imageSpan = new SpannableString("图 " + shopName);
			int txtSize = (int) getTextSize();
			// By default the icon is a square whose side equals the text size.
			int bounds = txtSize;
			int drawableId = R.drawable.ic_tmall;
			// The two mappings differ. In the wx style, type 2 gives tmall and unknown types give
			// taobao; otherwise type 3 keeps tmall, type 2 gives taobao and unknown types give
			// pingduoduo.
			if (isWxShopStyle) {
				if (type == 2) {
					drawableId = R.drawable.ic_tmall;
				} else if (type == 1) {
					drawableId = (isSaleShop ? R.drawable.ic_jd_sale : R.drawable.ic_jd);
				} else {
					drawableId = R.drawable.ic_taobao;
				}

				if (drawableId == R.drawable.ic_jd_sale) {
					// The sale icon is wider. The compound assignment casts back to int, so a text
					// size of 40 gives width 100.
					bounds *= 2.5;
				}
			} else {
				if (type == 3) {
					// 保持默认的天猫图标
				}
				else if (type == 2) {
					drawableId = R.drawable.ic_taobao;
				} else if (type == 1) {
					drawableId = (isSaleShop ? R.drawable.ic_jd_sale : R.drawable.ic_jd);
				} else {
					drawableId = R.drawable.ic_pingduoduo;
				}

				if (drawableId == R.drawable.ic_jd_sale) {
					bounds *= 2.5;
				}
			}

			// Shifts the icon vertically by 3dp, less any extra line spacing, so it lines up with
			// the text.
			float verticalOffset = AppUtils.dipToPxFloat(3.0F) - getLineSpacingExtra();
			Drawable d = getResources().getDrawable(drawableId);
			d.setBounds(0, 0, bounds, txtSize);
            imageSpan.setSpan(new VerticalImageSpan(d,
                            DynamicDrawableSpan.ALIGN_BASELINE, verticalOffset), 0,
                    1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			append(imageSpan);
		}
	}
}
