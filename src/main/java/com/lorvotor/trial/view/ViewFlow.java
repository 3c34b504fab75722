/*
 * Declares only a nested listener interface; the private constructor keeps ViewFlow itself from
 * ever being instantiated.
 */
package com.lorvotor.trial.view;

import android.view.View;

/**
 * Page-switch callback of a flow of views; indicators implement it to follow the selected page.
 */
public final class ViewFlow {

    private ViewFlow() {
    }

    public interface ViewSwitchListener {
        void onPageSelected(View view, int position);
    }
}
