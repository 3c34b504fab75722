/*
 * Base screen for style pages: it reloads content when the session user changes or a reload is
 * requested, and applies coupon updates that arrive by broadcast. onCreate records the current
 * session id and registers a StyleBroadcastRegistrar with bundleHandler; onDestroy unregisters it.
 * On each resume, checkUserChanged compares the session id with the recorded one. If it changed,
 * or setReloadFlags asked for a forced refresh, reloadStyle calls the subclass hook onStateChanged
 * and clears the flags. Broadcast bundles go to checkCouponArgs and then applyCouponData, which
 * pushes coupon data into form views of styleLayout.
 */
package com.lorvotor.trial.style;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.style.form.StyleForm;
import com.lorvotor.trial.style.view.FormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsExFormView;
import com.lorvotor.trial.style.view.StyleGoodCouponsFormView;
import com.lorvotor.trial.style.view.StyleLayout;
import com.lorvotor.trial.style.view.StyleListView;
import com.lorvotor.trial.style.view.StyleView;

public class BaseStyleActivity extends BaseActivity {
    /**
     * Assigned by subclasses; while it is null, both broadcast handlers return without doing
     * anything.
     */
    protected StyleLayout styleLayout;

    private StyleBroadcastRegistrar broadcastRegistrar;

    /**
     * forceRefresh makes the next resume reload even without a user change, and keepHistory is
     * passed on to onStateChanged. reloadStyle clears both.
     */
    private boolean forceRefresh = false;
    private boolean keepHistory = false;

    private String userId = null;

    private Activity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPhoneCallState();
        initViews();

        // Assigned before the registrar is created, so bundleHandler has the host by the time
        // broadcasts are registered for.
        hostActivity = this;
        broadcastRegistrar = new StyleBroadcastRegistrar(this, bundleHandler);
        broadcastRegistrar.register();
    }

    private void checkPhoneCallState() {
        userId = SessionManager.getSessionId();
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    private void initViews() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected final boolean shouldReload(boolean changed) {
        return changed || forceRefresh;
    }

    public final void setReloadFlags(boolean forceRefresh, boolean keepHistory) {
        this.forceRefresh = forceRefresh;
        this.keepHistory = keepHistory;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected final boolean checkUserChanged() {
        String curUserId = SessionManager.getSessionId();
        // Null-safe comparison: null against null counts as unchanged, while null against "a" or
        // "a" against null counts as changed. The new id is recorded so the same change is
        // reported only once.
        boolean changed = curUserId != null ? !curUserId.equals(userId) : userId != null;
        if (changed) {
            userId = curUserId;
        }
        return changed;
    }

    @Override
    protected void onResume() {
        super.onResume();

        final boolean changed = checkUserChanged();
        if (shouldReload(changed)) {
            reloadStyle(changed);
        }
    }

    /**
     * Always asks for cleared data. The session id is read again after the hook, so a session
     * change made inside onStateChanged is not reported again on the next resume.
     */
    protected final void reloadStyle(boolean changed) {
        onStateChanged(changed, true, keepHistory);
        // 重置刷新标记
        setReloadFlags(false, false);
        userId = SessionManager.getSessionId();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (broadcastRegistrar != null) {
            broadcastRegistrar.unregister();
        }
        super.onDestroy();
    }

    public void onStateChanged(boolean userChanged, boolean clearData, boolean keepHistory) {}

    public View getRootView() {
        return null;
    }

    private StyleBroadcastRegistrar.BroadcastListener bundleHandler = new StyleBroadcastRegistrar.BroadcastListener() {
        @Override
        public void onReceive(Bundle bundle) throws Exception {
            checkCouponArgs(hostActivity, bundle, styleLayout);
        }

        @Override
        public void onRefresh(Bundle bundle) throws Exception {
            applyCouponData(hostActivity, bundle, styleLayout);
        }
    };

    public static void applyCouponData(Activity host, Bundle bundle, StyleLayout sl) throws Exception {
        if (host == null || bundle == null || sl == null) {
            return;
        }

        // A bundle with no type gives -1, which matches no handled type, so no form is updated.
        int type = bundle.getInt(StyleBroadcastReceiver.EXTRA_KEY_TYPE, -1);

        final StyleListView slv = sl.getStyleListView();
        if (slv != null) {
            final int childCount = slv.getChildCount();
            // Only the list's current child views are scanned; a StyleView without a form view is
            // skipped.
            for (int i = 0; i < childCount; i++) {
                View child = slv.getChildAt(i);
                if (child != null && child instanceof StyleView) {
                    StyleView zone = (StyleView) child;
                    if (zone != null) {
                        FormView fv = zone.getFormView();
                        if (fv == null) {
                            continue;
                        }
                        if (type == StyleBroadcastReceiver.TYPE_COUPON) {
                            StyleForm.CoupousEntity data = (StyleForm.CoupousEntity) bundle.getSerializable(StyleBroadcastReceiver.EXTRA_KEY_DATA);
                            // 遍历表单刷新优惠券数据
                            if (fv instanceof StyleGoodCouponsFormView) {
                                StyleGoodCouponsFormView scv = (StyleGoodCouponsFormView) fv;
                                // Scanning stops at the first coupon form whose update returns
                                // true; forms that return false let the scan go on to later
                                // children.
                                if (scv.updateCollection(data)) {
                                    return;
                                }
                            } else
                                if (fv instanceof StyleGoodCouponsExFormView) {
                                    StyleGoodCouponsExFormView sce = (StyleGoodCouponsExFormView) fv;
                                    if (sce.refreshCollection(data)) {
                                        return;
                                    }
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only checks its arguments for null and returns. The receiver calls it before applyCouponData
     * for each broadcast.
     */
    public static void checkCouponArgs(Activity host, Bundle bundle, StyleLayout sl) throws Exception {
        if (host == null || bundle == null || sl == null) {
            return;
        }
    }

}
