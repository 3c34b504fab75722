package com.lorvotor.trial.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Store;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.home.SplashActivity;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.solmevo.trial.util.CaptchaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Withdrawing cash (J38) against the backend stand-in, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CashFlowTest {

    /** The seed's user 10001: balance 23.50, no Alipay account; the zone's minimum is 10 元, fee 1% (min 1). */
    private static final String SEED_PHONE = "13800000001";

    private Backend backend;
    private Host host;
    private PrintStream out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        out = System.out;
        System.setOut(new PrintStream(new Tee(out, log), true, "UTF-8"));
        backend = Backend.startLocal();
        host = new Host();
        SessionManager.storeSession(null, null);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.setOut(out);
    }

    @Test
    public void addAnAlipayAccountAndWithdraw() {
        logIn(SEED_PHONE, "123456");
        startApp();
        host.click("id/mytab");
        host.settle(800);
        host.click("id/cash_panel");
        host.settle(500);
        assertTrue(host.top() instanceof TakeCashShowActivity);
        host.click("id/item_cash_panel");
        host.settle(500);
        assertTrue(host.top() instanceof TakeCashAccountAddActivity);

        requestCodeThroughCaptcha();
        host.type("id/input_account", "tester@example.com");
        host.type("id/input_name", "张三");
        host.type("id/input_code", smsCode(SEED_PHONE));
        host.click("id/btn_submit");
        host.settle(1200);
        assertEquals("tester@example.com", Store.text(backend.store().user("10001"), "AlipayAccount"));
        assertTrue(host.top() instanceof TakeCashActivity);
        assertEquals("tester@example.com", SessionManager.getAlipayAccount());

        // Over the balance, under the minimum: refused with the app's own messages.
        host.type("id/input_money", "30");
        host.click("id/btn_submit");
        host.settle(1100);
        assertEquals("请输入正确的可提现金额！", ShadowToast.getTextOfLatestToast());
        // The fee: 1% of the amount, at least 1 and at most 25.
        host.type("id/input_money", "3000");
        assertEquals("25.0", ((android.widget.TextView) host.find("id/fee")).getText().toString());
        host.type("id/input_money", "5");
        assertEquals("1.0", ((android.widget.TextView) host.find("id/fee")).getText().toString());
        host.click("id/btn_submit");
        host.settle(1100);
        assertEquals("最低提现金额10元", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof TakeCashActivity);

        host.type("id/input_money", "20");
        assertEquals("1.0", ((android.widget.TextView) host.find("id/fee")).getText().toString());
        host.click("id/btn_submit");
        host.settle(1200);
        assertTrue(host.top() instanceof TakeCashResultActivity);
        assertTrue(host.texts().toString(), host.texts().contains("19.00"));
        assertEquals("3.50", Store.text(backend.store().user("10001"), "Balance"));
    }

    // ------ helpers ------ //

    private void startApp() {
        host.launch(SplashActivity.class, 1500);
        host.click("同意");
        host.settle(2500);
        if (host.find("以后再说") != null) {
            host.click("以后再说");
            host.settle(300);
        }
    }

    private void logIn(String phone, String password) {
        UserSession session = new UserSession();
        session.setUserId(phone);
        session.setRemark(password);
        session.setLoginType(4);
        LoginTask.login(host.app(), false, false, session);
    }

    private void requestCodeThroughCaptcha() {
        host.click("id/btn_code");
        host.settle(200);
        if (host.find("id/input") != null) {
            host.type("id/input", CaptchaManager.getInstance().getCode());
            host.click("确认");
        }
        host.settle(500);
    }

    private String smsCode(String phone) {
        String text;
        try {
            text = log.toString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(text);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        assertNotNull("no SMS code sent to " + phone, code);
        return code;
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
