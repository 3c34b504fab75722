/*
 * Shows the signed-in user's profile: phone or user name, the MUserName field, contact ids,
 * gender, the AlipayAccount/TrueName pair, and the review state of two bound shopping accounts.
 * Each onResume fetches account data through pullover, and fillViews then sets the texts and
 * toggles which edit entries are visible and clickable. The edit entries open
 * AccountInfoEditActivity, TakeCashAccountAddActivity, MakeSureOriPhoneActivity or
 * AccountBuyBindActivity. Those child screens call the static checkPhoneCallState after a
 * successful submit, which finds this activity on the ActivityStack and reloads it. A reload with
 * checkSession true also copies payment and order fields into the stored session and flags
 * HomeActivity for a refresh.
 */
package com.lorvotor.trial.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.cash.TakeCashAccountAddActivity;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login.MakeSureOriPhoneActivity;
import com.lorvotor.trial.login2.LoginInfoUtil;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.netprotocol.AccountInfoData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.UrlUtils;

public class AccountInfoActivity extends BaseActivity implements View.OnClickListener {
    public DataPullover     pullover;
    /**
     * Holds the latest reply that passed the 10000 check; fillViews reads only this field, and
     * each good fetch replaces it without ever clearing it.
     */
    private AccountInfoData accountInfo;
    private LinearLayout    bindPhoneLayout;
    private TextView        accountInfoEdit;
    private TextView        phoneNum, myMaster, wxNum, qqNum, sex;
    private TextView        alipayBarEdit, alipayBarEditBtn;
    private View            alipayInfo;
    private TextView        alipayNum, alipayName;
    private TextView        taobaoBarEdit;
    private View            taobaoInfo;
    private TextView        wwNum, wwOrderNum;
    private TextView        jdBarEdit;
    private View            jdInfo;
    private TextView        jdNum, jdOrderNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        View titleBar = findViewById(R.id.titleBar);
        TitleBarHelper.setupTitleBar(titleBar);

        initPullover();
        initViews();
    }

    private void initPullover() {
        pullover = new DataPullover();
    }

    private void initViews() {

        findViewById(R.id.common_back).setOnClickListener(this);

        TextView nameLabel = (TextView) findViewById(R.id.name_label);
        nameLabel.setText("个人信息");

        accountInfoEdit = (TextView) findViewById(R.id.accountInfoEdit);
        accountInfoEdit.setOnClickListener(this);
        // The edit entries start hidden and are shown by fillViews once data arrives, so none of
        // the hidden ones can be opened before the first reply.
        accountInfoEdit.setVisibility(View.GONE);

        phoneNum = (TextView) findViewById(R.id.phoneNum);
        myMaster = (TextView) findViewById(R.id.myMaster);
        wxNum = (TextView) findViewById(R.id.wxNum);
        qqNum = (TextView) findViewById(R.id.qqNum);
        sex = (TextView) findViewById(R.id.sex);

        alipayBarEdit = (TextView) findViewById(R.id.alipayBarEdit);
        alipayBarEdit.setOnClickListener(this);
        alipayBarEdit.setVisibility(View.GONE);
        alipayBarEditBtn = (TextView) findViewById(R.id.alipayBarEditBtn);
        alipayBarEditBtn.setOnClickListener(this);
        alipayBarEditBtn.setVisibility(View.GONE);

        alipayInfo = findViewById(R.id.alipayInfo);
        alipayInfo.setVisibility(View.GONE);
        alipayNum = (TextView) findViewById(R.id.alipayNum);
        alipayName = (TextView) findViewById(R.id.alipayName);

        taobaoBarEdit = (TextView) findViewById(R.id.taobaoBarEdit);
        taobaoBarEdit.setVisibility(View.GONE);
        taobaoInfo = findViewById(R.id.taobaoInfo);
        taobaoInfo.setVisibility(View.GONE);
        wwNum = (TextView) findViewById(R.id.wwNum);
        wwOrderNum = (TextView) findViewById(R.id.wwOrderNum);

        jdBarEdit = (TextView) findViewById(R.id.jdBarEdit);
        jdBarEdit.setVisibility(View.GONE);
        jdInfo = findViewById(R.id.jdInfo);
        jdInfo.setVisibility(View.GONE);
        jdNum = (TextView) findViewById(R.id.jdNum);
        jdOrderNum = (TextView) findViewById(R.id.jdOrderNum);

        bindPhoneLayout = (LinearLayout) findViewById(R.id.ll_change_bind_phone);
        bindPhoneLayout.setOnClickListener(this);
    }

    /**
     * Loads account data with a signed request; checkSession is passed through to fillViews, where
     * it decides whether the session is updated.
     */
    public void fetchAccountInfo(final boolean checkSession) {
        pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, ApiUrls.API_2025_URL), AccountInfoData.class, null, null, new DataCallback<AccountInfoData>() {
            @Override
            public void onResult(AccountInfoData result, DataPullover.PullOptions options) {
                // A null reply, or any base code other than 10000, goes to the status-code
                // handler, which does nothing here, so the views keep whatever they last showed.
                if (result != null && result.BaseStatusCode == 10000) {
                    accountInfo = result;
                    fillViews(checkSession);
                } else {
                    onResult(0, options);
                }
            }

            @Override
            public void onResult(int statusCode, DataPullover.PullOptions options) {
            }
        }, true);
    }

    private void fillViews(boolean checkSession) {
        if (accountInfo == null) {
            return;
        }

        // A null or empty MobilePhone falls back to UserName; e.g. MobilePhone "" with UserName
        // "u1" shows "u1", and that shown text is also what the phone-change screen receives.
        if (accountInfo.MobilePhone != null && !"".equalsIgnoreCase(accountInfo.MobilePhone)) {
            phoneNum.setText(accountInfo.MobilePhone);
        } else {
            phoneNum.setText(accountInfo.UserName);
        }

        myMaster.setText(accountInfo.MUserName);

        wxNum.setText(accountInfo.WeiXin);
        qqNum.setText(accountInfo.QQ);
        // Only 1 and 2 set the text; any other USex leaves the previous text in place.
        if (accountInfo.USex == 1) {
            sex.setText("男");
        } else if (accountInfo.USex == 2) {
            sex.setText("女");
        }

        // The info-edit entry appears only when all three are missing: WeiXin and QQ both empty
        // and USex 0 or less. Any one present value hides it.
        if (TextUtils.isEmpty(accountInfo.WeiXin) && TextUtils.isEmpty(accountInfo.QQ) && accountInfo.USex <= 0) {
            accountInfoEdit.setVisibility(View.VISIBLE);
        } else {
            accountInfoEdit.setVisibility(View.GONE);
        }

        // An empty AlipayAccount shows only the add entry; otherwise the account and TrueName are
        // shown together with the edit button.
        if (TextUtils.isEmpty(accountInfo.AlipayAccount)) {
            alipayBarEdit.setVisibility(View.VISIBLE);
            alipayBarEditBtn.setVisibility(View.GONE);
            alipayInfo.setVisibility(View.GONE);
        } else {
            alipayBarEdit.setVisibility(View.GONE);
            alipayBarEditBtn.setVisibility(View.VISIBLE);
            alipayInfo.setVisibility(View.VISIBLE);
            alipayNum.setText(accountInfo.AlipayAccount);
            alipayName.setText(accountInfo.TrueName);
        }

        // Status 0 makes the entry clickable with an arrow and hides the details. Any other status
        // removes the arrow and the listener, so a bound account cannot be re-bound from here.
        if (accountInfo.TaoBaoStatus == 0) {
            taobaoBarEdit.setText("未维护");
            taobaoBarEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_more_nor, 0);
            taobaoBarEdit.setOnClickListener(this);

            taobaoInfo.setVisibility(View.GONE);
        } else {
            // Statuses 1, 2 and -1 set a fixed text or the server's Explain; another value such as
            // 3 keeps the old label text but still shows the details.
            if (accountInfo.TaoBaoStatus == 1) {
                taobaoBarEdit.setText("审核中");
            } else if (accountInfo.TaoBaoStatus == 2) {
                taobaoBarEdit.setText("审核通过");
            } else if (accountInfo.TaoBaoStatus == -1) {
                taobaoBarEdit.setText(accountInfo.Explain);
            }

            taobaoBarEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            taobaoBarEdit.setOnClickListener(null);

            taobaoInfo.setVisibility(View.VISIBLE);
            wwNum.setText(accountInfo.TaoBaoID);
            wwOrderNum.setText(accountInfo.oldSn);
        }
        // Made visible only after a reply is processed, so the status label never shows before
        // data arrives.
        taobaoBarEdit.setVisibility(View.VISIBLE);

        // Follows the same rules as the block above, using JDStatus, JDExplain, JDID and JDoldSn;
        // tapping opens the bind screen with type 2.
        if (accountInfo.JDStatus == 0) {
            jdBarEdit.setText("未维护");
            jdBarEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_more_nor, 0);
            jdBarEdit.setOnClickListener(this);

            jdInfo.setVisibility(View.GONE);
        } else {
            if (accountInfo.JDStatus == 1) {
                jdBarEdit.setText("审核中");
            } else if (accountInfo.JDStatus == 2) {
                jdBarEdit.setText("审核通过");
            } else if (accountInfo.JDStatus == -1) {
                jdBarEdit.setText(accountInfo.JDExplain);
            }

            jdBarEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            jdBarEdit.setOnClickListener(null);

            jdInfo.setVisibility(View.VISIBLE);
            jdNum.setText(accountInfo.JDID);
            jdOrderNum.setText(accountInfo.JDoldSn);
        }
        jdBarEdit.setVisibility(View.VISIBLE);

        // Session sync runs only when checkSession is true; a null session skips the copy and
        // save, but pendingRefresh is still set.
        if (checkSession) {
            UserSession userSession = SessionManager.getSession();
            if (userSession != null) {
                userSession.setAlipayAccount(accountInfo.AlipayAccount);
                userSession.setTrueName(accountInfo.TrueName);
                userSession.setCertificationStatus(accountInfo.certificationStatus);
                userSession.setOldSn(accountInfo.oldSn);

                SessionManager.setSession(userSession);
                LoginInfoUtil.saveLoginInfo(userSession, this);
            }
            HomeActivity.pendingRefresh = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks go through only when AppUtils.isStatePair accepts the view's hash code with 1000.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
            return;
        }

        Intent intent = null;
        switch (v.getId()) {
            case R.id.accountInfoEdit:
                intent = new Intent(this, AccountInfoEditActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_change_bind_phone:
                intent = new Intent(this, MakeSureOriPhoneActivity.class);
                intent.putExtra("PARAMS_COMEFROM", "account_info");
                // Passes the displayed text, which is UserName when no phone number was returned.
                intent.putExtra("oriPhone", phoneNum.getText().toString());
                startActivity(intent);
                break;
            case R.id.alipayBarEdit:
            case R.id.alipayBarEditBtn:
                intent = new Intent(this, TakeCashAccountAddActivity.class);
                intent.putExtra("PARAMS_COMEFROM", "account_info");
                startActivity(intent);
                break;
            case R.id.taobaoBarEdit:
                // Type 1 opens the default bind variant and type 2 the alternative; these values
                // must match how AccountBuyBindActivity reads PARAMS_TYPE.
                openBuyBind(1);
                break;
            case R.id.jdBarEdit:
                openBuyBind(2);
                break;

            case R.id.common_back:
                finish();
                break;

            default:
                break;
        }
    }

    private void openBuyBind(int type) {
        Intent intent = new Intent(this, AccountBuyBindActivity.class);
        intent.putExtra(AccountBuyBindActivity.PARAMS_TYPE, type);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (pullover != null) {
            pullover.cancel();
            pullover = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Reloading on every resume means data changed in a child screen appears again on return,
        // even without checkPhoneCallState.
        fetchAccountInfo(true);
        super.onResume();
    }

    /**
     * Static so child screens can refresh this screen without holding a reference to it; if no
     * AccountInfoActivity is on the ActivityStack, nothing happens.
     */
    public static void checkPhoneCallState() {
        BaseActivity baseActivity = ActivityStack.getInstance().findActivity(new ActivityStack.ActivityPredicate() {
            @Override
            public boolean test(BaseActivity activity) {
                if (activity != null && activity instanceof AccountInfoActivity) {
                    return true;
                }

                return false;
            }
        });
        // The instanceof check repeats the predicate's test and guards the cast.
        if (baseActivity != null && baseActivity instanceof AccountInfoActivity) {
            ((AccountInfoActivity) baseActivity).fetchAccountInfo(true);
        }
    }
}
