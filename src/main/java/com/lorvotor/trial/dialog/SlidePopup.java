/*
 * Shows a caller-supplied view in a full-width, wrap-height PopupWindow pinned to the top or
 * bottom of the Activity's decor view. An optional slide animation is chosen by the same position.
 * Each show builds a new PopupWindow after detaching the view from any earlier parent. isShowing
 * combines the shown flag, which the dismiss listener clears, with the live popup.
 */
package com.lorvotor.trial.dialog;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lorvotor.trial.R;

public class SlidePopup {
    /**
     * Left at the default 0, so a position of 0 means top and any other value, such as
     * POSITION_BOTTOM, means bottom.
     */
    public static int POSITION_TOP;
    public static int POSITION_BOTTOM = 1;
    private int position = POSITION_TOP;
    private Activity activity;
    private PopupWindow popup;
    private boolean shown = false;
    private boolean animated = false;

    public SlidePopup(Activity activity, int position) {
        this.activity = activity;
        this.position = position;
        init();
    }

    public SlidePopup(Activity activity, int position, boolean animated) {
        this.activity = activity;
        this.position = position;
        this.animated = animated;
        init();
    }

    public PopupWindow show(View contentView, int yOffset) {
        shown = true;

        if (contentView != null && contentView.getParent() != null) {
            // A View can have only one parent, so a view still attached elsewhere is removed
            // before the new PopupWindow takes it.
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            } else if (contentView.getParent() instanceof WindowManager) {
                ((WindowManager) contentView.getParent()).removeView(contentView);
            }
        }

        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // A non-null background lets outside touches and the back key dismiss the popup on older
        // platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        if (animated) {
            popup.setAnimationStyle(this.isTopPosition() ? R.style.PopupTopAnimation : R.style.PopupBottomAnimation);
        }
        // yOffset is measured from the top edge for the top position and from the bottom edge for
        // the bottom position; for example, 100 at the bottom lifts the popup 100 px above the
        // bottom.
        popup.showAtLocation(activity.getWindow().getDecorView(), this.isTopPosition() ? Gravity.TOP : Gravity.BOTTOM, 0, yOffset);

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
            // Clearing the reference makes isShowing rely on shown, which the dismiss listener
            // resets.
            popup = null;
        }
    }

    public boolean isShowing() {
        return shown || (popup != null && popup.isShowing());
    }

    private void init() {
    }

    private boolean isTopPosition() {
        return position == POSITION_TOP;
    }
}
