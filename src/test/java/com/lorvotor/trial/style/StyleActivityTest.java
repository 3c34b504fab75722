package com.lorvotor.trial.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorvotor.backend.Backend;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleHighCommissionFormView;
import com.lorvotor.trial.style.view.StyleHotViewpageFormView;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.style.view.StyleNewPeopleFormView;
import com.lorvotor.trial.style.view.StyleNoticeFormView;
import com.lorvotor.trial.style.view.StyleSecKillFormView;
import com.lorvotor.trial.style.view.StyleTypeBarFormView;
import com.lorvotor.trial.view.MultiColumnListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J10: a server-built page opened from an xaction:byte link, with paging at its end. */
@RunWith(RobolectricTestRunner.class)
public class StyleActivityTest {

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

    @Test
    public void showsThePageAndLoadsTheNextPageAtTheEnd() {
        StyleActivity activity = StylePages.open(host, backend, "sid=16");
        assertEquals("精选", ((TextView) activity.findViewById(R.id.name_label)).getText().toString());

        // a page with a waterfall form: the other forms head the two-column goods list
        StyleLayout layout = StylePages.layout(activity);
        MultiColumnListView waterfall = findWaterfall(layout);
        List<Class<?>> shown = new ArrayList<Class<?>>();
        for (FormView form : StylePages.formViews(waterfall)) {
            shown.add(form.getClass());
            assertTrue(form.getClass().getSimpleName() + " shows nothing", form.getChildCount() > 0);
        }
        assertEquals(Arrays.asList(StyleTypeBarFormView.class, StyleNewPeopleFormView.class,
                StyleSecKillFormView.class, StyleHighCommissionFormView.class, StyleHotViewpageFormView.class,
                StyleNoticeFormView.class), shown);
        assertEquals(4, waterfall.getItemAdapter().getCount());

        // scrolled to its end, the list asks for page 2, which holds the fifth goods
        waterfall.setSelection(waterfall.getCount() - 1);
        host.settle(1500);
        assertEquals(5, waterfall.getItemAdapter().getCount());
        assertTrue(layout.getPageInfo() != null && !layout.getPageInfo().hasNext());
    }

    private static MultiColumnListView findWaterfall(StyleLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof MultiColumnListView && child.getVisibility() == View.VISIBLE) {
                return (MultiColumnListView) child;
            }
        }
        throw new AssertionError("no waterfall shown");
    }
}
