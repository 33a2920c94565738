/*
 * Assembles one ad-impression analytics record by merging an Impression (campaign, counters,
 * parameters, creative and store), impression data from one mediation network, subscription and
 * in-app status strings, level state, the session id and the app version. The data class carries
 * the union of both networks' fields, and each create overload fills only the slots for its own
 * network, leaving the rest at their null defaults. Callers are expected to build instances
 * through the companion overloads, since these are what keep each network's data under its own
 * JSON keys.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * JSON keys come from the SerializedName strings, not the property names, and several differ:
 * isDefault is written as "isDefaultConfig", and productId, impressionId, sessionId, creativeId,
 * originalAppVersion and storeName use snake_case keys. Renaming a property leaves the output
 * unchanged, but editing an annotation string changes the output key. Keep stops R8/ProGuard from
 * stripping or renaming the class, which reflection-based Gson needs. Neither create overload
 * passes timestamp, so it takes currentTimeIntervalMillis at the moment the object is built. Each
 * instance is typed as an EventModel.
 */
@Keep
data class AdsImpressionEvent(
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

    @SerializedName("adUnitId")
    val adUnitId: String? = null,
    @SerializedName("networkName")
    val networkName: String? = null,
    @SerializedName("publisherRevenue")
    val publisherRevenue: Double? = null,
    @SerializedName("precision")
    val precision: String? = null,

    @SerializedName("instanceId")
    val instanceId: String? = null,
    @SerializedName("adNetwork")
    val adNetwork: String? = null,
    @SerializedName("instanceName")
    val instanceName: String? = null,
    @SerializedName("adUnit")
    val adUnit: String? = null,
    @SerializedName("revenue")
    val revenue: Double? = null,
    @SerializedName("ab")
    val ab: String? = null,
    @SerializedName("auctionId")
    val auctionId: String? = null,
    @SerializedName("segmentName")
    val segmentName: String? = null,
    @SerializedName("lifetimeRevenue")
    val lifetimeRevenue: Double? = null,
    @SerializedName("encryptedCPM")
    val encryptedCPM: String? = null,
    @SerializedName("impression_id")
    val impressionId: String?,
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
    @SerializedName("isBasicIntegration")
    val isBasicIntegration: Boolean?,
    @SerializedName("store_name")
    val storeName: String?,
    @SerializedName("adsLoadTime")
    val adsLoadTime: Double? = null
) : EventModel {

    // Both overloads take the same arguments except adsImpression. Kotlin picks one from the
    // static type of that argument, so the caller must already hold a concrete
    // IronSourceImpressionData or ApplovinImpressionData.
    companion object {
        /**
         * Builds the IronSource variant. The network object's id, network and revenue land in
         * instanceId, adNetwork and revenue, and ab, auctionId, segmentName, lifetimeRevenue and
         * encryptedCPM are copied across. adUnitId, networkName and publisherRevenue are never set
         * here and stay null. For example, an id of "x" is written under "instanceId" by this
         * overload but under "adUnitId" by the AppLovin one. precision, impressionId and
         * adsLoadTime use the same keys in both overloads. The appVersion argument goes into
         * originalAppVersion.
         */
        fun create(
            impression: Impression,
            adsImpression: IronSourceImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String,
            appVersion: String,
            isBasicIntegration: Boolean?
        ): AdsImpressionEvent =
            AdsImpressionEvent(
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
                precision = adsImpression.precision,
                instanceId = adsImpression.id,
                adNetwork = adsImpression.network,
                instanceName = adsImpression.instanceName,
                adUnit = adsImpression.adUnit,
                revenue = adsImpression.revenue,
                ab = adsImpression.ab,
                auctionId = adsImpression.auctionId,
                segmentName = adsImpression.segmentName,
                lifetimeRevenue = adsImpression.lifetimeRevenue,
                encryptedCPM = adsImpression.encryptedCPM,
                impressionId = adsImpression.impressionId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId,
                originalAppVersion = appVersion,
                isBasicIntegration = isBasicIntegration,
                storeName = impression.storeName,
                adsLoadTime = adsImpression.adsLoadTime
            )

        /**
         * Builds the AppLovin variant. id, network and revenue go to adUnitId, networkName and
         * publisherRevenue, while every IronSource-only field (instanceId, adNetwork,
         * instanceName, adUnit, revenue, ab, auctionId, segmentName, lifetimeRevenue,
         * encryptedCPM) keeps its null default. As a result, anything reading revenue from these
         * events must check "publisherRevenue" as well as "revenue", depending on which overload
         * built the event. The Impression, status, level, session and version fields are mapped
         * exactly as in the IronSource overload, so a change to that shared mapping has to be made
         * in both.
         */
        fun create(
            impression: Impression,
            adsImpression: ApplovinImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String,
            appVersion: String,
            isBasicIntegration: Boolean?
        ): AdsImpressionEvent =
            AdsImpressionEvent(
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
                precision = adsImpression.precision,
                adUnitId = adsImpression.id,
                networkName = adsImpression.network,
                publisherRevenue = adsImpression.revenue,
                impressionId = adsImpression.impressionId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId,
                originalAppVersion = appVersion,
                isBasicIntegration = isBasicIntegration,
                storeName = impression.storeName,
                adsLoadTime = adsImpression.adsLoadTime
            )
    }
}
