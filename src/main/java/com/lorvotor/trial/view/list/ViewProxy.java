package com.lorvotor.trial.view.list;

import android.content.Context;
import android.view.View;

/**
 * Wraps a view created in one of two ways: built new with createView, or taken over with attach.
 */
public interface ViewProxy<V extends View> {
	/**
	 * useful for initialize a new view
	 * @param context
	 * @return
	 */
	public V createView(Context context);

	/**
	 * useful for existed view
	 * @param context
	 * @param v
	 */
	public void attach(Context context, V v);
	public void setVisibility(int visibility);
}
