/*
 * Called when a list scrolled to its end should load more rows.
 */
package com.lorvotor.trial.view.list;

public interface OnListExpandListener {
	public void onExpand();
}
