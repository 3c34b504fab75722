/*
 * Shows a coupon bar over a web page when the page URL matches one of four product-page prefixes,
 * and on request fetches coupon data for that product to fill in share and claim buttons.
 * updateUrl stores the URL and decides between show and hide. A click on the find button leads to
 * requestCoupon, whose network callback hands the result to bindCoupon. bindCoupon swaps the find
 * button for the two-button panel and wires those buttons to CouponShare.startShare. The visible
 * flag is read by these steps and by the delayed handlers and callbacks, so work that lands after
 * hide() is dropped.
 */
package com.lorvotor.trial.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.netprotocol.CoupousDetailData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.coupous.CoupousCollectionManager;
import com.lorvotor.trial.coupous.CouponShare;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.style.StyleHelper;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.UrlUtils;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;

public class CouponShareBar implements View.OnClickListener {

    private Activity activity;
    private DataPullover dataPullover;

    /**
     * Set at once by show() and hide(), before their delayed view changes run; requestCoupon, its
     * callback, bindCoupon and the share clicks each do nothing while it is false.
     */
    private boolean visible = false;
    private View btnOnekeyFind;
    private View btnOnekeyPanel;
    private View zhuanlianLayout;
    private View couponsShareView;

    private TextView btnBottomLeft;
    private TextView btnBottomRight;

    /**
     * Last URL that passed isProductUrl; requestCoupon parses the product id from it.
     */
    private String productUrl;
    private BitmapCache shareListener;
    private ImageLoader pullListener;

    /**
     * Views are looked up right away, so the activity's layout must already contain the ids used
     * in initViews, or setting a listener on a missing view throws.
     */
    public CouponShareBar(Activity activity, DataPullover dataPullover, ImageLoader pullListener, BitmapCache shareListener) {
        this.activity = activity;
        this.dataPullover = dataPullover;
        this.pullListener = pullListener;
        this.shareListener = shareListener;
        initViews();
    }

    /**
     * Each call re-checks the URL: a product URL replaces productUrl and shows the bar, anything
     * else (including null or empty) hides it while productUrl keeps its old value.
     */
    public void updateUrl(String host) {
        if (isProductUrl(host)) {
            this.productUrl = host;
            show();
        } else {
            hide();
        }
    }

    private boolean isProductUrl(String host) {
        return !TextUtils.isEmpty(host)
                && (host.startsWith("http://item.m.jd.com/ware/view.action")
                || host.startsWith("https://item.m.jd.com/ware/view.action")
                || host.startsWith("http://item.m.jd.com/product")
                || host.startsWith("https://item.m.jd.com/product"));
    }

    /**
     * The bar appears about 10 ms later on the handler; visible turns true at once, which also
     * cancels any hide() still pending.
     */
    public void show() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                zhuanlianLayout.setVisibility(View.VISIBLE);
                // Each show starts from the find button, dropping any coupon panel bound for an
                // earlier page.
                btnOnekeyFind.setVisibility(View.VISIBLE);
                btnOnekeyPanel.setVisibility(View.GONE);
            }
        }.sendEmptyMessageDelayed(0, 10);
        visible = true;
    }

    /**
     * The views are hidden only after 500 ms and only if no show() has set visible back to true by
     * then, so a quick hide-then-show keeps the bar on screen.
     */
    public void hide() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (visible) {
                    return;
                }
                zhuanlianLayout.setVisibility(View.GONE);
                btnOnekeyFind.setVisibility(View.VISIBLE);
                btnOnekeyPanel.setVisibility(View.GONE);
            }
        }.sendEmptyMessageDelayed(0, 500);
        visible = false;
    }

    private void initViews() {
        couponsShareView = this.activity.findViewById(R.id.couponsShareView);
        // 专链
        zhuanlianLayout = this.activity.findViewById(R.id.zhuanlian_layout);
        View topItem = this.activity.findViewById(R.id.zhuanlian_top);
        topItem.setOnClickListener(this);

        View bottomItem = this.activity.findViewById(R.id.zhuanlian_bottom);
        bottomItem.setOnClickListener(this);

        btnOnekeyFind = this.activity.findViewById(R.id.btn_onekey_find);
        btnOnekeyFind.setOnClickListener(this);

        // 领券赚钱模块
        btnOnekeyPanel = this.activity.findViewById(R.id.btn_onekey_panel);
        btnBottomLeft = (TextView) this.activity.findViewById(R.id.btn_bottom_left);
        btnBottomRight = (TextView) this.activity.findViewById(R.id.btn_bottom_right);
    }

    @Override
    public void onClick(View view) {
        // Clicks are gated per view by AppUtils.isStatePair, keyed by the view's hash code with
        // 1000; a false result drops the click.
        boolean pair = AppUtils.isStatePair(view.hashCode(), 1000);
        if (pair == false) {
            return;
        }

        // Only the find button acts here; the top and bottom items share this listener but have no
        // branch.
        if (view.getId() == R.id.btn_onekey_find) {
            requestCoupon();
        }
    }

    private void requestCoupon() {

        // The dataPullover field is only checked here; the request below uses a new DataPullover
        // instance.
        if (!visible || this.dataPullover == null) {
            return;
        }

        ((BaseActivity) activity).showLoading(0);

        // When no id can be parsed, this hides the loading indicator and returns.
        String goodId = extractProductId(productUrl);
        if (TextUtils.isEmpty(goodId)) {
            ((BaseActivity) activity).hideLoading();
            return;
        }

        // Query parameters are appended to the API base URL with shoptype and isout fixed at 1,
        // and the whole URL is signed by UrlUtils.signUrl before it is fetched.
        StringBuilder builder = new StringBuilder(ApiUrls.API_2017_URL);
        builder.append("&shoptype=").append(1);
        builder.append("&goods_id=").append(goodId);
        builder.append("&isout=").append(1);

        DataPullover pullOver = new DataPullover();
        pullOver.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, builder.toString()), CoupousDetailData.class, null, null,
                new DataCallback<CoupousDetailData>() {

                    @Override
                    public void onResult(CoupousDetailData t, DataPullover.PullOptions options) {
                        // The bar may have been hidden while the request ran, so the result is
                        // bound only if it is still visible and carries status code 10000; the
                        // loading indicator is hidden either way.
                        if (visible) {
                            if (t != null && t.BaseStatusCode == 10000) {
                                bindCoupon(t.getCoupousEntity());
                            }
                        }

                        ((BaseActivity) activity).hideLoading();
                    }

                    @Override
                    public void onResult(int errorCode, DataPullover.PullOptions options) {
                        ((BaseActivity) activity).hideLoading();
                    }

                }, true);
    }

    /**
     * Returns "" when the URL is empty, matches neither form, or parsing throws. For a view.action
     * URL the text after the path is split on '&' and the first piece starting with wareId gives
     * the text after its '=', so "?a=1&wareId=42" yields "42". For a product URL the last path
     * segment is cut at its first dot, so ".../product/42.html" yields "42".
     */
    private String extractProductId(String url) {
        String id = "";
        try {
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("http://item.m.jd.com/ware/view.action")
                        || url.startsWith("https://item.m.jd.com/ware/view.action")) {
                    String str = url.split("item.m.jd.com/ware/view.action")[1];
                    String[] s1 = str.split("&");
                    for (String tmp : s1) {
                        if (tmp.startsWith("wareId")) {
                            id = tmp.split("=")[1];
                            break;
                        }
                    }
                } else if (url.startsWith("http://item.m.jd.com/product")
                        || url.startsWith("https://item.m.jd.com/product")) {
                    String[] ss = url.split("/");
                    String tmp = ss[ss.length - 1];
                    String[] stt = tmp.split("\\.");
                    id = stt[0];
                }
            }
        } catch (Exception e) {
            // An index error, such as a wareId piece with no '=', is logged and the id stays
            // empty.
            Logger.error(e);
        }
        return id;
    }

    private void bindCoupon(final StyleForm.CoupousEntity entity) {

        // Entities with no Tag or a goods_id of "0" are ignored, leaving the find button showing.
        if (!visible || entity == null || TextUtils.isEmpty(entity.Tag) || "0".equals(entity.goods_id)) {
            return;
        }

        btnOnekeyFind.setVisibility(View.GONE);
        btnOnekeyPanel.setVisibility(View.VISIBLE);

        // Commission is formatted with flag 1 when the session's promotion role is 1 and 0
        // otherwise; the right button shows the coupon discount.
        btnBottomLeft.setText("分享赚" + "¥"
                + CoupousCollectionManager.formatCommission(entity, SessionManager.getPromotionRole() == 1 ? 1 : 0));
        btnBottomRight.setText("领" + StyleHelper.formatPrice(entity.coupon_discount) + "元券");

        // These listeners capture this entity, so each bind replaces the previous ones; the left
        // button passes 0 and the right passes 1 to startShare.
        btnBottomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visible) {
                    CouponShare.startShare(activity, dataPullover, pullListener, shareListener, entity, 0, couponsShareView, false);
                }
            }
        });
        btnBottomRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visible) {
                    CouponShare.startShare(activity, dataPullover, pullListener, shareListener, entity, 1, couponsShareView, false);
                }
            }
        });
    }
}
