/*
 * Puts windows and dialogs into fullscreen with the system bars hidden until the user swipes, and
 * reports the top display-cutout inset and the screen size in pixels. showFullScreen is the entry
 * point: it sets the cutout mode, blocks focus, hides the bars, shows the dialog, then restores
 * focus.
 */
package com.talvotix.sdk.utils.extensions

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal fun Window.configFullscreen() {
    // Lets content draw behind the system bars before they are hidden.
    WindowCompat.setDecorFitsSystemWindows(this, false)
    ensureFullscreen()
}

internal fun Window.ensureFullscreen() {
    WindowCompat.getInsetsController(this, decorView).apply {
        // Configure the behavior of the hidden system bars
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hide both the status bar and the navigation bar
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * Does nothing when the dialog has no window.
 */
internal fun Dialog.ensureFullscreen() = window?.ensureFullscreen()

/**
 * Shows the dialog in fullscreen mode.
 */
internal fun Dialog.showFullScreen() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28 and above, content may extend into the cutout along the short screen edges.
        window?.attributes?.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // The window stays non-focusable through show() and regains focusability right after it.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    window?.configFullscreen()
    show()
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

internal fun View.setupInsets(apply: (safeAreaTopPadding: Int) -> Unit) {
    // Below API 28 no listener is installed, so apply is never called.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setOnApplyWindowInsetsListener { _, insets ->
            val safeInsetTop = insets.displayCutout?.safeInsetTop ?: 0
            apply(safeInsetTop)
            insets
        }
    }
}

internal val Context.screenWidth: Int
    get() = resources.displayMetrics.widthPixels

internal val Context.screenHeight: Int
    get() = resources.displayMetrics.heightPixels
