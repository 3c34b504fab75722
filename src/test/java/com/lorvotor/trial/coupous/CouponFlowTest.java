/*
 * Exercises the coupon goods features against the backend, through real screens and a few static
 * hooks. Setup uses a direct login and pages opened by URL into StyleActivity, and rows are found
 * by recursive view-tree searches that match the entity stored in each row's tag. Collections are
 * checked through CoupousCollectionManager's static list and a home row's button text. Shares are
 * checked through the clipboard, ShareAction.lastShared and intents sent to other apps, and
 * posters by decoding their QR codes with ZXing. Times are compared by formatting the server's raw
 * values with the same patterns the screens show.
 */
package com.lorvotor.trial.coupous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.style.StyleActivity;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm15;
import com.lorvotor.trial.style.form.StyleForm16;
import com.lorvotor.trial.style.form.StyleForm17;
import com.lorvotor.trial.style.view.StyleLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lorvotor.trial.login.NewLoginActivity;
import com.solmevo.trial.util.ClipboardUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.media.UMImage;

import android.graphics.Bitmap;

import android.support.v4.view.ViewPager;

import com.lorvotor.trial.seckill.SeckillActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Coupon goods: detail, favourites, sharing, orders and the flash sale, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CouponFlowTest extends AppTest {

    /**
     * Logs in without any login screen by calling LoginTask with a session built from the seeded
     * account; the assertion fails the test at once if the backend refuses it.
     */
    private void login() throws Exception {
        UserSession session = new UserSession();
        session.setUserId("13800000001");
        session.setRemark("123456");
        session.setLoginType(0);
        assertEquals(LoginResult.RESULT_SUCCESS,
                LoginTask.login(RuntimeEnvironment.getApplication(), false, false, session).getCode());
    }

    /**
     * Opens StyleActivity on the page the backend serves for endpoint 4001 with the given query,
     * wrapped in the app's xaction:byte(...) form; NEW_TASK is required because the start comes
     * from the application context, not an activity.
     */
    private StyleActivity openPage(String query) {
        host.app().startActivity(new Intent(host.app(), StyleActivity.class)
                .putExtra(StyleActivity.KEY_VISIT_URL, "xaction:byte(" + backend.apiUrl(4001, query) + ")")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1500);
        return (StyleActivity) host.top();
    }

    /** The collect button of the shown coupon row of goods_id under root, or null. */
    private static TextView collectButton(View root, String goodsId) {
        // A row is recognised by the CoupousEntity set as its tag, so the search depends on rows
        // being tagged; the first match in depth-first order wins.
        if (root.getTag() instanceof StyleForm.CoupousEntity
                && goodsId.equals(((StyleForm.CoupousEntity) root.getTag()).goods_id)) {
            return (TextView) root.findViewById(R.id.collection);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = collectButton(g.getChildAt(i), goodsId);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null only after the whole subtree has been searched, which is how the caller learns that
        // the row is not laid out.
        return null;
    }

    @Test
    public void collectFromDetailShowsInMyCouponsAndSwipeDeletes() throws Exception {
        login();
        CoupousCollectionManager.reload(); // as HomeActivity does at its start
        StyleActivity home = openPage("sid=1");
        StyleLayout layout = (StyleLayout) home.findViewById(R.id.styleLayout);
        // The list lays out only what fits, so jumping to the last item brings the coupon rows on
        // screen before the button is searched for.
        layout.styleListView.setSelection(layout.styleListView.getCount() - 1);
        host.settle(500);
        // The same button view is kept so that its text can later be seen changing without
        // searching again.
        TextView rowButton = collectButton(home.getWindow().getDecorView(), "2002");
        assertNotNull(rowButton);
        assertEquals("收藏", rowButton.getText().toString());

        host.click("纯棉毛巾 4条装");
        host.settle(1000);
        assertTrue(host.top() instanceof CoupousDetailActivity);
        assertTrue(host.texts().contains("10元优惠券"));
        host.click("id/btnCollect");
        host.settle(300);
        // Exactly one entry shows that the collect was recorded once in the manager's static list.
        assertEquals(1, CoupousCollectionManager.entries.size());
        // the open home page heard of it through the local broadcast
        assertEquals("已收藏", rowButton.getText().toString());

        host.back();
        host.settle(500);
        // Started from the application context, hence NEW_TASK.
        host.app().startActivity(new Intent(host.app(), MyCoupousActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1000);
        assertTrue(host.top() instanceof MyCoupousActivity);
        assertTrue(String.join("|", host.texts()).contains("纯棉毛巾 4条装"));

        SwipeLayout swipe = (SwipeLayout) host.find("id/swipe");
        // The delete button lies under the swipe layer, so the row is opened without animation
        // before the click can reach it.
        swipe.open(false);
        host.click("id/delete");
        host.settle(300);
        // The deletion empties the manager's list and the screen together, and with nothing left
        // the empty-state text appears.
        assertTrue(CoupousCollectionManager.entries.isEmpty());
        assertFalse(String.join("|", host.texts()).contains("纯棉毛巾 4条装"));
        assertTrue(host.texts().contains("暂无收藏数据"));
    }

    /** From the start, scrolls the home tab's page to its coupon rows and opens goods 2002's detail. */
    private CoupousDetailActivity openDetailFromHome() {
        host.startApp();
        StyleLayout layout = (StyleLayout) host.find("id/styleLayout");
        // Unlike openPage, this goes through startApp and the home tab; the jump to the last row
        // is needed for the same reason, since the coupon rows lie below the first screen.
        layout.styleListView.setSelection(layout.styleListView.getCount() - 1);
        host.settle(500);
        host.click("纯棉毛巾 4条装");
        host.settle(1000);
        return (CoupousDetailActivity) host.top();
    }

    @Test
    public void shareMakesAPosterWithTheOrderLinkAndAsksForLoginFirst() throws Exception {
        CoupousDetailActivity detail = openDetailFromHome();
        // The coupon reaches the detail screen as a serializable extra, so the test reads back
        // exactly the values the screen was given.
        StyleForm.CoupousEntity coupon = (StyleForm.CoupousEntity) detail.getIntent().getSerializableExtra(CoupousDetailActivity.EXTRA_PARAMS_DATA);
        // Coupon times arrive as epoch seconds; appending three zeros turns them into the
        // milliseconds that time() expects.
        assertEquals("有效期：" + time("yyyy.MM.dd", coupon.coupon_start_time + "000") + "-" + time("yyyy.MM.dd", coupon.coupon_end_time + "000"),
                ((TextView) detail.findViewById(R.id.coupous_time)).getText().toString());
        // logged out: the share opens the login screen
        host.click("id/btnShare");
        host.settle(300);
        // Without a session the share leads to NewLoginActivity, and going back must return to the
        // same detail screen.
        assertTrue(host.top() instanceof NewLoginActivity);
        host.back();
        host.settle(300);
        assertTrue(host.top() instanceof CoupousDetailActivity);

        // After logging in behind the open screen, the same button now reaches the share panel
        // without reopening the detail.
        login();
        host.click("id/btnShare");
        host.settle(1500);
        host.click("id/share_weixin");
        host.settle(1000);

        // The WeChat share copies a text block to the clipboard: the title, the two price lines,
        // then the order-link label, with the link running to the end of the text.
        String text = ClipboardUtil.getClipboardText();
        assertTrue(text, text.startsWith("纯棉毛巾 4条装\n【在售价】39.9元\n【券后价】29.9元\n【下单链接】"));
        // The order-link label is six characters long, so +6 leaves only the link itself.
        String link = text.substring(text.indexOf("【下单链接】") + 6);
        // the stand-in's order link for the goods, made from its coupon link
        assertTrue(link, link.startsWith(backend.publicUrl("union/click?shoptype=2&goods_id=2002&"))
                && link.endsWith("&to=https%3A%2F%2Fdetail.tmall.example%2F2002"));
        // The poster handed to the share SDK must encode the very same link in its QR code.
        Bitmap poster = ((UMImage) ShareAction.lastShared.getMedia().get(0)).asBitmap();
        assertEquals(link, qrCodeIn(poster));
    }

    /** A time the server sent (epoch milliseconds) as the screens show it. */
    private static String time(String pattern, String millis) {
        // A value that is not numeric throws NumberFormatException and fails the test; formatting
        // uses the default time zone.
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(Long.parseLong(millis)));
    }

    private static String qrCodeIn(Bitmap poster) throws Exception {
        // Copies the ARGB pixels row by row, with the stride equal to the width, into one array
        // for ZXing's luminance source.
        int[] pixels = new int[poster.getWidth() * poster.getHeight()];
        poster.getPixels(pixels, 0, poster.getWidth(), 0, 0, poster.getWidth(), poster.getHeight());
        // HybridBinarizer turns luminance into black and white; decode throws when no code is
        // found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(poster.getWidth(), poster.getHeight(), pixels)))).getText();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "hdpi")
    public void theShareFeedCopiesItsTextSharesItsPosterAndCountsTheShare() throws Exception {
        login();
        host.startApp();
        host.click("精选");
        host.settle(1500);
        host.click("晒单");
        host.settle(1500);
        TextView share = (TextView) host.find("id/btn_share");
        View item = share;
        // Walks up from the first share button found until a parent carries the OneShareEntity
        // tag, which marks that post's row.
        while (!(item.getTag() instanceof StyleForm17.OneShareEntity)) {
            item = (View) item.getParent();
        }
        StyleForm17.OneShareEntity post = (StyleForm17.OneShareEntity) item.getTag();
        // createTime is already in milliseconds here, so unlike the coupon and order times no
        // zeros are appended.
        assertEquals(time("yyyy-MM-dd HH:mm:ss", post.createTime), ((TextView) item.findViewById(R.id.createTime)).getText().toString());
        host.click("id/btn_share");
        host.settle(300);
        // Tapping share copies the post's description before the share panel is used.
        assertEquals(post.shareDes, ClipboardUtil.getClipboardText());

        host.click("id/share_weixin");
        host.settle(3000);
        // host.outside records the intents sent to other apps; the last one must be an ACTION_SEND
        // aimed at WeChat's package.
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // the post's picture became a poster with the QR code of the stand-in's order link
        Bitmap poster = android.graphics.BitmapFactory.decodeFile(
                com.lorvotor.trial.util.cache.StoragePaths.resolvePath("/temp/", 0) + "oneshare.jpg");
        // Only the prefix up to goods_id is compared; the rest of the link is not checked.
        assertTrue(qrCodeIn(poster).startsWith(backend.publicUrl("union/click?shoptype=" + post.goodstyle.shop_type
                + "&goods_id=" + post.goodstyle.goods_id + "&")));
        // The button's counter must be the count the feed sent plus one.
        assertEquals("分享" + (post.shareNum + 1), share.getText().toString());
    }

    @Test
    public void theAccountTabSharesTheInvitationWithTheUsersCode() throws Exception {
        login();
        host.startApp();
        host.click("id/mytab");
        host.settle(800);
        host.click("id/weixin");
        host.settle(1000);
        // lastShared holds only the most recent ShareAction, so it is read straight after the
        // click.
        ShareAction shared = ShareAction.lastShared;
        assertEquals(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, shared.getPlatform());
        assertEquals("进入app后，填写邀请码:TR10001", shared.getText());
        // The web page is the last media item attached to the share.
        com.umeng.socialize.media.UMWeb page = (com.umeng.socialize.media.UMWeb) shared.getMedia().get(shared.getMedia().size() - 1);
        // the zone config's invitation page
        assertEquals("https://aa.shop.example/Page/InvitingApprentice.html", page.toUrl());
    }

    @Test
    public void commissionIsThePriceAfterTheCouponTimesTheRate() {
        // Price and discount are in cents and the rates in per-mille: (19900 - 3000) / 100 =
        // 169.00, then 169 x 200 / 1000 = 33.8 with type 0 (client_rate) and 169 x 300 / 1000 =
        // 50.7 with type 1 (alliance_client_rate).
        StyleForm.CoupousEntity entity = new StyleForm.CoupousEntity();
        entity.min_group_price = 19900;
        entity.coupon_discount = 3000;
        entity.client_rate = "200";
        entity.alliance_client_rate = "300";
        // (199.00 - 30.00) x 20% and x 30%
        assertEquals("33.8", CoupousCollectionManager.formatCommission(entity, 0));
        assertEquals("50.7", CoupousCollectionManager.formatCommission(entity, 1));
        // a discount above the price: the full price counts
        entity.coupon_discount = 25000;
        // 25000 is more than 19900, so the discount is dropped: 199.00 x 200 / 1000 = 39.8.
        assertEquals("39.8", CoupousCollectionManager.formatCommission(entity, 0));
        // an unreadable rate or another type: no commission
        entity.client_rate = "x";
        assertEquals("0", CoupousCollectionManager.formatCommission(entity, 0));
        assertEquals("0", CoupousCollectionManager.formatCommission(entity, 2));
    }

    /** The order numbers shown on the pager's current page. */
    private static List<String> ordersOnPage(ViewPager pager) {
        List<String> found = new ArrayList<String>();
        // Takes the fragment behind the current tab from TabPagerAdapter and searches only its
        // view, so rows on other pages are not counted.
        View page = ((com.lorvotor.trial.home.TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        collectOrders(page, found);
        return found;
    }

    private static void collectOrders(View v, List<String> out) {
        // substring(5) drops the five-character order-number label and keeps the number.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("订单编号：")) {
            out.add(((TextView) v).getText().toString().substring(5));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectOrders(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Each order row under v shows the time the server sent for it (epoch seconds). */
    private static void assertOrderTimes(View v) {
        // A tagged order row is checked and not searched any further; order times are epoch
        // seconds, hence the appended zeros.
        if (v.getTag() instanceof StyleForm15.CoupousOrderEntity) {
            assertEquals("下单时间：" + time("yyyy-MM-dd HH:mm", ((StyleForm15.CoupousOrderEntity) v.getTag()).order_group_success_time + "000"),
                    ((TextView) v.findViewById(R.id.time)).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                assertOrderTimes(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** The rows on the screen are the first of the expected ones (the list lays out what fits). */
    private static void assertShowsFirst(List<String> expected, List<String> shown) {
        assertFalse(shown.isEmpty());
        // shown may be shorter than expected when fewer rows fit, but it must be the same leading
        // run in the same order; an empty list fails because nothing was laid out.
        assertEquals(expected.subList(0, Math.min(expected.size(), shown.size())), shown);
    }

    @Test
    public void theFourOrderTabsShowTheirOrders() throws Exception {
        login();
        host.startApp();
        host.click("id/mytab");
        host.settle(800);
        // order0 opens the orders screen on its first tab, which lists every order; tabs 1 to 3
        // each hold a subset of them.
        host.click("id/order0");
        host.settle(1500);
        ViewPager pager = (ViewPager) host.find("id/viewpager");
        assertShowsFirst(java.util.Arrays.asList("CP240501001", "CP240428002", "CP240420003", "CP240410004"), ordersOnPage(pager));
        assertOrderTimes(((com.lorvotor.trial.home.TabPagerAdapter) pager.getAdapter()).getItem(0).getView());
        // Each entry is a tab label followed by the orders that tab must list; entry i belongs to
        // pager page i + 1.
        String[][] tabs = {{"待付款", "CP240501001"}, {"已付款", "CP240428002", "CP240420003"}, {"已失效", "CP240410004"}};
        for (int i = 0; i < tabs.length; i++) {
            host.click(tabs[i][0]);
            host.settle(1500);
            assertEquals(i + 1, pager.getCurrentItem());
            assertShowsFirst(java.util.Arrays.asList(tabs[i]).subList(1, tabs[i].length), ordersOnPage(pager));
        }
        assertTrue(host.texts().contains("预估佣金：0元"));
    }

    @Test
    public void theFeaturedPageOpensAFlashSaleSlotAndTheFreeBuyMiniProgram() throws Exception {
        host.startApp();
        host.click("精选");
        host.settle(1500);
        host.click("更多秒杀好货");
        host.settle(1500);
        assertTrue(host.top() instanceof SeckillActivity);
        String shown = String.join("|", host.texts());
        // each slot's tab shows its start time
        for (Object slot : ((StyleForm16) host.top().getIntent().getSerializableExtra(SeckillActivity.EXTRA_PARAMS_DATA)).Rows) {
            String start = time("HH:mm", ((StyleForm16.SecKillEntity) slot).start_time);
            assertTrue(shown, host.texts().contains(start));
        }
        assertTrue(shown, shown.contains("机械键盘 87键") && shown.contains("纯棉毛巾 4条装"));

        // the free-buy tile asks WeChat for its mini program
        host.back();
        host.settle(300);
        host.click("免费购");
        // No settle is needed here, because the request is recorded during the click itself;
        // lastRequest keeps the latest request sent.
        WXLaunchMiniProgram.Req asked = (WXLaunchMiniProgram.Req) WXAPIFactory.lastRequest;
        assertEquals("/pages/freeBuy/index?type=0", asked.path);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, asked.miniprogramType);
    }
}
