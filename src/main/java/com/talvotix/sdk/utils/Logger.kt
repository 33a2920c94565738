/*
 * Sends debug, warning and error messages to Android's log and drops all of them while isEnabled
 * is false.
 */
package com.talvotix.sdk.utils

import android.util.Log

internal object Logger {
    var isEnabled: Boolean = true

    /**
     * Recomputed on each call, so the tag names the thread that logs.
     */
    private val tag: String
        get() = "[Talvotix][${Thread.currentThread().name}]"

    fun log(message: String) {
        if (!isEnabled) return
        Log.d(tag, message)
    }

    fun logWarning(message: String) {
        if (!isEnabled) return
        Log.w(tag, message)
    }

    fun logError(message: String, error: Throwable? = null) {
        if (!isEnabled) return
        if (error != null) {
            Log.e(tag, message, error)
        } else {
            Log.e(tag, message)
        }
    }
}
