/*
 * Collects small helpers that read device and app facts from a Context, convert clock and
 * time-zone values, toggle view visibility, batch preference edits, schedule delayed work on a
 * Handler, and read or write text files and assets. Each function stands alone, and none keeps
 * state between calls. The asset, file and installed-app lookups log failures through Logger and
 * return null or false instead of throwing.
 */
package com.talvotix.sdk.utils.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.view.View
import androidx.core.os.HandlerCompat
import com.talvotix.sdk.R
import com.talvotix.sdk.utils.Logger
import java.io.File
import java.util.Calendar
import java.util.Locale

internal fun AssetManager.loadStringFromFile(fileName: String): String? = try {
    open(fileName).bufferedReader().use { it.readText() }
} catch (e: Exception) {
    Logger.logError("Can't load data from file: $fileName", e)
    null
}

/**
 * Returns an empty list when the package has no launch intent. Otherwise it returns the activity
 * of each match that resolves that intent, queried with flags 0.
 */
internal fun PackageManager.findLauncherActivities(packageName: String): List<ActivityInfo> =
    getLaunchIntentForPackage(packageName)
        ?.let { queryIntentActivities(it, 0) }
        ?.map { it.activityInfo }
        ?: emptyList()

internal val Context.versionName: String
    get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

internal val Context.locale: Locale?
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }
    }

/**
 * Falls back to the US country code when the locale is null or its country is empty, so callers
 * always get a non-empty code.
 */
internal val Context.countryCode: String
    get() = locale?.country.takeIf { it?.isNotEmpty() == true }
        ?: Locale.US.country

internal val Context.languageWithRegion: String
    get() = locale?.toLanguageTag().takeIf { it?.isNotEmpty() == true } ?: Locale.US.toLanguageTag()

internal val Context.isTablet: Boolean
    get() = resources.getBoolean(R.bool.isTablet)

internal val Context.screenDensity: Int
    get() = resources.displayMetrics.densityDpi

/**
 * A missing package is the expected not-installed case and is not logged. Any other failure is
 * logged and is also reported as false.
 */
internal fun Context.isAppInstalled(bundleId: String): Boolean = try {
    packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
} catch (e: Exception) {
    Logger.logError("Can't fetch package info for bundle=$bundleId", e)
    false
}

/**
 * Gives the current wall-clock time in seconds with a fractional part. For example, 1500 ms
 * becomes 1.5.
 */
internal val currentTimeIntervalMillis: Double
    get() = System.currentTimeMillis().toFloatingSeconds

internal val Long.toFloatingSeconds: Double
    get() = this / 1000.0

internal val timeZoneOffsetInSeconds: Int
    get() {
        val mCalendar = Calendar.getInstance()
        val mTimeZone = mCalendar.timeZone
        // The offset is taken at the current instant, so it includes any daylight-saving shift in
        // effect now.
        val mGMTOffset = mTimeZone.getOffset(System.currentTimeMillis())
        // For example, UTC+5:30 gives 19800000 ms, which becomes 19800 seconds.
        return mGMTOffset / 1000 // offset value is in milliseconds
    }

internal val timeZoneOffsetInMinutes: Int
    get() {
        val mCalendar = Calendar.getInstance()
        val mTimeZone = mCalendar.timeZone
        val mGMTOffset = mTimeZone.getOffset(System.currentTimeMillis())
        // Integer division truncates toward zero. For example, UTC-3:30 gives -12600000 ms, which
        // becomes -210 minutes.
        return mGMTOffset / (1000 * 60)
    }

internal var View.isVisible
    inline get() = visibility == View.VISIBLE
    inline set(value) {
        // Hiding uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        visibility = if (value) View.VISIBLE else View.GONE
    }

@SuppressLint("ApplySharedPref")
internal inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    // apply() updates the in-memory preferences at once and writes them to disk asynchronously.
    editor.apply()
}

internal fun Handler.postDelayed(delayInMillis: Long, token: Any? = null, action: () -> Unit): Runnable {
    val runnable = Runnable { action() }
    // With a token, the callback can later be cancelled in bulk through that token. The returned
    // Runnable lets callers remove this single callback in either case.
    if (token == null) {
        postDelayed(runnable, delayInMillis)
    } else {
        HandlerCompat.postDelayed(this, runnable, token, delayInMillis)
    }
    return runnable
}

internal fun loadDataFromFile(file: File?): String? {
    return try {
        // A null or missing file is logged and yields null without attempting a read.
        if (file == null || !file.exists()) {
            Logger.logError("Can't load data from file $file. No such file or directory.")
            null
        } else {
            file.readText()
        }
    } catch (e: Exception) {
        Logger.logError("Failed to load data from file: $file", e)
        null
    }
}

internal fun saveDataToFile(file: File, data: String) {
    // Parent directories and an empty file are created outside the try block, so their exceptions
    // reach the caller. Only write failures are caught and logged.
    if (!file.exists()) {
        file.parentFile.mkdirs()
        file.createNewFile()
    }
    try {
        file.writeText(data)
    } catch (e: Exception) {
        Logger.logError("Failed to save data to file: $file", e)
    }
}
