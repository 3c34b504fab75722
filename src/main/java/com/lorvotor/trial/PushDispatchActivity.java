/*
 * A screen with no layout that only forwards a push link to AppUtils.openUrl and then closes.
 */
package com.lorvotor.trial;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.solmevo.trial.util.AppUtils;

/**
 * Opened by a tapped push message (PushHelper) with the message's link in "code_visit_url"; hands
 * the link to AppUtils.openUrl, which dispatches it like any other link in the app, and closes.
 */
public class PushDispatchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("code_visit_url");
		if (!TextUtils.isEmpty(url)) {
			AppUtils.openUrl(this, url);
		}
		// Finishes whether or not a link was present, so an empty or missing extra just closes the
		// screen.
		finish();
	}
}
