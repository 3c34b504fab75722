/*
 * Drives a seeded user through the withdrawal screens end to end, checking each step both on
 * screen and in the backend's store. The account tab opens the cash overview, and its empty
 * account row leads to the add-account form. A successful submit there writes the account to the
 * store and moves on to the withdrawal form. That form is then tried in order: a refused amount,
 * the fee preview at both of its clamps, an amount under the minimum, and finally a payout that
 * reaches the result screen and lowers the stored balance.
 */
package com.lorvotor.trial.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvotor.backend.Store;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.login2.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Withdrawing cash against the backend stand-in, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CashFlowTest extends AppTest {

    /** The seed's user 10001: balance 23.50, no Alipay account; the zone's minimum is 10 元, fee 1% (min 1). */
    private static final String SEED_PHONE = "13800000001";

    @Test
    public void addAnAlipayAccountAndWithdraw() {
        host.logIn(SEED_PHONE, "123456");
        host.startApp();
        host.click("id/mytab");
        host.settle(800);
        host.click("id/cash_panel");
        host.settle(500);
        assertTrue(host.top() instanceof TakeCashShowActivity);
        host.click("id/item_cash_panel");
        host.settle(500);
        assertTrue(host.top() instanceof TakeCashAccountAddActivity);

        // The SMS code is read back from the backend's store only after the captcha step has asked
        // for one, so the form submits the same code the server expects.
        host.requestCodeThroughCaptcha();
        host.type("id/input_account", "tester@example.com");
        host.type("id/input_name", "张三");
        host.type("id/input_code", backend.store().smsCode(SEED_PHONE));
        host.click("id/btn_submit");
        host.settle(1200);
        // The account is checked on both sides: the user's row in the store holds it, and
        // SessionManager holds it locally for the withdrawal form.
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
        // 3000 x 1% = 30, which is clamped down to the cap of 25; then 5 x 1% = 0.05, which is
        // raised to the floor of 1.
        assertEquals("25.0", ((android.widget.TextView) host.find("id/fee")).getText().toString());
        host.type("id/input_money", "5");
        assertEquals("1.0", ((android.widget.TextView) host.find("id/fee")).getText().toString());
        host.click("id/btn_submit");
        host.settle(1100);
        // An amount of 5 passes the balance check against 23.50 but fails the minimum of 10, so
        // the form stays open.
        assertEquals("最低提现金额10元", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof TakeCashActivity);

        host.type("id/input_money", "20");
        assertEquals("1.0", ((android.widget.TextView) host.find("id/fee")).getText().toString());
        host.click("id/btn_submit");
        host.settle(1200);
        assertTrue(host.top() instanceof TakeCashResultActivity);
        // 20 x 1% = 0.20 rises to the 1 floor, so 19.00 is paid out, and 23.50 - 20 leaves 3.50 in
        // the store.
        assertTrue(host.texts().toString(), host.texts().contains("19.00"));
        assertEquals("3.50", Store.text(backend.store().user("10001"), "Balance"));
    }
}
