/*
 * Base for layout-driven dialogs. onCreate inflates layoutResId, then calls the subclass's
 * initViews, where buttons are wired through bindConfirm and bindCancel. Those buttons dismiss
 * only when the validation hook passes, but they always report to the shared ResultCallback,
 * passing the lock object and the validation result. confirm and reject dismiss and report without
 * that gating, forwarding a caller-chosen flag. The window helpers size the dialog as fractions of
 * a Display and set alpha, gravity and animation.
 */
package com.lorvotor.trial.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框的基类
 */
public abstract class BaseDialog extends Dialog {

	protected Context context;

	protected ResultCallback callback;

	protected int layoutResId;

	private Window window = null;
	/**
	 * One instance per dialog, handed to every ResultCallback call from this class as its first
	 * argument.
	 */
	protected Object lock = new Object();

	public BaseDialog(Context context) {
		super(context);
		this.context = context;
	}

	public BaseDialog(Context context, int layoutResId) {
		super(context);
		this.context = context;
		this.layoutResId = layoutResId;
	}

	public BaseDialog(Context context, int theme, int layoutResId) {
		super(context, theme);
		this.context = context;
		this.layoutResId = layoutResId;
	}

	public BaseDialog(Context context, int theme, ResultCallback callback, int layoutResId) {
		super(context, theme);
		this.context = context;
		this.callback = callback;
		this.layoutResId = layoutResId;
	}

	public BaseDialog(Context context, ResultCallback callback, int layoutResId) {
		super(context);
		this.context = context;
		this.callback = callback;
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context-only constructor leaves layoutResId at 0, so subclasses using it must assign
		// a layout before the dialog is created.
		setContentView(layoutResId);
		// initViews runs after inflation, so lookups there and in bindConfirm or bindCancel can
		// find the layout's views.
		initViews();
	}

	protected abstract void initViews();

	/**
	 * Callback must be non-null here; only the constructors that take a ResultCallback set it.
	 */
	protected void confirm(boolean overrodeVal) {
		validateConfirm();
		dismiss();
		this.callback.onConfirm(lock, overrodeVal);
	}

	protected void reject(boolean overrodeVal) {
		validateCancel();
		this.dismiss();
		this.callback.onCancel(lock, overrodeVal);
	}

	protected boolean validateConfirm() {
		return true;
	}

	protected boolean validateCancel() {
		return true;
	}

	/**
	 * The button id must exist in the inflated layout. Clicks are throttled to one per second, and
	 * a failed validation keeps the dialog open while still reporting false.
	 */
	protected void bindConfirm(int btnId) {
		findViewById(btnId).setOnClickListener(new ThrottledClickListener() {
			@Override
			protected void onThrottledClick(View v) {
				boolean bValidate = validateConfirm();
				if (bValidate)
					dismiss();
				callback.onConfirm(lock, bValidate);
			}
		});
	}

	protected void bindCancel(int btnId) {
		findViewById(btnId).setOnClickListener(new ThrottledClickListener() {
			@Override
			protected void onThrottledClick(View v) {
				boolean bValidate = validateCancel();
				if (bValidate)
					dismiss();
				callback.onCancel(lock, bValidate);
			}
		});
	}

	/**
	 * @param alpha
	 *            透明度
	 */
	public void applyWindowParams(double widthPercent, double heightPercent, Display mDisplay, float alpha,
			int WindowAnimations, int gravity) {
		// A percent of 0 keeps the current width or height. For example, a 1080 px wide display
		// with widthPercent 0.8 gives lp.width 864 after truncation.
		window = this.getWindow();
		window.setWindowAnimations(WindowAnimations);
		WindowManager.LayoutParams lp = window.getAttributes();
		if (widthPercent != 0)
			lp.width = (int) (mDisplay.getWidth() * widthPercent);
		if (heightPercent != 0)
			lp.height = (int) (mDisplay.getHeight() * heightPercent);
		lp.alpha = alpha;
		lp.gravity = gravity;
		window.setAttributes(lp);
	}

	/**
	 * @param alpha
	 *            透明度
	 */
	public void applyWindowParamsWithGravity(double widthPercent, double heightPercent, Display mDisplay, float alpha,
			int gravity) {
		// Same sizing as applyWindowParams, but the animation is chosen from gravity instead of
		// being passed in.
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (widthPercent != 0)
			lp.width = (int) (mDisplay.getWidth() * widthPercent);
		if (heightPercent != 0)
			lp.height = (int) (mDisplay.getHeight() * heightPercent);
		lp.alpha = alpha;
		lp.gravity = gravity;
		window.setAttributes(lp);

		// 覆盖从底部起
		DialogWindows.applyBottomAnimation(this, gravity);
	}

	/** 应用对齐方式 */
	public void applyGravity(int gravity) {
		// Changes only gravity, leaving size and alpha as they were.
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = gravity;
		window.setAttributes(lp);

		// 覆盖从底部起
		DialogWindows.applyBottomAnimation(this, gravity);
	}
}
