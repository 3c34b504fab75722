/*
 * A pull-to-refresh container that stacks three overlays on its content: a loading view, an error
 * view with a reload button, and a lazily built text view for empty or error messages. The
 * constructor builds the error and loading views. showLoading and hideLoading switch the loading
 * overlay and pull-refresh together and notify an optional BaseActivity.OnLoadListener. The
 * firstLoad flag chooses the look: the first load shows the full loading content, and later loads
 * hide it and rely on the listener or the progress bar.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;

public class MetaRefreshGroup extends RefreshGroup {

	private View loadingView;
	private View errorView;
	private View loadContent;
	private ImageView loadingBar;
	private ProgressBar progressBar;
	private BaseActivity.OnLoadListener loadListener;
	/**
	 * hideLoading clears this flag, so only loads before the first completed one use the full
	 * loading content; setFirstLoad can set it again.
	 */
	private boolean firstLoad = true;
	private String errorMessage;
	private TextView emptyView;

	public MetaRefreshGroup(Context context) {
		this(context, null);
	}

	public MetaRefreshGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MetaRefreshGroup(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		initErrorView();
		initLoadingView();
	}

	private void initErrorView() {
		errorView = View.inflate(getContext(), R.layout.layout_error, null);
		errorView.setClickable(true);
		Button reloadButton = (Button) errorView.findViewById(R.id.reloadbtn);
		reloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload goes through RefreshGroup's refreshListener; with none set, the button
				// does nothing.
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
		});
		errorView.setVisibility(View.GONE);
		prepareLayout();
		addView(errorView);
	}
	
	protected void onFinishInflate() {
		// Children declared in XML are added after these overlays, so both overlays are raised
		// again, loading last so that it sits on top.
		super.onFinishInflate();
		if (errorView != null)
			errorView.bringToFront();
		if (loadingView != null)
			loadingView.bringToFront();
	}

	public void showError() {
		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);
		}
	}

	public void hideError() {
		if (errorView != null) {
			errorView.setVisibility(View.INVISIBLE);
		}
	}

	private void initLoadingView() {
		loadingView = View.inflate(getContext(), R.layout.layout_page_loading,
				null);
		LayoutParams loadingParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(loadingView, loadingParams);
		if (loadingView != null){
			loadContent = loadingView.findViewById(R.id.loadView);
			loadingBar = (ImageView) loadingView.findViewById(R.id.loadBar);
			((AnimationDrawable)loadingBar.getBackground()).start();
			progressBar = (ProgressBar)loadingView.findViewById(R.id.progressBar);
		}
	}

	public void showLoading() {
		// Pull-refresh is disabled during any load and re-enabled by hideLoading.
		setRefreshEnable(false);
		// During a pull refresh the overlay is left alone and only the listener is notified.
		if (!isRefreshing()){
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}
			if (loadContent != null) {
				// Later loads hide the loading content and leave the indicator to the listener if
				// one is set, or else show the progress bar; the first load shows the content
				// without the bar.
				if (!firstLoad){
					loadContent.setVisibility(View.INVISIBLE);
					if (loadListener != null) {
						loadListener.onLoadStart();
					}else{
						if (progressBar != null){
							progressBar.setVisibility(View.VISIBLE);
						}
					}
				}else{
					loadContent.setVisibility(View.VISIBLE);
					if (progressBar != null){
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		}else{
			if (loadListener != null) {
				loadListener.onLoadStart();
			}
		}
	}

	public void hideLoading() {
		setRefreshEnable(true);
		// From here on, showLoading uses the later-load style.
		firstLoad = false;
		if (loadingView != null) {
			loadingView.setVisibility(View.INVISIBLE);
		}
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
		if (loadListener != null) {
			loadListener.onLoadEnd();
		}
	}

	public void setFirstLoad(boolean firstLoad){
		this.firstLoad = firstLoad;
	}

	public void setOnLoadListener(BaseActivity.OnLoadListener listener) {
		loadListener = listener;
	}

	/** Ends a pull refresh. */
	public void stopRefresh() {
		finishRefresh();
	}

	/** The lists load more pages themselves; none runs through this group. */
	public boolean isLoadingMore() {
		return false;
	}

	/** Nothing to end: see isLoadingMore. */
	public void loadMore() {
	}

	/** The text showEmptyView shows. */
	public void setErrorMessage(String message) {
		errorMessage = message;
	}

	/** Shows the error message over the content, until the next hideLoading. */
	public void showEmptyView() {
		if (emptyView == null) {
			emptyView = new TextView(getContext());
			emptyView.setGravity(android.view.Gravity.CENTER);
			emptyView.setTextColor(0xff888888);
			emptyView.setTextSize(15);
			addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		emptyView.setText(errorMessage);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.bringToFront();
	}

	/** Back to the idle state: no refresh. */
	public void resetState() {
		finishRefresh();
	}

	/** No load-more runs through this group (see isLoadingMore), so none has failed. */
	public boolean isLoadMoreFailed() {
		return false;
	}

	/** Shows the failed load-more as the error view with its reload button. */
	public void showLoadMoreFailed() {
		showError();
	}
}
