/*
 * Shows the user's withdrawable balance from an AccountCenterData extra, together with the advance
 * and saved totals. It also links to help, income details and the withdraw flow. The balance text
 * shrinks in steps as its string grows, so long values still fit. Starting a withdrawal opens
 * TakeCashActivity when an Alipay account is bound, and TakeCashAccountAddActivity otherwise; both
 * are passed the withdrawable balance. After a successful withdrawal, TakeCashActivity finishes
 * this screen through ActivityStack.
 */
package com.lorvotor.trial.cash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.netprotocol.AccountCenterData;
import com.solmevo.trial.util.AppUtils;

public class TakeCashShowActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Extra key for the AccountCenterData shown on this screen.
	 */
	public static String PARAM_DATA_KEY = "params_data";

	private AccountCenterData accountData;

	private TextView cashText;
	private View capitalPanel;
	private TextView capitalText;
	private View cutdownPanel;
	private TextView cutdownText;
	private View flowingPanel;
	private View cashPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_cash_show);
		TitleBarHelper.applyTitleBar(findViewById(R.id.titleBar));

		initData();
		initViews();
		bindData();
	}

	private void initData() {
		accountData = (AccountCenterData) getIntent().getSerializableExtra(
				PARAM_DATA_KEY);
	}

	private void initViews() {
		// back
		findViewById(R.id.common_back).setOnClickListener(this);
		((TextView) findViewById(R.id.name_label))
				.setText(R.string.take_cash);

		cashText = (TextView) findViewById(R.id.cash);
		AppUtils.setBoldText(cashText);

		findViewById(R.id.question).setOnClickListener(this);

		capitalPanel = findViewById(R.id.item_capital_panel);
		capitalText = (TextView) findViewById(R.id.item_capital_value);

		cutdownPanel = findViewById(R.id.item_cutdown_panel);
		cutdownText = (TextView) findViewById(R.id.item_cutdown_value);

		flowingPanel = findViewById(R.id.item_flowing_panel);
		flowingPanel.setOnClickListener(this);

		cashPanel = findViewById(R.id.item_cash_panel);
		cashPanel.setOnClickListener(this);
	}

	private void bindData() {
		if (accountData != null) {
			setCashText(accountData.WithdrawableBalance);
			// Each row formats an amount together with its count through the money_num_unit
			// string, with the count turned into a string first.
			capitalText.setText(getString(R.string.money_num_unit,
					accountData.AdvanceAmount, "" + accountData.AdvanceAmountNum));
			cutdownText.setText(getString(R.string.money_num_unit,
					accountData.Saved, "" + accountData.SavedNum));
		} else {
			// Without account data there is nothing to show, so the screen closes.
			finish();
		}

	}

	private void setCashText(String cash) {
		if (cashText == null || TextUtils.isEmpty(cash)) {
			return;
		}
		cashText.setText(cash);
		// Font size steps down with the length of the balance string: 40 dip up to 6 characters,
		// then 34, 30, 26 and 23 for lengths 7 to 10, and 20 beyond that. For example, "1234.56"
		// (7 characters) is drawn at 34 dip.
		int len = cash.length();
		if (len < 7) {
			cashText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		} else if (len < 8) {
			cashText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
		} else if (len < 9) {
			cashText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else if (len < 10) {
			cashText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		} else if (len < 11) {
			cashText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		} else {
			cashText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
	}

	@Override
	public void onClick(View v) {
		// Every tap, back included, is ignored unless AppUtils.isStatePair accepts this view's
		// hash with 1000.
		if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
			return;
		}
		switch (v.getId()) {
		case R.id.question:
			AppUtils.openUrl(this, ApiUrls.HELP_QA_URL);
			break;
		case R.id.item_flowing_panel:
			AppUtils.openUrl(this, ApiUrls.INCOME_DETAIL_URL);
			break;
		case R.id.item_cash_panel:
			goToWithdraw();
			break;
		case R.id.common_back:
			finish();
			break;
		default:
			break;
		}

	}

	private void goToWithdraw() {
		String account = SessionManager.getAlipayAccount();
		// With a bound Alipay account the user goes straight to the withdraw form; otherwise they
		// first add an account on a screen tagged as coming from "take_cash".
		if (!TextUtils.isEmpty(account)) {
			Intent intent = new Intent(TakeCashShowActivity.this,
					TakeCashActivity.class);
			intent.putExtra(TakeCashActivity.PARAM_MONEY_KEY,
					accountData.WithdrawableBalance);
			startActivity(intent);
		} else {
			Intent intent = new Intent(TakeCashShowActivity.this,
					TakeCashAccountAddActivity.class);
			// The literal "params_money" is the same key as TakeCashActivity.PARAM_MONEY_KEY, so
			// the add screen receives the balance under the shared key.
			intent.putExtra("params_money",
					accountData.WithdrawableBalance);
			intent.putExtra("PARAMS_COMEFROM",
					"take_cash");
			startActivity(intent);
		}
	}

}
