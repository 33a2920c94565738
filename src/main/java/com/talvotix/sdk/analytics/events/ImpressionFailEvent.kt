/*
 * Models one analytics event that records an impression which failed to display, with field names
 * mapped to JSON keys through Gson's SerializedName annotations. The companion's create function
 * builds the event from an Impression, which supplies the campaign, counter and creative fields,
 * and a LevelStateInfo, which supplies the mode and level fields. The caller passes in the failure
 * reason, the subscription and in-app status strings, the app version and the session id. The
 * timestamp is filled in automatically when the event is built.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Keep stops code shrinkers from removing or renaming this class and its fields, so
 * reflection-based serialization still finds them under the annotated keys.
 */
@Keep
data class ImpressionFailEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumer") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("sessionNumber") val sessionNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("reason") val reason: String,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("parameters") val parameters: Map<String, String?>? = null,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?,
    @SerializedName("original_app_version") val originalAppVersion: String? = null,
    @SerializedName("store_name") val storeName: String?,
) : EventModel {

    companion object {
        /**
         * Its value matches the JSON key used by the reason field.
         */
        const val FAIL_REASON = "reason"

        /**
         * Fills every event field from its arguments. The appVersion argument goes into
         * originalAppVersion, which is serialized as "original_app_version".
         */
        fun create(
            impression: Impression,
            reason: String,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            appVersion: String,
            sessionId: String
        ): ImpressionFailEvent {
            // Timestamp is not passed here, so its default currentTimeIntervalMillis is read at
            // the moment create runs. The mode, maxLevel and level values from levelState may be
            // null and are copied as they are.
            return ImpressionFailEvent(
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
                reason = reason,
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
