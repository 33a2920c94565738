/*
 * Reports device facts drawn from the Android context: the OS API level, the app's version code,
 * and a name that pairs tablet or phone with a density bucket. Package lookups go through a helper
 * that picks the overload matching the API level. The helper returns null on any exception, so
 * buildNumber is null when the package info cannot be read.
 */
package com.talvotix.sdk.model.config

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.talvotix.sdk.utils.extensions.screenDensity
import com.talvotix.sdk.utils.extensions.isTablet
import java.util.Locale

class Device(
    private val context: Context
) {

    private fun PackageManager.getPackageInfoCompat(
        packageName: String,
        flags: Int = 0
    ): PackageInfo? {
        return try {
            // From Tiramisu on, getPackageInfo takes PackageInfoFlags; older levels use the
            // deprecated int overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                getPackageInfo(packageName, flags)
            }
        } catch (e: Exception) {
            null
        }
    }

    val version: String
        get() = Build.VERSION.SDK_INT.toString()

    val buildNumber: String?
        get() {
            val info = context.packageManager.getPackageInfoCompat(context.packageName) ?: return null
            return try {
                // longVersionCode exists from P on and also carries the major version bits;
                // earlier levels only have versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    @Suppress("DEPRECATION")
                    info.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toString()
                }
            } catch (e: Exception) {
                null
            }
        }

    private val density: String
        get() {
            val dpi = context.screenDensity
            // Thresholds descend so the first match wins, e.g. 400 dpi gives xhdpi and 120 gives
            // ldpi.
            return when {
                dpi >= 640 -> "xxxhdpi"
                dpi >= 480 -> "xxhdpi"
                dpi >= 320 -> "xhdpi"
                dpi >= 240 -> "hdpi"
                dpi >= 160 -> "mdpi"
                else -> "ldpi"
            }
        }

    private val type: String
        get() = if (context.isTablet) "tablet" else "phone"

    /**
     * For example, a tablet at 320 dpi yields "tablet-xhdpi".
     */
    val name: String
        get() = "$type-$density"

    /**
     * Height divided by width to three decimals, formatted with Locale.US so the separator is a
     * dot, e.g. 2400x1080 gives "2.222".
     */
    private val ratio: String
        get() {
            val metrics = context.resources.displayMetrics
            return "%.3f".format(
                Locale.US,
                metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat()
            )
        }
}
