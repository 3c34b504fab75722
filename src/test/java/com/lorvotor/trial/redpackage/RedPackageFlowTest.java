/*
 * Drives the invitation-code red packet and the share invitation through the app's screens,
 * starting from the splash screen. One test binds a code and then checks both the screens and the
 * backend store, including that a second bind is refused. The other shows that the share
 * invitation is throttled by a last-shown time kept in preferences, which the test moves back to
 * make the invitation due again.
 */
package com.lorvotor.trial.redpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvotor.backend.Store;
import com.lorvotor.trial.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding an invitation code against the backend stand-in, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPackageFlowTest extends AppTest {

    /** The seed's user 10001: balance 23.50, no master's code; the zone's bonus for binding is 1 元. */
    private static final String SEED_PHONE = "13800000001";

    @Test
    public void anInvitationCodeBindsOnceAndOpensTheRedPackage() {
        host.logIn(SEED_PHONE, "123456");
        host.launch(com.lorvotor.trial.home.SplashActivity.class, 1500);
        // Accepts the splash prompt and dismisses the next one, which brings the flow to home.
        host.click("同意");
        host.settle(2500);
        host.click("以后再说");
        host.settle(300);
        // Home's second resume offers the red packet to a user with no master's code.
        assertTrue(host.top() instanceof RedPackageActivity);
        host.click("id/skip");
        host.settle(300);
        host.click("id/mytab");
        host.settle(800);

        host.click("id/item_invitation_code_panel");
        host.settle(300);
        assertTrue(host.top() instanceof RedPackageActivity);
        // TR10002 is user 10002's code. Binding it stores the code as 10001's masterInvitCode and
        // credits the 1.00 bonus, taking the balance from 23.50 to 24.50.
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
        // No login here: the share invitation appears straight after the splash.
        host.launch(com.lorvotor.trial.home.SplashActivity.class, 1500);
        host.click("同意");
        host.settle(2500);
        assertTrue(host.top() instanceof ShareInvitationActivity);
        assertTrue(host.texts().toString(), host.texts().contains("¥2"));
        host.click("id/skip");
        host.settle(300);

        // Called right after the first showing, it leaves home on top because the interval has not
        // yet passed.
        RedPackageLauncher.showShareInvitation(host.top());
        host.settle(300);
        assertTrue(host.top() instanceof com.lorvotor.trial.home.HomeActivity);
        // Moves the last-shown time back by 11 × 24 × 3600 × 1000 = 950,400,000 ms. That is more
        // than ten days, so the next call opens the invitation again.
        com.solmevo.trial.util.PreferenceUtils.putLong("last_show_share_invitation",
                System.currentTimeMillis() - 11 * 24 * 3600 * 1000L);
        RedPackageLauncher.showShareInvitation(host.top());
        host.settle(300);
        assertTrue(host.top() instanceof ShareInvitationActivity);
    }
}
