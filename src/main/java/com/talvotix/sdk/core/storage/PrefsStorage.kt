package com.talvotix.sdk.core.storage

import android.content.Context
import android.content.SharedPreferences
import java.io.File

internal abstract class PrefsStorage(protected val context: Context, prefsName: String) {

    /**
     * Every subclass file gets this prefix, e.g. "general.prefs" is stored as "sdk.general.prefs".
     */
    private val prefsFileName: String = "sdk.$prefsName"
    internal var prefs: SharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    /**
     * Re-reads the file after it was overwritten from outside (a restored state). Android keeps one
     * cached instance per file, and only MODE_MULTI_PROCESS makes it reload a file changed on disk.
     */
    internal fun refreshPrefs() {
        @Suppress("DEPRECATION")
        prefs = context.getSharedPreferences(prefsFileName, Context.MODE_MULTI_PROCESS)
    }

    /**
     * Builds the XML path under the parent of filesDir. Returns null when filesDir has no parent.
     */
    internal fun getPrefsFile(): File? {
        return context.filesDir.parent?.let { path ->
            File("$path/shared_prefs/$prefsFileName.xml")
        }
    }

    internal fun incrementInt(key: String) {
        // A missing key counts from 0, so the first call stores 1.
        val newValue = prefs.getInt(key, 0).inc()
        prefs.edit().putInt(key, newValue).apply()
    }

    internal fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    internal fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    internal fun reset() {
        prefs.edit().clear().apply()
    }
}
