/*
 * Checks the rules the style pipeline rests on, both directly and through the activity. groupForms
 * must merge only neighbouring forms that share a non-zero group index, and a tab click must
 * change the list length. StylePageLoader must build the next-page URL from the StylePagination
 * state. Every known form ID must render a row while an unknown ID stays as a null item, and the
 * error view's button must reload the page. The paging test swaps the network layer for a
 * DataPullover subclass that only records URLs, so no request is actually made there.
 */
package com.lorvotor.trial.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Pages;
import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm14;
import com.lorvotor.trial.style.form.StyleForm6;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.view.ViewPageBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/** The rules the style pipeline rests on: grouping, paging, unknown forms, the error page. */
@RunWith(RobolectricTestRunner.class)
public class StyleRulesTest extends AppTest {

    /**
     * Sets the name and group index on a form and returns it, so the test list can be written
     * inline.
     */
    private static StyleForm form(StyleForm f, String name, String groupIndex) {
        f.Name = name;
        f.GroupIndex = groupIndex;
        return f;
    }

    @Test
    public void adjacentFormsWithTheSameGroupIndexShareOneTabGroup() {
        StyleFormData data = new StyleFormData();
        data.Form = new com.lorvotor.trial.style.form.FormEntity();
        // Seven slots: a and b are adjacent with "1", c and d share "0", then a null, then e with
        // "1" (whose neighbour is the null, not b), and f with an empty index.
        data.Form.Items = new ArrayList<StyleForm>(Arrays.asList(
                form(new StyleForm14(), "a", "1"), form(new StyleForm14(), "b", "1"),
                form(new StyleForm6(), "c", "0"), form(new StyleForm6(), "d", "0"),
                null, form(new StyleForm14(), "e", "1"), form(new StyleForm14(), "f", "")));
        List<String> groups = new ArrayList<String>();
        // Each group contributes its tab names joined together, so "ab" stands for one group
        // holding two tabs.
        for (StyleGroup g : StyleHelper.groupForms(data)) {
            StringBuilder tabs = new StringBuilder();
            for (StyleGroup.TabItem t : g.items) {
                tabs.append(t.name);
            }
            groups.add(tabs.toString());
        }
        // "0" and "" never join; the same index joins only its neighbour; null slots are skipped
        assertEquals(Arrays.asList("ab", "c", "d", "e", "f"), groups);
    }

    @Test
    public void tabsOfAGroupSwitchTheFormShown() {
        // This page's coupon group is expected to carry a tab bar, per the assert message below.
        StyleActivity activity = StylePages.open(host, backend, "sid=20&gettype=0");
        StyleLayout layout = StylePages.layout(activity);
        List<View> rows = StylePages.rows(layout.getStyleListView());
        ViewPageBarView bar = null;
        // The loop keeps the last visible tab bar it meets, not the first.
        for (View row : rows) {
            if (row instanceof ViewPageBarView && row.getVisibility() == View.VISIBLE) {
                bar = (ViewPageBarView) row;
            }
        }
        assertNotNull("the coupon group has a tab bar", bar);
        // The row count before switching, taken from freshly built adapter views.
        int before = rows.size();
        // tab 2 (全部) holds 3 coupons, tab 1 (有券) 2: the list grows by the one more row
        View secondTab = bar.findViewWithTag(1);
        secondTab.performClick();
        host.settle(200);
        // Rows are rebuilt from the adapter after the click, so the count reflects the new tab's
        // items.
        assertEquals(before + 1, StylePages.rows(layout.getStyleListView()).size());
    }

    @Test
    public void theNextPageAsksForPageIndexPageSizeAndTheLastTag() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // The override records the URL and returns null without fetching, so only the built URL is
        // examined.
        DataPullover pullover = new DataPullover() {
            @Override
            public <T> Future<?> submitFetchWithoutLatch(Protocol protocol, String url, Class<T> dataClazz,
                    PullOptions options, String dataFilePath, DataCallback<T> callback, boolean keepExpired) {
                asked.add(url);
                return null;
            }
        };
        // State after page 2 of size 4 was loaded: a next link plus the rows already shown.
        StylePagination page = new StylePagination();
        page.pageIndex = 2;
        page.pageSize = 4;
        page.nextHref = "xaction:byte(https://aa.shop.example/Api.ashx?actionid=4001&sid=16&part=6)";
        page.styleForm = new StyleForm14();
        page.styleForm.Rows = new ArrayList<StyleForm.ItemEntity>();
        // Two rows tagged 101 and 105, and the request must carry the last one, 105.
        for (String tag : new String[]{"101", "105"}) {
            StyleForm.ItemEntity row = new StyleForm.ItemEntity();
            row.Tag = tag;
            page.styleForm.Rows.add(row);
        }
        // The URL is read straight after this call, so the request has to be submitted before
        // loadPage returns.
        StylePageLoader.getInstance().loadPage(pullover, page, null, false);
        assertEquals(1, asked.size());
        Uri url = Uri.parse(asked.get(0));
        // The sid from nextHref is kept, PageIndex is pageIndex + 1 = 3, PageSize stays 4 and Tag
        // is the last row's tag.
        assertEquals("16", url.getQueryParameter("sid"));
        assertEquals("3", url.getQueryParameter("PageIndex"));
        assertEquals("4", url.getQueryParameter("PageSize"));
        assertEquals("105", url.getQueryParameter("Tag"));

        // only xaction:byte links page on
        page.nextHref = "https://aa.shop.example/Api.ashx?actionid=4001&sid=16";
        // A plain https link yields no request, so the count stays at one.
        StylePageLoader.getInstance().loadPage(pullover, page, null, false);
        assertEquals(1, asked.size());
    }

    @Test
    public void everyFormIdRendersARowAndUnknownIdsAreSkipped() {
        // one form of every ID but the waterfall (3, which turns the page into a waterfall), and
        // an ID the app does not know
        final String json = "[" + String.join(",", Arrays.asList(
                "{ID:1,Rows:[{Title:'入口',Href:'',ImgUrl:''}]}",
                "{ID:2,Rows:[{Tag:'1',GoodsID:'1',Title:'耳机',Price:'9.90',ImgUrl:''}]}",
                "{ID:4,Rows:[{AdvName:'广告',ImgUrl:'',Href:''}]}",
                "{ID:5,InnerHtml:'提示'}",
                "{ID:6,Title:'标题'}",
                "{ID:7,Rows:[{Title:'排序',RowsOrder:[{OrderID:0,Title:'最新',OrderUrl:'',IsSelection:true}]}]}",
                "{ID:8,TrialProcessAction:0,TrialProcessID:0,Title:'申请成功',SubTitle:'等待开奖',Hint:''}",
                "{ID:9,Rows:[{Tag:'1',TrialProcessID:1,TrialID:1,GoodsID:101,Title:'耳机',Price:'9.90',ImgUrls:[]}]}",
                "{ID:10,Rows:[{Tag:'1',NotificationID:'1',NotificationTitle:'消息',NotificationContent:'内容',AddTime:'2024-05-01'}]}",
                "{ID:11,Rows:[{Tag:'1',Title:'公告',Time:'2024-05-01',Content:'内容',Herf:''}]}",
                "{ID:12,Rows:[{Tag:'1',Img:'',Url:''}]}",
                "{ID:13,Rows:[{Tag:'1',Title:'高佣',sTitle:'赚',ImgUrl:'',Href:''}]}",
                "{ID:14,Rows:[{Tag:'1',goods_id:'1',goods_name:'键盘',shop_type:1}]}",
                "{ID:15,Rows:[{Tag:'1',order_sn:'S1',goods_id:'1',goods_name:'键盘',order_status:1}]}",
                "{ID:16,is_more:0,Rows:[{Tag:'10:00',start_time:'0',end_time:'0',cur_time:'0',is_selected:1,href:''}]}",
                "{ID:17,Rows:[{Tag:'1',id:1,oneShareName:'小试',shareDes:'好物',imgs:[],goodstyle:{goods_id:'1',goods_name:'键盘'}}]}",
                "{ID:18,Rows:[{Tag:'1',goods_id:'1',goods_name:'键盘',shop_type:1}]}",
                "{ID:19,Rows:[{Tag:'1',img:'',title:'分类',herf:'',type:0}]}",
                "{ID:20,Rows:[{Tag:'1',goods_id:'1',goods_name:'键盘',shop_type:1}]}",
                "{ID:99,Rows:[{Tag:'1'}]}")) + "]";
        // The page is built from the JSON: each object becomes a form part keyed and named by its
        // ID, with every other field copied onto the part unchanged.
        backend.page("all-forms", request -> {
            Pages.Page page = new Pages.Page("all-forms", "全部", "全部表单");
            for (com.google.gson.JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject();
                Pages.Part part = page.form(f.get("ID").getAsInt(), "表单" + f.get("ID").getAsInt());
                for (String key : f.keySet()) {
                    // ID is skipped because it has already gone to page.form.
                    if (!key.equals("ID")) {
                        part.set(key, f.get(key));
                    }
                }
            }
            return page;
        });
        // sid=all-forms selects the page registered just above.
        StyleActivity activity = StylePages.open(host, backend, "sid=all-forms");

        StyleLayout layout = StylePages.layout(activity);
        Set<String> ids = new HashSet<String>();
        for (View row : StylePages.rows(layout.getStyleListView())) {
            for (FormView form : StylePages.formViews(row)) {
                // form.get() returns the data bound to the view, whose ID is the one the server
                // sent.
                StyleForm data = (StyleForm) form.get();
                assertTrue("form " + data.ID + " shows nothing", form.getChildCount() > 0);
                ids.add(data.ID);
            }
        }
        Set<String> expected = new HashSet<String>();
        // The expected IDs are 1 to 20 without 3, so a view for 99 or for the waterfall would
        // break the equality.
        for (int id = 1; id <= 20; id++) {
            if (id != 3) {
                expected.add(String.valueOf(id));
            }
        }
        assertEquals(expected, ids);
        // Of the 20 items, 19 are parsed forms and the unknown ID stays as one null slot instead
        // of being removed.
        assertEquals(19, layout.getStyleFormData().Form.Items.size() - countNull(layout.getStyleFormData().Form.Items));
        assertEquals(1, countNull(layout.getStyleFormData().Form.Items));
    }

    /**
     * Counts null slots, which Form.Items may hold as shown above.
     */
    private static int countNull(List<StyleForm> items) {
        int n = 0;
        for (StyleForm f : items) {
            if (f == null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void anErrorPageReloadsWithItsButton() throws Exception {
        // the server can't be reached: the page shows the error view
        String dead = System.getProperty(Backend.SERVER_PROPERTY);
        backend.stop();
        // The address read before stopping is set again, so the app keeps pointing at a server
        // that no longer answers.
        System.setProperty(Backend.SERVER_PROPERTY, dead);
        // With nothing answering, the page ends on the error view with error_title in the name
        // label.
        StyleActivity activity = StylePages.open(host, backend, "sid=2&newpage=1");
        View reload = activity.findViewById(R.id.reloadbtn);
        assertTrue(reload.isShown());
        assertEquals(activity.getString(R.string.error_title),
                ((android.widget.TextView) activity.findViewById(R.id.name_label)).getText().toString());

        // back online, the button loads the page
        backend = Backend.startLocal();
        // The same button reloads inside the same activity: afterwards the error view is gone, the
        // title is set and the list holds more than one row.
        reload.performClick();
        host.settle(1500);
        assertTrue(!reload.isShown());
        assertEquals("新品试用", ((android.widget.TextView) activity.findViewById(R.id.name_label)).getText().toString());
        assertTrue(StylePages.rows(StylePages.layout(activity).getStyleListView()).size() > 1);
    }
}
