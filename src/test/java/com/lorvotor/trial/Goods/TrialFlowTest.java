/*
 * Drives the real screens under Robolectric and checks both what they show and what the test
 * backend stored. Each test starts logged in, with trials at different steps: goods 101 at the
 * order-number step (Stage 2), 103 at the evaluation step (Stage 4) and 105 without a trial. The
 * helpers build launch extras, fill the clipboard the paste buttons read, write picture files and
 * answer the picture picker. Waits go through waitUntil with a named condition.
 */
package com.lorvotor.trial.Goods;

import static com.lorvotor.trial.Goods.TrialTestSupport.findText;
import static com.lorvotor.trial.Goods.TrialTestSupport.follow;
import static com.lorvotor.trial.Goods.TrialTestSupport.open;
import static com.lorvotor.trial.Goods.TrialTestSupport.pass;
import static com.lorvotor.trial.Goods.TrialTestSupport.screen;
import static com.lorvotor.trial.Goods.TrialTestSupport.shows;
import static com.lorvotor.trial.Goods.TrialTestSupport.trial;
import static com.lorvotor.trial.Goods.TrialTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Store;
import com.lorvotor.trial.R;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.image.selector.ImageSelectorActivity;
import com.lorvotor.trial.netprotocol.GoodsDetailData;
import com.lorvotor.trial.style.StyleDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The trial flow of a logged-in user against the backend stand-in: goods detail, apply, the trial
 * tab and its cards, order number, evaluation with photos, its report, and appeals.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialFlowTest {

    /**
     * A fresh logged-in backend per test, stopped in tearDown; tests read and edit its data
     * through trial() and store().
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TrialTestSupport.startLoggedIn();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Reads pairs as key, then value: an Integer goes in with putInt, a Boolean with putBoolean,
     * and anything else is cast to String. So extras(EXTRA_GOODS_ID, 101, EXTRA_TRIAL_ID, 1,
     * EXTRA_IS_EDIT, false) holds two ints and a boolean, while the goods detail screen gets its
     * id as the string "105". An odd number of arguments fails on the missing value.
     */
    private static Bundle extras(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) {
                b.putInt((String) pairs[i], (Integer) v);
            } else if (v instanceof Boolean) {
                b.putBoolean((String) pairs[i], (Boolean) v);
            } else {
                b.putString((String) pairs[i], (String) v);
            }
        }
        return b;
    }

    /**
     * Replaces the clipboard's primary clip with plain text. copy("") leaves a clip with empty
     * text, which the order-number test uses as the nothing-copied case.
     */
    private static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Pictures the picker hands back: real PNG files on the storage. */
    private static ArrayList<String> pictures(int count) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            // Each file gets one red pixel at (i, i), so no two pictures have the same content.
            image.setRGB(i, i, 0xff0000);
            File f = new File(dir, "shot" + i + ".png");
            ImageIO.write(image, "png", f);
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    /** The picker's answer to the screen that asked for it. */
    private static void pick(Activity screen, ArrayList<String> paths) {
        // getNextStartedActivity takes the next launch not yet read, so the screen must have asked
        // for the picker since the last check. The assertion fails if it launched anything else.
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), asked.getComponent().getClassName());
        // Hands back RESULT_OK with the paths under EXTRA_RESULT, as if the user had chosen these
        // files.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImageSelectorActivity.EXTRA_RESULT, paths));
    }


    /**
     * Walks the whole apply path. The detail shows the apply button, and the notice dialog's
     * button stays disabled until 3.5 s have passed. The apply screen then checks the pasted share
     * text. Applying finishes the screen, opens the result page, stores a trial at Stage 1 and
     * changes the detail's button text.
     */
    @Test
    public void goodsDetailThenApplyWithTaobaoPassword() {
        GoodsDetailActivity detail = open(GoodsDetailActivity.class, extras(GoodsDetailActivity.EXTRA_GOODS_ID, "105"));
        waitUntil("goods 105", () -> shows(detail, "护眼台灯"));
        TextView apply = detail.findViewById(R.id.btn_apply);
        assertEquals("申请试用", apply.getText().toString());

        apply.performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        TextView ok = notice.findViewById(R.id.btn);
        assertFalse(ok.isEnabled());
        pass(3500);
        assertTrue(ok.isEnabled());
        ok.performClick();

        ApplyTrialActivity applyScreen = follow(detail, ApplyTrialActivity.class);
        copy("【淘宝】￥Lm4hJ9sKd1E￥ 复制这条信息，打开手机淘宝即可看到");
        applyScreen.findViewById(R.id.btnAddUrl).performClick();
        TextView check = applyScreen.findViewById(R.id.check_url_result);
        // The check answers later, so the test waits for any text before comparing it with the
        // correct-link mark.
        waitUntil("link check", () -> check.getText().length() > 0);
        assertEquals("√链接正确", check.getText().toString());

        applyScreen.findViewById(R.id.btn_apply).performClick();
        waitUntil("apply result", applyScreen::isFinishing);
        StyleDataActivity result = follow(applyScreen, StyleDataActivity.class);
        waitUntil("result page", () -> shows(result, "申请成功"));
        JsonObject trial = trial(backend, 105);
        assertEquals(1, Store.integer(trial, "Stage"));
        // the detail refreshes to the new step
        waitUntil("detail refreshed", () -> "已参与申请试用".equals(apply.getText().toString()));
    }

    /**
     * A share text that the link check marks wrong must block applying: pressing apply only
     * toasts, and the backend gets no trial for goods 105.
     */
    @Test
    public void applyRefusesAPasteOfAnotherGoods() {
        ApplyTrialActivity applyScreen = openApplyScreenWithPassword();
        // the share code of goods 102, not 105
        copy("【淘宝】￥Pz3kW8qLm2B￥ 复制这条信息");
        applyScreen.findViewById(R.id.btnAddUrl).performClick();
        TextView check = applyScreen.findViewById(R.id.check_url_result);
        waitUntil("link check", () -> check.getText().length() > 0);
        assertEquals("X链接错误", check.getText().toString());
        applyScreen.findViewById(R.id.btn_apply).performClick();
        assertEquals("请粘贴正确的商品链接", ShadowToast.getTextOfLatestToast());
        assertNull(trial(backend, 105));
    }

    /**
     * Pastes the right password TB105 and then, over a second later, a wrong share text, and
     * applies before the second check has answered. Applying must go by the newest paste, so it is
     * refused at once, and the check then reports the wrong link.
     */
    @Test
    public void applyWaitsForTheCheckOfTheNewestPaste() {
        ApplyTrialActivity applyScreen = openApplyScreenWithPassword();
        copy("TB105");
        applyScreen.findViewById(R.id.btnAddUrl).performClick();
        pass(1100);
        // another goods' share code, pasted over the right one: applying before its check answers
        copy("【淘宝】￥Pz3kW8qLm2B￥ 复制这条信息");
        applyScreen.findViewById(R.id.btnAddUrl).performClick();
        applyScreen.findViewById(R.id.btn_apply).performClick();
        assertEquals("请粘贴正确的商品链接", ShadowToast.getTextOfLatestToast());
        TextView check = applyScreen.findViewById(R.id.check_url_result);
        waitUntil("link check", () -> "X链接错误".equals(check.getText().toString()));
        assertNull(trial(backend, 105));
    }

    /** The apply screen of goods 105, whose link is checked against its password TB105. */
    private ApplyTrialActivity openApplyScreenWithPassword() {
        // Builds the goods by hand instead of loading the detail screen, so these tests start
        // right at the apply screen; the image URL is one the backend serves.
        GoodsDetailData goods = new GoodsDetailData();
        goods.GoodsID = 105;
        goods.Title = "护眼台灯";
        goods.ShopType = 2;
        goods.CommodityPassword = "TB105";
        goods.ImgUrls = new ArrayList<String>();
        goods.ImgUrls.add(backend.publicUrl("img/goods-105.png"));
        Bundle b = new Bundle();
        b.putSerializable(ApplyTrialActivity.PARAM_GOODS_DATA, goods);
        ApplyTrialActivity applyScreen = open(ApplyTrialActivity.class, b);
        return applyScreen;
    }

    /** The keyword search asks before it jumps to the shop's app, unless told not to ask again. */
    @Test
    public void keywordSearchCopiesTheKeywordAndJumpsToTheShopsApp() {
        // The first search opens the jump notice. Ticking check_hint and pressing btn_know closes
        // it and puts the keyword on the clipboard; with no shop app installed, a download hint is
        // toasted.
        GoodsDetailData goods = new GoodsDetailData();
        goods.GoodsID = 105;
        goods.Title = "护眼台灯";
        goods.ShopType = 2;
        goods.Keywords = new ArrayList<String>(java.util.Arrays.asList("护眼台灯 学生"));
        goods.ImgUrls = new ArrayList<String>(java.util.Arrays.asList(backend.publicUrl("img/goods-105.png")));
        Bundle b = new Bundle();
        b.putSerializable(ApplyTrialActivity.PARAM_GOODS_DATA, goods);
        ApplyTrialActivity applyScreen = open(ApplyTrialActivity.class, b);
        applyScreen.findViewById(R.id.btn_search).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(String.join("|", TrialTestSupport.texts(ask.getWindow().getDecorView())).contains("您即将跳转至淘宝"));
        ask.findViewById(R.id.check_hint).performClick();
        ask.findViewById(R.id.btn_know).performClick();
        assertFalse(ask.isShowing());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("护眼台灯 学生", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // no Taobao on this phone
        assertEquals("您还未安装手机淘宝，请下载安装！", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts first proves that the second search toasts again, and the latest
        // dialog staying the same shows that no new notice was opened.
        ShadowToast.reset();
        applyScreen.findViewById(R.id.btn_search).performClick();
        assertEquals(ask, ShadowDialog.getLatestDialog());
        assertEquals("您还未安装手机淘宝，请下载安装！", ShadowToast.getTextOfLatestToast());
    }

    /** A goods with a trial shows its step instead of the apply button; others may apply. */
    @Test
    public void applyButtonFollowsTheUsersStep() {
        // Two detail screens are open at the same time: goods 101, which has a trial, and goods
        // 104, which has none.
        GoodsDetailActivity won = open(GoodsDetailActivity.class, extras(GoodsDetailActivity.EXTRA_GOODS_ID, "101"));
        GoodsDetailActivity free = open(GoodsDetailActivity.class, extras(GoodsDetailActivity.EXTRA_GOODS_ID, "104"));
        waitUntil("details", () -> shows(won, "无线蓝牙耳机") && shows(free, "便携榨汁杯"));
        TextView wonButton = won.findViewById(R.id.btn_apply);
        assertEquals("已参与申请试用", wonButton.getText().toString());
        assertFalse(wonButton.isEnabled());
        assertEquals("申请试用", ((TextView) free.findViewById(R.id.btn_apply)).getText().toString());
    }


    /** The buttons shown on the trial card of a goods (by its title). */
    private static List<String> buttons(Activity activity, String title) {
        // Climbs from the title's view to the nearest ancestor holding btnPanel, taken as the
        // card, then lists the texts of btn_1 to btn_3 that are shown, in that order. isShown also
        // counts hidden parents, so a hidden panel gives an empty list.
        View card = findText(activity.getWindow().getDecorView(), title);
        while (card.findViewById(R.id.btnPanel) == null) {
            card = (View) card.getParent();
        }
        List<String> shown = new ArrayList<String>();
        for (int id : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_3}) {
            TextView b = card.findViewById(id);
            if (b.isShown()) {
                shown.add(b.getText().toString());
            }
        }
        return shown;
    }

    /**
     * Opens the home screen with no extras, switches to the trial tab and waits for orderTab,
     * whose presence marks the tab page as built.
     */
    private static HomeActivity trialTab() {
        HomeActivity home = open(HomeActivity.class, null);
        home.findViewById(R.id.trialtab).performClick();
        waitUntil("trial tab", () -> home.findViewById(R.id.orderTab) != null);
        return home;
    }

    /**
     * Checks each sub-tab against the trial at that step. The lucky tab shows a card waiting for
     * the draw with no buttons, the order tab the three order-step buttons, and the appraise tab
     * the two evaluation buttons, each list in panel order.
     */
    @Test
    public void trialTabShowsTheCardsOfEachStep() {
        HomeActivity home = trialTab();
        // 幸运: applied, waiting for the draw
        waitUntil("lucky page", () -> shows(home, "不锈钢保温杯 500ml"));
        assertTrue(screen(home), shows(home, "等待开奖"));
        assertEquals(new ArrayList<String>(), buttons(home, "不锈钢保温杯 500ml"));

        home.findViewById(R.id.orderTab).performClick();
        waitUntil("order page", () -> shows(home, "无线蓝牙耳机 降噪版"));
        assertEquals(java.util.Arrays.asList("放弃", "申诉", "填写订单号"), buttons(home, "无线蓝牙耳机 降噪版"));

        home.findViewById(R.id.appraiseTab).performClick();
        waitUntil("appraise page", () -> shows(home, "桌面收纳盒三件套"));
        assertEquals(java.util.Arrays.asList("评价报告须知", "提交评价报告"), buttons(home, "桌面收纳盒三件套"));
    }

    /**
     * Giving up from the order card, after confirming, resets goods 101's trial to Stage 0 and
     * toasts that the trial was given up.
     */
    @Test
    public void giveUpFromTheCard() {
        HomeActivity home = trialTab();
        home.findViewById(R.id.orderTab).performClick();
        waitUntil("order page", () -> findText(home.getWindow().getDecorView(), "放弃") != null);
        findText(home.getWindow().getDecorView(), "放弃").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        findText(confirm.getWindow().getDecorView(), "确认").performClick();
        waitUntil("give up", () -> Store.integer(trial(backend, 101), "Stage") == 0);
        waitUntil("toast", () -> "已放弃试用资格".equals(ShadowToast.getTextOfLatestToast()));
    }


    /**
     * From Stage 2, a typed order number with EXTRA_IS_EDIT false submits, opens the result page
     * and moves the trial to Stage 3, holding that number.
     */
    @Test
    public void orderNumberIsSubmitted() {
        OrderNumActivity screen = open(OrderNumActivity.class, extras(OrderNumActivity.EXTRA_GOODS_ID, 101,
                OrderNumActivity.EXTRA_TRIAL_ID, 1, OrderNumActivity.EXTRA_IS_EDIT, false));
        waitUntil("trial detail", () -> shows(screen, "无线蓝牙耳机"));
        ((EditText) screen.findViewById(R.id.input_order_num)).setText("202405061234");
        View submit = screen.findViewById(R.id.btn_submit);
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitUntil("submitted", screen::isFinishing);
        StyleDataActivity result = follow(screen, StyleDataActivity.class);
        waitUntil("result page", () -> shows(result, "订单号提交成功"));
        JsonObject trial = trial(backend, 101);
        assertEquals(3, Store.integer(trial, "Stage"));
        assertEquals("202405061234", Store.text(trial, "OrderNumber"));
    }

    /**
     * Neither an empty clipboard nor the five-digit 12345 counts as an order number: each paste
     * only toasts, submit stays disabled and the trial stays at Stage 2.
     */
    @Test
    public void emptyOrWrongOrderNumberIsRefused() {
        OrderNumActivity screen = open(OrderNumActivity.class, extras(OrderNumActivity.EXTRA_GOODS_ID, 101,
                OrderNumActivity.EXTRA_TRIAL_ID, 1));
        waitUntil("trial detail", () -> shows(screen, "无线蓝牙耳机"));
        copy("");
        screen.findViewById(R.id.btnAddOrderNum).performClick();
        assertEquals("请先复制订单号", ShadowToast.getTextOfLatestToast());
        copy("12345");
        screen.findViewById(R.id.btnAddOrderNum).performClick();
        assertEquals("请粘贴正确的订单号", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(2, Store.integer(trial(backend, 101), "Stage"));
    }


    /**
     * The first child of img_panel's first cell is the add-photo control that opens the picker.
     * Publishing text with two photos must leave the trial at Stage 5 with that text and a JSON
     * array of two URLs. Each URL sits under the backend's trial-oss/ prefix and names an object
     * the store really holds.
     */
    @Test
    public void evaluationWithTwoPhotosIsUploadedAndPublished() throws Exception {
        AppraiseActivity screen = open(AppraiseActivity.class, extras(AppraiseActivity.EXTRA_GOODS_ID, 103,
                AppraiseActivity.EXTRA_TRIAL_ID, 3, AppraiseActivity.EXTRA_SHOP_TYPE, 3));
        ((EditText) screen.findViewById(R.id.input_content)).setText("收纳盒很结实，桌面整洁多了");
        LinearLayout panel = screen.findViewById(R.id.img_panel);
        ((android.view.ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        pick(screen, pictures(2));
        View publish = screen.findViewById(R.id.right_view);
        assertTrue(publish.isEnabled());
        publish.performClick();
        waitUntil("published", screen::isFinishing);
        StyleDataActivity result = follow(screen, StyleDataActivity.class);
        waitUntil("result page", () -> shows(result, "评价报告发布成功"));

        JsonObject trial = trial(backend, 103);
        assertEquals(5, Store.integer(trial, "Stage"));
        assertEquals("收纳盒很结实，桌面整洁多了", Store.text(trial, "EvaluationContent"));
        List<String> urls = new ArrayList<String>();
        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(Store.text(trial, "EvaluationImg")).getAsJsonArray()) {
            urls.add(e.getAsString());
        }
        assertEquals(2, urls.size());
        String prefix = backend.publicUrl("trial-oss/");
        for (String url : urls) {
            assertTrue(url, url.startsWith(prefix));
            // The part after the prefix is the key looked up in the store.
            assertNotNull(url, backend.store().getObject(url.substring(prefix.length())));
        }
    }

    /**
     * Photos alone are not enough: without text the publish view stays disabled and the trial
     * stays at Stage 4.
     */
    @Test
    public void evaluationWithoutTextCannotBePublished() throws Exception {
        AppraiseActivity screen = open(AppraiseActivity.class, extras(AppraiseActivity.EXTRA_GOODS_ID, 103,
                AppraiseActivity.EXTRA_TRIAL_ID, 3, AppraiseActivity.EXTRA_SHOP_TYPE, 3));
        LinearLayout panel = screen.findViewById(R.id.img_panel);
        ((android.view.ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        pick(screen, pictures(1));
        assertFalse(screen.findViewById(R.id.right_view).isEnabled());
        assertEquals(4, Store.integer(trial(backend, 103), "Stage"));
    }

    /**
     * Writes the evaluation straight into the stored trial, relying on trial() returning the row
     * the backend serves. The report must then show the text, both pictures, and a time set 30
     * minutes back as "30分钟前".
     */
    @Test
    public void evaluationReportShowsTextAndPictures() {
        JsonObject trial = trial(backend, 103);
        trial.addProperty("Stage", 5);
        trial.addProperty("EvaluationContent", "做工不错");
        trial.addProperty("EvaluationImg", "[\"" + backend.publicUrl("img/a.png") + "\",\"" + backend.publicUrl("img/b.png") + "\"]");
        // EvaluationTime is a millisecond count held as a string: now minus 30 * 60000 ms.
        trial.addProperty("EvaluationTime", String.valueOf(System.currentTimeMillis() - 30 * 60000));
        AppraiseReportActivity report = open(AppraiseReportActivity.class, extras(AppraiseReportActivity.EXTRA_GOODS_ID, 103,
                AppraiseReportActivity.EXTRA_TRIAL_ID, 3));
        waitUntil("report", () -> shows(report, "做工不错"));
        assertEquals(2, images(report.findViewById(R.id.img_panel)));
        assertTrue(screen(report), shows(report, "30分钟前"));
    }

    /** The pictures shown under v (the grid pads its last row with invisible cells). */
    private static int images(View v) {
        // A view that is not VISIBLE cuts off its whole subtree, so the invisible padding cells
        // and anything in them count zero. Otherwise each ImageView counts one, and groups add up
        // their children.
        if (v.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int n = v instanceof android.widget.ImageView ? 1 : 0;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                n += images(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }


    /**
     * Opens an empty appeal list for goods 101 at the order-number process and adds an appeal with
     * text and one photo. On return the list must show it, with the user's nickname line and a
     * just-now time.
     */
    @Test
    public void appealWithAPhotoShowsInTheAppealList() throws Exception {
        AppealListActivity list = open(AppealListActivity.class, extras(AppealListActivity.EXTRA_GOODS_ID, 101,
                AppealListActivity.EXTRA_TRIAL_PROCESS_ID, GoodsType.PROCESS_ORDER_NUM));
        waitUntil("empty list", () -> shows(list, "暂无记录"));
        list.findViewById(R.id.right_view).performClick();
        AppealActivity appeal = follow(list, AppealActivity.class);
        ((EditText) appeal.findViewById(R.id.input_content)).setText("商家要求额外付款");
        LinearLayout panel = appeal.findViewById(R.id.img_panel);
        ((android.view.ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        pick(appeal, pictures(1));
        appeal.findViewById(R.id.btn_submit).performClick();
        waitUntil("appeal sent", appeal::isFinishing);
        waitUntil("appeal listed", () -> shows(list, "商家要求额外付款"));
        assertTrue(screen(list), shows(list, "试客：小试"));
        assertTrue(screen(list), shows(list, "时间：刚刚"));

        // The row is looked up by TrialID "1"; it must carry exactly one image URL.
        JsonObject row = backend.store().select("appeals", "TrialID", "1").get(0);
        assertEquals(1, row.getAsJsonArray("ImgUrl").size());
        // a purchase-step appeal uploads as type 4
        assertTrue(row.getAsJsonArray("ImgUrl").get(0).getAsString().contains("upload/4/"));
    }
}
