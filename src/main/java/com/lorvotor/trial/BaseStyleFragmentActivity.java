/*
 * Adds four state hooks, empty here, that run after the framework has saved or restored its own
 * state.
 */
package com.lorvotor.trial;

import android.os.Bundle;

import com.solmevo.trial.util.Logger;

/**
 * Fragment screen whose pages keep their state: saveState/loadData write it into the saved
 * instance state, restoreState/refreshData read it back.
 */
public class BaseStyleFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState runs before loadData. If either throws, the error is logged, any hook after it
        // is skipped, and the save itself still completes.
        try {
            saveState(outState);
            loadData(outState);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore uses the same order: restoreState, then refreshData. A hook that throws is
        // logged, and the one after it is skipped.
        try {
            restoreState(savedInstanceState);
            refreshData(savedInstanceState);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void saveState(Bundle outState) throws Exception {
    }

    public void restoreState(Bundle savedInstanceState) throws Exception {
    }

    public void loadData(Bundle outState) throws Exception {
    }

    public void refreshData(Bundle savedInstanceState) throws Exception {
    }
}
