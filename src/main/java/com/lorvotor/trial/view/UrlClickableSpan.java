/*
 * A link span that, when tapped, puts a brief background tint over its own range. It then passes
 * the URL to the listener, or, if no listener is set and the context is an Activity, opens it
 * through AppUtils.openUrl. The tint uses the offsets given to setRange rather than the span's
 * position, so callers must set them. onClick and highlightHandler share the spannable and
 * clickSpan fields: onClick adds the tint and the handler removes it.
 */
package com.lorvotor.trial.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;

public class UrlClickableSpan extends ClickableSpan {
	private String url;
	private Context context;
	private boolean underlined = true;
	private TextView textView;
	private SpannableString spannable;
	private int startOffset;
	private int endOffset;
	private BackgroundColorSpan clickSpan;

	public UrlClickableSpan(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public UrlClickableSpan(Context context, String url, boolean underlined) {
		this.context = context;
		this.url = url;
		this.underlined = underlined;
	}

	@Override
	public void onClick(View widget) {
		if (widget != null && widget instanceof TextView) {
			textView = (TextView) widget;
			CharSequence text = textView.getText();
			// The tint is applied only when the view's text is a SpannableString. Any previous
			// tint is removed first, so repeated taps leave a single tint.
			if (text != null && (text instanceof SpannableString)) {
				if (spannable != null && clickSpan != null) {
					spannable.removeSpan(clickSpan);
				}
				spannable = (SpannableString) text;
				clickSpan = new BackgroundColorSpan(ApplicationInit.context.getResources().getColor(R.color.bg_url_click));
				spannable.setSpan(clickSpan, startOffset, endOffset,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			if (highlightHandler != null) {
				// Half a second after the click, message 2 removes the tint span from the same
				// range, so the click highlight reads as a short flash.
				highlightHandler.sendEmptyMessageDelayed(2, 500);
			}
		}
		if (clickListener != null) {
			clickListener.onUrlClick(url, widget);
		} else {
			if (context != null && context instanceof Activity) {
				AppUtils.openUrl((Activity) context, url);
			}
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Draws with the paint's link colour and underlines only when underlined is true.
		ds.setColor(ds.linkColor);
		ds.setUnderlineText(underlined);
	}

	private UrlClickListener clickListener;

	public void setOnUrlClickListener(UrlClickListener listener) {
		this.clickListener = listener;
	}

	public void setRange(int startOffset, int endOffset) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public interface UrlClickListener {
		public void onUrlClick(String url, View view);
	}

	/**
	 * Created without a Looper, so it runs on the thread that constructed the span. Message 1 adds
	 * a red background over the range; message 2 removes the click tint and clears clickSpan.
	 */
	private Handler highlightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (spannable != null) {
				if (msg.what == 1) {
					spannable.setSpan(new BackgroundColorSpan(Color.RED), startOffset, endOffset, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.what == 2 && clickSpan != null) {
					spannable.removeSpan(clickSpan);
					clickSpan = null;
				}
			}
		}
	};
}
