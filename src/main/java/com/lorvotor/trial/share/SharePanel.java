/*
 * Shows a bottom-anchored dialog of share targets and hands the chosen platform code to a caller's
 * OnShareListener or, when there is none, to ShareHelper. Each show dismisses any open dialog and
 * rebuilds the view, so setWeixinOnly and setHideSina take effect only if called before show.
 * share skips the dialog and shares straight to the given platform. The hosting activity must
 * forward onActivityResult so that ShareHelper receives results.
 */
package com.lorvotor.trial.share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.umeng.ShareHelper;
import com.solmevo.trial.util.AppUtils;

import java.util.ArrayList;

public class SharePanel {

    private Activity activity;
    private ShareHelper.ShareData shareData;
    private CustomAlertDialog dialog;
    private ShareHelper shareHelper;
    private OnShareListener shareListener;
    /**
     * When true, qq and sina are hidden; this takes precedence over hideSina.
     */
    private boolean weixinOnly = false;
    private String unusedText;
    private boolean hideSina = false;
    private ArrayList<String> unusedList = new ArrayList();

    public SharePanel(Activity activity) {
        this.activity = activity;
        this.shareHelper = new ShareHelper(activity);
    }

    public void show(ShareHelper.ShareData shareData) {
        show(shareData, null);
    }

    /**
     * A null listener means shareTo handles clicks. The data and listener stay until the next show
     * or share call.
     */
    public void show(ShareHelper.ShareData shareData, OnShareListener listener) {
        this.shareData = shareData;
        this.shareListener = listener;
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = new CustomAlertDialog.Builder(this.activity).create();
        this.dialog.setBottomAnchored(true);
        this.dialog.setCustomView(createDialogView());
        this.dialog.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.shareHelper != null) {
            this.shareHelper.onActivityResult2(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
    }

    private View createDialogView() {
        View view = View.inflate(this.activity, R.layout.dialog_share, null);

        view.findViewById(R.id.share_weixin).setOnClickListener(clickListener);
        view.findViewById(R.id.share_weixincircle).setOnClickListener(clickListener);
        // Hidden buttons get no click listener.
        if (weixinOnly) {
            view.findViewById(R.id.share_qq).setVisibility(View.GONE);
            view.findViewById(R.id.share_sina).setVisibility(View.GONE);
        } else if (hideSina) {
            view.findViewById(R.id.share_qq).setOnClickListener(clickListener);
            view.findViewById(R.id.share_sina).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.share_qq).setOnClickListener(clickListener);
            view.findViewById(R.id.share_sina).setOnClickListener(clickListener);
        }
        return view;
    }

    /**
     * Platform codes: weixin 2, weixincircle 1, qq 4, sina 3. When a listener is set, the code
     * goes only to the listener and nothing is shared here. The dialog is dismissed after any
     * click that passes the first check.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Returns without sharing or dismissing when AppUtils.isStatePair is false for the
            // view's hash code and 1000.
            if (!AppUtils.isStatePair(v.hashCode(), 1000)) {
                return;
            }
            switch (v.getId()) {
                case R.id.share_weixin:
                    if (shareListener != null) {
                        shareListener.onShare(2);
                    } else {
                        shareTo(2);
                    }
                    break;
                case R.id.share_weixincircle:
                    if (shareListener != null) {
                        shareListener.onShare(1);
                    } else {
                        shareTo(1);
                    }
                    break;
                case R.id.share_qq:
                    if (shareListener != null) {
                        shareListener.onShare(4);
                    } else {
                        shareTo(4);
                    }
                    break;
                case R.id.share_sina:
                    if (shareListener != null) {
                        shareListener.onShare(3);
                    } else {
                        shareTo(3);
                    }
                    break;
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Writes the platform code into the ShareData object itself, so the caller's object keeps it.
     * Null data or a null helper means nothing happens.
     */
    private void shareTo(int type) {
        if (shareData != null && shareHelper != null) {
            shareData.sharePlatform = type;
            shareHelper.setShareData(shareData);
            shareHelper.share();
        }
    }

    /**
     * Replaces the stored data, so a later dialog click without a new show shares this data.
     */
    public void share(int type, ShareHelper.ShareData data) {
        this.shareData = data;
        shareTo(type);
    }

    public void setWeixinOnly(boolean weixinOnly) {
        this.weixinOnly = weixinOnly;
    }

    public void setHideSina(boolean hideSina) {
        this.hideSina = hideSina;
    }

    public interface OnShareListener {
        public void onShare(int type);
    }
}
