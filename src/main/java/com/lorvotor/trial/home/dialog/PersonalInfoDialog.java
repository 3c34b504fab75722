/*
 * Consent dialog that shows a fixed agreement paragraph. The two 《》-bracketed titles in it become
 * tappable links opening URLs from ApiUrls. The title and button texts override the layout
 * defaults only when non-empty. Both buttons report to the ResultCallback with a string token and
 * true, then dismiss, without BaseDialog's validation hooks. A separate CancelListener hears every
 * Back press, and hears cancel() only while agreed is false.
 */
package com.lorvotor.trial.home.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.StringUtils;

public class PersonalInfoDialog extends BaseDialog {
	private String title;

	private TextView titleView;

	private TextView messageView;

	private TextView cancelView;

	private TextView confirmView;

	/**
	 * Set from the constructor; it decides whether cancel() notifies the listener, and it is
	 * echoed to the listener on Back.
	 */
	private boolean agreed = true;

	/**
	 * Nothing here sets this to false, so Back always dismisses.
	 */
	private boolean dismissOnBack = true;

	private String agreementText = "        亲爱的用户，请你务必审慎阅读，充分理解“用户协议”和“隐私协议”各条款，包括但不局限于：\n" +
			"       ·为了向你提供即时通讯，内容分享等服务，我们需要收集你的设备信息、操作日志等个人信息。\n" +
			"       ·你可以在“设置”中查看、变更、删除个人信息并关楼你的授权。\n" +
			"       ·你可阅读《用户协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。\n";


	private String content;

	private Context context2;

	private String cancelText;

	private String confirmText;

	private CancelListener cancelListener;

	public PersonalInfoDialog(Context context, ResultCallback callback, CancelListener listener, String title, String cancelText, String confirmText, boolean agreed) {
		// Uses the Dialog theme and the fixed consent layout. context2 keeps the same context,
		// which link taps cast to Activity.
		super(context, R.style.Dialog, callback, R.layout.sys_dialog_prompt_personal_info);
		this.context2 = context;
		this.title = title;
		this.cancelText = cancelText;
		this.confirmText = confirmText;
		this.cancelListener = listener;
		this.agreed = agreed;
	}

	@Override
	public void cancel() {
		// Only an unagreed state is reported here, so the listener always receives false, before
		// the normal cancel runs.
		if (cancelListener != null && !agreed) {
			cancelListener.onCancel(agreed);
		}
		super.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back notifies the listener whatever agreed holds, and the key event still goes
				// on to the default handling.
				if (cancelListener != null) {
					cancelListener.onCancel(agreed);
				}
				if (dismissOnBack) {
					dismiss();
				}
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		messageView = (TextView) findViewById(R.id.tv_message);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		confirmView = (TextView) findViewById(R.id.tv_continue);

		// When StringUtils reports a text empty, the layout's own text stays.
		if (!StringUtils.isEmpty(cancelText)) {
			cancelView.setText(cancelText);
		}

		if (!StringUtils.isEmpty(confirmText)) {
			confirmView.setText(confirmText);
		}

		if (!StringUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		SpannableString spannableString = new SpannableString(agreementText);
		// Each span covers six characters starting at a 《: the bracket, four title characters and
		// the closing 》. indexOf finds the first title and lastIndexOf the second, so the
		// paragraph must hold exactly two such titles.
		spannableString.setSpan(createLink("用户协议", ApiUrls.HELP_USER_PROTOCOL_URL), agreementText.indexOf("《"), agreementText.indexOf("《") + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(createLink("隐私政策", ApiUrls.HELP_PRIVATE_URL), agreementText.lastIndexOf("《"), agreementText.lastIndexOf("《") + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Colour comes from a separate span because the ClickableSpan's draw-state override only
		// removes the underline.
		spannableString.setSpan(new ForegroundColorSpan(context2.getResources().getColor(R.color.free_ticket_order_blue)), agreementText.indexOf("《"), agreementText.indexOf("《") + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(context2.getResources().getColor(R.color.free_ticket_order_blue)), agreementText.lastIndexOf("《"), agreementText.lastIndexOf("《") + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod the ClickableSpans would not receive taps.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		messageView.setText(spannableString);
		// Sets the colour shown behind a link while it is pressed.
		messageView.setHighlightColor(Color.WHITE);

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before dismiss and gets the button's label string as its
				// token, not the base lock.
				callback.onCancel("取消", true);
				dismiss();
			}
		});
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onConfirm("确定", true);
				dismiss();
			}
		});
	}

	private ClickableSpan createLink(String text, final String url) {
		return new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				// This cast requires the dialog to have been built with an Activity context.
				AppUtils.openUrl((Activity) context2, url);
			}

			@Override
			public void updateDrawState(TextPaint paint) {
				// Not calling super keeps the span from restyling the paint, so the link shows no
				// underline.
				paint.setUnderlineText(false);
			}
		};
	}

	public interface CancelListener {
		void onCancel(boolean agreed);
	}
}
