package com.talvotix.sdk.core.storage

import android.content.Context

internal open class EventCountersStorage(context: Context, fileName: String) : PrefsStorage(context, fileName) {

    internal fun setCounter(event: String, counter: String, value: Int) {
        val key = buildKey(event, counter)
        prefs.edit().putInt(key, value).apply()
    }

    internal fun removeCounter(event: String, counter: String) {
        val key = buildKey(event, counter)
        prefs.edit().remove(key).apply()
    }

    /**
     * Matches the text anywhere in the key, so event names that contain it are removed too. The
     * inner apply is Kotlin's scope function, and the trailing apply() commits every removal
     * together.
     */
    internal fun removeCountersContaining(counter: String){
        prefs.edit().apply {
            prefs.all.forEach { entry ->
                if (entry.key.contains(counter)) {
                    remove(entry.key)
                }
            }
        }.apply()
    }

    internal open fun buildKey(event: String, counter: String): String {
        // Keys take the form event.counter, e.g. "purchase.count".
        return "$event.$counter"
    }
}
