/*
 * Turns one ad impression into an analytics event record that Gson can serialize, with each
 * property written under its serialized name as the JSON key. The companion factory merges two
 * sources into the record. The generic impression supplies the campaign name and the event and
 * impression counters. The ad impression data supplies the ad unit, network and revenue details.
 * For four optional fields, the ad data's value wins and the generic impression's value is the
 * fallback.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.MoPubImpressionData
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Fourteen properties have no default and must be given on every construction. The timestamp
 * default is evaluated on each construction that omits it, so it records when the object was
 * built, not when the event was sent. Every other property defaults to null. Keep stops code
 * shrinking from removing or renaming the class, because serialization reads its properties by
 * reflection.
 */
@Keep
data class MoPubAdsImpressionEvent(
    @SerializedName("adGroupId") val adGroupId: String,
    @SerializedName("adGroupName") val adGroupName: String,
    @SerializedName("adGroupPriority") val adGroupPriority: Int,
    @SerializedName("adGroupType") val adGroupType: String,
    @SerializedName("adUnitFormat") val adUnitFormat: String,
    @SerializedName("adUnitId") val adUnitId: String,
    @SerializedName("adUnitName") val adUnitName: String,
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("country") val country: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("id") val id: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("timestamp") val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("adsLoadTime") val adsLoadTime: Double? = null,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int? = null,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int? = null,
    @SerializedName("creative_id") val creativeId: String? = null,
    @SerializedName("inAppStatus") val inAppStatus: String? = null,
    @SerializedName("isDefaultConfig") val isDefaultConfig: Boolean? = null,
    @SerializedName("level") val level: Int? = null,
    @SerializedName("maxLevel") val maxLevel: Int? = null,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("networkName") val networkName: String? = null,
    @SerializedName("networkPlacementId") val networkPlacementId: String? = null,
    @SerializedName("original_app_version") val originalAppVersion: String? = null,
    @SerializedName("parameters") val parameters: Map<String, String?>? = null,
    @SerializedName("precision") val precision: String? = null,
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("publisherRevenue") val publisherRevenue: Double? = null,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int? = null,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int? = null,
    @SerializedName("sessionNumber") val sessionNumber: Int? = null,
    @SerializedName("store_name") val storeName: String? = null,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String? = null,
) : EventModel {

    // Holds the only factory shown, so the class keeps its plain constructor alongside it.
    companion object {
        /**
         * Copies fields one by one and leaves out the timestamp, so each call stamps the current
         * time. The event name, event number, campaign name, impression number, both campaign-type
         * counters and the session impression number come only from the impression. The session
         * event number and the session number come from the ad data. The creative id, parameters,
         * product id and store name use the ad data's value unless it is null, and only then fall
         * back to the impression. For example, if the ad's creative id is null and the
         * impression's is "c1", the event carries "c1". A non-null but empty parameters map from
         * the ad data still wins over the impression's map.
         */
        fun create(impression: Impression, adsImpression: MoPubImpressionData) =
            MoPubAdsImpressionEvent(
                adGroupId = adsImpression.adGroupId,
                adGroupName = adsImpression.adGroupName,
                adGroupPriority = adsImpression.adGroupPriority,
                adGroupType = adsImpression.adGroupType,
                adUnitFormat = adsImpression.adUnitFormat,
                adUnitId = adsImpression.adUnitId,
                adUnitName = adsImpression.adUnitName,
                campaignName = impression.campaignName,
                country = adsImpression.country,
                currency = adsImpression.currency,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                id = adsImpression.id,
                impressionNumber = impression.impressionNumber,
                adsLoadTime = adsImpression.adsLoadTime,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                creativeId = adsImpression.creativeId ?: impression.creativeId,
                inAppStatus = adsImpression.inAppStatus,
                isDefaultConfig = adsImpression.isDefaultConfig,
                level = adsImpression.level,
                maxLevel = adsImpression.maxLevel,
                mode = adsImpression.mode,
                networkName = adsImpression.networkName,
                networkPlacementId = adsImpression.networkPlacementId,
                originalAppVersion = adsImpression.originalAppVersion,
                parameters = adsImpression.parameters ?: impression.parameters,
                precision = adsImpression.precision,
                productId = adsImpression.productId ?: impression.productId,
                publisherRevenue = adsImpression.publisherRevenue,
                sessionEventNumber = adsImpression.sessionEventNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                sessionNumber = adsImpression.sessionNumber,
                storeName = adsImpression.storeName ?: impression.storeName,
                subscriptionStatus = adsImpression.subscriptionStatus,
            )
    }
}
