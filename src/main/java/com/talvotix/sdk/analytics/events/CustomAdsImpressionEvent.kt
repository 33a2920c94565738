/*
 * Builds the JSON-serialisable record of one custom ad impression by merging campaign counters
 * from an Impression with ad-specific data from CustomAdsImpressionData. The companion factory is
 * the single place where the two sources meet. Ad data wins wherever it carries a non-null value.
 * Otherwise the value comes from the impression, the caller's arguments, the level state or the
 * device time zone offset.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.CustomAdsImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.timeZoneOffsetInMinutes

/**
 * Each property's JSON key comes from its SerializedName annotation, not its Kotlin name, for
 * Gson. For example, isDefault is written as "isDefaultConfig" and productId as "product_id", so
 * renaming a property leaves the payload unchanged but editing an annotation changes it. Keep
 * stops the shrinker from removing or renaming the class, which reflection-based serialisation
 * relies on. Properties with a null default may be omitted by callers that build the event
 * directly.
 */
@Keep
data class CustomAdsImpressionEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("sessionNumber") val sessionNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("product_id") val productId: String?,
    @SerializedName("adUnitId") val adUnitId: String,
    @SerializedName("mediation") val mediation: String,
    @SerializedName("timestamp") val timestamp: Double,
    @SerializedName("adUnitName") val adUnitName: String? = null,
    @SerializedName("networkName") val networkName: String? = null,
    @SerializedName("publisherRevenue") val publisherRevenue: Double? = null,
    @SerializedName("publisherCurrency") val publisherCurrency: String? = null,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("parameters") val parameters: Map<String, String?>?,
    @SerializedName("timezone_offset") val timezoneOffset: Int,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?,
    @SerializedName("original_app_version") val originalAppVersion: String? = null,
    @SerializedName("store_name") val storeName: String?,
    @SerializedName("adsLoadTime") val adsLoadTime: Double? = null,
    @SerializedName("impression_id") val impressionId: String? = null,
    @SerializedName("precision") val precision: String? = null,
    @SerializedName("lifetimeRevenue") val lifetimeRevenue: Double? = null,
    @SerializedName("encryptedCPM") val encryptedCPM: String? = null,
    @SerializedName("ab") val ab: String? = null,
) : EventModel {
    // Holds the factory that fills every property from its two data sources.
    companion object {
        /**
         * Campaign name, the impression, event and session counters, isDefault and parameters are
         * taken only from impression. Ad unit, mediation, timestamp, revenue, currency, load time,
         * impression id, precision, lifetime revenue, encryptedCPM and ab are taken only from
         * adsImpression. Every other field uses the elvis operator: the adsImpression value if it
         * is non-null, else the fallback. Each field falls back on its own, so with
         * adsImpression.level = 3, adsImpression.maxLevel = null and levelState.maxLevel = 10, the
         * event gets level 3 and maxLevel 10. A null parameters map becomes an empty map, so that
         * field is non-null in events built here.
         */
        fun create(
            impression: Impression,
            adsImpression: CustomAdsImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String,
            appVersion: String
        ) = CustomAdsImpressionEvent(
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
            productId = adsImpression.productId ?: impression.productId,
            adUnitId = adsImpression.adUnitId,
            mediation = adsImpression.mediation,
            timestamp = adsImpression.timestamp,
            adUnitName = adsImpression.adUnitName,
            networkName = adsImpression.networkName,
            publisherRevenue = adsImpression.publisherRevenue,
            publisherCurrency = adsImpression.publisherCurrency,
            subscriptionStatus = adsImpression.subscriptionStatus ?: subscription,
            inAppStatus = adsImpression.inAppStatus ?: inApp,
            parameters = impression.parameters ?: mapOf(),
            timezoneOffset = adsImpression.timezoneOffset ?: timeZoneOffsetInMinutes,
            mode = adsImpression.mode ?: levelState.mode,
            maxLevel = adsImpression.maxLevel ?: levelState.maxLevel,
            level = adsImpression.level ?: levelState.level,
            sessionId = adsImpression.sessionId ?: sessionId,
            creativeId = adsImpression.creativeId ?: impression.creativeId,
            originalAppVersion = adsImpression.originalAppVersion ?: appVersion,
            storeName = adsImpression.storeName ?: impression.storeName,
            adsLoadTime = adsImpression.adsLoadTime,
            impressionId = adsImpression.impressionId,
            precision = adsImpression.precision,
            lifetimeRevenue = adsImpression.lifetimeRevenue,
            encryptedCPM = adsImpression.encryptedCPM,
            ab = adsImpression.ab,
        )
    }
}
