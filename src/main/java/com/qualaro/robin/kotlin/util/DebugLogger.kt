/*
 * Writes a label and a value, joined without a separator, to the debug log.
 */
package com.qualaro.robin.kotlin.util

import android.util.Log

/** Debug output of labelled values. */
class DebugLogger {

    fun log(label: String, value: String) {
        Log.d("DebugLogger", label + value)
    }

    companion object {
        @JvmField
        val instance = DebugLogger()
    }
}
