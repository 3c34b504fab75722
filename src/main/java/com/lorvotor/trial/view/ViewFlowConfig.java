/*
 * Extends ViewFlow.ViewSwitchListener with setters for four insets and for a source of loop mode,
 * count and position.
 */
package com.lorvotor.trial.view;

/**
 * ViewFlow配置信息
 */
public interface ViewFlowConfig extends ViewFlow.ViewSwitchListener {

    void setInsets(int l, int t, int r, int b);

    void setGetViewFlowListener(ViewFlowSource listener);

    interface ViewFlowSource {
        boolean isLoop();

        int getCount();

        int getCurrentPosition();
    }
}
