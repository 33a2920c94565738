/*
 * Carries a system alert's optional title, message, two button labels and attributes as a
 * Creative.
 */
package com.talvotix.sdk.model.internal

internal data class SystemAlertCreative(
        val title: String? = null,
        val message: String,
        val closeBtn: String,
        val actionBtn: String,
        override val attributes: Map<String, Any>
) : Creative()
