/*
 * Holds one MoPub impression record read from or written to JSON by Gson, whose @SerializedName
 * keys tie each property to its JSON name even where they differ, as creative_id maps to
 * creativeId. The first fourteen constructor properties have no default; the remaining ones
 * default to null in Kotlin. @Keep stops shrinking from removing or renaming the class, which
 * Gson's reflection needs. impressionId is marked @Transient, so its JVM field is transient and
 * Gson skips it by default. The class implements AdsImpressionData by supplying id, impressionId
 * and network.
 */
package com.talvotix.sdk.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Data class representing MoPub impression data.
 */
@Keep
data class MoPubImpressionData(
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
    @SerializedName("id") override val id: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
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
    @SerializedName("parameters") val parameters: Map<String, String>? = null,
    @SerializedName("precision") val precision: String? = null,
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("publisherRevenue") val publisherRevenue: Double? = null,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int? = null,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int? = null,
    @SerializedName("sessionNumber") val sessionNumber: Int? = null,
    @SerializedName("store_name") val storeName: String? = null,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String? = null,
    @Transient override val impressionId: String? = null
) : AdsImpressionData {
    // Recomputed on every read with no backing field, so Gson never stores it: a networkName of
    // "AdMob" gives "AdMob", while a null networkName gives "MoPub".
    override val network: String get() = networkName ?: "MoPub"
}
