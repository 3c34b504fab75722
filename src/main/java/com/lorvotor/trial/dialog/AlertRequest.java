/*
 * Sizing modes that AlertController.resizeView switches on when fitting the panel.
 */
package com.lorvotor.trial.dialog;

public enum  AlertRequest {
        DEFAULT,
        AUTO,
}
