/*
 * Drives the start through Host with the same step strings that StartRunner takes, then checks the
 * visible texts, the activity stack and the stored preferences. Tests that cover a later part of
 * the start set preferences first, such as the agreed-consent flag or the last invitation time, so
 * that earlier screens do not get in the way.
 */
package com.lorvotor.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.home.SplashActivity;
import com.lorvotor.trial.login.NewLoginActivity;
import com.lorvotor.trial.redpackage.ShareInvitationActivity;
import com.lorvotor.trial.search.SearchInputActivity;
import com.solmevo.trial.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The start (consent, permissions, zone config, home with its five tabs). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /**
     * Its presence in host.texts() shows whether the consent dialog is up.
     */
    private static final String CONSENT_TITLE = "用户协议与隐私政策";
    /**
     * Written in step syntax, so host.find can take each one directly.
     */
    private static final String[] TABS = {"id/hometab", "id/newtab", "id/trialtab", "id/msgtab", "id/mytab"};

    @Test
    public void consentThenHomeWithFiveTabs_andTheNextStartSkipsTheDialog() {
        // 500 ms is short enough that the splash is still showing the consent dialog.
        host.launch(SplashActivity.class, 500);
        assertTrue(host.texts().contains(CONSENT_TITLE));

        // 3000 ms gives the splash time to finish and open home after the permission request.
        host.step("click:同意", 3000);

        // The permission request was granted and the start went on: home, with the invitation
        // shown over it on the first start.
        assertEquals(Arrays.asList(HomeActivity.class, ShareInvitationActivity.class), classes());
        host.step("click:id/skip", 500);
        assertTrue(host.top() instanceof HomeActivity);
        for (String tab : TABS) {
            assertNotNull(tab, host.find(tab));
        }
        assertTrue(PreferenceUtils.getBoolean("isAggreeProtocol"));

        // Back twice within two seconds leaves the app; the next start goes straight home.
        host.step("back", 300);
        host.step("back", 300);
        assertNull(host.top());

        // Launch plus settle gives the splash about 2800 ms to open home on its own.
        host.launch(SplashActivity.class, 300);
        assertFalse(host.texts().contains(CONSENT_TITLE));
        host.settle(2500);
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void decliningConsentClosesTheApp() {
        host.launch(SplashActivity.class, 500);
        host.step("click:暂不使用", 500);

        assertNull(host.top());
        assertFalse(PreferenceUtils.getBoolean("isAggreeProtocol"));
    }

    @Test
    public void refusedPermissions_showTheFailureDialog_andCancelClosesTheApp() {
        // With consent already stored, the splash goes straight to the permission request, which
        // the host then refuses.
        PreferenceUtils.putBoolean("isAggreeProtocol", true);
        host.grantPermissions = false;
        host.launch(SplashActivity.class, 1000);

        assertTrue(host.texts().contains("权限申请失败"));
        host.step("click:取消", 500);
        assertNull(host.top());
    }

    @Test
    public void shortClipboardTextOffersASearch_aLinkDoesNot() {
        PreferenceUtils.putBoolean("isAggreeProtocol", true);
        // Stamping the invitation time as now lets the start end on home with only the clipboard
        // dialog. The test expects no invitation screen.
        PreferenceUtils.putLong("last_show_share_invitation", System.currentTimeMillis());
        ClipboardManager clipboard = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "蓝牙耳机"));
        host.launch(SplashActivity.class, 2500);

        assertTrue(host.texts().contains("检测到剪贴板内容，是否进行搜索？"));
        host.step("click:搜索", 500);
        assertTrue(host.top() instanceof SearchInputActivity);
        assertEquals("蓝牙耳机", host.top().getIntent().getStringExtra("keyword"));
        // Accepting the search empties the clipboard, so the same text is not offered on the next
        // start.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // One back closes the search screen, and the next two, inside the two-second window, leave
        // home.
        host.step("back", 300);
        host.step("back", 300);
        host.step("back", 300);
        assertNull(host.top());
        // A link gets no offer, and the start ends plainly on home.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "https://item.jd.com/1.html"));
        host.launch(SplashActivity.class, 2500);
        assertTrue(host.top() instanceof HomeActivity);
        assertFalse(host.texts().contains("检测到剪贴板内容，是否进行搜索？"));
    }

    @Test
    public void tabsSwitch_andTheTrialAndMessageTabsAskForLoginFirst() {
        PreferenceUtils.putBoolean("isAggreeProtocol", true);
        host.launch(SplashActivity.class, 2500);
        // Closes the invitation, which opens because no earlier invitation time is stored.
        host.step("click:id/skip", 300);
        HomeActivity home = (HomeActivity) host.top();

        host.step("click:id/newtab", 300);
        assertEquals(HomeActivity.TAB_NEW, home.currentTab);
        host.step("click:id/mytab", 300);
        assertEquals(HomeActivity.TAB_MY, home.currentTab);

        // With no login, these tabs open the login screen instead, and currentTab keeps its
        // earlier value.
        host.step("click:id/trialtab", 300);
        assertTrue(host.top() instanceof NewLoginActivity);
        assertEquals(HomeActivity.TAB_MY, home.currentTab);
        // Returns from the login screen to home before trying the message tab.
        host.step("back", 300);
        host.step("click:id/msgtab", 300);
        assertTrue(host.top() instanceof NewLoginActivity);
        assertEquals(HomeActivity.TAB_MY, home.currentTab);
    }

    /**
     * Lists the classes of host.activities in the order it returns them, so the stack can be
     * compared with a list, such as home followed by the invitation.
     */
    private java.util.List<Class<?>> classes() {
        java.util.List<Class<?>> list = new java.util.ArrayList<Class<?>>();
        for (android.app.Activity a : host.activities()) {
            list.add(a.getClass());
        }
        return list;
    }
}
