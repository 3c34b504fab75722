/*
 * Swaps a dialog's window animation to the bottom style, only for a non-null dialog whose gravity
 * equals Gravity.BOTTOM exactly.
 */
package com.lorvotor.trial.home.dialog;

import android.app.Dialog;
import android.view.Gravity;

import com.lorvotor.trial.R;

public class DialogWindows {

    public static void applyBottomAnimation(Dialog dlg, int gravity){
        if(dlg != null && gravity == Gravity.BOTTOM){
            dlg.getWindow().setWindowAnimations(R.style.dialogWindowAnimGravityBottom);
        }
    }
}
