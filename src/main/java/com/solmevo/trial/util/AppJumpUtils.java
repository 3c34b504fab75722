/*
 * Sends the user from this app into the Taobao, Tmall or JD shopping app, either just launching it
 * or opening a shop, an item or a search for a given string. jumpToPlatform checks the request,
 * may copy the string to the clipboard, then picks one private opener by platform and action. Each
 * opener checks that the target package is installed and otherwise shows a toast.
 * showOpenAppDialog sits in front of jumpToPlatform: unless a stored preference says the notice
 * was turned off, it shows a dialog whose button saves that preference and then performs the jump.
 * The static dialog field is the only mutable state shared between calls.
 */
package com.solmevo.trial.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;

public class AppJumpUtils {

    /**
     * Preference key holding whether the user ticked the hint box in the notice dialog; once it is
     * stored as true, showOpenAppDialog skips the dialog and jumps straight away.
     */
    private static String CHECKED_OPEN_APP_KEY = "checked_open_app_key";
    /**
     * The dialog currently shown by showOpenAppDialog, kept so the button's click handler can
     * dismiss it later; it is set back to null after dismissal, and each new dialog replaces it.
     */
    private static CustomAlertDialog dialog;

    /**
     * Platform codes start at 1 so jumpToPlatform can reject zero and negative targets with one
     * test; a value above 3 passes that test but matches no branch, so nothing happens.
     */
    public static final int PLATFORM_TAOBAO = 1;
    public static final int PLATFORM_TMALL = 2;
    public static final int PLATFORM_JD = 3;

    /**
     * ACTION_OPEN_APP is the only action allowed with an empty query string; the other three put
     * the query into their app URI.
     */
    public static final int ACTION_OPEN_APP = 0;
    public static final int ACTION_SHOP = 1;
    public static final int ACTION_ITEM = 2;
    public static final int ACTION_SEARCH = 3;

    private static final String TAOBAO_PACKAGE = "com.taobao.taobao";
    private static final String TMALL_PACKAGE = "com.tmall.wireless";
    private static final String JD_PACKAGE = "com.jingdong.app.mall";

    private static final String TAOBAO_SCHEME = "taobao://";
    private static final String TAOBAO_SHOP_APP_URI = TAOBAO_SCHEME + "shop.m.taobao.com/shop/shop_index.htm?shop_id=%s";
    private static final String TAOBAO_SHOP_WEB_URL = "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=%s";
    private static final String TAOBAO_ITEM_APP_URI = TAOBAO_SCHEME + "item.taobao.com/item.htm?id=%s";
    private static final String TAOBAO_ITEM_WEB_URL = "http://h5.m.taobao.com/awp/core/detail.htm?id=%s";
    private static final String TAOBAO_SEARCH_APP_URI = TAOBAO_SCHEME + "s.taobao.com/search?q=%s";
    private static final String TAOBAO_SEARCH_WEB_URL = "https://s.m.taobao.com/h5?q=%s";

    private static final String TMALL_SCHEME = "tmall://";
    private static final String TMALL_SHOP_APP_URI = TMALL_SCHEME + "page.tm/shop?shopId=%s";
    private static final String TMALL_SHOP_WEB_URL = "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=%s";
    private static final String TMALL_ITEM_APP_URI = TMALL_SCHEME + "tmallclient/?{\"action\":\"item:id=%s\"}";
    private static final String TMALL_ITEM_WEB_URL = "https://detail.m.tmall.com/item.htm?id=%s";
    private static final String TMALL_SEARCH_APP_URI = TMALL_SCHEME + "page.tm/search?q=%s";
    private static final String TMALL_SEARCH_WEB_URL = "https://list.tmall.com/search_product.htm?q=%s";

    private static final String JD_SCHEME = "openApp.jdMobile://";
    /**
     * The JD app URIs put everything in one params JSON object; the three patterns differ only in
     * the des value and in which key carries the value, which sits inside a quoted JSON string.
     */
    private static final String JD_SHOP_APP_URI = JD_SCHEME + "virtual?params={\"category\":\"jump\",\"des\":\"jshopMain\",\"shopId\":\"%s\"}";
    private static final String JD_SHOP_WEB_URL = "http://shop.m.jd.com/?shopId=%s";
    private static final String JD_ITEM_APP_URI = JD_SCHEME + "virtual?params={\"category\":\"jump\",\"des\":\"productDetail\",\"skuId\":\"%s\"}";
    private static final String JD_ITEM_WEB_URL = "https://item.m.jd.com/product/%s.html";
    private static final String JD_SEARCH_APP_URI = JD_SCHEME + "virtual?params={\"category\":\"jump\",\"des\":\"productList\",\"keyWord\":\"%s\",\"from\":\"search\"}";
    private static final String JD_SEARCH_WEB_URL = "https://so.m.jd.com/ware/search.action?keyword=%s";

    /**
     * 跳转到对应的商城平台
     *
     * @param activity 跳转页面
     * @param target   跳转平台：淘宝、天猫、京东
     * @param action   跳转动作：打开APP、搜索、店铺、商品
     */
    public static void jumpToPlatform(Activity activity, int target, int action, String queryStr) {
        // A missing activity, a non-positive platform code, or an empty query for any action other
        // than opening the app ends the call silently; opening the app is allowed with an empty
        // query.
        if (activity == null || target <= 0 || (action != ACTION_OPEN_APP && TextUtils.isEmpty(queryStr))) {
            return;
        }

        // 复制关键词到粘贴板
        if (action == ACTION_OPEN_APP && !TextUtils.isEmpty(queryStr) && ClipboardUtil.copyToClipboard(queryStr)) {
            // The copy runs only for ACTION_OPEN_APP with a non-empty query, and the toast appears
            // only when ClipboardUtil reports success; any target other than JD, including Tmall,
            // gets the R.string.taobao name.
            ToastUtils.showTextWithGravity("关键词已复制，即将跳往" + activity.getString(target == PLATFORM_JD ? R.string.jingdong : R.string.taobao) + "APP...", Gravity.CENTER, Toast.LENGTH_SHORT);
        }

        // Within each platform an action value outside 0 to 3 matches no branch and the call does
        // nothing.
        if (target == PLATFORM_TAOBAO) {
            if (action == ACTION_OPEN_APP) {
                openTaobaoApp(activity);
            } else if (action == ACTION_SHOP) {
                openTaobaoShop(activity, queryStr);
            } else if (action == ACTION_ITEM) {
                openTaobaoItem(activity, queryStr);
            } else if (action == ACTION_SEARCH) {
                openTaobaoSearch(activity, queryStr);
            }
        } else if (target == PLATFORM_TMALL) {
            if (action == ACTION_OPEN_APP) {
                openTmallApp(activity);
            } else if (action == ACTION_SHOP) {
                openTmallShop(activity, queryStr);
            } else if (action == ACTION_ITEM) {
                openTmallItem(activity, queryStr);
            } else if (action == ACTION_SEARCH) {
                openTmallSearch(activity, queryStr);
            }
        } else if (target == PLATFORM_JD) {
            if (action == ACTION_OPEN_APP) {
                openJdApp(activity);
            } else if (action == ACTION_SHOP) {
                openJdShop(activity, queryStr);
            } else if (action == ACTION_ITEM) {
                openJdItem(activity, queryStr);
            } else if (action == ACTION_SEARCH) {
                openJdSearch(activity, queryStr);
            }
        }
    }

    private static void openTaobaoApp(Activity activity) {
        if (activity == null) {
            return;
        }

        // Taobao is started through the package manager's launch intent, while Tmall and JD are
        // opened through their bare URL scheme.
        if (AppUtils.isPackageInstalled(TAOBAO_PACKAGE)) {
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(TAOBAO_PACKAGE));
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTaobaoShop(Activity activity, String shopId) {
        if (activity == null || TextUtils.isEmpty(shopId)) {
            return;
        }

        if (AppUtils.isPackageInstalled(TAOBAO_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TAOBAO_SHOP_APP_URI, shopId)));
            // FLAG_ACTIVITY_NEW_TASK starts the other app's screen in its own task instead of
            // stacking it on this activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTaobaoItem(Activity activity, String itemId) {
        if (activity == null || TextUtils.isEmpty(itemId)) {
            return;
        }

        if (AppUtils.isPackageInstalled(TAOBAO_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TAOBAO_ITEM_APP_URI, itemId)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTaobaoSearch(Activity activity, String queryStr) {
        if (activity == null || TextUtils.isEmpty(queryStr)) {
            return;
        }

        if (AppUtils.isPackageInstalled(TAOBAO_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TAOBAO_SEARCH_APP_URI, queryStr)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTmallApp(Activity activity) {
        if (activity == null) {
            return;
        }

        if (AppUtils.isPackageInstalled(TMALL_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TMALL_SCHEME));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTmallShop(Activity activity, String shopId) {
        if (activity == null || TextUtils.isEmpty(shopId)) {
            return;
        }

        if (AppUtils.isPackageInstalled(TMALL_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TMALL_SHOP_APP_URI, shopId)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTmallItem(Activity activity, String itemId) {
        if (activity == null || TextUtils.isEmpty(itemId)) {
            return;
        }

        if (AppUtils.isPackageInstalled(TMALL_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TMALL_ITEM_APP_URI, itemId)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openTmallSearch(Activity activity, String queryStr) {
        if (activity == null || TextUtils.isEmpty(queryStr)) {
            return;
        }

        if (AppUtils.isPackageInstalled(TMALL_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TMALL_SEARCH_APP_URI, queryStr)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装手机淘宝，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openJdApp(Activity activity) {
        if (activity == null) {
            return;
        }

        if (AppUtils.isPackageInstalled(JD_PACKAGE)) {
            // As with Tmall, only the scheme is parsed, so the JD app opens without a target
            // screen.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(JD_SCHEME));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装京东，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openJdShop(Activity activity, String shopId) {
        if (activity == null || TextUtils.isEmpty(shopId)) {
            return;
        }

        if (AppUtils.isPackageInstalled(JD_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(JD_SHOP_APP_URI, shopId)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装京东，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openJdItem(Activity activity, String itemId) {
        if (activity == null || TextUtils.isEmpty(itemId)) {
            return;
        }

        if (AppUtils.isPackageInstalled(JD_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(JD_ITEM_APP_URI, itemId)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装京东，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    private static void openJdSearch(Activity activity, String queryStr) {
        if (activity == null || TextUtils.isEmpty(queryStr)) {
            return;
        }

        if (AppUtils.isPackageInstalled(JD_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(JD_SEARCH_APP_URI, queryStr)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            ToastUtils.showTextWithGravity("您还未安装京东，请下载安装！", Gravity.CENTER, Toast.LENGTH_SHORT);
        }
    }

    public static void showOpenAppDialog(final Activity activity, final String queryStr, final int target, final int action) {
        if (activity == null) {
            return;
        }

        // If the user earlier ticked the box and confirmed, no dialog appears and the jump runs at
        // once with the same arguments.
        if (PreferenceUtils.getBoolean(CHECKED_OPEN_APP_KEY)) {
            jumpToPlatform(activity, target, action, queryStr);
            return;
        }

        View view = View.inflate(activity, R.layout.dialog_open_app, null);
        ((TextView) view.findViewById(R.id.content)).setText("您即将跳转至" + activity.getString(target == PLATFORM_JD ? R.string.jingdong : R.string.taobao) + "，记得返回" + activity.getString(R.string.app_name) + "APP查看步骤说明！");
        final View checkHint = view.findViewById(R.id.check_hint);
        // check_hint works as a checkbox through its selected state: it starts unselected each
        // time the dialog is built, and each tap flips it.
        checkHint.setSelected(false);
        checkHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        view.findViewById(R.id.btn_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkHint != null) {
                    // The tick state is written on every confirm, so confirming with the box clear
                    // stores false.
                    PreferenceUtils.putBoolean(CHECKED_OPEN_APP_KEY, checkHint.isSelected());
                }

                // Jumps first, then dismisses the dialog and clears the shared field so a later
                // call does not hold a stale reference.
                jumpToPlatform(activity, target, action, queryStr);

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setCustomView2(view);
        // The dialog is stored in the static field before show() so the button handler above,
        // which runs later, can reach it.
        dialog = builder.create();
        dialog.show();
    }
}
