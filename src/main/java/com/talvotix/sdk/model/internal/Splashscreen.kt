/*
 * Turns a splashscreen model into a splash kind chosen by its type string. Missing context values
 * become 0.0 or false, and missing attributes become an empty map.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.SplashscreenModel

sealed class Splashscreen {
    abstract val attributes: Map<String, Any>

    companion object {
        internal fun createFromModel(model: SplashscreenModel): Splashscreen? {
            // Any type other than loader, no or popup yields null, so callers must handle no
            // splash. For example, popup with no context gives time, timeout and maxTime 0.0 and
            // isForced false.
            return when (model.type) {
                "loader" -> LoaderSplash(
                        model.context?.minTime ?: 0.0,
                        model.context?.maxTime ?: 0.0,
                        model.attributes ?: emptyMap())
                "no" -> NoSplash(
                        model.context?.timeout ?: 0.0,
                        model.attributes ?: emptyMap())
                "popup" -> PopupSplash(
                        model.context?.time ?: 0.0,
                        model.context?.timeout ?: 0.0,
                        model.context?.maxTime ?: 0.0,
                        model.context?.isForced ?: false,
                        model.attributes ?: emptyMap()
                )
                else -> null
            }
        }
    }
}
