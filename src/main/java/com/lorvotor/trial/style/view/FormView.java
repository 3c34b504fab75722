/*
 * Base view for one styled form block, which decides when incoming data needs a full rebind and
 * runs the subclass binding hooks. setData compares the new data with the stored data and either
 * rebinds through refresh (onBeforeBind, onBindData, onPostBind) or only calls onPostBind.
 * Subclasses hand their built content back through setItemListView. Shared state is the bound data
 * and its Bundle args, the owning StyleView (the StyleLayout is reached through it) and the item
 * list view. onResume, onPause and onDestroy are passed down the view tree to nested FormView
 * instances, and helpers trim child views or add a load-more footer.
 */
package com.lorvotor.trial.style.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.netprotocol.StyleFormData;
import com.lorvotor.trial.style.StylePageLoader;
import com.lorvotor.trial.style.StylePagination;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.ToastUtils;
import com.lorvotor.trial.view.HtmlSpanUtils;
import com.lorvotor.trial.view.PagerLayout;

public abstract class FormView extends SuperStyleView {
	
	public FormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFields(context);
		setupViews(context);
	}

	private void initFields(Context context) {
	}

	private void setupViews(Context context) {
	}
	
	/**
	 * Delegates with null attributes, so both constructors run the same init steps.
	 */
	public FormView(Context context) { this(context, null); }

	
	
	/**
	 * Returns the host only when the view's context is itself an Activity; any other context,
	 * including a wrapper around one, gives null.
	 */
	public Activity getActivity() {
		Context context = getContext();
		if (context != null && context instanceof Activity) {
			return (Activity)context;
		}
		return null;
	}
	
	
	/**
	 * Holds the last data and args that triggered a rebind; the else branch of setData does not
	 * update them.
	 */
	private Object data;
	private Bundle data_args;
	private boolean bindComplete;
	private StyleView styleView; 
	private View itemListView;
	
	public abstract Enum<?> getType();

	/**
	 * Mutable boolean holder, so a flag can be changed through a shared reference.
	 */
	public static class FormFlag {
		public boolean enabled;
		public FormFlag(boolean b) { enabled = b; }
	}
	
	
	/**
	 * maxChildren drives trimToMaxChildren (zero or less turns trimming off); pageIndex is read by
	 * subclasses to choose which slice of rows to show.
	 */
	protected int maxChildren;
	protected int pageIndex;
	protected boolean sameData;
	protected boolean shouldReload = false;
	protected boolean isAutoRefreshEnabled() { return false; }

	@SuppressWarnings("unused") 
	public <E> void setData(E data, Bundle args) {
		
		boolean forcedUpdate = false;
		
		if (data != null) {
			// A StyleForm can force one rebind through needUpdate; clearing it here means the next
			// setData with the same form is not forced again.
			if (data instanceof StyleForm) {
				StyleForm f = (StyleForm)data;
				forcedUpdate = f.needUpdate;
				f.needUpdate = false;
			}
		}
		
		
		sameData = isSameData(data);
	
		// Rebinds if the data differs, is forced, the StyleView is still on its first load, this
		// view has no children or no height yet, or the subclass enables loading; otherwise only
		// onPostBind runs with the new args.
		if ((!sameData) || forcedUpdate || isStyleViewLoading() || getChildCount() == 0 || getHeight() <= 0 || isLoadEnabled()) {			
			this.data = data;
			this.data_args = args;
			// Lets a subclass release resources of the old content first, for example the banner's
			// pager timer.
			onBeforeBind();
			refresh(true);
			
		} else {
			onPostBind(data, args);
			requestLayout();
		}	
		
	}

	public void onBeforeBind() { }
	
	
	public void refresh(boolean reload) {
		// With reload and null data nothing happens; without reload only a layout pass is
		// requested.
		if (reload) {
			if (data != null) {
				bindComplete = false;
				if (!bindComplete) {
					onBindData(data, data_args);
					bindComplete = true;
				}
				onPostBind(data, data_args);
			}
		} 
		else {			
			super.requestLayout();
		}
	}
	
	
	protected <E> void onBindData(E data, Bundle args) { }
	@Override
	protected boolean isLastPosition(int position, int count) {
		// Example: count 5 makes only position 4 last; count 0 matches no non-negative position.
		return position == (count - 1);
	}
	public <E> void onPostBind(E data, Bundle args) { }
	protected boolean isLoadEnabled() { return false; }

	protected void setItemLayoutParams(FrameLayout.LayoutParams layoutParams) {
		if (itemListView != null && layoutParams != null) {
			itemListView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Always clears current children first. The view is attached only if it has no parent and
	 * params are given, yet it is stored even when not attached; a plain FrameLayout that is not a
	 * PagerLayout has its children moved into this view instead of being nested, so the params are
	 * not applied.
	 */
	protected final void setItemListView(View view, FrameLayout.LayoutParams layoutParams) {
		itemListView = view;
		removeAllViews();
		if (view != null && view.getParent() == null && layoutParams != null) {
			if (view instanceof FrameLayout && !(view instanceof PagerLayout)) {
				HtmlSpanUtils.moveChildren(this, (FrameLayout) view);
			} else {
				addView(view, layoutParams);
			}
		}
	}

	public View getItemListView() { return itemListView; }

	public Object get() { return data; }

	/**
	 * Removes views from the top of the group so that at most maxChildren remain.
	 * @param viewGroup
	 */
	public void trimToMaxChildren(ViewGroup viewGroup) {
		// Example: 7 children and maxChildren 5 passes 2, so the two oldest views at the top are
		// removed.
		if (viewGroup != null && maxChildren > 0) {
			removeFirstViews(viewGroup, viewGroup.getChildCount() - maxChildren);
		}
	}
	
	public void setChildVisibility(ViewGroup viewGroup, int childIndex, int id, int visible) {
		// Needs a positive id; getChildAt returns null for an index out of range, which makes the
		// call a no-op.
		if (viewGroup != null && id > 0) {
			View child = viewGroup.getChildAt(childIndex);
			if (child != null && child.findViewById(id) != null) {
				child.findViewById(id).setVisibility(visible);
			}
		}
		
	}
	
	/**
	 * The second argument is how many views to remove, capped at the child count; index 0 is
	 * removed each time because the remaining children shift down.
	 */
	public void removeFirstViews(ViewGroup viewGroup, int remainSize) {
		if (viewGroup != null && remainSize > 0) {
			int count = Math.min(viewGroup.getChildCount(), remainSize);
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					viewGroup.removeViewAt(0);
				}
			}
		}
	}
	
	public void removeChildAt(ViewGroup viewGroup, int index) {
		if (viewGroup != null && index >= 0) {
			int count = viewGroup.getChildCount();
			if (count > 0 && count > index) {
				viewGroup.removeViewAt(index);
			}
		}
	}
	
	
	/**
	 * Null while no StyleView is set, so the start and stop helpers do nothing then.
	 */
	public StyleLayout getStyleLayout() {
		return styleView != null ? styleView.getStyleLayout() : null;
	}
	
	public boolean isStyleLayoutReady() {
		StyleLayout layout = getStyleLayout();
		return (layout != null && layout.isReady());
	}
	
	public void stopStyleLayout() {
		StyleLayout layout = getStyleLayout();
		if (layout != null) {
			layout.stop();
		}
	}
	
	public void startStyleLayout() {
		StyleLayout layout = getStyleLayout();
		if (layout != null) {
			layout.start();
		}
	}

	@Override
	public View findViewAt(int x, int y) {
		return findChildAt(itemListView, x, y);
	}


	/**
	 * Equal when both are null, the same reference, or equal by equals(), in that order.
	 */
	public <E> boolean isSameData(E l) {
		if ((l == null && data == null) 
				|| (data == l) 
				|| (data != null && l != null && data.equals(l))) {
			return true;
		}
		return false;
	}

	public boolean isStyleViewLoading() {
		return styleView != null && styleView.isFirstLoad();
	}

	public StyleView getStyleView() {
		return styleView;
	}

	public void setStyleView(StyleView styleView) {
		this.styleView = styleView;
	}


	@Override
	public void onResume() {
		super.onResume();
		dispatchShow(this, true);
	}

	/**
	 * The root flag skips the start view itself, which would otherwise call its own onResume
	 * again; a nested FormView gets onResume and its override continues the walk, plain ViewGroups
	 * are descended and other views are ignored.
	 */
	private void dispatchShow(View v, boolean roo) {
		if (v == null) {
			return;
		}

		if (v instanceof FormView && !roo) {
			FormView formView = (FormView) v;
			formView.onResume();
		} else if (v instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) v;
			int count = vp.getChildCount();

			for (int i = 0; i < count; i++) {
				dispatchShow(vp.getChildAt(i), false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		dispatchHide(this, true);
	}

	/**
	 * Same walk as dispatchShow, calling onPause on nested FormView instances.
	 */
	private void dispatchHide(View v, boolean roo) {
		if (v == null) {
			return;
		}

		if (v instanceof FormView && !roo) {
			FormView formView = (FormView) v;
			formView.onPause();
		} else if (v instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) v;
			int count = vp.getChildCount();
			for (int i = 0; i < count; i++) {
				dispatchHide(vp.getChildAt(i), false);
			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		dispatchDestroy(this, true);
	}

	/**
	 * Same walk as dispatchShow, calling onDestroy on nested FormView instances.
	 */
	private void dispatchDestroy(View v, boolean roo) {
		if (v == null) {
			return;
		}

		if (v instanceof FormView && !roo) {
			FormView formView = (FormView) v;
			formView.onDestroy();
		} else if (v instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) v;
			int count = vp.getChildCount();

			for (int i = 0; i < count; i++) {
				dispatchDestroy(vp.getChildAt(i), false);
			}
		}
	}


	@SuppressWarnings("unused")
	protected int getIntParam(String key, int deft) {
		// Reads from the args stored by the last rebind and falls back to the default when none
		// are stored.
		return data_args != null ? data_args.getInt(key, deft) : deft;
	}

	@Override
	public String toString() {
		return data == null ? super.toString() : data.toString();
	}

	protected void addLoadMoreFooter(LinearLayout layout) {
		// The footer is added only when the inherited hasFooterView flag is set, a layout is given
		// and pageInfo reports a next page.
		if (this.hasFooterView && layout != null && pageInfo != null && pageInfo.hasNext()) {
			
			final View footer = FormView.inflate(getContext(), R.layout.style_footer, null);
			final TextView loadMoreButton = (TextView) footer.findViewById(R.id.btn_load_more);
			final View loadMoreBar = footer.findViewById(R.id.bar_load_more);

			layout.addView(footer, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			
			final StylePageLoader.PageListener mPageListener = new StylePageLoader.PageListener() {

				@Override
				public void onLoaded(StylePagination pageInfo, StyleFormData formData,
						boolean finish) {
					// Results are matched to the current pagination by reference, so a result for
					// an older pageInfo is ignored; on success the footer is removed, the flag
					// cleared so it is not added again, and the style layout adapter refreshed.
					if (pageInfo == FormView.this.pageInfo) {
						layout.removeView(footer);
						FormView.this.hasFooterView = false;
						StyleLayout styleLayout = getStyleLayout();
						if (styleLayout != null) {
							styleLayout.refreshAdapter(false);
						}
					}
				}

				@Override
				public void onFailed(StylePagination pageInfo) {
					// The toast is shown for every failure; only a failure for the current
					// pageInfo restores the button.
					ToastUtils.showShortResource(R.string.network_error);
					if (pageInfo == FormView.this.pageInfo) {
						if (loadMoreBar != null) {
							loadMoreBar.setVisibility(View.INVISIBLE);
						}
						if (loadMoreButton != null) {
							loadMoreButton.setVisibility(View.VISIBLE);
						}
					}
				}
			};

			loadMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the button for the progress bar before asking the inherited
					// moreObserver for the next page with the listener above.
					if (loadMoreBar != null) {
						loadMoreBar.setVisibility(View.VISIBLE);
					}
					if (loadMoreButton != null) {
						loadMoreButton.setVisibility(View.INVISIBLE);
					}
					if (moreObserver != null) {
						moreObserver.loadPage(dataPullover, pageInfo, mPageListener, false);
					}
				}
			});
		}
	}
}
