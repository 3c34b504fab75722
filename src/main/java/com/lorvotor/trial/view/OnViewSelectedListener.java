/*
 * Callback that receives a view whose selection changed, together with a flag.
 */
package com.lorvotor.trial.view;

import android.view.View;

/**
 * 视图选择器监听类
 */
public interface OnViewSelectedListener {
    void onSelectionChanged(View selected, boolean newSelectionFlag);
}
