/*
 * Lets the user withdraw part of a balance to their Alipay account. The balance arrives as an
 * intent extra. Each edit of the typed amount updates a live fee estimate and whether the submit
 * button is enabled. submitWithdraw checks the amount against the balance and the zone's minimum
 * before sending a signed request. A successful reply closes any TakeCashShowActivity, opens
 * TakeCashResultActivity and then finishes this screen after a short delay. One Handler runs the
 * delayed work: finishing 200 ms after the keyboard is hidden, scrolling the input above the soft
 * keyboard, and clearing the scrolling flag.
 */
package com.lorvotor.trial.cash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.netprotocol.TakeCashData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.StyleZoneManager;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MyLinearLayout;

public class TakeCashActivity extends BaseActivity implements View.OnClickListener {
	public static final String PARAM_MONEY_KEY = "params_money";

	private static final int MSG_FINISH = 1;
	private static final int MSG_SCROLL_TO_INPUT = 2;
	private static final int MSG_RESET_SCROLLING = 3;
	/**
	 * Withdrawable balance as a string from the intent extra. It is used as the input hint, as the
	 * upper bound in submitWithdraw, and is forwarded when the bound account is changed;
	 * onNewIntent replaces it.
	 */
	private String withdrawableBalance;
	private DataPullover dataPullover;
	private ZoneConfigData zoneConfig;
	/**
	 * Fee rule text for the fee dialog. It stays null when there is no zone config or its
	 * HandlingTipTop is empty, and then the fee row is hidden.
	 */
	private String handlingTip;

	/* 标识已进入修改绑定账号页面 */
	private boolean returningFromAccountAdd = false;

	// view
	private ScrollView scrollView;
	private TextView accountText;
	private EditText moneyInput;
	private TextView submitButton;
	private View feeDriver;
	private View feePanel;
	private TextView feeText;
	/**
	 * True for about 100 ms after scrollToInput moves the view, so the focus listener does not
	 * hide or show the keyboard while requestFocus fires; MSG_RESET_SCROLLING clears it.
	 */
	private boolean scrolling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_cash);
		TitleBarHelper.applyTitleBar(findViewById(R.id.titleBar));
		TitleBarHelper.applyContentView(findViewById(R.id.panel_scroll));

		// initData must run first, because initViews reads withdrawableBalance for the hint and
		// handlingTip to decide whether the fee row is shown.
		initData();
		initViews();
	}

	private void initData() {
		withdrawableBalance = getIntent().getStringExtra(PARAM_MONEY_KEY);
		zoneConfig = StyleZoneManager.getZoneConfig();
		if (zoneConfig != null) {
			if (!TextUtils.isEmpty(zoneConfig.HandlingTipTop)) {
				handlingTip = zoneConfig.HandlingTipBox;
			}
		}
		dataPullover = new DataPullover();
	}

	private void initViews() {
		// back
		findViewById(R.id.common_back).setOnClickListener(this);
		((TextView) findViewById(R.id.name_label))
				.setText("提现到支付宝");
		findViewById(R.id.title_driver).setVisibility(View.VISIBLE);

		scrollView = (ScrollView) findViewById(R.id.panel_scroll);
		findViewById(R.id.panel_root).setOnClickListener(this);

		accountText = (TextView) findViewById(R.id.account);
		accountText.setText(SessionManager.getAlipayAccount());

		moneyInput = (EditText) findViewById(R.id.input_money);
		moneyInput.setHint(getString(R.string.input_money_hint,
				withdrawableBalance));
		// Every edit recomputes the fee text and the enabled state of the submit button through
		// CashAmountWatcher.
		moneyInput.addTextChangedListener(new CashAmountWatcher());
		moneyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (scrolling) {
					return;
				}
				if (!hasFocus) {
					AppUtils.hideKeyboard(v);
				} else {
					AppUtils.showKeyboard(v);
				}
			}
		});

		feeDriver = findViewById(R.id.fee_driver);
		feePanel = findViewById(R.id.fee_panel);
		feeText = (TextView) findViewById(R.id.fee);
		findViewById(R.id.btn_fee_rule).setOnClickListener(this);
		// Without fee rule text, both the fee row and its divider are hidden, but the fee is still
		// computed into feeText and sent with the request.
		if (TextUtils.isEmpty(handlingTip)) {
			feeDriver.setVisibility(View.GONE);
			feePanel.setVisibility(View.GONE);
		}

		submitButton = (TextView) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		// Stays disabled until the input holds text; updateSubmitState toggles it afterwards.
		submitButton.setEnabled(false);

		findViewById(R.id.btn_change_account).setOnClickListener(this);
		((MyLinearLayout) findViewById(R.id.ime))
				.setOnResizeListener(new MyLinearLayout.OnResizeListener() {
					@Override
					public void onResize(int w, int h, int oldw, int oldh) {
						// 软键盘弹出时滚动到输入框
						if (oldh - h > AppUtils.dpToPx(180.0f)) {
							if (handler != null) {
								Message msg = new Message();
								msg.what = MSG_SCROLL_TO_INPUT;
								msg.arg1 = h;
								handler.sendMessage(msg);
							}
						}
					}
				});
	}

	private void scrollToInput(int top) {
		int[] location = new int[2];
		moneyInput.getLocationOnScreen(location);
		// Scrolls so the input's top ends 50 dp above the new visible bottom. For example, an
		// input top at 900 px, a new height of 700 px and 50 dp = 150 px give a scroll of 350 px;
		// if the result is not positive, nothing moves.
		int scroll = location[1] - top + AppUtils.dpToPx(50.0f);
		if (scroll > 0) {
			scrolling = true;
			scrollView.scrollBy(0, scroll);
			moneyInput.requestFocus();
			handler.sendEmptyMessageDelayed(MSG_RESET_SCROLLING, 100);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// A new intent refreshes the balance and the displayed account, which may have changed
			// on the account add screen.
			withdrawableBalance = intent.getStringExtra(PARAM_MONEY_KEY);
		}
		if (accountText != null) {
			accountText.setText(SessionManager.getAlipayAccount());
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		finishWithDelay();
		super.onBackPressed();
	}

	@Override
	protected boolean isFinishBlocked() {
		// Schedules the keyboard-hiding delayed finish and returns true.
		finishWithDelay();
		return true;
	}

	/**
	 * Hides the keyboard at once and finishes 200 ms later through MSG_FINISH, so the keyboard is
	 * gone before the screen closes.
	 */
	private void finishWithDelay() {
		hideKeyboard();
		handler.sendEmptyMessageDelayed(MSG_FINISH, 200);
	}

	@Override
	protected void onDestroy() {
		if (dataPullover != null) {
			dataPullover.cancel();
			dataPullover = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every click hides the keyboard first, including a click on the background panel, which
		// has no case of its own below.
		hideKeyboard();
		switch (v.getId()) {
		case R.id.btn_submit:
			// Submit, fee rule and change account each run only when AppUtils.isStatePair accepts
			// this view's hash with 1000; back skips that check.
			if (AppUtils.isStatePair(v.hashCode(), 1000)) {
				submitWithdraw();
			}
			break;
		case R.id.btn_fee_rule:
			if (AppUtils.isStatePair(v.hashCode(), 1000)) {
				showFeeRule();
			}
			break;
		case R.id.btn_change_account:
			if (AppUtils.isStatePair(v.hashCode(), 1000)) {
				showChangeAccountDialog();
			}
			break;
		case R.id.common_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void hideKeyboard() {
		AppUtils.hideKeyboard(moneyInput);
	}

	private void updateSubmitState() {
		// Only emptiness is checked here; range and minimum checks happen in submitWithdraw.
		if (!TextUtils.isEmpty(moneyInput.getText())) {
			submitButton.setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}

	private void submitWithdraw() {
		// 验证数据有效性
		if (moneyInput != null && moneyInput.getText() != null) {
			try {
				float t1 = Float.valueOf(moneyInput.getText().toString());
				// Rejects zero, negatives and amounts above the balance. For example, a balance of
				// "50.00" and an input of "60" show the correct-amount toast and send nothing.
				if (t1 <= 0 || t1 > Float.valueOf(withdrawableBalance)) {
					ToastUtils.showTextWithGravity("请输入正确的可提现金额！",
							Gravity.CENTER, Toast.LENGTH_SHORT);
					return;
				} else if (zoneConfig != null
						&& Float.valueOf(zoneConfig.MinCashOut) > 0 && t1 < Float.valueOf(zoneConfig.MinCashOut)) {
					ToastUtils.showTextWithGravity("最低提现金额"
							+ zoneConfig.MinCashOut + "元",
							Gravity.CENTER, Toast.LENGTH_SHORT);
					return;
				}

			} catch (Exception e) {
				// A failure to parse the input, the balance or MinCashOut is only logged, and no
				// request is sent.
				Logger.error(e);
				return;
			}

		}
		try {
			// 发请求
			String moneyString = moneyInput.getText().toString();
			String feeString = feeText.getText().toString();
			StringBuffer urlBuffer = new StringBuffer(ApiUrls.WITHDRAW_URL);
			urlBuffer.append("&withdrawals=").append(moneyString)
					.append("&expect=").append(feeString);
			showLoading(0);
			Logger.error(UrlUtils.signUrl(null, urlBuffer.toString()));
			dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils
					.signUrl(null, urlBuffer.toString()), TakeCashData.class, null, null,
					new DataCallback<TakeCashData>() {
						@Override
						public void onResult(TakeCashData data,
								com.lorvotor.trial.pullover.DataPullover.PullOptions options) {
							hideLoading();
							if (data != null) {
								// Any status code other than 10000 ends here silently, after the
								// loading indicator has been hidden.
								if (data.BaseStatusCode != 10000)
									return;
								// Status 1 means the withdrawal was accepted; any other status
								// shows the server's Description when one is present.
								if (data.Status == 1) {
									navigateToResult(data);
								} else {
									if (!TextUtils.isEmpty(data.Description)) {
										ToastUtils.showTextWithGravity(
												data.Description,
												Gravity.CENTER,
												Toast.LENGTH_SHORT);
									}
								}
							}
						}

						@Override
						public void onResult(
								int result,
								com.lorvotor.trial.pullover.DataPullover.PullOptions options) {
							// The failure path only clears the loading indicator, without showing
							// any message.
							hideLoading();
						}

					}, true);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// 自行计算手续费
	private void updateFeeText() {
		if (feeText == null) {
			return;
		}
		if (moneyInput != null && moneyInput.getText() != null) {
			String moneyString = moneyInput.getText().toString();
			if (!TextUtils.isEmpty(moneyString)) {
				// If any value fails to parse, or zoneConfig is null, the exception is logged and
				// feeText keeps its previous value.
				try {
					float t1 = Float.valueOf(moneyString);
					float t2 = Float.valueOf(zoneConfig.HandlingFee);
					float t3 = Float.valueOf(zoneConfig.MinHandlingFee);
					float t4 = Float.valueOf(zoneConfig.MaxHandlingFee);
					// The fee is amount × rate, clamped to MinHandlingFee and MaxHandlingFee. With
					// rate 0.01, min 2 and max 25, an amount of 100 gives 1.0, raised to 2.0; an
					// amount of 5000 gives 50.0, capped to 25.0, shown as "25.0".
					t1 = t1 * t2;
					if (t1 < t3) {
						t1 = t3;
					} else if (t1 > t4) {
						t1 = t4;
					}
					feeText.setText("" + t1);
				} catch (Exception e) {
					Logger.error(e);
				}
			} else {
				// An empty input shows a fee of 0.
				feeText.setText("0");
			}
		}

	}

	private void showFeeRule() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setCustomFlag(true);
		builder.setCustomView2(buildFeeRuleView());
		builder.setPositiveButton(R.string.know,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show2();
	}

	/**
	 * Builds the dialog body in code: a centred icon 26 dp from the top, above the fee rule text
	 * at 12 dip with 16 dp side margins.
	 */
	private View buildFeeRuleView() {
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);

		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.topMargin = AppUtils.dpToPx(26.0f);
		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.ic_take_cash_big);
		panel.addView(icon, params);

		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = AppUtils.dpToPx(20.0f);
		params.bottomMargin = AppUtils.dpToPx(5.0f);
		params.leftMargin = AppUtils.dpToPx(16.0f);
		params.rightMargin = AppUtils.dpToPx(16.0f);

		TextView content = new TextView(this);
		content.setTextColor(getResources().getColor(
				R.color.common_title_color));
		content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		content.setText(handlingTip);
		panel.addView(content, params);

		return panel;
	}

	private void showChangeAccountDialog() {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setMessage("确定要修改绑定账号吗？");
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						returningFromAccountAdd = true;
						// 跳转到添加账号页面
						Intent intent = new Intent(TakeCashActivity.this,
								TakeCashAccountAddActivity.class);
						// The balance and a come-from tag of "take_cash" are forwarded to
						// TakeCashAccountAddActivity.
						intent.putExtra(PARAM_MONEY_KEY, withdrawableBalance);
						intent.putExtra("PARAMS_COMEFROM",
								"take_cash");
						startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show2();
	}

	private void navigateToResult(TakeCashData data) {
		if (data != null) {
			// The overview screen is closed first, and this screen goes through onBackPressed
			// after the result starts, so neither stays beneath the result screen.
			closeShowActivity();
			Intent intent = new Intent(this, TakeCashResultActivity.class);
			intent.putExtra(TakeCashResultActivity.PARAM_DATA_KEY, data);
			startActivity(intent);
			onBackPressed();
		}
	}

	private void closeShowActivity() {
		// Looks up a TakeCashShowActivity instance in ActivityStack and finishes it if one is
		// found; otherwise nothing happens.
		Activity activity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
			@Override
			public boolean test(BaseActivity activity) {
				if (activity != null && activity instanceof TakeCashShowActivity) {
					return true;
				}
				return false;
			}
		});
		if (activity != null && activity instanceof TakeCashShowActivity) {
			activity.finish();
		}
	}

	/**
	 * Watches the amount input; only onTextChanged does any work.
	 */
	class CashAmountWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateFeeText();
			updateSubmitState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * Created during field initialisation and bound to the Looper of the thread that constructs
	 * the activity, so the resize callback and finishWithDelay can post to it from onCreate
	 * onward.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH:
				finish();
				break;
			case MSG_SCROLL_TO_INPUT:
				scrollToInput(msg.arg1);
				break;
			case MSG_RESET_SCROLLING:
				scrolling = false;
				break;
			}
			super.handleMessage(msg);
		}

	};

}
