/*
 * Drives the promotion report and the promotion centre from the account tab against a local
 * backend whose store the tests change before opening a screen. setUp logs in user 10001. Each
 * test then adds fields or rows to the store, opens a panel through openFromAccountTab, and reads
 * screen texts and list rows, or checks toasts, the clipboard and the store after clicking. The
 * list reads scroll to the last row first, so that the disciple rows below the figures are laid
 * out before their texts are read.
 */
package com.lorvotor.trial.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvotor.backend.Store;
import com.lorvotor.trial.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The promotion report and the promotion centre against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionFlowTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // The seed's user 10001 (role 0) has one disciple, 10002.
        host.logIn("13800000001", "123456");
    }

    /** From the start, the account tab's panel. */
    private void openFromAccountTab(String panel) {
        // Starts the app and opens the account tab before clicking the panel. The fixed settles
        // give each screen time to load from the backend.
        host.startApp();
        host.click("id/mytab");
        host.settle(800);
        host.click(panel);
        host.settle(1500);
    }

    @Test
    public void theReportShowsTheUsersFiguresAndDisciples() {
        // Store changes have to come before the screen opens, because the screen reads these
        // figures when it loads.
        backend.store().user("10001").addProperty("PromotionIncome", "12.30");
        backend.store().user("10001").addProperty("PromotionWithoutSettlement", "4.20");
        backend.store().user("10002").addProperty("PromotionWithoutSettlement", "1.50");
        openFromAccountTab("id/promotion_report_panel");
        assertTrue(host.top() instanceof PromotionIncomeActivity);

        List<String> texts = host.texts();
        // Money figures are shown with a ¥ prefix and two decimals, and the disciple count is
        // shown as a number followed by 人.
        assertTrue(texts.toString(), texts.contains("¥12.30"));
        assertTrue(texts.contains("¥4.20"));
        assertTrue(texts.contains("1人"));

        // The disciples list, below the figures.
        android.widget.ListView list = (android.widget.ListView) host.find("id/listView");
        // Moves the list to its last row so the disciple rows exist before host.texts is read.
        list.setSelection(list.getCount() - 1);
        host.settle(300);
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains("13800000002"));
        assertTrue(texts.contains("1.50元"));
    }

    @Test
    public void theDisciplesAreOrderedByTimeOrIncomeEitherWay() {
        // Adds 10003 as a second disciple of 10001 through master code TR10001, with income 30.00
        // against the 50.00 of 10002. Because 10003 was added later, time order and income order
        // differ.
        com.google.gson.JsonObject third = new com.google.gson.JsonObject();
        third.addProperty("UID", "10003");
        third.addProperty("UserName", "13800000003");
        third.addProperty("InvitationCode", "TR10003");
        third.addProperty("masterInvitCode", "TR10001");
        third.addProperty("PromotionIncome", "30.00");
        backend.store().table("users").add(third);
        backend.store().user("10002").addProperty("PromotionIncome", "50.00");
        openFromAccountTab("id/promotion_report_panel");

        // newest first, then by income, highest first, then lowest first
        assertEquals("[13800000003, 13800000002]", disciplesShown().toString());
        assertTrue(host.texts().contains("2024-04-20 16:05")); // when 13800000002 joined
        // Each click switches the order. The first click sorts by income from highest to lowest
        // (50.00 before 30.00), and the second sorts from lowest to highest (30.00 before 50.00),
        // which here matches the time order again.
        host.click("id/incomeTypePanel");
        host.settle(1000);
        assertEquals("[13800000002, 13800000003]", disciplesShown().toString());
        host.click("id/incomeTypePanel");
        host.settle(1000);
        assertEquals("[13800000003, 13800000002]", disciplesShown().toString());
    }

    private List<String> disciplesShown() {
        android.widget.ListView list = (android.widget.ListView) host.find("id/listView");
        list.setSelection(list.getCount() - 1);
        host.settle(300);
        List<String> names = new java.util.ArrayList<String>();
        for (String text : host.texts()) {
            // The pattern matches only the two disciples' numbers and excludes 10001's own number,
            // which ends in 1.
            if (text.matches("1380000000[23]")) {
                names.add(text);
            }
        }
        return names;
    }

    @Test
    public void aPromoterIsPromotedOnce() {
        openFromAccountTab("id/item_promotion_panel");
        assertTrue(host.top() instanceof PromotionAlliesActivity);
        // the service's WeChat id is copied, then WeChat would open (not installed here)
        host.click("id/copy_weixin");
        assertEquals("trial_service", com.solmevo.trial.util.ClipboardUtil.getClipboardText());
        assertEquals("您还未安装微信，请下载安装！", ShadowToast.getTextOfLatestToast());

        // Promotion sets user 10001's PromotionRole from 0 to 1 in the store, and the toast
        // reports success.
        host.click("id/btnPromotion");
        host.settle(1000);
        assertEquals("晋升成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.integer(backend.store().user("10001"), "PromotionRole"));

        // Promoted: the centre shows the member's page without the promotion panel.
        host.launch(PromotionAlliesActivity.class, 1000);
        assertTrue(host.texts().contains("会员中心"));
        assertEquals(null, host.find("id/btnPromotion"));
    }
}
