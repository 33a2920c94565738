/*
 * Splashscreen variant that holds only a Double timeout and its attributes.
 */
package com.talvotix.sdk.model.internal

data class NoSplash(
    val timeout: Double,
    override val attributes: Map<String, Any>
): Splashscreen()
