package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CreativeBackground

/**
 * @hide
 */
internal data class PlayableCreative(
    val url: String,
    val background: CreativeBackground?,
    val showButtonTimeout: Int,
    override val attributes: Map<String, Any>
) : Creative()
