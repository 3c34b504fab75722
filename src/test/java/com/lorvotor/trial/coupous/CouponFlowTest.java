package com.lorvotor.trial.coupous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lorvotor.backend.Backend;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.style.StyleActivity;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.view.StyleLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Coupon goods: detail, favourites, sharing, orders and the flash sale (J25-J29). */
@RunWith(RobolectricTestRunner.class)
public class CouponFlowTest {

    private Backend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        backend = Backend.startLocal();
        host = new Host();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void login() throws Exception {
        UserSession session = new UserSession();
        session.setUserId("13800000001");
        session.setRemark("123456");
        session.setLoginType(0);
        assertEquals(LoginResult.RESULT_SUCCESS,
                LoginTask.login(RuntimeEnvironment.getApplication(), false, false, session).getCode());
    }

    private StyleActivity openPage(String query) {
        host.app().startActivity(new Intent(host.app(), StyleActivity.class)
                .putExtra(StyleActivity.KEY_VISIT_URL, "xaction:byte(" + backend.apiUrl(4001, query) + ")")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1500);
        return (StyleActivity) host.top();
    }

    /** The collect button of the shown coupon row of goods_id under root, or null. */
    private static TextView collectButton(View root, String goodsId) {
        if (root.getTag() instanceof StyleForm.CoupousEntity
                && goodsId.equals(((StyleForm.CoupousEntity) root.getTag()).goods_id)) {
            return (TextView) root.findViewById(R.id.collection);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = collectButton(g.getChildAt(i), goodsId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void collectFromDetailShowsInMyCouponsAndSwipeDeletes() throws Exception {
        login();
        CoupousCollectionManager.reload(); // as HomeActivity does at its start
        StyleActivity home = openPage("sid=1");
        StyleLayout layout = (StyleLayout) home.findViewById(R.id.styleLayout);
        layout.styleListView.setSelection(layout.styleListView.getCount() - 1);
        host.settle(500);
        TextView rowButton = collectButton(home.getWindow().getDecorView(), "2002");
        assertNotNull(rowButton);
        assertEquals("收藏", rowButton.getText().toString());

        host.click("纯棉毛巾 4条装");
        host.settle(1000);
        assertTrue(host.top() instanceof CoupousDetailActivity);
        assertTrue(host.texts().contains("10元优惠券"));
        host.click("id/btnCollect");
        host.settle(300);
        assertEquals(1, CoupousCollectionManager.entries.size());
        // the open home page heard of it through the local broadcast
        assertEquals("已收藏", rowButton.getText().toString());

        host.back();
        host.settle(500);
        host.app().startActivity(new Intent(host.app(), MyCoupousActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(1000);
        assertTrue(host.top() instanceof MyCoupousActivity);
        assertTrue(String.join("|", host.texts()).contains("纯棉毛巾 4条装"));

        SwipeLayout swipe = (SwipeLayout) host.find("id/swipe");
        swipe.open(false);
        host.click("id/delete");
        host.settle(300);
        assertTrue(CoupousCollectionManager.entries.isEmpty());
        assertFalse(String.join("|", host.texts()).contains("纯棉毛巾 4条装"));
        assertTrue(host.texts().contains("暂无收藏数据"));
    }
}
