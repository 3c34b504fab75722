/*
 * Drives the running app through its home screen tabs and checks what the server-built pages show.
 * Each test starts the app through the shared host, then finds the visible StyleLayout by walking
 * the top activity's view tree. forms() asks the list adapter for every row's view instead of
 * reading the list's children, so rows scrolled off screen are counted too. The counting helpers
 * match FormView subclasses with isInstance. Between loads the backend's store is edited, which
 * proves that a pull-down fetches fresh data rather than redrawing what it had.
 */
package com.lorvotor.trial.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.search.SearchInputActivity;
import com.lorvotor.trial.style.StyleActivity;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleBannerFormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsFormView;
import com.lorvotor.trial.style.view.StyleHotButtonFormView;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.style.view.StyleMsgListFormView;
import com.lorvotor.trial.style.view.StyleRecommendViewpageFormView;
import com.lorvotor.trial.view.PagerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The server-built home, new and message tabs and the trial badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends AppTest {

    @Test
    public void homeTabShowsItsPagePagesOnAndReloadsWhenPulledDown() {
        startApp();
        StyleLayout home = shownStyleLayout();
        List<FormView> forms = forms(home);
        assertTrue(hasForm(forms, StyleBannerFormView.class));
        assertTrue(hasForm(forms, StyleHotButtonFormView.class));
        assertTrue(hasForm(forms, StyleRecommendViewpageFormView.class));
        assertTrue(hasForm(forms, StyleGoodCouponsFormView.class));
        // The first load must show exactly two banner pages and two coupon forms. Both numbers
        // grow to 3 further down, so these asserts anchor the later ones.
        assertEquals(2, bannerPages(forms));
        assertEquals(2, count(forms, StyleGoodCouponsFormView.class));

        // scrolled to its end, the page loads the next coupons
        android.widget.ListView list = home.getStyleListView();
        // Selecting the last adapter row brings the list to its end, and reaching the end loads
        // the next page. The coupon count then grows from 2 to 3.
        list.setSelection(list.getAdapter().getCount() - 1);
        host.settle(1500);
        // forms is called again because the earlier list was built before the load and does not
        // change.
        assertEquals(3, count(forms(home), StyleGoodCouponsFormView.class));

        // a new banner on the server shows after pulling the page down from its top
        list.setSelection(0);
        host.settle(300);
        // deepCopy keeps the new row apart from the first banner, so renaming it leaves the seeded
        // one unchanged. The table goes from two banners to three, and the third banner page is
        // expected after the reload.
        JsonObject banner = backend.store().table("banners").get(0).deepCopy();
        banner.addProperty("AdvName", "夏日清凉");
        backend.store().table("banners").add(banner);
        pullDown(home);
        host.settle(1500);
        assertEquals(3, bannerPages(forms(home)));
        // The refresh indicator must be off again once the reload has finished.
        assertTrue(!home.isRefreshing());
    }

    @Test
    public void homeTabLinksMenuAndSearchOpenTheirScreens() {
        startApp();
        // an entry's xaction:byte link opens its page in StyleActivity
        host.click("新品试用");
        host.settle(1500);
        assertTrue(host.top() instanceof StyleActivity);
        assertEquals("新品试用", ((TextView) host.top().findViewById(R.id.name_label)).getText().toString());
        host.back();
        host.settle(300);

        // the menu button shows the zone's categories; one opens the search for its keyword
        host.click("id/common_back");
        host.settle(300);
        host.click("数码");
        host.settle(800);
        assertTrue(host.top() instanceof SearchInputActivity);
        // The test checks the keyword passed as an intent extra for the tapped category, not what
        // the search screen shows.
        assertEquals("耳机", host.top().getIntent().getStringExtra("keyword"));
        host.back();
        host.settle(300);

        // The right-hand header button opens the search screen directly, with no category chosen.
        host.click("id/right_view");
        host.settle(800);
        assertTrue(host.top() instanceof SearchInputActivity);
    }

    @Test
    public void newTabShowsTheNewGoodsPage() {
        startApp();
        host.click("id/newtab");
        host.settle(1500);
        StyleLayout page = shownStyleLayout();
        assertEquals("新品试用", page.getStyleFormData().Form.Caption);
        assertTrue(hasForm(forms(page), StyleRecommendViewpageFormView.class));

        // memory trimmed while another tab shows: the new tab comes back once
        host.click("id/mytab");
        host.settle(800);
        HomeActivity home = (HomeActivity) host.top();
        // Calls onTrimMemory directly while the account tab is shown. Going back to the new tab
        // must not leave a second NewPageFragment.
        home.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        host.click("id/newtab");
        host.settle(1500);
        int added = 0;
        // Only fragments that are still added are counted, so a fragment that stays listed but is
        // detached cannot fail the check.
        for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewPageFragment && fragment.isAdded()) {
                added++;
            }
        }
        assertEquals(1, added);
    }

    @Test
    public void messageTabShowsTheUsersMessagesAfterLogin() {
        logIn();
        startApp();
        host.click("id/msgtab");
        host.settle(1500);
        List<String> titles = new ArrayList<String>();
        for (FormView form : forms(shownStyleLayout())) {
            if (form instanceof StyleMsgListFormView) {
                titles.addAll(texts(form));
            }
        }
        // The first argument prints every collected text if the check fails. titles holds every
        // TextView under each message list form, so the asserts check for a string being present
        // or absent, not for an exact list.
        assertTrue(titles.toString(), titles.contains("恭喜您获得试用资格"));
        assertTrue(titles.contains("欢迎来到0元试用"));
        assertTrue(!titles.contains("返现处理中"));
    }

    @Test
    public void trialBadgeCountsTheUsersOpenTrials() {
        logIn();
        startApp();
        // The badge is read straight from the home activity after the logged-in start.
        TextView badge = (TextView) host.top().findViewById(R.id.trialPoint);
        assertTrue(badge.isShown());
        // the seed user has trials waiting for the draw, the order and the evaluation
        assertEquals("3", badge.getText().toString());
    }

    // ------ helpers ------ //

    private void startApp() {
        // Every test begins on HomeActivity, so a failure here points at start-up rather than at
        // the tab under test.
        host.startApp();
        assertTrue(host.top() instanceof HomeActivity);
    }

    private void logIn() {
        // Logs in the seed account before the app starts, so the screens load as that user. Any
        // code other than RESULT_SUCCESS fails the test at once.
        assertEquals(LoginResult.RESULT_SUCCESS, host.logIn("13800000001", "123456").getCode());
    }

    /**
     * Several StyleLayouts can be in the window at once, one per tab. The first one shown, in
     * preorder tree order, is returned. If none is shown, the test fails with an AssertionError.
     */
    private StyleLayout shownStyleLayout() {
        List<View> all = new ArrayList<View>();
        collect(host.top().getWindow().getDecorView(), StyleLayout.class, all);
        for (View v : all) {
            if (v.isShown()) {
                return (StyleLayout) v;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The form views of every row of the page's list, as its adapter builds them. */
    private static List<FormView> forms(StyleLayout layout) {
        List<View> found = new ArrayList<View>();
        android.widget.ListAdapter adapter = layout.getStyleListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView asks the adapter for a new row view each time, so these views are
            // built apart from the rows on screen.
            collect(adapter.getView(i, null, layout.getStyleListView()), FormView.class, found);
        }
        List<FormView> forms = new ArrayList<FormView>();
        for (View v : found) {
            forms.add((FormView) v);
        }
        return forms;
    }

    private static boolean hasForm(List<FormView> forms, Class<?> cls) {
        return count(forms, cls) > 0;
    }

    /**
     * isInstance also counts subclasses of cls.
     */
    private static int count(List<FormView> forms, Class<?> cls) {
        int n = 0;
        for (FormView f : forms) {
            if (cls.isInstance(f)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Only the first banner form is read, and the first PagerLayout inside it gives the page
     * count. With no banner form the result is 0.
     */
    private static int bannerPages(List<FormView> forms) {
        for (FormView f : forms) {
            if (f instanceof StyleBannerFormView) {
                List<View> pagers = new ArrayList<View>();
                collect(f, PagerLayout.class, pagers);
                return ((PagerLayout) pagers.get(0)).getCount();
            }
        }
        return 0;
    }

    /**
     * Preorder walk: a matching ViewGroup is added before its children, and any matches inside it
     * are added after it.
     */
    private static void collect(View v, Class<?> cls, List<View> out) {
        if (cls.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), cls, out);
            }
        }
    }

    /**
     * Collects every TextView under root in tree order, including subclasses such as buttons.
     */
    private static List<String> texts(View root) {
        List<View> views = new ArrayList<View>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<String>();
        for (View v : views) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** A finger dragging the page down from near its top. */
    private void pullDown(View page) {
        // All events share down time t. The moves run from y 40 to 420 in steps of 20, which makes
        // twenty moves, each stamped t + y. The up at t + 500 ends the gesture at y 420. Starting
        // at y 20 keeps the finger near the top of the page.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }
}
