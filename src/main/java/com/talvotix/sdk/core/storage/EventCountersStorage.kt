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
     * Matches the counter part of the key only: buildKey around a placeholder event gives the text
     * before and after the event ("" and ".counter" here, "counter." in LtoStorage), so an event
     * whose name contains the counter keeps its counters. The inner apply is Kotlin's scope
     * function, and the trailing apply() commits every removal together.
     */
    internal fun removeCountersContaining(counter: String){
        val (before, after) = buildKey("\u0000", counter).split("\u0000")
        prefs.edit().apply {
            prefs.all.forEach { entry ->
                if (entry.key.startsWith(before) && entry.key.endsWith(after)) {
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
