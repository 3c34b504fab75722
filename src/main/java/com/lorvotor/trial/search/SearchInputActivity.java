/*
 * Runs a search screen with two modes. While the user types, a list shows matching saved history
 * and, for one search type, keywords suggested by the server. Once a search is submitted, the list
 * and the clear-history row are hidden and a style layout loads the result page. Every edit passes
 * through SearchTextWatcher to onInputChanged, which returns the screen to suggestion mode; remote
 * suggestion requests are debounced by suggestHandler, and suggestListener matches each reply to
 * the latest keyword. For the history search type, an order bar built from zone configuration sets
 * the sort order, which is stored as the tag of activeOrderView and read by getCurrentOrder when
 * the result URL is built.
 */
package com.lorvotor.trial.search;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.netprotocol.SearchRelateWordData;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.netprotocol.ZoneConfigData.JDSearchItem;
import com.lorvotor.trial.netprotocol.ZoneConfigData.SRowsItem;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.DataPullover.PullOptions;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.BaseStyleActivity;
import com.lorvotor.trial.style.StyleZoneManager;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.style.view.StyleLayout.OnFormDataListener;
import com.lorvotor.trial.view.list.EnhancedListViewProxy;
import com.lorvotor.trial.view.list.ListViewProxy;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FontHelper;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;
import com.solmevo.trial.util.UrlUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchInputActivity extends BaseStyleActivity {

    /**
     * Intent extra for a keyword to search at start. The same key also stores the keyword in the
     * suggestion request arguments, so a reply can be matched to the keyword that asked for it.
     */
    public final static String KEYWORD_EXTRA = "keyword";
    /**
     * Intent extra that selects the search type; initViews falls back to
     * SearchHistoryManager.TYPE_ALL when extras exist but this key is absent.
     */
    public final static String SEARCH_TYPE_EXTRA = "search_type";

    /**
     * Page size sent with each result request; this screen only ever requests page 1.
     */
    public final static int PAGE_SIZE = 20;

    /**
     * Message code that the back button posts to finishHandler.
     */
    private final static int MSG_CLOSE = 10000;
    /**
     * Message code for the debounced suggestion request on suggestHandler; any pending one is
     * removed before each new post.
     */
    private final static int MSG_SUGGEST = 10000;

    private EditText searchInput;
    private ImageView backButton;

    private View clearButton;
    private LinearLayout historyPanel;
    private LinearLayout listContainer;
    private LinearLayout orderContainer;
    private View stylePanel;

    /**
     * Proxy that builds and configures the list; resultListView is the view it creates, which is
     * added to listContainer.
     */
    private ListViewProxy resultListHost;
    private ListView resultListView;

    private StyleZoneManager styleBuilder;
    private DataPullover dataPullover;
    private ImageLoader drawablePullover;

    /**
     * Passed to padItems every time the adapter items are replaced.
     */
    private int displayMode;
    /**
     * Read once from the intent in initViews. It chooses the hint, the result endpoint, whether
     * remote suggestions are fetched and whether the order bar is shown.
     */
    private int searchType;
    private SearchHistoryManager searchSuggester;
    private SearchHistoryAdapter searchAdapter;
    /**
     * The order bar whose tag holds the chosen sort order. It is set to the first bar with rows
     * while building, and replaced on each bar click.
     */
    private View activeOrderView;
    private BitmapCache styleDrawableObserver;

    /**
     * Receives related-keyword replies. A reply is used only when its status code is 10000 and the
     * keyword in its request tag still equals the adapter keyword, so stale replies are dropped:
     * after typing "ab" then "abc" the adapter keyword is "abc", and a late reply for "ab" is
     * ignored.
     */
    private DataCallback<SearchRelateWordData> suggestListener = new DataCallback<SearchRelateWordData>() {
        @Override
        public void onResult(SearchRelateWordData response, PullOptions options) {
            if (response != null && response.BaseStatusCode == 10000 && options != null) {
                if (options instanceof SearchRequestTag) {
                    String keyword = ((SearchRequestTag) options).getExtraString(KEYWORD_EXTRA);
                    if (resultListHost != null && searchAdapter != null &&
                        !TextUtils.isEmpty(keyword) &&
                        keyword.equals(searchAdapter.getKeyword())) {
                        // History matches (type 1) go first and server rows (type 2) after them;
                        // the combined list is padded by displayMode and replaces the adapter
                        // items. A null or empty Rows list leaves the current items as they are.
                        ArrayList<String> rows = response.Rows;
                        if (rows != null && !rows.isEmpty()) {
                            ArrayList<SearchHistoryItem> contents = new ArrayList<SearchHistoryItem>();
                            String[] values = searchSuggester.queryHistory(keyword);
                            ArrayList<SearchHistoryItem> historyItems = searchSuggester.toItems(1, values);
                            if (historyItems != null && !historyItems.isEmpty()) {
                                contents.addAll(historyItems);
                            }
                            // toItems takes a String array, so the rows are copied into one.
                            String[] relateKeywords = new String[rows.size()];
                            for (int i = 0; i < rows.size(); i++) {
                                relateKeywords[i] = rows.get(i);
                            }
                            ArrayList<SearchHistoryItem> suggestItems = searchSuggester.toItems(2, relateKeywords);
                            if (suggestItems != null && !suggestItems.isEmpty()) {
                                contents.addAll(suggestItems);
                            }
                            searchAdapter.setItems(searchSuggester.padItems(contents, displayMode));
                            searchAdapter.notifyDataSetChanged();
                            // Clears the list selection after the items have been replaced.
                            resultListHost.setSelection(-1);
                        }
                    }
                }
            }
        }

        // Failures are only logged; the list keeps the history-only items that updateSuggestions
        // already set.
        @Override
        public void onResult(int errorCode, PullOptions options) {
            Logger.error(errorCode);
        }
    };

    /**
     * Debounces suggestion requests. updateSuggestions removes any pending MSG_SUGGEST and posts a
     * new one 300 ms later, so keystrokes at 0, 100 and 200 ms produce a single request at 500 ms,
     * for the last keyword.
     */
    private Handler suggestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_SUGGEST) {
                super.handleMessage(msg);
            } else {
                if (msg.obj != null) {
                    if (msg.obj instanceof KeywordMessage) {
                        KeywordMessage item = (KeywordMessage) msg.obj;
                        requestSuggestions(item.keyword);
                    }
                }
            }
        }
    };

    private OnFormDataListener styleFormListener = new OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData data) {

        }

        @Override
        public void onDataCleared(StyleFormData data) {

        }
    };
    /**
     * Each row view carries its SearchHistoryItem as its tag. Types 1 and 2 (a history entry or a
     * suggested keyword) fill the input and submit. Type 3 clears the history of this type, hides
     * the clear row and refills the list with padding only. Any other type does nothing.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = view.getTag();
            if (item != null && item instanceof SearchHistoryItem) {
                SearchHistoryItem sitem = (SearchHistoryItem) item;
                switch (sitem.type) {
                default:
                    break;
                case 1:
                case 2:
                    // The text must be set before submitSearch, which reads the keyword back from
                    // the input. Setting it also fires the text watcher, which switches to
                    // suggestion mode; submitSearch then switches back to results.
                    setInputText(sitem.text);
                    submitSearch();
                    break;
                case 3:
                    searchSuggester.clearHistoryByType();
                    if (historyPanel != null) {
                        historyPanel.setVisibility(View.GONE);
                    }
                    if (searchAdapter != null) {
                        searchAdapter.setItems(searchSuggester.padItems(null, displayMode));
                        searchAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Clearing the text already triggers onInputChanged with an empty string; refreshHistory then
     * refills the list with the history matched for an empty keyword.
     */
    private OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setInputText("");
            refreshHistory("");
        }
    };

    /**
     * Hides the keyboard, then lets finishHandler close the activity 150 ms later rather than at
     * once.
     */
    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(searchInput);
            if (finishHandler != null) {
                finishHandler.sendEmptyMessageDelayed(MSG_CLOSE, 150);
            }
        }
    };

    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_CLOSE) {
                super.handleMessage(msg);
            } else {
                finish();
            }
        }
    };

    /**
     * Only IME_ACTION_SEARCH submits. IME_NULL, NEXT and GO are consumed by returning true, so the
     * editor's default handling for them does not run. Any other action returns false and keeps
     * its default behaviour.
     */
    private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
            default:
                break;
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_GO:
                handled = true;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                submitSearch();
                handled = true;
                break;
            }
            return handled;
        }
    };

    /**
     * The soft keyboard follows the input's focus: it is shown on gain and hidden on loss.
     */
    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                AppUtils.showKeyboard(v);
            } else {
                AppUtils.hideKeyboard(v);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. initViews creates the helpers and reads searchType, which initViews2
        // needs to wire the style layout and pick the hint. updateOrderPanel needs orderContainer
        // from initViews2. handleInitialKeyword runs last because it sets the text and may submit.
        setContentView(R.layout.activity_search);

        ViewInsetHelper.applyTopInset(findViewById(R.id.top));
        ViewInsetHelper.applyContentInset(findViewById(R.id.container));
        ViewInsetHelper.applyContentInset(findViewById(R.id.stylePanel));

        disableTouchFilter();
        initViews();
        initViews2();
        updateOrderPanel();

        handleInitialKeyword();
    }

    /**
     * Creates the data, image and style helpers and the history manager for the chosen type. If
     * the intent has extras but no search type, searchType becomes TYPE_ALL; with no extras at all
     * it keeps its field default of 0.
     */
    private void initViews() {
        styleBuilder = new StyleZoneManager();
        dataPullover = new DataPullover();
        drawablePullover = new ImageLoader();
        styleDrawableObserver = BitmapCache.getInstance();
        
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                searchType = bundle.getInt(SEARCH_TYPE_EXTRA, SearchHistoryManager.TYPE_ALL);
            }
        }
        searchSuggester = new SearchHistoryManager(searchType);
        searchAdapter = new SearchHistoryAdapter(this, searchSuggester);
    }

    /**
     * Wires the style layout to the shared helpers. The proxy builds the list, which is added with
     * weight 1 to fill the container's remaining height, and the clear-history row is added as its
     * footer.
     */
    private void initViews2(){
        stylePanel = findViewById(R.id.stylePanel);

        orderContainer = (LinearLayout) findViewById(R.id.orderPanel);
        styleLayout = (StyleLayout) findViewById(R.id.style_content);
        styleLayout.setStyleViewBuilder(styleBuilder);
        styleLayout.setListener(styleFormListener);
        styleLayout.setDataPullover(dataPullover);
        styleLayout.setDrawablePullover(drawablePullover);
        styleLayout.setStyleDrawableObserver(styleDrawableObserver);
        styleLayout.setModelCode(3);
        styleLayout.setMode(3);

        listContainer = (LinearLayout) findViewById(R.id.container);
        resultListHost = new EnhancedListViewProxy();
        resultListView = resultListHost.createView(this);
        resultListHost.setDivider((Drawable) null);
        resultListHost.setDividerHeight(0);
        resultListHost.setOnItemClickListener(itemClickListener);
        resultListHost.setAdapter(searchAdapter);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.weight = 1;
        listContainer.addView(resultListView, listParams);
        // createHistoryPanel assigns historyPanel, so the listener below is attached to that
        // footer row.
        resultListHost.addFooter(createHistoryPanel());
        if (historyPanel != null) {
            // Tapping the footer clears history for this type, hides the footer and refills the
            // adapter with a padding-only list.
            historyPanel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchSuggester != null) {
                        searchSuggester.clearHistoryByType();
                    }
                    historyPanel.setVisibility(View.GONE);
                    if (searchAdapter != null) {
                        searchAdapter.setItems(searchSuggester.padItems(null, displayMode));
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        backButton = (ImageView) findViewById(R.id.btn_topbar_back);
        backButton.setOnClickListener(backClickListener);

        searchInput = (EditText) findViewById(R.id.input);
        // The hint text and its size both depend on whether this is the history search type.
        searchInput.setHint(searchType == SearchHistoryManager.TYPE_HISTORY ? "京东80%商品有优惠，复制标题搜索" : "搜索0元试用商品");
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, searchType == SearchHistoryManager.TYPE_HISTORY ? 13.5f : 15.0f);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.setOnFocusChangeListener(focusChangeListener);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(clearClickListener);
    }

    /**
     * With an intent keyword, the input loses focus and the keyboard hides, then the keyword is
     * filled in and submitted at once. Without one, the input is emptied and focused, and a
     * one-off Handler shows the keyboard 250 ms later. refreshHistory runs in both cases; after a
     * submit it refills the adapter while the list is hidden.
     */
    private void handleInitialKeyword() {
        String keyword = getIntentKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            if (searchInput != null) {
                searchInput.clearFocus();
                AppUtils.hideKeyboard(searchInput);
            }
            setInputText(keyword);
            submitSearch();
        } else {
            setInputText("");
            if (searchInput != null) {
                searchInput.setFocusable(true);
                searchInput.requestFocus();
                // show the keyboard shortly after the window is up
                new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        if (searchInput != null){
                            searchInput.requestFocus();
                            AppUtils.showKeyboard(searchInput);
                        }
                    }
                }.sendEmptyMessageDelayed(0, 250);
            }
        }
        refreshHistory(keyword);
    }

    private String getIntentKeyword() {
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getString(KEYWORD_EXTRA);
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty string, when the field is missing or empty, so callers test the
     * result with TextUtils.isEmpty.
     */
    private String getInputText() {
        return searchInput != null && !TextUtils.isEmpty(searchInput.getText()) ? searchInput.getText().toString() : null;
    }

    /**
     * setText fires the text watcher, so every call also runs onInputChanged. The cursor is then
     * placed at the end: for "shoes" the selection is set to 5.
     */
    private void setInputText(String value) {
        if (searchInput != null) {
            searchInput.setText(value);
            searchInput.requestFocus();
            if (value != null) {
                Selection.setSelection(searchInput.getText(), value.length());
            }
        }
    }

    private void setClearVisible(boolean visible) {
        if (clearButton != null) {
            // INVISIBLE hides the button but keeps its layout space, unlike GONE.
            clearButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * true means results mode and hides both the suggestion list and the clear-history row; false
     * shows both again.
     */
    private void setHistoryVisible(boolean visible) {
        if (resultListHost != null) {
            resultListHost.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (historyPanel != null) {
            if (visible) {
                historyPanel.setVisibility(View.GONE);
            } else {
                historyPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setStylePanelVisible(boolean visible) {
        if (stylePanel != null) {
            stylePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A non-empty keyword hides the keyboard, switches to results mode, shows the style panel and
     * loads results. An empty input only shows a toast and changes nothing else.
     */
    private void submitSearch() {
        String keyword = getInputText();
        if (!TextUtils.isEmpty(keyword)) {
            AppUtils.hideKeyboard(searchInput);
            setHistoryVisible(true);
            setStylePanelVisible(true);
            loadSearchResults(keyword);
        } else {
            ToastUtils.showShortText(getResources().getString(R.string.hite_search_empty));
        }
    }

    /**
     * First sets the adapter keyword that suggestListener compares against, then fills the list
     * with history matches at once. The clear-history row is shown only for an empty keyword that
     * has at least one history match. For TYPE_ALL and a non-empty keyword, a debounced remote
     * request is also queued.
     */
    private void updateSuggestions(String keyword) {
        if (searchAdapter != null) {
            searchAdapter.setKeyword(keyword);
            if (historyPanel != null) {
                historyPanel.setVisibility(View.GONE);
            }
            String[] values = searchSuggester.queryHistory(keyword);
            ArrayList<SearchHistoryItem> contents = searchSuggester.toItems(1, values);
            if (historyPanel != null && TextUtils.isEmpty(keyword) && contents != null && !contents.isEmpty()) {
                historyPanel.setVisibility(View.VISIBLE);
            }
            searchAdapter.setItems(searchSuggester.padItems(contents, displayMode));
            searchAdapter.notifyDataSetChanged();
            if(!TextUtils.isEmpty(keyword)) {
                if(searchType == SearchHistoryManager.TYPE_ALL){
                    if(suggestHandler != null) {
                        suggestHandler.removeMessages(MSG_SUGGEST);
                        Message msg = suggestHandler.obtainMessage(MSG_SUGGEST, new KeywordMessage(keyword));
                        suggestHandler.sendMessageDelayed(msg, 300);
                    }
                }
            }
        }
    }

    /**
     * Fetches related keywords, with the tag 50003 carrying the keyword and searchType to
     * suggestListener. The memory cache key is built from the protocol, searchType and reply
     * class, not the keyword, so all keywords of one type share one key. Once onDestroy has nulled
     * dataPullover, a late debounced message does nothing here.
     */
    private void requestSuggestions(String keyword) {
        if (dataPullover != null && !TextUtils.isEmpty(keyword)) {
            String url = buildSearchUrl(keyword, true);
            Bundle extras = createSearchArgs(keyword);
            String memCacheKey = dataPullover.buildCachePath(DataPullover.Protocol.ACT, "" + searchType, null, null, SearchRelateWordData.class);
            SearchRequestTag tag = SearchRequestTag.create(50003, extras);
            dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, url), SearchRelateWordData.class, tag,
                                                 memCacheKey, suggestListener, false);
        }
    }

    /**
     * Saves the keyword to history before the style layout loads the signed result URL, so the
     * entry shows up the next time history is queried.
     */
    private void loadSearchResults(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            searchSuggester.saveHistory(keyword);
            if (styleLayout != null) {
                String url = buildSearchUrl(keyword, false);
                styleLayout.loadWithFlags(UrlUtils.signUrl(null, url), true, false, false, true);
            }
        }
    }

    /**
     * With relate set, builds the suggestion URL, which carries only the keyword. Otherwise builds
     * the page-1 result URL: the history type uses the 4004 URL plus the current order, and any
     * other type uses 4002. Parameters are appended with "&", so each base URL must already hold a
     * query string. Example: history type, default order, "red shoes" gives base +
     * "&ordertype=1&orderid=0&pageindex=1&pagesize=20&keyword=red+shoes".
     */
    private String buildSearchUrl(String keyword, boolean relate) {
        StringBuilder builder = new StringBuilder();

        if (relate) {
            builder.append(ApiUrls.API_4003_URL);
            builder.append("&keyword=");
            builder.append(URLEncoder.encode(keyword));
        } else {
            if (searchType == SearchHistoryManager.TYPE_HISTORY) {
                builder.append(ApiUrls.API_4004_URL);

                SRowsItem item = getCurrentOrder();
                if (item != null) {
                    builder.append("&ordertype=");
                    builder.append(item.OrderType);
                    builder.append("&orderid=");
                    builder.append(item.OrderID);
                }
            } else {
                builder.append(ApiUrls.API_4002_URL);
            }

            builder.append("&pageindex=");
            builder.append(1);
            builder.append("&pagesize=");
            builder.append(PAGE_SIZE);
            builder.append("&keyword=");
            builder.append(URLEncoder.encode(keyword));
        }

        return builder.toString();
    }

    /**
     * Returns null for an empty keyword; requestSuggestions only calls this with a non-empty one.
     */
    private Bundle createSearchArgs(String keyword) {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(keyword)) {
            bundle = new Bundle();
            bundle.putString(KEYWORD_EXTRA, keyword);
            bundle.putInt(SEARCH_TYPE_EXTRA, searchType);
        }
        return bundle;
    }

    /**
     * Any edit, including one made by setInputText, returns to suggestion mode. The clear button
     * shows only when there is text, and the style panel is hidden. setHistoryVisible(false) makes
     * the clear row visible, but updateSuggestions hides it again unless the keyword is empty and
     * history matches.
     */
    private void onInputChanged(Editable s) {
        setClearVisible(s != null && s.length() > 0);
        setHistoryVisible(false);
        setStylePanelVisible(false);
        updateSuggestions(s != null ? s.toString() : "");
    }

    /**
     * Does the same history refill as updateSuggestions but never queues a remote suggestion
     * request.
     */
    private void refreshHistory(String keyword) {
        if (searchAdapter != null) {
            searchAdapter.setKeyword(keyword);
            if (historyPanel != null) {
                historyPanel.setVisibility(View.GONE);
            }
            String[] values = searchSuggester.queryHistory(keyword);
            ArrayList<SearchHistoryItem> contents = searchSuggester.toItems(1, values);
            if (historyPanel != null && TextUtils.isEmpty(keyword) && contents != null && !contents.isEmpty()) {
                historyPanel.setVisibility(View.VISIBLE);
            }
            searchAdapter.setItems(searchSuggester.padItems(contents, displayMode));
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (styleLayout != null) {
            styleLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(searchInput);
        if (styleLayout != null) {
            styleLayout.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (styleLayout != null) {
            styleLayout.onDestroy();
        }
        if (styleBuilder != null) {
            styleBuilder.releaseForms();
            styleBuilder = null;
        }
        if (dataPullover != null) {
            dataPullover.cancel();
            dataPullover = null;
        }
        if (drawablePullover != null) {
            drawablePullover.clearPendingViews();
            drawablePullover.recycle();
            drawablePullover.cancelTasks();
            drawablePullover = null;
        }
        if (styleDrawableObserver != null){
            styleDrawableObserver.recycleAll();
            styleDrawableObserver = null;
        }
        activeOrderView = null;
        super.onDestroy();
    }

    /**
     * Builds the clear-history footer row: 60 dp tall and centred, with a delete icon 12 dp left
     * of the text and a selector background. It also stores the row in historyPanel.
     */
    private View createHistoryPanel() {
        historyPanel = new LinearLayout(this);
        historyPanel.setOrientation(LinearLayout.VERTICAL);
        historyPanel.setBackgroundResource(R.drawable.item_selector);
        historyPanel.setGravity(Gravity.CENTER);
        TextView content = FontHelper.newTextView(this);
        content.setGravity(Gravity.CENTER);
        content.setText(getString(R.string.clear_search_history));
        content.setTextColor(getResources().getColor(R.color.common_high_light));
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        content.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_search_delete), null, null, null);
        content.setCompoundDrawablePadding(AppUtils.dpToPx(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(60));
        historyPanel.addView(content, params);
        return historyPanel;
    }

    /**
     * Hides the clear-history row.
     */
    public void checkPhoneCallState() {
        if (historyPanel != null) {
            historyPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void overrideExitAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void overrideEnterAnimation() {
        overridePendingTransition(0, 0);
    }

    /**
     * Only afterTextChanged is used, so onInputChanged sees the text after each edit is finished.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            onInputChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * The order bar is shown only for the history type when the zone config has at least one
     * JDSearchRows entry; otherwise it is hidden.
     */
    private void updateOrderPanel() {
        if (searchType == SearchHistoryManager.TYPE_HISTORY) {
            ZoneConfigData config = StyleZoneManager.getZoneConfig();
            if (config != null && config.JDSearchRows != null && !config.JDSearchRows.isEmpty()) {
                buildOrderPanel(config.JDSearchRows);
                orderContainer.setVisibility(View.VISIBLE);
            } else {
                orderContainer.setVisibility(View.GONE);
            }
        } else {
            orderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the old children, then adds one horizontal row in which every bar has weight 1 and
     * so gets an equal width (three entries, a third each). A 1 px divider with a 1 dp bottom
     * margin goes below the row.
     */
    private void buildOrderPanel(ArrayList<JDSearchItem> rows) {
        if (orderContainer != null) {
            orderContainer.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.HORIZONTAL);

            if (rows != null) {
                int len = rows.size();
                LinearLayout.LayoutParams kParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                kParams.weight = 1;
                for (int i = 0; i < len; i++) {
                    View item = createOrderBar(rows.get(i));
                    container.addView(item, kParams);
                }
            }
            orderContainer.addView(container, params);

            View line = new View(this);
            line.setBackgroundResource(R.color.common_line_color);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.px_1));
            lineParams.bottomMargin = AppUtils.dpToPx(1);
            orderContainer.addView(line, lineParams);
        }
    }

    /**
     * Inflates one bar; the up/down arrows are shown only for entries with two or more rows.
     * Highlighting at build time compares against getCurrentOrder. During the first build no bar
     * has a tag yet, so that is the default of type 1, id 0, and a title is highlighted when its
     * first row has OrderType 1.
     */
    private View createOrderBar(final JDSearchItem item) {
        View bar = View.inflate(this, R.layout.style_order_bar, null);
        if (item != null) {
            final TextView title = (TextView) bar.findViewById(R.id.title);
            title.setText(item.Title);

            final View orderPanel = bar.findViewById(R.id.orderPanel);
            orderPanel.setVisibility(View.GONE);

            final ImageView up = (ImageView) bar.findViewById(R.id.ic_up);
            final ImageView down = (ImageView) bar.findViewById(R.id.ic_down);
            if (item.SRows != null && !item.SRows.isEmpty()) {
                final SRowsItem activeItem = getCurrentOrder();
                if (item.SRows.size() == 1) {
                    SRowsItem kitem = item.SRows.get(0);
                    title.setTextColor(getResources().getColor((kitem.OrderType == activeItem.OrderType) ? R.color.common_high_light : R.color.common_title_color));
                } else if (item.SRows.size() > 1) {
                    SRowsItem kitem0 = item.SRows.get(0);
                    SRowsItem kitem1 = item.SRows.get(1);
                    up.setImageResource(kitem0.OrderType == activeItem.OrderType && kitem0.OrderID == activeItem.OrderID ? R.drawable.ic_up_sel : R.drawable.ic_up_nor);
                    down.setImageResource(kitem1.OrderType == activeItem.OrderType && kitem1.OrderID == activeItem.OrderID ? R.drawable.ic_down_sel : R.drawable.ic_down_nor);
                    title.setTextColor(getResources().getColor((kitem0.OrderType == activeItem.OrderType) ? R.color.common_high_light : R.color.common_title_color));
                    orderPanel.setVisibility(View.VISIBLE);
                }

                // On click, the previous active bar is reset, this bar's title is highlighted, the
                // chosen row is stored as this bar's tag, and a search is submitted.
                bar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item != null && item.SRows != null) {
                            // Removes the highlight and arrow selection from the previously active
                            // bar before this one is marked.
                            if (activeOrderView != null) {
                                ((TextView) activeOrderView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.common_title_color));
                                ((ImageView) activeOrderView.findViewById(R.id.ic_up)).setImageResource(R.drawable.ic_up_nor);
                                ((ImageView) activeOrderView.findViewById(R.id.ic_down)).setImageResource(R.drawable.ic_down_nor);
                            }
                            title.setTextColor(getResources().getColor(R.color.common_high_light));
                            // A bar with a single row always selects that row.
                            if (item.SRows.size() == 1) {
                                SRowsItem kitem = item.SRows.get(0);
                                v.setTag(kitem);
                            } else if (item.SRows.size() > 1) {
                                // toggle between ascending and descending order of the same type
                                SRowsItem activeItem = getCurrentOrder();
                                SRowsItem kitem0 = item.SRows.get(0);
                                SRowsItem kitem1 = item.SRows.get(1);
                                // getCurrentOrder still reads the previously active bar here,
                                // because activeOrderView is only updated below. With rows A (type
                                // 2, id 1) and B (type 2, id 2): if A is current, the tag becomes
                                // B with the down arrow selected; if B is current, it becomes A
                                // with the up arrow; if another type is current, it becomes A. So
                                // repeated taps on one bar alternate direction.
                                if (kitem0.OrderType == activeItem.OrderType) {
                                    if (kitem0.OrderID == activeItem.OrderID) {
                                        v.setTag(kitem1);
                                        up.setImageResource(R.drawable.ic_up_nor);
                                        down.setImageResource(R.drawable.ic_down_sel);
                                    } else if (kitem1.OrderID == activeItem.OrderID) {
                                        v.setTag(kitem0);
                                        up.setImageResource(R.drawable.ic_up_sel);
                                        down.setImageResource(R.drawable.ic_down_nor);
                                    }
                                } else {
                                    v.setTag(kitem0);
                                    up.setImageResource(R.drawable.ic_up_sel);
                                    down.setImageResource(R.drawable.ic_down_nor);
                                }
                            }
                            // submitSearch builds the URL from the tag just set, through
                            // getCurrentOrder.
                            activeOrderView = v;
                            submitSearch();
                        }
                    }
                });
                // The first bar with rows becomes active, so a later click has a previous bar to
                // reset. Its tag stays unset, so the default order applies until a bar is clicked.
                if (activeOrderView == null) {
                    activeOrderView = bar;
                }
            }
        }
        return bar;
    }

    /**
     * Returns the active bar's tag when it is an SRowsItem. Otherwise it returns a new default
     * order of type 1, id 0, created fresh on each call.
     */
    private SRowsItem getCurrentOrder() {
        SRowsItem subItem;
        if (activeOrderView != null && activeOrderView.getTag() instanceof SRowsItem) {
            subItem = (SRowsItem) activeOrderView.getTag();
        } else {
            subItem = new SRowsItem();
            subItem.OrderID = 0;
            subItem.OrderType = 1;
        }
        return subItem;
    }

    /**
     * Request options that carry the argument bundle through the fetch back to suggestListener.
     */
    private static class SearchRequestTag extends PullOptions {

        public Bundle args;

        public SearchRequestTag(int tag) {
            super(tag);
        }

        public String getExtraString(String name) {
            // Returns null when there are no arguments or the name is empty.
            return args != null && !TextUtils.isEmpty(name) ? args.getString(name) : null;
        }

        public static SearchRequestTag create(int tag, Bundle args) {
            SearchRequestTag rt = new SearchRequestTag(tag);
            rt.args = args;
            return rt;
        }
    }

    /**
     * Wraps the keyword as Message.obj, so suggestHandler can recognise it with instanceof.
     */
    private class KeywordMessage{
        public String keyword;

        public KeywordMessage(String kw){
            this.keyword = kw;
        }
    }
}
