/*
 * Shows the outcome of an accepted withdrawal from the TakeCashData passed as a serializable
 * extra. That data supplies the title, the expected-account text, an HTML account line, the
 * arrival amount and a handling tip. onCreate reads the extra, looks up the views and then binds,
 * in that order, and without data the screen finishes at once. Both the back button and the
 * acknowledge button close it.
 */
package com.lorvotor.trial.cash;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.TakeCashData;
import com.solmevo.trial.util.AppUtils;

public class TakeCashResultActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Extra key under which TakeCashActivity passes the TakeCashData result.
	 */
	public static final String PARAM_DATA_KEY = "params_data";

	private TakeCashData data;

	// views
	private TextView titleText;
	private TextView expectedText;
	private TextView accountText;
	private TextView arrivalText;
	private TextView handlingTipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_cash_result);
		TitleBarHelper.applyTitleBar(findViewById(R.id.titleBar));

		initData();
		initViews();
		bindData();
	}

	private void initData() {
		data = (TakeCashData) getIntent().getSerializableExtra(PARAM_DATA_KEY);
	}

	private void initViews() {
		// back
		findViewById(R.id.common_back).setOnClickListener(this);
		((TextView) findViewById(R.id.name_label)).setText("已提交");
		findViewById(R.id.title_driver).setVisibility(View.VISIBLE);
		titleText = (TextView) findViewById(R.id.text1);
		AppUtils.setBoldText(titleText);
		expectedText = (TextView) findViewById(R.id.text2);
		accountText = (TextView) findViewById(R.id.text3);
		arrivalText = (TextView) findViewById(R.id.text4);
		handlingTipText = (TextView) findViewById(R.id.text5);
		findViewById(R.id.btn_know).setOnClickListener(this);
	}

	private void bindData() {
		if (data == null) {
			finish();
		} else {
			titleText.setText(data.SuccessTitle);
			expectedText.setText(data.ExpectedAccountsTitle);
			// AccountTitle is parsed as HTML, so any markup in it is rendered rather than shown as
			// text.
			accountText.setText(Html.fromHtml(data.AccountTitle));
			arrivalText.setText(data.ArrivalAmount);
			handlingTipText.setText(data.HandlingTipBox);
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
		case R.id.btn_know:
			finish();
			break;
		case R.id.common_back:
			finish();
			break;
		default:
			break;
		}
	}

}
