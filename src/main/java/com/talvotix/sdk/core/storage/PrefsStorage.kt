package com.talvotix.sdk.core.storage

import android.content.Context
import android.content.SharedPreferences
import java.io.File

internal abstract class PrefsStorage(protected val context: Context, prefsName: String) {

    /**
     * Every subclass file gets this prefix, e.g. "general.prefs" is stored as "sdk.general.prefs".
     */
    private val prefsFileName: String = "sdk.$prefsName"
    protected var prefs: SharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    /**
     * Builds the XML path under the parent of filesDir. Returns null when filesDir has no parent.
     */
    internal fun getPrefsFile(): File? {
        return context.filesDir.parent?.let { path ->
            File("$path/shared_prefs/$prefsFileName.xml")
        }
    }

    protected fun incrementInt(key: String) {
        // A missing key counts from 0, so the first call stores 1.
        val newValue = prefs.getInt(key, 0).inc()
        prefs.edit().putInt(key, newValue).apply()
    }

    protected fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    protected fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    protected fun clear() {
        prefs.edit().clear().apply()
    }
}
