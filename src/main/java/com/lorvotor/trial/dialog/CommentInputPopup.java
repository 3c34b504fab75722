/*
 * Shows a full-screen, focusable popup over the Activity's decor view, using one comment-input
 * layout that is inflated in the constructor and reused on every show. Each show detaches that
 * view from any earlier parent, builds a new PopupWindow, and tracks visibility in the shown flag,
 * which the dismiss listener clears. Back key presses on the content view dismiss the popup.
 */
package com.lorvotor.trial.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lorvotor.trial.R;
import com.lorvotor.trial.style.view.StyleLayout;

public class CommentInputPopup {
    private View contentView;
    private PopupWindow popup;
    private boolean shown = false;
    private Activity activity;

    public CommentInputPopup(Activity activity, int category) {
        this.activity = activity;
        this.contentView = View.inflate(this.activity, R.layout.layout_comment_input, null);
        init();
    }

    public PopupWindow show(StyleLayout styleLayout, String comment, String userSources, String source) {
        shown = true;

        // The reused view may still be attached to an earlier popup's window. A View can have only
        // one parent, so it is detached first.
        if (contentView != null && contentView.getParent() != null) {
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            } else if (contentView.getParent() instanceof WindowManager) {
                ((WindowManager) contentView.getParent()).removeView(contentView);
            }
        }

        popup = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Resizes the popup when the soft keyboard opens so that the input stays above it.
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.PopupAlphaAnimation);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        this.contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }
                }
                // Returning false lets the key event go on to other handlers after the dismiss.
                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                shown = false;
            }
        });

        return popup;
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public boolean isShowing() {
        // shown is set before the popup exists and is cleared only by the dismiss listener, so
        // this reports true from the start of show until the actual dismissal.
        return shown || (popup != null && popup.isShowing());
    }

    private void init() {
    }
}
