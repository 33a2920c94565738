/*
 * Image Creative whose portrait and landscape strings default to null; its other fields must be
 * supplied.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CreativeBackground

data class ImageCreative(
    val portrait: String? = null,
    val landscape: String? = null,
    val background: CreativeBackground?,
    val showButtonTimeout: Int,
    override val attributes: Map<String, Any>
): Creative()
