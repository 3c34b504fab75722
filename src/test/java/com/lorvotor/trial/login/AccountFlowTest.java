/*
 * Walks account features through the app's screens using the shared host: clicking views by id or
 * by text, typing into fields and reading toasts. The backend store supplies SMS codes and shows
 * what was saved. The steps in each test run strictly in order, because each one starts from the
 * screen the previous step left on top. Codes are requested through requestCodeThroughCaptcha and
 * then read back from the store for the same phone. The last two tests call LoginTask,
 * SessionManager and LoginGuard directly to check the session rules and the guard's callbacks.
 */
package com.lorvotor.trial.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorvotor.backend.Store;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.account.AccountInfoActivity;
import com.lorvotor.trial.account.AccountInfoEditActivity;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login2.LoginGuard;
import com.lorvotor.trial.login2.LoginInfoUtil;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Login, register, logout, the account centre and the profile against the backend
 * stand-in, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest extends AppTest {

    /** The seed's user 10001: balance 23.50, one trial with an order placed (39.90), one disciple. */
    private static final String SEED_PHONE = "13800000001";

    @Test
    public void registerLogOutAndLogInAgainFromTheStart() {
        // A number that is not in the seed data, so registering creates a new user.
        String phone = "13900000011";
        host.startApp();
        host.click("id/mytab");
        host.settle(500);
        // The test starts logged out, so the account tab shows the not-logged-in label.
        assertTrue(host.texts().contains("未登录"));

        host.click("id/head_view");
        host.settle(300);
        assertTrue(host.top() instanceof NewLoginActivity);
        host.click("手机号登录");
        host.settle(300);
        host.click("注册新账号");
        host.settle(300);
        assertTrue(host.top() instanceof RegisterActivity);

        host.type("id/input_phone", phone);
        host.requestCodeThroughCaptcha();
        host.type("id/input_password", "pass1234");
        // The code is read from the store only after it was requested for this same phone.
        host.type("id/input_code", backend.store().smsCode(phone));
        host.click("id/btn_next");
        host.settle(1000);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(SessionManager.isLoggedIn());
        // back on home, the new user is offered the red packet for an invitation code
        assertTrue(host.top() instanceof com.lorvotor.trial.redpackage.RedPackageActivity);
        host.click("跳过");
        host.settle(300);
        assertTrue(host.top() instanceof HomeActivity);
        // The store now holds a user under the new phone.
        assertNotNull(backend.store().userByLogin(phone));

        host.click("id/right_view");
        host.settle(300);
        host.click("退出登录");
        host.settle(300);
        host.click("确认");
        host.settle(1000);
        // Logging out clears the session and leaves HomeActivity on top.
        assertFalse(SessionManager.isLoggedIn());
        assertTrue(host.top() instanceof HomeActivity);

        host.click("id/head_view");
        host.settle(300);
        host.click("手机号登录");
        host.settle(300);
        host.type("id/input_phone", phone);
        host.type("id/input_password", "pass1234");
        host.click("id/btn_login");
        host.settle(1000);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(SessionManager.isLoggedIn());
        assertTrue(host.top() instanceof HomeActivity);
        // After logging in again, the home screen shows the phone of the registered user.
        assertTrue(host.texts().contains(phone));
    }

    @Test
    public void accountCentreShowsTheUsersFigures() throws Exception {
        host.logIn(SEED_PHONE, "123456");
        host.startApp();
        host.click("id/mytab");
        host.settle(800);

        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(SEED_PHONE));
        assertTrue(texts.contains("邀请码：TR10001"));
        assertTrue(texts.contains("23.50元"));
        assertTrue(texts.contains("39.90元"));
        assertTrue(texts.contains("1人"));
    }

    @Test
    public void editTheProfileAndHandInTheTaobaoAccount() throws Exception {
        host.logIn(SEED_PHONE, "123456");
        // Set before the profile screen is launched, so the screen loads this value.
        backend.store().user("10001").addProperty("USex", 0);
        host.launch(AccountInfoActivity.class, 800);

        host.click("id/accountInfoEdit");
        host.settle(300);
        assertTrue(host.top() instanceof AccountInfoEditActivity);
        host.type("id/wxNum", "wx_tester");
        host.type("id/qqNum", "12345678");
        host.click("男");
        host.click("保存");
        host.settle(1000);

        assertTrue(host.top() instanceof AccountInfoActivity);
        assertTrue(host.texts().contains("wx_tester"));
        assertTrue(host.texts().contains("12345678"));
        // The store confirms that the edit reached the backend and was not only shown on screen.
        assertEquals("wx_tester", Store.text(backend.store().user("10001"), "WeiXin"));

        // The Taobao account, handed in for review.
        host.click("id/taobaoBarEdit");
        host.settle(300);
        host.type("id/numEdit", "tb_buyer");
        host.type("id/orderEdit", "20240501123");
        host.click("提交绑定");
        host.settle(1000);
        assertTrue(host.top() instanceof AccountInfoActivity);
        // After submitting, the profile shows the account name with its under-review label.
        assertTrue(host.texts().contains("审核中"));
        assertTrue(host.texts().contains("tb_buyer"));
    }

    @Test
    public void changeTheBoundPhoneAfterVerifyingTheOldOne() throws Exception {
        String newPhone = "13900000022";
        host.logIn(SEED_PHONE, "123456");
        host.launch(AccountInfoActivity.class, 800);

        host.click("id/ll_change_bind_phone");
        host.settle(300);
        assertTrue(host.top() instanceof MakeSureOriPhoneActivity);
        host.requestCodeThroughCaptcha();
        // The code goes to the old phone first, and the bind screen opens only after that code is
        // accepted.
        host.type("id/input_code", backend.store().smsCode(SEED_PHONE));
        host.click("下一步");
        host.settle(800);

        assertTrue(host.top() instanceof BindPhoneNumActivity);
        host.type("id/input_phone", newPhone);
        host.requestCodeThroughCaptcha();
        host.type("id/input_code", backend.store().smsCode(newPhone));
        host.click("绑定");
        host.settle(1000);

        // The store's MobilePhone field now holds the new number.
        assertEquals(newPhone, Store.text(backend.store().user("10001"), "MobilePhone"));
        assertTrue(host.top() instanceof AccountInfoActivity);
        assertTrue(host.texts().contains(newPhone));
    }

    @Test
    public void wrongPasswordWrongCodeAndEmptyPhoneGetTheirOwnMessages() {
        host.launch(LoginActivity.class, 300);
        host.type("id/input_password", "123456");
        // With only a password typed, the login button stays disabled.
        assertFalse(host.find("id/btn_login").isEnabled());
        host.type("id/input_phone", SEED_PHONE);
        host.type("id/input_password", "654321");
        host.click("id/btn_login");
        host.settle(800);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isLoggedIn());

        host.click("注册新账号");
        host.settle(300);
        assertTrue(host.top() instanceof RegisterActivity);
        // The code button is disabled while the phone field is empty.
        assertFalse(host.find("id/btn_code").isEnabled());
        String phone = "13900000033";
        host.type("id/input_phone", phone);
        host.requestCodeThroughCaptcha();
        // Builds a code that is sure to differ: the real code plus one, kept to four digits. For
        // example 0420 becomes 0421, and 9999 becomes 10000 % 10000, printed as 0000.
        String wrong = String.format("%04d", (Integer.parseInt(backend.store().smsCode(phone)) + 1) % 10000);
        host.type("id/input_password", "pass1234");
        host.type("id/input_code", wrong);
        host.click("id/btn_next");
        host.settle(800);
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isLoggedIn());
        assertTrue(host.top() instanceof RegisterActivity);
    }

    @Test
    public void loginResultRulesAndTheSavedSession() throws Exception {
        // NewStatus 0: the description is shown, nobody is logged in.
        assertEquals(LoginResult.RESULT_MESSAGE, host.logIn(SEED_PHONE, "wrong1").getCode());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isLoggedIn());

        // NewStatus 1, Status 1: logged in, saved, and restored from the database.
        assertEquals(LoginResult.RESULT_SUCCESS, host.logIn(SEED_PHONE, "123456").getCode());
        String token = SessionManager.getToken();
        UserSession saved = LoginInfoUtil.loadLoginInfo(host.app());
        assertEquals("10001", saved.getUserId());
        assertTrue(saved.isStatus());
        // Storing a null session must not log the user out. The saved record keeps the same token
        // and a non-empty session id.
        SessionManager.storeSession(null, null);
        assertTrue(SessionManager.isLoggedIn());
        assertEquals(token, SessionManager.getToken());
        assertFalse(SessionManager.getSessionId().isEmpty());

        // The silent start login (stored session, token, no password) is accepted.
        assertEquals(LoginResult.RESULT_SUCCESS, LoginTask.login(host.app(), false, false, null).getCode());
        assertTrue(SessionManager.isLoggedIn());

        // Logout: NewStatus 1 with Status 0 succeeds and leaves the app logged out, also after a restore.
        assertEquals(LoginResult.RESULT_SUCCESS, LoginTask.login(host.app(), false, true, null).getCode());
        assertFalse(SessionManager.isLoggedIn());
        // A later restore must not bring back the session that was logged out.
        SessionManager.storeSession(null, null);
        assertFalse(SessionManager.isLoggedIn());

        // No answer at all: an error, not a message.
        backend.stop();
        assertEquals(LoginResult.RESULT_ERROR, host.logIn(SEED_PHONE, "123456").getCode());
    }

    @Test
    public void loginGuardResumesTheActionAfterLoginOrCancelsItOnClose() {
        // Records the callbacks in order, so each phase can check the exact sequence.
        final List<String> calls = new ArrayList<String>();
        LoginGuard.LoginListener listener = new LoginGuard.LoginListener() {
            @Override
            public void onLoggedIn() {
                calls.add("loggedIn");
            }

            @Override
            public void onLoginCancelled() {
                calls.add("cancelled");
            }
        };
        Activity settings = host.launch(SettingActivity.class, 300);

        // The guard opens the login screen and does not call back yet.
        LoginGuard.getInstance().requireLogin(settings, listener);
        host.settle(300);
        assertTrue(host.top() instanceof NewLoginActivity);
        assertTrue(calls.isEmpty());
        // Backing out of the login screen must give exactly one cancelled callback.
        host.back();
        host.settle(500);
        assertEquals("[cancelled]", calls.toString());

        // Cleared so that the second phase sees only its own callbacks.
        calls.clear();
        LoginGuard.getInstance().requireLogin(settings, listener);
        host.settle(300);
        host.click("手机号登录");
        host.settle(300);
        // Moving on to phone login opens another screen, but it must not count as a cancel.
        assertTrue(calls.isEmpty());
        host.type("id/input_phone", SEED_PHONE);
        host.type("id/input_password", "123456");
        host.click("id/btn_login");
        host.settle(1000);
        // A successful login resumes the guarded action with exactly one loggedIn callback.
        assertEquals("[loggedIn]", calls.toString());
    }
}
