/*
 * Shows a titled message dialog whose OK button only dismisses it, because its click listener is
 * null.
 */
package com.qualaro.widget.other;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain message dialog with an OK button.
 */
public class AlertHelper {
    public void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
