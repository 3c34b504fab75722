/*
 * Hosts one CoupousFragment in R.id.container, starting on the tab from the EXTRA_TAB_INDEX extra,
 * which defaults to 0. onCreate reads the intent, then initViews adds the fragment, then
 * showOrderFragment runs. A tip panel appears on open and hides itself after ten seconds. Activity
 * results and loadData and refreshData calls are forwarded to the fragment while it exists, and
 * analytics track resume and pause.
 */
package com.lorvotor.trial.coupous;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.BaseStyleFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.umeng.UmengAnalytics;

public class CoupousOrderActivity extends BaseStyleFragmentActivity {

    public static final String EXTRA_TAB_INDEX = "tabIndex";

	private int tabIndex = 0;
	
	private View tipPanel;
	
	private FragmentManager fragmentManager;
	private CoupousFragment orderFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupous_order);

        toolbarHelper.apply(findViewById(R.id.titleBar));

		// This must come first: initViews uses the tabIndex and fragmentManager it sets. With no
		// fragment manager, initViews adds no fragment.
		readIntent();

		initViews();

		showOrderFragment();
	}

	private void readIntent() {
		tabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, 0);
		fragmentManager = getSupportFragmentManager();
	}

	private void initViews() {
		findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.name_label)).setText("我的订单");
		
		tipPanel = findViewById(R.id.tipPanel);
		showTipPanel();
		
		if (fragmentManager != null) {
            orderFragment = new CoupousFragment();
            orderFragment.setCurrentTab(tabIndex);
			fragmentManager.beginTransaction().add(R.id.container, orderFragment).commit();
		}
		
	}

	private void showOrderFragment() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// When a fragment manager existed, initViews has already created orderFragment, so the
		// show branch is the usual one.
		if (orderFragment == null) {
            orderFragment = new CoupousFragment();
            orderFragment.setCurrentTab(tabIndex);
			transaction.add(R.id.container, orderFragment);
		} else {
			transaction.show(orderFragment);
		}
	}
	
	private void showTipPanel() {
		if (tipPanel != null) {
			tipPanel.setVisibility(View.VISIBLE);
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (tipPanel != null) {
						tipPanel.setVisibility(View.GONE);
					}
				}
			};
			// The delay is 10 * 1000 ms, which is ten seconds. The handler checks tipPanel before
			// hiding it.
			handler.sendEmptyMessageDelayed(0, 10 * 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengAnalytics.trackResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengAnalytics.trackPause(this);
	}

	@Override
	protected void onDestroy() {
		// The fragment is removed and told to destroy before analytics are disabled.
		removeOrderFragment(true);
		UmengAnalytics.disable();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets results of requests started from the fragment reach it.
		if (orderFragment != null) {
			orderFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void removeOrderFragment(boolean animate) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (transaction != null && orderFragment != null) {
			transaction.remove(orderFragment);
			orderFragment.onDestroy();
			orderFragment = null;
		}
	}

	@Override
	public void loadData(Bundle data) throws Exception {
		// After removeOrderFragment sets orderFragment to null, loadData and refreshData do
		// nothing.
		if (orderFragment != null) {
			orderFragment.loadData(data);
		}
	}

	@Override
	public void refreshData(Bundle data) throws Exception {
		if (orderFragment != null) {
			orderFragment.refreshData(data);
		}
	}
}
