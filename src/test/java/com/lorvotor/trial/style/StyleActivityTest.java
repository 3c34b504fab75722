/*
 * Drives the style-page screens end to end under Robolectric. StylePages.open starts StyleActivity
 * on a backend page and waits for it. The tests then walk the resulting view tree with the
 * StylePages helpers and check four things: which form views appear, that scrolling a waterfall to
 * its end adds one more page, that a result form passed in an Intent renders in StyleDataActivity,
 * and that collecting a coupon on one page reaches an earlier page of the same sid. host and
 * backend come from AppTest. Every step waits with host.settle so queued work and replies land
 * before the asserts run.
 */
package com.lorvotor.trial.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.Goods.GoodsType;
import com.lorvotor.trial.R;
import com.lorvotor.trial.coupous.CoupousCollectionManager;
import com.lorvotor.trial.netprotocol.ResultFormData;
import com.lorvotor.trial.style.form.FormEntity;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.form.StyleForm14;
import com.lorvotor.trial.style.form.StyleForm8;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsFormView;
import com.lorvotor.trial.style.view.StyleHighCommissionFormView;
import com.lorvotor.trial.style.view.StyleHotViewpageFormView;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.style.view.StyleNewPeopleFormView;
import com.lorvotor.trial.style.view.StyleNoticeFormView;
import com.lorvotor.trial.style.view.StyleProcessResultFormView;
import com.lorvotor.trial.style.view.StyleSecKillFormView;
import com.lorvotor.trial.style.view.StyleTypeBarFormView;
import com.lorvotor.trial.view.MultiColumnListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A server-built page opened from an xaction:byte link, with paging at its end; a
 * result form handed in memory; the refresh broadcast between style pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleActivityTest extends AppTest {

    @Test
    public void showsThePageAndLoadsTheNextPageAtTheEnd() {
        // open waits 1500 ms, so by now the title label has been filled from the page served for
        // sid 16.
        StyleActivity activity = StylePages.open(host, backend, "sid=16");
        assertEquals("精选", ((TextView) activity.findViewById(R.id.name_label)).getText().toString());

        // a page with a waterfall form: the other forms head the two-column goods list
        StyleLayout layout = StylePages.layout(activity);
        // findWaterfall returns the first visible MultiColumnListView child and throws if there is
        // none, so this fails at once when the page did not switch into waterfall mode.
        MultiColumnListView waterfall = findWaterfall(layout);
        List<Class<?>> shown = new ArrayList<Class<?>>();
        // formViews walks the headers depth-first, so the collected order is the on-screen order,
        // and the assert below pins both which forms render and their sequence.
        for (FormView form : StylePages.formViews(waterfall)) {
            shown.add(form.getClass());
            // A form view with no children would pass the class check while showing nothing, so
            // each must hold at least one child.
            assertTrue(form.getClass().getSimpleName() + " shows nothing", form.getChildCount() > 0);
        }
        assertEquals(Arrays.asList(StyleTypeBarFormView.class, StyleNewPeopleFormView.class,
                StyleSecKillFormView.class, StyleHighCommissionFormView.class, StyleHotViewpageFormView.class,
                StyleNoticeFormView.class), shown);
        // four goods in two columns: two rows
        assertEquals(2, goodsRows(waterfall));

        // scrolled to its end, the list asks for page 2, which holds the fifth goods
        waterfall.setSelection(waterfall.getCount() - 1);
        // The wait lets the page-2 reply arrive and its goods reach the adapter: the four goods
        // fill two full rows and the fifth opens a third.
        host.settle(1500);
        assertEquals(3, goodsRows(waterfall));
        // After page 2 the page info must exist and report no next page, so page 2 is the last.
        assertTrue(layout.getPageInfo() != null && !layout.getPageInfo().hasNext());
    }

    @Test
    public void showsAResultFormHandedInMemory() {
        // The single StyleForm8 is built by hand rather than fetched, so the screen can only
        // render what the Intent extra carries.
        StyleForm8 result = new StyleForm8();
        result.ID = "8";
        result.Title = "申请成功";
        result.SubTitle = "开奖后会通知您";
        // Sets the action that drives the label read from btn_right at the end of the test.
        result.TrialProcessAction = GoodsType.RESULT_RETURN;
        ResultFormData data = new ResultFormData();
        data.Form = new FormEntity();
        data.Form.Items = new ArrayList<StyleForm>(Arrays.asList((StyleForm) result));
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an Activity.
        host.app().startActivity(new Intent(host.app(), StyleDataActivity.class)
                .putExtra(StyleDataActivity.KEY_DATA, data).putExtra(StyleDataActivity.KEY_TITLE, "申请试用")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(500);

        // host.top() is the last started activity, and a different top would fail here with a
        // ClassCastException.
        StyleDataActivity activity = (StyleDataActivity) host.top();
        assertEquals("申请试用", ((TextView) activity.findViewById(R.id.name_label)).getText().toString());
        List<FormView> forms = new ArrayList<FormView>();
        // rows builds every adapter row, not only the rows on screen, so no form is missed because
        // of scrolling.
        for (View row : StylePages.rows(((StyleLayout) activity.findViewById(R.id.styleLayout)).getStyleListView())) {
            forms.addAll(StylePages.formViews(row));
        }
        // Exactly one form view means the lone item produced one form and nothing else was added
        // around it.
        assertEquals(1, forms.size());
        FormView form = forms.get(0);
        assertTrue(form instanceof StyleProcessResultFormView);
        assertEquals("申请成功", ((TextView) form.findViewById(R.id.title)).getText().toString());
        assertEquals("返回0元试用", ((TextView) form.findViewById(R.id.btn_right)).getText().toString());
    }

    @Test
    public void collectingACouponOnOnePageUpdatesTheOthers() {
        // The collection manager is reloaded first so the first button's label reflects the state
        // at this test's start.
        CoupousCollectionManager.reload();
        StyleActivity first = StylePages.open(host, backend, "sid=1");
        // The final check reads this same view object after returning, so the change must reach it
        // without the button being looked up again.
        TextView firstButton = collectButton(first, "2001");
        assertEquals("收藏", firstButton.getText().toString());

        // A second StyleActivity for the same sid is stacked on top of the first.
        StyleActivity second = StylePages.open(host, backend, "sid=1");
        collectButton(second, "2001").performClick();
        host.settle(300);
        // The button is looked up again rather than reusing the clicked reference, since the list
        // may have rebuilt that row.
        assertEquals("已收藏", collectButton(second, "2001").getText().toString());
        // back finishes the second page, which leaves the first one on top.
        host.back();
        host.settle(300);
        assertEquals(first, host.top());
        assertEquals("已收藏", firstButton.getText().toString());
    }

    /** The collect button of a coupon row shown in the page's list (scrolled into view). */
    private TextView collectButton(StyleActivity activity, String goodsId) {
        // The first StyleForm14 item is selected so its row gets laid out, because only the
        // children currently on screen are searched below.
        ListView list = StylePages.layout(activity).getStyleListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof StyleForm14) {
                list.setSelection(i);
                break;
            }
        }
        // The settle lets the selection lay out before the children are read.
        host.settle(300);
        // getChildCount covers only the rows on screen, unlike StylePages.rows, which builds every
        // row.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (FormView form : StylePages.formViews(list.getChildAt(i))) {
                if (form instanceof StyleGoodCouponsFormView) {
                    // the coupon's row carries its entity as tag
                    for (StyleForm.ItemEntity row : ((StyleForm14) form.get()).Rows) {
                        // findViewWithTag matches by equals on the row entity, and it returns null
                        // when that row has no laid-out view.
                        View view = form.findViewWithTag(row);
                        // The cast assumes every row of a StyleForm14 is a CoupousEntity.
                        if (view != null && goodsId.equals(((StyleForm.CoupousEntity) row).goods_id)) {
                            return (TextView) view.findViewById(R.id.collection);
                        }
                    }
                }
            }
        }
        // Reached when no laid-out coupon row carries this goods id, for example when the page has
        // no StyleForm14 at all.
        throw new AssertionError("no coupon " + goodsId);
    }

    private static int goodsRows(MultiColumnListView waterfall) {
        // Headers (the other forms) and footers are subtracted so only goods rows remain: in two
        // columns, four goods give 2 and five give 3.
        return waterfall.getCount() - waterfall.getHeaderViewsCount() - waterfall.getFooterViewsCount();
    }

    private static MultiColumnListView findWaterfall(StyleLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // A hidden waterfall is skipped, so a page without a shown one fails instead of having
            // invisible rows counted.
            if (child instanceof MultiColumnListView && child.getVisibility() == View.VISIBLE) {
                return (MultiColumnListView) child;
            }
        }
        throw new AssertionError("no waterfall shown");
    }
}
