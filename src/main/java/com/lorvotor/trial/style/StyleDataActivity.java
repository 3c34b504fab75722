/*
 * Style page built from form data passed in the starting intent instead of fetched by URL. Setup
 * follows the URL-based page: a zone manager, data and image loaders and the shared bitmap cache
 * are created, attached to the StyleLayout, and released in onDestroy. The intent's StyleFormData
 * is then delivered straight to the layout through onDataReceived. The title comes from the intent
 * or, when that is empty, from the form caption or the error title.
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

public class StyleDataActivity extends BaseStyleActivity implements View.OnClickListener {
    /** 传递的数据 */
    public static final String KEY_DATA = "param_key_data";
    /** 传递的页面标题 */
    public static final String KEY_TITLE = "param_key_title";

    private ViewGroup rootView;
    private TextView titleLabel;

    private StyleZoneManager viewBuilder;
    private DataPullover dataPullover;
    private ImageLoader drawablePullover;
    private BitmapCache drawableObserver;

    /**
     * Read from the intent as a Serializable; it is null when the extra is missing and is handed
     * to the layout as it is.
     */
    private StyleFormData formData;
    private String title;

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
        // A reload requested by BaseStyleActivity refreshes the layout in place; unlike the URL
        // page, no history state is saved or restored here.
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
    protected void onPause() {
        super.onPause();
        if (styleLayout != null) {
            styleLayout.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (styleLayout != null) {
            styleLayout.onDestroy();
        }

        // The layout is torn down first; then each helper is released and its field set to null,
        // in the same order as the URL page.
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
        drawableObserver = BitmapCache.getInstance();

        formData = (StyleFormData) getIntent().getSerializableExtra(KEY_DATA);
        // title may be null; showTitle then leaves the title bar alone until form data arrives.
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

        // Instead of load, the intent's form data goes straight to onDataReceived after setMode,
        // so this page needs no URL.
        styleLayout.setMode(0);
        styleLayout.onDataReceived(formData, new DataPullover.PullOptions(0));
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

    /**
     * A null or empty text is ignored, so the title bar keeps its previous value.
     */
    private void showTitle(String text) {
        if (titleLabel != null && !TextUtils.isEmpty(text)) {
            titleLabel.setText(text);
        }
    }

    private StyleLayout.OnFormDataListener layoutListener = new StyleLayout.OnFormDataListener() {
        @Override
        public void onDataUpdated(StyleFormData fd) {
            // The form caption is shown only when the intent supplied no title.
            if (fd != null && TextUtils.isEmpty(title)) {
                if (fd.Form != null) {
                    showTitle(fd.Form.Caption);
                }
            }
        }

        @Override
        public void onDataCleared(StyleFormData data) {
            // When the intent gave no title, clearing the data shows the error title.
            if (TextUtils.isEmpty(title)) {
                showTitle(getResources().getString(R.string.error_title));
            }
        }
    };

}
