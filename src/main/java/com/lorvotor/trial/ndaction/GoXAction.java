/*
 * Navigates in response to a go action. The type parameter picks a destination and the id
 * parameter supplies its detail, such as a goods id, a tab code or a coupon key. Goods and coupon
 * details open straight away, while every other type first passes through
 * LoginGuard.requireLoginNewScreen with the entity URL. Some destinations start an activity
 * directly, others finish the whole activity stack and switch HomeActivity, and coupon details
 * fetch data over the network before opening.
 */
package com.lorvotor.trial.ndaction;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.Goods.AppealListActivity;
import com.lorvotor.trial.Goods.GoodsDetailActivity;
import com.lorvotor.trial.coupous.CoupousDetailActivity;
import com.lorvotor.trial.coupous.CoupousOrderActivity;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.netprotocol.CoupousDetailData;
import com.lorvotor.trial.netprotocol.NdDataConst;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.NumberParser;
import com.solmevo.trial.util.UrlUtils;

public class GoXAction extends NdAction {

    public static final String PARAMS_URL = "params_url";

    @Override
    protected int execute(Entity entity, NdHandler handler, boolean isNetListen) {
        super.execute(entity, handler, false);

        if (entity != null) {
            final Activity activity = getActivity();
            final String id = entity.getParameter(Entity.PARAMETER_ID);
            final String typeStr = entity.getParameter(Entity.PARAMETER_TYPE);

            // As in the do action, the type is converted before typeStr is checked. An empty or
            // non-numeric value returns RESULT_FAILED.
            final NdDataConst.UserGoOptionsType type =
                    NdDataConst.UserGoOptionsType.toUserGoOptionsType(typeStr);

            if (TextUtils.isEmpty(typeStr) || !NumberParser.isNumeric(typeStr)) {
                return RESULT_FAILED;
            }

            // Only these two detail types bypass the login requirement.
            boolean needReceive = type == NdDataConst.UserGoOptionsType.GOODS_DETAIL
                    || type == NdDataConst.UserGoOptionsType.COUPOUS_DETAIL;

            if (!needReceive) {
                // go 操作,需要登录
                LoginGuard.getInstance().requireLoginNewScreen(activity, new LoginGuard.LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        handleGo(activity, entity, id, type);
                    }

                    @Override
                    public void onLoginCancelled() {
                    }
                }, entity.getUrl(), false);
            } else {
                handleGo(activity, entity, id, type);
            }
        }

        // RESULT_OK is returned for a null entity, and also while login is still pending.
        return RESULT_OK;
    }

    @Override
    protected int executeInWebView(WebView webView, Entity entity, NdHandler handler) {
        super.executeInWebView(webView, entity, handler);

        return execute(entity, handler, false);
    }

    private void handleGo(Activity activity, Entity entity, String id,
                          NdDataConst.UserGoOptionsType type) {

        switch (type) {
            case PERSON:
                // All stacked activities are finished before HomeActivity's static tab selection
                // is called.
                ActivityStack.getInstance().finishAll();
                HomeActivity.selectTabStatic(4);
                break;
            case GOODS_DETAIL:
                // An empty id skips navigation silently.
                if (!TextUtils.isEmpty(id)) {
                    Intent intent = new Intent(activity, GoodsDetailActivity.class);
                    intent.putExtra(GoodsDetailActivity.EXTRA_GOODS_ID, id);
                    activity.startActivity(intent);
                }
                break;
            case TRIAL_PROCESS:
                ActivityStack.getInstance().finishAll();
                // The id is remapped to a tab index rather than used directly: "0" goes to tab 4,
                // and "1" to "4" go to tabs 0 to 3, so id "2" selects tab 1. An unrecognised id
                // leaves only the finished stack.
                if ("0".equals(id)) {
                    HomeActivity.jumpToTrialTab(4);
                } else if ("1".equals(id)) {
                    HomeActivity.jumpToTrialTab(0);
                } else if ("2".equals(id)) {
                    HomeActivity.jumpToTrialTab(1);
                } else if ("3".equals(id)) {
                    HomeActivity.jumpToTrialTab(2);
                } else if ("4".equals(id)) {
                    HomeActivity.jumpToTrialTab(3);
                } else if ("5".equals(id)) {
                    // For id "5", a byte action URL is built around API_3002_URL with gettype=5
                    // appended and opened through AppUtils.openUrl.
                    AppUtils.openUrl(getActivity(), NdAction.SCHEME_PREFIX + "byte("
                            + ApiUrls.API_3002_URL + "&gettype=5)");
                }
                break;
            case MESSAGE:
                HomeActivity.openTrialPage();
                break;
            case APPEAL_LIST:
                openAppealList(id);
                break;
            case COUPOUS_DETAIL:
                openCoupousDetail(id);
                break;
            case COUPOUS_ORDER:
                openCoupousOrder(id);
                break;
            default:
                break;
        }
    }

    /**
     * Expects an id containing '&' with two parts, each parsed as an int from its text before '='.
     * For example, "12&3" gives tid 12 and state 3. Ids without '&' do nothing, and any parse or
     * index error is logged instead of opening the list.
     */
    private void openAppealList(String id) {
        try {
            if (!TextUtils.isEmpty(id) && id.contains("&")) {
                String[] s = id.split("&");
                int tid = Integer.parseInt(s[0].split("=")[0]);
                int state = Integer.parseInt(s[1].split("=")[0]);
                AppealListActivity.start(getActivity(), tid, state);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void openCoupousDetail(String id) {
        // The id must look like shoptype_goodsid. For "1_123", the text &shoptype=1&goods_id=123
        // is appended to API_2017_URL before signing; text after a second underscore is ignored.
        if (!TextUtils.isEmpty(id) && id.contains("_")) {
            String[] s = id.split("_");
            if (s != null && s.length > 1) {
                StringBuilder sbud = new StringBuilder(ApiUrls.API_2017_URL).append("&shoptype=").append(s[0])
                        .append("&goods_id=").append(s[1]);
                new DataPullover().submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                        UrlUtils.signUrl(null, sbud.toString()),
                        CoupousDetailData.class, null, null, new DataCallback<CoupousDetailData>() {
                            // Fetch errors are ignored, so a failed lookup opens nothing.
                            @Override
                            public void onResult(int i, DataPullover.PullOptions options) {

                            }

                            @Override
                            public void onResult(CoupousDetailData data, DataPullover.PullOptions options) {
                                // The detail screen opens only for status 10000 and receives the
                                // CoupousEntity under PARAMS_DATA. It needs the activity to still
                                // be set when the callback arrives.
                                if (data != null && data.BaseStatusCode == 10000) {
                                    StyleForm.CoupousEntity entity = data.getCoupousEntity();
                                    Intent intent = new Intent(getActivity(), CoupousDetailActivity.class);
                                    intent.putExtra("PARAMS_DATA", entity);
                                    getActivity().startActivity(intent);
                                }
                            }
                        }, true);
            }
        }
    }

    private void openCoupousOrder(String id) {
        try {
            if (!TextUtils.isEmpty(id)) {
                Intent intent = new Intent(getActivity(), CoupousOrderActivity.class);
                // The id becomes the tabIndex extra. A non-numeric id throws
                // NumberFormatException, which is logged, and nothing opens.
                intent.putExtra("tabIndex", Integer.valueOf(id));
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public String getActionName() {
        return NdAction.ACTION_GO;
    }
}
