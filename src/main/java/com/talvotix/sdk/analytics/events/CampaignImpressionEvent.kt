/*
 * Builds one analytics record for a campaign impression, shaped for JSON through Gson's
 * SerializedName keys and typed as an EventModel. Data enters through the companion factory, which
 * merges counters and identifiers from an Impression with the caller's subscription and in-app
 * status, LevelStateInfo and session details. The class holds no mutable state, since every
 * property is a val fixed at construction.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Keep asks the Android shrinker to retain this class and its members, which matters because Gson
 * finds fields by reflection. Several JSON keys differ from property names: isDefault is written
 * as isDefaultConfig, and productId, sessionId, creativeId, originalAppVersion and storeName use
 * snake_case keys while the rest use camelCase. Renaming a property leaves its key unchanged, but
 * editing a SerializedName value changes the wire format. Because timestamp and parameters have
 * defaults yet are followed by required parameters, a caller who skips them must pass the later
 * arguments by name.
 */
@Keep
data class CampaignImpressionEvent(
    @SerializedName("campaignName")
    val campaignName: String,
    @SerializedName("impressionNumber")
    val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName")
    val eventName: String,
    @SerializedName("eventNumber")
    val eventNumber: Int,
    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,
    @SerializedName("sessionNumber")
    val sessionNumber: Int,
    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,
    @SerializedName("product_id")
    val productId: String?,
    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,
    @SerializedName("inAppStatus")
    val inAppStatus: String,
    @SerializedName("timestamp")
    val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("parameters")
    val parameters: Map<String, String?>? = null,
    @SerializedName("mode")
    val mode: String?,
    @SerializedName("maxLevel")
    val maxLevel: Int?,
    @SerializedName("level")
    val level: Int?,
    @SerializedName("session_id")
    val sessionId: String?,
    @SerializedName("creative_id")
    val creativeId: String?,
    @SerializedName("original_app_version")
    val originalAppVersion: String? = null,
    @SerializedName("store_name")
    val storeName: String?
) : EventModel {
    // The companion carries no state and only offers create. create always passes a non-null
    // sessionId and originalAppVersion even though both properties accept null, so null values
    // there can only come from calling the constructor directly.
    companion object {
        /**
         * Create a CampaignImpressionEvent from an Impression
         */
        fun create(
            impression: Impression,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String,
            appVersion: String
        ): CampaignImpressionEvent {
            // timestamp is not passed, so it takes its default from currentTimeIntervalMillis
            // at this call, marking when the event was built rather than any time stored on the
            // impression. Subscription and in-app status, level state, session id and app version
            // come from the caller, and appVersion fills originalAppVersion. Everything else is
            // copied from the impression.
            return CampaignImpressionEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                sessionNumber = impression.sessionNumber,
                isDefault = impression.isDefaultConfig,
                productId = impression.productId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId,
                originalAppVersion = appVersion,
                storeName = impression.storeName
            )
        }
    }
}
