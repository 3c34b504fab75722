/*
 * The account tab of the home screen inflates its layout, routes nearly every row and panel to one
 * click handler, and fills profile, balance and income text from an account-center response.
 * onResume and pull-to-refresh both call loadAccountData. On success it stores the result in
 * accountData and calls updateAccountViews; on failure it only ends the refresh indicator. Most
 * click actions run behind LoginGuard.requireLogin, so they happen only once the user is logged
 * in. For a logged-in account with no phone number or WeChat union id, updateAccountViews raises
 * reusable bind dialogs. Cancelling one logs the user out, and a completed WeChat authorization
 * posts a bind request and reloads.
 */
package com.lorvotor.trial.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.account.AccountInfoActivity;
import com.lorvotor.trial.cash.TakeCashShowActivity;
import com.lorvotor.trial.coupous.CoupousOrderActivity;
import com.lorvotor.trial.coupous.MyCoupousActivity;
import com.lorvotor.trial.dialog.BaseDialog;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.login.BindPhoneNumActivity;
import com.lorvotor.trial.login.LoginUserInfo;
import com.lorvotor.trial.login.ThirdLoginManager;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.netprotocol.AccountCenterData;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.promotion.PromotionAlliesActivity;
import com.lorvotor.trial.promotion.PromotionIncomeActivity;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.redpackage.RedPackageLauncher;
import com.lorvotor.trial.setting.SettingActivity;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.umeng.ShareHelper;
import com.lorvotor.trial.umeng.UmengAnalytics;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;
import com.solmevo.trial.util.StringUtils;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.view.MetaRefreshGroup;
import com.lorvotor.trial.view.ObservableScrollView;
import com.lorvotor.trial.view.RefreshGroup;

import java.util.Map;

/**
 * The fragment is its own View.OnClickListener, so one onClick switch on the view id serves every
 * view registered in initViews.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity used for loading indicators, network fetches and starting screens. setActivity
     * sets it first; onCreateView then replaces it with HomeActivity.instance, and all later calls
     * use that value.
     */
    public HomeActivity activity;
    /**
     * Created in initData. Only the bind-dialog cancel listener uses it, to log out, and that
     * listener checks it for null first.
     */
    private ThirdLoginManager loginManager;
    /**
     * Created lazily on the first logged-in update and kept for the fragment's lifetime, so the
     * isShowing checks stop a second copy from stacking on top.
     */
    private BaseDialog bindWeixinDialog;
    private BaseDialog bindPhoneDialog;

    /**
     * Must be called before onCreateView, because onCreateView dereferences activity before
     * reassigning it. The title set here is the page name passed to the analytics calls in
     * onResume and onPause.
     */
    public void setActivity(HomeActivity activity) {
        this.activity = activity;

        super.title = "MyFragment";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private View titleBar;
    private MetaRefreshGroup refreshGroup;
    private ObservableScrollView scrollView;
    private ImageView avatarView;
    private ImageView promotionIconView;
    private TextView nameView;
    private TextView subNameView;
    private TextView copyButton;
    private TextView totalCumulativeView;
    private View capitalPanel;
    private TextView capitalView;
    private View cashPanel;
    private TextView cashView;
    private View apprenticePanel;
    private TextView apprenticeView;
    private View promotionPendingPanel;
    private TextView promotionPendingView;
    private TextView cumulativeIncomeView;
    private TextView trialValueView;
    private View invitationPanel;
    private View invitationLine;
    private TextView cashValueView;
    private TextView promotionTitleView;
    private TextView promotionReportView;
    private TextView trailReportView;

    private View spareView;
    private int scrollThreshold;

    /**
     * Last successful account-center response, null until the first success. Copy, take-cash,
     * trial and forecast-tip actions read it, and a failed reload leaves the previous value in
     * place.
     */
    private AccountCenterData accountData;
    private View headView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        // The title bar goes to the systemBarManager of the activity passed to setActivity. Only
        // after that does the field switch to HomeActivity.instance.
        activity.systemBarManager.setTitleBar(rootView.findViewById(R.id.titleBar));
        activity = HomeActivity.instance;
        initData();
        initViews();
        return rootView;
    }

    private void initData() {
        scrollThreshold = AppUtils.dpToPx(174.0F);
        loginManager = new ThirdLoginManager(activity);
    }

    private void initViews() {
        titleBar = rootView.findViewById(R.id.titleBar);
        // mutate() gives this view its own copy of the background state, so the alpha change does
        // not spread to other users of the same drawable resource. The bar starts fully
        // transparent.
        titleBar.getBackground().mutate().setAlpha(0);
        // The shared title bar is repurposed: the back button is hidden and the right view becomes
        // a settings button, which onClick handles under the right_view case.
        rootView.findViewById(R.id.common_back).setVisibility(View.GONE);
        TextView settingView = (TextView) rootView.findViewById(R.id.right_view);
        settingView.setVisibility(View.VISIBLE);
        settingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_setting_selector, 0, 0, 0);
        settingView.setOnClickListener(this);

        refreshGroup = (MetaRefreshGroup) rootView.findViewById(R.id.refreshGroup);
        refreshGroup.setBackgroundResource(R.color.common_background);
        // set the mode
        refreshGroup.setMode(3);
        // hide the error message view by default
        refreshGroup.hideError();
        // hide the loading progress
        refreshGroup.hideLoading();
        // set the listener
        refreshGroup.setOnHeaderViewRefreshListener(refreshListener);

        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView);
        headView = rootView.findViewById(R.id.head_view);
        headView.setOnClickListener(this);
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        nameView = (TextView) rootView.findViewById(R.id.name);
        promotionIconView = (ImageView) rootView.findViewById(R.id.icPromotion);
        AppUtils.setBoldText(nameView);
        subNameView = (TextView) rootView.findViewById(R.id.subName);
        copyButton = (TextView) rootView.findViewById(R.id.btn_copy);
        copyButton.setOnClickListener(this);
        totalCumulativeView = (TextView) rootView.findViewById(R.id.totalCumulative);

        capitalPanel = rootView.findViewById(R.id.capital_panel);
        capitalView = (TextView) rootView.findViewById(R.id.capital);
        cashPanel = rootView.findViewById(R.id.cash_panel);
        // Both this panel and item_cash_panel lead to openTakeCash through the same fall-through
        // case in onClick.
        cashPanel.setOnClickListener(this);
        cashView = (TextView) rootView.findViewById(R.id.cash);
        apprenticePanel = rootView.findViewById(R.id.apprentice_panel);
        apprenticePanel.setOnClickListener(this);
        apprenticeView = (TextView) rootView.findViewById(R.id.apprentice);
        promotionPendingPanel = rootView.findViewById(R.id.promotionWithoutSettlementPanel);
        promotionPendingPanel.setOnClickListener(this);
        promotionPendingView = (TextView) rootView.findViewById(R.id.promotionWithoutSettlement);

        rootView.findViewById(R.id.invite_panel).setOnClickListener(this);
        rootView.findViewById(R.id.weixincircle).setOnClickListener(this);
        rootView.findViewById(R.id.weixin).setOnClickListener(this);
        rootView.findViewById(R.id.qq).setOnClickListener(this);

        // The four order entries map to tab indexes 0 to 3, which openOrders passes to the orders
        // screen.
        rootView.findViewById(R.id.order0).setOnClickListener(this);
        rootView.findViewById(R.id.order1).setOnClickListener(this);
        rootView.findViewById(R.id.order2).setOnClickListener(this);
        rootView.findViewById(R.id.order3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_invite).setOnClickListener(this);

        rootView.findViewById(R.id.promotion_report_panel).setOnClickListener(this);
        promotionReportView = (TextView) rootView.findViewById(R.id.promotion_report);
        rootView.findViewById(R.id.trail_report_panel).setOnClickListener(this);
        trailReportView = (TextView) rootView.findViewById(R.id.trail_report);
        rootView.findViewById(R.id.item_coupous_panel).setOnClickListener(this);
        rootView.findViewById(R.id.item_cumulative_income_panel).setOnClickListener(this);
        cumulativeIncomeView = (TextView) rootView.findViewById(R.id.item_cumulative_income_value);
        rootView.findViewById(R.id.item_trial_panel).setOnClickListener(this);
        trialValueView = (TextView) rootView.findViewById(R.id.item_trial_value);

        invitationPanel = rootView.findViewById(R.id.item_invitation_code_panel);
        invitationPanel.setOnClickListener(this);
        invitationLine = rootView.findViewById(R.id.item_invitation_code_line);
        // Initial visibility comes from the master code stored in the session, before any network
        // data arrives. updateAccountViews later overrides it with the server's masterInvitCode.
        updateInvitationPanel(!TextUtils.isEmpty(SessionManager.getMasterInvitCode()));

        rootView.findViewById(R.id.item_income_ranking_panel).setOnClickListener(this);
        rootView.findViewById(R.id.item_cash_panel).setOnClickListener(this);
        cashValueView = (TextView) rootView.findViewById(R.id.item_cash_value);
        rootView.findViewById(R.id.item_question_panel).setOnClickListener(this);
        rootView.findViewById(R.id.item_promotion_panel).setOnClickListener(this);
        rootView.findViewById(R.id.item_private_panel).setOnClickListener(this);
        rootView.findViewById(R.id.item_user_protocol_panel).setOnClickListener(this);
        promotionTitleView = (TextView) rootView.findViewById(R.id.item_promotion_title);
        rootView.findViewById(R.id.item_user_panel).setOnClickListener(this);

    }


    /**
     * 绑定微信账户
     */
    private void bindWeixinAccount() {
        // Reads the profile that the WeChat onComplete callback saved just before calling this
        // method. That save must happen first, or the query is built from stale or missing fields.
        LoginUserInfo info = ThirdLoginManager.getUserInfo();
        activity.showLoading(0);
        // Each parameter is prefixed with '&', so the base BIND_WEIXIN URL is expected to carry
        // its own query start. The field values are appended exactly as stored.
        StringBuffer sb = new StringBuffer(ApiUrls.BIND_WEIXIN
        ).append("&nickname=").append(info.nickName
        ).append("&thirdusex=").append(info.sex
        ).append("&thirduimg=").append(info.headImgurl
        ).append("&thirduid=").append(info.thirdID
        ).append("&unionid=").append(info.unionID);

        activity.showLoading(0);
        // The URL is signed, fetched through the activity's dataPullover and parsed into
        // ResultData. Exactly one of the two onResult overloads below handles the outcome.
        activity.dataPullover.submitFetchWithoutLatch(
                DataPullover.Protocol.ACT,
                UrlUtils.signUrl(null, sb.toString()),
                ResultData.class, null, null,
                new DataCallback<ResultData>() {
                    @Override
                    public void onResult(ResultData resultData, DataPullover.PullOptions options) {
                        activity.hideLoading();
                        // Only status 10000 counts as handled. The server's description is
                        // toasted, the WeChat dialog is closed when Status is 1, and the account
                        // is reloaded so updateAccountViews re-checks the union id. Any other
                        // response just hides the loading indicator.
                        if (resultData != null && resultData.BaseStatusCode == 10000) {
                            if(!TextUtils.isEmpty(resultData.Description)){
                                ToastUtils.showTextWithGravity(resultData.Description, Gravity.CENTER,0);
                            }
                            if (resultData.Status == 1) {
                                if (null != bindWeixinDialog && bindWeixinDialog.isShowing())
                                    bindWeixinDialog.dismiss();
                            }
                            loadAccountData();
                        }
                    }

                    @Override
                    public void onResult(int requestIdentifier, DataPullover.PullOptions options) {
                        ToastUtils.showTextWithGravity("绑定失败", Gravity.CENTER,0);
                        activity.hideLoading();
                    }
                }, true);
    }

    // the invitation-code entry is hidden once a master invitation code is set
    private void updateInvitationPanel(boolean hasMasterCode) {
        // Guards against calls made before initViews has assigned both the row and its divider.
        if (invitationPanel != null && invitationLine != null) {
            invitationPanel.setVisibility(hasMasterCode ? View.GONE : View.VISIBLE);
            invitationLine.setVisibility(hasMasterCode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Each time the tab resumes, the account is reloaded and pendingRefresh is cleared. The
     * bind-dialog cancel listener sets pendingRefresh back to true after a logout.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Uses the title set in setActivity, paired with trackPageEnd in onPause so the page's
        // analytics start and end use the same name.
        UmengAnalytics.trackPageStart(title);
        loadAccountData();
        HomeActivity.pendingRefresh = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengAnalytics.trackPageEnd(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each click is first passed to AppUtils.isStatePair with the view's hash code and 1000;
        // when that returns false, the click is dropped before any dispatch.
        if (!AppUtils.isStatePair(v.hashCode(), 1000)) return;
        switch (v.getId()) {
            case R.id.right_view:
                Intent intent = new Intent(activity, SettingActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.item_coupous_panel:
                // Pattern used by most cases: the action runs inside onLoggedIn, and a cancelled
                // login does nothing.
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        startActivity(new Intent(activity, MyCoupousActivity.class));
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            case R.id.item_invitation_code_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        RedPackageLauncher.showRedPackage(activity, false);
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            case R.id.head_view:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });


                break;
            case R.id.btn_copy:
                // Copying does nothing until an account response has loaded. The confirmation
                // toast appears only when the clipboard helper reports success.
                if (accountData != null) {
                    if (ClipboardUtil.copyToClipboard(accountData.InvitationCode)) {
                        ToastUtils.showTextWithGravity("已复制邀请码，请发送给好朋友填写您的邀请码！", Gravity.CENTER, 0);
                    }
                }
                break;
            case R.id.invite_panel:
            // The invite panel and the invite button fall through to the same inviting-apprentice
            // page.
            case R.id.btn_invite:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        AppUtils.openUrl(activity, ApiUrls.PAGE_INVITING_APPRENTICE_URL);
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            case R.id.promotionWithoutSettlementPanel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        // showForecastTip returns silently when there is no loaded tip, so a
                        // logged-in tap can produce no visible result.
                        showForecastTip();
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });

                break;
            case R.id.weixincircle:
                // The share codes 1, 2 and 4 are handed unchanged through shareTo to
                // ShareHelper.createShareData and activity.share.
                shareTo(1);
                break;
            case R.id.weixin:
                shareTo(2);
                break;
            case R.id.qq:
                shareTo(4);
                break;
            case R.id.apprentice_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        // The apprentice panel opens the same income-detail page as the trial
                        // report and cumulative income rows.
                        AppUtils.openUrl(activity, ApiUrls.INCOME_DETAIL_URL);
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            case R.id.cash_panel:
            case R.id.item_cash_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        openTakeCash();
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });

                break;
            case R.id.order0:
                // Each order entry passes its own tab index, and openOrders applies the login
                // check.
                openOrders(0);
                break;
            case R.id.order1:
                openOrders(1);
                break;
            case R.id.order2:
                openOrders(2);
                break;
            case R.id.order3:
                openOrders(3);
                break;
            case R.id.promotion_report_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        activity.startActivity(new Intent(activity, PromotionIncomeActivity.class));
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            case R.id.trail_report_panel:
            case R.id.item_cumulative_income_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        AppUtils.openUrl(activity, ApiUrls.INCOME_DETAIL_URL);
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });

                break;
            case R.id.item_trial_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        openTrial();
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });

                break;
            case R.id.item_promotion_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        activity.startActivity(new Intent(activity, PromotionAlliesActivity.class));
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            // These three help pages open without a login check.
            case R.id.item_question_panel:
                AppUtils.openUrl(activity, ApiUrls.HELP_QA_URL);
                break;
            case R.id.item_private_panel:
                AppUtils.openUrl(activity, ApiUrls.HELP_PRIVATE_URL);
                break;
            case R.id.item_user_protocol_panel:
                AppUtils.openUrl(activity, ApiUrls.HELP_USER_PROTOCOL_URL);
                break;
            case R.id.item_income_ranking_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        AppUtils.openUrl(activity, ApiUrls.PAGE_INCOME_RANKINGS_URL);
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
            case R.id.item_user_panel:
                LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        activity.startActivity(new Intent(activity, AccountInfoActivity.class));
                    }

                    @Override
                    public void onLoginCancelled() {

                    }
                });
                break;
        }
    }

    /**
     * Public so other code can trigger a reload. It fetches the signed ACCOUNT_CENTER URL into
     * AccountCenterData, and either outcome ends the pull-to-refresh state through finishRefresh.
     */
    public void loadAccountData() {
        activity.dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                UrlUtils.signUrl(null, ApiUrls.ACCOUNT_CENTER),
                AccountCenterData.class,
                null,
                null,
                new DataCallback<AccountCenterData>() {
                    @Override
                    public void onResult(AccountCenterData result, DataPullover.PullOptions options) {
                        // Success needs a non-null result with status 10000. The refresh indicator
                        // is stopped before the result is stored and rendered.
                        if (result != null && result.BaseStatusCode == 10000) {
                            finishRefresh();
                            accountData = result;
                            updateAccountViews();
                        } else {
                            // A null result or any other status reuses the failure overload. Only
                            // the refresh ends; accountData and the views keep their previous
                            // content.
                            onResult(0, options);
                        }
                    }

                    @Override
                    public void onResult(int requestIdentifier, DataPullover.PullOptions options) {
                        finishRefresh();
                    }
                }, true);
    }


    /**
     * Returns early until one load has succeeded. Which branch runs depends on SessionManager's
     * login state, not on anything in the response.
     */
    private void updateAccountViews() {
        if (accountData == null) return;
        if (SessionManager.isLoggedIn()) {
            StyleHelper.loadImage(
                    avatarView,
                    "avatar",
                    accountData.UImg,
                    R.drawable.default_avatar,
                    activity.pulloverManager,
                    activity.dataCache,
                    null);
            nameView.setText(accountData.UserName);
            // A PromotionRole of 1 selects the champions icon; any other value selects the agency
            // icon. The same test picks the promotion row title at the end of this method.
            promotionIconView.setImageResource(accountData.PromotionRole == 1 ? R.drawable.ic_champions : R.drawable.ic_agency);
            promotionIconView.setVisibility(View.VISIBLE);
            subNameView.setText("邀请码：" + accountData.InvitationCode);
            copyButton.setVisibility(View.VISIBLE);
            totalCumulativeView.setVisibility(View.VISIBLE);
            totalCumulativeView.setText("累计总收益：" + accountData.CumulativeTotal + "元");
            // The money_unit string resource formats each amount. Some other figures are shown by
            // plain concatenation with a literal unit instead.
            capitalView.setText(getString(R.string.money_unit, accountData.AdvanceAmount));
            cashView.setText(getString(R.string.money_unit, accountData.WithdrawableBalance));
            apprenticeView.setText(accountData.DiscipleNum + "人");
            promotionPendingView.setText(accountData.PromotionWithoutSettlement + "元");

            cumulativeIncomeView.setText(getString(R.string.money_unit, accountData.CumulativeIncome));
            cumulativeIncomeView.setVisibility(View.VISIBLE);
            // SavedNum is turned into a String by concatenation before it fills the time_unit
            // format.
            trialValueView.setText(getString(R.string.time_unit, accountData.SavedNum + ""));
            trialValueView.setVisibility(View.VISIBLE);
            // The server's master code decides the invitation row. For example, a non-empty
            // masterInvitCode hides both the row and its divider line.
            updateInvitationPanel(!TextUtils.isEmpty(accountData.masterInvitCode));
            cashValueView.setText(getString(R.string.money_unit, accountData.WithdrawableBalance));
            cashValueView.setVisibility(View.VISIBLE);

            promotionReportView.setText("累计收益：" + accountData.PromotionIncome + "元");
            trailReportView.setText("累计收益：" + accountData.TrialCumulativeIncome + "元");

            //===========绑定相关处理====================
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling either bind dialog logs the user out. After a successful logout,
                    // the account reloads, so updateAccountViews takes its logged-out branch if
                    // the session is cleared.
                    if (null == loginManager) return;
                    loginManager.logout(new ThirdLoginManager.ThirdLoginCallback() {
                        @Override
                        public void onSuccess(LoginUserInfo info) {
                            // Stored third-party profile data is cleared only when the session
                            // came from a third-party login.
                            if (ThirdLoginManager.isThirdLogin()) {//第三方登录需要清理信息
                                ThirdLoginManager.clearUserInfo();
                            }

                            // Raised here and cleared again by onResume.
                            HomeActivity.pendingRefresh = true;
                            ToastUtils.showShortText("绑定后才能完成相应操作，请重新登录");
                            loadAccountData();
                        }

                        @Override
                        public void onFailure() {
                            ToastUtils.showShortResource(R.string.loginout_fail);
                        }
                    });
                }
            };


            // Each dialog is built once with an empty initViews, so all its content comes from its
            // layout.
            if (null == bindPhoneDialog) {
                bindPhoneDialog = new BaseDialog(activity, R.style.Dialog, R.layout.dialog_bind_mobile) {
                    @Override
                    protected void initViews() {

                    }

                };
                // Configured with setCancelableOnOutside(true) and the shared cancel listener, so
                // cancelling this dialog leads to the logout above.
                bindPhoneDialog.setCancelableOnOutside(true).setOnCancelListener(cancelListener);
            }

            if (null == bindWeixinDialog) {
                bindWeixinDialog = new BaseDialog(activity, R.style.Dialog, R.layout.dialog_bind_wx) {
                    @Override
                    protected void initViews() {

                    }

                };
                bindWeixinDialog.setCancelableOnOutside(true).setOnCancelListener(cancelListener);
            }

            // The phone dialog is shown while MobilePhone is empty, never twice at once, and
            // dismissed on the first reload that returns a phone number, for example after the
            // user comes back from BindPhoneNumActivity.
            if (StringUtils.isEmpty(accountData.MobilePhone)) {
                if (!bindPhoneDialog.isShowing()) {
                    // Confirming through the tv_bind_phone_rr button opens the phone-binding
                    // screen. The dialog's own cancel path is handled by the shared listener, not
                    // by this onCancel.
                    bindPhoneDialog.showDialog().setPositiveButton(R.id.tv_bind_phone_rr).setCallback(new BaseDialog.OnActionListener() {
                        @Override
                        public void onConfirm(Object o) {
                            Intent intent = new Intent(activity, BindPhoneNumActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onCancel(Object o) {

                        }
                    });
                }
            } else {
                if (bindPhoneDialog.isShowing()) bindPhoneDialog.dismiss();
            }
            // This check is independent of the phone check, so an account missing both values gets
            // both dialogs at once.
            if (StringUtils.isEmpty(accountData.WeiXinUnionId)) {
                if (!bindWeixinDialog.isShowing()) {
                    bindWeixinDialog.showDialog().setCallback(new BaseDialog.OnActionListener() {
                        @Override
                        public void onConfirm(Object o) {
                            // Requests the WeChat profile through UMShareAPI. Only onComplete
                            // continues to the bind request; start, error and cancel are only
                            // logged.
                            UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                                @Override
                                public void onStart(SHARE_MEDIA share_media) {
                                    Log.e("bp", "onStart");
                                }

                                @Override
                                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                                    Log.e("bp", "onComplete");
                                    // Copies fields from the result map by key and takes the
                                    // access token from the current session. A missing key leaves
                                    // that field null.
                                    LoginUserInfo info = new LoginUserInfo();
                                    info.UID = map.get("uid");
                                    info.unionID = map.get("unionid");
                                    info.accessToken = SessionManager.getToken();
                                    info.thirdID = map.get("openid");
                                    info.headImgurl = map.get("profile_image_url");
                                    info.loginType = 2;
                                    info.nickName = map.get("screen_name");
                                    info.userName = map.get("name");
                                    // The sex code is "1" only when the reported gender equals the
                                    // literal here, ignoring case. Anything else, including a
                                    // missing gender (equalsIgnoreCase(null) is false), gives "2".
                                    info.sex = "男".equalsIgnoreCase(map.get("gender")) ? "1" : "2";

                                    // Saved before bindWeixinAccount, which reads the profile back
                                    // through ThirdLoginManager.getUserInfo.
                                    ThirdLoginManager.saveUserInfo(info);
                                    bindWeixinAccount();
                                }

                                @Override
                                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                                    Log.e("bp", "onError");
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA share_media, int i) {
                                    Log.e("bp", "onCancel");
                                }
                            });
                        }

                        @Override
                        public void onCancel(Object o) {

                        }
                    }).setPositiveButton(R.id.tv_bind_wx_oo);
                }
            } else {
                if (bindWeixinDialog.isShowing()) bindWeixinDialog.dismiss();
            }

            //===========绑定相关处理====================
        } else {
            // Logged-out placeholders: the amount panels show "--". The value rows use INVISIBLE,
            // which keeps their layout space, while the copy button and total line use GONE.
            avatarView.setImageDrawable(null);
            nameView.setText("未登录");
            promotionIconView.setVisibility(View.GONE);
            subNameView.setText("请登录后开启试用");
            copyButton.setVisibility(View.GONE);
            totalCumulativeView.setVisibility(View.GONE);
            capitalView.setText("--");
            cashView.setText("--");
            apprenticeView.setText("--");
            promotionPendingView.setText("--");

            cumulativeIncomeView.setVisibility(View.INVISIBLE);
            trialValueView.setVisibility(View.INVISIBLE);
            // The invitation row is always shown when logged out.
            updateInvitationPanel(false);
            cashValueView.setVisibility(View.INVISIBLE);
            promotionReportView.setText("累计收益：--");
            trailReportView.setText("累计收益：--");
        }
        // Runs in both branches, using the role from the last loaded response even when the user
        // is logged out.
        promotionTitleView.setText(accountData.PromotionRole == 1 ? "会员中心" : "晋升盟主");
    }


    /**
     * A pull-down triggers a reload, and finishRefresh ends the indicator on success or failure.
     * Pull progress is ignored.
     */
    private RefreshGroup.OnRefreshListener refreshListener = new RefreshGroup.OnRefreshListener() {

        @Override
        public void onRefresh() {
            loadAccountData();
        }

        @Override
        public void onPull(int percent) {

        }
    };

    private ObservableScrollView.OnScrollListener scrollListener = new ObservableScrollView.OnScrollListener() {

        @Override
        public void onScroll(
                ObservableScrollView scrollView,
                int x, int y,
                int oldX, int oldY) {
            if (y == 0) {
                titleBar.getBackground().setAlpha(0);
            } else if (y < scrollThreshold / 3) {
                titleBar.getBackground().setAlpha(255 * 3 * y / scrollThreshold - 1);
            } else {
                titleBar.getBackground().setAlpha(255);
            }
        }
    };

    /**
     * Runs after every account load outcome. stopRefresh is called only while a refresh is active;
     * hideError, loadMore and hideLoading always run when the group exists.
     */
    private void finishRefresh() {
        if (refreshGroup != null) {
            if (refreshGroup.isRefreshing()) {
                refreshGroup.stopRefresh();
            }
            refreshGroup.hideError();
            refreshGroup.loadMore();
            refreshGroup.hideLoading();
        }
    }

    /**
     * Passes the current accountData to TakeCashShowActivity under PARAM_DATA_KEY. The value is
     * null if no load has succeeded yet.
     */
    private void openTakeCash() {
        Intent intent = new Intent(activity, TakeCashShowActivity.class);
        intent.putExtra(TakeCashShowActivity.PARAM_DATA_KEY, accountData);
        activity.startActivity(intent);
    }

    /**
     * Does nothing until account data has loaded. Otherwise it opens an xaction:byte(...) address
     * that wraps API_3002_URL with gettype=5 appended.
     */
    private void openTrial() {
        if (this.accountData != null) {
            AppUtils.openUrl(activity, "xaction:byte(" + ApiUrls.API_3002_URL + "&gettype=5)");
        }
    }

    /**
     * The platform is final so the listener can capture it. The share data is built only after the
     * login check passes.
     */
    private void shareTo(final int platform) {
        LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
            @Override
            public void onLoggedIn() {
                ShareHelper.ShareData data = ShareHelper.createShareData(platform);
                activity.share(platform, data);
            }

            @Override
            public void onLoginCancelled() {

            }
        });
    }

    /**
     * Does nothing when no data has loaded or the tip is empty. Otherwise it shows the tip with a
     * single OK button that dismisses the dialog, using the builder's show2.
     */
    private void showForecastTip() {
        if (accountData == null || TextUtils.isEmpty(accountData.ThisForecastTip)) return;
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setMessage(accountData.ThisForecastTip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show2();
    }

    /**
     * The chosen tab index travels to CoupousOrderActivity as the "tabIndex" extra, and only after
     * the login check passes.
     */
    private void openOrders(final int tabIndex) {

        LoginGuard.getInstance().requireLogin(activity, new LoginGuard.LoginListener() {
            @Override
            public void onLoggedIn() {
                final Intent intent = new Intent(activity, CoupousOrderActivity.class);
                intent.putExtra("tabIndex", tabIndex);
                activity.startActivity(intent);
            }

            @Override
            public void onLoginCancelled() {

            }
        });
    }

}
