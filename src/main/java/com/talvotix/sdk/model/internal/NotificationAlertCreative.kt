package com.talvotix.sdk.model.internal

/**
 * @hide
 */
internal data class NotificationAlertCreative(
    val title: String? = null,
    val message: String,
    val closeBtn: String,
    override val attributes: Map<String, Any>
) : Creative()
