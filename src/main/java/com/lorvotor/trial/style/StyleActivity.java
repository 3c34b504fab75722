/*
 * Style page loaded from a URL passed in the starting intent. onCreate creates a zone manager,
 * data and image loaders and the shared bitmap cache, hands them to the StyleLayout and loads the
 * URL. When the intent has no title, the form caption fills the title bar, or the error title does
 * when data is cleared. onPause saves the layout's history state. onNewIntent then loads a new
 * URL, reloads on a user change or forced refresh, or restores that saved state. onDestroy tears
 * down the layout and each helper.
 */
package com.lorvotor.trial.style;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.BitmapCache;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.lorvotor.trial.style.view.StyleLayout;

public class StyleActivity extends BaseStyleActivity implements View.OnClickListener {
    /** 传递的目标地址 */
    public static final String KEY_VISIT_URL = "code_visit_url";
    /** 传递的页面标题 */
    public static final String KEY_TITLE = "param_key_title";

    private ViewGroup rootView;
    private TextView titleLabel;

    private StyleZoneManager viewBuilder;
    private DataPullover dataPullover;
    private ImageLoader drawablePullover;
    private BitmapCache drawableObserver;

    private String visitUrl;
    private String title;

    /**
     * Captured in onPause, and restored in onNewIntent when the new intent neither carries a URL
     * nor triggers a reload.
     */
    private StyleLayout.HistoryState historyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);
        rootView = (ViewGroup) findViewById(R.id.root_view_id);
        systemBarManager.adjustTitleBar(rootView.findViewById(R.id.titleBar));

        checkPhoneCallState();
        initViews();
    }

    @Override
    public boolean tryFinishIfNeeded() {
        finish();
        return true;
    }

    @Override
    public void onStateChanged(boolean userChanged, boolean clearData, boolean keepHistory) {
        super.onStateChanged(userChanged, clearData, keepHistory);
        // styleLayout is assigned in initViews; refresh receives the clearData and keepHistory
        // values chosen by reloadStyle.
        if (styleLayout != null) {
            styleLayout.refresh(clearData, keepHistory);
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent below reads the new extras instead of those the
        // activity started with.
        setIntent(intent);

        final String newUrl = getIntent().getStringExtra(KEY_VISIT_URL);
        // checkUserChanged runs before the branch, so it records the new session id even when a
        // new URL wins; that change is then not reported again on the next resume.
        final boolean changed = checkUserChanged();
        if (!TextUtils.isEmpty(newUrl)) {
            if (styleLayout != null) {
                styleLayout.loadWithFlags(newUrl, false, true, false, false);
            }
        } else
            if (shouldReload(changed)) {
                reloadStyle(changed);
            } else
                if (styleLayout != null) {
                    styleLayout.setHistoryState(historyState);
                }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (styleLayout != null) {
            historyState = styleLayout.buildHistoryState();
            styleLayout.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (styleLayout != null) {
            styleLayout.onDestroy();
        }

        // The layout is torn down before the helpers it was given; each helper is then released
        // and its field set to null.
        if (viewBuilder != null) {
            viewBuilder.releaseForms();
            viewBuilder = null;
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
        if (drawableObserver != null) {
            drawableObserver.recycleAll();
            drawableObserver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkPhoneCallState() {
        viewBuilder = new StyleZoneManager();
        dataPullover = new DataPullover();
        drawablePullover = new ImageLoader();
        // Helpers are created here, before initViews attaches them to styleLayout. The URL and
        // title come from the starting intent and are null when the extras are missing.
        drawableObserver = BitmapCache.getInstance();

        visitUrl = getIntent().getStringExtra(KEY_VISIT_URL);
        title = getIntent().getStringExtra(KEY_TITLE);
    }

    private void initViews() {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.common_back).setOnClickListener(this);
        titleLabel = (TextView) rootView.findViewById(R.id.name_label);
        showTitle(title);

        styleLayout = (StyleLayout) rootView.findViewById(R.id.styleLayout);
        styleLayout.setListener(layoutListener);
        styleLayout.setDrawablePullover(drawablePullover);
        styleLayout.setStyleViewBuilder(viewBuilder);
        styleLayout.setDataPullover(dataPullover);
        styleLayout.setStyleDrawableObserver(drawableObserver);
        // Loading starts only after the listener and every helper are attached to the layout.
        styleLayout.load(visitUrl, false);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_back) {
            finish();
        }
    }

    private void showTitle(String text) {
        // A null or empty text leaves the current title unchanged.
        if (titleLabel != null && !TextUtils.isEmpty(text)) {
            titleLabel.setText(text);
        }
    }

    private StyleLayout.OnFormDataListener layoutListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData fd) {
            // The form caption is used only when the intent supplied no title, so a title from the
            // intent is never replaced.
            if (fd != null && TextUtils.isEmpty(title)) {
                if (fd.Form != null) {
                    showTitle(fd.Form.Caption);
                }
            }
        }

        @Override
        public void onDataCleared(StyleFormData data) {
            // When data is cleared and the intent gave no title, the error title string is shown
            // instead.
            if (TextUtils.isEmpty(title)) {
                showTitle(getResources().getString(R.string.error_title));
            }
        }
    };

}
