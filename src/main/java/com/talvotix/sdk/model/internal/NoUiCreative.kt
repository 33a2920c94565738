/*
 * Creative variant with no fields beyond the attributes map it overrides.
 */
package com.talvotix.sdk.model.internal

data class NoUiCreative(
    override val attributes: Map<String, Any>
): Creative()
