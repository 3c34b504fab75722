/*
 * Holds one header or footer row: its view, optional data and whether the row is enabled.
 */
package com.lorvotor.trial.view.list;

import android.view.View;

public class FooterEntry {
	public View view;
	public Object data;
	public boolean isEnabled;

	public FooterEntry(View view, Object data, boolean isEnabled) {
		this.view = view;
		this.data = data;
		this.isEnabled = isEnabled;
	}
}
