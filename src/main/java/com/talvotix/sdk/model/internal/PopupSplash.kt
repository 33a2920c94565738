package com.talvotix.sdk.model.internal

/**
 * @hide
 */
internal data class PopupSplash(
    val time: Double,
    val timeout: Double,
    val maxWaitingTime: Double,
    val isForced: Boolean,
    override val attributes: Map<String, Any>
) : Splashscreen()
