/*
 * Shows a waiting overlay (an animated progress image with an optional label) by adding an
 * inflated view straight to the WindowManager, and removes it on dismiss. runWithWaiting shows the
 * overlay, runs a task on a new thread, then sends a Handler message that dismisses it on the
 * handler's thread. The setters configure the next show. dismiss clears the label and full-screen
 * settings and drops the view, so the next show inflates a fresh one. show and dismiss synchronize
 * on the WindowManager.
 */
package com.solmevo.trial.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotor.trial.ActivityStack;
import com.lorvotor.trial.R;

public class ShareDialogHelper {

	private View view;
	private Context context;
	private WindowManager windowManager;
	private boolean focusable;
	private boolean showing;
	private boolean fullScreen;
	private int labelResId;
	private Handler handler;
	/**
	 * One-shot flag: every call to show leaves it false, whether or not the overlay appeared.
	 */
	private boolean forceShow = false;

	public ShareDialogHelper(Context context) {
		this.context = context;
		this.focusable = true;
		this.showing = false;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * The handler is created on the first call with no Looper argument, so it binds to the calling
	 * thread's Looper. That thread must have a Looper, and dismiss runs there.
	 */
	public void runWithWaiting(final Runnable runnable) {
		if (runnable == null) {
			return;
		}

		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					dismiss();
				}
			};
		}

		show(0);
		new Thread() {
			public void run() {
				// Drops any dismiss still queued from an earlier run, so that dismiss does not
				// hide the overlay this call just showed.
				handler.removeMessages(0);

				try {
					// Throwable is caught so the dismiss message is still sent when the task
					// fails.
					runnable.run();
				} catch (Throwable e) {
					Logger.error(e);
				}

				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * identify == 1 hides the label, and any other value shows it. Nothing is shown while the app
	 * is not on top unless forceShow is set.
	 */
	public void show(int identify) {
		if (!ActivityStack.isAppOnTop() && !forceShow) {
			return;
		}

		try {
			synchronized (windowManager) {
				// 如果没有焦点，则不能相应点击事件
				WindowManager.LayoutParams lp;
				// When not focusable, the overlay ignores touches and focus, so input reaches the
				// windows below it.
				int flags = focusable ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						: (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

				if (view == null) {
					view = LayoutInflater.from(context).inflate(
							R.layout.waiting_layout, null);
				}

				// The layout's progressBar image must have an AnimationDrawable background for
				// this cast to succeed.
				AnimationDrawable progressBar = (AnimationDrawable)((ImageView) view.findViewById(R.id.progressBar)).getBackground();
				progressBar.start();

				TextView label = (TextView) view.findViewById(R.id.identify_label);
				label.setVisibility((identify == 1 ? View.GONE:View.VISIBLE));
				// A labelResId of 0 leaves the layout's own text in place.
				if (labelResId > 0) {
					label.setText(labelResId);
				}

				lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION, flags,
						PixelFormat.TRANSLUCENT);

				// Full-screen mode replaces the flags entirely, so the focusable setting is
				// ignored. NOT_TOUCH_MODAL lets touches outside the view pass to other windows.
				if (fullScreen) {
					lp = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
				}

				AppUtils.hideNavigationBarIfNeeded(view);
				// 添加view到WindowManager之前,先设置其可见性
				view.setVisibility(View.VISIBLE);
				windowManager.addView(view, lp);

				showing = true;
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
		forceShow = false;
	}

	/**
	 * Removal errors, such as a view that was never attached, are only logged at debug level. The
	 * view and state flags are reset regardless.
	 */
	public void dismiss() {
		try {
			synchronized (windowManager) {
				if (labelResId > 0) {
					labelResId = 0;
				}

				if (view != null) {
					try {
						view.setVisibility(View.INVISIBLE);
						windowManager.removeView(view);
					} catch (Exception e) {
						Logger.debug(e);
					}

					view = null;
				}

				showing = false;
				fullScreen = false;
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	public ShareDialogHelper setFocusable(boolean focusable) {
		this.focusable = focusable;
		return this;
	}

	public ShareDialogHelper setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		return this;
	}

	public ShareDialogHelper setLabelResId(int resId) {
		labelResId = resId;
		return this;
	}

	public boolean isShowing() {
		return showing;
	}

	public ShareDialogHelper setForceShow(boolean force) {
		forceShow = force;
		return this;
	}

}
