/*
 * Abstract base for app dialogs that inflate a layout resource, let callers fill its text, image
 * and click targets through chained setters, and show themselves with configured gravity, width
 * and cancel rules. Construction only records defaults and captures the window and its
 * LayoutParams. showDialog calls show, which runs onCreate to install the layout and call the
 * subclass's initViews, and then applies gravity, sizing and cancel flags. The view-level setters
 * look views up by id, so they only work once the layout exists: after showDialog, or inside
 * initViews. The button setters wire debounced handlers that may dismiss and then report to the
 * OnActionListener, passing this dialog's lock object as the tag.
 */
package com.lorvotor.trial.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.trial.R;

public abstract class BaseDialog extends Dialog{
    protected Context context;
    /**
     * A fresh object for each dialog, handed to OnActionListener as the tag so that a shared
     * listener can tell which dialog fired.
     */
    protected Object lock;
    private int layoutRes;
    private View contentView;
    private boolean wrapContent;
    private int gravity;
    private boolean cancelableOnOutside;
    private boolean cancelable;
    private int backgroundRes;
    private boolean fullWidth;
    public static Object sharedTag;
    /**
     * Captured once in the constructor. setBackgroundAlpha edits these params, and showDialog
     * writes them back with setAttributes only when wrapContent is false.
     */
    Window window;
    WindowManager.LayoutParams layoutParams;
    protected OnActionListener callback;

    /**
     * The defaults are centered, cancelable by back but not by an outside touch, and full width.
     * layoutRes stays 0 here, so setLayoutRes must be called before the first show unless a View
     * is supplied.
     */
    public BaseDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
        this.wrapContent = false;
        this.gravity = Gravity.CENTER;
        this.cancelableOnOutside = false;
        this.cancelable = true;
        this.backgroundRes = R.drawable.common_shape_all_corners;
        this.fullWidth = true;
        window = getWindow();
        layoutParams = window.getAttributes();
        this.lock = new Object();
        this.context = context;
    }

    public BaseDialog(@NonNull Context context, int layoutRes) {
        super(context, R.style.Dialog);
        this.wrapContent = false;
        this.gravity = Gravity.CENTER;
        this.cancelableOnOutside = false;
        this.cancelable = true;
        this.backgroundRes = R.drawable.common_shape_all_corners;
        this.fullWidth = true;
        this.lock = new Object();
        window = getWindow();
        layoutParams = window.getAttributes();
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * Same defaults as the other constructors, but with a caller-supplied theme in place of
     * R.style.Dialog.
     */
    public BaseDialog(@NonNull Context context, int themeResId, int layoutRes) {
        super(context, themeResId);
        this.wrapContent = false;
        this.gravity = Gravity.CENTER;
        this.cancelableOnOutside = false;
        this.cancelable = true;
        this.backgroundRes = R.drawable.common_shape_all_corners;
        this.fullWidth = true;
        this.lock = new Object();
        window = getWindow();
        layoutParams = window.getAttributes();
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void setContentView(View view) {
        this.contentView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the first show(). initViews follows so that subclasses can find the inflated
        // views.
        if (contentView == null) {
            setContentView(layoutRes);
        }
        initViews();
    }

    public BaseDialog setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public BaseDialog setText(int strId, int viewId) {
        // Returns null until onCreate has installed the layout, and in that case nothing is set.
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setText(strId);
        }
        return this;
    }

    public BaseDialog setText(String str, int viewId) {
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setText(str);
        }
        return this;
    }

    public BaseDialog setImage(int imageId, int viewId) {
        ImageView view = findViewById(viewId);
        if (view != null) {
            view.setImageResource(imageId);
        }
        return this;
    }

    public BaseDialog setOnClick(View.OnClickListener onClickListener, int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
        return this;
    }

    public BaseDialog setText2(int strId, int viewId) {
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setText(strId);
        }
        return this;
    }

    public BaseDialog setCancelableOnOutside(boolean cancelableOnOutside) {
        this.cancelableOnOutside = cancelableOnOutside;
        return this;
    }

    public BaseDialog setCancelable3(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public BaseDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BaseDialog setBackground(int backgroundRes, int viewId) {
        View view = findViewById(viewId);
        // The view must exist: a null lookup throws NullPointerException here instead of being
        // skipped.
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    public BaseDialog setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
        return this;
    }

    public BaseDialog setText3(int strId, int viewId) {
        TextView view = findViewById(viewId);
        view.setText(strId);
        return this;
    }

    public BaseDialog setPositiveButton(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // A second tap within 1000 ms of the last accepted one is ignored, so the callback
            // fires once per burst. Dismissal happens before onConfirm, so the listener runs after
            // the dialog has closed.
            view.setOnClickListener(new DebounceClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    if (shouldDismissOnConfirm()) {
                        dismiss();
                    }
                    if (callback != null) {
                        callback.onConfirm(lock);
                    }
                }
            });
        }
        return this;
    }

    public BaseDialog setConfirmButton(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new DebounceClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    // the hook is consulted, but the dialog stays open
                    shouldDismissOnConfirm();
                    if (callback != null) {
                        callback.onConfirm(lock);
                    }
                }
            });
        }
        return this;
    }

    public BaseDialog setText4(int strId, int viewId) {
        TextView view = findViewById(viewId);
        if (view != null) {
            view.setText(strId);
        }
        return this;
    }

    public BaseDialog setNegativeButton(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // Same order as the positive button, but it consults shouldDismissOnNegative and
            // reports onCancel.
            view.setOnClickListener(new DebounceClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    if (shouldDismissOnNegative()) {
                        dismiss();
                    }
                    if (callback != null) {
                        callback.onCancel(lock);
                    }
                }
            });
        }
        return this;
    }

    public BaseDialog setBackgroundAlpha(float alpha) {
        layoutParams.alpha = alpha;
        return this;
    }

    public BaseDialog setCallback(OnActionListener callback) {
        this.callback = callback;
        return this;
    }

    public BaseDialog setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    public BaseDialog showDialog() {
        // context must be an Activity or the cast throws ClassCastException. A finishing Activity
        // skips showing, and the dialog is still returned.
        if (!((Activity) context).isFinishing()) {
            // show() comes first because it triggers onCreate, and the sizing below is applied to
            // the shown window.
            show();
            window.setGravity(gravity);
            if (!wrapContent) {
                // Example: with wrapContent false and fullWidth true, the window gets zero
                // padding, MATCH_PARENT width and WRAP_CONTENT height, pinned by gravity; with
                // Gravity.BOTTOM that makes an edge-to-edge bottom panel. With wrapContent true,
                // the theme's sizing is left untouched.
                window.getDecorView().setPadding(0, 0, 0, 0);
                if (fullWidth) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);
            }
            // The cancel flags are applied on every showDialog, so setter changes take effect on
            // the next show.
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelableOnOutside);
        }
        return this;
    }
    /**
     * Returning false keeps the dialog open while the callback still runs.
     */
    protected boolean shouldDismissOnConfirm(){
        return true;
    }
    protected boolean shouldDismissOnNegative(){
        return true;
    }

    protected abstract void initViews();

    /**
     * Called after the optional dismiss, with the dialog's lock object as the tag.
     */
    public interface OnActionListener {
        void onConfirm(Object tag);

        void onCancel(Object tag);
    }
}
