/*
 * Base activity that shows a subclass-supplied WebView with a title bar, a loading layout and an
 * error layout with a reload button. onCreate reads the URL, title and flags from saved state or
 * from the launch intent. It then builds the helper objects before the views. Page events arriving
 * at pageCallback show the loading state when a page starts. When a page finishes they hide
 * loading, unblock images, update the title and hide the error before calling the subclass hook. A
 * static reload flag set by requestReload makes the next resumed instance reload its page.
 */
package com.lorvotor.trial.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.ndaction.NdHandler;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.UrlUtils;

public abstract class BaseBrowserActivity extends BaseActivity {
    /**
     * Length of the scroll to the top that runs when the title is tapped.
     */
    private static final int SCROLL_DURATION_MS = 1000;
    /**
     * Static, so it is shared by every instance; the first onResume that sees it clears it, with
     * or without a WebView.
     */
    private static boolean needReload;

    /**
     * Acted on once: history is cleared after the next page finish or error, and the flag is then
     * reset.
     */
    protected boolean needClearHistory = false;
    protected boolean appendSessionId = true;
    /**
     * When true, initViews hides the title bar.
     */
    protected boolean isJdH5 = false;

    private ViewGroup contentContainer;
    private WebGroup.InnerWebView webView;
    private CouponShareBar webViewController;

    private String lastUrl;
    private String lastTitle;
    private String lastImgUrl;

    private View backButton;
    private View homeButton;
    private View closeButton;
    private View titleBackButton;
    private TextView titleLabel;

    private DataPullover dataPullover;
    private ImageLoader pulloverManager;
    private BitmapCache sessionTracker;

    private View loadingLayout;
    private View loadView;
    private ImageView loadBarImage;
    private ProgressBar progressBar;
    private View errorLayout;

    /**
     * Starts true and is cleared for good by hideLoadingLayout. Only the first load therefore
     * hides the WebView and shows the full load view; later loads show the progress bar instead.
     */
    private boolean showLoading = true;
    /**
     * Set by showError and cleared only by the reload button; while set, hideError does nothing
     * and updateTitle shows the error title.
     */
    private boolean loadFailed = false;

    /**
     * Launch intent extras read by onCreate on a fresh start.
     */
    public static final String KEY_VISIT_URL = "code_visit_url";
    public static final String KEY_VISIT_TITLE = "code_visit_title";
    public static final String KEY_VISIT_IMG_URL = "last_visit_img_url";
    public static final String KEY_SHOW_USER_INFO = "ShowUserInfo";

    /**
     * Bundle keys; KEY_APPEND_SESSION_ID and KEY_CODE_ID_JD_H5 are also read as intent extras.
     */
    public static final String KEY_LAST_URL = "last_url";
    public static final String KEY_LAST_TITLE = "last_title";
    public static final String KEY_LAST_BUTTON = "last_button";
    public static final String KEY_LAST_SESSION_ID = "last_settion_id";
    public static final String KEY_LAST_SELECT_INDEX = "last_select_index";
    public static final String KEY_APPEND_SESSION_ID = "need_to_append_sessionid";

    public static final String KEY_CODE_ID_JD_H5 = "code_id_jd_h5";

    protected View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the R.id.back id is handled; clicks from other views are ignored.
            switch (v.getId()) {
                case R.id.back:
                    // Steps back through web history first and finishes the page only when there
                    // is none.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finishPage();
                    }
                    break;
            }
        }
    };

    protected SuperWebViewClient.WebClientListener pageCallback = new SuperWebViewClient.WebClientListener() {

        @Override
        public void onPageStarted2(String url) {
            showLoadingState();
            if (webViewController != null) {
                webViewController.updateUrl(url);
            }
            // The WebView is hidden only during the first load, before hideLoadingLayout has
            // cleared showLoading.
            if (showLoading) {
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPageFinished2() {
            if (webView != null) {
                hideLoadingLayout();
                // Network images are allowed again once the page has finished.
                webView.getSettings().setBlockNetworkImage(false);
                updateTitle();

                hideLoadingLayout();
                hideError();
                // Clearing here means later back steps cannot return past this page.
                if (needClearHistory) {
                    webView.clearHistory();
                    needClearHistory = false;
                }
                onPageFinished();
            }
        }

        @Override
        public void onUrlLoading(String url) {
        }

        @Override
        public void onError() {
            // Also done on error, so a one-time clear still happens when the page fails.
            if (needClearHistory) {
                webView.clearHistory();
                needClearHistory = false;
            }
        }

        @Override
        public void onErrorReset() {
            // Shows the error layout and sets loadFailed, which holds until the reload button is
            // pressed.
            showError();
        }

        @Override
        public boolean shouldOverrideUrl(String url) {
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves every touch to the WebView's normal handling.
            return false;
        }
    };

    protected DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                    final String mimetype, final long contentLength) {
            // Downloads go to another app through ACTION_VIEW; if none can handle the URI the
            // error is only logged.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity uses its bundle. lastImgUrl comes only from the intent, since it is
        // never saved. restoreButton gets -1 when no button index was saved.
        if (savedInstanceState != null) {
            lastUrl = savedInstanceState.getString(KEY_LAST_URL);
            lastTitle = savedInstanceState.getString(KEY_LAST_TITLE);
            restoreButton(savedInstanceState.getInt(KEY_LAST_BUTTON, -1));
            appendSessionId = savedInstanceState.getBoolean(KEY_APPEND_SESSION_ID, true);
            isJdH5 = savedInstanceState.getBoolean(KEY_CODE_ID_JD_H5, false);
        } else {
            lastUrl = getIntent().getStringExtra(KEY_VISIT_URL);
            lastTitle = getIntent().getStringExtra(KEY_VISIT_TITLE);
            lastImgUrl = getIntent().getStringExtra(KEY_VISIT_IMG_URL);
            appendSessionId = getIntent().getBooleanExtra(KEY_APPEND_SESSION_ID, true);
            isJdH5 = getIntent().getBooleanExtra(KEY_CODE_ID_JD_H5, false);
        }

        // Helpers are built before views; initViews uses the subclass's WebView hook.
        initManagers();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads once per requestReload.
        if (needReload) {
            if (webView != null) {
                webView.reload();
            }
            needReload = false;
        }
        // Helpers and the share bar are rebuilt on every resume, replacing those made in onCreate.
        initManagers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's current URL, falling back to lastUrl once the WebView is gone; only
        // the URL and title are written here.
        outState.putString(KEY_LAST_URL, webView != null ? webView.getUrl() : getLastUrl());
        outState.putString(KEY_LAST_TITLE, lastTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always finishes the page without walking web history, unlike the
        // on-screen back button.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishPage();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void reloadOriginalUrl() {
        try {
            if (webView != null) {
                // Reloads the WebView's original URL after UrlUtils.replaceSessionId rewrites it;
                // any exception is logged and the page is left unchanged.
                String newUrl = UrlUtils.replaceSessionId(webView.getOriginalUrl());
                webView.loadUrl(newUrl);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void finishPage() {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // destroy web view
        if (webView != null) {
            // The client is detached and loading stopped before the enclosing group is destroyed,
            // so no further page callbacks reach this activity.
            webView.setWebViewClient(null);
            webView.stopLoading();

            webView.getWebGroup().destroy();
            webView = null;
        }

        if (dataPullover != null) {
            dataPullover.cancel();
            dataPullover = null;
        }
        if (pulloverManager != null) {
            // The image loader drops pending views, recycles and cancels its tasks before the
            // reference is cleared.
            pulloverManager.clearPendingViews();
            pulloverManager.recycle();
            pulloverManager.cancelTasks();
            pulloverManager = null;
        }

        if (sessionTracker != null) {
            // Recycles everything in the cache obtained from BitmapCache.getInstance.
            sessionTracker.recycleAll();
            sessionTracker = null;
        }

        super.onDestroy();
    }

    // init web view
    protected abstract WebGroup.InnerWebView checkPhoneCallState();

    protected abstract NdHandler createActionHandler();

    protected abstract ViewGroup createContentContainer();

    protected abstract void setSelectedTab(int index);

    /**
     * No-op by default; receives -1 when no button index was saved.
     */
    protected void restoreButton(int btnIndex) {
    }

    protected String getLastTitle() {
        return lastTitle;
    }

    protected String getLastUrl() {
        return lastUrl;
    }

    protected void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    protected String getLastImgUrl() {
        return lastImgUrl;
    }

    protected void setLastImgUrl(String lastImgUrl) {
        this.lastImgUrl = lastImgUrl;
    }

    protected abstract void onPageFinished();

    protected abstract void onPageError();

    protected abstract void onPageReady();

    public void showLoadingState() {
        // Native mode skips the loading UI entirely.
        if (!isNativeMode()) {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            if (loadView != null) {
                // After the first load only the progress bar shows; during the first load the full
                // load view shows instead.
                if (!showLoading) {
                    loadView.setVisibility(View.INVISIBLE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadView.setVisibility(View.VISIBLE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    protected abstract boolean isNativeMode();

    protected abstract void setLoading(boolean isDetach);

    public void hideLoadingLayout() {
        // Also ends first-load mode, so later starts keep the WebView visible.
        showLoading = false;
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isLoadingVisible() {
        return loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE;
    }

    protected void updateBackButton() {
        if (backButton != null) {
            // The back button is shown only while web history allows going back.
            if (webView != null && webView.canGoBack()) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    protected void updateTitle() {
        // A title from the intent or saved state always wins over the page title.
        String title = lastTitle;
        if (TextUtils.isEmpty(lastTitle)) {
            title = webView.getTitle();
            // Example: lastTitle empty and page title "A" gives "A", cached in lastTitle so later
            // pages keep showing it; after a failure the error string is shown but not cached.
            if (loadFailed) {
                title = getString(R.string.error_title);
            } else {
                lastTitle = title;
            }
        }

        // An empty result leaves the label's text unchanged.
        if (!TextUtils.isEmpty(title) && titleLabel != null) {
            titleLabel.setText(title);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        contentContainer = (ViewGroup) findViewById(R.id.shop_content);
        // The subclass hook must return a non-null WebView, because it is used at once.
        webView = checkPhoneCallState();
        webView.setFocusable(true);

        webView.requestFocus();
        webView.setOnTouchListener(touchListener);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        View v = findViewById(R.id.shop_titlebar);
        v.setVisibility(isJdH5 ? View.GONE : View.VISIBLE);

        titleLabel = (TextView) findViewById(R.id.name_label);
        titleLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.smoothScrollTo(0, 0, SCROLL_DURATION_MS);
                }
            }
        });

        // Shows the intent or saved title before the first page loads.
        updateTitle();

        loadingLayout = findViewById(R.id.zone_load_layout);
        // The loading layout must be a LinearLayout, or absent.
        initLoadView((LinearLayout) loadingLayout);
        initErrorLayout();

        backButton = findViewById(R.id.back);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }
        if (homeButton != null) {
            this.homeButton.setOnClickListener(backClickListener);
        }
        if (closeButton != null) {
            this.closeButton.setOnClickListener(backClickListener);
        }
        if (titleBackButton != null) {
            this.titleBackButton.setOnClickListener(backClickListener);
        }
    }

    private void initManagers() {
        dataPullover = new DataPullover();
        pulloverManager = new ImageLoader();
        // The bitmap cache is a shared instance, while the other two helpers are created new on
        // each call.
        sessionTracker = BitmapCache.getInstance();

        // The share bar gets the same helpers and is told the URL at each page start.
        webViewController = new CouponShareBar(this, dataPullover, pulloverManager, sessionTracker);
    }

    /**
     * Static, so it makes whichever instance resumes next reload its page.
     */
    public static void requestReload() {
        needReload = true;
    }

    private void initLoadView(LinearLayout groupDetach) {
        if (groupDetach != null) {
            loadView = groupDetach.findViewById(R.id.loadView);
            loadBarImage = (ImageView) groupDetach.findViewById(R.id.loadBar);
            ((AnimationDrawable) loadBarImage.getBackground()).start();
            progressBar = (ProgressBar) groupDetach.findViewById(R.id.progressBar);
        }
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.error_layout);
        // Being clickable keeps taps on the error screen from reaching the views beneath it.
        errorLayout.setClickable(true);
        Button button = (Button) errorLayout.findViewById(R.id.reloadbtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.reload();
                    // loadFailed is cleared so that the next page finish can hide the error layout
                    // again.
                    setLoading(true);
                    loadFailed = false;
                }
            }
        });

        errorLayout.setVisibility(View.GONE);
    }

    public void showError() {
        // The WebView is hidden only while it is attached to a parent.
        if (webView != null && webView.getParent() != null) {
            webView.setVisibility(View.GONE);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
        loadFailed = true;
    }

    public void hideError() {
        // Does nothing while the load has failed, so a late finish event cannot cover the error
        // screen before a reload.
        if (!loadFailed) {
            if (webView != null && webView.getParent() != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (errorLayout != null) {
                errorLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isError() {
        return loadFailed;
    }
}
