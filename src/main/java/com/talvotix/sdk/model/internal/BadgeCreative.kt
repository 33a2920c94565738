/*
 * Holds the display data for a badge and lets callers read its free-form attributes map as a typed
 * object through JsonFacade.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.utils.JsonFacade

data class BadgeCreative(
    val tag: String,
    val title: String,
    val labelText: String,
    val resource: CreativeResource,
    val placeholder: String?,
    val hasTimer: Boolean,
    val lastMinutesTimer: Int?,
    val attributes: Map<String, Any>
) {
    fun <T> parsedAttributes(classOfT: Class<T>): T? {
        return JsonFacade.createFromMap(attributes, classOfT)
    }
}
