/*
 * Shows the bonus amount after a successful invitation-code bind, as a dialog that only its close
 * button dismisses. RedPackageActivity passes the amount as a string extra, and it is shown after
 * a ¥ sign in a view styled by AppUtils.applyAmountStyle. Enter and exit use no animation.
 */
package com.lorvotor.trial.redpackage;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;

public class RedPackageOpenedActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key shared with RedPackageActivity, which puts the bonus under it when it starts this
     * activity.
     */
    public static final String EXTRA_PARAMS_MONEY = "params_money";
    private TextView contentView;
    private String money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_red_package_opened);
        disableTouchFilter();
        initData();
        initViews();
    }

    private void initData() {
        // Read once in onCreate before initViews, because initViews formats the text from this
        // field.
        money = getIntent().getStringExtra(EXTRA_PARAMS_MONEY);
    }

    private void initViews() {
        contentView = (TextView) findViewById(R.id.content);
        AppUtils.applyAmountStyle(contentView);
        contentView.setText("¥" + money);

        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks rejected by AppUtils.isStatePair for this view's hash code and 1000 are ignored,
        // just as in the other dialogs of this package.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }
        switch (v.getId()) {
        case R.id.close:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void overrideEnterAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void overrideExitAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
