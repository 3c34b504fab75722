/*
 * Static helpers that turn HTML strings into styled text for TextViews and change SeekBar,
 * ProgressBar and View internals through reflection. The HTML paths parse with Html.fromHtml,
 * clear every span, and re-add only their own spans: link spans that send clicks to
 * UrlClickableSpan, or image spans whose drawables come from a BitmapCache or an ImageLoader.
 * <font> runs are cut out and parsed separately so that their colour survives the clearing. Image
 * loading runs in an AsyncTask, and the result is set on the TextView in onPostExecute. The
 * reflective helpers swallow or log failures, so when a private member is absent they do nothing.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.pullover.ImageLoader;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSpanUtils {

	/**
	 * Forces the bar to redraw its progress when a touch lands within half a thumb width of either
	 * end. With a 30px thumb and a 300px bar, halfThumbWidth is 15, so touches at x below 15 or
	 * above 285 call refreshProgressBar.
	 */
	public static void setSeekBarTouchGuard(final SeekBar seekBar, SeekBar.OnSeekBarChangeListener listener) {
		if (seekBar == null) {
			return;
		}

		seekBar.setOnTouchListener(new View.OnTouchListener() {

			// Halved with a right shift and read once, when the listener is created.
			private int halfThumbWidth = BitmapUtils.getResourceSize(R.drawable.thumb).width >> 1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int halfBarWidth = seekBar.getWidth() - halfThumbWidth;
				if (x < halfThumbWidth || x > halfBarWidth) {
					refreshProgressBar(seekBar);
				}
				// Returning false leaves the event unconsumed, so the SeekBar still handles the
				// drag itself.
				return false;
			}
		});
	}

	/**
	 * Sets HTML with clickable links and keeps <font> colouring. The text is cut at each </font>,
	 * and each piece is cut at <font. The part before the tag goes through buildHtmlSpans, and the
	 * tag body is closed again and parsed on its own. For "Hi <a href='x'>go</a><font
	 * color='#f00'>7</font> end" the pieces are "Hi <a href='x'>go</a>", "<font
	 * color='#f00'>7</font>" and " end". Returns without effect on a null context or view or on
	 * empty text.
	 */
	public static void setHtmlText(final Context context, final TextView textView, String text, final UrlClickableSpan.UrlClickListener clickListener,
			final int underlineColor, final boolean underlined) {
		if (context == null || textView == null || TextUtils.isEmpty(text)) {
			return;
		}
		final SpannableStringBuilder builder = new SpannableStringBuilder();

		String[] fontParts = text.split("</font>");
		if (fontParts != null && fontParts.length > 0) {
			for (int i = 0; i < fontParts.length; i++) {
				String part = fontParts[i];
				String[] nonfontParts = part.split("<font");
				if (nonfontParts != null && nonfontParts.length > 1) {
					SpannableStringBuilder spans = buildHtmlSpans(context, nonfontParts[0], clickListener, underlineColor, underlined);
					if (spans != null) {
						builder.append(spans);
					}
					// Parsed with plain Html.fromHtml so the font colour span is kept; going
					// through buildHtmlSpans would clear it.
					builder.append(Html.fromHtml("<font" + nonfontParts[1] + "</font>"));
				} else {
					builder.append(buildHtmlSpans(context, part, clickListener, underlineColor, underlined));
				}
			}
		} else {
			builder.append(buildHtmlSpans(context, text, clickListener, underlineColor, underlined));
		}
		textView.setText(builder);
		// LinkMovementMethod is what lets the UrlClickableSpan instances receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Returns null for a null context or empty text. Every span from the parse is cleared, which
	 * drops bold, images and similar styling. Each URLSpan is then replaced with a
	 * UrlClickableSpan that knows its own start and end, plus a ForegroundColorSpan and, when
	 * underlined is set, an UnderlineSpan.
	 */
	private static SpannableStringBuilder buildHtmlSpans(Context context, String text, final UrlClickableSpan.UrlClickListener clickListener,
			final int underlineColor, final boolean underlined) {
		SpannableStringBuilder builder = null;
		if (context == null || TextUtils.isEmpty(text)) {
			return builder;
		}
		Spanned spanned = Html.fromHtml(text);
		builder = new SpannableStringBuilder(spanned);
		builder.clearSpans();
		int length = spanned.length();
		// Spans are read from the untouched Spanned because the builder's copies were just
		// cleared.
		URLSpan spans[] = spanned.getSpans(0, length, URLSpan.class);
		for (URLSpan span : spans) {
			int start = spanned.getSpanStart(span);
			int end = spanned.getSpanEnd(span);
			UrlClickableSpan urlSpan = new UrlClickableSpan(context, span.getURL(), underlined);
			urlSpan.setRange(start, end);
			urlSpan.setOnUrlClickListener(clickListener);
			builder.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// A positive underlineColor is treated as a colour resource id, not as a colour value;
			// zero or a negative value falls back to R.color.webview_link.
			if (underlineColor > 0) {
				builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(underlineColor)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.webview_link)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (underlined) {
				builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * Wraps text in a span with a fixed line-height, or returns it unchanged if it already
	 * mentions line-height; null or empty input gives null. Text that passes isUpdateTime gets
	 * half the height and a 13px grey font, so lineHeight 40 yields line-height:20px.
	 */
	public static String wrapWithLineHeight(String text, int lineHeight) {
		if (!TextUtils.isEmpty(text)) {
			if (text.contains("line-height")) {
				return text;
			} else {
				StringBuilder builder = new StringBuilder();
				if (isUpdateTime(text)) {
					builder.append(String.format("<span style='line-height:%dpx; vertical-align:middle; font-size:13px; color:#676767' display:inline-block>",
							(lineHeight >> 1)));
				} else {
					builder.append(String.format("<span style='line-height:%dpx; vertical-align:middle;' display:inline-block>", lineHeight));
				}
				builder.append(text).append("</span>");
				return builder.toString();
			}
		}
		return null;
	}

	/**
	 * True only for non-empty text that begins with a fixed prefix; wrapWithLineHeight uses this
	 * to pick the smaller style.
	 */
	public static boolean isUpdateTime(String text) {
		if (!TextUtils.isEmpty(text)) {
			return text.startsWith("更新时间");
		}
		return false;
	}

	/**
	 * Null or empty text gives an empty string, not null; otherwise styleClass is inserted into
	 * the opening tag as given.
	 */
	public static String wrapInDiv(String text, String styleClass) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(text)) {
			builder.append("<div background:" + styleClass + "'>");
			builder.append(text);
			builder.append("</div>");
		}
		return builder.toString();
	}

	/**
	 * The colour always comes from the application context; the context argument only has to be
	 * non-null for highlightNumbers to proceed.
	 */
	public static SpannableString colorNumbers(Context context, CharSequence text) {
		int color = ApplicationInit.context.getResources().getColor(R.color.common_color);
		return highlightNumbers(context, text, color);
	}

	/**
	 * Colours every run of digits, including an optional leading minus, with the given colour
	 * value. For "Level -3 of 12" the spans cover "-3" and "12". Returns null for a null context
	 * or empty text.
	 */
	public static SpannableString highlightNumbers(Context context, CharSequence text, int color) {
		if (context == null || TextUtils.isEmpty(text)) {
			return null;
		}
		SpannableString spannable = new SpannableString(text);
		String pattern = "-?\\d+";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(text);
		while (m.find()) {
			spannable.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * Calls ProgressBar's private refreshProgress(id, progress, fromUser) for the
	 * android.R.id.progress layer with the current value, so the drawable is redrawn without the
	 * progress changing. Any reflection failure is swallowed.
	 */
	public static void refreshProgressBar(ProgressBar progressBar) {
		if (progressBar == null) {
			return;
		}
		try {
			int progress = progressBar.getProgress();
			int hostViewId = android.R.id.progress;
			Method mthd = ProgressBar.class.getDeclaredMethod("refreshProgress", new Class[] { int.class, int.class, boolean.class });
			if (mthd != null) {
				mthd.setAccessible(true);
				mthd.invoke(progressBar, hostViewId, progress, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes AbsSeekBar's private mIsUserSeekable flag directly; a null bar or a missing field
	 * leaves the bar unchanged and raises no error.
	 */
	public static void setUserSeekable(AbsSeekBar seekBar, boolean userSeekable) {
		try {
			if (seekBar != null) {
				Field mIsUserSeekable = AbsSeekBar.class.getDeclaredField("mIsUserSeekable");
				if (mIsUserSeekable != null) {
					mIsUserSeekable.setAccessible(true);
					mIsUserSeekable.setBoolean(seekBar, userSeekable);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps in a progress drawable and a thumb, fixes the bar height to R.dimen.seekbar_height,
	 * then forces a redraw. Padding is saved first and written back after the swaps, so changing
	 * drawables leaves the padding as it was.
	 */
	public static void styleSeekBar(SeekBar bar, Drawable drawable, int thumbId) {
		if (bar != null) {
			Rect paddings = new Rect(bar.getPaddingLeft(), bar.getPaddingTop(), bar.getPaddingRight(), bar.getPaddingBottom());
			if (!BitmapUtils.isDrawableEmpty(drawable)) {
				Rect rect = bar.getProgressDrawable().getBounds();
				// The new drawable takes the old drawable's bounds so it draws in the same place
				// until the next layout.
				drawable.setBounds(rect.left, rect.top, rect.right, rect.bottom);
				bar.setProgressDrawable(drawable);
			}
			// thumbId is a drawable resource id; zero or a negative value keeps the current thumb.
			if (thumbId > 0) {
				Drawable thumbDrawable = ApplicationInit.context.getResources().getDrawable(thumbId);
				thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
				bar.setThumb(thumbDrawable);
				bar.setThumbOffset((int) (ApplicationInit.context.getResources().getDimension(R.dimen.seekbar_thumb_offset)));
			}
			int height = (int) ApplicationInit.context.getResources().getDimension(R.dimen.seekbar_height);
			// Giving min and max the same value pins the track height instead of letting the
			// drawable decide it.
			setMinHeight(bar, height);
			setMaxHeight(bar, height);

			bar.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
			HtmlSpanUtils.refreshProgressBar(bar);
			bar.requestLayout();
			bar.invalidate();
		}
	}

	/**
	 * Passes the private field name mMinHeight to AppUtils.setProgressBarInt; setMaxHeight does
	 * the same with mMaxHeight.
	 */
	public static void setMinHeight(SeekBar bar, int minHeight) {
		AppUtils.setProgressBarInt(bar, "mMinHeight", minHeight);
	}

	public static void setMaxHeight(SeekBar bar, int maxHeight) {
		AppUtils.setProgressBarInt(bar, "mMaxHeight", maxHeight);
	}

	/**
	 * Holds View's DRAWN bit once it has been read; zero means not yet read.
	 */
	private static int cachedDrawnFlag;

	/**
	 * ORs the DRAWN bit into View's private mPrivateFlags, keeping the other bits, then
	 * invalidates. Reflection errors are logged and not rethrown.
	 */
	public static void setDrawnFlag(View view) {
		if (view != null) {
			try {
				Field mPrivateFlags = View.class.getDeclaredField("mPrivateFlags");
				if (mPrivateFlags != null) {
					mPrivateFlags.setAccessible(true);
					mPrivateFlags.setInt(view, mPrivateFlags.getInt(view) | getDrawnFlag());
					view.invalidate();
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Moves every child of srcLayout into dstLayout in order and keeps each child's layout params.
	 * The count is taken once and index 0 is always read, because each removeView shifts the
	 * remaining children down. With three children, the loop moves the first, the second and then
	 * the third.
	 */
	public static void moveChildren(FrameLayout dstLayout, FrameLayout srcLayout) {
		if (dstLayout == null || srcLayout == null) {
			return;
		}
		int count = srcLayout.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View child = srcLayout.getChildAt(0);
				if (child == null) {
					continue;
				}
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				srcLayout.removeView(child);
				dstLayout.addView(child, lp);
			}
		}
	}

	/**
	 * Reads the static View.DRAWN constant by reflection and caches it. If the field reads as
	 * zero, a fixed fallback is stored so the read is not repeated. If reflection throws, the
	 * cache stays zero and the next call tries again.
	 */
	private static int getDrawnFlag() {
		if (cachedDrawnFlag == 0) {
			try {
				Field drawnField = View.class.getDeclaredField("DRAWN");
				if (drawnField != null) {
					drawnField.setAccessible(true);
					cachedDrawnFlag = drawnField.getInt(null);
					if (cachedDrawnFlag == 0) {
						cachedDrawnFlag = 0x20;
					}
				}
			} catch (Exception e) {
			}
		}

		return cachedDrawnFlag;
	}

	/**
	 * Parses HTML and fetches its images in doInBackground, then sets the text in onPostExecute on
	 * the main thread. It uses the same </font> and <font split as setHtmlText, but with
	 * buildImageSpans, so links are not made clickable. A null view or empty text returns before
	 * the task starts.
	 */
	public static void setAsyncHtmlText(final TextView textView, final String text, final ImageLoader imageLoader, final int width,
			final com.lorvotor.trial.bitmap.BitmapCache cache, final float heightPercent) {
		if (textView == null || TextUtils.isEmpty(text)) {
			return;
		}

		new AsyncTask<Void, Void, CharSequence>() {

			@Override
			protected CharSequence doInBackground(Void... params) {
				return buildSpannedText(params);
			}

			@Override
			protected void onPostExecute(CharSequence result) {
				applyText(result);
			}

			protected CharSequence buildSpannedText(Void... params) {

				SpannableStringBuilder builder = new SpannableStringBuilder();

				String[] fontParts = text.split("</font>");
				if (fontParts != null && fontParts.length > 0) {
					for (int i = 0; i < fontParts.length; i++) {
						String part = fontParts[i];
						String[] nonfontParts = part.split("<font");
						if (nonfontParts != null && nonfontParts.length > 1) {
							SpannableStringBuilder spans = HtmlSpanUtils.buildImageSpans(nonfontParts[0], imageLoader, width, cache, heightPercent);
							if (spans != null) {
								builder.append(spans);
							}
							// Font runs are parsed on their own so their colour span is kept.
							builder.append(Html.fromHtml("<font" + nonfontParts[1] + "</font>"));
						} else {
							SpannableStringBuilder spans = HtmlSpanUtils.buildImageSpans(part, imageLoader, width, cache, heightPercent);
							if (spans != null) {
								builder.append(spans);
							}
						}
					}
				} else {
					SpannableStringBuilder spans = HtmlSpanUtils.buildImageSpans(text, imageLoader, width, cache, heightPercent);
					if (spans != null) {
						builder.append(spans);
					}
				}
				return builder;
			}

			protected void applyText(CharSequence result) {
				textView.setText(result);
			}
		}.execute();
	}

	/**
	 * Parses text, clears every span and re-adds only the images as VerticalImageSpans; returns
	 * null for empty text. Each source is looked up in the cache first. On a miss it is fetched
	 * through imageLoader and, if it is a non-empty BitmapDrawable with a non-empty url, stored in
	 * the cache.
	 */
	private static SpannableStringBuilder buildImageSpans(String text, ImageLoader imageLoader, int width, com.lorvotor.trial.bitmap.BitmapCache cache,
			float heightPercent) {
		SpannableStringBuilder builder = null;
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		Spanned spanned = Html.fromHtml(text);
		builder = new SpannableStringBuilder(spanned);
		builder.clearSpans();
		int length = spanned.length();
		ImageSpan[] imageSpans = spanned.getSpans(0, length, ImageSpan.class);
		for (ImageSpan span : imageSpans) {
			int start = spanned.getSpanStart(span);
			int end = spanned.getSpanEnd(span);

			String url = span.getSource();
			Drawable drawable = null;

			boolean cached = false;
			if (cache != null) {
				drawable = cache.get(url);
				cached = !BitmapUtils.isDrawableEmpty(drawable);
			}
			if (!cached) {
				// A cached but empty drawable is discarded, so it is neither used nor stored
				// again.
				drawable = null;
				if (imageLoader != null) {
					drawable = imageLoader.fetchDrawable(0, null, url, 0);
					if (!BitmapUtils.isDrawableEmpty(drawable) && (drawable instanceof BitmapDrawable) && cache != null && !TextUtils.isEmpty(url)) {
						cache.put(url, (BitmapDrawable) drawable);
					}
				}
			}
			if (drawable != null) {
				int drawableWidth = drawable.getIntrinsicWidth();
				int drawableHeight = drawable.getIntrinsicHeight();
				// With a positive width, the image is scaled to that width and keeps its aspect
				// ratio: an intrinsic 200x100 with width 400 gives 400*100/200 = 200, so the
				// bounds are 400x200. Integer division truncates the height. Otherwise the
				// intrinsic size is used.
				if (width > 0) {
					drawableHeight = width * drawableHeight / drawableWidth;
					drawableWidth = width;
				}
				drawable.setBounds(0, 0, drawableWidth, drawableHeight);
			}

			// The span is added even when drawable is null, so each image position still carries a
			// VerticalImageSpan.
			VerticalImageSpan imageSpan = new VerticalImageSpan(drawable, ImageSpan.ALIGN_BASELINE, heightPercent);
			builder.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * Places the cursor after the last character; empty or non-Spannable text is left alone.
	 */
	public static void setSelectionToEnd(EditText editText) {
		if (editText == null) {
			return;
		}

		Editable editable = editText.getText();
		if (editable == null || TextUtils.isEmpty(editable) || !(editable instanceof Spannable)) {
			return;
		}
		Spannable spannable = (Spannable) editable;
		Selection.setSelection(spannable, spannable.length());
	}

	/**
	 * Shows links at once and images later. The first pass clears spans, adds link styling the
	 * same way buildHtmlSpans does, and sets the text at once, so each image position shows only
	 * its placeholder character. The AsyncTask then fetches the images with the same
	 * cache-then-loader rule as buildImageSpans, adds VerticalImageSpans to the same builder, and
	 * sets it on the view again. Unlike setHtmlText, this method does not split out <font> runs,
	 * so their colour is cleared.
	 */
	public static void setHtmlWithImages(final Context context, final TextView textView, String text, final ImageLoader imageLoader, final int width,
			final com.lorvotor.trial.bitmap.BitmapCache cache, final float heightPercent, final UrlClickableSpan.UrlClickListener clickListener,
			final int underlineColor, final boolean underlined) {
		if (context == null || textView == null || TextUtils.isEmpty(text)) {
			return;
		}
		final Spanned spanned = Html.fromHtml(text);
		final SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
		builder.clearSpans();
		int length = spanned.length();
		URLSpan urlSpans[] = spanned.getSpans(0, length, URLSpan.class);
		for (URLSpan span : urlSpans) {
			int start = spanned.getSpanStart(span);
			int end = spanned.getSpanEnd(span);
			UrlClickableSpan urlSpan = new UrlClickableSpan(context, span.getURL(), underlined);
			urlSpan.setRange(start, end);
			urlSpan.setOnUrlClickListener(clickListener);
			builder.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (underlineColor > 0) {
				builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(underlineColor)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.webview_link)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if (underlined) {
				builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(builder);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		new AsyncTask<Void, Void, CharSequence>() {

			@Override
			protected CharSequence doInBackground(Void... params) {
				return loadImageSpans(params);
			}

			@Override
			protected void onPostExecute(CharSequence result) {
				applyText(result);
			}

			protected CharSequence loadImageSpans(Void... params) {
				// Image spans are read from the original parse because the builder's spans were
				// cleared.
				ImageSpan spans[] = spanned.getSpans(0, spanned.length(), ImageSpan.class);
				for (ImageSpan span : spans) {
					int start = spanned.getSpanStart(span);
					int end = spanned.getSpanEnd(span);

					String url = span.getSource();
					Drawable drawable = null;

					boolean cached = false;
					if (cache != null) {
						drawable = cache.get(url);
						cached = !BitmapUtils.isDrawableEmpty(drawable);
					}
					if (!cached) {
						drawable = null;
						if (imageLoader != null) {
							drawable = imageLoader.fetchDrawable(0, null, url, 0);
							if (!BitmapUtils.isDrawableEmpty(drawable) && (drawable instanceof BitmapDrawable) && cache != null && !TextUtils.isEmpty(url)) {
								cache.put(url, (BitmapDrawable) drawable);
							}
						}
					}
					if (drawable != null) {
						int drawableWidth = drawable.getIntrinsicWidth();
						int drawableHeight = drawable.getIntrinsicHeight();
						if (width > 0) {
							drawableHeight = width * drawableHeight / drawableWidth;
							drawableWidth = width;
						}
						drawable.setBounds(0, 0, drawableWidth, drawableHeight);
					}

					VerticalImageSpan imageSpan = new VerticalImageSpan(drawable, ImageSpan.ALIGN_BASELINE, heightPercent);
					builder.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return builder;
			}

			protected void applyText(CharSequence result) {
				// Sets the text again so the view shows the image spans added in the background.
				if (result != null) {
					textView.setText(result);
				}
			}
		}.execute();
	}
}
