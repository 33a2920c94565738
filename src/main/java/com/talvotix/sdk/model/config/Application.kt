/*
 * Exposes the host app's name, version, launcher orientation and first-launch time. Construction
 * seeds storage with the first version and first-launch timestamp only when none is stored, so
 * later instances keep the original values. The first-launch getters read the stored millisecond
 * value and fall back to the current time while it is still zero.
 */
package com.talvotix.sdk.model.config

import android.content.Context
import android.content.pm.ActivityInfo
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.utils.extensions.findLauncherActivities
import com.talvotix.sdk.utils.extensions.versionName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class Application(
    private val context: Context,
    private val storage: GeneralStorage,
    val name: String
) {
    val version: String = context.versionName

    init {
        if (storage.prefs.getString("first_version", "")!!.isEmpty()) {
            storage.setFirstVersion(version)
        }
        if (storage.prefs.getLong("first_launch", 0L) == 0L) {
            storage.firstLaunch = Calendar.getInstance().timeInMillis
        }
    }


    val supportedOrientation: Orientation
        get() {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val infos = packageManager.findLauncherActivities(packageName)
            val orientations = infos.map {
                it.screenOrientation
            }

            // Only the first launcher activity found decides; if none is found, the result is
            // UNKNOWN.
            val firstOrientation = orientations.firstOrNull() ?: return Orientation.UNKNOWN

            // Any value outside the landscape and portrait groups, such as unspecified or plain
            // sensor, maps to BOTH.
            return when (firstOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> Orientation.LANDSCAPE

                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> Orientation.PORTRAIT

                else -> Orientation.BOTH
            }
        }

    /**
     * Created on first use and reused by later calls; SimpleDateFormat formats in the device's
     * default time zone.
     */
    private val dateFormatter by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    val firstLaunchDate: String
        get() {
            val firstLaunchTime =
                if (storage.prefs.getLong("first_launch", 0L) == 0L) System.currentTimeMillis()
                else storage.prefs.getLong("first_launch", 0L)
            return dateFormatter.format(firstLaunchTime)
        }

    /**
     * Integer division truncates the milliseconds, e.g. 1700000000999 becomes 1700000000.
     */
    val firstLaunchInSeconds: Long
        get() = (if (storage.prefs.getLong("first_launch", 0L) == 0L) System.currentTimeMillis()
        else storage.prefs.getLong("first_launch", 0L)) / 1000L
}
