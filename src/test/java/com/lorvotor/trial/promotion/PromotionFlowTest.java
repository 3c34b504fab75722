package com.lorvotor.trial.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Store;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The promotion report (J39) and the promotion centre (J40) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionFlowTest {

    private Backend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        backend = Backend.startLocal();
        host = new Host();
        SessionManager.storeSession(null, null);
        // The seed's user 10001 (role 0) has one disciple, 10002.
        UserSession session = new UserSession();
        session.setUserId("13800000001");
        session.setRemark("123456");
        session.setLoginType(4);
        LoginTask.login(host.app(), false, false, session);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theReportShowsTheUsersFiguresAndDisciples() {
        backend.store().user("10001").addProperty("PromotionIncome", "12.30");
        backend.store().user("10001").addProperty("PromotionWithoutSettlement", "4.20");
        backend.store().user("10002").addProperty("PromotionWithoutSettlement", "1.50");
        host.launch(PromotionIncomeActivity.class, 1500);

        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("¥12.30"));
        assertTrue(texts.contains("¥4.20"));
        assertTrue(texts.contains("1人"));

        // The disciples list, below the figures.
        android.widget.ListView list = (android.widget.ListView) host.find("id/listView");
        list.setSelection(list.getCount() - 1);
        host.settle(300);
        texts = host.texts();
        assertTrue(texts.toString(), texts.contains("13800000002"));
        assertTrue(texts.contains("1.50元"));
    }

    @Test
    public void aPromoterIsPromotedOnce() {
        host.launch(PromotionAlliesActivity.class, 1000);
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
