/*
 * Checks the push setup done at the app's start. A message tapped through the push agent's click
 * handler must open ShowInfoBrowserActivity with the message's uact value as its visit URL. A
 * token kept in the push preferences must travel with a login and be stored against that user on
 * the backend.
 */
package com.lorvotor.trial.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvotor.backend.Store;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.webview.ShowInfoBrowserActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Push is set up at the app's start; a tapped push message opens its page through
 * PushDispatchActivity; the push token goes with the login.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    @Test
    public void aTappedMessageOpensItsPage() {
        // The app's start (ApplicationInit -> UmengInitializer) has set up push and its click handler.
        UMessage message = new UMessage();
        message.extra = new HashMap<String, String>();
        // uact carries the page that tapping the message should open.
        message.extra.put("uact", "https://aa.shop.example/help/qa.html");
        // What the push service does when the user taps the message.
        PushAgent.getInstance(host.app()).getNotificationClickHandler().openActivity(host.app(), message);
        host.settle(1000);

        // The page receives uact under code_visit_url, and with a single activity left nothing
        // from the dispatch step stays on the stack.
        assertTrue(host.top() instanceof ShowInfoBrowserActivity);
        assertEquals("https://aa.shop.example/help/qa.html", host.top().getIntent().getStringExtra("code_visit_url"));
        assertEquals(1, host.activities().size());
    }

    @Test
    public void theTokenOfTheRegistrationIsSentWithTheLogin() {
        // The short settle lets the registration started at app start finish before the token is
        // read.
        host.settle(100);
        // The stand-in push service refuses the registration: no token.
        assertEquals("", PushHelper.getPushBindInfo());

        // A token kept from an earlier registration goes to the server as ump= with the login.
        host.app().getSharedPreferences("PUSH_BIND_INFO", Context.MODE_PRIVATE).edit()
                .putString("PUSH_BIND_INFO_KEY", "device-token-1").commit();
        // A session with user id, remark and login type 0, and login must succeed before the
        // backend record is read.
        UserSession session = new UserSession();
        session.setUserId("13800000001");
        session.setRemark("123456");
        session.setLoginType(0);
        assertEquals(LoginResult.RESULT_SUCCESS, LoginTask.login(host.app(), false, false, session).getCode());
        // The backend must now hold the kept token in the user's PushToken field.
        assertEquals("device-token-1", Store.text(backend.store().userByLogin("13800000001"), "PushToken"));
    }
}
