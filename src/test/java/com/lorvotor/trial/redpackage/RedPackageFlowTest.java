package com.lorvotor.trial.redpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Store;
import com.lorvotor.trial.Host;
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
 * Binding an invitation code (J41) against the backend stand-in, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPackageFlowTest {

    /** The seed's user 10001: balance 23.50, no master's code; the zone's bonus for binding is 1 元. */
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
    public void anInvitationCodeBindsOnceAndOpensTheRedPackage() {
        logIn(SEED_PHONE, "123456");
        host.launch(RedPackageActivity.class, 300);

        host.type("id/input", "TR10002");
        host.click("id/btnOpen");
        host.settle(1000);
        assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof RedPackageOpenedActivity);
        assertTrue(host.texts().toString(), host.texts().contains("¥1.00"));
        assertEquals("TR10002", Store.text(backend.store().user("10001"), "masterInvitCode"));
        assertEquals("24.50", Store.text(backend.store().user("10001"), "Balance"));

        // A second bind is refused with the server's message.
        host.launch(RedPackageActivity.class, 300);
        host.type("id/input", "TR10002");
        host.click("id/btnOpen");
        host.settle(1000);
        assertEquals("您已绑定过邀请码", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof RedPackageActivity);
    }

    @Test
    public void theShareInvitationShowsTheAwardAtMostEveryTenDays() {
        host.launch(com.lorvotor.trial.home.SplashActivity.class, 1500);
        host.click("同意");
        host.settle(2500);
        assertTrue(host.top() instanceof ShareInvitationActivity);
        assertTrue(host.texts().toString(), host.texts().contains("¥2"));
        host.click("id/skip");
        host.settle(300);

        RedPackageLauncher.showShareInvitation(host.top());
        host.settle(300);
        assertTrue(host.top() instanceof com.lorvotor.trial.home.HomeActivity);
        com.solmevo.trial.util.PreferenceUtils.putLong("last_show_share_invitation",
                System.currentTimeMillis() - 11 * 24 * 3600 * 1000L);
        RedPackageLauncher.showShareInvitation(host.top());
        host.settle(300);
        assertTrue(host.top() instanceof ShareInvitationActivity);
    }

    // ------ helpers ------ //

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
