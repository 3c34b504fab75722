/*
 * Hosts a single SeckillFragment that shows flash-sale sessions. start packs a StyleForm16 and a
 * starting index into the intent, and onCreate reads them back and finishes at once when the form
 * has no rows. Otherwise it wires the back button and adds the fragment. The activity passes
 * activity results and state save and restore on to the fragment and removes it on destroy.
 */
package com.lorvotor.trial.seckill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.BaseStyleFragmentActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.style.form.StyleForm16;
import com.lorvotor.trial.umeng.UmengAnalytics;

public class SeckillActivity extends BaseStyleFragmentActivity {
	public static final String EXTRA_PARAMS_DATA = "PARAMS_DATA";
	public static final String EXTRA_PARAMS_INDEX = "PARAMS_INDEX";
	
	/**
	 * The form travels as a Serializable extra, matching the getSerializableExtra cast in
	 * readIntent.
	 */
	public static void start(Activity activity, StyleForm16 data, int index) {
        if (activity != null) {
        	Intent intent = new Intent(activity, SeckillActivity.class);
            intent.putExtra(EXTRA_PARAMS_DATA, data);
            intent.putExtra(EXTRA_PARAMS_INDEX, index);
            activity.startActivity(intent);
        }
    }
	
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seckill);
        titleBarHelper.setup(findViewById(R.id.titleBar));
        readIntent();
        // Missing or empty data ends the screen before any view wiring, so the later steps can
        // assume Rows has at least one entry.
        if (form == null || form.Rows == null || form.Rows.isEmpty()) {
			finish();
        } else {
        	initViews();
			showFragment();
        }
    }
	
	private StyleForm16 form;
	private int index;
	private FragmentManager fragmentManager;
	private SeckillFragment fragment;
	
	private void readIntent() {
		form = (StyleForm16) getIntent().getSerializableExtra(EXTRA_PARAMS_DATA);
		index = getIntent().getIntExtra(EXTRA_PARAMS_INDEX, 0);
		fragmentManager = getSupportFragmentManager();
	}
	
	private void initViews() {
		findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.name_label)).setText("");
		// The fragment is created and committed here, so by the time showFragment runs the field
		// is already set and only its show branch is taken.
		if (fragmentManager != null) {
			fragment = new SeckillFragment();
			fragment.setParams(form, index);
    		fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
		}
	}
	
	private void showFragment() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (fragment == null) {
			fragment = new SeckillFragment();
			fragment.setParams(form, index);
    		ft.add(R.id.container, fragment);
    	} else {
    		ft.show(fragment);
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
		// The fragment is removed before analytics are disabled and before the superclass
		// teardown.
		removeFragment(true);
		UmengAnalytics.disable();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handed to the fragment before the default handling runs.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void removeFragment(boolean doSomeThing) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (ft != null) {
			if (fragment != null) {
				ft.remove(fragment);
				// The fragment's onDestroy is called directly and the field cleared, so later
				// result and state forwarding skips it.
				fragment.onDestroy();
				fragment = null;
			}
			
		}
	}
	
	@Override
	public void saveState(Bundle args) throws Exception {
		if (fragment != null) {
			fragment.saveAllState(args);
		}
	}
	@Override
	public void restoreState(Bundle args) throws Exception {
		if (fragment != null) {
			fragment.restoreAllState(args);
		}
	}
}
