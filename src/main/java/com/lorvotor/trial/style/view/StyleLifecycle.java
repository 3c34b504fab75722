package com.lorvotor.trial.style.view;

/**
 * Lifecycle callbacks of style views
 */
public interface StyleLifecycle {

    public void onResume();
    public void onPause();
    public void onDestroy();

}
