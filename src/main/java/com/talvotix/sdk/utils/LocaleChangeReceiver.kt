/*
 * Clears the stored auth token on every broadcast it receives, doing nothing when the context is
 * null.
 */
package com.talvotix.sdk.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.talvotix.sdk.core.storage.GeneralStorage

class LocaleChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        GeneralStorage(context = context).clearAuthToken()
    }
}
