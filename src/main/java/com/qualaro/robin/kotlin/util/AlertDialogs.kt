/*
 * Builds and shows an alert with a message and two labelled buttons, each running its own
 * callback; the dialog closes after either is pressed.
 */
package com.qualaro.robin.kotlin.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** The app's two-button alerts. */
object AlertDialogs {

    fun showAlert(context: Context, message: String, positive: String, negative: String,
                  onPositive: () -> Unit, onNegative: () -> Unit) {
        AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive) { _, _ -> onPositive() }
                .setNegativeButton(negative) { _, _ -> onNegative() }
                .show()
    }
}
