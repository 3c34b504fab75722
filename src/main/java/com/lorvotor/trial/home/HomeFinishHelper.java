/*
 * Finishes every screen that the ActivityStack singleton tracks, in one static call.
 */
package com.lorvotor.trial.home;

import com.lorvotor.trial.ActivityStack;

/**
 * What closing the home screen takes with it: the app's other screens still open.
 */
public class HomeFinishHelper {

    public static void release() {
        ActivityStack.getInstance().finishAll();
    }
}
