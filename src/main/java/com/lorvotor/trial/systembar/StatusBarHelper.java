/*
 * Moves views down so they sit below a translucent status bar whose dark-font styling is set up
 * through ImmersionBar. The constructor reads the status bar height once from the activity. Each
 * add or remove method then grows or shrinks a view's fixed height, top padding or top margin by
 * exactly that amount. The static enabled flag, true by default and never reassigned here, makes
 * every adjustment a no-op when false and makes getStatusBarHeight report zero. The public aliases
 * and the static fit methods all lead into addStatusBarMargin or addStatusBarTopMarginForLayout;
 * the static ones find the owning activity by unwrapping the view's context.
 */
package com.lorvotor.trial.systembar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gyf.barlibrary.ImmersionBar;

public class StatusBarHelper {

	private Activity activity;
	private ImmersionBar immersionBar;
	/**
	 * Read once in the constructor and used for every adjustment below, so each shift of one view
	 * uses the same amount.
	 */
	private int statusBarHeight;
	private static boolean enabled = true;
	
	public StatusBarHelper(Activity activity) {
		this.activity = activity;
		statusBarHeight = ImmersionBar.getStatusBarHeight(activity);
	}

	// 初始化透明状态栏
	public void initImmersionBar() {
		// Dark icons are requested. The second argument, which the library takes as the bar's
		// alpha, is 0 where dark fonts are supported and 0.2 otherwise.
		immersionBar = ImmersionBar.with(activity);
		immersionBar.statusBarDarkFont(
				true,
				ImmersionBar.isSupportStatusBarDarkFont() ? 0f : 0.2f)
				.init();
	}

	// 销毁透明状态栏
	public void destroyImmersionBar() {
		// The field is set only in initImmersionBar, so this does nothing when that method never
		// ran.
		if (immersionBar != null) {
			immersionBar.destroy();
		}
	}
	
	public void addStatusBarMargin(View view) {
		addStatusBarMargin(view, true);
	}
	
	public void addStatusBarMargin(View view, boolean addPadding) {
		if (view == null || !enabled) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		// Only a fixed height is grown. MATCH_PARENT, FILL_PARENT (the same value) and
		// WRAP_CONTENT are negative sentinels, and adding to them would give a meaningless size.
		// Example: height 120 with a bar of 60 becomes 180, so the added top padding still leaves
		// 120 for the content.
		if (layoutParams != null && layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT
				&& layoutParams.height != ViewGroup.LayoutParams.FILL_PARENT
				&& layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {

			layoutParams.height += statusBarHeight;
			view.setLayoutParams(layoutParams);
		}

		// Top padding is added on top of what is already there, with left, right and bottom kept.
		// Calling this twice on one view shifts it twice.
		if (addPadding) {
			int leftPadding = view.getPaddingLeft();
			int topPadding = view.getPaddingTop();
			int rightPadding = view.getPaddingRight();
			int bottomPadding = view.getPaddingBottom();
			view.setPadding(leftPadding, topPadding+statusBarHeight, rightPadding, bottomPadding);
		}
		view.invalidate();
	}
	
	public void removeStatusBarMargin(View view) {
		removeStatusBarMargin(view, true);
	}
	
	/**
	 * This mirrors addStatusBarMargin by subtracting the same amount. It restores a view only when
	 * that view was shifted once by this helper with the same padding choice.
	 */
	public void removeStatusBarMargin(View view, boolean removePadding) {
		if (view == null || !enabled) {
			return;
		}
		ViewGroup.LayoutParams currentLayoutParams = view.getLayoutParams();
		if (currentLayoutParams != null && currentLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT
			&& currentLayoutParams.height != ViewGroup.LayoutParams.FILL_PARENT
			&& currentLayoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			
			currentLayoutParams.height -= statusBarHeight;
			view.setLayoutParams(currentLayoutParams);
		}
		if (removePadding) {
			int leftPadding = view.getPaddingLeft();
			int topPadding = view.getPaddingTop();
			int rightPadding = view.getPaddingRight();
			int bottomPadding = view.getPaddingBottom();
			view.setPadding(leftPadding, topPadding-statusBarHeight, rightPadding, bottomPadding);
		}
		view.invalidate();
	}
	
	public void addStatusBarTopMargin(View view) {
		if (view == null || !enabled) {
			return;
		}
		ViewGroup.LayoutParams currentLayoutParams = view.getLayoutParams();
		// Only FrameLayout parameters are handled here. A view in any other parent is left as it
		// is, with no error.
		if (currentLayoutParams != null && currentLayoutParams instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) currentLayoutParams).topMargin += statusBarHeight;
			view.setLayoutParams(currentLayoutParams);
			view.invalidate();
		}
	}
	
	public void addStatusBarTopMarginForLayout(View view) {
		if (view == null || !enabled) {
			return;
		}
		ViewGroup.LayoutParams currentLayoutParams = view.getLayoutParams();
		// RelativeLayout and FrameLayout parameters are unrelated classes, so at most one branch
		// runs. Any other parent type leaves the margin unchanged.
		if (currentLayoutParams != null && currentLayoutParams instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) currentLayoutParams).topMargin += statusBarHeight;
			view.setLayoutParams(currentLayoutParams);
			view.invalidate();
		} else if (currentLayoutParams != null && currentLayoutParams instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) currentLayoutParams).topMargin += statusBarHeight;
			view.setLayoutParams(currentLayoutParams);
			view.invalidate();
		}
	}

	public int getStatusBarHeight() {
		// Reports 0 while adjustments are disabled, so callers size their layouts like views that
		// were never shifted.
		return enabled ? statusBarHeight : 0;
	}

	// The names the screens call for a title bar (or a button at the top) under the status bar.
	public void adjustTitleBar(View view) {
		addStatusBarMargin(view);
	}

	public void setupTitleBar(View view) {
		addStatusBarMargin(view);
	}

	public void setTitleBar(View view) {
		addStatusBarMargin(view);
	}

	public void setup(View view) {
		addStatusBarMargin(view);
	}

	public void apply(View view) {
		addStatusBarMargin(view);
	}

	/** addStatusBarMargin for a view of an activity's layout. */
	public static void fitTitleBar(View view) {
		// A new helper is built on each call, so the height is read again from the activity found
		// for the view.
		Activity activity = activityOf(view);
		if (activity != null) {
			new StatusBarHelper(activity).addStatusBarMargin(view);
		}
	}

	/** addStatusBarTopMarginForLayout for a view of an activity's layout (content laid over by the title bar). */
	public static void fitContent(View view) {
		Activity activity = activityOf(view);
		if (activity != null) {
			new StatusBarHelper(activity).addStatusBarTopMarginForLayout(view);
		}
	}

	/**
	 * A view's context can be a wrapper around the activity, so the loop follows getBaseContext
	 * until it finds an Activity. It returns null for a null view or a chain with no Activity, and
	 * the fit methods then do nothing.
	 */
	private static Activity activityOf(View view) {
		Context context = view != null ? view.getContext() : null;
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
	

}
