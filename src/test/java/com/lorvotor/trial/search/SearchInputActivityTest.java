/*
 * Drives SearchInputActivity through its input box. search() types a keyword, fires the keyboard's
 * search action and waits for the results. The tests check the result texts, the history stores
 * read through SearchHistoryManager, the toast for an empty keyword, and a search link followed by
 * suggestions while typing. The last test covers the home screen's clipboard prompt, which opens
 * the search. screen() joins every visible text, so failure messages show the whole screen.
 */
package com.lorvotor.trial.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.home.HomeActivity;
import com.lorvotor.trial.ndaction.XActionTest;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ClipboardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Search with history and suggestions, and the clipboard prompt of the home screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchInputActivityTest extends AppTest {

    private String screen() {
        return String.join(" | ", host.texts());
    }

    private void search(String keyword) {
        host.type("id/input", keyword);
        ((EditText) host.find("id/input")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle(1500);
    }

    @Test
    public void searchesKeepsTheKeywordInHistoryAndClearsIt() {
        // the home title's search button: no extras
        host.launch(SearchInputActivity.class, 500);
        search("杯");
        assertTrue(screen(), screen().contains("不锈钢保温杯 500ml") && screen().contains("便携榨汁杯"));
        // Results are filtered, so a product without the keyword does not appear.
        assertFalse(screen(), screen().contains("护眼台灯"));

        // back to the empty box: the history lists the keyword with the clear row
        host.click("id/clear");
        host.settle(300);
        assertTrue(screen(), screen().contains("杯") && screen().contains("清除搜索记录"));
        // Clearing the box shows history again; queryHistory(null) returns an array that holds the
        // keyword once under TYPE_RECENT.
        assertEquals(Arrays.asList("杯"), Arrays.asList(new SearchHistoryManager(SearchHistoryManager.TYPE_RECENT).queryHistory(null)));

        host.click("清除搜索记录");
        host.settle(300);
        assertEquals(0, new SearchHistoryManager(SearchHistoryManager.TYPE_RECENT).queryHistory(null).length);
        assertFalse(screen(), screen().contains("清除搜索记录"));
    }

    @Test
    public void anEmptySearchIsRefusedAndNotKept() {
        host.launch(SearchInputActivity.class, 500);
        // Drains the earlier toasts so that the next check sees only the toast from the empty
        // search.
        host.newToasts();
        search("");
        assertEquals(Arrays.asList("请输入搜索关键词"), host.newToasts());
        assertEquals(0, new SearchHistoryManager(SearchHistoryManager.TYPE_RECENT).queryHistory(null).length);
    }

    @Test
    public void aServerSearchLinkSearchesTrialsAndSuggestsWhileTyping() {
        host.launch(SearchInputActivity.class, 300);
        // Opening the link on the search screen itself runs the search there with the keyword.
        AppUtils.openUrl(host.top(), "xaction:search(耳机)");
        host.settle(1500);
        assertTrue(screen(), screen().contains("无线蓝牙耳机 降噪版"));

        // this search type asks the server for related words 300 ms after the last change
        host.type("id/input", "杯");
        // The 1200 ms settle covers the 300 ms wait after the last change plus the server's reply.
        host.settle(1200);
        assertTrue(screen(), screen().contains("杯子") && screen().contains("不锈钢保温杯 500ml"));
    }

    @Test
    public void theClipboardPromptSearchesItsTextAmongCoupons() {
        // Home offers the clipboard text as a search when it starts.
        ClipboardUtil.copyToClipboard("毛巾");
        host.launch(HomeActivity.class, 1500);
        XActionTest.toHome(host);
        assertTrue(screen(), screen().contains("检测到剪贴板内容，是否进行搜索？"));
        host.click("搜索");
        host.settle(1500);

        assertTrue(host.top() instanceof SearchInputActivity);
        assertTrue(screen(), screen().contains("纯棉毛巾 4条装") && screen().contains("价格"));
        assertFalse(screen(), screen().contains("机械键盘 87键"));
        // Using the prompt empties the clipboard; either null or an empty string is accepted.
        assertTrue(ClipboardUtil.getClipboardText() == null || ClipboardUtil.getClipboardText().isEmpty());
        // This search is recorded under TYPE_HISTORY, not TYPE_RECENT.
        assertEquals(Arrays.asList("毛巾"), Arrays.asList(new SearchHistoryManager(SearchHistoryManager.TYPE_HISTORY).queryHistory(null)));
    }
}
