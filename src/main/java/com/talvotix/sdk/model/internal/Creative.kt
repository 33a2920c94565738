/*
 * Turns a raw CreativeModel into a typed Creative by switching on its type string and copying
 * fields from its info and background. Missing optional values fall back to empty strings, zero or
 * an empty map. A missing required id or page URL yields null, and so does any unrecognised type.
 */
package com.talvotix.sdk.model.internal

import com.talvotix.sdk.model.CreativeBackground
import com.talvotix.sdk.model.CreativeInfo
import com.talvotix.sdk.model.CreativeModel

/**
 * Because the class is sealed, all its subclasses live in this package and module, so a when over
 * a Creative can be exhaustive without an else branch.
 */
sealed class Creative {
    /**
     * Stays null unless a subclass overrides it, and BundleCreative does not override it.
     */
    open val creativeId: String? = null
    /**
     * Each subclass must supply this map, and the factory passes emptyMap() when the model has
     * none.
     */
    abstract val attributes: Map<String, Any>

    companion object {
        // With null info, type "bundle" gives a BundleCreative with url "", timeout 0 and no
        // attributes, but "playable" returns null because it needs the page URL. Both "hardcoded"
        // and "screen" build a CustomCreative from info.id.
        fun createFromModel(model: CreativeModel): Creative? {
            // Matching is exact and case-sensitive. Each `?: return null` exits the whole function.
            return when (model.type) {
                "bundle" -> BundleCreative(
                    url = model.info?.pageUrl ?: "",
                    background = model.background,
                    showButtonTimeout = model.info?.showButtonTimeout ?: 0,
                    attributes = model.info?.customAttributes ?: emptyMap()
                )

                "hardcoded" -> CustomCreative(
                    screenId = model.info?.id ?: return null,
                    attributes = model.info?.attributes ?: emptyMap()
                )

                "image" -> ImageCreative(
                    portrait = model.info?.portrait,
                    landscape = model.info?.landscape,
                    background = model.background,
                    showButtonTimeout = model.info?.showButtonTimeout ?: 0,
                    attributes = model.info?.customAttributes ?: emptyMap()
                )

                "no_ui" -> NoUiCreative(attributes = model.info?.customAttributes ?: emptyMap())

                "notification_alert" -> NotificationAlertCreative(
                    title = model.info?.title,
                    message = model.info?.message ?: "",
                    closeBtn = model.info?.closeBtn ?: "",
                    attributes = model.info?.customAttributes ?: emptyMap()
                )

                "playable" -> PlayableCreative(
                    url = model.info?.pageUrl ?: return null,
                    background = model.background,
                    showButtonTimeout = model.info?.showButtonTimeout ?: 0,
                    attributes = model.info?.customAttributes ?: emptyMap()
                )

                "screen" -> CustomCreative(
                    screenId = model.info?.id ?: return null,
                    attributes = model.info?.customAttributes ?: emptyMap()
                )
                "system_alert" -> SystemAlertCreative(
                    title = model.info?.title,
                    message = model.info?.message ?: "",
                    closeBtn = model.info?.closeBtn ?: "",
                    actionBtn = model.info?.actionBtn ?: "",
                    attributes = model.info?.customAttributes ?: emptyMap()
                )

                else -> null
            }
        }
    }
}
