/*
 * Checks the app's xaction: link scheme from end to end. NdAction.Entity.parse turns a link string
 * into an action name and named parameters. A browser screen's WebViewClient claims links and
 * sends each action to its handler, while AppUtils.openUrl and NdActionRunner run links outside a
 * page. The tests share the AppTest host, which drives the activity stack and uses settle to let
 * posted work run. The helpers assertOpens, go and back each fire a link or close a screen, wait a
 * fixed time and then check the top activity, so each step relies on the one before it having
 * returned to a known screen.
 */
package com.lorvotor.trial.ndaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.Goods.AppealListActivity;
import com.lorvotor.trial.Goods.GoodsDetailActivity;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;
import com.lorvotor.trial.coupous.CoupousDetailActivity;
import com.lorvotor.trial.coupous.CoupousOrderActivity;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.login.NewLoginActivity;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.search.SearchInputActivity;
import com.lorvotor.trial.style.StyleActivity;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.webview.BaseBrowserActivity;
import com.lorvotor.trial.webview.ShowInfoBrowserActivity;
import com.lorvotor.trial.webview.WebGroup;
import com.solmevo.trial.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** xaction: links, their parsing, their handlers and the screens of xaction:go. */
@RunWith(RobolectricTestRunner.class)
public class XActionTest extends AppTest {

    @Test
    public void parsesTheActionAndItsParameters() {
        // A URL without the xaction: scheme and a null string both parse to null rather than to an
        // empty entity, so callers must check for null.
        assertNull(NdAction.Entity.parse("https://aa.shop.example/help/qa.html"));
        assertNull(NdAction.Entity.parse(null));

        // The action name comes back lower-cased, so "GO" reads as "go", and the two comma fields
        // map in order to id and type.
        NdAction.Entity go = NdAction.Entity.parse("xaction:GO(101,2)");
        assertEquals("go", go.getAction());
        assertEquals("101", go.getParameter("id"));
        assertEquals("2", go.getParameter("type"));
        // go and do need exactly two fields, byte exactly one, share exactly five
        assertNull(NdAction.Entity.parse("xaction:go(101)").getParameter("type"));
        assertNull(NdAction.Entity.parse("xaction:do(http://h/a,1,2)").getParameter("url"));
        assertNull(NdAction.Entity.parse("xaction:byte(http://h/a,b)").getUrl());
        assertNull(NdAction.Entity.parse("xaction:share(1,t,d,i)").getParameter("type"));

        // the parameters run to the last ')'; quotes around them are dropped
        assertEquals("http://h/a(1).html", NdAction.Entity.parse("xaction:byte('http://h/a(1).html')").getUrl());
        // search keywords and share titles are URL-decoded
        assertEquals("耳机", NdAction.Entity.parse("xaction:search(%E8%80%B3%E6%9C%BA)").getParameter("keyword"));
        // a keyword with a bare percent sign or a lone quote is kept as typed
        assertEquals("100%", NdAction.Entity.parse("xaction:search(100%)").getParameter("keyword"));
        // A single quote is not treated as a pair of surrounding quotes, so the keyword stays that
        // one character.
        assertEquals("'", NdAction.Entity.parse("xaction:search(')").getParameter("keyword"));
        // Of the five share fields, title is the second and is URL-decoded, and url is the fifth
        // and is kept as written.
        NdAction.Entity share = NdAction.Entity.parse("xaction:share(2,%E6%A0%87%E9%A2%98,d,http://h/i.png,http://h/p)");
        assertEquals("标题", share.getParameter("title"));
        assertEquals("http://h/p", share.getParameter("url"));
        // an action without parameters; an action without a parser keeps the first field
        assertEquals("reload", NdAction.Entity.parse("xaction:reload").getAction());
        // recharge has no parameter parser, so getUrl returns the first comma field, u1, and u2 is
        // not kept there.
        assertEquals("u1", NdAction.Entity.parse("xaction:recharge(u1,u2)").getUrl());
    }

    @Test
    public void everyKindReachesItsHandlerFromAWebPage() throws Exception {
        // The browser loads this page, and its installed WebViewClient is the link handler under
        // test.
        String page = ApiUrls.HELP_QA_URL;
        host.app().startActivity(new Intent(host.app(), ShowInfoBrowserActivity.class)
                .putExtra(BaseBrowserActivity.KEY_VISIT_URL, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Settling lets the browser activity start and give its web view a client before the
        // client is read from the shadow.
        host.settle(1000);
        ShowInfoBrowserActivity browser = (ShowInfoBrowserActivity) host.top();
        WebView view = ((WebGroup) browser.findViewById(R.id.shop_webview)).getWebView();
        // Robolectric's shadow exposes the client the activity set, so links can be passed
        // straight to shouldOverrideUrlLoading without loading real pages.
        WebViewClient client = shadowOf(view).getWebViewClient();

        // byte passes its whole parameter on as the StyleActivity URL, including the appended
        // &sid=2&newpage=1, as the next assertion shows.
        assertOpens(client, view, "xaction:byte(" + ApiUrls.API_4001_URL + "&sid=2&newpage=1)", StyleActivity.class);
        assertEquals("https://aa.shop.example/Api.ashx?actionid=4001&sid=2&newpage=1",
                host.top().getIntent().getStringExtra(StyleActivity.KEY_VISIT_URL));
        // back finishes the opened screen and asserts that the same browser instance is on top
        // again, so every link starts from the same page.
        back(browser);
        assertOpens(client, view, "xaction:aspx(" + ApiUrls.HELP_TAOKL_URL + ")", ShowInfoBrowserActivity.class);
        assertEquals(ApiUrls.HELP_TAOKL_URL, host.top().getIntent().getStringExtra(BaseBrowserActivity.KEY_VISIT_URL));
        back(browser);
        assertOpens(client, view, "xaction:go(102,2)", GoodsDetailActivity.class);
        back(browser);
        // a do action asks for login first
        assertOpens(client, view, "xaction:do(" + backend.publicUrl("trial/giveup.ashx?trialid=1") + ",1)", NewLoginActivity.class);
        back(browser);
        // the invitation share of a page opens the share panel
        assertTrue(client.shouldOverrideUrlLoading(view, "xaction:share(0,,,,)"));
        host.settle(500);
        assertTrue(String.join(" | ", host.texts()), host.texts().contains("分享到"));
        host.back();
        host.settle(300);
        // search (no listener on a page) and recharge are handled without a screen
        for (String url : new String[]{"xaction:search(耳机)", "xaction:recharge(1)"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            host.settle(300);
            assertEquals(url, browser, host.top());
        }
        // ajax only works off a page (the runner AppUtils.openLink uses); unknown actions never
        assertFalse(client.shouldOverrideUrlLoading(view, "xaction:ajax(" + page + ")"));
        assertTrue(NdActionRunner.of(browser).execute("xaction:ajax(" + page + ")", true));
        assertFalse(client.shouldOverrideUrlLoading(view, "xaction:unknown(1)"));
        assertFalse(NdActionRunner.of(browser).execute("xaction:unknown(2)", true));
        // the app's router opens the search screen for a search link
        AppUtils.openUrl(browser, "xaction:search(耳机)");
        host.settle(1000);
        assertTrue(host.top() instanceof SearchInputActivity);
        assertEquals("耳机", host.top().getIntent().getStringExtra(SearchInputActivity.KEYWORD_EXTRA));
    }

    @Test
    public void goLinksOpenTheirScreens() throws Exception {
        // Logs in synchronously through LoginTask before home starts, so go targets that need a
        // session open their screens. Checking RESULT_SUCCESS first keeps later failures from
        // being blamed on routing.
        UserSession session = new UserSession();
        session.setUserId("13800000001");
        session.setRemark("123456");
        session.setLoginType(0);
        assertEquals(LoginResult.RESULT_SUCCESS,
                LoginTask.login(RuntimeEnvironment.getApplication(), false, false, session).getCode());
        // Home may open other screens over itself at start, and toHome finishes them so that home
        // is on top.
        host.launch(HomeActivity.class, 1500);
        HomeActivity home = toHome(host);

        // Type 7 opens CoupousOrderActivity with the id as its tab index, so id 2 arrives as
        // EXTRA_TAB_INDEX 2.
        go(home, "xaction:go(2,7)", CoupousOrderActivity.class);
        assertEquals(2, host.top().getIntent().getIntExtra(CoupousOrderActivity.EXTRA_TAB_INDEX, -1));
        // For type 5 the id field holds two key=value pairs joined by &. The number before each =
        // arrives as an int extra: 103 as the goods id and 4 as the trial process id.
        go(home, "xaction:go(103=a&4=b,5)", AppealListActivity.class);
        assertEquals(103, host.top().getIntent().getIntExtra(AppealListActivity.EXTRA_GOODS_ID, -1));
        assertEquals(4, host.top().getIntent().getIntExtra(AppealListActivity.EXTRA_TRIAL_PROCESS_ID, -1));
        // Type 3 with id 5 opens StyleActivity with the id carried in the URL as gettype=5.
        go(home, "xaction:go(5,3)", StyleActivity.class);
        assertTrue(host.top().getIntent().getStringExtra(StyleActivity.KEY_VISIT_URL).contains("actionid=3002&gettype=5"));
        // the message target opens the message page and the message tab
        go(home, "xaction:go(0,4)", StyleActivity.class);
        assertTrue(host.top().getIntent().getStringExtra(StyleActivity.KEY_VISIT_URL).contains("actionid=4001&sid=11"));
        assertEquals(HomeActivity.TAB_MSG, home.currentTab);

        // the tab targets switch the home tabs
        toHome(host);
        // Under type 3, id 2 opens no screen and instead switches home to TAB_TRIAL at trial index
        // 1, whereas id 5 above opened StyleActivity.
        AppUtils.openUrl(home, "xaction:go(2,3)");
        host.settle(1500);
        assertEquals(HomeActivity.TAB_TRIAL, home.currentTab);
        assertEquals(1, HomeActivity.currentTrialIndex());
        // Type 1 with id 0 selects TAB_MY.
        AppUtils.openUrl(home, "xaction:go(0,1)");
        host.settle(1000);
        assertEquals(HomeActivity.TAB_MY, home.currentTab);

        // the coupon detail is looked up first (2017)
        go(home, "xaction:go(1_2001,6)", CoupousDetailActivity.class);
        assertEquals("2001", ((StyleForm.CoupousEntity) host.top().getIntent()
                .getSerializableExtra(CoupousDetailActivity.EXTRA_PARAMS_DATA)).goods_id);
    }

    /** Closes what the home screen opened over itself at its start (the invitation page). */
    public static HomeActivity toHome(Host host) {
        // Each finish needs a settle before host.top reports the activity underneath.
        while (!(host.top() instanceof HomeActivity)) {
            host.top().finish();
            host.settle(300);
        }
        return (HomeActivity) host.top();
    }

    /**
     * Routes the link through AppUtils.openUrl rather than a page client. The failure message
     * names both the link and what was on top.
     */
    private void go(Activity from, String url, Class<? extends Activity> screen) {
        AppUtils.openUrl(from, url);
        host.settle(1500);
        assertTrue(url + " -> " + host.top(), screen.isInstance(host.top()));
    }

    /**
     * Does the same check as go but through a page's WebViewClient, and it also requires the
     * client to claim the link.
     */
    private void assertOpens(WebViewClient client, WebView view, String url, Class<? extends Activity> screen) {
        assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        host.settle(1000);
        assertTrue(url + " -> " + host.top(), screen.isInstance(host.top()));
    }

    /**
     * Compares by identity, not by class, so a newly created activity of the same type would fail
     * the check.
     */
    private void back(Activity to) {
        host.top().finish();
        host.settle(300);
        assertEquals(to, host.top());
    }
}
