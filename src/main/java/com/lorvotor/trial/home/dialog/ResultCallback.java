/*
 * Callback contract for a confirm or cancel outcome, each carrying an object and a flag.
 */
package com.lorvotor.trial.home.dialog;

public interface ResultCallback {

	void onConfirm(Object lock, boolean overrideVal);

	void onCancel(Object lock, boolean overrideVal);

}
