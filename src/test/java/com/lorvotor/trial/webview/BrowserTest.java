/*
 * Robolectric tests that start ShowInfoBrowserActivity on help page URLs and then drive its
 * WebViewClient by hand, calling shouldOverrideUrlLoading and onPageStarted as a web view would.
 * The links fed to the client are read from the HTML the backend serves for that page, so each
 * test follows a link the server really serves rather than a fixed string. After each start,
 * callback or click, host.settle is called before the resulting screen is checked through
 * host.top, host.texts or view visibility. The host and backend fields come from AppTest and are
 * used by all three tests.
 */
package com.lorvotor.trial.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvotor.backend.Backend;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.Goods.GoodsDetailActivity;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The in-app browser on the server's help pages, their xaction: links and the find-coupon bar. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTest {

    /** Opens the browser on a page as AppUtils.openLink does for a plain link. */
    static ShowInfoBrowserActivity open(Host host, String url) {
        // The start is made from host.app() rather than from an activity, and Android refuses an
        // activity start from a non-activity context unless FLAG_ACTIVITY_NEW_TASK is set.
        host.app().startActivity(new Intent(host.app(), ShowInfoBrowserActivity.class)
                .putExtra(BaseBrowserActivity.KEY_VISIT_URL, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1500);
        // The cast throws ClassCastException if anything other than the browser ends up on top,
        // which fails the calling test early.
        return (ShowInfoBrowserActivity) host.top();
    }

    static WebView webView(ShowInfoBrowserActivity activity) {
        // The layout holds a WebGroup, and the WebView the client is attached to sits inside it.
        return ((WebGroup) activity.findViewById(R.id.shop_webview)).getWebView();
    }

    static WebViewClient client(ShowInfoBrowserActivity activity) {
        // Robolectric's WebView runs no page loads, so the tests take the client the activity
        // installed and call its callbacks themselves.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** The links of a page as the web view gets it from the server. */
    static List<String> links(Backend backend, String pageUrl) throws Exception {
        // pageUrl must begin with Backend.PUBLIC_BASE; only the rest is kept and fetched through
        // backend.localUrl, so the HTML comes from the test backend.
        String path = pageUrl.substring(Backend.PUBLIC_BASE.length());
        String html;
        try (InputStream in = new URL(backend.localUrl(path)).openStream()) {
            // InputStream.readAllBytes needs Java 9 or later; the page is decoded as UTF-8.
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> links = new ArrayList<String>();
        // Only double-quoted href values are found; single-quoted or unquoted ones are missed.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            // Only the &amp; entity is decoded, so a query string reaches the client as the web
            // view would pass it.
            links.add(m.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    /**
     * The first match in page order wins, so a second link with the same prefix is never chosen.
     */
    static String link(List<String> links, String prefix) {
        for (String l : links) {
            if (l.startsWith(prefix)) {
                return l;
            }
        }
        // Failing with AssertionError and the full list makes a missing link show up as a test
        // failure with the page's links in the message.
        throw new AssertionError("no link " + prefix + " in " + links);
    }

    @Test
    public void opensAHelpPageAndFollowsAnXactionLinkOnIt() throws Exception {
        ShowInfoBrowserActivity browser = open(host, ApiUrls.HELP_QA_URL);
        // The activity must have loaded the extra's URL unchanged.
        assertEquals(ApiUrls.HELP_QA_URL, shadowOf(webView(browser)).getLastLoadedUrl());

        String go = link(links(backend, ApiUrls.HELP_QA_URL), "xaction:go(");
        // true means the client handled the xaction: link itself instead of letting the web view
        // load it.
        assertTrue(client(browser).shouldOverrideUrlLoading(webView(browser), go));
        host.settle(1000);
        assertTrue(String.valueOf(host.top()), host.top() instanceof GoodsDetailActivity);
        // The goods id must be 101, so the go link on the served help page has to point at goods
        // 101.
        assertEquals("101", host.top().getIntent().getStringExtra(GoodsDetailActivity.EXTRA_GOODS_ID));
    }

    @Test
    public void plainLinksStayInTheWebViewAndAppLinksAreSwallowed() throws Exception {
        ShowInfoBrowserActivity browser = open(host, ApiUrls.HELP_QA_URL);
        WebView view = webView(browser);
        // false leaves an ordinary page link for the web view to load.
        assertFalse(client(browser).shouldOverrideUrlLoading(view, ApiUrls.HELP_JD_URL));
        assertTrue(client(browser).shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?appId=1"));
        assertTrue(client(browser).shouldOverrideUrlLoading(view, "sms:10086?body=hi"));
        host.settle(300);
        assertEquals(browser, host.top());
    }

    @Test
    public void aJdProductPageFindsItsCoupon() throws Exception {
        ShowInfoBrowserActivity browser = open(host, ApiUrls.HELP_JD_URL);
        String product = link(links(backend, ApiUrls.HELP_JD_URL), "https://item.m.jd.com/product/");
        WebView view = webView(browser);
        // a plain link: the web view loads it itself and reports the new page
        assertFalse(client(browser).shouldOverrideUrlLoading(view, product));
        // onPageStarted is called directly because the Robolectric web view never reports a page
        // start on its own.
        client(browser).onPageStarted(view, product, null);
        host.settle(300);
        View bar = browser.findViewById(R.id.zhuanlian_layout);
        // The find-coupon bar must be shown once a product page starts.
        assertEquals(View.VISIBLE, bar.getVisibility());

        host.click("id/btn_onekey_find");
        host.settle(1500);
        // All screen texts are joined into the assertion message so a failure shows what was on
        // screen.
        String screen = String.join(" | ", host.texts());
        assertTrue(screen, screen.contains("分享赚¥") && screen.contains("领30"));
        // After a find, the one-key find button must be hidden.
        assertEquals(View.GONE, browser.findViewById(R.id.btn_onekey_find).getVisibility());

        // another page hides the bar again
        client(browser).onPageStarted(view, ApiUrls.HELP_QA_URL, null);
        host.settle(800);
        // Starting a page that is not a product page must hide the bar again.
        assertEquals(View.GONE, bar.getVisibility());
    }
}
